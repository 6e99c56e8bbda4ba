package com.velveria.pclinklibrary.meter.record;

/** Stand-in for the PCLink meter library's version answer (command 0x29) of a meter. */
public class DeviceVersionRecord extends AbstractRecord {
	private final int maskVersion;

	public DeviceVersionRecord(int maskVersion) {
		this.maskVersion = maskVersion;
	}

	public int getMaskVersion() {
		return maskVersion;
	}
}
