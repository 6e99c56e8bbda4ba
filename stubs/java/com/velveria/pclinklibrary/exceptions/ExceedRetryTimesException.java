package com.velveria.pclinklibrary.exceptions;

/** Stand-in for the PCLink meter library's ExceedRetryTimesException (unchecked, no common parent but RuntimeException). */
public class ExceedRetryTimesException extends RuntimeException {
	public ExceedRetryTimesException() {
	}

	public ExceedRetryTimesException(String message) {
		super(message);
	}
}
