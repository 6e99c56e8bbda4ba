package com.velveria.pclinklibrary.meter.record;

import java.util.Date;

/** Stand-in for the PCLink meter library's stored thermometer record (degrees Celsius). */
public class TemperatureRecord extends AbstractRecord {
	private final Date measureTime;
	private final double objectTemperature;

	public TemperatureRecord(Date measureTime, double objectTemperature) {
		this.measureTime = measureTime;
		this.objectTemperature = objectTemperature;
	}

	public Date getMeasureTime() {
		return measureTime;
	}

	public double getObjectTemperatureValue() {
		return objectTemperature;
	}
}
