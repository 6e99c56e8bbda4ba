/*
 * Static helpers for byte arrays and device identity: hex logging, trimming of trailing zero
 * bytes, and deriving a serial number and a device type from a Bluetooth MAC address.
 * macAddressToSMType builds on macAddressToSerialNumber.
 */
package com.ralbevel.jar.ga1000.others;

import java.util.Arrays;
import java.util.Locale;

public class CommonValues {
    public static String apiVersion = "1.0.2";

    public static char[] getCharArray(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) (bytes[i] & 0xff);
        }
        return chars;
    }

    public enum SM_TYPE{
        NONE, GA1000, GA1001, TEMP, ECG;

        /**
         * valueOf is case-sensitive, so an unknown name or a null falls back to NONE.
         */
        public static SM_TYPE fromString(String sm_type) {
            try {
                return SM_TYPE.valueOf(sm_type);
            }
            catch (Exception ex) {
                return SM_TYPE.NONE;
            }
        }
    }

    /**
     * Produces "[0A FF ]" for {0x0A, 0xFF}, with a space after every byte, and "[]" for an empty
     * array.
     */
    public static String log(byte[] bytes) {
        String result = "[";
        char[] chars = getCharArray(bytes);
        for (int i = 0; i < chars.length; i++) {
            String hexValue = String.format("%H", chars[i]);
            if (hexValue.length() == 1) hexValue = "0" + hexValue;
            result += (hexValue + " ");
        }
        result += "]";
        return result;
    }

    public static CommonValues.SM_TYPE macAddressToSMType(String macAddress) {
        String serialnumber = macAddressToSerialNumber(macAddress).toLowerCase(Locale.getDefault());
        // A malformed address gives an empty serial and so maps to NONE. A serial starting with
        // '4' to '7' gives TEMP, and 'c' to 'f' or any other character gives ECG.
        if (serialnumber.length() != 6) {
            return CommonValues.SM_TYPE.NONE;
        }
        char prefix = serialnumber.charAt(0);
        if (prefix >= '0' && prefix <= '3') {
            return CommonValues.SM_TYPE.GA1000;
        }
        if (prefix >= '4' && prefix <= '7') {
            return CommonValues.SM_TYPE.TEMP;
        }
        if (prefix == '8' || prefix == '9' || prefix == 'a' || prefix == 'b') {
            return CommonValues.SM_TYPE.GA1001;
        }
        return CommonValues.SM_TYPE.ECG;
    }

    public static String macAddressToSerialNumber(String macAddress) {
        // Six colon-separated parts keep parts 3 to 5 joined together. A single 12-character
        // string keeps its last six characters, and anything else gives an empty string.
        String[] parts = macAddress.split(":");
        if (parts.length != 6) {
            if (parts.length == 1) {
                if (macAddress.length() == 12) {
                    return parts[0].substring(6);
                }
                return "";
            }
            return "";
        }
        String serialNumber = "";
        for (int i = 3; i <= 5; i++) {
            serialNumber += parts[i];
        }
        return serialNumber;
    }

    public static byte[] trim(byte[] bytes) {
        int i = bytes.length - 1;
        // Drops only trailing zero bytes: {1, 0, 2, 0, 0} becomes {1, 0, 2}, and an all-zero or
        // empty array becomes empty.
        while (i >= 0 && bytes[i] == 0) {
            --i;
        }

        return Arrays.copyOf(bytes, i + 1);
    }
}
