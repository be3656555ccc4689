/*
 * Shows a list of targets for the remote control and lets the user pick one. Targets come from two
 * sources: devices that send packets to a UDP multicast group, and nearby WiFi access points whose
 * SSID contains a fixed marker. The list is stored as JSON in SharedPreferences. If onCreate finds
 * a saved list it shows it; otherwise a worker thread turns WiFi on and runs scanForRouter, whose
 * WiFi scan ends in WifiScanReceiver saving both sources and reloading the list. A tapped entry
 * with an address opens chooseDialog, which launches a control activity; an entry without one is
 * first joined by BSSID, and WifiReceiver opens the chooser once that access point is connected.
 */
package client.triolan.pult;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import model.WiFiInfo;

import utils.Const;
import utils.SharedPrefenceForList;

import views.SquareImageView;

public class ListWiFiActivity extends Activity {

	public static final String INTENT_FOR_WIFI_CONNECTED = "android.net.wifi.WIFI_STATE_CHANGED";
	public static boolean FLAG = true;
	
	private SquareImageView sivRefreshList;
	private ListView lv;
	private Vibrator vibrator;
	private Toast myToast;
	private SharedPrefenceForList sharedPrefenceForList;
	private WiFiInfo wiFiInfo;
	private Thread myThread;
	private Intent intent;
	ImageView ivHelpMain;

	/**
	 * The list behind the ListView rows, filled either by loadAndShow from preferences or by
	 * WifiScanReceiver; row positions index into it.
	 */
	public ArrayList<WiFiInfo> wifis;
	private ArrayList<String> connectionsName;
	private ProgressDialog progressDialog;
	WifiReceiver mWifiReceiver;
	IntentFilter mIntentFilter;
	WifiManager mainWifi;

