package com.velveria.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/** Stand-in for the PCLink meter library's Bluetooth helper. */
public class BluetoothUtil {
	/** The device of the given address (a BLE meter need not be bonded to be connected). */
	public static BluetoothDevice getPairedDevice(String address) {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}
}
