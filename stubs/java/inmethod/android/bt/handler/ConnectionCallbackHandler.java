// Stand-in for the inmethod Bluetooth library's ConnectionCallbackHandler (not available): a
// DeviceConnection reports to it on the main looper; subclasses override the status methods.
package inmethod.android.bt.handler;

import android.os.Handler;
import android.os.Looper;

import inmethod.android.bt.BTInfo;

public class ConnectionCallbackHandler extends Handler {
	protected static final String TAG = "InMethod-ConnectionCallbackHandler";

	public ConnectionCallbackHandler() {
		super(Looper.getMainLooper());
	}

	public void DeviceConnectionStatus(boolean connectionStatus, BTInfo deviceInfo) {
	}

	/** Notification of the characteristic UUID turned on (statusOK) or refused. */
	public void NotificationStatus(boolean statusOK, BTInfo deviceInfo, String uuid) {
	}
}
