/*
 * Formats a byte array as bracketed, space-separated, two-digit uppercase hex, and holds two sync
 * marker byte constants.
 */
package com.ralbevel.jar.ga1000.b;

public class ByteUtils {
    public static final byte SYNC_CMD = (byte)0xaa;
    public static final byte SYNC_RESP = (byte)0x55;

    public static String bytesToHexString(byte[] bytes) {
        String result = "[";
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char)(bytes[i] & 0xff);
        }
        for (int i = 0; i < chars.length; i++) {
            String hexValue = String.format("%H", chars[i]);
            // %H prints the char's hash code, which is its value, without padding, so 0x0A becomes
            // "A" and is then padded to "0A".
            if (hexValue.length() == 1) hexValue = "0" + hexValue;
            result += (hexValue + " ");
        }
        result += "]";
        return result;
    }


}
