package com.velveria.pclinklibrary.exceptions;

/** Stand-in for the PCLink meter library's MeterCmdWrongException (unchecked, no common parent but RuntimeException). */
public class MeterCmdWrongException extends RuntimeException {
	public MeterCmdWrongException() {
	}

	public MeterCmdWrongException(String message) {
		super(message);
	}
}
