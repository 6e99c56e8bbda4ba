package com.velveria.pclinklibrary.meter.record;

import java.util.Date;

/** Stand-in for the PCLink meter library's stored blood-pressure record. */
public class BloodPressureRecord extends AbstractRecord {
	/** Irregular heartbeat flag of the record. */
	public enum IHB {
		None(0), Detected(1);

		private final int value;

		IHB(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private final Date measureTime;
	private final int systolic, diastolic, pulse;
	private final IHB ihb;

	public BloodPressureRecord(Date measureTime, int systolic, int diastolic, int pulse, IHB ihb) {
		this.measureTime = measureTime;
		this.systolic = systolic;
		this.diastolic = diastolic;
		this.pulse = pulse;
		this.ihb = ihb;
	}

	public Date getMeasureTime() {
		return measureTime;
	}

	public int getSystolicValue() {
		return systolic;
	}

	public int getDiastolicValue() {
		return diastolic;
	}

	public int getPulseValue() {
		return pulse;
	}

	public IHB getIHB() {
		return ihb;
	}
}
