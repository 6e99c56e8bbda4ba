/*
 * Classifies a device from its raw BLE advertisement bytes into the integer type codes used by the
 * command classes; CommandGetBpmRecords runs this check on every received byte to choose its
 * protocol.
 */
package com.norvefen.android.bt;

/**
 * 用來判別 Device 類型
 */
public class DeviceType {
	protected static final String TAG = "HL-SDK-BlueTooth";

    public static final int BPM = 1;
    public static final int BGM = 2;//BG
    public static final int WS = 3;//Weight Scale
    public static final int BPM_OR_BGM = 4;//BPM or BGM
    public static final int THERMO = 5;//Thermometer
    public static final int BPMv2 = 6;//BPMv2
    public static final int NEBULIZER =7;//Nebulizer
    public static int NONE = 99;//unknown type

	/**
	 * Returns only NONE, BPMv2 or NEBULIZER. The first service-data record whose byte 2 is 0x30 or
	 * 0x40 decides the type, and null or empty input gives NONE.
	 */
	public static int checkDeviceTypeFromAdvertisementData(byte[] data)
	{
		if (data==null || data.length == 0)
			return NONE;
		else
		{
			for (ScanRecord record : ScanRecord.parseScanRecord(data)) {
				// 0x16 = service data
				if (record.getType() == 0x16) {
					if (record.getData()[2]==0x30)
						return DeviceType.BPMv2;
					else if (record.getData()[2]==0x40)
						return DeviceType.NEBULIZER;
				}
			}
			return NONE;
		}
	}
}
