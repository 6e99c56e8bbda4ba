/*
 * Plain holder for the values MeshRawDataParser.decodeDeviceInfo unpacks from a device reply: six
 * flags from one status byte, a nebulizing time, battery voltage, flow rate, frequency and three
 * setting bytes. Every setter stores its argument as given, with no validation or conversion.
 * Every field starts at false or zero.
 */
package com.norvefen.tools.mesh;

public class MeshQueryDeviceInfo {
	
	/**
	 * Each of these six flags mirrors one bit of the status byte, from 0x01 for this one up to
	 * 0x20 for the expired flag.
	 */
	private boolean bDeviceInfoNebulizing;
    private boolean bDeviceInfoWater;
    private boolean bDeviceInfoMedicine;
    private boolean bDeviceInfoMode;
    private boolean bDeviceInfoBattery;
    private boolean bDeviceInfoExpired; 
    /**
     * Signed 16-bit value, so a reply whose high byte is 0x80 or more decodes to a negative time.
     */
    private short srtNebulizingTime;
    /**
     * Already scaled by 0.1 from the raw byte, so a raw 37 arrives here as about 3.7.
     */
    private float fBatteryVoltage;
    /**
     * This field and the three setting bytes below keep the raw signed byte, so a raw 0xC8 reads
     * back as -56. Mask the value with 0xFF to get 0–255.
     */
    private byte bFlowRate;
    /**
     * Already scaled by 0.1 from a two-byte raw value, so a raw 410 is stored as about 41.0.
     */
    private float fFrequency;
    private byte bBuzzerSetting;
    private byte bTimeFormatSetting;
    private byte bDurationtime;
	
	public void setDeviceInfoNebulizing(boolean bValue)
    {
        bDeviceInfoNebulizing = bValue;
    }

    public boolean getDeviceInfoNebulizing()
    {
        return bDeviceInfoNebulizing;
    }

    public void setDeviceInfoWater(boolean bValue)
    {
        bDeviceInfoWater = bValue;
    }

    public boolean getDeviceInfoWater()
    {
        return bDeviceInfoWater;
    }

    public void setDeviceInfoMedicine(boolean bValue)
    {
        bDeviceInfoMedicine = bValue;
    }

    public boolean getDeviceInfoMedicine()
    {
        return bDeviceInfoMedicine;
    }

    public void setDeviceInfoMode(boolean bValue)
    {
        bDeviceInfoMode = bValue;
    }

    public boolean getDeviceInfoMode()
    {
        return bDeviceInfoMode;
    }

    public void setDeviceInfoBattery(boolean bValue)
    {
        bDeviceInfoBattery = bValue;
    }

    public boolean getDeviceInfoBattery()
    {
        return bDeviceInfoBattery;
    }
    
    public void setDeviceInfoExpired(boolean bValue)
    {
        bDeviceInfoExpired = bValue;
    }

    public boolean getDeviceInfoExpired()
    {
        return bDeviceInfoExpired;
    }

    public void setNebulizingTime(short shtValue)
    {
        srtNebulizingTime = shtValue;
    }

    /**
     * Widens the stored short to int and keeps its sign, so -1 stays -1 rather than becoming
     * 65535.
     */
    public int getNebulizingTime()
    {
        return srtNebulizingTime;
    }

    public void setBatteryVoltage(float fValue)
    {
        fBatteryVoltage = fValue;
    }

    public float getBatteryVoltage()
    {
        return fBatteryVoltage;
    }

    public void setFlowRate( byte bValue)
    {
        bFlowRate = bValue;
    }

    public byte getFlowRate()
    {
        return bFlowRate;
    }

    public void setFrequency( float fValue)
    {
        fFrequency = fValue;
    }

    public float getFrequency()
    {
        return fFrequency;
    }

    public void setBuzzerSetting( byte bValue)
    {
        bBuzzerSetting = bValue;
    }

    public byte getBuzzerSetting()
    {
        return bBuzzerSetting;
    }

    public void setTimeFormatSetting( byte bValue)
    {
        bTimeFormatSetting = bValue;
    }

    public byte getTimeFormatSetting()
    {
        return bTimeFormatSetting;
    }

    public void setDurationtime( byte bValue)
    {
        bDurationtime = bValue;
    }

    public byte getDurationtime()
    {
        return bDurationtime;
    }
}
