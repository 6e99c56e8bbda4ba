package com.velveria.pclinklibrary.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the PCLink meter library's Bluetooth connection, over Android's BLE API: scans for
 * the paired meter, connects, turns notifications on, writes command frames (MeterCmdService) and
 * collects the answers.
 *
 * GATT layout of a meter (the serial-over-BLE service known as Nordic UART Service):
 *   service 6E400001-B5A3-F393-E0A9-E50E24DCCA9E
 *     6E400002-B5A3-F393-E0A9-E50E24DCCA9E  write: a command frame, one byte per value
 *     6E400003-B5A3-F393-E0A9-E50E24DCCA9E  notify: the meter's answer bytes (client configuration
 *                                           descriptor 00002902-0000-1000-8000-00805F9B34FB)
 * Reports to the handler: what = 1, arg1 = 6 the paired meter was found (then LeConnect), 4 connected
 * (LeConnected). getState(): 0 idle, 1 listening (scanning), 2 connecting, 3 connected.
 */
public class AndroidBluetoothConnection extends AbstractConnection {
	public interface LeConnectedListener {
		void onConnectionTimeout();

		void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState);

		void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

		/** A notification that is no answer to a command. */
		void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	}

	public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID NOTIFY = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	private static final int STATE_NONE = 0, STATE_LISTEN = 1, STATE_CONNECTING = 2, STATE_CONNECTED = 3;
	private static final int MESSAGE_STATE_CHANGE = 1, FOUND = 6, CONNECTED = 4;

	private final Handler handler;
	private final List<String> pairedAddresses = new ArrayList<String>();
	private final LinkedBlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();
	private volatile int state = STATE_NONE;
	private volatile boolean connected, awaitingAnswer;
	private boolean scanKNV;
	private LeConnectedListener listener;
	private BluetoothLeScanner scanner;
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCharacteristic writeCharacteristic;
	private String deviceName, deviceAddress;

	public AndroidBluetoothConnection(Handler handler) {
		this.handler = handler;
	}

	/** Whether a scan also takes a KNV V125 scale that is not in the paired list. */
	public void canScanV3KNV(boolean can) {
		scanKNV = can;
	}

	/** Takes the addresses under BLE_PAIRED_METER_ADDR_0 .. BLE_PAIRED_METER_ADDR_(count-1). */
	public void updatePairedList(Map<String, String> pairedList, int count) {
		pairedAddresses.clear();
		for (int i = 0; i < count; i++) {
			String address = pairedList.get("BLE_PAIRED_METER_ADDR_" + i);
			if (address != null) {
				pairedAddresses.add(address.toUpperCase());
			}
		}
	}

	public void setLeConnectedListener(LeConnectedListener listener) {
		this.listener = listener;
	}

	public int getState() {
		return state;
	}

	public String getConnectedDeviceName() {
		return deviceName;
	}

	public String getConnectedDeviceAddress() {
		return deviceAddress;
	}

	public boolean isConnected() {
		return connected;
	}

	/** Scans for a paired meter; the first one seen is reported (arg1 6). */
	public void LeListen() {
		scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		state = STATE_LISTEN;
		scanner.startScan(scanCallback);
	}

	/** This stand-in speaks BLE only, so listening is LeListen. */
	public void listen() {
		LeListen();
	}

	public void LeConnect(Context context, BluetoothDevice device) {
		state = STATE_CONNECTING;
		gatt = device.connectGatt(context, false, gattCallback);
	}

	/** Called once notifications are on: the meter can be talked to (arg1 4). */
	public void LeConnected(BluetoothDevice device) {
		deviceAddress = device.getAddress();
		connected = true;
		state = STATE_CONNECTED;
		handler.obtainMessage(MESSAGE_STATE_CHANGE, CONNECTED, -1).sendToTarget();
	}

	public void LeDisconnect() {
		if (state == STATE_LISTEN && scanner != null) {
			scanner.stopScan(scanCallback);
		}
		connected = false;
		state = STATE_NONE;
		BluetoothGatt g = gatt;
		gatt = null;
		if (g != null) {
			g.disconnect();
			g.close();
		}
	}

	public void disconnect() {
		LeDisconnect();
	}

	/** Writes the frame and collects an answer frame, each try waiting the rx timeout per value. */
	@Override
	public int[] sendAndReceive(int[] tx) {
		try {
			for (int attempt = 0; attempt < Math.max(1, retryTimes); attempt++) {
				received.clear();
				awaitingAnswer = true;
				write(tx);
				int[] rx = receive(MeterCmdService.FRAME_LENGTH);
				if (rx != null) {
					return rx;
				}
			}
			throw new ExceedRetryTimesException();
		} finally {
			awaitingAnswer = false;
		}
	}

	@Override
	public void send(int[] tx) {
		write(tx);
	}

	/** Collects length values the meter sends by itself. */
	public int[] receiveUtilLength(int length) {
		try {
			awaitingAnswer = true;
			for (int attempt = 0; attempt < Math.max(1, retryTimes); attempt++) {
				int[] rx = receive(length);
				if (rx != null) {
					return rx;
				}
			}
			throw new ExceedRetryTimesException();
		} finally {
			awaitingAnswer = false;
		}
	}

	private void write(int[] tx) {
		BluetoothGatt g = gatt;
		BluetoothGattCharacteristic c = writeCharacteristic;
		if (!connected || g == null || c == null) {
			throw new NotConnectSerialPortException("meter not connected");
		}
		pause(txCommandDelayInMillis);
		byte[] bytes = new byte[tx.length];
		for (int i = 0; i < tx.length; i++) {
			bytes[i] = (byte) tx[i];
		}
		synchronized (c) {
			c.setValue(bytes);
			g.writeCharacteristic(c);
		}
	}

	private int[] receive(int length) {
		int[] rx = new int[length];
		try {
			for (int i = 0; i < length; i++) {
				Integer value = received.poll(rxTimeoutInMillis, TimeUnit.MILLISECONDS);
				if (value == null) {
					return null;
				}
				rx[i] = value;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		return rx;
	}

	private static void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			String name = device.getName();
			boolean paired = pairedAddresses.contains(device.getAddress().toUpperCase())
					|| (scanKNV && "knv v125".equalsIgnoreCase(name));
			if (state != STATE_LISTEN || !paired) {
				return;
			}
			scanner.stopScan(this);
			deviceAddress = device.getAddress();
			deviceName = name;
			state = STATE_CONNECTING;
			handler.obtainMessage(MESSAGE_STATE_CHANGE, FOUND, -1).sendToTarget();
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connected = false;
				state = STATE_NONE;
				if (listener != null) {
					listener.onConnectionStateChange_Disconnect(g, status, newState);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(SERVICE);
			if (service == null) {
				g.disconnect();
				return;
			}
			writeCharacteristic = service.getCharacteristic(WRITE);
			BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
			g.setCharacteristicNotification(notify, true);
			BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			g.writeDescriptor(config);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (listener != null) {
				listener.onDescriptorWrite_Complete(g, descriptor, status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			if (awaitingAnswer) {
				for (byte b : characteristic.getValue()) {
					received.add(b & 0xFF);
				}
			} else if (listener != null) {
				listener.onCharacteristicChanged_Notify(g, characteristic);
			}
			if (listener != null) {
				listener.onCharacteristicChanged(g, characteristic);
			}
		}
	};
}
