/*
 * Drives a Bluetooth LE oximeter. The constructor opens a GATT connection, and service discovery
 * starts a background handshake that keeps writing command bytes built by native methods until a
 * matching reply arrives. Every characteristic read and notification goes through handleResponse,
 * which parses the packet with native helpers, switches on its type, updates vitalData, alarmLimit
 * or version, and reports to the listener. The shared field commandState is the hand-off between
 * the retry threads and the GATT callback: a task sets the step it waits for, and the response
 * handler moves it to NONE or to the next step. stop() cancels tasks, closes the connection and
 * drops the listener.
 */
package com.ralbevel.jar.ga1000.oximeter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralbevel.jar.ga1000.b.ByteUtils;
import com.ralbevel.jar.ga1000.c.AuDevice;
import com.ralbevel.jar.ga1000.others.CommonValues;

import java.util.Locale;

/**
 * Fields used here but not declared here (mBluetoothGatt, mDevice, the write and notify
 * characteristics, mHandler, smType, mConnectionState) and methods such as runCommandTask and
 * initCharacteristics are inherited from AuDevice.
 */
public class AUOximeterDevice extends AuDevice {

    public static final String TAG = "AUOximeterDevice";
    /**
     * commandState holds one of these constants: the last command written successfully, or the
     * step a background task is waiting to see cleared.
     */
    public enum CommandType implements AuDevice.Cursor{
        NONE             (0),
        GET_OXI_INFO     (1),
        GET_OXI_INFO_STOP(2),
        GET_OXI_ALARM_LIMITS (3),
        SET_OXI_ALARM_LIMITS (4),
        GET_RAW          (5),
        GET_INFO_ONCE    (6),
        SM_OFF_ACK       (7),
        GET_VERSION      (8);

        private int value;

        CommandType(int index){
            value = index;
        }

        @Override
        public int getIndex() {
            return value;
        }

        @Override
        public CommandType withIndex(int index) {
            CommandType[] allType = CommandType.values();
            for(CommandType type:allType) {
                if (type.getIndex() == index) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Packet type codes compared against getType's result in handleResponse; vitalDataType's value
     * also matches the mode byte passed to cmdGetRawByte.
     */
    private final byte vitalDataType   = 0x11;
            private final byte alarmAckType    = 0x12;
            private final byte alarmLimitType  = 0x13;
    private final byte offType       = 0x16;
            private final byte rawType         = 0x18;

    public interface AUOximeterDeviceListener{
        void didSMConnect(AUOximeterDevice device, String macAddress);
        void didSMDisconnect(AUOximeterDevice device, boolean removeTracker);
        void notifyInfo(AUOximeterDevice device, OximeterData data);
        void notifyAlarmLimit(AUOximeterDevice device, OximeterAlarmLimit limit);
    }

    //region Variables
    private OximeterData vitalData;
    private OximeterAlarmLimit alarmLimit;
    private AUOximeterDeviceListener listener;
    /**
     * Written by task threads and by the GATT callback, and polled by the retry loops to learn
     * when a reply has arrived.
     */
    private CommandType commandState;
    /**
     * Posted 7 seconds after a one-byte success reply to an info request and removed by each full
     * reading; if it runs, it marks the finger off and reports that reading.
     */
    private Runnable timeoutTask;
    /**
     * Stays empty until a three-byte offType reply is parsed.
     */
    private String version = "";

    static {
        // Loads the native library when the class is initialised, so every native builder and
        // parser below is bound before first use; a load failure makes the class unusable.
        System.loadLibrary("auOximeter");
    }

    //endregion

    //region Command methods
    private native byte[] cmdGetInfoByte(byte mode);
    private native byte[] cmdGetAlarmLimitsByte();
    private native byte[] cmdSetAlarmLimits(OximeterAlarmLimit limit);
    private native byte[] cmdGetRawByte(byte mode);
    private native byte[] cmdGetInfoOnce();
    private native byte[] cmdSMOffAck();
    private native byte[] cmdGetVersion();
    /* response methods */
    private native byte[] get(byte[] array);
    private native int    getLength(byte[] bytes);
    private native int    getResponse(byte[] bytes);
    private native int    getType(byte[] bytes);

    //endregion

    //region Create new device
    private AUOximeterDevice(Context context, BluetoothDevice device){
        super(context, device);

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                vitalData.setFingerOff();
                if(listener != null)
                    listener.notifyInfo(AUOximeterDevice.this, vitalData);
            }
        };
        // autoConnect is false and the transport is forced to LE; the onConnectionStateChange
        // callback may replace this handle with its own gatt argument.
        mBluetoothGatt = mDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        vitalData = new OximeterData();

    }

