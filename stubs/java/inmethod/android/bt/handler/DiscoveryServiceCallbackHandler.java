// Stand-in for the inmethod Bluetooth library's DiscoveryServiceCallbackHandler (not available): the
// discovery service reports to it on the main looper; subclasses override the status methods.
package inmethod.android.bt.handler;

import android.os.Handler;
import android.os.Looper;

import inmethod.android.bt.BTInfo;

public class DiscoveryServiceCallbackHandler extends Handler {
	protected static final String TAG = "InMethod-DiscoveryServiceCallbackHandler";
	public static final int START_SERVICE_STARTED = 1;
	public static final int START_SERVICE_ADAPTER_OFF = 2;

	public DiscoveryServiceCallbackHandler() {
		super(Looper.getMainLooper());
	}

	/** type 1: the service started; type 2: the Bluetooth adapter is off. */
	public void StartServiceStatus(boolean statusOK, int type) {
	}

	/** A device matching the name filter (deviceFound true), or none before the scan timeout. */
	public void DeviceDiscoveryStatus(boolean deviceFound, BTInfo deviceInfo) {
	}
}
