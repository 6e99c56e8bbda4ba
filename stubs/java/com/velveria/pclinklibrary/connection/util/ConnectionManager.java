package com.velveria.pclinklibrary.connection.util;

import android.os.Handler;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

/** Stand-in for the PCLink meter library's connection factory. */
public class ConnectionManager {
	public static AndroidBluetoothConnection createAndroidBluetoothConnection(Handler handler) {
		return new AndroidBluetoothConnection(handler);
	}
}
