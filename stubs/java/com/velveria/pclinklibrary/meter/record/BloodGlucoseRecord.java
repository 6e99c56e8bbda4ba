package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the PCLink meter library's stored glucose-meter record; the LAC, HCT, CHOL, KT, HB
 * and UA records are this record with their own type.
 */
public class BloodGlucoseRecord extends AbstractRecord {
	private final Date measureTime;
	private final boolean error;
	private final int value, index;
	private final BloodGlucoseType unitType, type;

	public BloodGlucoseRecord(List<int[]> bytes, Date measureTime, User user, boolean error, int value, int index,
			BloodGlucoseType unitType, BloodGlucoseType type, int reserved) {
		this.measureTime = measureTime;
		this.error = error;
		this.value = value;
		this.index = index;
		this.unitType = unitType;
		this.type = type;
	}

	public Date getMeasureTime() {
		return measureTime;
	}

	public boolean isError() {
		return error;
	}

	public int getValue() {
		return value;
	}

	public int getIndex() {
		return index;
	}

	/** General, AC, PC or QC. */
	public BloodGlucoseType getUnitType() {
		return unitType;
	}

	public BloodGlucoseType getType() {
		return type;
	}
}
