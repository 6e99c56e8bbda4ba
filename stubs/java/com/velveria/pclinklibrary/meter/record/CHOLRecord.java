package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.Date;
import java.util.List;

/** Stand-in for the PCLink meter library's stored CHOL record. */
public class CHOLRecord extends BloodGlucoseRecord {
	public CHOLRecord(List<int[]> bytes, Date measureTime, User user, boolean error, int value, int index,
			BloodGlucoseType unitType, int reserved) {
		super(bytes, measureTime, user, error, value, index, unitType, BloodGlucoseType.CHOL, reserved);
	}
}
