/*
 * Turns touches on an on-screen remote into text command lines sent over one TCP socket to port
 * 8080, on the host passed in the "ip" extra or, without one, the Wi-Fi DHCP gateway. onCreate
 * posts a connect step that runs ClientThread, then wires listeners for the joystick circle, OK,
 * power, touchpad, volume seek bar and help overlay. Each handler sets the shared comand field and
 * calls writeThread, which snapshots it and queues the write on a single sender thread. The
 * joystick size is measured once after layout and feeds the circle and quadrant tests. Timers
 * drive long-press detection on OK and repeated volume steps while the seek bar is held. onDestroy
 * cancels them, shuts the sender down and closes the socket.
 */
package client.triolan.pult;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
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

public class TriolanPultActivity extends Activity {

    private Intent intent;
    /**
     * Last command text set by a handler; writeThread copies it at call time, so a later
     * assignment cannot change a line already queued. The OK long-press task also sets it from its
     * Timer thread.
     */
    private String comand = "";
    private Handler handler_conn = new Handler();
    /**
     * Null until ClientThread connects, and stays null if the connect fails; writeThread then only
     * shows the no-connection toast.
     */
    private Socket socket;
    private boolean connected = false;
    private static final int SERVERPORT = 8080;
    private String ip = "";
    private PrintWriter out;
    /**
     * One worker thread, so writes leave in the order writeThread was called and never run on the
     * UI thread.
     */
    private ExecutorService sender = Executors.newSingleThreadExecutor();
    private SeekBar sbVolume;
    /**
     * Rest position of the volume seek bar: onProgressChanged compares against it to pick the
     * direction, and onStopTrackingTouch snaps the bar back to it.
     */
    private int volumeProgress = 15;
    private NetworkInfo mWifi;
    /**
     * Touch points in the joystick view's pixels; oldMoveX/oldMoveY are the swipe anchor, set on
     * DOWN and moved to the new point after each swipe step.
     */
    private float upX, upY, downX, downY, moveX, moveY, oldMoveX, oldMoveY;
    /**
     * All zero until the layout listener runs calculateCircleDimensions; with radius and center at
     * zero, isPointInCircle accepts only the point (0,0), so joystick touches do nothing before
     * the first layout pass.
     */
    private int joystickWidth = 0, joystickHeight = 0, joystickRadius = 0, joystickCenterX = 0, joystickCenterY = 0, min_distance = 0;
    private Vibrator vibrator;
    /**
     * Replaced on every OK press, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer timer = new Timer();
    /**
     * pressed_time is stamped on OK down; unpressed_time is refreshed by every long-press tick and
     * compared against it.
     */
    private long pressed_time = 0, unpressed_time = 0;
    /**
     * Set by the long-press task once it has sent its command, so the OK release then sends
     * nothing.
     */
    private boolean isLongPress = false;
    private Toast myToast = null;
    private ImageView ivHelpPult;
    private SquareLinearLayout sllHelp;
    /**
     * Lets Back close the help image first instead of leaving the screen.
     */
    private boolean isHelpWindowVisible = false;
    private SharedPreferences prefs = null;
    private SquareImageView sivPower, sivTouchPower;
    private SquareImageView sivJoystick, sivTouchLeft, sivTouchUp, sivTouchRight, sivTouchDown, sivTouchOk;
    private SquareImageView sivOk, sivTouchpad, sivTouchTouchpad, sivPlus, sivMinus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_triolan_pult);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        intent = getIntent();
        // Null when the caller passed no "ip" extra; the posted step below then falls back to the
        // gateway address.
        ip = intent.getStringExtra("ip");

        // The handler belongs to the main thread, so this runs after onCreate returns; the connect
        // itself is handed to ClientThread because Android forbids network access on the UI
        // thread.
        handler_conn.post(new Runnable() {
            @Override
            public void run() {
                if (connected == false) {
                    if (ip == null) {// IP не передан: берём адрес шлюза WiFi (приставки)
                        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                        mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        DhcpInfo dhcp = manager.getDhcpInfo();
                        // DHCP reports the gateway as a packed int; formatIpAddress turns it into
                        // the dotted text that InetAddress.getByName accepts.
                        ip = Formatter.formatIpAddress(dhcp.gateway);
                        new Thread(new ClientThread()).start();
                    } else if (!ip.equals(null)) {
                        new Thread(new ClientThread()).start();
                    }
                }
            }
        });

        // The touch overlays must be found before any listener can call hideTouchViews.
        initializeTouchView();

        sivJoystick = (SquareImageView) findViewById(R.id.sivJoystick);
        // The view's width is still 0 in onCreate, so the size is read once layout has run.
        ViewTreeObserver viewTreeObserver = sivJoystick.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so the dimensions are computed only on the first
                    // layout; the method name differs before Jelly Bean.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        sivJoystick.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        sivJoystick.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    joystickWidth = sivJoystick.getWidth();
                    calculateCircleDimensions(joystickWidth);
                }
            });
        }

        sivJoystick.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN lights the overlay of the quadrant under the finger, UP turns a near-still
                // touch into a tap command, and MOVE inside the circle sends swipe steps.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = oldMoveX = event.getX();
                        downY = oldMoveY = event.getY();

                        if (isPointInCircle(downX, downY)) {
                            switch (detectButton(downX, downY)) {
                                case Const.ID_LEFT_BUTTON:
                                    sivTouchLeft.setVisibility(View.VISIBLE);
                                    break;
                                case Const.ID_UP_BUTTON:
                                    sivTouchUp.setVisibility(View.VISIBLE);
                                    break;
                                case Const.ID_RIGHT_BUTTON:
                                    sivTouchRight.setVisibility(View.VISIBLE);
                                    break;
                                case Const.ID_DOWN_BUTTON:
                                    sivTouchDown.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }

                        // Returning true on DOWN keeps this view receiving the following MOVE and
                        // UP events.
                        return true;

                    case MotionEvent.ACTION_UP:
                        upX = event.getX();
                        upY = event.getY();
                        hideTouchViews();

                        // A tap means the finger moved at most 5 px on each axis. Example: down
                        // (100,40), up (103,44) counts as a tap; up (100,46) does not. The
                        // vibration fires for any tap, even outside the circle.
                        if ((downX <= upX + 5 && downX >= upX - 5) && (downY <= upY + 5 && downY >= upY - 5)) {
                            if (isPointInCircle(upX, upY)) {
                                switch (detectButton(upX, upY)) {
                                    case Const.ID_LEFT_BUTTON:
                                        comand = "joystick_Left_Pressed";
                                        writeThread();
                                        break;
                                    case Const.ID_UP_BUTTON:
                                        comand = "joystick_Up_Pressed";
                                        writeThread();
                                        break;
                                    case Const.ID_RIGHT_BUTTON:
                                        comand = "joystick_Right_Pressed";
                                        writeThread();
                                        break;
                                    case Const.ID_DOWN_BUTTON:
                                        comand = "joystick_Down_Pressed";
                                        writeThread();
                                        break;
                                }
                            }
                            vibrator.vibrate(Const.VIBRATION_DURATION);
                        }

                        return false;

                    case MotionEvent.ACTION_MOVE:
                        moveX = event.getX();
                        moveY = event.getY();

                        if (isPointInCircle(moveX, moveY)) {
                            // min_distance is an eighth of the radius. Example: width 400 gives
                            // radius 200 and a 25 px step, so each 25 px of drag on either axis
                            // sends one command and moves the anchor, and a long drag sends
                            // several.
                            if ((Math.abs(moveX - oldMoveX) >= min_distance) || (Math.abs(moveY - oldMoveY) >= min_distance)) {
                                detectSwipeDirection(oldMoveX, oldMoveY, moveX, moveY);
                            }
                        }
                        return true;
                }

                return false;
            }
        });

        sivOk = (SquareImageView) findViewById(R.id.sivOk);
        sivOk.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sivTouchOk.setVisibility(View.VISIBLE);
                        isLongPress = false;
                        // The press time starts the long-press clock; any earlier timer is
                        // cancelled before a fresh one polls every 50 ms from now.
                        pressed_time = System.currentTimeMillis();
                        timer.cancel();
                        timer.purge();
                        timer = new Timer();
                        timer.schedule(new measureLongPress(), 0, 50);
                        return true;

                    case MotionEvent.ACTION_UP:
                        timer.cancel();
                        timer.purge();
                        hideTouchViews();

                        // A short press sends OK here; a long press has already sent its command
                        // from the timer thread.
                        if (!isLongPress) {
                            vibrator.vibrate(Const.VIBRATION_DURATION);
                            comand = "joystick_Ok_Pressed";
                            writeThread();
                        }
                        return true;
                }
                return false;
            }
        });

        sivPower = (SquareImageView) findViewById(R.id.sivPower);
        sivPower.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sivTouchPower.setVisibility(View.VISIBLE);
                        return true;

                    case MotionEvent.ACTION_UP:
                        hideTouchViews();
                        vibrator.vibrate(Const.VIBRATION_DURATION);
                        // Power is sent on every release, wherever the finger is lifted.
                        comand = "power_Pressed";
                        writeThread();
                        return true;
                }
                return false;
            }
        });

        sbVolume = (SeekBar) findViewById(R.id.sbVolume);
        // Works like a spring-loaded rocker: while held, a timer sends one volume step every 300
        // ms in the direction of the thumb from volumeProgress, and on release the bar snaps back.
        sbVolume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                vibrator.vibrate(Const.VIBRATION_DURATION); // вибрация при отпускании seekbar
                volumeTimer.cancel(); // при отпускании seekbar  останавливаем timer
                seekBar.setProgress(volumeProgress);
                plusButtonLightOff();
                minusButtonLightOff();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A new Timer for each drag, since the one cancelled on the last release cannot be
                // reused.
                volumeTimer = new Timer();
                volumeTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        changeVolume(); // каждые 0.3 секунды вызываем метод, который увеличивает/уменьшает громкость на единицу
                    }
                }, 0, 300); // 0 - задержка перед первым выполнением, 300 - период вызова в мс
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 10 steps down and lights minus; progress 15 or more steps up,
                // so holding the thumb exactly at rest raises the volume.
                if (progress < volumeProgress) { // когда меньше 15
                    upVolume = false;
                    minusButtonLightOn();
                    plusButtonLightOff();
                } else { // когда 15 и больше
                    upVolume = true;
                    plusButtonLightOn();
                    minusButtonLightOff();
                }
            }
        });

        sivMinus = (SquareImageView) findViewById(R.id.sivMinus);
        sivPlus = (SquareImageView) findViewById(R.id.sivPlus);

        ivHelpPult = (ImageView) findViewById(R.id.ivHelpPult);
        ivHelpPult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the help image itself hides it.
                isHelpWindowVisible = false;
                ivHelpPult.setVisibility(View.GONE);
            }
        });

        sllHelp = (SquareLinearLayout) findViewById(R.id.sllHelp);
        sllHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpWindow();
            }
        });

        sivTouchpad = (SquareImageView) findViewById(R.id.sivTouchpad);
        sivTouchpad.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sivTouchTouchpad.setVisibility(View.VISIBLE);
                        return true;

                    case MotionEvent.ACTION_UP:
                        hideTouchViews();
                        vibrator.vibrate(Const.VIBRATION_DURATION);
                        cancelToast();

                        // The touchpad screen gets the same address, and finish ends this screen,
                        // whose onDestroy closes the socket.
                        Intent intent = new Intent(TriolanPultActivity.this, TriolanPultTouchPad.class);
                        intent.putExtra("ip", ip);
                        startActivity(intent);
                        finish();
                        return true;
                }
                return false;
            }
        });

        prefs = getSharedPreferences(Const.SHARED_PREFERENCES_NAME, MODE_PRIVATE);

        // The flag defaults to true, so help shows on the first launch only; commit writes the
        // false value synchronously before the help appears.
        if (prefs.getBoolean(Const.SHARED_PREFERENCES_IF_FIRST_RUN_PULT, true)) {
            prefs.edit().putBoolean(Const.SHARED_PREFERENCES_IF_FIRST_RUN_PULT, false).commit();
            showHelpWindow(); // видим справку
        }
    }

    /**
     * Treats the view as square: height is taken from the width and the center sits at half the
     * width. Example: width 400 gives radius 200, center (200,200), min_distance 25; integer
     * division makes width 401 give radius 200 too.
     */
    private void calculateCircleDimensions(int circleWidth) {
        joystickHeight = circleWidth;
        joystickRadius = circleWidth / 2;
        joystickCenterX = joystickRadius;
        joystickCenterY = joystickRadius;
        min_distance = joystickRadius / 8;
    }

    /**
     * Compares squared distance with squared radius, so no square root is needed and the rim
     * counts as inside. Example: radius 200, point (350,200) gives 150² = 22500 ≤ 40000, inside.
     */
    private boolean isPointInCircle(double x, double y) {
        return ((Math.pow((joystickCenterX - x), 2) + (Math.pow((joystickCenterY - y), 2))) <= Math.pow(joystickRadius, 2));
    }

    /**
     * Splits the square at the center into four quadrants, then uses each quadrant's diagonal to
     * pick the nearer horizontal or vertical button. Every branch assigns, so the starting 0 is
     * never returned. Example, width 400: (50,150) is left, (150,50) is up. Points exactly on a
     * diagonal go to left or right.
     */
    private int detectButton(double x, double y) {
        int button = 0;

        if (x <= joystickWidth / 2) {  //  если находимся в первых двух четвертях
            if (y <= joystickHeight / 2) { //  если находимся в первой четверти
                if (x <= y) {
                    button = Const.ID_LEFT_BUTTON;
                } else {
                    button = Const.ID_UP_BUTTON;
                }
            } else { //  если находимся во второй четверти
                if (x <= (joystickHeight - y)) {
                    button = Const.ID_LEFT_BUTTON;
                } else {
                    button = Const.ID_DOWN_BUTTON;
                }
            }
        } else {  //  если находимся в последних двух четвертях
            if (y <= joystickHeight / 2) { //  если находимся в третьей четверти
                if ((joystickWidth - x) <= y) {
                    button = Const.ID_RIGHT_BUTTON;
                } else {
                    button = Const.ID_UP_BUTTON;
                }
            } else { //  если находимся в четвертой четверти
                if (x >= y) {
                    button = Const.ID_RIGHT_BUTTON;
                } else {
                    button = Const.ID_DOWN_BUTTON;
                }
            }
        }

        return button;
    }

    /**
     * Resolves ip, which may need a DNS lookup, and opens the socket on its own thread; the Socket
     * constructor blocks until connected or failed. The result toast is posted through a
     * main-looper handler because this thread has no looper.
     */
    class ClientThread implements Runnable {

        @Override
        public void run() {
            try {
                InetAddress serverAddr = InetAddress.getByName(ip);
                socket = new Socket(serverAddr, SERVERPORT);
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Пульт подключен");
                    }
                });
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Нет подключения");
                    }
                });
            } catch (IOException e1) {
                e1.printStackTrace();
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Нет подключения");
                    }
                });
            }
        }
    }

    /**
     * Treats a drag as turning a dial: in the upper half, moving right or arriving from the lower
     * half sends Right, otherwise Left; in the lower half, moving left or arriving from the upper
     * half sends Right, otherwise Left. Every branch moves the anchor to the new point. Example,
     * height 400: anchor (150,100) to (180,90) is upper half, moving right, so Right.
     */
    private void detectSwipeDirection(float oldX, float oldY, float newX, float newY) {
        if (newY <= joystickHeight / 2) { //  верхняя половина круга
            if (oldY > joystickHeight / 2) {
                oldMoveX = newX;
                oldMoveY = newY;
                comand = "joystick_Right_Pressed";
                writeThread();
            } else if (oldX < newX) {
                oldMoveX = newX;
                oldMoveY = newY;
                comand = "joystick_Right_Pressed";
                writeThread();
            } else {
                oldMoveX = newX;
                oldMoveY = newY;
                comand = "joystick_Left_Pressed";
                writeThread();
            }
        } else {
            if (oldY <= joystickHeight / 2) {
                oldMoveX = newX;
                oldMoveY = newY;
                comand = "joystick_Right_Pressed";
                writeThread();
            } else if (oldX > newX) {
                oldMoveX = newX;
                oldMoveY = newY;
                comand = "joystick_Right_Pressed";
                writeThread();
            } else {
                oldMoveX = newX;
                oldMoveY = newY;
                comand = "joystick_Left_Pressed";
                writeThread();
            }
        }
    }

    // ======================================================================= ОТПРАВКА КОМАНД НА ПРИСТАВКУ =================================================================================
    public void writeThread() {
        // Takes the current comand at once and writes it on the one sender thread, since Android
        // forbids network access on the UI thread; commands go out in the order given. Autoflush
        // is on, so println pushes the line out at once, and checkError tells of a failed write.
        // Each call wraps the socket stream in a new writer.
        final String line = comand;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null socket means the connect has not finished yet or has failed.
                    if (socket != null) {
                        out = new PrintWriter(new BufferedWriter(
                                new OutputStreamWriter(socket.getOutputStream())), true);
                        if (out != null) {
                            out.println(line);
                            // PrintWriter swallows IOException on println, so checkError is the
                            // only sign that the write failed.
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
     * Finds the overlays that highlight a pressed control; each is shown on DOWN and hidden on UP.
     */
    private void initializeTouchView() {
        sivTouchPower = (SquareImageView) findViewById(R.id.sivTouchPower);
        sivTouchLeft = (SquareImageView) findViewById(R.id.sivTouchLeft);
        sivTouchUp = (SquareImageView) findViewById(R.id.sivTouchUp);
        sivTouchRight = (SquareImageView) findViewById(R.id.sivTouchRight);
        sivTouchDown = (SquareImageView) findViewById(R.id.sivTouchDown);
        sivTouchOk = (SquareImageView) findViewById(R.id.sivTouchOk);
        sivTouchTouchpad = (SquareImageView) findViewById(R.id.sivTouchTouchpad);
    }

    /**
     * Hides every overlay at once, so no record of the shown one is needed.
     */
    private void hideTouchViews() {
        sivTouchPower.setVisibility(View.INVISIBLE);
        sivTouchLeft.setVisibility(View.INVISIBLE);
        sivTouchUp.setVisibility(View.INVISIBLE);
        sivTouchRight.setVisibility(View.INVISIBLE);
        sivTouchDown.setVisibility(View.INVISIBLE);
        sivTouchOk.setVisibility(View.INVISIBLE);
        sivTouchTouchpad.setVisibility(View.INVISIBLE);
    }

    /**
     * Stops the timers and closes the connection when the screen goes, e.g. to the touchpad.
     */
    @Override
    protected void onDestroy() {
        timer.cancel();
        if (volumeTimer != null) {
            volumeTimer.cancel();
        }
        // shutdown accepts no new writes and lets the sender thread end once queued writes finish.
        sender.shutdown();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the help image if it is shown and only otherwise leaves the screen;
        // any toast is dismissed either way.
        cancelToast();

        if (isHelpWindowVisible) {
            ivHelpPult.setVisibility(View.GONE);
            isHelpWindowVisible = false;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Red marks the direction in which the held seek bar is currently stepping.
     */
    private void plusButtonLightOn() {
        sivPlus.setImageResource(R.drawable.plus_red); // подсвечиваем плюс красным
    }

    private void plusButtonLightOff() {
        sivPlus.setImageResource(R.drawable.plus_gray); // выключаем подсветку плюса
    }

    private void minusButtonLightOn() {
        sivMinus.setImageResource(R.drawable.minus_red);
    }

    private void minusButtonLightOff() {
        sivMinus.setImageResource(R.drawable.minus_gray);
    }

    /**
     * Used both by the help button and by the first-launch check in onCreate.
     */
    private void showHelpWindow() {
        vibrator.vibrate(Const.VIBRATION_DURATION);
        isHelpWindowVisible = true;
        ivHelpPult.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the Timer's thread every 50 ms while OK is held. Once the press has lasted over 1000
     * ms it sends back_Pressed a single time, cancels its own timer so it does not repeat, and
     * sets isLongPress. Example: ticks at 1000 ms do nothing, the tick at 1050 ms sends.
     */
    class measureLongPress extends TimerTask {
        public void run() {
            unpressed_time = System.currentTimeMillis();
            if ((unpressed_time - pressed_time) > 1000) { // долгое нажатие OK отправляет "назад"
                vibrator.vibrate(Const.VIBRATION_DURATION);
                comand = "back_Pressed";
                writeThread();
                timer.cancel();
                timer.purge();
                isLongPress = true;
            }
        }
    }

    /**
     * Cancels the previous toast so messages replace each other instead of queueing up. Shown on
     * the UI thread, since the sender thread has no looper for a toast.
     */
    private void showToast(final String toastText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelToast();
                myToast = Toast.makeText(TriolanPultActivity.this, toastText, Toast.LENGTH_LONG);
                myToast.show();
            }
        });
    }

    /**
     * myToast is null until the first toast, and cancelling a toast that has already gone does
     * nothing.
     */
    private void cancelToast() {
        if (myToast != null) {
            myToast.cancel();
        }
    }


    /**
     * Written by onProgressChanged on the UI thread and read by changeVolume on the volume timer's
     * thread every 300 ms.
     */
    private boolean upVolume = false;
    /**
     * Null until the seek bar is first dragged, which is why onDestroy checks it before
     * cancelling.
     */
    Timer volumeTimer;

    // ======================================================================= ОПРЕДЕЕЛИЕ НАЖАТИЯ КЛАВИШ ГРОМКОСТИ НА СМАРТФОНЕ ================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the hardware volume keys, so they send volume commands instead
        // of changing the phone's volume; all other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                volumeUp();
                event.startTracking();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volumeDown();
                event.startTracking();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    // ======================================================================= ОТПРАВКА КОМАНДЫ ГРОМКОСТИ НА ПРИСТАВКУ =================================================
    private void volumeUp() {
        comand = "volume_Up_Pressed";
        writeThread();
    }

    private void volumeDown() {
        comand = "volume_Down_Pressed";
        writeThread();
    }

    /**
     * Called on each volume timer tick and sends a single step in the direction last set by
     * onProgressChanged.
     */
    private void changeVolume() {
        if (upVolume) {
            volumeUp();
        } else {
            volumeDown();
        }
    }
}
