/*
 * Holds the four alarm limits of an oximeter (SpO2 upper and lower, pulse rate upper and lower),
 * each paired with an off flag. The pulse-rate defaults depend on the is1001 flag fixed at
 * construction, and the setters use that flag when they turn a sentinel value into a default. A
 * static native factory can also build an instance from raw bytes, so the class's static
 * initializer loads the native library first. equals compares only the limits that are switched
 * on, and clone copies every value and flag through the setters.
 */
package com.ralbevel.jar.ga1000.oximeter;

public class OximeterAlarmLimit {

    public static final int DEFAULT_PR_MAX_LO = 75;
    public static final int DEFAULT_PR_MIN_LO = 30;

    public static final int DEFAULT_SPO2_MAX = 100;
    public static final int DEFAULT_SPO2_MIN = 85;
    public static final int DEFAULT_SPO2_MAX_LO = 85;
    public static final int DEFAULT_SPO2_MIN_LO = 50;

    public static final int DEFAULT_SPO2_MAX_HI = 100;
    public static final int DEFAULT_SPO2_MIN_HI = 95;
    private boolean isGA1001;
    static native OximeterAlarmLimit getAlarmLimit(byte[] data, boolean is1001);

    /**
     * The upper pulse-rate default is 200 when is1001 is true and 150 otherwise; setPr_max falls
     * back to this value and defaultAlarm starts from it.
     */
    public static int DEFAULT_PR_MAX(boolean is1001){
        if(is1001){
            return 200;
        }
        return 150;
    }
    /**
     * Returns 275 whatever the flag, and the same holds for DEFAULT_PR_MIN_HI, which returns 110.
     */
    public static int DEFAULT_PR_MAX_HI(boolean is1001){
        return 275;
    }
    public static int DEFAULT_PR_MIN(boolean is1001){
        if(is1001){
            return 75;
        }
        return 50;
    }
    public static int DEFAULT_PR_MIN_HI(boolean is1001){
        return 110;
    }

    /**
     * The SpO2 upper limit starts switched off, while the other three start on. Each value is set
     * before its off flag because a setter given a sentinel forces the flag to true, and the
     * explicit flag call that follows gets the final say.
     */
    public static OximeterAlarmLimit defaultAlarm(boolean is1001) {
        OximeterAlarmLimit alarm = new OximeterAlarmLimit(is1001);
        alarm.setSpo2_max(DEFAULT_SPO2_MAX);
        alarm.setSpo2_max_off(true);
        alarm.setSpo2_min(DEFAULT_SPO2_MIN);
        alarm.setSpo2_min_off(false);
        alarm.setPr_max(DEFAULT_PR_MAX(is1001));
        alarm.setPr_max_off(false);
        alarm.setPr_min(DEFAULT_PR_MIN(is1001));
        alarm.setPr_min_off(false);
        return alarm;
    }

    private int spo2_max;
    private boolean spo2_max_off;
    private int spo2_min;
    private boolean spo2_min_off;
    private int pr_min;
    private boolean pr_min_off;
    private int pr_max;
    private boolean pr_max_off;
    /**
     * Only the model flag is set here: all four limits stay 0 and all four off flags stay false
     * until the setters run.
     */
    public OximeterAlarmLimit(boolean is1001){
        isGA1001 = is1001;
    }
    static {
        System.loadLibrary("auOximeter");
    }

    @Override
    public OximeterAlarmLimit clone() {
        // Each value is copied before its flag, so even if a setter switched a flag on, the copied
        // flag then overwrites it and the copy matches the source.
        OximeterAlarmLimit alarm = new OximeterAlarmLimit(isGA1001);
        alarm.setSpo2_max(this.spo2_max);
        alarm.setSpo2_max_off(this.spo2_max_off);
        alarm.setSpo2_min(this.spo2_min);
        alarm.setSpo2_min_off(this.spo2_min_off);
        alarm.setPr_max(this.pr_max);
        alarm.setPr_max_off(this.pr_max_off);
        alarm.setPr_min(this.pr_min);
        alarm.setPr_min_off(this.pr_min_off);
        return alarm;
    }

