// Stand-in for the inmethod Bluetooth library's IChatService (not available): the link to one device,
// used by DeviceConnection.
package inmethod.android.bt.interfaces;

public interface IChatService {
	/** What the link reports; called on Bluetooth threads. */
	interface Listener {
		void onConnectionStatus(boolean connected);

		void onNotificationStatus(boolean ok, String uuid);

		/** Bytes notified by, or read from, the characteristic uuid. */
		void onData(String uuid, byte[] data);
	}

	void connect(String address, Listener listener);

	boolean isConnected();

	/** @return false when the characteristic is missing or the write was refused */
	boolean write(String uuid, byte[] data);

	boolean read(String uuid);

	void stop();
}
