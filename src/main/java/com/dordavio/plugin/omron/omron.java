/*
 * Bridges a Cordova JavaScript front end to Bluetooth health devices: it scans for blood pressure
 * monitors, weight scales and body composition monitors, pairs with one, and reads its latest
 * measurement. execute dispatches the JavaScript actions. Bond queries and PIN registration answer
 * at once, while start_scan and start_Register_and_getData store their callback, which the
 * listener methods then reuse for progress messages and the final session result. The scan and
 * session controllers are created on first need and get this instance as their listener. PINs
 * registered per address feed each session's pairing config, and the last reported reading is kept
 * across sessions so an unchanged record is reported as nodata.
 */
package com.dordavio.plugin.omron;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.dordavio.plugin.omron.controller.BluetoothPowerController;
import com.dordavio.plugin.omron.controller.ScanController;
import com.dordavio.plugin.omron.controller.SessionController;
import com.dordavio.plugin.omron.model.entity.DiscoveredDevice;
import com.dordavio.plugin.omron.model.entity.HistoryData;
import com.dordavio.plugin.omron.model.entity.SessionData;
import com.dordavio.plugin.omron.model.enumerate.Protocol;
import com.dordavio.plugin.omron.model.enumerate.ResultType;
import com.dordavio.plugin.omron.model.system.ExportResultFileManager;
import com.dordavio.plugin.omron.model.system.HistoryManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jk.cordova.plugin.kiosk.KioskActivity;

import jp.co.dorvaren.androidcorebluetooth.AndroidPeripheral;
import jp.co.dorvaren.androidcorebluetooth.CBConfig;
import jp.co.dorvaren.ble.OHQDeviceManager;
import jp.co.dorvaren.ble.enumerate.OHQCompletionReason;
import jp.co.dorvaren.ble.enumerate.OHQConnectionState;
import jp.co.dorvaren.ble.enumerate.OHQDetailedState;
import jp.co.dorvaren.ble.enumerate.OHQDeviceCategory;
import jp.co.dorvaren.ble.enumerate.OHQMeasurementRecordKey;
import jp.co.dorvaren.ble.enumerate.OHQSessionOptionKey;
import jp.co.dorvaren.utility.Handler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the listener for the Bluetooth power, scan and session controllers and as
 * the device manager's debug monitor, so all their events arrive on the overridden methods below.
 */
public class omron extends CordovaPlugin implements BluetoothPowerController.Listener, ScanController.Listener, SessionController.Listener, OHQDeviceManager.DebugMonitor {
    /**
     * Action names matched against the action string passed to execute; anything else makes
     * execute return false.
     */
    private final String init_scan_controller = "init_scan_controller";
    private final String start_scan = "start_scan";
    private final String stop_scan = "stop_scan";
    private final String start_Register_and_getData = "start_Register_and_getData";
    private final String stop_Register_and_getData = "stop_Register_and_getData";
    private final String set_kiosk_is_omron_running = "set_kiosk_is_omron_running";
    private final String get_bonded_devices = "get_bonded_devices";
    private final String is_device_bonded = "is_device_bonded";
    private final String init_pin = "init_pin";
    private final String TAG = "OMRON";

    private Set<BluetoothDevice> paired_devices;
    private BluetoothAdapter btAdapter;
    Looper looper;
    /**
     * Put into the session options under ConnectionWaitTimeKey on every
     * start_Register_and_getData.
     */
    private static final long CONNECTION_WAIT_TIME = 30000;
    private Handler mHandler;
    private ScanController mScanController;
    private SessionController mSessionController;
    /**
     * Null until start_scan or start_Register_and_getData runs. Every listener method that reports
     * to JavaScript dereferences it.
     */
    private CallbackContext mCallBack;
    private static final int CONSENT_CODE_OHQ = 526;
    private static final int CONSENT_CODE_UNREGISTERED_USER = 0;
    private static final int USER_INDEX_UNREGISTERED_USER = 255;
    private HistoryData mHistoryData = new HistoryData();
    /**
     * Shared across sessions and never cleared; each session start overwrites the same two entries
     * before handing the map to startSession.
     */
    private Map<OHQSessionOptionKey, Object> mOption = new HashMap<>();
    /**
     * Maps a device address to its PIN string. init_pin merges keys into it, so a repeated address
     * replaces the earlier PIN.
     */
    private JSONObject pin_mac_pair = new JSONObject();
    /**
     * Values of the last record reported as success, compared as strings in onSessionComplete. All
     * five start empty, so a record lacking every one of these keys compares equal on the first
     * session and is reported as nodata.
     */
    private String LastDiastolicKey = "";
    private String LastSystolicKey = "";
    private String LastTimeStampKey = "";
    private String LastPulseRateKey = "";
    private String LastMeanArterialPressureKey = "";

