/*
 * Runs a Cordova web app as a full-screen kiosk: it loads the start page, hides system chrome,
 * shows over the lock screen and consumes every key except volume up and down. onCreate registers
 * a Bluetooth-state receiver and a Wi-Fi scan receiver, then starts three background loops that
 * each wake about once a minute. The Wi-Fi loop starts scans, whose results reach the receiver and
 * are sent with the device ANDROID_ID through CallAPI.Log; the heartbeat loop posts that ID; the
 * Bluetooth loop watches the adapter. When the network or adapter stays off, a settings screen is
 * launched, and the is_wifi_asking and is_bluetooth_asking flags hold back further prompts until
 * onActivityResult clears them. Permission state is gathered into GrantDetail entries and
 * requested once, and a layout listener reports the soft keyboard's height ratio to JavaScript.
 */
package jk.cordova.plugin.kiosk;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.dordavio.ble.BlePlugin;
import com.dordavio.jag_log.JagLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.json.JSONObject;

import tw.gov.ntpc.imc.icare.Bluetooth_Jag;
import tw.gov.ntpc.imc.icare.CallAPI;
import tw.gov.ntpc.imc.icare.GrantDetail;
import tw.gov.ntpc.imc.icare.WifiWizard_Jag;

public class KioskActivity extends CordovaActivity {
    /**
     * Static, so every instance of this activity shares it; true between onStart and onStop, and
     * onCreate finishes a new instance that starts while it is true.
     */
    public static volatile boolean running = false;
    /**
     * Key codes that onKeyDown lets through; empty until onCreate fills it, so every key is
     * consumed before then. The set is replaced whole, never changed in place.
     */
    public static volatile Set<Integer> allowedKeys = Collections.emptySet();
    /**
     * Reset to false on every onResume.
     */
    public static boolean is_updating = false;
    public static boolean is_omron = false;
    public static boolean is_location = false;
    public static boolean is_write_setting = false;
    public static boolean is_unknow_app = false;
    /**
     * Updated by the global-layout listener from init_keyboard and sent to JavaScript on each
     * layout pass.
     */
    public static boolean is_keyboard_showing = false;

    /**
     * Set in onCreate from appView and cordovaInterface so the receivers, loops and WifiWizard_Jag
     * can reach the web view and Cordova interface.
     */
    public CordovaWebView CAV;
    public CordovaInterfaceImpl CIF;

    //wifi bluetooth
    Thread_wifi Thread_WF;
    Thread_bluetooth Thread_BT;
    Thread_HEARTBEAT Thread_HB;

    /**
     * Both the Wi-Fi loop and the heartbeat loop assign netInfo; each reads it only right after
     * its own assignment.
     */
    ConnectivityManager cm;
    NetworkInfo netInfo;
    WifiWizard_Jag wifi_jag;
    BluetoothAdapter mBluetoothAdapter;

    Bluetooth_Jag bluetooth_jag;

    /**
     * Filled by initListData and read by askGrant; stays empty below API 23, so askGrant then
     * requests nothing.
     */
    private ArrayList<GrantDetail> grants;
    /**
     * These flags make register and unregister calls idempotent; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean wifiReceiversRegistered = false;
    private boolean BTReceiversRegistered = false;

    /**
     * Request code passed to requestPermissions for the single combined permission request.
     */
    int PERMISSION_ALL = 1;
    //ms WIFI BT 掛掉後反應間隔時間
    Integer WIFI_BT_RESTART_MSECOND = 15000;
    /**
     * Request codes that onActivityResult matches to clear the matching asking flag.
     */
    final int WIIFI_ASK_DIALOG_ACTION = 100;
    final int BLUETOOTH_ASK_DIALOG_ACTION = 101;
    /**
     * True from launching a settings screen until its result returns; the Wi-Fi loop, heartbeat
     * and Bluetooth paths all check these before prompting again.
     */
    private boolean is_wifi_asking = false;
    private boolean is_bluetooth_asking = false;

    JagLog jLog;

    String uuid;