    @Override
    public boolean equals(Object another) {
        if (!(another instanceof OximeterAlarmLimit)) {
            return false;
        }
        OximeterAlarmLimit compared = (OximeterAlarmLimit) another;
        if (this.spo2_max_off != compared.spo2_max_off) {
            return false;
        } else if (!this.spo2_max_off && this.spo2_max != compared.spo2_max) {
            return false;
        } else if (this.spo2_min_off != compared.spo2_min_off) {
            return false;
        } else if (!this.spo2_min_off && this.spo2_min != compared.spo2_min) {
            return false;
        } else if (this.pr_max_off != compared.pr_max_off) {
            return false;
        } else if (!this.pr_max_off && this.pr_max != compared.pr_max) {
            return false;
        } else if (this.pr_min_off != compared.pr_min_off) {
            return false;
        } else if (this.pr_min_off || this.pr_min == compared.pr_min) {
            return true;
        }
        return false;
    }

    public int getPr_max() {
        return this.pr_max;
    }

    public int getPr_min() {
        return this.pr_min;
    }

    public int getSpo2_max() {
        return this.spo2_max;
    }

    public int getSpo2_min() {
        return this.spo2_min;
    }

    /**
     * Returns true only when all four limits are off; a single active limit makes it false.
     */
    public boolean isAlarmOff() {
        return this.spo2_max_off & this.spo2_min_off & this.pr_min_off & this.pr_max_off;
    }

    public boolean isPr_max_off() {
        return this.pr_max_off;
    }

    public boolean isPr_min_off() {
        return this.pr_min_off;
    }

    public boolean isSpo2_max_off() {
        return this.spo2_max_off;
    }

    public boolean isSpo2_min_off() {
        return this.spo2_min_off;
    }

    // 65535 or -1 marks the limit as off and falls back to the default value
    public void setPr_max(int pr_max_param) {
        // A value that is not a sentinel leaves pr_max_off as it was rather than clearing it. For
        // example, setPr_max(-1) with is1001 true stores 200 and sets pr_max_off to true.
        if (pr_max_param == 65535 || pr_max_param == -1) {
            this.pr_max_off = true;
            pr_max_param = DEFAULT_PR_MAX(isGA1001);
        }
        this.pr_max = pr_max_param;
    }

    public void setPr_max_off(boolean pr_max_off_param) {
        this.pr_max_off = pr_max_off_param;
    }

    public void setPr_min(int pr_min_param) {
        // For example, setPr_min(65535) with is1001 false stores 50 and turns the limit off.
        if (pr_min_param == 65535 || pr_min_param == -1) {
            this.pr_min_off = true;
            pr_min_param = DEFAULT_PR_MIN(isGA1001);
        }
        this.pr_min = pr_min_param;
    }

    public void setPr_min_off(boolean pr_min_off_param) {
        this.pr_min_off = pr_min_off_param;
    }

    // 255 or -1 marks the limit as off and falls back to the default value
    public void setSpo2_max(int spo2_max_param) {
        // The SpO2 sentinels are 255 and -1, not 65535, so 65535 passed here is stored as is.
        // setSpo2_max(255) stores 100 and sets spo2_max_off.
        if (spo2_max_param == 255 || spo2_max_param == -1) {
            this.spo2_max_off = true;
            spo2_max_param = DEFAULT_SPO2_MAX;
        }
        this.spo2_max = spo2_max_param;
    }

    public void setSpo2_max_off(boolean spo2_max_off_param) {
        this.spo2_max_off = spo2_max_off_param;
    }

    public void setSpo2_min(int spo2_min_param) {
        // For example, setSpo2_min(-1) stores 85 and turns the lower SpO2 limit off.
        if (spo2_min_param == 255 || spo2_min_param == -1) {
            this.spo2_min_off = true;
            spo2_min_param = DEFAULT_SPO2_MIN;
        }
        this.spo2_min = spo2_min_param;
    }

    public void setSpo2_min_off(boolean spo2_min_off_param) {
        this.spo2_min_off = spo2_min_off_param;
    }

    @Override
    public String toString() {
        return "OximeterAlarmLimit{spo2_max=" + this.spo2_max + ", spo2_max_off=" + this.spo2_max_off + ", spo2_min=" + this.spo2_min + ", spo2_min_off=" + this.spo2_min_off + ", pr_min=" + this.pr_min + ", pr_min_off=" + this.pr_min_off + ", pr_max=" + this.pr_max + ", pr_max_off=" + this.pr_max_off + '}';
    }
}
