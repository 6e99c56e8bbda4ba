/*
 * Filters BLE scan results down to a fixed list of MAC addresses and stores the latest
 * advertisement of each device as JSON, replacing any earlier one. The scan callback writes into
 * homeMonitor, while homeMonitor_set_android copies it out and homeMonitor_clear empties it. Each
 * of these holds the map's lock, because the callback and the callers may run on different
 * threads. startScanAction_Jag fetches the adapter itself if initializeAction_Jag has not run.
 * stopScan_jag stops delivery but keeps the stored results.
 */
package tw.gov.ntpc.imc.icare;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BLE scan for the home monitors whose MAC addresses are listed: it keeps the newest scan result
 * of each listed device until homeMonitor_clear.
 */
public class Bluetooth_Jag {
    private static final String TAG = "Bluetooth_Jag";

    private final CordovaInterface cordova;
    private final CordovaWebView webView;
    /**
     * A private copy of the caller's list, so later changes to that list do not change the filter.
     * Matching is exact string comparison, so the case of each MAC must match what getAddress
     * returns.
     */
    private final List<String> macList;
    /**
     * Insertion-ordered: a device keeps the position of its first sighting since the last clear,
     * while put replaces its JSON.
     */
    private final Map<String, JSONObject> homeMonitor = new LinkedHashMap<String, JSONObject>();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String mac = result.getDevice().getAddress();
            // Results from devices not on the list are dropped before any JSON is built.
            if (!macList.contains(mac)) return;
            try {
                JSONObject obj = new JSONObject();
                obj.put("address", mac);
                // getName can be null, and JSONObject.put with a null value removes the key, so
                // the name field is then absent.
                obj.put("name", result.getDevice().getName());
                obj.put("rssi", result.getRssi());
                // The raw advertisement bytes become uppercase hex, or an empty string when the
                // result has no scan record.
                obj.put("advertisement", result.getScanRecord() == null ? ""
                        : bytesToHex(result.getScanRecord().getBytes()));
                synchronized (homeMonitor) {
                    homeMonitor.put(mac, obj);
                }
            } catch (JSONException e) {
                Log.e(TAG, "scan result", e);
            }
        }
    };

    public Bluetooth_Jag(CordovaInterface cordova, CordovaWebView webView, List<String> macs) {
        this.cordova = cordova;
        this.webView = webView;
        this.macList = new ArrayList<String>(macs);
    }

    public void initializeAction_Jag(JSONArray args) {
        BluetoothManager bluetoothManager = (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public void startScanAction_Jag(JSONArray args) {
        // The adapter is fetched lazily, so calling initializeAction_Jag first is optional.
        if (mBluetoothAdapter == null) initializeAction_Jag(args);
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off, and the scan is then skipped
        // without any report.
        if (mScanner == null) return;
        // No scan filters are given, so every nearby device is reported and the MAC check in the
        // callback does the filtering. Low-latency mode gives faster results at a higher battery
        // cost.
        mScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
    }

    public void stopScan_jag() {
        if (mScanner != null) mScanner.stopScan(mScanCallback);
        // Cleared so that a second stop does nothing.
        mScanner = null;
    }

    public void homeMonitor_clear() {
        synchronized (homeMonitor) {
            homeMonitor.clear();
        }
    }

    /** The newest scan result of each listed device heard since the last clear, keyed by MAC. */
    public JSONObject homeMonitor_set_android() throws JSONException {
        // The copy is built under the lock into a new object, so the caller never iterates the
        // live map. The inner JSONObjects are shared, not copied.
        JSONObject result = new JSONObject();
        synchronized (homeMonitor) {
            for (Map.Entry<String, JSONObject> e : homeMonitor.entrySet()) result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    private static String bytesToHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xFF keeps every byte to two hex digits: byte -1 gives FF, and 10 gives 0A.
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }
}