    /**
     * Runs on every start, so the lock-screen flags are reapplied whenever the activity returns to
     * the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("KioskActivity started");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        running = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("KioskActivity stopped");
        running = false;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.init() creates appView, so the text-zoom call and every later use of appView and
        // cordovaInterface must come after it.
        super.init();
        ((SystemWebView) this.appView.getView()).getSettings().setTextZoom(100);

        // don't show up more than one activity if user click launcher icon more than once
        if (running) {
            // finish() only schedules closing; the rest of onCreate still runs for this instance.
            finish();
        }

        // Launch app
        loadUrl(this.launchUrl);

        // Forces full screen both through window flags and the decor view's system UI flag, and
        // hides any action bar.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        ActionBar ab = getActionBar();
        if (ab != null) ab.hide();

        // Installed as the default handler, so it covers every thread in the process, including
        // the three loops started below.
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, this, KioskActivity.class, appView));

        CIF = cordovaInterface;
        CAV = appView;
        // Read before the loops start because the heartbeat loop copies uuid into its payload only
        // once, when it begins.
        uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        allowedKeys = new HashSet<>(Arrays.asList(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN));

        jLog = JagLog.init(CAV.getContext());

        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        wifi_jag = new WifiWizard_Jag(CIF, CAV);
        // Receivers are registered before the loops start, so scan results from the first
        // startScan are not missed.
        wifi_registerReceivers();
        BT_registerReceivers();
        (Thread_WF = new Thread_wifi()).start();
        (Thread_BT = new Thread_bluetooth()).start();
        (Thread_HB = new Thread_HEARTBEAT()).start();
        // initListData must run first, since askGrant iterates the grants list it builds.
        initListData();
        askGrant();

        //監聽鍵盤高度
        init_keyboard();
    }

    /**
     * Adds one GrantDetail per check, with indexes 0, 1, 2, 3, 5 and 6, and check set true when
     * the permission is granted or GPS is on.
     */
    private void initListData() {
        grants = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //定位
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                grants.add(new GrantDetail(0, false, "此APP需要定位權限", "請允許定位權限"));
            } else {
                grants.add(new GrantDetail(0, true, "此APP需要定位權限", "請允許定位權限"));
            }
            //麥克風
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                grants.add(new GrantDetail(1, false, "此APP需要麥克風權限", "請允許麥克風權限"));
            } else {
                grants.add(new GrantDetail(1, true, "此APP需要麥克風權限", "請允許麥克風權限"));
            }
            //相機
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                grants.add(new GrantDetail(2, false, "此APP需要相機權限", "請允許相機權限"));
            } else {
                grants.add(new GrantDetail(2, true, "此APP需要相機權限", "請允許相機權限"));
            }
            //GPS
            String locationProviders = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // The provider setting is a comma-separated list; "network,gps" counts as GPS on,
            // "network" alone does not.
            if (!locationProviders.contains("gps")) {
                grants.add(new GrantDetail(3, false, "請啟動GPS", "請啟動GPS"));
            } else {
                grants.add(new GrantDetail(3, true, "請啟動GPS", "請啟動GPS"));
            }
            //修改系統檔
            if (checkSelfPermission(Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                grants.add(new GrantDetail(5, false, "此APP需要寫檔案權限", "請允許"));
            } else {
                grants.add(new GrantDetail(5, true, "此APP需要寫檔案權限", "請允許"));
            }
            //寫檔案
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                grants.add(new GrantDetail(6, false, "此APP需要寫檔案權限", "請允許"));
            } else {
                grants.add(new GrantDetail(6, true, "此APP需要寫檔案權限", "請允許"));
            }
        }
    }

    // 詢問權限
    public void askGrant() {

        // Maps each unchecked entry to permission strings; index 0 adds both coarse and fine
        // location. Example: denied location and camera give [COARSE, FINE, CAMERA] in one
        // request.
        List<String> list = new ArrayList<>();

        for (GrantDetail grant : grants) {
            if (!grant.check) {
                switch (grant.index) {
                    case 0:
                        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        break;
                    case 1:
                        list.add(Manifest.permission.RECORD_AUDIO);
                        break;
                    case 2:
                        list.add(Manifest.permission.CAMERA);
                        break;
                    case 3:
                        // GPS cannot be granted through a permission request, so an off GPS shows
                        // a dialog that opens location settings, independent of the request below.
                        AlertDialog.Builder gpsDialog = new AlertDialog.Builder(this);
                        gpsDialog.setTitle("warning");
                        gpsDialog.setMessage("請啟動GPS");
                        gpsDialog.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 開啟定位設定
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);
                                    }
                                });
                        gpsDialog.show();
                        break;
                    case 5:
                        list.add(Manifest.permission.WRITE_SETTINGS);
                        break;
                    case 6:
                        list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        break;
                }
            }
        }

        // Skipped when every entry is granted and at most the GPS dialog was shown.
        if (!list.isEmpty()) {
            ActivityCompat.requestPermissions(this, list.toArray(new String[list.size()]), PERMISSION_ALL);
        }

    }

    /**
     * Returns true, meaning consumed, for any key outside allowedKeys; e.g. KEYCODE_BACK is
     * swallowed, while the volume keys return false and reach the system.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println("onKeyDown event: KIOSK keyCode = " + event.getKeyCode());
        return !allowedKeys.contains(event.getKeyCode());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        is_updating = false;
        // On AfoBot devices the Afo service is stopped on every resume.
        if (AfoBotUtils.isAfoBotDevice()) {
            AfoBotUtils.stopAfoService(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        AfoBotUtils.isAfoBotDevice();
    }

    public void onDestroy() {
        super.onDestroy();
        // Receivers are unregistered here; the three loops are not stopped.
        wifi_unregisterReceivers();
        BT_unregisterReceivers();

        AfoBotUtils.isAfoBotDevice();
    }

    // ***************** bluetooth_broadcast begin ***************** */
    private final BroadcastReceiver BTBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only adapter state changes are handled; any other state, including the ERROR default
            // used when the extra is missing, matches neither case.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        new Thread(() -> {
                            try {

                                // Waits 2 s on its own thread, so the main thread that delivers the
                                // broadcast does not stall.
                                Thread.sleep(2000);
                                // The on branch clears this flag, which re-enables the off-branch
                                // prompt below.
                                BlePlugin.bluetooth_stop_by_REGISTRATION_FAILED = false;

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // While the flag is set, an off event starts no prompt thread.
                        if (!BlePlugin.bluetooth_stop_by_REGISTRATION_FAILED) {
                            new Thread(() -> {
                                try {

                                    // Waits 15 s on its own thread, not the main one, then prompts
                                    // only if the adapter is still off, so a quick off-on cycle does
                                    // not open the dialog.
                                    Thread.sleep(WIFI_BT_RESTART_MSECOND);
                                    if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF)
                                        ACTION_BLUETOOTH_SETTINGS();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }).start();
                        }

                        break;
                }
            }
        }
    };

    public void BT_registerReceivers() {
        if (!BTReceiversRegistered) {
            registerReceiver(BTBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            BTReceiversRegistered = true;
        }
    }

    public void BT_unregisterReceivers() {
        if (BTReceiversRegistered) {
            unregisterReceiver(BTBroadcastReceiver);
            BTReceiversRegistered = false;
        }
    }

    // ***************** wifi_broadcast begin ***************** */
    private final BroadcastReceiver WIFIBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter also delivers CONNECTIVITY_ACTION, but only scan results are handled
            // here.
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {


                if (wifi_jag != null)
                    try {
                        // Forwards the "returnList" entry of the scan as {"device_uuid": id,
                        // "list": [...]}.
                        JSONObject WIFI_scan_return = wifi_jag.ScanResults();
                        JSONObject WIFI_scan = new JSONObject();
                        WIFI_scan.put("device_uuid", uuid);
                        WIFI_scan.put("list", WIFI_scan_return.get("returnList"));
                        CallAPI.Log(WIFI_scan.toString(), "AUTH_PTAPP_WIFI_STRENGTH_IN");

                        Log.d("WIFI ", " 搜尋結果");
                        Log.d("WIFI ", WIFI_scan.toString());

                    } catch (Exception e) {
                        // Any failure, such as a missing returnList key, is only printed, so later
                        // scan broadcasts are still handled.
                        e.printStackTrace();
                    }
            }
        }
    };

    /**
     * Filter covers connectivity changes and scan results; the flag keeps repeated calls from
     * registering twice.
     */
    public void wifi_registerReceivers() {
        if (!wifiReceiversRegistered) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(WIFIBroadcastReceiver, intentFilter);
            wifiReceiversRegistered = true;
        }
    }

    public void wifi_unregisterReceivers() {
        if (wifiReceiversRegistered) {
            unregisterReceiver(WIFIBroadcastReceiver);
            wifiReceiversRegistered = false;
        }
    }

    public class Thread_wifi extends Thread {
        @Override
        public void run() {
            // With a network, one cycle is a startScan plus a 60 s sleep; without one, a 15 s
            // wait, a recheck and a possible prompt, then 60 s, about 75 s in all.
            while (!isInterrupted()) {
                try {
                    netInfo = cm.getActiveNetworkInfo();
                    if (netInfo == null || !netInfo.isConnected()) {
                        //因為開了就會一直跳出來，有開就不跳出
                        sleep(WIFI_BT_RESTART_MSECOND);

                        netInfo = cm.getActiveNetworkInfo();

                        if (netInfo == null || !netInfo.isConnected())
                            ACTION_WIFI_SETTINGS();

                    } else {

                        //   WiFi scan 每1分鐘打一次
                        if (wifi_jag != null)
                            wifi_jag.startScan();
                    }

                    System.out.println("一分鐘運行 wifiscan");
                    sleep(60000);

                } catch (Exception e) {
                    // Sleep clears the interrupt flag when it throws; setting it again makes
                    // isInterrupted true, so any exception here ends this loop for good.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }
        }
    }

    public class Thread_HEARTBEAT extends Thread {
        @Override
        public void run() {
            // Payload is built once, holding only the device ID, and the same JSON is posted each
            // minute.
            JSONObject obj = new JSONObject();

            try {
                obj.put("device_uuid", uuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            while (!isInterrupted()) {
                try {
                    netInfo = cm.getActiveNetworkInfo();
                    if (netInfo == null || !netInfo.isConnected()) {
                        sleep(WIFI_BT_RESTART_MSECOND);

                        netInfo = cm.getActiveNetworkInfo();
                        //因為開了就會一直跳出來，有開就不跳出
                        if (netInfo == null || !netInfo.isConnected())
                            ACTION_WIFI_SETTINGS();

                    } else {
                        // A heartbeat is sent only when a network is connected; otherwise the
                        // cycle waits, rechecks and may prompt.
                        CallAPI.Log(obj.toString(), "AUTH_PTAPP_HEARTBEAT");
                    }

                    System.out.println("一分钟运行一次 Heart Beat");
                    sleep(60000);

                } catch (Exception e) {
                    // As in the Wi-Fi loop, any exception sets the interrupt flag and stops the
                    // heartbeat.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from the Bluetooth loop and the receiver's off thread; the asking flag lets only the
     * first caller launch the enable request until onActivityResult clears it.
     */
    public void ACTION_BLUETOOTH_SETTINGS() {
        if (is_bluetooth_asking == true)
            return;

        is_bluetooth_asking = true;

        Intent intent = new Intent();
        // This is the action string of BluetoothAdapter.ACTION_REQUEST_ENABLE.
        intent.setAction("android.bluetooth.adapter.action.REQUEST_ENABLE");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, BLUETOOTH_ASK_DIALOG_ACTION);

    }


    public void ACTION_WIFI_SETTINGS() {
        if (is_wifi_asking == true)
            return;

        is_wifi_asking = true;

        Intent intent = new Intent();
        // This is the action string of WifiManager.ACTION_PICK_WIFI_NETWORK.
        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, WIIFI_ASK_DIALOG_ACTION);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored, so the flag clears whether the user enabled the radio or
        // cancelled, and the next check may prompt again.
        switch (requestCode) {
            case WIIFI_ASK_DIALOG_ACTION:
                is_wifi_asking = false;
                break;
            case BLUETOOTH_ASK_DIALOG_ACTION:
                is_bluetooth_asking = false;
                break;
        }
    }

    class Handler_j implements Thread.UncaughtExceptionHandler {
        /**
         * Guards against handling a second crash while a restart is already under way.
         */
        private volatile boolean mIsCrashing = false;

        // logs the crash and restarts the app
        public void uncaughtException(final Thread t, Throwable e) {
            if (mIsCrashing) {
                return;
            }
            mIsCrashing = true;

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            if (jLog != null) {
                // Stack trace is written to the JagLog file before the restart, since System.exit
                // later ends the process.
                jLog.writeFile(sw.toString(), "uncaughtException", "", 4);
            }
            e.printStackTrace();

            final Handler_j inst = this;

            CIF.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        System.out.println("Throwable : 重開G");
                        System.out.println("Throwable : 重開G B" + t.getName());

                        // Any pending BLE callback is answered with "not_yet" before the restart.
                        if (BlePlugin.mCallbackContext != null) {
                            BlePlugin.mCallbackContext.success("not_yet");
                        }

                        Thread.sleep(2000);

                        inst.doRestart(CAV.getContext());
                    } catch (Exception ex) {
                        System.out.println("Unable to warm restart main activity: " + ex.getMessage());
                        inst.doRestart(CAV.getContext());
                    }
                }
            });
        }

        /**
         * Schedules the launch intent through AlarmManager one second ahead, then System.exit(0)
         * ends the process and the alarm relaunches the app. A null context, package manager or
         * launch intent only logs and returns without exiting.
         */
        public void doRestart(Context c) {
            try {

                if (c != null) {
                    PackageManager pm = c.getPackageManager();
                    if (pm != null) {
                        Intent mStartActivity = pm.getLaunchIntentForPackage(c.getPackageName());
                        if (mStartActivity != null) {

                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Fixed request code with FLAG_CANCEL_CURRENT, so each restart
                            // replaces any earlier pending intent with this code.
                            int mPendingIntentId = 16432157;
                            PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity,
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                            System.exit(0);
                        } else {
                            Log.e(TAG, "Was not able to restart application, mStartActivity null");
                        }
                    } else {
                        Log.e(TAG, "Was not able to restart application, PM null");
                    }
                } else {
                    Log.e(TAG, "Was not able to restart application, Context null");
                }
            } catch (Exception ex) {
                Log.e(TAG, "Was not able to restart application");
            }
        }
    }

    public class Thread_bluetooth extends Thread {
        @Override
        public void run() {
            // Every exception is printed and the loop continues, so unlike the Wi-Fi and heartbeat
            // loops an interrupt does not end it.
            while (true) {
                try {
                    if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                        //因為開了就會一直跳出來，有開就不跳出
                        sleep(WIFI_BT_RESTART_MSECOND);

                        // Rechecked after the 15 s wait, so an adapter that comes back on in time
                        // triggers no prompt.
                        if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF)
                            ACTION_BLUETOOTH_SETTINGS();
                    }
                    sleep(60000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void init_keyboard() {

        //軟鍵盤判斷
        CAV.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                CAV.getView().getWindowVisibleDisplayFrame(r);

                int screenHeight = CAV.getView().getRootView().getHeight();
                // Height hidden below the visible frame. Example: root 1920, frame bottom 1200, so
                // keypadHeight 720 exceeds 288, the 15% mark, and the keyboard counts as showing
                // with ratio 0.375.
                int keypadHeight = screenHeight - r.bottom;

                Log.d(TAG, "keypadHeight = " + keypadHeight);

                // The 15% threshold leaves room for navigation bars, which also shrink the visible
                // frame without a keyboard.
                if (keypadHeight > screenHeight * 0.15) {
                    if (is_keyboard_showing == false) {
                        is_keyboard_showing = true;
                    }
                } else {
                    if (is_keyboard_showing == true) {
                        is_keyboard_showing = false;
                    }
                }

                // Sent on every layout pass, not only when is_keyboard_showing changes.
                CallJsSample((double) keypadHeight / screenHeight, is_keyboard_showing);
            }
        });

    }

    // is_keyboard_showing 及 高度為多少(%)
    public void CallJsSample(double ratio, boolean is_keyboard_showing) {

        // Posted to the UI thread because the web view must be driven there; produces e.g.
        // keypad.keyboardShow(0.375,true). The parameter shadows the static field of the same
        // name.
        this.runOnUiThread(new Runnable() {
            public void run() {

                appView.loadUrl("javascript:keypad.keyboardShow(" + Double.toString(ratio) + "," + is_keyboard_showing + ")");

            }
        });
    }
}
