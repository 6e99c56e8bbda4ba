/*
 * Connects one Bluetooth blood-pressure meter for a Cordova plugin and exposes its connection
 * status and latest stored reading. The constructor saves the given MAC address and Bluetooth Low
 * Energy settings to shared preferences, reloads them into fields, builds the library connection
 * with mBTConnectionHandler as its event handler, and starts connectMeter on a worker thread.
 * Library events reach mBTConnectionHandler and mLeConnectedListener, which either detect the
 * meter into mVelveRiaMeter or post status codes to meterCommuHandler. That handler turns each
 * code into the meter_status string that callers poll through getMeterStatus and clear through
 * setMeterStatus. Once a meter is detected, getBP reads its stored record into JSON, and
 * disconnect can turn the meter off and close the link.
 */
package com.dordavio.ble_JAG_VELVERIA;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velveria.pclinklibrary.android.bluetooth.util.BluetoothUtil;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection.LeConnectedListener;
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class BP extends CordovaPlugin {

	/**
	 * Status codes posted to meterCommuHandler, which turns each code it has a case for into a
	 * meter_status string of the same name.
	 */
	public static final int MESSAGE_STATE_CHECK_METER_BT_DISTENCE = 0x07;
	public static final int MESSAGE_STATE_CHECK_METER_BT_DISTENCE_FAIL = 0x08;
	public static final int MESSAGE_STATE_NOT_SUPPORT_METER = 0x09;
	public static final int MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT = 0x0a;
	public static final int MESSAGE_STATE_CHECK_METER_INFORMATION = 0x06;
	public static final int MESSAGE_STATE_CONNECTING = 0x01;
	public static final int MESSAGE_STATE_CONNECT_FAIL = 0x02;
	public static final int MESSAGE_STATE_CONNECT_DONE = 0x03;
	public static final int MESSAGE_STATE_CONNECT_NONE = 0x04;
	public static final int MESSAGE_STATE_CONNECT_METER_SUCCESS = 0x05;
	public static final int MESSAGE_STATE_SCANED_DEVICE = 0x0b;


	/**
	 * When true, connectMeter listens for a Low Energy link and disconnect only calls
	 * LeDisconnect; when false, the classic listen and disconnect calls are used.
	 */
	private boolean mBLEMode;
	private boolean mKNVMode;

	private String mMacAddress;
	private String mBtTransferType;
	private String mBaudRate;

	private volatile Thread mBACmdThread;
	private Context mContext;

	private AndroidBluetoothConnection mConnection;
	/**
	 * Set by meter detection in mBTConnectionHandler or in the notification thread; while it is
	 * null, getBP returns an empty object and disconnect skips turning the meter off.
	 */
	private AbstractMeter mVelveRiaMeter = null;

	private boolean mTurnOffMeterClick = false;

	protected String TAG = "BP";
	/**
	 * Polled by callers through getMeterStatus; it is empty until the first status message is
	 * handled and after setMeterStatus.
	 */
	protected String meter_status = "";
	protected String mBT_status = "";
	protected String returnValue = "";

	public BP(CordovaInterface instance , String macAddress) {
		super.initialize(instance, webView);
		this.cordova = instance;
		// The application context is used both for shared preferences and for LeConnect in
		// meterCommuHandler.
		mContext = this.cordova.getActivity().getApplicationContext();
		Log.d("BP MACCCCCCCC",macAddress );
		SharedPreferences preferences = mContext.getSharedPreferences("jag_Bluetooth", Context.MODE_PRIVATE);
		// commit writes synchronously, so getSharedPreferencesSettings below reads back the
		// address and modes stored here.
		preferences.edit().putString("PAIR_METER_MAC_ADDRESS", macAddress).commit();
		mBLEMode = true;
		mKNVMode = false;
		preferences.edit().putString("BT_TRANSFER_TYPE", "TypeTwo").putBoolean("BLE_MODE", mBLEMode).putBoolean("KNV_MODE", mKNVMode).commit();
		getSharedPreferencesSettings();
		setupAndroidBluetoothConnection();
		// Must run after setupAndroidBluetoothConnection, because the connect thread uses
		// mConnection straight away.
		connectMeter();

	}

	public String getMeterStatus(){
		return meter_status;

	}

	public void setMeterStatus(){
		meter_status = "";
	}

	private void getSharedPreferencesSettings() {
		/* Get value from preferences */
		SharedPreferences preferences = mContext.getSharedPreferences("jag_Bluetooth", Context.MODE_PRIVATE);

		mMacAddress = preferences.getString("PAIR_METER_MAC_ADDRESS", "");
		mBtTransferType = preferences.getString("BT_TRANSFER_TYPE", "");
		// The baud rate is read under the key "19200" and falls back to "19200"; in this class the
		// value is only logged.
		mBaudRate = preferences.getString("19200", "19200");
		mBLEMode = preferences.getBoolean("BLE_MODE", false);
		mKNVMode = preferences.getBoolean("KNV_MODE", false);

		Log.d("mMacAddress",mMacAddress );
		Log.d("mBtTransferType",mBtTransferType);
		Log.d("mBaudRate",mBaudRate);
		Log.d("mBLEMode",Boolean.toString(mBLEMode));
		Log.d("mKNVMode",Boolean.toString(mKNVMode));


	}

	@SuppressLint("NewApi")
	private void setupAndroidBluetoothConnection() {
		mConnection = null;

		try {
			// If creation throws, the error is swallowed and mConnection stays null, so the
			// connect thread later fails inside its try block and reports
			// MESSAGE_STATE_NOT_SUPPORT_METER.
			mConnection = ConnectionManager.createAndroidBluetoothConnection(mBTConnectionHandler);
			mConnection.canScanV3KNV(false);
			Log.d(TAG,"setupAndroidBluetoothConnection()");
		} catch (Exception e) {
		}
	}

	private void updatePairedList() {
		Map<String, String> pairedList = new HashMap<String, String>();

		// Registers the single stored address as entry "BLE_PAIRED_METER_ADDR_0", with a count of
		// 1.
		pairedList.put("BLE_PAIRED_METER_ADDR_" + String.valueOf(0), mMacAddress);

		mConnection.updatePairedList(pairedList,1);
	}

	private void connectMeter() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Prepares a looper so the timeout Handler created below binds to this worker
				// thread.
				Looper.prepare();

				try {
					meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTING);
					if( mBLEMode ){
						/* If using Bluetooth Low Energy, just start LeListen to wait for device connection */

						updatePairedList();

						mConnection.setLeConnectedListener(mLeConnectedListener);

						// Starts listening only when the connection state reads 0, so a listen
						// already in progress is not restarted.
						if( mConnection.getState() == 0 ){
							mConnection.LeListen();
						}

						/* If can not detect BLE device until time out, then report a timeout */
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								// After 30 000 ms, if the state still reads 1, the listener's
								// timeout posts MESSAGE_STATE_NOT_SUPPORT_METER.
								if( mConnection.getState() == 1 ){
									if( mLeConnectedListener != null ){
										mLeConnectedListener.onConnectionTimeout();
									}
								}
								Looper.myLooper().quit();
							}

						}, 30000 );

					}else{
						/* BLE mode is closed, using Bluetooth Classic */
						if (mConnection.getState() == 0) {
							mConnection.listen();
						}
					}


				} catch (CommunicationTimeoutException e) {
					Log.e(TAG , e.getMessage(), e);
					meterCommuHandler
					.sendEmptyMessage(MESSAGE_STATE_CONNECT_FAIL);

				} catch (NotSupportMeterException e) {
					Log.e(TAG , "not support meter", e);
					meterCommuHandler
					.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
				} catch (NotConnectSerialPortException nscpe) {
					meterCommuHandler
					.sendEmptyMessage(MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT);
				}catch (ExceedRetryTimesException erte){
					// A retry-limit failure is reported as a serial-port problem for the PL2303
					// transfer type and as an unsupported meter otherwise.
					if("PL2303_TRANSFER_TYPE".equals(mBtTransferType)){
						meterCommuHandler
						.sendEmptyMessage(MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT);
					}else{
						meterCommuHandler
						.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
					}
				}catch (Exception e) {

					Log.d(TAG, "BP Exception connectMeter", e);
					meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
				} catch (Throwable th){

					Log.e(TAG, "BP Throwable connectMeter ", th);
				} finally {

					// With the "TypeTwo" value the constructor stores, no
					// MESSAGE_STATE_CONNECT_DONE is sent from here.
					if( "TypeOne".equals(mBtTransferType)
							|| "PL2303_TRANSFER_TYPE".equals(mBtTransferType) ) {
						meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_DONE);
					}
				}
				// Keeps this thread alive to run the delayed timeout check, which quits the loop
				// and so ends the thread.
				Looper.loop();

			}}).start();

	}

	/**
	 * Created without a looper argument, so it binds to the looper of the thread constructing this
	 * object; messages sent from worker threads are handled there.
	 */
	private final Handler meterCommuHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "meterCommuHandler => " + msg.toString());
			switch (msg.what) {
			case MESSAGE_STATE_CONNECTING:
				meter_status = "MESSAGE_STATE_CONNECTING";
				break;

			case MESSAGE_STATE_CONNECT_NONE:
				meter_status = "MESSAGE_STATE_CONNECT_NONE";

				break;

			case MESSAGE_STATE_CONNECT_DONE:
				meter_status = "MESSAGE_STATE_CONNECT_DONE";


				break;
			case MESSAGE_STATE_CONNECT_FAIL:

				meter_status = "MESSAGE_STATE_CONNECT_FAIL";

				break;
			case MESSAGE_STATE_CHECK_METER_BT_DISTENCE:

				meter_status = "MESSAGE_STATE_CHECK_METER_BT_DISTENCE";

				break;

			case MESSAGE_STATE_CONNECT_METER_SUCCESS:

				meter_status = "MESSAGE_STATE_CONNECT_METER_SUCCESS";
				break;

			case MESSAGE_STATE_CHECK_METER_BT_DISTENCE_FAIL:
				// Clears the command-thread reference before recording the failure.
				mBACmdThread = null;

				meter_status = "MESSAGE_STATE_CHECK_METER_BT_DISTENCE_FAIL";

				break;

				/**
				 * Connect to the scanned device automatically.
				 */
			case MESSAGE_STATE_SCANED_DEVICE:
				// Looks up the paired device by the address the connection reports and starts a
				// Low Energy connection to it.
				BluetoothDevice device = BluetoothUtil.getPairedDevice(mConnection.getConnectedDeviceAddress());
				mConnection.LeConnect(mContext, device);

				meter_status = "MESSAGE_STATE_SCANED_DEVICE";

				break;
			case MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT:

				mBT_status = "MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT";
				meter_status = "MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT";

				break;
			case MESSAGE_STATE_NOT_SUPPORT_METER:
				mBT_status = "MESSAGE_STATE_NOT_SUPPORT_METER";
				meter_status = "MESSAGE_STATE_NOT_SUPPORT_METER";

				break;

			}
		}
	};

	private LeConnectedListener mLeConnectedListener = new LeConnectedListener() {

		/* BT Low Energy can not detect device until time out */
		@Override
		public void onConnectionTimeout() {
			LOG.d(TAG , "藍芽連線逾時");
			meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
		}

		/* BT Low Energy disconnects */
		@SuppressLint("NewApi")
		@Override
		public void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState) {
			LOG.d(TAG , "血壓機 關閉");
			meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
		}

		/* Descriptor written, mark the device as connected */
		@SuppressLint("NewApi")
		@Override
		public void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Tells the library the GATT device is connected once the descriptor write completes.
			mConnection.LeConnected(gatt.getDevice());
		}

		/* Bluetooth Low Energy notification received, detect the meter */
		@SuppressLint("NewApi")
		@Override
		public void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Detection runs on a new thread for each notification, so the GATT callback returns
			// at once.
			new Thread(new Runnable(){
				@Override
				public void run() {
					Looper.prepare();
					/* Detect meter information */
					try {
						mVelveRiaMeter = MeterManager.detectConnectedMeter(mConnection);
					} catch (Exception e) {
						if("PL2303_TRANSFER_TYPE".equals(mBtTransferType)){
							meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT);
						}else{
							meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
						}
					}

					// Checks the result on the main looper; after a detection exception the null
					// check can post a second MESSAGE_STATE_NOT_SUPPORT_METER.
					new Handler(Looper.getMainLooper()).post(new Runnable(){

						@Override
						public void run() {
							if( mVelveRiaMeter == null ){
								LOG.d(TAG, "無法連線1");
								meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
							}else {
								LOG.d(TAG,"BP Ready");
							}
						}
					});
					// Because quit is requested before loop, loop handles only messages already
					// due and then returns, ending the thread.
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}).start();

		}

		@SuppressLint("NewApi")
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		}

	};

	/**
	 * Every value is read before any key is added, so a failure at any read leaves the returned
	 * object empty rather than partly filled.
	 */
	public JSONObject getBP(){
		JSONObject bloodPressureJSON = new JSONObject();
		if (mVelveRiaMeter != null) {
			try {


				// Getting on-board record from meter
				AbstractRecord lastRecord = mVelveRiaMeter.getStorageDataRecord(0,
						PCLinkLibraryEnum.User.CurrentUser);
				// "hh" gives 12-hour time and "aa" the AM/PM marker, both in the default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm aa");
				String dateTime = sdf.format(((BloodPressureRecord) lastRecord)
						.getMeasureTime());

				// If record 0 is not a BloodPressureRecord, this cast throws ClassCastException,
				// which the catch below logs.
				int systolic = ((BloodPressureRecord) lastRecord).getSystolicValue();
				int diastolic = ((BloodPressureRecord) lastRecord).getDiastolicValue();
				int pulse = ((BloodPressureRecord) lastRecord).getPulseValue();
				int ihb = ((BloodPressureRecord) lastRecord).getIHB().getValue();

				addProperty(bloodPressureJSON, "SYS", systolic);
				addProperty(bloodPressureJSON, "DIA", diastolic);
				addProperty(bloodPressureJSON, "PULSE", pulse);
				addProperty(bloodPressureJSON, "IHB", ihb);
				addProperty(bloodPressureJSON, "DateTime", dateTime);

			} catch (Exception e) {
				Log.d("BP Exception getBP" , e.toString());
			} catch (Throwable th ) {
				Log.d(TAG, "BP  Throwable getBP", th);
			}
		}

		return bloodPressureJSON;
	}

	/**
	 * A null value is stored as JSONObject.NULL so the key still appears; a JSONException leaves
	 * the key out without an error.
	 */
	private void addProperty(JSONObject return_json, String key, Object value) {
		try {
			if (value == null) {
				return_json.put(key, JSONObject.NULL);
			} else {
				return_json.put(key, value);
			}
		} catch (JSONException e) {
		}
	}

	public void disconnect(Boolean turnOff) {
		try{
			new Thread(new Runnable(){
				@Override
				public void run() {
					Looper.prepare();

					// The meter is turned off only when asked to, a meter has been detected and
					// the connection reports itself connected.
					if( turnOff &&  mVelveRiaMeter != null && mConnection != null &&	mConnection.isConnected() ) {
						mVelveRiaMeter.turnOffMeterOrBluetooth(0);
					}

					// Low Energy mode only closes the Low Energy link; classic mode closes the
					// classic link and then also the Low Energy one.
					if( mBLEMode ){
						if( mConnection != null ){
							mConnection.LeDisconnect();
						}
					}else{
						if( mConnection != null ){
							mConnection.disconnect();
							mConnection.LeDisconnect();
						}
					}
					Looper.myLooper().quitSafely();
					Looper.loop();
				}}).start();

		} catch (Exception e ) {
			Log.d(TAG, "BP Exception disconnect", e);
		} catch (Throwable th) {
			Log.d(TAG, "BP  Throwable disconnect", th);
		}

	}

	/**
	 * Handler that receives connection events from the meter
	 * */
	private final Handler mBTConnectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "mBTConnectionHandler => " + msg.toString());
			try {
				// Only messages with what == 1 are acted on; arg1 values 1 and 2 are ignored, 4
				// triggers detection and 6 triggers a connection to the scanned device.
				if (msg.what == 1) {
					switch (msg.arg1) {
					case 1:
					case 2:
						break;
					case 4:
						try {
							// Detects the meter once the connection reports arg1 == 4; a detection
							// error or null meter sends a status message and becomes a
							// NotSupportMeterException that is swallowed below.
							mVelveRiaMeter = MeterManager.detectConnectedMeter(mConnection);
						} catch (Exception e) {
							meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
							throw new NotSupportMeterException();

						}
						if (mVelveRiaMeter == null) {
							meterCommuHandler
							.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
							throw new NotSupportMeterException();
						}
						break;
					case 6:
						/* A device was found by the scan, connect to it */
						meterCommuHandler
						.sendEmptyMessage(MESSAGE_STATE_SCANED_DEVICE);
						break;
					}
				}


			} catch (NotSupportMeterException nsme) {

			}
		}
	};
}
