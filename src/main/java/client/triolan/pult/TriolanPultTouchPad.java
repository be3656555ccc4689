/*
 * Turns the screen into a touchpad for a box on the local network, sending text commands for
 * presses, taps, long presses, two-finger swipes and a power button. onCreate wires the views and
 * takes the host from the intent's "ip" extra, or from the Wi-Fi DHCP gateway when none was
 * passed; ClientThread then opens a TCP socket on 8080 and a UDP socket. Discrete commands go as
 * lines over TCP via writeTCPThread, single-finger moves as UDP datagrams to 8081 via
 * writeUDPThread. Handlers share the comand field: each sets it, then calls a write method that
 * copies it at once. A Timer running measureLongPress turns a press held over 500 ms into a back
 * command.
 */
package client.triolan.pult;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.Formatter;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.Const;

import views.SquareImageView;
import views.SquareLinearLayout;

public class TriolanPultTouchPad extends Activity implements OnTouchListener {
	private SquareImageView sivPower, sivPult;
	private SquareImageView sivTouchPower, sivTouchPult;

	private ImageView ivHelpTouchpad;
	private SquareLinearLayout sllHelp;

	private Bitmap bitmap;
	private ImageView touchview;

	private Vibrator vibrator;

	/**
	 * Last command text; written on the UI thread and the timer thread, then read right away by
	 * writeTCPThread or writeUDPThread.
	 */
	private String comand = "";

	private Socket socket;
	private DatagramSocket datagramSocket;

	private Handler handler_conn = new Handler();
	private boolean connected = false;

	// NetworkInfo of Wifi
	NetworkInfo mWifi;

	// integers
	private int m_nScreenW = 0, m_nTouchH = 280;

	// strings
	public static String ip = "";

	// intent
	private Intent intent;

	// const
	private static final int SERVERPORT = 8080;
	private static final short UDP_SERVER_PORT = 8081;

	// Socket thread
	private PrintWriter out;
	private ExecutorService sender = Executors.newSingleThreadExecutor();

	// Touchpadcoordinates
	float downx = 0, downy = 0;
	/**
	 * Latest single-finger position, updated on MOVE and UP and compared with downx/downy on UP to
	 * decide whether a tap happened.
	 */
	float upx = 0, upy = 0;

	/**
	 * Start (Down) and end (Up) positions of pointers 0 and 1 in a two-finger gesture, read by
	 * recognizeMultiTouchMove.
	 */
	float multiDownX0 = 0;
	float multiDownY0 = 0;
	float multiUpX0 = 0;
	float multiUpY0 = 0;

	float multiDownX1 = 0;
	float multiDownY1 = 0;
	float multiUpX1 = 0;
	float multiUpY1 = 0;

	/**
	 * While true, the next two-pointer MOVE records fresh start positions; cleared after that
	 * capture and set again on ACTION_UP.
	 */
	private boolean isMultiTouch = true;

	// Toast
	private Toast myToast;

	// button long click
	private Timer timer = new Timer();
	/**
	 * pressed_time is set on ACTION_DOWN; unpressed_time is the timer's latest sample, and their
	 * gap decides a long press.
	 */
	private long pressed_time = 0, unpressed_time = 0;

	// is long press
	private boolean isLongPress = false;

	// help window
	private boolean isHelpWindowVisible = false;

