/*
 * A lazily created singleton that binds a BluetoothLEService, looks for the stored MAC address and
 * tracks one connected oximeter. Once the service connects, it hands the service a listener whose
 * connect, disconnect and data callbacks are turned into JSON objects with "status", "message" and
 * "other" keys. These objects go out through the Cordova callback set by setCallbackContext. A
 * local broadcast receiver turns SCAN_TIME_OUT into a final callback. One static main-looper
 * Handler runs both the delayed scan and the data delivery. setContext must come before binding or
 * receiver registration, and setMacArrdess before the delayed scan fires.
 */
package com.dordavio.plugin.jag_ralbevel;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralbevel.jar.ga1000.others.CommonValues;
import com.ralbevel.jar.ga1000.oximeter.AUOximeterDevice;
import com.ralbevel.jar.ga1000.oximeter.OximeterAlarmLimit;
import com.ralbevel.jar.ga1000.oximeter.OximeterData;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class ralbevel{

    /**
     * Created on first getInstance and never cleared, so every init gets the same object.
     */
    private static ralbevel instance = null;
    private final String TAG = "ralbevel";
    private Context mContext;
    private CallbackContext mCallback;
    private BluetoothLEService mBluetoothLeService;
    /**
     * Becomes true only after onServiceConnected receives a non-null service;
     * unbindBluetoothService depends on it.
     */
    private boolean mBound = false;
    /**
     * Set by the listener and by stop_scan; polled by the plugin's watcher thread.
     */
    private boolean is_connected = false;

    private ArrayList<String> deviceList;
    private AUOximeterDevice oxiDevice;
    /**
     * Installed into the service in onServiceConnected. Each callback compares sm with oxiDevice,
     * so only the first connected device is tracked.
     */
    public AUOximeterDevice.AUOximeterDeviceListener oximeterDeviceListener = new AUOximeterDevice.AUOximeterDeviceListener() {
        @Override
        public void didSMConnect(AUOximeterDevice sm, String address) {
            Log.i(TAG, "didSMConnect: "+sm.getMacAddress());
            try{
                JSONObject arg = new JSONObject();
                arg.put("status","ok");
                arg.put("message","didSMConnect");
                arg.put("other","連到設備了");
                call_callbackcontext(arg);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Set on every connect, even when another device is already tracked.
            is_connected = true;
            // Runs only on the first connect: it records the device, cancels the pending or
            // running scan (which also emits a "stopScan" event) and applies the default alarm
            // limits.
            if (oxiDevice == null) {
                actionOxiConnected(address);
                oxiDevice = sm;
                stopScan();
                oxiDevice.setAlarmLimit(OximeterAlarmLimit.defaultAlarm(false));
            }
        }

        @Override
        public void didSMDisconnect(AUOximeterDevice sm, boolean normal) {
            Log.i(TAG,"didSMDisconnect: " + sm.getMacAddress() + " " + normal);
            try{
                JSONObject arg = new JSONObject();
                arg.put("status","ok");
                arg.put("message","didSMDisconnect");
                arg.put("other","設備斷線");
                call_callbackcontext(arg);
            }catch (Exception e){
                e.printStackTrace();
            }
            is_connected = false;
            // Only the tracked device is stopped and cleared, so the next connect can be adopted.
            if (oxiDevice == sm) {
                oxiDevice.stop();
                oxiDevice = null;
            }
        }

        @Override
        public void notifyInfo(AUOximeterDevice sm, OximeterData oxiData) {
            Log.i(TAG,"notifyInfo: ");
            // Data from untracked devices is dropped.
            if (oxiDevice == sm)
                actionOxiVitalData(oxiData);
        }

        @Override
        public void notifyAlarmLimit(AUOximeterDevice sm, OximeterAlarmLimit limit) {
            if (oxiDevice == sm)
                actionOxiAlarmLimit(limit);
        }
    };



    /**
     * Has no locking; the null check and the assignment are not atomic.
     */
    public static ralbevel getInstance(){
        if(instance == null){
            instance = new ralbevel();
        }
        return instance;
    }

    public void setCallbackContext(CallbackContext callback){
        this.mCallback = callback;
    }

    public void setContext(Context context){
        this.mContext = context;
    }
    /**
     * Each call replaces the list with just this one address, which is what the delayed scan
     * passes to the service.
     */
    public void setMacArrdess(String macAddress){
        deviceList = new ArrayList<String>() ;
        deviceList.add(macAddress);
    }


    public void bindToBluetoothService(){
        Log.i(TAG, "bindToBluetoothService");
        Intent bleServiceIntent = BluetoothLEService.getServiceIntent(mContext);
        // BIND_AUTO_CREATE creates the service if needed. The extra startService keeps it running
        // after unbinding until stopService is called.
        boolean res = mContext.bindService(bleServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if (res){
            Log.i(TAG, "bindService result is " + res);
            mContext.startService(bleServiceIntent);
            Log.i(TAG, "startService when bindService is success.");
        }else {
            Log.e(TAG, "ERROR! bindService result is " + res);
        }
    }

    public void unbindBluetoothService(){
        // Does nothing if the service never connected, so a second call is harmless.
        if (mBound) {
            Log.i(TAG, "stopService");
            mContext.unbindService(mServiceConnection);
            mContext.stopService(BluetoothLEService.getServiceIntent(mContext));
            mBound = false;
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast assumes the binder is BluetoothLEService's LocalBinder from the same
            // process.
            mBluetoothLeService = ((BluetoothLEService.LocalBinder) service).getService();
            if (mBluetoothLeService == null) {
                Log.e(TAG, "ServiceConnection: mBluetoothLeService is null");
                return;
            }
            mBound = true;
            // The listener is set before start so the first device events already reach this
            // object.
            mBluetoothLeService.oximeterDeviceListener = oximeterDeviceListener;
            mBluetoothLeService.start();
            System.out.println("sdsd onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.i(TAG, "onServiceDisconnected: ");
            mBound = false;
            mBluetoothLeService = null;
        }
    };

    private void actionOxiConnected(String address) {
        // The returned value is not used.
        CommonValues.macAddressToSMType(address);
        Log.i(TAG,"connected");
    }
    private void actionOxiVitalData(final OximeterData oxiData) {
        // Posting to the main looper means receivedVitalData and its callback run on the main
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                receivedVitalData(oxiData);
            }
        });
    }

    private void actionOxiDisconnected(Boolean normal) {
    }

    private void receivedVitalData(OximeterData oxiData) {
        // Power-off frames produce no JavaScript event.
        if (oxiData.isPowerOff()) {
            powerOffOximeter();
            return;
        }
        try{
            JSONObject arg = new JSONObject();
            arg.put("status","ok");
            arg.put("message","receivedVitalData");
            // data
            arg.put("data",oxiData);
            // spo2
            arg.put("spo2",oxiData.getValueOfSpO2());
            // pr
            arg.put("pr",oxiData.getValueOfPR());
            // pa
            arg.put("pa",oxiData.getValueOfPA());

            // 電量
            arg.put("isBattFull",Boolean.toString(oxiData.isBattFull()));
            // Battery and state flags are sent as the strings "true" or "false", not JSON
            // booleans; for example, a low battery gives isBattLow:"true".
            arg.put("isBattLow",Boolean.toString(oxiData.isBattLow()));
            arg.put("isBattMedium",Boolean.toString(oxiData.isBattMedium()));

            arg.put("isFingerOff",Boolean.toString(oxiData.isFingerOff())); // 知否有手指 若false為有手指 true為沒手指
            arg.put("isNoneValueData",Boolean.toString(oxiData.isNoneValueData()));
            arg.put("isSensorOff",Boolean.toString(oxiData.isSensorOff()));
            arg.put("isPowerOff",Boolean.toString(oxiData.isPowerOff()));

            arg.put("other","收到資料了");

            // The result is sent with keepCallback, so the same JavaScript callback keeps
            // receiving readings.
            call_callbackcontext(arg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void powerOffOximeter() {
    }

    private void actionOxiAlarmLimit(OximeterAlarmLimit limit) {
        Log.i(TAG, "Alarm Limit: " + limit);
    }
    // Posted with a delay by startScan
    private Runnable startScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Assumes the service has connected within the 5 s delay; deviceList comes from
            // setMacArrdess.
            mBluetoothLeService.startScan(deviceList);
            try{
                JSONObject arg = new JSONObject();
                arg.put("status","ok");
                arg.put("message","startScan");
                arg.put("other","開始搜尋設備");
                call_callbackcontext(arg);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The extra is read and its value discarded.
            intent.getSerializableExtra(BluetoothLEService.EXTRA_DATA);

            // intentFilter_local registers only SCAN_TIME_OUT, so that is the only case handled.
            switch (action) {
                case BluetoothLEService.SCAN_TIME_OUT:
                    actionScanTimeOut();
                    break;

            }
        }
    };
    /**
     * call_callbackcontext answers this message with success, which ends the JavaScript callback;
     * later events on that context are not delivered.
     */
    private void actionScanTimeOut() {
        Log.i(TAG, "SCAN_TIME_OUT");

        try{
            JSONObject arg = new JSONObject();
            arg.put("status","ok");
            arg.put("message","actionScanTimeOut");
            arg.put("other","搜尋設備超時");
            call_callbackcontext(arg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void startScan() {
        Log.i(TAG, "startScan");
        // For example, if start_scan is called at t=0, scanning begins at t=5 s; any stop before
        // then removes the runnable, so no scan starts.
        mHandler.postDelayed(startScanRunnable, 5000); // 5 秒掃描設備
    }

    /**
     * Unlike stop_scan, this requires a bound service and reports a "stopScan" event to
     * JavaScript.
     */
    private void stopScan(){
        mHandler.removeCallbacks(startScanRunnable);
        mBluetoothLeService.stopScan();
        try{
            JSONObject arg = new JSONObject();
            arg.put("status","ok");
            arg.put("message","stopScan");
            arg.put("other","停止搜尋");
            call_callbackcontext(arg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A null-checked teardown that sends no callback. It drops the tracked device so the next
     * connection is adopted.
     */
    protected void stop_scan() {
        if (mHandler != null) {
            mHandler.removeCallbacks(startScanRunnable);
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.stopScan();
        }
        if (oxiDevice != null) {
            oxiDevice.stop();
            oxiDevice = null;
        }
        is_connected = false;
    }

    protected boolean is_mBluetoothLeService_scan(){
        // Returns false while the service is unbound.
        if(mBluetoothLeService != null){
            return mBluetoothLeService.isScanning();
        }
        return false;
    }

    protected boolean is_connected(){
        return is_connected;
    }

    private IntentFilter intentFilter_local() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLEService.SCAN_TIME_OUT);
        return intentFilter;
    }

    protected void onResume() {
        registerLocalBroadcastReceiver();
    }

    protected void onStop() {
        unRegisterLocalBroadcastReceiver();
    }

    protected void registerLocalBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this.mContext).registerReceiver(localBroadcastReceiver, intentFilter_local());
    }

    protected void unRegisterLocalBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this.mContext).unregisterReceiver(localBroadcastReceiver);
    }

    /**
     * One static main-thread handler is shared by the delayed scan and the vital-data posts.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    protected void onDestory() {
        mHandler.removeCallbacks(startScanRunnable);
        // Clears every pending task, including queued vital data, before the service is disabled,
        // unbound and stopped, and the receiver is removed.
        mHandler.removeCallbacksAndMessages(null);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disable();
        }
        unbindBluetoothService();
        unRegisterLocalBroadcastReceiver();
    }

    private void call_callbackcontext(JSONObject data){
        // Objects without a "message" key are dropped. Every event needs mCallback to have been
        // set by start_scan first, or the call fails.
        if(data.has("message")){
            try{
                if(data.getString("message").equals("actionScanTimeOut")){
                    mCallback.success(data);
                }else{
                    PluginResult result = new PluginResult(PluginResult.Status.OK,data);
                    result.setKeepCallback(true);
                    mCallback.sendPluginResult(result);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
}
