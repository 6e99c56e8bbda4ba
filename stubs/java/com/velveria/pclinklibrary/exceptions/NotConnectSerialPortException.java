package com.velveria.pclinklibrary.exceptions;

/** Stand-in for the PCLink meter library's NotConnectSerialPortException (unchecked, no common parent but RuntimeException). */
public class NotConnectSerialPortException extends RuntimeException {
	public NotConnectSerialPortException() {
	}

	public NotConnectSerialPortException(String message) {
		super(message);
	}
}
