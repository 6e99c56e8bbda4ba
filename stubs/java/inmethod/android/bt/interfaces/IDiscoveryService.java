// Stand-in for the inmethod Bluetooth library's IDiscoveryService (not available).
package inmethod.android.bt.interfaces;

import android.content.Context;

import inmethod.android.bt.handler.DiscoveryServiceCallbackHandler;

import java.util.List;

public interface IDiscoveryService {
	void setContext(Context context);

	/** Keywords; a device is found when its name contains one of them. */
	void setBlueToothDeviceNameFilter(List<String> keywords);

	void setCallBackHandler(DiscoveryServiceCallbackHandler handler);

	/** Milliseconds a discovery runs before it reports that no device was found. */
	void setScanTimeout(long timeout);

	boolean isRunning();

	void startService() throws Exception;

	void doDiscovery();

	void cancelDiscovery();
}
