/*
 * Holds a parsed glucose header with a record count, an offset count and a unit code.
 * BGRawDataParser uses all three: the offsets to reorder the buffer, the count to bound the decode
 * loop, and the unit for each record.
 */
package com.norvefen.tools.bg;

public class BGHeader {
	/** unit >= 0.1 mmol/l */
	public static final int UNIT_MMOL = 0;
	/** unit >= 1 mg/dl */
	public static final int UNIT_MGDL = 1;

	private int iRecords;
	private int iOffsets;
	private int iUnits = UNIT_MMOL;

	public void setRecords(int iRecords) {
		this.iRecords = iRecords;
	}

	public int getRecords() {
		return iRecords;
	}

	public void setOffsets(int iOffsets) {
		this.iOffsets = iOffsets;
	}

	public int getOffsets() {
		return iOffsets;
	}

	public void setUnit(int iUnits) {
		this.iUnits = iUnits;
	}

	public int getUnit() {
		return iUnits;
	}
}