    /**
     * The listener is assigned only after the private constructor has already started connecting.
     */
    public AUOximeterDevice(Context context, BluetoothDevice device, AUOximeterDeviceListener listener){
        this(context, device);
        this.listener = listener;
    }

    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            Log.i(TAG, "onConnectionStateChange received: " + status + ",new state = " + newState);

            // Only a successful status is split into connect and disconnect; every failure status
            // is reported as a disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mBluetoothGatt = gatt;

                    mConnectionState = BluetoothProfile.STATE_CONNECTED;
                    Log.i(TAG, "Connected to GATT server. mConnectionState=" + mConnectionState);
                    // discoverServices starts the chain that leads to onServicesDiscovered and the
                    // handshake task.
                    Log.i(TAG, "Attempting to start service discovery:" +
                            mBluetoothGatt.discoverServices());


                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "Disconnected from GATT server. mConnectionState=" + mConnectionState);
                    // A reading that flagged power-off makes the disconnect report removeTracker
                    // as true; every other GATT_SUCCESS disconnect reports false.
                    if (vitalData.isPowerOff()) {
                        if (listener != null) {
                            listener.didSMDisconnect(AUOximeterDevice.this, true);
                        }
                        Log.i(TAG, "User press disconnectOximeter");
                    } else {
                        // Both branches report removeTracker false, so the test has no effect on
                        // what the listener receives.
                        if (commandState != CommandType.GET_OXI_INFO && mWriteCharacteristic != null && mNotifyCharacteristic != null) {
                            if (listener != null)
                                listener.didSMDisconnect(AUOximeterDevice.this, false);
                        } else {
                            if (listener != null)
                                listener.didSMDisconnect(AUOximeterDevice.this, false);
                        }
                    }
                }
            }else if (status == 0x85) {//BluetoothGatt.GATT_ERROR = 133 = 0x85
                // The handle is closed and cleared here, so a later stop() returns at its null
                // check without clearing the listener.
                gatt.disconnect();
                gatt.close();
                mBluetoothGatt = null;
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                if(listener != null)
                    listener.didSMDisconnect(AUOximeterDevice.this, false);
            }else if (status == 8) { // android.bluetooth.BluetoothGatt.GATT_CONN_TIMEOUT
                // mDevice is null only after stop(), so a timeout arriving after teardown is
                // ignored.
                if (mDevice == null) return;
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                if(listener != null)
                    listener.didSMDisconnect(AUOximeterDevice.this, false);
            }else {
                // TODO: handle another events
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                if(listener != null)
                    listener.didSMDisconnect(AUOximeterDevice.this, false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if(mBluetoothGatt == null)
                mBluetoothGatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // The handshake starts only when the base class finds its characteristics; smType
                // comes from the MAC address, GA1001 units only request the version, and other
                // units first request info and then the version.
                if (initCharacteristics()) {
                    smType = CommonValues.macAddressToSMType(mDevice.getAddress());
                    if (smType == CommonValues.SM_TYPE.GA1001) {
                        runCommandTask(new VersionTask());
                    }else {
                        runCommandTask(new ConnectTask());
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Reads and notifications share handleResponse, so a reply is handled the same way
            // whichever path delivers it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                if (data != null) {
                    handleResponse(data);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            if(data != null){
                handleResponse(data);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    };
    //endregion

    //region Send command
    private boolean sendCommand(CommandType command){

        // Without a characteristic or handle, nothing is written but the method returns true and
        // clears commandState, so loops waiting on a state end and SmOffTask stops retrying.
        if(mWriteCharacteristic == null || mBluetoothGatt == null){
            commandState = CommandType.NONE;
            return true;
        }

        switch (command){
            case GET_OXI_INFO:{
                mWriteCharacteristic.setValue(cmdGetInfoByte((byte) 2));
            } break;
            case GET_OXI_INFO_STOP:{
                //turn off data sending
                mWriteCharacteristic.setValue(cmdGetInfoByte((byte) 0));
            } break;
            case GET_OXI_ALARM_LIMITS:{
                //get alarm limits data
                mWriteCharacteristic.setValue(cmdGetAlarmLimitsByte());
            } break;
            case SET_OXI_ALARM_LIMITS:{
                //set alarm limits
                mWriteCharacteristic.setValue(cmdSetAlarmLimits(alarmLimit));
            } break;
            case GET_INFO_ONCE:{
                mWriteCharacteristic.setValue(cmdGetInfoOnce());
            } break;
            case SM_OFF_ACK:{
                mWriteCharacteristic.setValue(cmdSMOffAck());
            } break;
            case GET_RAW:{
                mWriteCharacteristic.setValue(cmdGetRawByte((byte)0x11));
            } break;
            case GET_VERSION:{
                // written here directly, then falls through to return false
                mWriteCharacteristic.setValue(cmdGetVersion());
                mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
            }
            // NONE and GET_VERSION both end here, so commandState is not set by the write and
            // stays whatever the caller set until the version reply clears it.
            default:{
                return false;
            }
        }
        // A false result leaves commandState unchanged, so the calling retry loop simply sends
        // again on its next pass.
        boolean written = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
        if(written)
            commandState = command;
        else
            Log.e(TAG, "writeCmd fail!");

        return written;
    }
    //endregion

    //region Send response
    private void handleResponse(byte[] data){
        // The notification's value is cloned, so the native parser works on its own copy.
        byte[] currData = get(data.clone());
        int length      = getLength(currData);
        int response    = getResponse(currData);
        int type        = getType(currData);

        // Only packets whose first byte equals SYNC_RESP are handled; every other packet is
        // dropped without notice.
        if(currData[0] == ByteUtils.SYNC_RESP){
            switch (type){
                case alarmAckType:{

                    // A one-byte success reply while setting moves the state to
                    // GET_OXI_ALARM_LIMITS, which ends AlarmWriteTask's write loop and makes it
                    // read the limits back.
                    if(length != 1) return;
                    if(response == 0 && commandState == CommandType.SET_OXI_ALARM_LIMITS){
                        commandState = CommandType.GET_OXI_ALARM_LIMITS;
                    }else
                        return;
                } break;
                case alarmLimitType:{

                    // A six-byte limit packet that parses is reported and finishes a pending read;
                    // one that fails to parse during the set or get flow sends the state back to
                    // SET_OXI_ALARM_LIMITS, so AlarmWriteTask writes again.
                    if(length != 6) return;
                    if(updateAlarmLimit(currData)) {
                        if (listener != null)
                            listener.notifyAlarmLimit(this, alarmLimit);
                        if (commandState == CommandType.GET_OXI_ALARM_LIMITS) {
                            commandState = CommandType.NONE;
                        }
                    }else{
                        if(commandState != CommandType.SET_OXI_ALARM_LIMITS && commandState != CommandType.GET_OXI_ALARM_LIMITS) return;
                        commandState = CommandType.SET_OXI_ALARM_LIMITS;
                    }

                } break;
                case vitalDataType:{
                    // The one-byte success reply starts the 7 second watchdog and each 11-byte
                    // reading cancels it; an acknowledgment at 0 s with no reading by 7 s makes
                    // timeoutTask report finger off.
                    if(length == 1 && response == 0) {
                        mHandler.postDelayed(timeoutTask, 7000);
                    }
                    // Either an acknowledgment or a full reading satisfies the GET_OXI_INFO wait
                    // in ConnectTask.
                    if((length == 11 || (length == 1 && response == 0) ) && commandState == CommandType.GET_OXI_INFO){
                        commandState = CommandType.NONE;
                    }
                    if(length == 11){
                        mHandler.removeCallbacks(timeoutTask);
                        if(updateVitalData(currData)){

                            if(listener != null)
                                listener.notifyInfo(this, vitalData);
                            // A power-off reading starts SmOffTask, which sends the acknowledgment
                            // and then reports a disconnect with removeTracker true.
                            if(vitalData.isPowerOff()){
                                // TODO: need time delay
                                // user press oximeter power button to call disconnect()
                                runCommandTask(new SmOffTask());
                            }
                        }
                    }
                } break;
                case offType:{
                    // version response
                    if(length == 3) {
                        if (commandState == CommandType.GET_VERSION)
                            commandState = CommandType.NONE;
                        if (currData[3] >= '0') {
                            version = String.format(Locale.getDefault(), "%d.%d.%d",
                                    (currData[3] - '0'), (currData[4] - '0'), (currData[5] - '0'));
                        } else {
                            version = String.format(Locale.getDefault(), "%d.%d.%d",
                                    currData[3], currData[4], currData[5]);
                        }
                    }
                } break;
                case rawType:{

                    // A one-byte success reply clears a pending GET_RAW; any other raw packet is
                    // ignored.
                    if(length != 1) return;
                    if(response == 0 && commandState == CommandType.GET_RAW) {
                        commandState = CommandType.NONE;
                    } else
                        return;
                } break;
                default: break;
            }
        }
    }
    //endregion

    //region Update data
    private boolean updateAlarmLimit(byte[] data){
        // The parser is told whether the unit is a GA1001; a null result keeps the previous limit
        // and returns false.
        OximeterAlarmLimit limit = OximeterAlarmLimit.getAlarmLimit(data, (smType == CommonValues.SM_TYPE.GA1001));
        if(limit != null){
            alarmLimit = limit;
            return true;
        }
        return false;
    }
    private boolean updateVitalData(byte[] data){
        // Returns whatever setVitalData reports, so only accepted readings reach the listener.
        if (vitalData.setVitalData(data)){
            return true;
        }
        return false;
    }

    //endregion

    //region Get data
    public void getInfo(){
        // Only GA1001 units get the info request; for other types the call does nothing.
        if(smType == CommonValues.SM_TYPE.GA1001) {
            runCommandTask(new InfoTask());
        }
    }
    public void getInfoOnce(){
        // Writes once on the caller's thread, with no retry and no wait for a reply.
        sendCommand(CommandType.GET_INFO_ONCE);
    }
    public void getInfoStop(){
        if(smType == CommonValues.SM_TYPE.GA1001) {
            runCommandTask(new InfoStopTask());
        }
    }
    public OximeterAlarmLimit getAlarmLimit(){
        // Null until a limit reply parses or setAlarmLimit is called.
        return alarmLimit;
    }
    public String getVersion(){return version;}
    public OximeterData getCurrentData(){
        // Returns the live object that later readings keep updating.
        return vitalData;
    }
    public void setDeviceListener(AUOximeterDeviceListener listener){
        this.listener = listener;
    }
    public void setAlarmLimit(OximeterAlarmLimit limit){
        // The limit is stored first because sendCommand reads alarmLimit when it builds the write.
        alarmLimit = limit;
        runCommandTask(new AlarmWriteTask());
    }
    //endregion

    //region Stop device
    @Override
    protected void stopCommandTask(){
        super.stopCommandTask();
        // Clearing the state also ends every loop that polls commandState.
        commandState = CommandType.NONE;
    }
    @Override
    public void stop(){
        // Tasks and the watchdog are cancelled before the connection closes, so no queued write or
        // timeout runs against a closed handle.
        super.stop();
        stopCommandTask();
        mHandler.removeCallbacks(timeoutTask);
        if(mBluetoothGatt == null) return;
        try {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }catch (NullPointerException ignored){}
        mDevice = null;
        mWriteCharacteristic    = null;
        mNotifyCharacteristic   = null;
        // With the listener cleared, callbacks that arrive after stop report nothing.
        listener                = null;
    }
    //endregion

    //region Background tasks
    private class SmOffTask extends AsyncTask{

        private volatile boolean running = true;
        private volatile int count = 0;

        @Override
        protected Object doInBackground(Object[] params) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        // sendCommand returns true on a successful write or when there is nothing
                        // to write to, so either ends the 2 second retry loop.
                        if(sendCommand(CommandType.SM_OFF_ACK)) break;
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The listener is copied to a local first because stop() may clear the field
                    // between the null check and the call.
                    AUOximeterDeviceListener currentListener = listener;
                    if(currentListener != null)
                        currentListener.didSMDisconnect(AUOximeterDevice.this, true);
                }
            }).start();

            return null;
        }

        @Override
        protected void onCancelled() {
            running = false;
        }
    }
    /**
     * Writes the limit every 2 seconds until the acknowledgment moves the state to GET, then reads
     * once per pass; a parsed limit reply sets NONE and the loop ends, while a bad reply returns
     * to SET.
     */
    private class AlarmWriteTask extends AsyncTask{

        private volatile boolean running = true;
        private volatile int count = 0;

        @Override
        protected Object doInBackground(Object[] params) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Set before the loop so the first condition check holds; a successful write
                    // of SET also keeps the state at SET.
                    commandState = CommandType.SET_OXI_ALARM_LIMITS;
                    try {
                        while (running && (commandState == CommandType.SET_OXI_ALARM_LIMITS || commandState == CommandType.GET_OXI_ALARM_LIMITS)) {
                            Log.i(TAG, "[A] sending ALARM_WRITE ...");
                            while (running && commandState == CommandType.SET_OXI_ALARM_LIMITS) {
                                sendCommand(CommandType.SET_OXI_ALARM_LIMITS);
                                Thread.sleep(2000);
                            }
                            if (running && commandState == CommandType.GET_OXI_ALARM_LIMITS) {
                                sendCommand(CommandType.GET_OXI_ALARM_LIMITS);
                                Thread.sleep(2000);
                            }
                        }
                        Log.i(TAG, "[A] ALARM_GET ...");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            return null;
        }

        @Override
        protected void onCancelled() {
            running = false;
        }
    }
    /**
     * Runs in doInBackground itself: it requests info until acknowledged or given up, then
     * requests the version, then reports the connection.
     */
    private class ConnectTask extends AsyncTask{

        private volatile boolean running = true;
        private volatile int count = 0; // gives up after 5 attempts

        @Override
        protected Object doInBackground(Object[] params) {
            count = 0;
            running = true;
            // Set before the loop so the first pass sends; a successful write sets the same value
            // again.
            commandState = CommandType.GET_OXI_INFO;
            try {
                while (running && commandState == CommandType.GET_OXI_INFO) {
                    sendCommand(CommandType.GET_OXI_INFO);
                    count++;
                    // The sixth send makes count 6, which reports a disconnect and clears running,
                    // so the version loop and didSMConnect are skipped.
                    if(count > 5){
                        running = false;
                        if(listener != null)
                            listener.didSMDisconnect(AUOximeterDevice.this, false);
                    }

                    Thread.sleep(2000);
                }

                // The version loop keeps the shared count, so it only gets the attempts left from
                // the info loop. didSMConnect is called whether or not a version arrived, but not
                // after the info request gave up.
                commandState = CommandType.GET_VERSION;
                while(running && commandState == CommandType.GET_VERSION){
                    // If info is acknowledged after two sends, count is 2, so the version request
                    // goes out at counts 3, 4 and 5 and the loop breaks at 6.
                    count++;
                    if(count > 5){
                        break;
                    }
                    Log.i(TAG, "[A] sending GET_VERSION ...");
                    sendCommand(CommandType.GET_VERSION);

                    Thread.sleep(2000);
                }
                if(running && listener != null){
                    listener.didSMConnect(AUOximeterDevice.this, getMacAddress());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            running = false;
        }
    }
    /**
     * The loop checks only the counter, so it always sends three info requests 2 seconds apart,
     * whatever replies arrive or whether it is cancelled.
     */
    private class InfoTask extends AsyncTask{

        private volatile boolean running = true;
        private volatile int count = 0;

        @Override
        protected Object doInBackground(Object[] params) {
            count = 0;
            running = true;
            commandState = CommandType.GET_OXI_INFO;
            try {
                while (count < 3) {
                    sendCommand(CommandType.GET_OXI_INFO);
                    Thread.sleep(2000);
                    count++;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            running = false;
        }
    }
    private class InfoStopTask extends AsyncTask{

        private volatile boolean running = true;
        private volatile int count = 0;

        @Override
        protected Object doInBackground(Object[] params) {
            count = 0;
            running = true;
            // Starts at GET_OXI_INFO, but each successful stop write replaces it with
            // GET_OXI_INFO_STOP; the stop request is still sent exactly three times.
            commandState = CommandType.GET_OXI_INFO;
            try {
                while (count < 3) {
                    sendCommand(CommandType.GET_OXI_INFO_STOP);
                    Thread.sleep(2000);
                    count++;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            running = false;
        }
    }
    /**
     * Sends the version request up to five times, 2 seconds apart, until the reply clears
     * GET_VERSION.
     */
    private class VersionTask extends AsyncTask{

        private volatile boolean running = true;
        private volatile int count = 0; // gives up after 5 attempts

        @Override
        protected Object doInBackground(Object[] params) {
            count = 0;
            running = true;
            try {
                commandState = CommandType.GET_VERSION;
                while (running && commandState == CommandType.GET_VERSION) {
                    count++;
                    if (count > 5) {
                        break;
                    }
                    sendCommand(CommandType.GET_VERSION);
                    Thread.sleep(2000);
                }
                // didSMConnect is called whether the loop ended by reply, by giving up, or by
                // cancellation; only an interruption skips it.
                if(listener != null){
                    listener.didSMConnect(AUOximeterDevice.this, getMacAddress());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            running = false;
        }
    }
    //endregion
}
