// Stand-in for the inmethod Bluetooth library's LeDiscoveryService (not available): a BLE scan
// (BluetoothLeScanner) for devices whose name holds one of the filter keywords.
package inmethod.android.bt.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import inmethod.android.bt.BTInfo;
import inmethod.android.bt.handler.DiscoveryServiceCallbackHandler;
import inmethod.android.bt.interfaces.IDiscoveryService;

import java.util.ArrayList;
import java.util.List;

public class LeDiscoveryService implements IDiscoveryService {
	private static final String TAG = "InMethod-LeDiscoveryService";
	private static LeDiscoveryService aService;

	private Context aContext;
	private List<String> aNameFilter = new ArrayList<String>();
	private DiscoveryServiceCallbackHandler aHandler;
	private long lScanTimeout = 12000;
	private boolean bRunning = false;
	private BluetoothLeScanner aScanner;
	private boolean bScanning = false;
	/** Runs the scan timeout; the service's own, as callers may replace aHandler while a scan runs. */
	private final Handler aTimer = new Handler(Looper.getMainLooper());

	public static synchronized LeDiscoveryService getInstance() {
		if (aService == null) aService = new LeDiscoveryService();
		return aService;
	}

	private final Runnable aTimeout = new Runnable() {
		public void run() {
			if (!bScanning) return;
			stopScan();
			aHandler.DeviceDiscoveryStatus(false, null);
		}
	};

	private final ScanCallback aScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			aHandler.post(new Runnable() {
				public void run() {
					found(result);
				}
			});
		}
	};

	public void setContext(Context context) { aContext = context; }
	public void setBlueToothDeviceNameFilter(List<String> keywords) { aNameFilter = new ArrayList<String>(keywords); }
	public void setCallBackHandler(DiscoveryServiceCallbackHandler handler) { aHandler = handler; }
	public void setScanTimeout(long timeout) { lScanTimeout = timeout; }
	public boolean isRunning() { return bRunning; }

	private BluetoothAdapter adapter() {
		return ((BluetoothManager) aContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public void startService() throws Exception {
		BluetoothAdapter adapter = adapter();
		final boolean on = adapter != null && adapter.isEnabled();
		bRunning = on;
		aHandler.post(new Runnable() {
			public void run() {
				aHandler.StartServiceStatus(on, on ? DiscoveryServiceCallbackHandler.START_SERVICE_STARTED
						: DiscoveryServiceCallbackHandler.START_SERVICE_ADAPTER_OFF);
			}
		});
	}

	public void doDiscovery() {
		if (bScanning) stopScan();
		aScanner = adapter().getBluetoothLeScanner();
		if (aScanner == null) return;
		bScanning = true;
		aScanner.startScan(null, new ScanSettings.Builder().build(), aScanCallback);
		aTimer.postDelayed(aTimeout, lScanTimeout);
	}

	public void cancelDiscovery() {
		stopScan();
	}

	private void stopScan() {
		aTimer.removeCallbacks(aTimeout);
		if (bScanning && aScanner != null) aScanner.stopScan(aScanCallback);
		bScanning = false;
	}

	private void found(ScanResult result) {
		String name = result.getDevice().getName();
		if (!bScanning || name == null) return;
		for (String keyword : aNameFilter) {
			if (name.contains(keyword)) {
				Log.d(TAG, "found " + name + " " + result.getDevice().getAddress());
				stopScan();
				BTInfo info = new BTInfo();
				info.setDeviceName(name);
				info.setDeviceAddress(result.getDevice().getAddress());
				info.setDeviceBlueToothType(result.getDevice().getType());
				info.setAdvertisementData(result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
				aHandler.DeviceDiscoveryStatus(true, info);
				return;
			}
		}
	}
}