	// shared preferences
	private SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_triolan_pult_touchpad);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Inizialize Vibrator
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Intent
		intent = getIntent();
		// Null when the starting intent carried no "ip" extra, which makes the posted runnable
		// fall back to the gateway address.
		ip = intent.getStringExtra("ip");

		// searching for ip address
		handler_conn.post(new Runnable() {
			@Override
			public void run() {
				if (!connected) {
					if (ip == null) {
						ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						mWifi = connManager
								.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						DhcpInfo dhcp = manager.getDhcpInfo();
						// The DHCP gateway int becomes a dotted string that ClientThread and
						// writeUDPThread resolve as the host.
						ip = Formatter.formatIpAddress(dhcp.gateway);
						new Thread(new ClientThread()).start();
					} else if (!ip.equals(null)) {
						new Thread(new ClientThread()).start();
					}
				}

			}
		});

		initializeTouchView();
		// power button
		sivPower = (SquareImageView) findViewById(R.id.sivPower);
		sivPower.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;

				// Returning true on ACTION_DOWN is what makes Android deliver the matching
				// ACTION_UP, where the command is sent.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					sivTouchPower.setVisibility(View.VISIBLE);
					result = true;
					break;
				case MotionEvent.ACTION_UP:
					hideTouchViews();
					vibrator.vibrate(Const.VIBRATION_DURATION);
					comand = "power_Pressed";
					writeTCPThread();
					result = true;
					break;

				default:
					break;
				}

				return result;
			}
		});

		// help

		ivHelpTouchpad = (ImageView) findViewById(R.id.ivHelpTouchpad);
		ivHelpTouchpad.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isHelpWindowVisible = false;
				ivHelpTouchpad.setVisibility(View.GONE);
			}
		});

		sllHelp = (SquareLinearLayout) findViewById(R.id.sllHelp);
		sllHelp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showHelpWindow();
			}
		});

		touchview = (ImageView) findViewById(R.id.touchpad_touchview);
		touchview.setOnTouchListener(this);

		// Remote control button
		sivPult = (SquareImageView) findViewById(R.id.sivPult);
		sivPult.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					sivTouchPult.setVisibility(View.VISIBLE);
					result = true;
					break;
				case MotionEvent.ACTION_UP:
					hideTouchViews();
					vibrator.vibrate(Const.VIBRATION_DURATION);
					cancelToast();
					// Hands the current ip to the remote-control screen; finish() then ends this
					// one, and onDestroy closes its sockets.
					Intent intent = new Intent(TriolanPultTouchPad.this,
							client.triolan.pult.TriolanPultActivity.class);
					intent.putExtra("ip", ip);
					startActivity(intent);
					finish();
					result = true;
					break;

				default:
					break;
				}

				return result;
			}
		});

		// Touch coordinates;
		Display display = getWindowManager().getDefaultDisplay();
		m_nScreenW = display.getWidth();
		m_nTouchH = display.getHeight();

		// Canvas is the display less 30 px wide and 250 px tall, e.g. 720x1280 gives a 690x1030
		// bitmap.
		bitmap = Bitmap.createBitmap(m_nScreenW - 30, m_nTouchH - 250,
				Config.ARGB_8888);
		touchview.setImageBitmap(bitmap);

		// preferences
		prefs = getSharedPreferences(Const.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so the help image shows only on the first run; the flag is saved as
		// false before it appears.
		if (prefs.getBoolean(Const.SHARED_PREFERENCES_IF_FIRST_RUN_TOUCHPAD, true)) {
			prefs.edit().putBoolean(Const.SHARED_PREFERENCES_IF_FIRST_RUN_TOUCHPAD, false).commit();
			showHelpWindow();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {

		// Masked action strips the pointer index, so POINTER_DOWN and POINTER_UP match their cases
		// for any finger.
		int eventaction = e.getActionMasked();
		int numOfPointers = e.getPointerCount();

		// Touchpad features

		switch (eventaction) {

		case MotionEvent.ACTION_DOWN:

			downx = e.getX();
			downy = e.getY();
			isLongPress = false;
			pressed_time = System.currentTimeMillis();
			timer.cancel();
			timer.purge();
			timer = new Timer();
			// A cancelled Timer cannot schedule again, so a new one is made; it samples the press
			// every 50 ms from the start.
			timer.schedule(new measureLongPress(), 0, 50);
			// Coordinates are cut to int, e.g. (123.7, 45.2) sends "touchpad_finger_down123_45".
			comand = "touchpad_finger_down" + (int) downx + "_" + (int) downy;
			writeTCPThread();
			break;

		case MotionEvent.ACTION_UP:
			timer.cancel();
			timer.purge();
			upx = e.getX();
			upy = e.getY();
			comand = "touchpad_finger_up";
			writeTCPThread();
			// A tap needs both axes within 5 px and no long press, e.g. down (100,200) and up
			// (103,198) clicks, while (107,200) does not.
			if ((downx <= upx + 5 && downx >= upx - 5)
					&& (downy <= upy + 5 && downy >= upy - 5) && !isLongPress) {
				 vibrator.vibrate(Const.VIBRATION_DURATION);
				 comand = "touchpad_click";
				 writeTCPThread();
			}
			isMultiTouch = true;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// At POINTER_DOWN at least two pointers exist, so indices 0 and 1 are valid here.
			multiDownX0 = e.getX(0);
			multiDownY0 = e.getY(0);
			multiDownX1 = e.getX(1);
			multiDownY1 = e.getY(1);
			break;

		case MotionEvent.ACTION_POINTER_UP:
			multiUpX0 = e.getX(0);
			multiUpY0 = e.getY(0);
			multiUpX1 = e.getX(1);
			multiUpY1 = e.getY(1);

			// Lifting one of two fingers ends the gesture and classifies it from the stored start
			// and end points.
			recognizeMultiTouchMove();
			break;

		case MotionEvent.ACTION_MOVE:
			upx = e.getX();
			upy = e.getY();
			// Any move, however small, stops long-press detection for this press.
			timer.cancel();
			timer.purge();
			// One finger streams its position over UDP; with two, positions are only recorded and
			// nothing is sent until a finger lifts.
			if (numOfPointers == 1) {
				comand = "touchpad_move" + (int) upx + "_" + (int) upy;
				writeUDPThread();
			} else {
				if (isMultiTouch) {
					multiDownX0 = e.getX(0);
					multiDownY0 = e.getY(0);
					multiDownX1 = e.getX(1);
					multiDownY1 = e.getY(1);
					isMultiTouch = false;
				}

				multiUpX0 = e.getX(0);
				multiUpY0 = e.getY(0);
				multiUpX1 = e.getX(1);
				multiUpY1 = e.getY(1);

			}
			break;
		}
		return true;
	}

	// Maps a two-finger gesture to a joystick direction and sends it
	private void recognizeMultiTouchMove() {
		float deltaX0 = multiUpX0 - multiDownX0;
		float deltaX1 = multiUpX1 - multiDownX1;
		float deltaY0 = multiUpY0 - multiDownY0;
		float deltaY1 = multiUpY1 - multiDownY1;

		// Horizontal needs one finger over 50 px in x and both within 10 px in y, e.g. dx0=60,
		// dx1=40, dy0=3, dy1=-5 gives Right; vertical needs both fingers over 50 px.
		if ((deltaX0 > 50 || deltaX1 > 50)
				&& Math.abs(deltaY0) < 10 && Math.abs(deltaY1) < 10) {
			comand = "joystick_Right_Pressed";
		} else if ((deltaX0 < -50 || deltaX1 < -50)
				&& Math.abs(deltaY0) < 10 && Math.abs(deltaY1) < 10) {
			comand = "joystick_Left_Pressed";
		} else if ((Math.abs(deltaX0) < 10 || Math.abs(deltaX1) < 10)
				&& deltaY0 > 50 && deltaY1 > 50) {
			comand = "joystick_Down_Pressed";
		} else if ((Math.abs(deltaX0) < 10 || Math.abs(deltaX1) < 10)
				&& deltaY0 < -50 && deltaY1 < -50) {
			comand = "joystick_Up_Pressed";
		} else {
			// Fallback compares summed x and y motion, e.g. dx 30+20=50 against dy -20-25=-45
			// gives Right; a tie goes vertical, and zero vertical motion gives Up.
			if (Math.abs(deltaX0 + deltaX1) > Math.abs(deltaY0 + deltaY1)) {
				if (deltaX0 + deltaX1 > 0) {
					comand = "joystick_Right_Pressed";
				} else {
					comand = "joystick_Left_Pressed";
				}
			} else {
				if (deltaY0 + deltaY1 > 0) {
					comand = "joystick_Down_Pressed";
				} else {
					comand = "joystick_Up_Pressed";
				}
			}
		}
		writeTCPThread();
	}

	// Write String to Socket and send it, on the one sender thread, since Android forbids network
	// access on the UI thread; comand is taken at once and lines go out in order
	public void writeTCPThread() {
		final String line = comand;
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (socket != null) {
						// Autoflush is on, so println pushes each line out at once.
						out = new PrintWriter(new BufferedWriter(
								new OutputStreamWriter(socket.getOutputStream())), true);
						if (out != null) {
							out.println(line);
							// PrintWriter keeps write errors to itself until asked
							if (out.checkError()) {
								showToast("Нет подключения");
							}
						} else {
							showToast("Нет подключения");
						}
					} else {
						showToast("Нет подключения");
					}
				} catch (IOException e) {
					e.printStackTrace();
					showToast("Нет подключения");
				}
			}
		});
	}

	/**
	 * Each datagram gets its own thread, with comand as it was when the move came. Until
	 * ClientThread has created datagramSocket, sends fail and are only logged.
	 */
	public void writeUDPThread() {
		final String line = comand;
		Thread cThread = new Thread() {
			@Override
			public void run() {
				InetAddress serverAddr;
				try {
					// A dotted address string parses without a DNS lookup.
					serverAddr = InetAddress.getByName(ip);
					// Commands hold only ASCII letters, digits, '_' and '-', so the char count
					// equals the byte count.
					DatagramPacket theSendPacket = new DatagramPacket(line
							.getBytes(), line.length(), serverAddr,
							UDP_SERVER_PORT);
					datagramSocket.send(theSendPacket);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		cThread.start();
	}

	private void initializeTouchView() {
		sivTouchPower = (SquareImageView) findViewById(R.id.sivTouchPower);
		sivTouchPult = (SquareImageView) findViewById(R.id.sivTouchPult);
	}

	private void hideTouchViews() {
		sivTouchPower.setVisibility(View.INVISIBLE);
		sivTouchPult.setVisibility(View.INVISIBLE);
	}

	class ClientThread implements Runnable {

		@Override
		public void run() {

			try {
				InetAddress serverAddr = InetAddress.getByName(ip);
				// These fields are read later by the sender executor and the UDP threads.
				socket = new Socket(serverAddr, SERVERPORT);
				datagramSocket = new DatagramSocket();
				Handler mainHandler = new Handler(getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						showToast("Тачпад подключен");
					}
				});

			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				Handler mainHandler = new Handler(getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						showToast("Нет подключения");
					}
				});
			} catch (IOException e1) {
				e1.printStackTrace();
				Handler mainHandler = new Handler(getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						showToast("Нет подключения");
					}
				});
			}
		}
	}

	class measureLongPress extends TimerTask {

		@Override
		public void run() {
			unpressed_time = System.currentTimeMillis();
			// Runs on the timer thread; pressed at t and sampled at t+550 exceeds 500 ms.
			// Cancelling the timer sends back_Pressed just once, and isLongPress keeps ACTION_UP
			// from also sending a click.
			if (unpressed_time - pressed_time > 500) {
				vibrator.vibrate(Const.VIBRATION_DURATION);
				comand = "back_Pressed";
				writeTCPThread();
				timer.cancel();
				timer.purge();
				isLongPress = true;
			}
		}

	}

	// Stops the long-press timer and closes both sockets when the screen goes
	@Override
	protected void onDestroy() {
		timer.cancel();
		// Stops the executor taking new sends before the socket it writes to is closed.
		sender.shutdown();
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (datagramSocket != null) {
			datagramSocket.close();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		cancelToast();
		// Back first closes an open help image and only leaves the screen when none is shown.
		if (isHelpWindowVisible) {
			ivHelpTouchpad.setVisibility(View.GONE);
			isHelpWindowVisible = false;
		} else {
			super.onBackPressed();
		}
	}

	private void showHelpWindow() {
		vibrator.vibrate(Const.VIBRATION_DURATION);
		isHelpWindowVisible = true;
		ivHelpTouchpad.setVisibility(View.VISIBLE);
	}

	private void showToast(final String toastText) {
		// Cancels the previous toast so messages replace each other instead of queueing. Shown on
		// the UI thread, since the sender and timer threads have no looper for a toast.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelToast();
				myToast = Toast.makeText(TriolanPultTouchPad.this, toastText, Toast.LENGTH_LONG);
				myToast.show();
			}
		});
	}

	/**
	 * myToast stays null until the first toast is shown.
	 */
	private void cancelToast() {
		if (myToast != null) {
			myToast.cancel();
		}
	}
}
