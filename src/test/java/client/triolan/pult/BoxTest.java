package client.triolan.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import box.SetTopBox;

/** Runs the stand-in box on loopback for each test, and keeps crash reports on this machine. */
public abstract class BoxTest {
    protected SetTopBox box;

    @Before
    public void startBox() throws Exception {
        ACRA.getConfig().setFormUri("http://127.0.0.1:8081/crash.aspx");
        box = new SetTopBox();
    }

    @After
    public void stopBox() throws Exception {
        box.close();
    }

    /** The next command the box gets, or null after 5 s. */
    protected String next() throws InterruptedException {
        return box.commands.poll(5, TimeUnit.SECONDS);
    }

    /** Starts a screen as the list screen does, with the ip extra when one is given, and waits for the toast. */
    protected static <T extends Activity> T launch(Class<T> screen, String ip, String toast) throws Exception {
        T activity = Robolectric.buildActivity(screen, new Intent().putExtra("ip", ip)).setup().get();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        return activity;
    }

    protected static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    protected static void press(Activity activity, int id) {
        View button = activity.findViewById(id);
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
    }

    /** The WiFi's DHCP gateway, where the screens go without an ip, is this machine. */
    protected static void gatewayIsThisMachine() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f;
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The screen that was started last from the given one is this one, with the box's ip. */
    protected static void assertOpened(Activity from, Class<? extends Activity> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals("127.0.0.1", started.getStringExtra("ip"));
    }

    /**
     * The help of a screen started twice: it shows by itself on the first run only, a tap hides it,
     * sllHelp shows it again, the first Back closes it and the second leaves the screen.
     */
    protected static void checkHelp(Class<? extends Activity> screen, String toast, int helpId) throws Exception {
        Activity activity = launch(screen, "127.0.0.1", toast);
        View help = activity.findViewById(helpId);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        assertEquals(View.GONE, help.getVisibility());

        activity = launch(screen, "127.0.0.1", toast);
        help = activity.findViewById(helpId);
        assertEquals(View.GONE, help.getVisibility());
        activity.findViewById(R.id.sllHelp).performClick();
        assertEquals(View.VISIBLE, help.getVisibility());
        back(activity);
        assertEquals(View.GONE, help.getVisibility());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    /** Runs the main looper, as the phone would, until the condition holds; fails after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        assertTrue("timed out", condition.call());
    }
}
