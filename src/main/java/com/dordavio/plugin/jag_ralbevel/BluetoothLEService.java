/*
 * Bound Android service that turns Bluetooth on if needed, runs a low-latency BLE scan, and hands
 * a device whose address is in a caller-supplied list to a new AUOximeterDevice before stopping
 * the scan. A client binds, gets the instance through LocalBinder and must call start() before
 * startScan, stopScan or disable, because start() creates the Handler those methods use. startScan
 * spawns a thread that waits for the adapter to reach STATE_ON and then starts the scan. Handler
 * runnables arm a 90-second timeout that ends the scan and broadcasts SCAN_TIME_OUT through
 * LocalBroadcastManager. mIsScanning is shared between caller threads and the scan thread, and
 * unbinding turns the adapter off and stops the service.
 */
package com.dordavio.plugin.jag_ralbevel;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralbevel.jar.ga1000.oximeter.AUOximeterDevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothLEService extends Service {

    public final static String ACTION_OXI_DISCONNECTED = "ga1000.ACTION_OXI_DISCONNECTED";
    public final static String ACTION_OXI_CONNECTED = "ga1000.ACTION_OXI_CONNECTED";

    /**
     * Action of the intent used to report Background Scan Timeout. This is used
     * to report to the main activity that the background scan has ended
     */
    public static final String SCAN_TIME_OUT = "ga1000.SCAN_TIME_OUT";
    /**
     * Action of the intent used to report RSSI value.
     */
    public static final String ACTION_GATT_RSSI = "ga1000.ACTION_GATT_RSSI";
    /**
     * Action of the intent used to report BLE data has been read.
     */
    public final static String ACTION_DATA_AVAILABLE = "ga1000.ACTION_DATA_AVAILABLE";

    /**
     * Action that indicates to the main Activity that some message needs to be
     * displayed
     */
    public final static String ACTION_DISPLAY_MSG = "ga1000.ACTION_DISPLAY_MSG";

    public final static String ACTION_OXI_VITAL_DATA = "ga1000.ACTION_OXI_VITAL_DATA";

    public final static String ACTION_OXI_ALARM_LIMIT = "ga1000.ACTION_OXI_ALARM_LIMIT";

    /*****************
     * Static fields
     ******************/
    /**
     * Extra key to pass attached Serializable data as intent argument
     */
    public final static String EXTRA_DATA = "ga1000.EXTRA_DATA";

    /**
     * Extra key to pass as intent argument to indicate a message
     */
    public final static String EXTRA_MSG = "ga1000.EXTRA_MSG";

    /**
     * Extra key to pass current time
     */
    public final static String EXTRA_TIME = "ga1000.EXTRA_TIME";
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /*
     * Request devices's bluetooth that can be enabled by user
     */
    private static final int REQUEST_ENABLE_BT = 1;
    public static final String TAG = "BLEService";
    /**
     * Cached across all instances, so the Context passed on the first getServiceIntent call is the
     * one every later caller gets back.
     */
    private static Intent mServiceIntent = null;
    private Handler mHandler;

    private BluetoothManager mBluetoothManager;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Volatile because the scan thread's wait loop reads it while stopScan, called from another
     * thread, clears it to end that loop.
     */
    private volatile boolean mIsScanning;
    private Thread scanThread;

    /**
     * Passed as is to every AUOximeterDevice created on a match, so it must be assigned before a
     * matching device is scanned or null is passed.
     */
    public AUOximeterDevice.AUOximeterDeviceListener oximeterDeviceListener;
    /**
     * Entries are compared exact-case against the device address with colons removed, so they must
     * be 12 characters with no separators and in the same letter case as getAddress returns.
     */
    private ArrayList<String> macList;

    /**
     * Gates re-arming of the scan timeout and the pause runnable, so neither runs again once the
     * client has unbound.
     */
    private boolean isBinded = false;
    /**
     * 90000 ms, that is 90 seconds from the moment the scan actually starts or is re-requested.
     */
    private final long SCAN_TIMEOUT = 90000;
    /**
     * 5000 ms gap between pauseScanRunnable stopping the scan and mScanRunnable starting it again.
     */
    private final long PAUSE_SCAN_TIME = 5000;

    /*----- Methods from Android Service class -----*/

    /**
     * Local binder that is returned to the caller upon connection to this BLE
     * service.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the outer instance directly, which only works for clients in the same process.
         */
        public BluetoothLEService getService() {
            Log.i("BLEService","BluetoothLEService: getService");
            return BluetoothLEService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent i) {
        Log.i("BLEService","onBind");
        isBinded = true;
        return mBinder;
    }
    /**
     * static method for the message sender (the activity) to constructs the
     * Intent object to start the service
     */
    public static Intent getServiceIntent(Context context) {
        if (mServiceIntent == null) {
            mServiceIntent = new Intent(context, BluetoothLEService.class);
        }
        return mServiceIntent;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("BLEService","onUnbind: ");
        isBinded= false;
        // disable() first clears every pending handler callback and turns the adapter off;
        // stopScan then clears mIsScanning, and it skips the scanner stop call if the adapter is
        // no longer STATE_ON.
        this.disable();
        this.stopScan();
        mHandler.removeCallbacks(scanTimeOutRunnable);
        stopSelf();

        return super.onUnbind(intent);
    }
    @Override
    public void onDestroy() {
        Log.i("BLEService","onDestroy: ");
        // The interrupt only cuts a 300 ms sleep short (the exception is caught), so the wait loop
        // ends on its own when mIsScanning is false or the adapter is on.
        if(scanThread != null && scanThread.isAlive()){
            scanThread.interrupt();
        }
        super.onDestroy();

    }
    /*----- Public API -----*/

    /**
     * Initializes the handler and the Bluetooth adapter.
     */
    public void start() {
        Log.i("BLEService","start");

        // The no-argument Handler binds to the calling thread's Looper, so every timeout and
        // restart runnable later runs on that thread, including ones posted from the scan thread.
        mHandler = new Handler();

        // The boolean result is discarded; if setup fails mBluetoothAdapter stays null and
        // startScan then returns false.
        initBLE();
    }

    /**
     * Only logs the stop request.
     */
    public void stop() {
        Log.i("BLEService","stop");
    }

    private boolean initBLE() {
        // For API level 18 and above, get a reference to BluetoothAdapter
        // through bluetoothManager
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "[E] mBluetoothManager.getAdapter() return null");
            return false;
        }

        return true;

    }

    /**
     * Start scanning BLE devices and connect to the peripheral matching the
     * specific criteria
     */
    public boolean startScan(ArrayList<String> _macList) {
        if (mBluetoothAdapter == null) {
            Log.i("BLEService","mBluetoothAdapter null");
            return false;
        }
        // A repeat call while scanning only restarts the 90-second timeout and returns true; the
        // new MAC list is ignored.
        if (mIsScanning) {
            Log.e(TAG, "[E] is scanning");
            mHandler.removeCallbacks(scanTimeOutRunnable);
            if(isBinded) {
                mHandler.postDelayed(scanTimeOutRunnable, SCAN_TIMEOUT);
            }
            return true;
        }
        // Checked after the scanning test, so a null list is accepted while a scan is already
        // running.
        if(_macList == null) return false;
        mIsScanning = true;

        this.macList = _macList;
        Log.i("BLEService", "startScan: "+macList);
        // Together with the second sleep this blocks the caller's thread for about two seconds
        // before the scan thread exists.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(!mBluetoothAdapter.isEnabled()){
            Log.i("BLEService", "enable BT");
            // enable() returns before the adapter is on, which is why the scan thread below polls
            // getState().
            mBluetoothAdapter.enable();
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int counter = 0;
                // wait for the adapter to turn on, re-enabling it every 10 polls
                while(mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON){
                    if(!mIsScanning) return;
                    Log.i("BLEService","adapter state = " + mBluetoothAdapter.getState() + mIsScanning);
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    counter++;
                    if(counter % 10 == 0 ) {
                        mBluetoothAdapter.enable();
                    }
                }

                if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    mStartScan();
                    // The timeout is armed only after mStartScan is called, so the 90 seconds
                    // count from the scan start, not from the adapter wait.
                    mHandler.removeCallbacks(scanTimeOutRunnable);
                    if(isBinded) {
                        mHandler.postDelayed(scanTimeOutRunnable, SCAN_TIMEOUT);
                    }
                }
            }

        });
        scanThread.start();

        Log.i("BLEService", "startScan: "+ mBluetoothAdapter.getState());
        return true;
    }

    private Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            mStartScan();
        }
    };

    private Runnable pauseScanRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isBinded) return;
            if(!mBluetoothAdapter.isEnabled()) return;
            // Assumes mBluetoothLeScanner was set by an earlier mStartScan call.
            mBluetoothLeScanner.stopScan(mScanCallback);
            mHandler.removeCallbacks(mScanRunnable);
            mHandler.postDelayed(mScanRunnable,PAUSE_SCAN_TIME);
        }
    };

    private Runnable scanTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("BLEService", "scanTimeOut");

            // stopScan already removes the two runnables below; removing them again here is
            // harmless.
            stopScan();
            mHandler.removeCallbacks(mScanRunnable);
            mHandler.removeCallbacks(pauseScanRunnable);
            broadcastUpdate(SCAN_TIME_OUT);
        }

    };

    /**
     * Stops current LE Scan
     */
    public boolean stopScan() {
        Log.i("BLEService", "stopScan");

        // Cleared before any null check so the scan thread's wait loop exits even when no scanner
        // was ever obtained.
        mIsScanning = false;
        mHandler.removeCallbacks(scanTimeOutRunnable);
        mHandler.removeCallbacks(mScanRunnable);
        mHandler.removeCallbacks(pauseScanRunnable);
        // stop scan
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "[E] mBluetoothAdapter is null");
            return false;
        }
        if (mBluetoothLeScanner == null) {
            Log.e(TAG, "[E] mBluetoothLeScanner is null");
            return false;
        }
        // Stopping the scanner is only attempted while the adapter is enabled and on; otherwise
        // the method still reports success.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getState()== BluetoothAdapter.STATE_ON) {
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
        Log.i("BLEService", "[A] scan stopped");
        return true;
    }

    /**
     * Starts a low latency LE scan with an empty filter
     */
    private boolean mStartScan() {
        Log.i("BLEService", "mStartScan: ");
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "[E] mBluetoothAdapter is null");
            return false;
        }
        // Fetched again on every start because the adapter returns null for it while Bluetooth is
        // off.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        List<ScanFilter> filters = new ArrayList<>();
        try {
            // A filter built with no criteria matches every advertisement, so device selection
            // happens entirely in scanResultFound.
            filters.add(new ScanFilter.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        if (mBluetoothLeScanner != null) {
            try {
                mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
            } catch (RuntimeException e) {
                Log.e(TAG, "BLE Scan No Permission");
                return false;
            }
            Log.i(TAG, "[A] start to scan!");
            mIsScanning = true;
            return true;
        }
        mIsScanning = false;
        Log.e(TAG, "[E] scan fail");
        return false;
    }


    /**
     * The scan callback used for BLE scan
     */

    protected ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            System.out.println("onBatchScanResults");
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                scanResultFound(result);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            super.onScanResult(callbackType, result);
             scanResultFound(result);

        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logs the error code and adapter capabilities; mIsScanning is left as it was, so
            // the timeout or stopScan is what resets it.
            super.onScanFailed(errorCode);
            Log.i(TAG, "onError = " + errorCode);

            Log.i(TAG, "Filter Support? = "
                    + mBluetoothAdapter.isOffloadedFilteringSupported());

            Log.i(TAG, "ScanBatch Support? = "
                    + mBluetoothAdapter.isOffloadedScanBatchingSupported());

            Log.i(TAG, "MultipleAdvertisement Support? = "
                    + mBluetoothAdapter.isMultipleAdvertisementSupported());

        }
    };

    protected BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Applies the same address matching as scanResultFound, for the older adapter-level
            // callback API.
            Log.i("BLEService", "onLeScan: " + bluetoothDevice.getAddress());
            if(macList.contains(bluetoothDevice.getAddress().replace(":",""))){
                // found oximeter
                Log.i("BLEService", "scanResultFound: oximeter");
                AUOximeterDevice oxiDevice = new AUOximeterDevice(BluetoothLEService.this, bluetoothDevice,oximeterDeviceListener);
                stopScan();
            }
        }
    };
    private void scanResultFound(ScanResult result) {
        BluetoothDevice bluetoothDevice = result.getDevice();
        Log.i("BLEService", "scanResultFound: " + bluetoothDevice.getAddress());
        // The address "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" before the lookup, so it matches
        // only if that exact string is in macList.
        if(macList.contains(bluetoothDevice.getAddress().replace(":",""))){
            // found oximeter
            Log.i("BLEService", "scanResultFound: oximeter");
            // The instance is not kept here; it gets this service as context plus the shared
            // listener.
            AUOximeterDevice oxiDevice = new AUOximeterDevice(BluetoothLEService.this, bluetoothDevice,oximeterDeviceListener);
            System.out.println("找到啦 :"+result.getDevice().getAddress());
            // Stopping right after the first match means at most one oximeter is handed off per
            // scan, unless results already queued arrive afterward.
            stopScan();

        }

    }

    /**
     * Helper method to broadcast update without any data.
     *
     * @param action which should be one of the ACTION_ defined above
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        // Every broadcast carries the send time in milliseconds under EXTRA_TIME so receivers can
        // order or age the events.
        intent.putExtra(EXTRA_TIME, System.currentTimeMillis());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Helper method to broadcast update with some attached Serializable data.
     *
     * @param action which should be one of the ACTION defined above
     * @param data   which is a Serializeable object
     */
    protected void broadcastUpdate(final String action, Serializable data) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_TIME, System.currentTimeMillis());
        // Receivers read the payload back with getSerializableExtra using EXTRA_DATA.
        intent.putExtra(EXTRA_DATA, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns whether a scan is being performed.
     *
     * @return is scanning
     */
    public boolean isScanning() {
        return mIsScanning;
    }

    /*
     * Other helper functions
     */

    public void disable() {
        // Passing null removes all pending runnables and messages, including the scan timeout, and
        // it throws a NullPointerException if start() has not been called.
        mHandler.removeCallbacksAndMessages(null);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.disable();
        }
    }

    private boolean validateMAC(String mac) {
        // find() with no end anchor means any string that starts with six colon-separated hex
        // pairs passes this test, even with trailing text.
        Matcher colonMatcher = Pattern.compile("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})").matcher(mac);
        Matcher hexMatcher = Pattern.compile("([0-9A-Fa-f]{12})").matcher(mac);
        // Only the last letter's case varies between the accepted prefixes, so a prefix like
        // "00:02:5B" with that letter in lowercase passes, while other mixed-case text fails.
        String[] productIDs = new String[]{"00:02:5B", "00:02:5b", "00025B", "00025b"};

        // The colon form is tested first; a colonless 12-hex-digit string falls through to the
        // second matcher and must start with one of the unseparated prefixes.
        if (colonMatcher.find()) {
            return mac.startsWith(productIDs[0]) || mac.startsWith(productIDs[1]);
        }
        if (hexMatcher.find()) {
            return mac.startsWith(productIDs[2]) || mac.startsWith(productIDs[3]);
        }
        return false;
    }

    /**
     * XORs every byte except the last, for example {0x01, 0x02, 0x03, 0x07} gives 1^2^3 = 0x00; a
     * one-byte array returns b[0] and an empty one throws ArrayIndexOutOfBoundsException.
     */
    private byte checksum(byte b[]) {
        byte sum = b[0];
        for (int i = 1; i < b.length - 1; i++) {
            sum ^= b[i];
        }
        return sum;
    }


}