	public WifiManager mainWifiObj;
	public WifiScanReceiver wifiReciever;
	private SharedPreferences sPref;
	/**
	 * Sender addresses collected by scanForRouter, without the leading slash and without
	 * duplicates; only refreshConnectionList clears it, so repeated searches add to it.
	 */
	public ArrayList<String> listInfoRouterPristavkaIp = new ArrayList<String>();
	/**
	 * Remember the tapped entry so that WifiReceiver, which runs later, can compare its MAC with
	 * the BSSID that actually connected.
	 */
	ArrayList<WiFiInfo> selectedConnectionsInfo = null;
	int selectedIdPressed = -1;
	String selectedMacAdress = "";
	private SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_wifi);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		lv = (ListView) findViewById(R.id.list);
		sivRefreshList = (SquareImageView) findViewById(R.id.sivRefreshList);
		sivRefreshList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrator.vibrate(Const.VIBRATION_DURATION);
				refreshConnectionList();
			}
		});
		ivHelpMain = (ImageView) findViewById(R.id.ivHelpMain);
		ivHelpMain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivHelpMain.setVisibility(View.GONE);
			}
		});

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		sharedPrefenceForList = new SharedPrefenceForList(ListWiFiActivity.this);

		wiFiInfo = new WiFiInfo(null, null, null, null);

		// With a saved list the search is skipped entirely; the search runs off the UI thread
		// because each multicast receive can block for up to five seconds.
		if (loadAndShow() == false) {
			myThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						setEnabledWiFi();
						scanForRouter();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			myThread.start();
		}
		
		// The click handlers installed by loadAndShow read prefs, but taps only arrive after
		// onCreate returns, so assigning it here is still in time.
		prefs = getSharedPreferences(Const.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public void setEnabledWiFi() {
		mainWifiObj = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (mainWifiObj.isWifiEnabled() == false) {
			mainWifiObj.setWifiEnabled(true);
		}
	}

	@Override
	protected void onPause() {
		// Only the scan receiver is released here; the connection receiver is released by the
		// chooser buttons or replaced on the next connect.
		if (wifiReciever != null) {
			unregisterReceiver(wifiReciever);
		}
		wifiReciever = null;
		super.onPause();
	}

	/**
	 * Returns true whenever saved JSON exists, even for an empty list (a toast is shown then), and
	 * false only when nothing was saved, which tells onCreate to search.
	 */
	public boolean loadAndShow() {
		boolean result = false;
		sPref = getApplication().getSharedPreferences(
				Const.getPreferencesNameConnectionsListInfo(),
				Context.MODE_PRIVATE);

		Gson gson = new Gson();
		String json = sPref.getString(
				Const.getPreferencesNameConnectionsListInfo(), null);

		if (json != null) {
			Type type = new TypeToken<ArrayList<WiFiInfo>>() {
			}.getType();

			wifis = gson.fromJson(json, type);

			connectionsName = new ArrayList<String>();

			for (int i = 0; i < wifis.size(); i++) {
				connectionsName.add(wifis.get(i).getName());
			}

			if (connectionsName.isEmpty()) {
				showToast("Нет доступных подключений!");
			}

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, connectionsName);
			lv.setAdapter(arrayAdapter);

			// Rebinds the click handlers to the freshly parsed list so that positions and entries
			// stay in step.
			selectedWiFi(wifis);
			result = true;
		}

		return result;
	}

	public void selectedWiFi(final ArrayList<WiFiInfo> connectionsInfo) {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long id) {
				// The flag defaults to true, so the very first tap ever only shows the help
				// overlay and stores false; it does not connect, and later taps do.
				if (prefs.getBoolean(Const.SHARED_PREFERENCES_IF_FIRST_TOUCH_ON_PRISTAVKA, true)) {
					prefs.edit().putBoolean(Const.SHARED_PREFERENCES_IF_FIRST_TOUCH_ON_PRISTAVKA, false).commit();
					ivHelpMain.setVisibility(View.VISIBLE);
				} else {
					selectedConnectionsInfo = connectionsInfo;
					// ArrayAdapter reports each row's id as its position, so id can index
					// connectionsInfo directly.
					selectedIdPressed = (int) id;
					vibrator.vibrate(Const.VIBRATION_DURATION);
					int id_pressed = (int) id;
					// A null address marks an entry found by the WiFi scan, which has only a
					// BSSID, so the device must join that access point before a control screen can
					// use it.
					if (connectionsInfo.get(id_pressed).getIp() == null) {
						chooseSetEnabledWiFi(connectionsInfo.get(id_pressed)
								.getMac());
					} else {
						chooseDialog(connectionsInfo, id_pressed);
					}
				}
			}
		});

		lv.setLongClickable(true);

		lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long id) {
				vibrator.vibrate(Const.VIBRATION_DURATION);
				int id_pressed = (int) id;
				dialog(connectionsInfo, id_pressed);
				lv.setClickable(false);

				return true;
			}
		});
	}

	/**
	 * Adds an open network pinned to the given BSSID, enables it and waits for WifiReceiver; the
	 * progress dialog shown here stays up until the connected BSSID matches.
	 */
	public void chooseSetEnabledWiFi(String mac) {

		WifiConfiguration wifiConfig = new WifiConfiguration();
		mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		wifiConfig.BSSID = mac;
		wifiConfig.priority = 1;
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifiConfig.allowedGroupCiphers
				.set(WifiConfiguration.GroupCipher.TKIP);
		wifiConfig.allowedAuthAlgorithms
				.set(WifiConfiguration.AuthAlgorithm.OPEN);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		wifiConfig.status = WifiConfiguration.Status.ENABLED;

		int netId = mainWifi.addNetwork(wifiConfig);

		progressDialog = ProgressDialog.show(this, "",
				"Идет подключение к WiFi");

		mainWifi.saveConfiguration();
		mainWifi.enableNetwork(netId, true);

		// A receiver left from an earlier tap goes first; unregistering throws when there is none.
		try {
			unregisterReceiver(mWifiReceiver);
		} catch (IllegalArgumentException e) {

		}
		mWifiReceiver = new WifiReceiver();
		mIntentFilter = new IntentFilter();
		// This string is the value of WifiManager.NETWORK_STATE_CHANGED_ACTION, the action
		// WifiReceiver checks for.
		mIntentFilter.addAction("android.net.wifi.STATE_CHANGE");

		registerReceiver(mWifiReceiver, mIntentFilter);
		mainWifi.reconnect();
	}

	/**
	 * Renames one entry: the new WiFiInfo keeps the MAC, address and original name, and the whole
	 * list is saved.
	 */
	public void dialog(final ArrayList<WiFiInfo> connectionsInfo, final int id) {

		AlertDialog.Builder changeConnectionName = new AlertDialog.Builder(this);
		View tempView = getLayoutInflater().inflate(
				R.layout.edit_connection_dialog, null);
		changeConnectionName.setView(tempView);

		final EditText etName = (EditText) tempView.findViewById(R.id.etName);
		Button btnChange = (Button) tempView.findViewById(R.id.btnChange);
		Button btnCancel = (Button) tempView.findViewById(R.id.btnCancel);

		final AlertDialog dialog = changeConnectionName.show();

		btnChange.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrator.vibrate(Const.VIBRATION_DURATION);
				wiFiInfo = new WiFiInfo(etName.getText().toString(),
						connectionsInfo.get(id).getMac(), connectionsInfo.get(
								id).getIp(), connectionsInfo.get(id)
								.getOriginalName());

				connectionsInfo.set(id, wiFiInfo);
				sharedPrefenceForList.saveConnectionsInfo(connectionsInfo);

				// Reading the list back from preferences rebuilds wifis, the adapter and the
				// handlers from what was just saved.
				loadAndShow();
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				vibrator.vibrate(Const.VIBRATION_DURATION);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Both buttons pass the entry's address as the "ip" extra to a different control activity.
	 * Each first drops the connection receiver, so a later network change cannot reopen this
	 * chooser.
	 */
	public void chooseDialog(final ArrayList<WiFiInfo> connectionsInfo,
			final int id) {

		final Dialog window = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		window.requestWindowFeature(Window.FEATURE_NO_TITLE);

		window.setContentView(R.layout.choose_dialog);

		SquareImageView okButton = (SquareImageView) window
				.findViewById(R.id.exit_layout_ok_button);
		SquareImageView cancelButton = (SquareImageView) window
				.findViewById(R.id.exit_layout_cancel_button);

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrator.vibrate(Const.VIBRATION_DURATION);
				cancelToast();
				try {
					unregisterReceiver(mWifiReceiver);
				} catch (IllegalArgumentException e) {

				}
				intent = new Intent(ListWiFiActivity.this,
						TriolanPultTouchPad.class);
				intent.putExtra("ip", connectionsInfo.get(id).getIp());
				startActivity(intent);
				window.dismiss();
			}
		});

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vibrator.vibrate(Const.VIBRATION_DURATION);
				cancelToast();
				try {
					unregisterReceiver(mWifiReceiver);
				} catch (IllegalArgumentException e) {

				}
				intent = new Intent(ListWiFiActivity.this,
						TriolanPultActivity.class);
				intent.putExtra("ip", connectionsInfo.get(id).getIp());
				startActivity(intent);
				window.dismiss();
			}
		});
		window.show();
	}

	public void scanForRouter() throws Exception {

		// The dialog must be created on the UI thread, so it is posted there.
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog = ProgressDialog.show(ListWiFiActivity.this, "",
						"Ожидайте, идет поиск подключений");
				progressDialog.setCancelable(true);
			}
		});

		// Collect the addresses of set-top boxes announcing themselves on the
		// multicast group, then start a WiFi scan for the rest
		MulticastSocket socket = null;
		try {
			socket = new MulticastSocket(8888);
			InetAddress address = InetAddress.getByName("224.2.2.3");
			socket.joinGroup(address);
			socket.setSoTimeout(5000);
		} catch (IOException ex) {
			if (socket != null) {
				socket.close();
			}
			// Dismissed on the UI thread, after the dialog posted above is shown.
			ListWiFiActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					progressDialog.dismiss();
					showToast("Проблемы с подключением");
				}
			});
			return;
		}

		// One buffer is reused for every packet; only the sender address is used, never the
		// payload.
		byte[] inBuf = new byte[256];

		for (int i = 0; i <= 5; i++) {
			try {
				if (socket != null && socket.isClosed() == true) {
					break;
				}
				DatagramPacket inPacket = new DatagramPacket(inBuf,
						inBuf.length);
				socket.receive(inPacket);

				if (listInfoRouterPristavkaIp
						.contains(inPacket.getAddress().toString()
								.replaceAll("/", "")) == false) {
					listInfoRouterPristavkaIp.add(inPacket.getAddress()
							.toString().replaceAll("/", ""));
				}

				if (i == 5) {
					progressDialog.dismiss();
					socket.close();
					wifiReciever = new WifiScanReceiver();
					registerReceiver(wifiReciever, new IntentFilter(
							WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
					mainWifiObj = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					mainWifiObj.startScan();
				}
			} catch (SocketTimeoutException e) {
				progressDialog.dismiss();
				socket.close();
				wifiReciever = new WifiScanReceiver();
				registerReceiver(wifiReciever, new IntentFilter(
						WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
				mainWifiObj = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				mainWifiObj.startScan();
				break;
			} catch (IOException e) {
				socket.close();
				ListWiFiActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						showToast("Проблемы с подключением");
					}
				});
				break;
			}
		}
	}

	/**
	 * Clearing the saved list means that, until the new scan's results are saved, loadAndShow
	 * would report nothing saved.
	 */
	private void refreshConnectionList() {
		SharedPreferences sPref = getSharedPreferences(
				Const.getPreferencesNameConnectionsListInfo(),
				Context.MODE_PRIVATE);
		sPref.edit().clear().commit();
		listInfoRouterPristavkaIp.clear();
		// The last search's scan receiver goes, so the new search registers the only one.
		if (wifiReciever != null) {
			unregisterReceiver(wifiReciever);
		}
		wifiReciever = null;

		myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					scanForRouter();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		myThread.start();
	}

	/**
	 * Cancelling the previous toast first makes a new message replace it instead of queueing
	 * behind it.
	 */
	private void showToast(String toastText) {
		cancelToast();
		myToast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
		myToast.show();
	}

	private void cancelToast() {
		if (myToast != null) {
			myToast.cancel();
		}
	}

	/**
	 * Reacts only to a CONNECTED network state whose BSSID equals the tapped entry's MAC; other
	 * connections are ignored, and the receiver stays registered for later events.
	 */
	class WifiReceiver extends BroadcastReceiver {
		public void onReceive(Context c, Intent intent) {

			if ((WifiManager.NETWORK_STATE_CHANGED_ACTION).equals(intent
					.getAction())) {
				NetworkInfo nwInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (NetworkInfo.State.CONNECTED.equals(nwInfo.getState())) {
					WifiInfo wifiInfo = mainWifi.getConnectionInfo();
					String selectedMacAdress = selectedConnectionsInfo.get(
							selectedIdPressed).getMac();
					String macAdress = wifiInfo.getBSSID();

					if (selectedMacAdress.equals(macAdress)) {
						progressDialog.dismiss();
						chooseDialog(selectedConnectionsInfo,
								selectedIdPressed);
					}
				}
			}
		}

	}

	/**
	 * Builds the list in a fixed order: multicast addresses first, as "Pristavka " plus the
	 * address with no MAC, then scan results whose SSID contains the marker, with their BSSID and
	 * no address. Empty addresses are skipped.
	 */
	public class WifiScanReceiver extends BroadcastReceiver {
		@SuppressLint("UseValueOf")
		public void onReceive(Context c, Intent intent) {
			List<ScanResult> wifiScanList = mainWifiObj.getScanResults();
			wifis = new ArrayList<WiFiInfo>();

			for (int i = 0; i < listInfoRouterPristavkaIp.size(); i++) {
				if (listInfoRouterPristavkaIp.get(i).equals("") == false) {
					wifis.add(new WiFiInfo("Pristavka "
							+ listInfoRouterPristavkaIp.get(i), null,
							listInfoRouterPristavkaIp.get(i), null));
				}
			}

			for (int i = 0; i < wifiScanList.size(); i++) {
				if (wifiScanList.get(i).SSID.contains("Triolan SMART")) {
					wifis.add(new WiFiInfo(wifiScanList.get(i).SSID,
							wifiScanList.get(i).BSSID, null, wifiScanList
									.get(i).SSID));
				}
			}

			// The result is saved and then reloaded, so what the list shows is always what was
			// persisted.
			sharedPrefenceForList.saveConnectionsInfo(wifis);
			loadAndShow();
		}
	}
}
