/*
 * Connects Cordova JavaScript calls to Bluetooth LE meters on Android. execute dispatches on an
 * action string. START runs a name-filtered discovery whose callback handlers connect to the found
 * device, request its stored blood-pressure records, and leave the latest reading in result or an
 * error code in errRes for READ to return. Each START_x/GET_x pair builds a per-meter reader
 * object that the page then polls until a reading comes back. GET_REDBOX power-cycles the adapter
 * and starts Thread_bluetooth, which repeatedly scans a list of addresses and streams findings
 * through a kept callback. Adapter, callbacks, readers and result strings are shared fields used
 * by execute, the handlers and the background threads.
 */
package com.dordavio.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.norvefen.android.bt.command.bpm.CommandGetBpmRecords;
import com.norvefen.android.bt.command.handler.HLCommandCallbackHandler;
import com.norvefen.tools.bp.BPHeader;
import com.norvefen.tools.bp.BPRecord;
import com.norvefen.tools.bp.BPValues;
import com.dordavio.ble_JAG_VELVERIA.BP;
import com.dordavio.ble_JAG_VELVERIA.FORAIR40;
import com.dordavio.ble_JAG_VELVERIA.SPO2;
import com.dordavio.jag_log.JagLog;

import inmethod.android.bt.BTInfo;
import inmethod.android.bt.DeviceConnection;
import inmethod.android.bt.command.BTCommands;
import inmethod.android.bt.handler.ConnectionCallbackHandler;
import inmethod.android.bt.handler.DiscoveryServiceCallbackHandler;
import inmethod.android.bt.interfaces.IChatService;
import inmethod.android.bt.interfaces.IDiscoveryService;
import inmethod.android.bt.le.LeChatService;
import inmethod.android.bt.le.LeDiscoveryService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.gov.ntpc.imc.icare.Bluetooth_Jag;
import tw.gov.ntpc.imc.icare.CallAPI;

public class BlePlugin extends CordovaPlugin {
	private static final String START = "START";
	private static final String READ = "READ";
	private static final String READED = "READED";
	private static final String RESTART_BT = "RESTART_BT";
	private static final String GETBP = "GET_BP";
	private static final String STARTBP = "START_BP";
	private static final String GETSPO2 = "GET_SPO2";
	private static final String STARTSPO2 = "START_SPO2";
	private static final String GETFORAIR40 = "GET_FORAIR40";
	private static final String STARTFORAIR40 = "START_FORAIR40";
	private static final String GET_REDBOX = "GET_REDBOX";

	/**
	 * Set to true before each adapter power-cycle in GET_REDBOX and RESTART_BT; nothing in this
	 * class reads or clears it.
	 */
	public static boolean bluetooth_stop_by_REGISTRATION_FAILED = true;

	private IDiscoveryService aIBlueToothDiscoveryService = null;
	private DeviceConnection aBlueToothDeviceConnection = null;
	private IChatService aIBlueToothChatService = null;
	/**
	 * Overwritten on every execute call, so each synchronous reply goes to the most recent call's
	 * callback; being static, it is shared by all instances of the plugin.
	 */
	public static CallbackContext mCallbackContext;
	/**
	 * Holds the latest blood-pressure reading as "date,time,systolic,diastolic", written by the
	 * CommandGetBpmRecords handler; READ returns it until READED clears it.
	 */
	String result = "";
	/**
	 * Set to "1" when the discovery service fails to start or the record data is malformed, and to
	 * "2" when no device is found; READ reports it once and then clears it.
	 */
	String errRes = "";

	private SPO2 spo2;
	private BP bp;
	private FORAIR40 forair40;
	/**
	 * Kept open by GET_REDBOX; Thread_bluetooth sends repeated results through it with
	 * keepCallback set, so one JavaScript call receives many messages.
	 */
	public CallbackContext redBoxCallback;
	int countt = 0;

