// Stand-in for the HL SDK's com.norvefen.tools.DataFormatException (not bundled).
package com.norvefen.tools;

public class DataFormatException extends Exception {
	public DataFormatException(String message) {
		super(message);
	}
}
