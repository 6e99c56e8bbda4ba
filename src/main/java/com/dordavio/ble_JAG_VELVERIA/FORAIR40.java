/*
 * Connects over Bluetooth LE to a meter at a given MAC address, identifies it with the PC-link
 * library, and returns its latest temperature record as JSON. The constructor saves the address
 * and mode flags to shared preferences and reads them back into fields. It then creates the
 * connection, with mBTConnectionHandler as its callback, and starts connectMeter on a background
 * looper thread. Connection events and LE listener callbacks become message codes on
 * meterCommuHandler, which stores them as strings in meter_status for callers to poll through
 * getMeterStatus. Meter detection sets mVelveRiaMeter, which getIR40 and disconnect then use;
 * until detection succeeds, getIR40 returns an empty object.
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
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;
import com.velveria.pclinklibrary.meter.util.MeterManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built from a CordovaInterface and a MAC address, and construction alone starts the
 * connection attempt.
 */
public class FORAIR40 extends CordovaPlugin {
   
    /**
     * Set by detectConnectedMeter, either on the connection handler or on the notify thread; it
     * stays null until a meter is identified, and getIR40 and disconnect check it before use.
     */
    private AbstractMeter mVelveRiaMeter = null;

    private String mMacAddress;
    private String mBtTransferType;
    private String mBaudRate;
    private boolean mBLEMode;
    private boolean mKNVMode;
    
    private AndroidBluetoothConnection mConnection;

    private Context mContext;

    private boolean mTurnOffMeterClick = false;

    /**
     * Only ever cleared, when the distance check fails.
     */
    private volatile Thread mBACmdThread;

    protected String TAG = "FORAIR40";

    /**
     * Codes handled by meterCommuHandler; most of them set meter_status to their own name.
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

    /**
     * meter_status holds the name of the last status message handled; mBT_status is set only in
     * the not-supported and serial-port cases.
     */
    protected String meter_status = "";
    protected String mBT_status = "";
    protected String returnValue = "";

    /**
     * Order matters: the preferences are written first and read back by
     * getSharedPreferencesSettings, and the connection must exist before connectMeter uses it on
     * its thread.
     */
    public FORAIR40(CordovaInterface cordova,String macAddress) 
    {	
        super.initialize(cordova, webView);   
        this.cordova = cordova;
        mContext = cordova.getActivity().getApplicationContext();
    	Log.d("FORA IR40 MACC ",macAddress);
        // commit writes synchronously, so the values are in place before
        // getSharedPreferencesSettings reads them.
        SharedPreferences preferences = mContext.getSharedPreferences("jag_Bluetooth", Context.MODE_PRIVATE);
        preferences.edit().putString("PAIR_METER_MAC_ADDRESS",macAddress).commit();
        mBLEMode = true ;
        mKNVMode = false;
        // Because TypeTwo is stored here, the finally block in connectMeter never sends
        // CONNECT_DONE for plugins built this way.
        preferences.edit().putString("BT_TRANSFER_TYPE","TypeTwo")
                .putBoolean("BLE_MODE", mBLEMode)
                .putBoolean("KNV_MODE", mKNVMode)
                .commit();


           getSharedPreferencesSettings();
           setupAndroidBluetoothConnection();   


           connectMeter();

    }


       
     public  String getMeterStatus()
     {
        return meter_status;
     }
    
    /**
     * Clears the status to empty, so a caller can tell when the next message arrives.
     */
    public void setMeterStatus()
    {
        meter_status = "";
    }
    
    /**
     * Loads the fields from jag_Bluetooth; a missing key gives an empty address or type and false
     * for both modes.
     */
    private void getSharedPreferencesSettings() {
        SharedPreferences preferences = mContext.getSharedPreferences("jag_Bluetooth", Context.MODE_PRIVATE);

        mMacAddress = preferences.getString("PAIR_METER_MAC_ADDRESS", "");
        mBtTransferType = preferences.getString("BT_TRANSFER_TYPE", "");
        mBaudRate = preferences.getString("19200", "19200");
        mBLEMode = preferences.getBoolean("BLE_MODE", false);
        mKNVMode = preferences.getBoolean("KNV_MODE", false);

        Log.d("mMacAddress",mMacAddress);
        Log.d("mBtTransferType",mBtTransferType);
        Log.d("mBaudRate",mBaudRate);
        Log.d("mBLEMode",Boolean.toString(mBLEMode));
        Log.d("mKNVMode",Boolean.toString(mKNVMode));

    }

