// Stand-in for the inmethod Bluetooth library's LeChatService (not available): a GATT link
// (connectGatt, service discovery, notifications with their 0x2902 descriptor, writes, reads).
package inmethod.android.bt.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import inmethod.android.bt.interfaces.IChatService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LeChatService implements IChatService {
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final BluetoothAdapter aAdapter;
	private final Context aContext;
	private final List<String> aNotifyUUIDs;
	private final List<String> aPending = new ArrayList<String>();
	private BluetoothGatt aGatt;
	private Listener aListener;
	private volatile boolean bConnected = false;

	public LeChatService(BluetoothAdapter adapter, Context context, List<String> notifyUUIDs) {
		aAdapter = adapter;
		aContext = context;
		aNotifyUUIDs = notifyUUIDs;
	}

	private final BluetoothGattCallback aCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
			if (connected == bConnected) return;
			bConnected = connected;
			aListener.onConnectionStatus(connected);
			if (connected) gatt.discoverServices();
			else gatt.close();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			synchronized (aPending) {
				aPending.clear();
				aPending.addAll(aNotifyUUIDs);
			}
			enableNextNotification();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			aListener.onNotificationStatus(status == BluetoothGatt.GATT_SUCCESS, descriptor.getCharacteristic().getUuid().toString());
			enableNextNotification();
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			aListener.onData(c.getUuid().toString(), c.getValue().clone());
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) aListener.onData(c.getUuid().toString(), c.getValue().clone());
		}
	};

	/** Turns on one listed notification at a time; the next follows the descriptor write. */
	@SuppressWarnings("deprecation")
	private void enableNextNotification() {
		while (true) {
			String uuid;
			synchronized (aPending) {
				if (aPending.isEmpty()) return;
				uuid = aPending.remove(0);
			}
			BluetoothGattCharacteristic c = find(uuid);
			if (c == null || !aGatt.setCharacteristicNotification(c, true)) {
				aListener.onNotificationStatus(false, uuid);
				continue;
			}
			BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
			if (d != null) {
				d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (aGatt.writeDescriptor(d)) return;
				aListener.onNotificationStatus(false, uuid);
			} else {
				aListener.onNotificationStatus(true, uuid);
			}
		}
	}

	private BluetoothGattCharacteristic find(String uuid) {
		if (aGatt == null) return null;
		for (BluetoothGattService s : aGatt.getServices()) {
			BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(uuid));
			if (c != null) return c;
		}
		return null;
	}

	public void connect(String address, Listener listener) {
		aListener = listener;
		BluetoothDevice device = aAdapter.getRemoteDevice(address);
		aGatt = device.connectGatt(aContext, false, aCallback, BluetoothDevice.TRANSPORT_LE);
	}

	public boolean isConnected() {
		return bConnected;
	}

	@SuppressWarnings("deprecation")
	public boolean write(String uuid, byte[] data) {
		BluetoothGattCharacteristic c = find(uuid);
		if (c == null) return false;
		c.setValue(data);
		return aGatt.writeCharacteristic(c);
	}

	public boolean read(String uuid) {
		BluetoothGattCharacteristic c = find(uuid);
		return c != null && aGatt.readCharacteristic(c);
	}

	public void stop() {
		if (aGatt == null) return;
		aGatt.disconnect();
		if (bConnected) {
			bConnected = false;
			aListener.onConnectionStatus(false);
		}
		aGatt.close();
	}
}
