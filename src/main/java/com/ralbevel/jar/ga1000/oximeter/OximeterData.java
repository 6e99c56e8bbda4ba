/*
 * Represents one oximeter reading: raw bytes go to the native auOximeter library, and probe-status
 * and limit-alarm questions are answered by native calls. The Java fields SpO2, PR, PA,
 * motionCount and vbateState feed the display and log formatters, which render a zero or negative
 * value as dashes. Alarms fall into two groups: high, which covers the four limit alarms and is
 * suppressed whenever the reading lacks a value, and medium, which covers probe placement and
 * battery.
 */
package com.ralbevel.jar.ga1000.oximeter;

import com.ralbevel.jar.ga1000.b.ByteUtils;

import java.util.Locale;

public class OximeterData extends ByteUtils {

    public static final String TAG = "OximeterData";
    /**
     * These battery codes are not ordered by charge, so compare them only for equality; vbateState
     * starts as VBAT_FULL.
     */
    public static final int VBAT_LOW = 1;
    public static final int VBAT_MEDIUM = 0;
    public static final int VBAT_FULL = 3;
    public static final int VBAT_CRITICAL = 2;

    private native boolean jniIsInvalidData();
    private native boolean jniSetDataFromBytes(byte[] data);
    private native boolean jniIsPositionWrong();
    private native boolean jniIsSensorOff();
    private native boolean jniIsFingerOff();
    private native boolean jniIsPowerOff();
    private native void jniSetFingerOff();
    private native void jniSetPowerOff();
    private native boolean jniIsSPO2Low();
    private native boolean jniIsSPO2High();
    private native boolean jniIsPRHigh();
    private native boolean jniIsPRLow();
    private native void jniClear();

    /**
     * Motion counts above 12 count as large; a count of exactly 12 does not.
     */
    private static final int INVALID_MOTION = 12;
    private int PA = 0;
    private int PR = 0;
    private int SpO2 = 0;
    private int vbateState = VBAT_FULL;
    private int motionCount;
    private int systemState;
    private int alarmBits;

    static {
        System.loadLibrary("auOximeter");
    }

    public void clear() {
        jniClear();
    }

    public int getMotionCount() {
        return motionCount;
    }

    public int getPA() {
        return PA;
    }

    public int getPR() {
        return PR;
    }

    public int getSpO2() {
        return SpO2;
    }

    /**
     * PA is held in hundredths: 540 formats as "5.40". The default locale can make the decimal
     * separator a comma.
     */
    public String getValueOfPA() {
        if (PA <= 0) {
            return "--" + "." + "--";
        } else {
            return String.format(Locale.getDefault(), "%.2f", PA / 100f);
        }
    }

    public String getValueOfPR() {
        return (PR <= 0 ? "---" : String.valueOf(PR));
    }

    public String getValueOfSpO2() {
        return (SpO2 <= 0 ? "---" : String.valueOf(SpO2));
    }

    public int getVbateState() {
        return this.vbateState;
    }

    /**
     * Each of the four checks already returns false when isNoneValueData is true.
     */
    public boolean hasHighAlarm() {
        return isAlarmPOHigh() || isAlarmPOLow() || isAlarmPRHigh() || isAlarmPRLow();
    }

    /**
     * Of the four battery states, only low and critical raise this alarm.
     */
    public boolean hasMediumAlarm() {
        return isPositionWrong() || isSensorOff() || isFingerOff() || isBattLow() || isBattCritical();
    }

    /**
     * The guard keeps the native limit check from raising an alarm while any value is zero or the
     * probe reports a problem.
     */
    public boolean isAlarmPOHigh() {
        return !isNoneValueData() && jniIsSPO2High();
    }

    public boolean isAlarmPOLow() {
        return !isNoneValueData() && jniIsSPO2Low();
    }

    public boolean isAlarmPRHigh() {
        return !isNoneValueData() && jniIsPRHigh();
    }

    public boolean isAlarmPRLow() {
        return !isNoneValueData() && jniIsPRLow();
    }

    public boolean isBattCritical() {
        return this.vbateState == VBAT_CRITICAL;
    }

    public boolean isBattFull() {
        return this.vbateState == VBAT_FULL;
    }

    public boolean isBattLow() {
        return this.vbateState == VBAT_LOW;
    }

    public boolean isBattMedium() {
        return this.vbateState == VBAT_MEDIUM;
    }

    public boolean isFingerOff() {
        return jniIsFingerOff();
    }

    public boolean isInvalidData() {
        return jniIsInvalidData();
    }

    public boolean isMotionLarge() {
        return this.motionCount > INVALID_MOTION;
    }

    /**
     * Only zero counts as missing here, while the formatters also dash out negatives. For example,
     * SpO2 -1 displays "---" but does not by itself make this true.
     */
    public boolean isNoneValueData() {
        return (this.SpO2 == 0 || this.PR == 0 || this.PA == 0 || isSensorOff() || isFingerOff() || isPositionWrong());
    }

    public boolean isPositionWrong() {
        return jniIsPositionWrong();
    }

    public boolean isPowerOff() {
        return jniIsPowerOff();
    }

    public boolean isSensorOff() {
        return jniIsSensorOff();
    }

    protected void setFingerOff() {
        jniSetFingerOff();
    }

    public void setPowerOff() {
        jniSetPowerOff();
    }

    /**
     * Returns the native library's result for the given bytes.
     */
    protected boolean setVitalData(byte[] value) {
        return jniSetDataFromBytes(value);
    }

    /**
     * Produces comma-separated SpO2, pulse rate, PA and motion count, for example "97,72,5.40,3"
     * when PA is 540.
     */
    public String toLogString() {
        return  getValueOfSpO2() + ","   // SpO2
                + getValueOfPR()  + ","  // Pulse Rate
                + getValueOfPA() + ","
                + this.motionCount ;
    }

    /**
     * Unlike toLogString, this leaves out the motion count.
     */
    @Override
    public String toString() {
        return (" SpO2 : " + (SpO2 <= 0 ? "---" : String.valueOf(SpO2))
                + " PR : " + (PR <= 0 ? "---" : String.valueOf(PR))
                + " PA : " + getValueOfPA()) ;
    }


}