    /**
     * The connection reports its state changes to mBTConnectionHandler. If creation throws, the
     * exception is dropped and mConnection stays null.
     */
    private void setupAndroidBluetoothConnection() {
        try {
            mConnection = null;

            mConnection = ConnectionManager.createAndroidBluetoothConnection(mBTConnectionHandler);
            Log.d(TAG,"setupAndroidBluetoothConnection()");
        } catch (Exception e) {

        }
    }

    /**
     * Registers the one stored address as paired meter 0 with a count of 1; for example,
     * BLE_PAIRED_METER_ADDR_0 maps to the saved MAC.
     */
    private void updatePairedList() {
        Map<String, String> pairedList = new HashMap<String, String>();

            pairedList.put("BLE_PAIRED_METER_ADDR_" + String.valueOf(0), mMacAddress);

            mConnection.updatePairedList(pairedList, 1);


    }


    /**
     * Created while the plugin's fields initialise, so it runs on the looper of the thread that
     * constructs the plugin. Messages with what 1 carry the connection state in arg1.
     */
    private final Handler mBTConnectionHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	
            Log.d(TAG, "mBTConnectionHandler => " + msg.toString());

            try {
                switch (msg.what) {
                    // connection state changed
                    case 1:
                        switch (msg.arg1) {
                            case 1:
                            // States 1 and 2 need no action here.
                            case 2:
                               
                                break;

                            // State 4 tries to identify the connected meter. Both a detection
                            // failure and a null result post NOT_SUPPORT_METER and end in the
                            // swallowed NotSupportMeterException below.
                            case 4:

                                try {

                                    mVelveRiaMeter = MeterManager.detectConnectedMeter(mConnection);
                                    
                                } catch (Exception e) {
                                    meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
                                    throw new NotSupportMeterException();
                                }

                                if (mVelveRiaMeter == null) {
                                    meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
                                    throw new NotSupportMeterException();
                                } 


                                break;

                            // LE scan finished
                            case 6:
                                	meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_SCANED_DEVICE);
                        
                                break;
                        }

                        break;
                }
                
            } catch (NotSupportMeterException nfe) {

            }
        }
    };

    /**
     * Bound to the constructing thread's looper, so messages sent from the background threads are
     * handled there one at a time and in order.
     */
    private final Handler meterCommuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "meterCommuHandler => " + msg.toString());
            switch (msg.what) {
                case MESSAGE_STATE_CONNECTING:
                    meter_status = "MESSAGE_STATE_CONNECTING";
                    break;
              
                case MESSAGE_STATE_SCANED_DEVICE:

                    // The address comes from the connection itself. This starts the GATT connect,
                    // and the descriptor write that follows is handled by mLeConnectedListener.
                    BluetoothDevice device = BluetoothUtil.getPairedDevice(mConnection.getConnectedDeviceAddress());
                    mConnection.LeConnect(mContext,device);
                   	meter_status = "MESSAGE_STATE_SCANED_DEVICE";
                   
                    break;
               
               
                case MESSAGE_STATE_CONNECT_FAIL:
                	meter_status = "MESSAGE_STATE_CONNECT_FAIL";
              
                    break;
                case MESSAGE_STATE_CONNECT_DONE:
                    meter_status = "MESSAGE_STATE_CONNECT_DONE";

                    break;
                case MESSAGE_STATE_CHECK_METER_BT_DISTENCE:
                    meter_status = "MESSAGE_STATE_CHECK_METER_BT_DISTENCE";
                  
                    break;
                case MESSAGE_STATE_CHECK_METER_BT_DISTENCE_FAIL:
                    // Drops the thread reference; the status string is then set like the others.
                    mBACmdThread = null;
                    meter_status = "MESSAGE_STATE_CHECK_METER_BT_DISTENCE_FAIL";
                
                    break;
                case MESSAGE_STATE_CONNECT_NONE:
                 	meter_status = "MESSAGE_STATE_CONNECT_NONE";
                   
                    break;
                case MESSAGE_STATE_CONNECT_METER_SUCCESS:
                  	meter_status = "MESSAGE_STATE_CONNECT_METER_SUCCESS";
                   
                    break;

                case MESSAGE_STATE_NOT_SUPPORT_METER:
                    mBT_status = "MESSAGE_STATE_NOT_SUPPORT_METER";
                	meter_status = "MESSAGE_STATE_NOT_SUPPORT_METER";
                	Log.d("GETFORAIR40","MESSAGE_STATE_NOT_SUPPORT_METER1");
                  
                    break;

                // meter_status gets the not-supported string here too, so only mBT_status tells
                // the two cases apart.
                case MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT:
                    mBT_status = "MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT";
             meter_status = "MESSAGE_STATE_NOT_SUPPORT_METER";
                    break;
            }
        }
    };

    /**
     * LE link callbacks: a disconnect or timeout reports not-supported, a finished descriptor
     * write is passed on to the connection, and a notification starts meter detection.
     */
    private AndroidBluetoothConnection.LeConnectedListener mLeConnectedListener = new AndroidBluetoothConnection.LeConnectedListener() {

        @Override
        public void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState) {
            LOG.d(TAG,"IR40 關閉");
            meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){

        }

        @Override
        public void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Runs for every completed descriptor write, whatever its status value.
            mConnection.LeConnected(gatt.getDevice());
        }

        @Override
        public void onConnectionTimeout() {
            LOG.d(TAG,"IR40 藍芽連線逾時");
            meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
        }

        @Override
        public void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Detection runs on its own thread with a Looper. The null check is posted to the main
            // looper so that it reads mVelveRiaMeter after detection has finished.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    try {

                        		mVelveRiaMeter = MeterManager.detectConnectedMeter(mConnection);
                        
                    } catch (Exception e) {
                        // A PL2303 transfer type reports a serial-port failure, and every other
                        // type reports not-supported. If mVelveRiaMeter is still null, the posted
                        // check below reports not-supported a second time.
                        if ("PL2303_TRANSFER_TYPE".equals(mBtTransferType)) {
                            meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT);
                        } else {
                            meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
                        }

                    }

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                               if (mVelveRiaMeter == null) {
                                LOG.d(TAG,"IR40 無法連線1");

                                meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
                            } else {
                                LOG.d(TAG,"IR40 Ready");
                            }
                        }
                    });
                    // loop() runs what is already due and returns, so the thread ends.
                    Looper.myLooper().quitSafely();
                    Looper.loop();

                }
            }).start();
        }




    };

    
    /**
     * Runs the link setup on a new thread that has its own looper, which the delayed timeout
     * Handler needs. Results reach callers only through meterCommuHandler messages.
     */
    private void connectMeter() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                try {

                    // Sent first, so meter_status reads CONNECTING until a later message replaces
                    // it.
                    meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_CONNECTING);

                    // The constructor sets BLE mode to true, so constructed plugins always take
                    // this path.
                    if(mBLEMode){

                        updatePairedList();

                        mConnection.setLeConnectedListener(mLeConnectedListener);

                        if (mConnection.getState() == 0) {
                            mConnection.LeListen();
                        }

                        // report a timeout if still connecting after 30 seconds
                        new Handler().postDelayed(new Runnable(){
                            public void run() {

                                // After 30000 ms, a state of 1 leads to onConnectionTimeout and a
                                // not-supported status, and any other state reports nothing. The
                                // looper is quit in both cases.
                                if (mConnection.getState() == 1) {
                                    if (mLeConnectedListener != null) {
                                        mLeConnectedListener.onConnectionTimeout();
                                    }
                                }
                                Looper.myLooper().quit();

                            }
                        }, 30000);
                    }else{

                        if (mConnection.getState() == 0) {
                            mConnection.listen();
                        }

                    }





                } catch (CommunicationTimeoutException ctoe) {
                    Log.e(TAG, ctoe.getMessage(), ctoe);
                    // Each library exception maps to its own status code; a Throwable that is not
                    // an Exception is only logged.
                    meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_FAIL);
                } catch (NotSupportMeterException nfe) {
                    Log.e(TAG, "not support meter", nfe);
                    meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
                } catch (NotConnectSerialPortException nse) {
                     meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT);
                }  catch (ExceedRetryTimesException ere) {
                    if ("PL2303_TRANSFER_TYPE".equals(mBtTransferType)) {
                        meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_CONNECT_SERIAL_PORT);
                    } else {
                        meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
                    }
 
                } catch (Exception e) {
                    Log.e(TAG,"FORAIR40 Exception connectMeter ",e);
                    meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_NOT_SUPPORT_METER);
                   
                } catch (Throwable t) {
                     Log.e(TAG,"FORAIR40 Throwable connectMeter ",t);
                   
                } finally {

                    // With the TypeTwo value set by the constructor, neither check matches, so
                    // nothing is sent here.
                    if ("TypeOne".equals(mBtTransferType) ||
                    		"PL2303_TRANSFER_TYPE".equals(mBtTransferType)) {
                        meterCommuHandler.sendEmptyMessage(MESSAGE_STATE_CONNECT_DONE);
                    }

                }
                // Keeps this thread's looper alive so the delayed timeout can fire; the timeout
                // then quits it and the thread ends.
                Looper.loop();
            }
        }).start();
    }

    /**
     * Reads record 0 for the current user from the identified meter and returns its object
     * temperature and measure time. The object is empty when no meter is set or when an exception
     * occurs before the properties are added.
     */
    public JSONObject getIR40(){
    	 JSONObject json = new JSONObject();
    	 // A single read of the shared field, so the null check and the calls below all use the
    	 // same meter.
    	 AbstractMeter meter = mVelveRiaMeter;
    	
        if (meter != null) {
            try {
                  
                    AbstractRecord lastRecord = meter.getStorageDataRecord(0, PCLinkLibraryEnum.User.CurrentUser);
                    // The pattern hh:mm aa gives a 12-hour time with the locale's AM/PM marker;
                    // for example, 14:05 is shown as 02:05 followed by PM in an English locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm aa");
                    
                    // The cast assumes a TemperatureRecord; any other record type throws
                    // ClassCastException, which is caught below and leaves the object empty.
                    String dateTime = dateFormat.format(((TemperatureRecord) lastRecord).getMeasureTime());
                    
                      addProperty(json,"temperature",((TemperatureRecord) lastRecord).getObjectTemperatureValue());
                      addProperty(json,"DateTime",dateTime);

            } catch (Exception e) {
              Log.d("IR40 Exception getIR40",e.toString()) ;

            } catch (Throwable t) {
               
                Log.d(TAG,"FORAIR40  Throwable getIR40",t);
            }
        }
        
        return json;
    }
    /**
     * A null value is stored as JSONObject.NULL, because put with null removes the key; the key is
     * therefore present in the result. Any JSONException is dropped.
     */
    private void addProperty(JSONObject json,String key, Object value) {
        try {
          if(value == null)
          {
            json.put(key, JSONObject.NULL);
          }
          else 
          {
            json.put(key, value);
          }
        } catch (JSONException e) {
        }
      }
    /**
     * Runs on a new looper thread, which ends once loop() has run what is due. The outer catch
     * blocks only cover starting the thread, not the work inside it.
     */
    public void disconnect(final Boolean turnOff) {
        try {
        
       
          new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();

                    // The meter is told to switch off only when turnOff is set and both the meter
                    // and a live connection exist; the disconnection below happens either way.
                    if (turnOff && mVelveRiaMeter != null && mConnection != null && mConnection.isConnected()) {
                        	
                    	
                        mVelveRiaMeter.turnOffMeterOrBluetooth(0);
                    }

                
               
                if(mBLEMode){
                    if (mConnection != null) {
                        mConnection.LeDisconnect();
                        
                    }
                }else{
                    // Outside BLE mode, both the classic link and the LE link are closed.
                    if (mConnection != null) {
                        mConnection.disconnect();
                       
                        mConnection.LeDisconnect();
                        
                    }
                 }
            
                    Looper.myLooper().quitSafely();
                    Looper.loop();

                }
            }).start();
        } catch (Exception e) {
            Log.d(TAG,"FORAIR40  Exception disconnect",e);
        
        } catch (Throwable t) {
            Log.d(TAG,"FORAIR40  Throwable disconnect",t);
        }
    }

	}
