package com.velveria.pclinklibrary.exceptions;

/** Stand-in for the PCLink meter library's CommunicationTimeoutException (unchecked, no common parent but RuntimeException). */
public class CommunicationTimeoutException extends RuntimeException {
	public CommunicationTimeoutException() {
	}

	public CommunicationTimeoutException(String message) {
		super(message);
	}
}
