/*
 * Cordova plugin that watches Wi-Fi and Bluetooth from background threads and sends the user to
 * system settings screens for location, installs from unknown sources and writing system settings.
 * The WIFI and BLUETOOTH actions start or stop a polling thread that opens the matching settings
 * screen when the link stays down. The IS_* actions answer "true" or "false" at once. The set_*
 * actions open a settings screen with startActivityForResult; onActivityResult then checks the
 * state again and reopens the screen while it is still off, if "required" was passed. Flags on
 * KioskActivity are set around these screens, and set_UNKNOWN_APP_SOURCES answers through a stored
 * callback.
 */
package com.dordavio.plugin.wireless_detect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

import jk.cordova.plugin.kiosk.KioskActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class for cordova interface
 */

public class wireless_detect extends CordovaPlugin {
    private static final String TAG = "WIRELESS_DETECT";
    private final String BLUETOOTH = "BLUETOOTH";
    BluetoothAdapter mBluetoothAdapter;
    private final String WIFI = "WIFI";
    ConnectivityManager cm;
    private final String IS_LOCATION_ENABLED = "IS_LOCATION_ENABLED";
    private final String set_Location_Service = "set_Location_Service";
    /**
     * Request codes 2, 3 and 4 let onActivityResult tell the three settings screens apart; any
     * other code goes to the base class.
     */
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;
    private Context mContext;
    /**
     * Fixed package URI passed to the write-settings and unknown-sources screens, so they open on
     * that package's own page.
     */
    private final Uri packageURI = Uri.parse("package:tw.gov.ntpc.imc.icare");
    private final String IS_UNKNOWN_APP_SOURCES_ENABLED = "IS_UNKNOWN_APP_SOURCES_ENABLED";
    private final String set_UNKNOWN_APP_SOURCES = "set_UNKNOWN_APP_SOURCES";
    private static final int REQUEST_CODE_UNKNOWN_APP_SOURCES = 3;
    private final String IS_WRITE_SETTINGS_ENABLED = "IS_WRITE_SETTINGS_ENABLED";
    private final String set_WRITE_SETTINGS = "set_WRITE_SETTINGS";
    private static final int REQUEST_CODE_WRITE_SETTINGS = 4;
    NetworkInfo netInfo;
    /**
     * Set from the "required" argument of each set_* action; when true, onActivityResult reopens
     * the screen until the setting is on.
     */
    private boolean is_require_location = false, is_require_unknow_app = false, is_require_write_setting = false;
    /**
     * Wait in milliseconds before checking a lost link a second time; after that the threads pause
     * a further 60 s per cycle.
     */
    Integer WIFI_BT_RESTART_MSECOND = 15000;
    Thread_wifi Thread_WF;
    Thread_bluetooth Thread_BT;
    /**
     * Callback of the latest set_UNKNOWN_APP_SOURCES call; onActivityResult later answers it with
     * "YES" or "NO".
     */
    CallbackContext callbackC;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // getAdapter() returns null on a device without Bluetooth, which Thread_bluetooth checks
        // for.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        cm = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        mContext = cordova.getActivity().getApplication();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(BLUETOOTH)) {
            String message = args.getString(0);
            this.BLUETOOTH_DETECT(message, callbackContext);
            return true;
        } else if (action.equals(WIFI)) {
            String message = args.getString(0);
            this.WIFI_DETECT(message, callbackContext);
            return true;
        } else if (action.equals(IS_LOCATION_ENABLED)) {
            // Answers "false" only when location is off and a location settings screen exists;
            // with no such screen it answers "true" even if location is off.
            boolean locationEnabled = isLocationEnable(mContext);
            boolean hasLocationSettings = is_activity_exist(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            if ((!locationEnabled) && (hasLocationSettings))
                callbackContext.success("false");
            else
                callbackContext.success("true");
            return true;
        } else if (action.equals(set_Location_Service)) {
            String message = args.getString(0);
            // Any argument other than "required" clears the flag; when location is already on, no
            // screen opens.
            is_require_location = false;
            if (message.equals("required"))
                is_require_location = true;
            if (!isLocationEnable(mContext))
                setLocationService();
            return true;
        } else if (action.equals(IS_UNKNOWN_APP_SOURCES_ENABLED)) {
            boolean unknownAppEnabled = isUnknowAppEnable(mContext);
            if (unknownAppEnabled)
                callbackContext.success("true");
            else
                callbackContext.success("false");
            return true;
        } else if (action.equals(set_UNKNOWN_APP_SOURCES)) {
            // Stored because the answer comes later from onActivityResult; a second call made
            // before then replaces it.
            this.callbackC = callbackContext;
            String message = args.getString(0);
            is_require_unknow_app = false;
            if (message.equals("required"))
                is_require_unknow_app = true;

            // When installs are already allowed, nothing opens and callbackC gets "YES" at once.
            if (!isUnknowAppEnable(mContext))
                setUnknowApp();
            else
                callbackC.success("YES");
            return true;
        } else if (action.equals(IS_WRITE_SETTINGS_ENABLED)) {
            if (isWriteSettingsEnable(mContext))
                callbackContext.success("true");
            else
                callbackContext.success("false");
            return true;
        } else if (action.equals(set_WRITE_SETTINGS)) {
            // Same pattern as set_Location_Service, with the follow-up handled under
            // REQUEST_CODE_WRITE_SETTINGS.
            String message = args.getString(0);
            is_require_write_setting = false;
            if (message.equals("required"))
                is_require_write_setting = true;
            if (!isWriteSettingsEnable(mContext))
                setWriteSettings();
            return true;
        }
        return false;
    }

    /**
     * Any non-empty argument first interrupts the running thread, so "open" restarts watching and
     * any other value only stops it. Only a null or empty argument answers the callback, with an
     * error.
     */
    private void BLUETOOTH_DETECT(String args, CallbackContext callbackContext) {

        if (args != null && args.length() > 0) {
            if (Thread_BT != null) {
                Thread_BT.interrupt();
                Thread_BT = null;
            }
            if (args.equals("open")) {
                Thread_BT = new Thread_bluetooth();
                Thread_BT.start();

            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * With FLAG_ACTIVITY_SINGLE_TOP the screen is not launched again if it is already at the top
     * of the history stack.
     */
    public void ACTION_BLUETOOTH_SETTINGS() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        cordova.getActivity().startActivity(intent);
    }

    private void WIFI_DETECT(String args, CallbackContext callbackContext) {

        if (args != null && args.length() > 0) {
            if (Thread_WF != null) {
                Thread_WF.interrupt();
                Thread_WF = null;
            }
            if (args.equals("open")) {
                Thread_WF = new Thread_wifi();
                Thread_WF.start();
            }
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    /**
     * Each cycle, if no network is connected it waits 15 s and checks again, opening the Wi-Fi
     * picker if the network is still down, then it sleeps 60 s. While the link stays down the
     * picker opens about every 75 s.
     */
    public class Thread_wifi extends Thread {

        public void run() {

            while (!isInterrupted()) {
                try {
                    netInfo = cm.getActiveNetworkInfo();
                    if (netInfo == null || !netInfo.isConnected()) {
                        sleep(WIFI_BT_RESTART_MSECOND);
                        netInfo = cm.getActiveNetworkInfo();
                        if (netInfo == null || !netInfo.isConnected()) {
                            ACTION_WIFI_SETTINGS();
                        }
                    }
                    System.out.println("每分鐘偵測WIFI");

                    sleep(1000 * 60 * 1);
                } catch (Exception e) {

                    // sleep clears the interrupt flag when it throws, so the flag is set again
                    // here to end the loop; any other exception ends the loop the same way.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }
        }

    }

    public class Thread_bluetooth extends Thread {

        public void run() {

            while (!isInterrupted()) {
                try {
                    // A device without Bluetooth has no adapter: there is nothing to watch.
                    if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                        sleep(WIFI_BT_RESTART_MSECOND);
                        // Only the adapter state is read again after the wait; any state other
                        // than STATE_OFF counts as no longer off.
                        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                            ACTION_BLUETOOTH_SETTINGS();

                        }
                    }
                    System.out.println("每分鐘偵測藍芽");

                    sleep(1000 * 60 * 1);
                } catch (InterruptedException e) {

                    // Restores the flag cleared by sleep so the while test ends the thread; other
                    // exceptions are only printed and the loop keeps going.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }

    }

    public void ACTION_WIFI_SETTINGS() {
        Intent intent = new Intent();
        // Action string for the system Wi-Fi network picker; the same single-top flag as
        // ACTION_BLUETOOTH_SETTINGS applies.
        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        cordova.getActivity().startActivity(intent);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each branch reads the setting again instead of using resultCode.
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            // Cleared on return; setLocationService sets it to true before opening the screen.
            KioskActivity.is_location = false;
            boolean locationEnabled = isLocationEnable(mContext);
            boolean hasLocationSettings = is_activity_exist(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            // Reopens the screen only when location is still off, a settings screen exists and the
            // call passed "required".
            if ((!locationEnabled) && (hasLocationSettings))
                if (is_require_location == true)
                    setLocationService();
        } else if (requestCode == REQUEST_CODE_UNKNOWN_APP_SOURCES) {
            KioskActivity.is_unknow_app = true;
            boolean unknownAppEnabled = isUnknowAppEnable(mContext);
            if (unknownAppEnabled) {
                this.callbackC.success("YES");
            } else {
                if (is_require_unknow_app)
                    setUnknowApp();
                // When the setting is required and still off, the screen reopens and the stored
                // callback is also answered "NO" at once.
                this.callbackC.success("NO");
            }
        } else if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            KioskActivity.is_write_setting = true;
            boolean writeSettingsEnabled = isWriteSettingsEnable(mContext);
            if (!writeSettingsEnabled) {
                if (is_require_write_setting)
                    setWriteSettings();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    /**
     * True when either the network or the GPS provider is enabled; with both off it is false.
     */
    public final boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 取得狀態
        boolean isNetworkLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGpsLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);


        // 回傳狀態
        return isNetworkLocationEnabled || isGpsLocationEnabled ? true : false;
    }

    /**
     * MATCH_DEFAULT_ONLY limits the result to activities accepting CATEGORY_DEFAULT, which an
     * implicit startActivity needs; an empty list gives false.
     */
    private boolean is_activity_exist(Intent intent) {
        final PackageManager packageManager = cordova.getActivity().getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void setLocationService() {
        KioskActivity.is_location = true;
        Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        cordova.startActivityForResult(this, locationSettingsIntent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    public final boolean isWriteSettingsEnable(Context context) {
        // Before API 23 (M) there is no runtime grant to check, so the method returns true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context) ? true : false;
        } else
            return true;
    }


    /**
     * Opens the write-settings grant page for packageURI; the result comes back to
     * onActivityResult under code 4.
     */
    private void setWriteSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, this.packageURI);
        cordova.startActivityForResult(this, intent, REQUEST_CODE_WRITE_SETTINGS);
    }

    public final boolean isUnknowAppEnable(Context context) {
        // canRequestPackageInstalls exists from API 26 (O); below that the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean isUnknowAppSourcesEnabled = cordova.getActivity().getPackageManager().canRequestPackageInstalls();
            return isUnknowAppSourcesEnabled ? true : false;
        } else
            return true;
    }

    private void setUnknowApp() {

        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, this.packageURI);
        cordova.startActivityForResult(this, intent, REQUEST_CODE_UNKNOWN_APP_SOURCES);

    }
}
