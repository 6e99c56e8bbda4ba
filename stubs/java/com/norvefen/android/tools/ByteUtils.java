// Stand-in for the HL SDK's com.norvefen.android.tools.ByteUtils (not bundled): byte-array slicing.
package com.norvefen.android.tools;

import java.util.Arrays;

public class ByteUtils {
	/** Bytes from begin up to, not including, end. */
	public static byte[] subbytes(byte[] b, int begin, int end) {
		return Arrays.copyOfRange(b, begin, end);
	}

	public static byte[] subbytes(byte[] b, int begin) {
		return subbytes(b, begin, b.length);
	}
}
