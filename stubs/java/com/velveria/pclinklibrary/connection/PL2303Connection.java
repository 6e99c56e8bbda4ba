package com.velveria.pclinklibrary.connection;

import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;

/**
 * Stand-in for the PCLink meter library's USB serial (PL2303) connection, present for the build:
 * this host has no USB serial adapter, so every exchange ends in NotConnectSerialPortException.
 */
public class PL2303Connection extends AbstractConnection {
	@Override
	public int[] sendAndReceive(int[] tx) {
		throw new NotConnectSerialPortException();
	}

	@Override
	public void send(int[] tx) {
		throw new NotConnectSerialPortException();
	}
}
