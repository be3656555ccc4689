/*
 * Drives the touchpad screen under Robolectric against the loopback box. fingers builds
 * multi-pointer events on the touch view, and swipe uses it for a two-finger drag, returning the
 * one command sent between finger down and finger up. Tests cover the DHCP-gateway and no-box
 * cases, one-finger down, move, up, click and a held finger's back, two-finger swipes read as
 * joystick directions, power, switching to the remote, and the help.
 */
package client.triolan.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TriolanPultTouchPadTest extends BoxTest {
    private TriolanPultTouchPad touchpad;

    private void open() throws Exception {
        touchpad = launch(TriolanPultTouchPad.class, "127.0.0.1", "Тачпад подключен");
    }

    /** One event on the touch area with a finger at each x, y pair. */
    private void fingers(int action, float... xy) {
        // Values are read as x, y pairs; for example, 100, 100, 150, 100 gives two pointers with
        // ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Pointer ids equal their indices, so a pointer action carrying index 1 in its index bits
        // refers to the second finger.
        touchpad.findViewById(R.id.touchpad_touchview).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private String swipe(float dx, float dy) throws Exception {
        box.commands.clear();
        // Both fingers start 50 apart at y 100 and move together by dx, dy. The box then gets
        // finger down at the first finger's start, the swipe's command and finger up, in that
        // order.
        fingers(MotionEvent.ACTION_DOWN, 100, 100);
        fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 150, 100);
        fingers(MotionEvent.ACTION_MOVE, 100, 100, 150, 100);
        fingers(MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 150 + dx, 100 + dy);
        fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100 + dx, 100 + dy, 150 + dx, 100 + dy);
        fingers(MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
        assertEquals("touchpad_finger_down100_100", next());
        String command = next();
        assertEquals("touchpad_finger_up", next());
        return command;
    }

    @Test
    public void connectsToTheDhcpGatewayWithoutIpAndSaysWhenThereIsNoBox() throws Exception {
        gatewayIsThisMachine();
        touchpad = launch(TriolanPultTouchPad.class, null, "Тачпад подключен");
        press(touchpad, R.id.sivPower);
        assertEquals("power_Pressed", next());

        box.close();
        // With the box closed, the down and the long press that follows each show a toast, so two
        // toasts are awaited.
        touchpad = launch(TriolanPultTouchPad.class, "127.0.0.1", "Нет подключения");
        ShadowToast.reset();
        fingers(MotionEvent.ACTION_DOWN, 50, 50);
        // Down and the long press each say so.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void oneFingerSendsDownMoveUpClickAndBackWhenHeld() throws Exception {
        open();
        fingers(MotionEvent.ACTION_DOWN, 120.7f, 45.2f);
        // The fractions are dropped: 120.7, 45.2 is sent as 120_45.
        assertEquals("touchpad_finger_down120_45", next());
        // Each move's datagram carries its own point, however fast the moves come.
        Set<String> moves = new HashSet<>();
        // The moves are checked as a set, so their arrival order does not matter, only that each
        // point arrives once.
        for (int x = 0; x < 10; x++) {
            fingers(MotionEvent.ACTION_MOVE, 116 + x, 47);
            moves.add("touchpad_move" + (116 + x) + "_47");
        }
        for (int x = 0; x < 10; x++) {
            assertTrue(moves.remove(next()));
        }
        // A release after only small moves (down at 120, up at 123) sends finger up, then click.
        fingers(MotionEvent.ACTION_UP, 123, 47);
        assertEquals("touchpad_finger_up", next());
        assertEquals("touchpad_click", next());

        // A held finger sends back_Pressed while down; its release sends only finger up, with no
        // click.
        fingers(MotionEvent.ACTION_DOWN, 50, 50);
        assertEquals("touchpad_finger_down50_50", next());
        assertEquals("back_Pressed", next());
        Thread.sleep(200);
        fingers(MotionEvent.ACTION_UP, 50, 50);
        assertEquals("touchpad_finger_up", next());
        Thread.sleep(200);
        assertNull(box.commands.poll());
    }

    @Test
    public void twoFingerSwipesSendTheirDirection() throws Exception {
        open();
        // Positive dx gives Right and negative dx Left; positive dy gives Down and negative dy Up.
        assertEquals("joystick_Right_Pressed", swipe(100, 0));
        assertEquals("joystick_Left_Pressed", swipe(-100, 0));
        assertEquals("joystick_Down_Pressed", swipe(0, 100));
        assertEquals("joystick_Up_Pressed", swipe(0, -100));
        // A 30-pixel swipe still counts as a direction.
        assertEquals("joystick_Right_Pressed", swipe(30, 0));
        assertEquals("joystick_Down_Pressed", swipe(0, 30));
    }

    @Test
    public void powerIsSentAndRemoteButtonOpensTheRemoteWithTheSameIp() throws Exception {
        open();
        // Power is sent at once; sivPult opens the remote with the same ip and finishes the
        // touchpad.
        press(touchpad, R.id.sivPower);
        assertEquals("power_Pressed", next());
        press(touchpad, R.id.sivPult);
        assertOpened(touchpad, TriolanPultActivity.class);
        assertTrue(touchpad.isFinishing());
    }

    @Test
    public void helpShowsOnFirstRunAndOnRequestAndBackClosesItFirst() throws Exception {
        checkHelp(TriolanPultTouchPad.class, "Тачпад подключен", R.id.ivHelpTouchpad);
    }
}
