/*
 * Stand-in for the set-top box that the app drives: the box is a device and is not rebuilt here.
 * It announces itself on the multicast group 224.2.2.3:8888 over loopback, takes command lines over
 * TCP on 127.0.0.1:8080 and datagrams on UDP 127.0.0.1:8081, and prints each command it gets.
 * Run alone: java stubs/box/SetTopBox.java
 */
package box;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SetTopBox implements Closeable {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /** Every command got, TCP lines and UDP datagrams alike, in the order they came. */
    public final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();

    private final ServerSocket server = new ServerSocket(8080, 50, LOOPBACK);
    private final DatagramSocket udp = new DatagramSocket(8081, LOOPBACK);
    private final MulticastSocket announcer = new MulticastSocket();

    public SetTopBox() throws IOException {
        announcer.setNetworkInterface(NetworkInterface.getByInetAddress(LOOPBACK));
        announcer.setTimeToLive(0);
        start(this::announce);
        start(this::acceptConnections);
        start(this::readDatagrams);
    }

    private void start(Runnable job) {
        Thread thread = new Thread(job);
        thread.setDaemon(true);
        thread.start();
    }

    private void got(String command) {
        System.out.println(command);
        commands.add(command);
    }

    private void announce() {
        byte[] hello = "set-top box".getBytes();
        try {
            while (true) {
                announcer.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("224.2.2.3"), 8888));
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // closed
        }
    }

    private void acceptConnections() {
        try {
            while (true) {
                Socket connection = server.accept();
                start(() -> readLines(connection));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void readLines(Socket connection) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            for (String line; (line = in.readLine()) != null; ) {
                got(line);
            }
        } catch (IOException e) {
            // connection ended
        }
    }

    private void readDatagrams() {
        byte[] buffer = new byte[256];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                got(new String(buffer, 0, packet.getLength()));
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        announcer.close();
        server.close();
        udp.close();
    }

    public static void main(String[] args) throws Exception {
        new SetTopBox();
        Thread.currentThread().join();
    }
}
