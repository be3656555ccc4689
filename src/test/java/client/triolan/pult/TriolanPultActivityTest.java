/*
 * Drives the remote screen under Robolectric against the loopback box, reading the commands the
 * box gets in arrival order through next. Tests cover connecting to the DHCP gateway when there is
 * no ip extra, the no-connection toast, joystick taps and drags, short and long presses of Ok,
 * power on release, the volume bar and keys, switching to the touchpad, and the help. Each test
 * opens the screen through launch, which waits for the connected toast before any touch.
 */
package client.triolan.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TriolanPultActivityTest extends BoxTest {
    private TriolanPultActivity remote;

    private void open() throws Exception {
        remote = launch(TriolanPultActivity.class, "127.0.0.1", "Пульт подключен");
    }

    @Test
    public void connectsToTheDhcpGatewayWithoutIpAndSaysWhenThereIsNoBox() throws Exception {
        // With a null ip the screen connects to the WiFi's DHCP gateway, set here to 127.0.0.1.
        gatewayIsThisMachine();
        remote = launch(TriolanPultActivity.class, null, "Пульт подключен");
        press(remote, R.id.sivPower);
        assertEquals("power_Pressed", next());

        // With the box closed the connection fails. The toast is reset so that only the toast from
        // the long press is awaited.
        box.close();
        ShadowToast.reset();
        remote = launch(TriolanPultActivity.class, "127.0.0.1", "Нет подключения");
        ShadowToast.reset();
        // A long press sends from the timer thread.
        touch(remote.findViewById(R.id.sivOk), MotionEvent.ACTION_DOWN, 10, 10);
        waitFor(() -> "Нет подключения".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void joystickTapsSendTheirSectorAndDragsSendSteps() throws Exception {
        open();
        View joystick = remote.findViewById(R.id.sivJoystick);
        // A tap at (30, 120) is Left: sivTouchLeft shows while the finger is held, and the command
        // is sent on release. (120, 30) is Up, (210, 120) is Right and (120, 210) is Down.
        touch(joystick, MotionEvent.ACTION_DOWN, 30, 120);
        assertEquals(View.VISIBLE, remote.findViewById(R.id.sivTouchLeft).getVisibility());
        touch(joystick, MotionEvent.ACTION_UP, 30, 120);
        assertEquals(View.INVISIBLE, remote.findViewById(R.id.sivTouchLeft).getVisibility());
        assertEquals("joystick_Left_Pressed", next());
        float[][] taps = {{120, 30}, {210, 120}, {120, 210}};
        for (float[] tap : taps) {
            touch(joystick, MotionEvent.ACTION_DOWN, tap[0], tap[1]);
            touch(joystick, MotionEvent.ACTION_UP, tap[0], tap[1]);
        }
        assertEquals("joystick_Up_Pressed", next());
        assertEquals("joystick_Right_Pressed", next());
        assertEquals("joystick_Down_Pressed", next());

        // A drag from the Up point moves right by 30 and then left by 40, and each step sends its
        // direction. Releasing after a drag sends no Up, which the empty poll confirms.
        touch(joystick, MotionEvent.ACTION_DOWN, 120, 30);
        touch(joystick, MotionEvent.ACTION_MOVE, 150, 35);
        touch(joystick, MotionEvent.ACTION_MOVE, 110, 35);
        touch(joystick, MotionEvent.ACTION_UP, 110, 35);
        assertEquals("joystick_Right_Pressed", next());
        assertEquals("joystick_Left_Pressed", next());
        assertNull(box.commands.poll());
    }

    @Test
    public void okIsSentOnAShortPressAndBackOnALongOne() throws Exception {
        open();
        press(remote, R.id.sivOk);
        assertEquals("joystick_Ok_Pressed", next());

        // Holding Ok sends back_Pressed while still down. The sleeps then show that the release
        // adds nothing, so Ok is not sent as well.
        View ok = remote.findViewById(R.id.sivOk);
        touch(ok, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals("back_Pressed", next());
        Thread.sleep(200);
        touch(ok, MotionEvent.ACTION_UP, 10, 10);
        Thread.sleep(200);
        assertNull(box.commands.poll());
    }

    @Test
    public void powerIsSentOnRelease() throws Exception {
        open();
        View power = remote.findViewById(R.id.sivPower);
        // Pressing power only lights sivTouchPower; nothing is sent within 200 ms until release.
        touch(power, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(View.VISIBLE, remote.findViewById(R.id.sivTouchPower).getVisibility());
        assertNull(box.commands.poll(200, java.util.concurrent.TimeUnit.MILLISECONDS));
        touch(power, MotionEvent.ACTION_UP, 10, 10);
        assertEquals("power_Pressed", next());
    }

    @Test
    public void volumeBarAndVolumeKeysSendVolumeSteps() throws Exception {
        open();
        View volume = remote.findViewById(R.id.sbVolume);
        ImageView plus = remote.findViewById(R.id.sivPlus);
        // Touching near the bar's right end holds volume up and turns the plus icon red, and
        // moving to the left end switches to down steps. After release the bar reads 15 and the
        // icon is gray again.
        touch(volume, MotionEvent.ACTION_DOWN, volume.getWidth() - 5, 5);
        // The first step may still take the side of the last hold: it races the progress change.
        waitFor(() -> "volume_Up_Pressed".equals(box.commands.poll()));
        assertEquals(R.drawable.plus_red, shadowOf(plus.getDrawable()).getCreatedFromResId());
        touch(volume, MotionEvent.ACTION_MOVE, 5, 5);
        waitFor(() -> "volume_Down_Pressed".equals(box.commands.poll()));
        touch(volume, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(15, remote.<android.widget.SeekBar>findViewById(R.id.sbVolume).getProgress());
        assertEquals(R.drawable.plus_gray, shadowOf(plus.getDrawable()).getCreatedFromResId());

        // Waits out any step still coming from the hold, then clears the queue so the volume keys'
        // commands are read on their own.
        Thread.sleep(400);
        box.commands.clear();
        remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("volume_Up_Pressed", next());
        assertEquals("volume_Down_Pressed", next());
    }

    @Test
    public void touchpadButtonOpensTheTouchpadWithTheSameIp() throws Exception {
        open();
        // The touchpad opens with the same ip, and the remote finishes.
        press(remote, R.id.sivTouchpad);
        assertOpened(remote, TriolanPultTouchPad.class);
        assertTrue(remote.isFinishing());
    }

    @Test
    public void helpShowsOnFirstRunAndOnRequestAndBackClosesItFirst() throws Exception {
        checkHelp(TriolanPultActivity.class, "Пульт подключен", R.id.ivHelpPult);
    }
}
