// Stand-in for the HL SDK's com.norvefen.tools.CheckSum (not bundled): one-byte checksums.
package com.norvefen.tools;

public class CheckSum {
	/** XOR of all bytes. */
	public static byte xorOneByteCheckSum(byte[] b) {
		byte r = 0;
		for (byte x : b) r ^= x;
		return r;
	}

	/** Sum of all bytes, low 8 bits. */
	public static byte sumOneByteCheckSum(byte[] b) {
		int r = 0;
		for (byte x : b) r += x & 0xFF;
		return (byte) r;
	}
}
