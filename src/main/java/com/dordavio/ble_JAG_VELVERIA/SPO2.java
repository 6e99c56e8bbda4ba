/*
 * Connects to an SpO2 meter over Bluetooth and reads its latest oxygen saturation and pulse for a
 * Cordova bridge. The constructor first stores the given MAC address and mode flags in the
 * "jag_Bluetooth" preferences and reads them back into fields. It then creates the connection with
 * mBTConnectionHandler and starts connectMeter on a worker thread. Meter detection, in the LE
 * notify callback or in the handler, fills mVelveRiaMeter, and getSPO2 needs that before it will
 * query. Progress and failures go as codes to meterCommuHandler, which turns them into the
 * meter_status string that callers poll through getMeterStatus and clear with setMeterStatus.
 */
package com.dordavio.ble_JAG_VELVERIA;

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
import com.velveria.pclinklibrary.connection.util.ConnectionManager;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;
import com.velveria.pclinklibrary.meter.util.MeterManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class SPO2 extends CordovaPlugin {

	private Context mContext;
	/**
	 * Set by meter detection. While it is null, getSPO2 returns an empty object and disconnect
	 * never turns the meter off.
	 */
	private AbstractMeter mVelveRiaMeter = null;

	private AndroidBluetoothConnection mConnection;
	/**
	 * Filled by getSharedPreferencesSettings. mBtTransferType decides between the serial-port and
	 * not-supported failure codes, and mMacAddress is the single entry given to the paired list.
	 */
	private String mMacAddress, mBtTransferType, mBaudRate;
	/**
	 * mBLEMode picks the LE path in connectMeter and disconnect. The constructor writes true to
	 * preferences, so it reads back as true.
	 */
	private boolean mBLEMode, mKNVMode, mTurnOffMeterClick = false;

	/**
	 * Codes sent to meterCommuHandler, which maps each handled code to a status string of the same
	 * name. Code 6 has no case, so sending it leaves meter_status unchanged.
	 */
	public static final int MESSAGE_STATE_CONNECTING = 1;
	public static final int MESSAGE_STATE_CONNECT_FAIL = 2;
	public static final int MESSAGE_STATE_CONNECT_DONE = 3;
	public static final int MESSAGE_STATE_CONNECT_NONE = 4;
	public static final int MESSAGE_STATE_CONNECT_METER_SUCCESS = 5;
	public static final int MESSAGE_STATE_CHECK_METER_INFORMATION = 6;
	public static final int MESSAGE_STATE_CHECK_METER_BT_DISTENCE = 7;
	public static final int MESSAGE_STATE_CHECK_METER_BT_DISTENCE_FAIL = 8;
	public static final int MESSAGE_STATE_NOT_SUPPORT_METER = 9;
	public static final int MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT = 10;
	public static final int MESSAGE_STATE_SCANED_DEVICE = 11;

	protected String 		TAG = "SPO2";
	/**
	 * Holds the last status written by meterCommuHandler. It is empty until the first message and
	 * after setMeterStatus, and the bridge compares it with "MESSAGE_STATE_NOT_SUPPORT_METER".
	 */
	protected String 		meter_status = "";
	protected String		mBT_status	=  "";
	protected String 		returnValue =  "";
	/**
	 * Construction time, used only in mBTConnectionHandler's log line.
	 */
	String _now = "";

	// The Handler that gets information back from the mConnection service
	// 處理發送訊息與從BluetoothService接收訊息的Handler
	private final Handler meterCommuHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			Log.d(TAG, "meterCommuHandler => " + msg.toString());

			switch (msg.what) {

				case MESSAGE_STATE_CONNECTING:
					meter_status = "MESSAGE_STATE_CONNECTING";
			    	break;

			    case MESSAGE_STATE_CONNECT_FAIL:
			    	meter_status = "MESSAGE_STATE_CONNECT_FAIL";
				    break;

				case MESSAGE_STATE_CONNECT_DONE:
					meter_status = "MESSAGE_STATE_CONNECT_DONE";
					break;

				case MESSAGE_STATE_CONNECT_NONE:
					meter_status = "MESSAGE_STATE_CONNECT_NONE";
			    	break;

			    case MESSAGE_STATE_CONNECT_METER_SUCCESS: {
					meter_status = "MESSAGE_STATE_CONNECT_METER_SUCCESS";
					break;
				}

				case MESSAGE_STATE_NOT_SUPPORT_METER: {
					mBT_status = "MESSAGE_STATE_NOT_SUPPORT_METER";
					meter_status = "MESSAGE_STATE_NOT_SUPPORT_METER";
					break;
				}

				case MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT: {
					mBT_status = "MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT";
					meter_status = "MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT";
					break;
				}

			    case MESSAGE_STATE_CHECK_METER_BT_DISTENCE:
			    	meter_status = "MESSAGE_STATE_CHECK_METER_BT_DISTENCE";
					break;

			    case MESSAGE_STATE_CHECK_METER_BT_DISTENCE_FAIL: {
					mBACmdThread = null;
					meter_status = "MESSAGE_STATE_CHECK_METER_BT_DISTENCE_FAIL";
					break;
				}

			    // The address comes from the connection itself, so this LE connect targets the
			    // device the scan found rather than mMacAddress directly.
			    case MESSAGE_STATE_SCANED_DEVICE:

			    {
					// 取得已配對的device
					BluetoothDevice device = BluetoothUtil.getPairedDevice(mConnection.getConnectedDeviceAddress());
					// 藉由device﹐連接device連結LE連結
					mConnection.LeConnect(mContext, device);

					meter_status = "MESSAGE_STATE_SCANED_DEVICE";

					break;
				}

			}
		}
	};


	/**
	 * Polled by the bridge's READ action, and it reflects only the most recent message handled.
	 */
	public String getMeterStatus(){
		return meter_status;
	}

	/**
	 * Called before a restart so that a status left over from the previous meter is not reported
	 * for the new one.
	 */
	public void setMeterStatus(){
		meter_status = "";
	}

	/**
	 * The Handler that gets information back from the mConnection service
   * 處理發送訊息與從mConnection service接收訊息的Handler
   */
     private final Handler mBTConnectionHandler = new Handler() {
         public void handleMessage(Message msg) {
        	Log.d(TAG, "mBTConnectionHandler => " + _now +" " + msg.toString());
        	try {
	        	// Only what==1 messages are acted on. Within them, arg1 1 and 2 are ignored, 4
	        	// runs detection on this handler's thread, and 6 forwards a scan result.
	        	if(msg.what==1){
			     	switch(msg.arg1){
			     	case 1:
			     	case 2:
			     		break;
			     	case 4: // 偵測已連接的儀器
			     		try {
			     			mVelveRiaMeter = MeterManager.detectConnectedMeter(mConnection);
			     		} catch (Exception e) {
			     			// Any detection error sends a status message and becomes
			     			// NotSupportMeterException, which the outer catch swallows.
			     			meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
			     			throw new NotSupportMeterException();
			     		}
			     		// Detection can also return null without throwing, and that case ends the
			     		// same way as a thrown error: a not-supported status and no meter.
			     		if (mVelveRiaMeter == null) {
			     			meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
			     			throw new NotSupportMeterException();
			     		}
			     		break;
			     	case 6: // 已掃描到設備，進行LE連結
			     		meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_SCANED_DEVICE);
			     		break;
			     	}
			     }
        	} catch (NotSupportMeterException e) {
        	}
        }
     };

     /**
      * LE-藍芽連接事件
      */
 	private AndroidBluetoothConnection.LeConnectedListener mLeConnectedListener = new AndroidBluetoothConnection.LeConnectedListener() {

 		/**
 		 * LE-連接逾期
 		 */
 		@Override
 		public void onConnectionTimeout() {
 			// Reached from connectMeter's 30-second runnable, and reported as not supported rather
 			// than CONNECT_FAIL.
 			LOG.d(TAG,"SPO2 藍芽連線逾時");
			meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
 		}

 		/**
 		 * LE-當連線狀態改變沒有連上時:回傳關閉
 		 */
 		@Override
 		public void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState) {
			// Any disconnect, even one after a good read, sets the not-supported status, so the
			// bridge's next READ also returns an error.
			LOG.d(TAG,"SPO2 關閉");
 			meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
 		}

 		@Override
 		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

 		}

 		// Once the descriptor write completes, the device is marked connected, whatever the status
 		// argument holds.
 		@Override
 		public void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
 			// change "is Connetcted to true"
 			mConnection.LeConnected(gatt.getDevice());
 		}

 		@Override
 		public void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

 			// Detection runs on a new thread so the GATT callback returns without waiting for the
 			// meter exchange.
 			new Thread(new Runnable() {

 				@Override
 				public void run() {

 					// This thread needs a Looper so that library code creating Handlers on it does
 					// not throw. Looper.loop() then runs what is already due and ends the thread.
 					Looper.prepare();

 					try {

 						// Every notification starts another detection, which replaces
 						// mVelveRiaMeter whenever it returns. When it throws, the previous value
 						// stays.
 						mVelveRiaMeter = MeterManager.detectConnectedMeter(mConnection);

 					} catch (Exception e) {
 						if ("PL2303_TRANSFER_TYPE".equals(mBtTransferType))
 							meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT);
 						else
 							meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
 					}

 					new Handler(Looper.getMainLooper()).post(new Runnable() {
 						@Override
 						public void run() {

 							if (mVelveRiaMeter == null) {
								LOG.d(TAG,"無法連線1");
 								meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
 							}
 							else
							LOG.d(TAG,"SPO2 Ready");
 						}
 					});

 					Looper.myLooper().quitSafely();
 					Looper.loop();
 				}
 			}).start();

 		}

 	};

 	/**
 	 * Only ever assigned in the BT_DISTENCE_FAIL case, where it is set to null.
 	 */
 	private volatile Thread mBACmdThread;
 	
 	// 建構子
 	public SPO2(CordovaInterface cordova, String address) {

		super.initialize(cordova, webView);

		this.cordova = cordova;

		mContext = cordova.getActivity().getApplicationContext();

		// Preferences carry values from the constructor to getSharedPreferencesSettings. commit()
		// writes them synchronously, so they are readable before the connection is set up.
		SharedPreferences preferences = mContext.getSharedPreferences("jag_Bluetooth", 
				Context.MODE_PRIVATE);
		preferences.edit().putString("PAIR_METER_MAC_ADDRESS", address).commit();

		_now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date());

 		// The constructor fixes LE mode with KNV off and transfer type TypeTwo.
 		mBLEMode = true;
 		mKNVMode = false;
 		preferences
 			.edit()
 			.putString("BT_TRANSFER_TYPE", "TypeTwo")
			.putBoolean("BLE_MODE", mBLEMode)
			.putBoolean("KNV_MODE", mKNVMode)
			.commit();

 		// Order matters here. The settings must be loaded before the connection and connectMeter
 		// use mMacAddress and mBLEMode, and the connection must exist before connectMeter runs.
 		getSharedPreferencesSettings();

 		setupAndroidBluetoothConnection();

 		connectMeter();
	}

    private void getSharedPreferencesSettings() {
		//Preferences設定
    	SharedPreferences preferences =
				mContext.getSharedPreferences("jag_Bluetooth", 
				Context.MODE_PRIVATE);
    	
    	// 取得預設藍芽配對設備的MAC address
    	mMacAddress  = preferences.getString("PAIR_METER_MAC_ADDRESS", "");
    	// 取得藍芽的傳輸協定
    	mBtTransferType = preferences.getString("BT_TRANSFER_TYPE", "");
    	// 取得藍芽的鮑率
    	mBaudRate = preferences.getString("19200", "19200");
    	// 取得是否支援藍芽4.0?
    	mBLEMode = preferences.getBoolean("BLE_MODE", false);
			//取得是否為KNV模式?
 		mKNVMode = preferences.getBoolean("KNV_MODE", false);

		Log.d("mMacAddress", mMacAddress);
		Log.d("mBtTransferType", mBtTransferType);
		Log.d("mBaudRate", mBaudRate);
		Log.d("mBLEMode", Boolean.toString(mBLEMode));
		Log.d("mKNVMode", Boolean.toString(mKNVMode));

	}

    // 連接 AndroidBluetoothConnection(手機藍芽、藍芽耳機藍芽)的功能
    private void setupAndroidBluetoothConnection() {
		try {
			// Clearing the field first means a failed create leaves mConnection null rather than
			// pointing at the old connection. The swallowed exception then surfaces later as a
			// NullPointerException on first use, which connectMeter reports as not supported.
			mConnection = null;
			mConnection = ConnectionManager
					.createAndroidBluetoothConnection(mBTConnectionHandler);

			// KNV scanning is switched off here whatever mKNVMode holds.
			mConnection.canScanV3KNV(false);

			Log.d(TAG, "setupAndroidBluetoothConnection()");

		} catch (Exception e) {
		}
    }

    /**
     * Rebuilt on every connect, this gives the library a map with the current MAC address as its
     * single entry, together with the count 1.
     */
    private void updatePairedList() {
    	Map<String, String> pairedList = new HashMap<String, String>();

    	pairedList.put("BLE_PAIRED_METER_ADDR_" + String.valueOf(0), mMacAddress);

    	mConnection.updatePairedList(pairedList, 1);
    }

    private void connectMeter() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The Handler created below for the timeout binds to this thread's Looper, so
				// prepare() must run before it is created and loop() must run for it to fire;
				// the timeout then quits the loop.
				Looper.prepare();

			    try {

			    	meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTING);

					// BLE 模式
					if (mBLEMode) {
						
						// 需要重新把偏好设置中的偏好存入pairedList
						updatePairedList();
						
						mConnection.setLeConnectedListener(mLeConnectedListener);
						
						// LeListen is called only while the state is 0. In any other state
						// listening is not started again, but the timeout is still scheduled.
						if (mConnection.getState() == 0)
							mConnection.LeListen();
						// 30s的連接時間
						new Handler().postDelayed(
								new Runnable() {
									@Override
									public void run() {
										// If the state is still 1 after 30 000 ms, this counts as
										// a timeout. Either way the runnable then quits this
										// thread's loop, which ends the thread.
										if (mConnection.getState() == 1) {
											if (mLeConnectedListener != null) {
												mLeConnectedListener.onConnectionTimeout();
											}
										}
										Looper.myLooper().quit();
									}
								},
								30 * 1000);
					} else {
						// Classic mode sets no listener and no timeout, so success or failure is
						// reported only through mBTConnectionHandler.
						if (mConnection.getState() == 0) {
			          		// Start the Bluetooth services
							mConnection.listen();
			          	}
					}
				} catch (CommunicationTimeoutException e) {
					Log.e(TAG, e.getMessage(), e);
					meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_FAIL);

				} catch (NotSupportMeterException e) {
					Log.e(TAG, "not support meter", e);
					meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);

                } catch (NotConnectSerialPortException e) {

			    	meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT);

				} catch(ExceedRetryTimesException e) {

			    	// The same split as in the notify thread: a PL2303 link reports a serial-port
			    	// failure, and any other type reports not supported.
			    	if ("PL2303_TRANSFER_TYPE".equals(mBtTransferType))
                    	meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT);
                    else
                    	meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);

			    } catch (Exception e) {
                    Log.d(TAG,"SPO2 Exception connectMeter",e);
                    meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
                } catch (Throwable e) {
			    	Log.e(TAG, "SPO2 Throwable connectMeter ", e);
				} finally {
				    // CONNECT_DONE goes out only for TypeOne and PL2303, so with the constructor's
				    // TypeTwo the status stays CONNECTING until another message arrives.
				    if ("TypeOne".equals(mBtTransferType) || "PL2303_TRANSFER_TYPE".equals(mBtTransferType)) {
				    	meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_DONE);
				    }
				}

			    // Blocks here so that the timeout Handler created above can fire. In BLE mode that
			    // runnable's quit() lets this call return.
			    Looper.loop();
			}
		}).start();
	}

	//回傳血氧、脈率及測量時間 String
	public JSONObject getSPO2 () {

		// An empty object means there is no reading: no meter yet, a failed exchange, or a value
		// that is not positive. The bridge treats "{}" as nothing new.
		final JSONObject result = new JSONObject();

		if (mVelveRiaMeter != null) {

			try {
				// 0x49
				SpO2Record spO2Record = MeterCmdService
						.parseRx49Cmd(mConnection
								.sendAndReceive(MeterCmdService
										.createTx49Cmd()));

				// hh with aa gives 12-hour time, so a measurement at 14:05 formats with "02:05"
				// plus the locale's PM marker.
				String strDate = new SimpleDateFormat("yyyy/MM/dd hh:mm aa")
						.format(spO2Record.getMeasureTime());

				int spo2 = spO2Record.getSpO2();
				int pulse = spO2Record.getPulse();

				// Both values must be positive. A record with pulse 0, for example, yields an
				// empty object rather than partial data.
				if (spo2 > 0 && pulse > 0) {

					addProperty(result, "SPO2", spo2);
					addProperty(result, "PULSE", pulse);
					addProperty(result, "DateTime", strDate);

				}

			} catch (Exception e) {

				Log.d("SPO2 "+"Exception getSPO2",e.toString());

			} catch (Throwable e) {

				Log.d(TAG,"SPO2 "+" Throwable getSPO2",e);

			}
		}

		return result;
	}

	//加入JSONObject
	private void addProperty(JSONObject json, String key, Object value) {

		// null becomes JSONObject.NULL so the key is still written. If put throws JSONException,
		// the key is left out and the caller is not told.
		try {

			if (value == null) {

				json.put(key, JSONObject.NULL);

			} else {

				json.put(key, value);

			}

		} catch (JSONException e) {

		}

	}

   	/**
   	 * Work runs on its own thread, so the caller returns at once. The meter is turned off only
   	 * when turnOff is true, a meter was detected and the link reports connected.
   	 */
   	public void disconnect(final Boolean turnOff) { 		
  		try{
    			new Thread(new Runnable() {
	  			@Override
    			public void run() {
    				Looper.prepare();
    				if (turnOff) {
    					if (mVelveRiaMeter != null
    							&& mConnection != null
    							&& mConnection.isConnected())
							mVelveRiaMeter.turnOffMeterOrBluetooth(0);
    				}

    				if (mBLEMode) {
    					if (mConnection != null)
								mConnection.LeDisconnect();
    				}
    				else {
    					if (mConnection != null) {
    						mConnection.disconnect();
							// In classic mode both disconnect calls run, the classic one first and
							// the LE one after it.
							mConnection.LeDisconnect();
    					}
    				}
					Looper.myLooper().quitSafely();
					Looper.loop();
    			}
    		}).start();
  		}catch(Exception e){
  			Log.d(TAG,"SPO2 Exception disconnect",e);
  		} catch (Throwable e) {
			Log.d(TAG,"SPO2 "+" Throwable disconnect",e);
		}
   	}
}
