package com.velveria.pclinklibrary.meter.record;

import java.util.Date;

/** Stand-in for the PCLink meter library's SpO2 reading. */
public class SpO2Record extends AbstractRecord {
	private final Date measureTime;
	private final int spO2, pulse;

	public SpO2Record(Date measureTime, int spO2, int pulse) {
		this.measureTime = measureTime;
		this.spO2 = spO2;
		this.pulse = pulse;
	}

	public Date getMeasureTime() {
		return measureTime;
	}

	public int getSpO2() {
		return spO2;
	}

	public int getPulse() {
		return pulse;
	}
}
