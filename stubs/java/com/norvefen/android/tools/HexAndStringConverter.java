// Stand-in for the HL SDK's com.norvefen.android.tools.HexAndStringConverter (not bundled).
package com.norvefen.android.tools;

public class HexAndStringConverter {
	/** "6C 53 06" style text of the bytes, for logs and error messages. */
	public static String getHexToString(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			if (s.length() > 0) s.append(' ');
			s.append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}

	/** "6C5306": two hex digits per byte. */
	public static String convertHexByteToHexString(byte[] b) {
		return getHexToString(b).replace(" ", "");
	}

	/** "3132" -> "12": each pair of hex digits is one character. */
	public static String convertHexStringToAsciiString(String hex) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2)
			s.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		return s.toString();
	}
}
