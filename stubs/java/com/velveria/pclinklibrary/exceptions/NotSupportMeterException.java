package com.velveria.pclinklibrary.exceptions;

/** Stand-in for the PCLink meter library's NotSupportMeterException (unchecked, no common parent but RuntimeException). */
public class NotSupportMeterException extends RuntimeException {
	public NotSupportMeterException() {
	}

	public NotSupportMeterException(String message) {
		super(message);
	}
}