	public BlePlugin() {
	}


	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 *
	 * @param cordova
	 *            The context of the main Activity.
	 * @param webView
	 *            The CordovaWebView Cordova is running in.
	 */
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// Only the log writer is created here; the Cordova references and the adapter are captured
		// lazily in execute.
		jLog = JagLog.init(webView.getContext());
	}


	BluetoothAdapter mBluetoothAdapter;

	CordovaInterface mCordova;
	CordovaWebView mWebView;

	@Override
	public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

		mCallbackContext = callbackContext;
		// Copied into fields so that Thread_bluetooth and BT_init can reach the activity and web
		// view from other threads.
		mCordova=cordova;
		mWebView=webView;

		Log.d("ACTION ",action);

		// The adapter is looked up once, on the first call; every later action and
		// Thread_bluetooth use the cached instance.
		if(mBluetoothAdapter == null)
		{
			BluetoothManager bluetoothManager = (BluetoothManager) mCordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}

		if (action.equals(START)) {
			aIBlueToothDiscoveryService = LeDiscoveryService.getInstance();
			aIBlueToothDiscoveryService.setContext(cordova.getActivity());
			// Set the device name filter(keyword) of discovery service
			Vector<String> deviceNamefilter = new Vector<String>();
			deviceNamefilter.add("BP");
			deviceNamefilter.add("BG");
			deviceNamefilter.add("CP01");
			deviceNamefilter.add("BG");
			deviceNamefilter.add("TAP");
			deviceNamefilter.add("HIB");
			deviceNamefilter.add("BLE");
			aIBlueToothDiscoveryService.setBlueToothDeviceNameFilter(deviceNamefilter);
			// Register the callback handler
			aIBlueToothDiscoveryService.setCallBackHandler(new MyBlueToothDiscoveryServiceCallbackHandler());
			try {
				// When the service is not yet running it is started with a 3000 ms scan timeout
				// and "START" is returned. When it is already running, discovery is re-run and no
				// reply is sent. A thrown exception is only printed, and the call then gets no
				// reply either.
				if (!aIBlueToothDiscoveryService.isRunning()) {
					aIBlueToothDiscoveryService.setScanTimeout(3000);
					aIBlueToothDiscoveryService.startService();

					mCallbackContext.success("START");
				} else {
					aIBlueToothDiscoveryService.doDiscovery();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		  else if (action.equals(READ)) {
			// result is not cleared here, so repeated READ calls return the same reading until
			// READED is sent; errRes, by contrast, is reported only once.
			if(result!="") mCallbackContext.success(result);
			if(errRes != "")
			{
				mCallbackContext.error(errRes);
				errRes = "";
			}
			return true;
		} else if (action.equals(READED)) {
			result = "";
			mCallbackContext.success("1");
			return true;
		} else if (action.equals(STARTSPO2)) {

			// Works only while the adapter is ON. Any previous reader is reset and disconnected
			// before it is replaced by one built from the first argument. The call replies "init",
			// or "init_fail" when the adapter is off.
			if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)  {
				if(spo2 != null) {
					spo2.setMeterStatus();
					spo2.disconnect(false);
					spo2 = null;
				}
				spo2 = new SPO2(cordova,args.getString(0));
				mCallbackContext.success("init");

			}
			else
			{
				Log.d("acvvvv","RESTART_BT");
				mCallbackContext.success("init_fail");
			}
			return true;

		} else if (action.equals(GETSPO2)) {
			// Unlike GET_BP and GET_FORAIR40, an adapter that is not ON is reported here as
			// not_yet rather than not_connect.
			if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
			{
				// spo2 is null before START_SPO2 and after a successful read; that counts as the
				// empty status a read leaves, so the caller is told to poll again.
				String meter_status = spo2 != null ? spo2.getMeterStatus() : "";
			if(meter_status.equals("MESSAGE_STATE_SCANED_DEVICE"))
			{
				String res  = spo2.getSPO2().toString();
				// An empty JSON object prints as "{}", meaning the reader has found the device but
				// has no measurement yet. Any other text is returned exactly once, because the
				// reader is then reset, disconnected and dropped.
				if(res.equals("{}"))
				{
					mCallbackContext.success("not_yet");
				}else{
					spo2.setMeterStatus();
					spo2.disconnect(true);
					spo2 = null;
					mCallbackContext.success(res);
				}
			}else if (meter_status.equals("MESSAGE_STATE_NOT_SUPPORT_METER")){
				mCallbackContext.success("not_connect");
			}else{
				mCallbackContext.success("not_yet");
			}
			}else{
				mCallbackContext.success("not_yet");
			}
			return true;
		}else if (action.equals(STARTBP)) {

			// Same life cycle as START_SPO2: the old reader is disconnected and dropped before a
			// new one is built from the first argument.
			if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)  {
				if(bp != null) {
					bp.setMeterStatus();
					bp.disconnect(false);
					bp = null;
				}
				bp = new BP(cordova,args.getString(0));
				mCallbackContext.success("init");

			}
			else
			{
				mCallbackContext.success("init_fail");
			}
			return true;

		} else if (action.equals(GETBP)) {

			if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
			{
				String meter_status = bp != null ? bp.getMeterStatus() : "";
				if(meter_status.equals("MESSAGE_STATE_SCANED_DEVICE"))
				{
					// As in GET_SPO2, a non-empty reading is returned once and the reader is then
					// discarded, so the next GET_BP replies not_yet until START_BP is called
					// again.
					String res  = bp.getBP().toString();
					if(res.equals("{}"))
					{
						mCallbackContext.success("not_yet");
					}else{
						bp.setMeterStatus();
						bp.disconnect(true);
						bp = null;
						mCallbackContext.success(res);
					}

				}else if (meter_status.equals("MESSAGE_STATE_NOT_SUPPORT_METER")){
					mCallbackContext.success("not_connect");
				}else{
					mCallbackContext.success("not_yet");
				}
			}else{

			 mCallbackContext.success("not_connect");
			}

			return true;
		}
		else if (action.equals(STARTFORAIR40)) {

			if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)  {
				if(forair40 != null) {
					forair40.setMeterStatus();
					forair40.disconnect(false);
					forair40 = null;
				}
				// Builds the reader from the first argument only after the previous one has been
				// reset and disconnected, so at most one FORAIR40 reader stays active.
				forair40 = new FORAIR40(cordova,args.getString(0));
				mCallbackContext.success("init");

			}
			else
			{
				mCallbackContext.success("init_fail");
			}
			return true;

		} else if (action.equals(GETFORAIR40)) {
			// As in GET_BP, an adapter that is not ON is reported as not_connect.
			if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
			{
				String meter_status = forair40 != null ? forair40.getMeterStatus() : "";
				Log.d("GETFORAIR40",meter_status);
				if(meter_status.equals("MESSAGE_STATE_SCANED_DEVICE"))
				{
					// Returns the reading once and then discards the reader, following the same
					// rule as GET_BP.
					String res  = forair40.getIR40().toString();
					if(res.equals("{}"))
					{
						mCallbackContext.success("not_yet");
					}else{
						forair40.setMeterStatus();
						forair40.disconnect(true);
						forair40 = null;
						mCallbackContext.success(res);
					}
				}else if (meter_status.equals("MESSAGE_STATE_NOT_SUPPORT_METER")){
					mCallbackContext.success("not_connect");
				}else{
					mCallbackContext.success("not_yet");
				}
			}else{
				mCallbackContext.success("not_connect");
			}

			return true;
		}else if (action.equals(GET_REDBOX)) {
			// No reply is sent at this point; every later message from Thread_bluetooth goes
			// through this stored callback.
			redBoxCallback = mCallbackContext;

			// Waiting for the adapter to reach OFF blocks, so the power cycle runs on its own
			// thread instead of the calling thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					bluetooth_stop_by_REGISTRATION_FAILED = true;
					// Polls every 500 ms until the adapter reports STATE_OFF, then calls enable
					// once without waiting for the adapter to come back ON.
					mBluetoothAdapter.disable();
					while (true) {
						try {
							Thread.sleep(500);
							if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) break;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mBluetoothAdapter.enable();
					try {
						// Argument 0 is a JSON array of address strings, and argument 2 is the
						// scan wait in milliseconds, given as text. If parsing fails, for example
						// on a non-numeric frequency, the exception is swallowed and no poller is
						// started.
						JSONArray macAddressArray = new JSONArray(args.getString(0));
						JSONArray bodyCodeArray = new JSONArray(args.getString(1));
						String timeFrequency = args.getString(2);
						List<String> macAddressList = new ArrayList<String>();

						for (int i = 0; i < macAddressArray.length(); i++) {
							macAddressList.add(macAddressArray.getString(i));
						}

						// Interrupts any running poller and drops its scanner, so the new poller
						// builds a fresh Bluetooth_Jag for the new address list through BT_init.
						if (TB != null) {
							TB.interrupt();
							TB = null;
							if (bluetooth_jag != null) {
								bluetooth_jag = null;
							}
						}
						TB = new Thread_bluetooth(macAddressList, Integer.parseInt(timeFrequency));
						TB.start();

					} catch (Exception e) {
					}
				}
			}).start();
			return true;

		}
		else if (action.equals(RESTART_BT)) {
			// Stops the poller and drops its scanner; the adapter is restarted only when it is ON,
			// and JavaScript gets no reply.
			if (TB != null) {
				TB.interrupt();
				TB = null;
				if (bluetooth_jag != null) {
					bluetooth_jag = null;
				}
			}
			if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
				RESTART_BT();
			}
			return true;
		} else {
			return true;
		}

	}

	/**
	 * Disables the adapter if it is ON, then a background thread checks once per second and calls
	 * enable as soon as the adapter reports STATE_OFF.
	 */
	public void RESTART_BT() {

		bluetooth_stop_by_REGISTRATION_FAILED = true;
		if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			mBluetoothAdapter.disable();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
						if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
							mBluetoothAdapter.enable();
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	public class MyBlueToothDiscoveryServiceCallbackHandler extends DiscoveryServiceCallbackHandler {
		public void StartServiceStatus(boolean statusOK, int type) {
			// On a successful start of type 1, discovery is triggered. On a failed start of type
			// 2, the default adapter is switched on and errRes becomes "1" for READ to report.
			if (statusOK && type == 1) {
				Log.d(TAG, "StartDiscoveryServiceSuccess!");
				// Make sure fire an discovery action while startService success
				if (aIBlueToothDiscoveryService.isRunning()) {
					aIBlueToothDiscoveryService.doDiscovery();
				}
			} else if (!statusOK && type == 2) {

				BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				if (null != btAdapter) btAdapter.enable();

				errRes = "1";
			}
		}

		public void DeviceDiscoveryStatus(boolean deviceFound, BTInfo deviceInfo) {
			// On the first match, discovery stops and an LE chat service is created that listens
			// on a single notification UUID. The connection's results then arrive in
			// MyBlueToothConnectionCallbackHandler. A failed search sets errRes to "2".
			if (deviceFound) {
				// Stop discovery because of the device already
				// found
				aIBlueToothDiscoveryService.cancelDiscovery();
				ArrayList<String> sReaderUUID = new ArrayList<String>();
				sReaderUUID.add("0000fff4-0000-1000-8000-00805f9b34fb");// set the notification
				// UUID
				aIBlueToothChatService = new LeChatService(BluetoothAdapter.getDefaultAdapter(),
						cordova.getActivity(), sReaderUUID);
				aBlueToothDeviceConnection = new DeviceConnection(deviceInfo, cordova.getActivity(),
						aIBlueToothChatService, new MyBlueToothConnectionCallbackHandler());
				aBlueToothDeviceConnection.connect();
			} else if (!deviceFound) {
				Log.d(TAG, "device not found!");
				errRes = "2";
			}
		}
	}

	public class MyBlueToothConnectionCallbackHandler extends ConnectionCallbackHandler {
		public void DeviceConnectionStatus(boolean connectionStatus, BTInfo deviceInfo) {
			// On connect, a toast is shown and any discovery still running is cancelled. On
			// disconnect, the connection is stopped if the library still reports it as connected.
			if (connectionStatus) {
				Toast.makeText(cordova.getActivity(), "Device Connected", Toast.LENGTH_SHORT).show();
				if (aBlueToothDeviceConnection.isConnected()) {
					aIBlueToothDiscoveryService.cancelDiscovery();
				}
			} else if (!connectionStatus){
				if (aBlueToothDeviceConnection != null) {
					if (aBlueToothDeviceConnection.isConnected()) {
						Log.d(TAG, "stop connection!");
						aBlueToothDeviceConnection.stop();
					}
				}
			}
		}

		public void NotificationStatus(boolean statusOK, BTInfo deviceInfo, String UUID) {
			if (statusOK) {

				Toast.makeText(cordova.getActivity(), "NotificationEnabled", Toast.LENGTH_SHORT).show();
				Log.d(TAG, "NotificationEnabled sReaderUUID=" + UUID);
				// set BPM command
				BTCommands command = null;

				//Get BPM last record
				if (UUID!=null && UUID.equalsIgnoreCase("0000fff4-0000-1000-8000-00805f9b34fb")) {
					command = new CommandGetBpmRecords();
					command.setCallBackHandler(new HLCommandCallbackHandler() {
						@Override
						public void DataFormatException(String error_msg) {
							errRes = "1";
							Toast.makeText(cordova.getActivity(), "Data Format Error:" + error_msg, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void CommandGetBpmRecords(BTInfo deviceInfo, BPHeader bp_header, BPValues bp_values) {
							// With no records, only a toast is shown: result and errRes stay
							// unchanged, so READ keeps returning the previous reading, if there is
							// one.
							if ((bp_values == null) || bp_values.getRecordList().size()==0) {
								Toast.makeText(cordova.getActivity(), "No Data", Toast.LENGTH_SHORT).show();
								return;
							}
							// The last record in the list is taken as the latest. Systolic and
							// diastolic are cast to int, which truncates them, so 120.7 and 80.2
							// become "…,120,80". The connection is then stopped.
							int latest = bp_values.getRecordList().size() - 1; //get latest one
							BPRecord bp_record = bp_values.getRecordList().get(latest);
							result = bp_record.getDate()+","+bp_record.getTime()+","+(int) bp_record.getSystolic()+","+(int) bp_record.getDiastolic();
							aBlueToothDeviceConnection.stop();
						}

						// A timeout sets neither result nor errRes, so READ cannot tell a timeout
						// apart from a read still in progress.
						@Override
						public void CommandGetRecordsTimeout(BTInfo deviceInfo) {	//Command Timeout

						}
					});
					//send Get BPM Record Command
					if (aBlueToothDeviceConnection.isConnected()) {
						aBlueToothDeviceConnection.sendBTCommands(command);
					}
				}


			} else if (!statusOK) {
				Log.d(TAG, "NotificationEnableFail");
			}
		}
	}


	/**
	 * Guards against a second enable dialog being opened before onActivityResult receives request
	 * code 100.
	 */
	private boolean is_asking_bluetooth = false;
	final int BLUETOOTH_ASK_DIALOG_ACTION = 100;

	public void ACTION_BLUETOOTH_SETTINGS() {
		if (is_asking_bluetooth) return;
		is_asking_bluetooth = true;

			Intent enableBtIntent = new Intent();
			// This is the value of the standard BluetoothAdapter.ACTION_REQUEST_ENABLE action,
			// which asks the user to turn Bluetooth on.
			enableBtIntent.setAction("android.bluetooth.adapter.action.REQUEST_ENABLE");
			enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Routes the dialog's result to this plugin's onActivityResult.
			cordova.setActivityResultCallback(this);
			cordova.getActivity().startActivityForResult(enableBtIntent, BLUETOOTH_ASK_DIALOG_ACTION);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code, whether accepted or declined, clears the guard, provided the request
		// code matches the one used in ACTION_BLUETOOTH_SETTINGS.
		if (requestCode == BLUETOOTH_ASK_DIALOG_ACTION) {
			is_asking_bluetooth = false;
		}
	}









	//////////////Take_FORAIR_RED_BOX///////////////////////
	Thread_bluetooth TB;
	/**
	 * Creates the scanner only when none exists, so a new address list takes effect only after
	 * bluetooth_jag has been cleared. GET_REDBOX, RESTART_BT and the poller itself clear it when
	 * the adapter is OFF.
	 */
	public void BT_init(List<String> mac_list){
		if(bluetooth_jag == null)
		{
			bluetooth_jag =new Bluetooth_Jag(mCordova,mWebView,mac_list);
			bluetooth_jag.initializeAction_Jag(new JSONArray());
		}

	}
	Bluetooth_Jag bluetooth_jag;

	JagLog jLog;


	/**
	 * Repeats one cycle until interrupted. Each cycle stops and restarts the scan, waits frequency
	 * ms, collects the readings found, reports them and the missing addresses, and then sleeps 10
	 * s.
	 */
	public class Thread_bluetooth  extends Thread {

		List<String> mac_list;
		/**
		 * The default is always replaced by the constructor. With frequency 60000, one cycle lasts
		 * about 0.5 s + 60 s + 10 s = 70.5 s.
		 */
		Integer frequency = 60000;
		Integer times = 0;

		Thread_bluetooth(List<String> macList, Integer f) {
			mac_list = macList;
			frequency = f;

		}

		public void run() {
			while (!isInterrupted()) {
				try {
					List<String> upload_list = new ArrayList<String>();
					List<String> fail_list = new ArrayList<String>();

					if(mBluetoothAdapter == null)
					{
						BluetoothManager bluetoothManager = (BluetoothManager) mCordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
						mBluetoothAdapter = bluetoothManager.getAdapter();
					}

					// Any state other than OFF, including turning on or off, counts as usable.
					// When the adapter is OFF, the scanner is dropped so that it is rebuilt after
					// Bluetooth comes back.
					if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF)
					{
						if(bluetooth_jag == null){BT_init(mac_list);}

						bluetooth_jag.stopScan_jag();
						sleep(500);
						bluetooth_jag.startScanAction_Jag(new JSONArray());
						sleep(frequency);
						try {
							if (bluetooth_jag != null) {
								// Each key of the returned object is counted as uploaded and
								// compared with the address list. Only keys whose value is a
								// JSONObject are added to the array that gets reported.
								JSONObject tempResult = bluetooth_jag.homeMonitor_set_android();
								if (tempResult != null && tempResult.length() != 0) {
									JSONArray tempResultArray = new JSONArray();
									Iterator<?> keys = tempResult.keys();
									while (keys.hasNext()) {
										String key = (String) keys.next();
										if (tempResult.get(key) instanceof JSONObject) {
											JSONObject obj = (JSONObject) tempResult.get(key);
											tempResultArray.put(obj);
										}

										upload_list.add(key);//新增完畢，推進陣列
									}
									System.out.println("找到資料了" + tempResultArray.toString());

									// The findings are written to the log, sent to JavaScript, and
									// passed to CallAPI.Log. The scanner's store is then cleared,
									// so the next cycle does not report them again.
									jLog.writeFile(tempResultArray.toString(), "redbox", "", 5);
									if (redBoxCallback != null) {
										PluginResult result = new PluginResult(PluginResult.Status.OK, "找到資料了" + tempResultArray.toString());
										result.setKeepCallback(true);
										redBoxCallback.sendPluginResult(result);
									}

									CallAPI.Log(tempResultArray.toString(),"AUTH_PTAPP_MEASURE_AUTO");

									bluetooth_jag.homeMonitor_clear();
								}
								// Addresses from the list that did not appear as keys in this
								// cycle are reported. With the list [A, B] and found keys {A}, the
								// fail list is [B]; when nothing is found, every address is
								// reported.
								for (String mac : mac_list) {
									int index = upload_list.indexOf(mac);
									if (index != -1) continue; //有上傳到
									fail_list.add(mac);

								}
								if (fail_list.size() > 0) {
									Log.d("找不到資料的有", fail_list.toString());
									if (redBoxCallback != null) {
										PluginResult result = new PluginResult(PluginResult.Status.OK, "找不到資料的有" + fail_list.toString());
										result.setKeepCallback(true);
										redBoxCallback.sendPluginResult(result);
									}
								}

								System.out.println(Integer.toString(frequency) + "毫秒運行一次 RED結果 ");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (bluetooth_jag != null) {
						bluetooth_jag = null;
					}

					sleep(10000); //10秒更新一次

				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt from GET_REDBOX or RESTART_BT usually lands in a sleep, which
					// clears the interrupt flag. Setting the flag again makes the while condition
					// end the loop.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					e.printStackTrace();
					// Reached when an exception other than an interrupt escapes the loop body;
					// this thread keeps looping afterwards, so the poller is started here only if
					// it has not been started yet.
					if (TB != null && TB.getState() == Thread.State.NEW) TB.start();

				}
			}

		}

	};







}
