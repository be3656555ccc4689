/*
 * Drives the list screen under Robolectric. A faked WiFi scan and the loopback box from BoxTest
 * feed the search, and SharedPreferences hold the connection list as JSON. Tests cover the search
 * and its progress dialog, showing a stored list, refresh, renaming by long press, the first-tap
 * help, opening the remote or touchpad for a box, and joining a network whose BSSID must connect
 * before the choice dialog opens. Each test seeds preferences or scan results before calling
 * launch, because the activity reads them as it starts.
 */
package client.triolan.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

import utils.Const;

@RunWith(RobolectricTestRunner.class)
public class ListWiFiActivityTest extends BoxTest {
    private static final String STORED = "[{\"name\":\"Pristavka 10.0.0.7\",\"ip\":\"127.0.0.1\"},"
            + "{\"name\":\"Triolan SMART 1\",\"mac\":\"00:11:22:33:44:55\",\"originalName\":\"Triolan SMART 1\"}]";

    private Application app;
    private WifiManager wifi;
    private SharedPreferences stored;
    private ListWiFiActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two scanned networks: Triolan SMART 7, which the search lists, and Neighbour, which it
        // leaves out.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Triolan SMART 7", "aa:bb:cc:dd:ee:ff", "", 0, 2412),
                ShadowScanResult.newInstance("Neighbour", "11:11:11:11:11:11", "", 0, 2412)));
        // This is the same file that store writes and the search result is read back from.
        stored = app.getSharedPreferences(Const.getPreferencesNameConnectionsListInfo(), Context.MODE_PRIVATE);
    }

    /**
     * Uses the package's launch intent and keeps a reference to the list; call it only after
     * seeding state.
     */
    private void launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(ListWiFiActivity.class, launch).setup().get();
        list = (ListView) activity.findViewById(R.id.list);
    }

    private void store(String json) {
        stored.edit().putString(Const.getPreferencesNameConnectionsListInfo(), json).commit();
    }

    private String shown() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.append(list.getAdapter().getItem(i)).append(';');
        }
        return names.toString();
    }

    /**
     * Idles the main looper so the work the click queued runs before the test asserts.
     */
    private void tap(int position) {
        list.performItemClick(null, position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Marks the first tap on a box as done, so a tap opens the choice dialog instead of the help
     * shown by firstTapOnlyShowsHelp.
     */
    private void notFirstTap() {
        app.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putBoolean(Const.SHARED_PREFERENCES_IF_FIRST_TOUCH_ON_PRISTAVKA, false).commit();
    }

    @Test
    public void searchListsBoxesAndMatchingNetworksAndStoresThem() throws Exception {
        launch();
        // The progress dialog is up while the search runs.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Ожидайте, идет поиск подключений",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The adapter is set only once the search ends.
        waitFor(() -> list.getAdapter() != null);
        // The box answering on loopback is listed by its address first, then the matching network.
        assertEquals("Pristavka 127.0.0.1;Triolan SMART 7;", shown());
        String json = stored.getString(Const.getPreferencesNameConnectionsListInfo(), "");
        // json is passed as the failure message; the stored list holds the box's ip and the
        // network's mac.
        assertTrue(json, json.contains("\"ip\":\"127.0.0.1\"") && json.contains("aa:bb:cc:dd:ee:ff"));
        assertFalse(json.contains("Neighbour"));
    }

    @Test
    public void searchWithNothingFoundSaysSo() throws Exception {
        // With the box closed and only Neighbour scanned, the search finds nothing, yet it still
        // sets an adapter and shows the toast.
        box.close();
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Neighbour", "11:11:11:11:11:11", "", 0, 2412)));
        launch();
        waitFor(() -> list.getAdapter() != null);
        assertEquals("Нет доступных подключений!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedListIsShownWithoutSearch() throws Exception {
        store(STORED);
        launch();
        assertEquals("Pristavka 10.0.0.7;Triolan SMART 1;", shown());
        // Gives a search, had one started, time to show its dialog before the check that none did.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refreshReplacesTheStoredList() throws Exception {
        store(STORED);
        launch();
        activity.findViewById(R.id.sivRefreshList).performClick();
        waitFor(() -> shown().startsWith("Pristavka 127.0.0.1"));
        assertEquals("Pristavka 127.0.0.1;Triolan SMART 7;", shown());
        assertFalse(stored.getString(Const.getPreferencesNameConnectionsListInfo(), "").contains("10.0.0.7"));
    }

    @Test
    public void longPressRenamesKeepingMacIpAndOriginalName() throws Exception {
        store(STORED);
        launch();
        // Row 1 is the network. btnChange saves the new name while mac and originalName stay
        // unchanged. Gson leaves out null fields, so each entry lists only the fields it has.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etName)).setText("Bedroom");
        dialog.findViewById(R.id.btnChange).performClick();
        assertEquals("Pristavka 10.0.0.7;Bedroom;", shown());
        assertEquals("[{\"name\":\"Pristavka 10.0.0.7\",\"ip\":\"127.0.0.1\"},"
                        + "{\"name\":\"Bedroom\",\"mac\":\"00:11:22:33:44:55\",\"originalName\":\"Triolan SMART 1\"}]",
                stored.getString(Const.getPreferencesNameConnectionsListInfo(), ""));

        // On the box row, btnCancel closes the dialog and Kitchen is never saved.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etName)).setText("Kitchen");
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Pristavka 10.0.0.7;Bedroom;", shown());
    }

    @Test
    public void firstTapOnlyShowsHelp() throws Exception {
        store(STORED);
        launch();
        // Without notFirstTap, the first tap on a box only shows ivHelpMain and opens no dialog;
        // tapping the help hides it.
        View help = activity.findViewById(R.id.ivHelpMain);
        tap(0);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        help.performClick();
        assertEquals(View.GONE, help.getVisibility());
    }

    @Test
    public void tapOnBoxOpensRemoteOrTouchpadWithItsIp() throws Exception {
        store(STORED);
        notFirstTap();
        launch();
        // The box's choice dialog: the ok button opens the remote and the cancel button opens the
        // touchpad, each with the box's ip 127.0.0.1.
        tap(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_layout_ok_button).performClick();
        assertOpened(activity, TriolanPultActivity.class);

        tap(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_layout_cancel_button).performClick();
        assertOpened(activity, TriolanPultTouchPad.class);
    }

    /** Robolectric's own reconnect needs an SSID, which the app leaves out: here Android's answer is the broadcast the test sends. */
    @Implements(WifiManager.class)
    public static class ShadowReconnectingWifiManager extends ShadowWifiManager {
        /**
         * Reports success, leaving the actual join to the broadcast that connect sends.
         */
        @Implementation
        protected boolean reconnect() {
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowReconnectingWifiManager.class)
    public void tapOnNetworkJoinsItAndOpensChoiceOnceThatBssidConnects() throws Exception {
        store(STORED);
        notFirstTap();
        launch();
        tap(1);
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Идет подключение к WiFi", shadowOf(progress).getMessage().toString());
        assertEquals("00:11:22:33:44:55", shadowOf(wifi).getWifiConfiguration(0).BSSID);

        // A connect for another BSSID leaves the progress dialog up; only the tapped network's
        // BSSID closes it and opens the choice dialog.
        connect("66:66:66:66:66:66");
        assertTrue(progress.isShowing());
        connect("00:11:22:33:44:55");
        assertFalse(progress.isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.exit_layout_ok_button));
    }

    /**
     * Sets the connection's BSSID, then broadcasts NETWORK_STATE_CHANGED_ACTION with a connected
     * WiFi NetworkInfo, the way Android reports a join, and idles the looper so the app's receiver
     * handles it.
     */
    private void connect(String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
