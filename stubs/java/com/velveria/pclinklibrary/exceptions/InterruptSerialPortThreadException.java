package com.velveria.pclinklibrary.exceptions;

/** Stand-in for the PCLink meter library's InterruptSerialPortThreadException (unchecked, no common parent but RuntimeException). */
public class InterruptSerialPortThreadException extends RuntimeException {
	public InterruptSerialPortThreadException() {
	}

	public InterruptSerialPortThreadException(String message) {
		super(message);
	}
}