    public omron() {

    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Each init is wrapped on its own so that a failure in one still lets the next run;
        // exceptions are dropped silently.
        try {
            HistoryManager.init(cordova.getActivity().getApplicationContext());
        } catch (Exception e) {
        }
        try {
            ExportResultFileManager.init(cordova.getActivity().getApplicationContext());
        } catch (Exception e) {
        }
        try {
            OHQDeviceManager.init(cordova.getActivity().getApplicationContext());
        } catch (Exception e) {
        }

        // Background thread whose looper backs mHandler, which getHandler exposes.
        HandlerThread baseHandlerThread = new HandlerThread(getClass().getSimpleName());
        baseHandlerThread.start();
        this.looper = baseHandlerThread.getLooper();
        this.mHandler = new Handler(this.looper);
        // Safe to repeat, since start_all_controller only builds controllers that are still null;
        // execute calls it again before most actions.
        start_all_controller();
        // May be null on hardware without Bluetooth. is_bluetooth_enabled treats null as disabled.
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // These three actions reply on their own callback and return before start_all_controller,
        // so they work even before any scan or session has begun.
        if (action.equals(get_bonded_devices)) {
            JSONObject pared_devices = getBondedDevices();
            callbackContext.success(pared_devices);
            return true;
        } else if (action.equals(is_device_bonded)) {
            final String mac_address = args.getString(0);
            if (!is_bluetooth_enabled()) {
                callbackContext.success("bluetooth_not_enable");
            } else {
                boolean state = isDeviceBonded(mac_address);
                callbackContext.success(Boolean.toString(state));
            }
            return true;
        } else if (action.equals(init_pin)) {
            JSONObject param = args.getJSONObject(0);
            Iterator<String> iterator = param.keys();
            Log.d("OMRON", Boolean.toString(iterator.hasNext()));
            while (iterator.hasNext()) {
                String key = iterator.next();
                pin_mac_pair.put(key, param.get(key));
            }
            callbackContext.success("success");
            return true;
        }

        // Only start_scan and start_Register_and_getData replace the stored callback. All listener
        // events (scan results, bond and connection states, session results) go to whichever of
        // these two was called last; the other actions below answer on their own callback.
        if (action.equals(start_scan) || action.equals(start_Register_and_getData)) {
            this.mCallBack = callbackContext;
        }
        // Runs before every remaining action so the controller fields are non-null below.
        start_all_controller();

        if (action.equals(init_scan_controller)) {
            callbackContext.success("success");
            return true;
        } else if (action.equals(start_scan)) {
            // Only the three exact strings select a category; any other string, including a
            // different letter case, scans with Unknown.
            String category = args.getString(0);
            OHQDeviceCategory value = OHQDeviceCategory.Unknown;
            if (category.equals("BloodPressureMonitor")) {
                value = OHQDeviceCategory.BloodPressureMonitor;
            } else if (category.equals("WeightScale")) {
                value = OHQDeviceCategory.WeightScale;
            } else if (category.equals("BodyCompositionMonitor")) {
                value = OHQDeviceCategory.BodyCompositionMonitor;
            } else {
                value = OHQDeviceCategory.Unknown;
            }

            // The filter is set before startScan so it is in place when scanning begins.
            this.mScanController.setFilteringDeviceCategory(value);
            this.mScanController.startScan();
            Log.d("OMRON", "Start Scan");
            // keepCallback keeps the JavaScript callback open, so the later onScan and state
            // messages can reuse it after this first "success".
            PluginResult result = new PluginResult(PluginResult.Status.OK, "success");
            result.setKeepCallback(true);
            this.mCallBack.sendPluginResult(result);
            return true;
        } else if (action.equals(stop_scan)) {
            if (this.mScanController != null) {
                this.mScanController.stopScan();
            }
            Log.d("OMRON", "Stop Scan");
            callbackContext.success("success");
            return true;
        } else if (action.equals(start_Register_and_getData)) {
            // Raises the KioskActivity flag before the session starts. Nothing in this class
            // lowers it again except set_kiosk_is_omron_running with a value other than "true".
            setKioskIsOmronRunning(true);
            String mac_address = args.getString(0);
            // Asks the session to read stored measurement records, which onSessionComplete later
            // expects in getMeasurementRecords.
            mOption.put(OHQSessionOptionKey.ReadMeasurementRecordsKey, true);

            mOption.put(OHQSessionOptionKey.ConnectionWaitTimeKey, CONNECTION_WAIT_TIME);

            // Default PIN unless one was registered for this address via init_pin
            String pin_code = "000000";
            // has() guards the lookup; if getString still throws, the default PIN stays in use.
            try {
                if (pin_mac_pair.has(mac_address)) {
                    pin_code = pin_mac_pair.getString(mac_address);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Config keys are the CBConfig.Key enum names, with the PIN stored as a String and the
            // three switches as Booleans.
            Bundle bundle = new Bundle();
            bundle.putSerializable(CBConfig.Key.PinCode.name(), pin_code);
            bundle.putSerializable(CBConfig.Key.AssistPairingDialogEnabled.name(), false);
            bundle.putSerializable(CBConfig.Key.AutoPairingEnabled.name(), true);
            bundle.putSerializable(CBConfig.Key.AutoEnterThePinCodeEnabled.name(), true);
            // The config must be set before startSession so this session uses this PIN and these
            // pairing switches.
            this.mSessionController.setConfig(bundle);
            this.mSessionController.startSession(mac_address, mOption);

            // Kept open so that GattConnecting, bond state changes and the final session result
            // can follow on the same callback.
            PluginResult result = new PluginResult(PluginResult.Status.OK, "success");
            result.setKeepCallback(true);
            this.mCallBack.sendPluginResult(result);
            return true;
        } else if (action.equals(stop_Register_and_getData)) {
            if (this.mScanController != null) {
                this.mScanController.stopScan();
            }
            if (mSessionController != null) {
                mSessionController.cancel();
            }
            callbackContext.success("success");
            return true;
        } else if (action.equals(set_kiosk_is_omron_running)) {
            String is_omron_running = args.getString(0);
            if ("true".equals(is_omron_running)) {
                setKioskIsOmronRunning(true);
            } else {
                setKioskIsOmronRunning(false);
            }
            Log.d("OMRON", set_kiosk_is_omron_running + is_omron_running);
            callbackContext.success("success");
            return true;
        }

        // Returning false tells Cordova the action is unknown.
        return false;
    }

    /**
     * Builds each controller only once. This instance is its listener, and SessionController
     * receives this for both of its constructor arguments.
     */
    private void start_all_controller() {
        if (this.mScanController == null) {
            this.mScanController = new ScanController(this);
        }
        if (this.mSessionController == null) {
            this.mSessionController = new SessionController(this, this);
        }
    }

    private void stop_all_controller() {
        if (this.mScanController != null) {
            this.mScanController.stopScan();
        }
        if (this.mScanController != null) {
            this.mScanController.stopScan();
        }
    }

    /**
     * Writes a static field on KioskActivity, so the flag is shared with that class rather than
     * kept per plugin instance.
     */
    private void setKioskIsOmronRunning(boolean isRunning) {
        KioskActivity.is_omron = isRunning;
    }

    @Override
    public void onBluetoothStateChanged(boolean enabled) {
        if (enabled) {
            Log.d("OMRON", "藍芽開啦");
        } else {
            Log.d("OMRON", "藍芽關啦");
        }
    }

    @Override
    public void onScan(List<DiscoveredDevice> discoveredDevices) {
        try {
            JSONObject send_data = new JSONObject();
            if (discoveredDevices.size() > 0) {
                for (DiscoveredDevice discoveredDevice : discoveredDevices) {
                    send_data.put("getAddress", discoveredDevice.getAddress());
                    send_data.put("getCompleteLocalName", discoveredDevice.getCompleteLocalName());
                    send_data.put("getLocalName", discoveredDevice.getLocalName());
                    send_data.put("getModelName", discoveredDevice.getModelName());
                    send_data.put("getEachUserData", discoveredDevice.getEachUserData());
                    send_data.put("getRssi", Integer.toString(discoveredDevice.getRssi()));
                    send_data.put("getDeviceCategory", discoveredDevice.getDeviceCategory().toString());
                    send_data.put("getStatus", "success");

                    Log.d("OMRON", "getAddress " + discoveredDevice.getAddress());
                    Log.d("OMRON", "getCompleteLocalName " + discoveredDevice.getCompleteLocalName());
                    Log.d("OMRON", "getLocalName " + discoveredDevice.getLocalName());
                    Log.d("OMRON", "getModelName " + discoveredDevice.getModelName());
                    Log.d("OMRON", "getEachUserData " + discoveredDevice.getEachUserData());
                    Log.d("OMRON", "getRssi " + Integer.toString(discoveredDevice.getRssi()));
                    Log.d("OMRON", "getDeviceCategory " + discoveredDevice.getDeviceCategory().toString());
                }
                Log.d("OMRON", "onScan has data");
                PluginResult result = new PluginResult(PluginResult.Status.OK, send_data);
                result.setKeepCallback(true);
                this.mCallBack.sendPluginResult(result);
            } else {
                send_data.put("gstStatus", "nodata");
                Log.d("OMRON", "onScan no data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScanCompletion(OHQCompletionReason completionReason) {
        // Scan completion is only logged; JavaScript is not told that scanning stopped.
        Log.d("OMRON", "onScanCompletion " + completionReason.toString());
    }

    @Override
    public void onConnectionStateChanged(OHQConnectionState connectionState) {
        if (OHQConnectionState.Connected == connectionState) {
            Log.d("OMRON", "onConnectionStateChanged " + OHQConnectionState.Connected);
        }
        Log.d("OMRON", "onScan onConnectionStateChanged");
    }

    @Override
    public void onSessionComplete(SessionData sessionData) {
        JSONObject send_data = new JSONObject();
        try {
            if (OHQCompletionReason.Canceled == sessionData.getCompletionReason()) {
                return;
            } else {
                send_data.put("modelName", sessionData.getModelName());
                send_data.put("batteryLevel", sessionData.getBatteryLevel());
                send_data.put("DiastolicKey", sessionData.getBatteryLevel());

                if (sessionData.getMeasurementRecords() != null && sessionData.getMeasurementRecords().size() > 0) {
                    // The list's last element is taken as the record to report; earlier records
                    // are not sent.
                    Map<OHQMeasurementRecordKey, Object> measurementRecord = sessionData.getMeasurementRecords().get(sessionData.getMeasurementRecords().size() - 1);
                    for (Map.Entry entry : measurementRecord.entrySet()) {
                        // The status key is left out; every other key is copied under its enum
                        // name with its value unchanged.
                        if (!((OHQMeasurementRecordKey) entry.getKey()).equals(OHQMeasurementRecordKey.BloodPressureMeasurementStatusKey)) {
                            System.out.println(entry.getKey() + ":" + entry.getValue());
                            send_data.put(((OHQMeasurementRecordKey) entry.getKey()).name(), entry.getValue());
                        }
                    }
                    // A latest record identical to the previous one is reported as nodata
                    if (send_data.optString("DiastolicKey").equals(this.LastDiastolicKey) &&
                            send_data.optString("SystolicKey").equals(this.LastSystolicKey) &&
                            send_data.optString("TimeStampKey").equals(this.LastTimeStampKey) &&
                            send_data.optString("PulseRateKey").equals(this.LastPulseRateKey) &&
                            send_data.optString("MeanArterialPressureKey").equals(this.LastMeanArterialPressureKey)){
                        // Example: if the last success carried systolic 120, diastolic 80 and the
                        // same timestamp, pulse and mean pressure, the same record read again
                        // yields nodata. A change in any one of the five yields success and
                        // replaces the stored values.
                        send_data.put("status", "nodata");
                    }else{
                        this.LastDiastolicKey=send_data.optString("DiastolicKey");
                        this.LastSystolicKey=send_data.optString("SystolicKey");
                        this.LastTimeStampKey=send_data.optString("TimeStampKey");
                        this.LastPulseRateKey=send_data.optString("PulseRateKey");
                        this.LastMeanArterialPressureKey=send_data.optString("MeanArterialPressureKey");

                        send_data.put("status", "success");
                    }
                    this.mCallBack.success(send_data);
                } else {
                    // With no records, the completion reason's name picks the status:
                    // FailedToConnect and ConnectionTimedOut pass through by name, and every other
                    // reason becomes nodata.
                    if (sessionData.getCompletionReason().toString().equals("FailedToConnect")) {
                        send_data.put("status", "FailedToConnect");
                        this.mCallBack.success(send_data);
                    } else if (sessionData.getCompletionReason().toString().equals("ConnectionTimedOut")) {
                        send_data.put("status", "ConnectionTimedOut");
                        this.mCallBack.success(send_data);
                    } else {
                        send_data.put("status", "nodata");
                        this.mCallBack.success(send_data);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logged after the reply, so the log line follows any message already sent to JavaScript.
        Log.d("OMRON", "onSessionComplete => " + sessionData.getCompletionReason());
    }

    /**
     * Checks run in order, and the first failing one returns Failure: the session must end as
     * Disconnected; the OmronExtension protocol needs a user index; battery level, current time
     * and option map must be present. When both user data and database-change-increment options
     * were requested and a user index exists, the increment must also be present.
     */
    private ResultType validateSessionWithData(Protocol protocol, final SessionData sessionData) {
        if (OHQCompletionReason.Disconnected != sessionData.getCompletionReason()) {
            Log.d("OMRON", "OHQCompletionReason.Disconnected != sessionData.getCompletionReason() " + sessionData.getCompletionReason());
            return ResultType.Failure;
        }

        if (Protocol.OmronExtension == protocol && null == sessionData.getUserIndex()) {
            Log.d("OMRON", "Protocol.OmronExtension == protocol && null == sessionData.getUserIndex()");
            return ResultType.Failure;
        }

        if (null == sessionData.getBatteryLevel()) {
            Log.d("OMRON", "null == sessionData.getBatteryLevel()");
            return ResultType.Failure;
        }

        if (null == sessionData.getCurrentTime()) {
            Log.d("OMRON", "null == sessionData.getCurrentTime()");
            return ResultType.Failure;
        }

        Map<OHQSessionOptionKey, Object> option = sessionData.getOption();
        if (null == option) {
            Log.d("OMRON", "null == option");
            return ResultType.Failure;
        }

        if (option.containsKey(OHQSessionOptionKey.UserDataKey) && option.containsKey(OHQSessionOptionKey.DatabaseChangeIncrementValueKey) &&
                null != sessionData.getUserIndex() && null == sessionData.getDatabaseChangeIncrement()) {
            Log.d("OMRON", "null != sessionData.getUserIndex() && null == sessionData.getDatabaseChangeIncrement()");
            return ResultType.Failure;
        }

        return ResultType.Success;
    }

    @Override
    public void onDetailedStateChanged(OHQDetailedState detailedState) {
        if (OHQDetailedState.GattConnecting == detailedState) {
            JSONObject send_data = new JSONObject();
            try {
                send_data.put("status", "GattConnecting");
                PluginResult result = new PluginResult(PluginResult.Status.OK, send_data);
                result.setKeepCallback(true);
                this.mCallBack.sendPluginResult(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("OMRON", "onDetailedStateChanged " + detailedState);
    }

    @Override
    public void onPairingRequest() {
        Log.d("OMRON", "onPairingRequest");
    }

    @Override
    public void onGattConnectionStateChanged(AndroidPeripheral.GattConnectionState state) {
        Log.d("OMRON", "onGattConnectionStateChanged");
    }

    @Override
    public void onAclConnectionStateChanged(AndroidPeripheral.AclConnectionState state) {
        Log.d("OMRON", "onAclConnectionStateChanged");
    }

    @Override
    public void onBondStateChanged(AndroidPeripheral.BondState bondState) {
        JSONObject send_data = new JSONObject();
        try {
            send_data.put("status", bondState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, send_data);
        result.setKeepCallback(true);
        this.mCallBack.sendPluginResult(result);
        Log.d("OMRON", "onBondStateChanged " + bondState);
    }

    protected Handler getHandler() {
        return mHandler;
    }

    /**
     * Each bonded device is stored under the string of its hashCode, with its address as the
     * value, plus "status" set to "success" or "nodata". Any exception leaves the object as built
     * so far.
     */
    private JSONObject getBondedDevices() {
        JSONObject send_data = new JSONObject();
        try {
            paired_devices = btAdapter.getBondedDevices();
            if (paired_devices.size() > 0) {
                for (BluetoothDevice bt : paired_devices) {
                    send_data.put(Integer.toString(bt.hashCode()), bt.getAddress());
                }
                send_data.put("status", "success");
            } else {
                send_data.put("status", "nodata");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return send_data;
    }

    /**
     * Linear search over the bonded set using an exact, case-sensitive string match, so the caller
     * must pass the address in the same form getAddress returns.
     */
    private boolean isDeviceBonded(String mac_address) {
        paired_devices = btAdapter.getBondedDevices();
        if (paired_devices.size() > 0) {
            for (BluetoothDevice device : paired_devices) {
                if (device.getAddress().equals(mac_address)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a missing adapter or STATE_OFF gives false, so the turning-on and turning-off states
     * count as enabled. In the STATE_OFF case it also launches the enable request as a side
     * effect.
     */
    private boolean is_bluetooth_enabled() {
        Boolean flag = true;
        if (this.btAdapter == null) {
            flag = false;
        } else {
            if (this.btAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                flag = false;
                ACTION_BLUETOOTH_SETTINGS();
            }
        }

        return flag;
    }

    /**
     * Starts the system dialog that asks the user to enable Bluetooth, without waiting for a
     * result. The caller has already returned false, so it must call again once the user has
     * turned Bluetooth on.
     */
    public void ACTION_BLUETOOTH_SETTINGS() {
        Intent intent = new Intent();
        intent.setAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        cordova.getActivity().startActivity(intent);
    }

}
