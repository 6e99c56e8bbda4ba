/*
 * A growable list of decoded IrRecords, filled in the order the parser walks slots.
 */
package com.norvefen.tools.thermo;

import java.util.ArrayList;

public class IrValues {
	
	private ArrayList<IrRecord> aRecordList;
	
	public IrValues () {
		aRecordList = new ArrayList<IrRecord>();
	}
	
	public ArrayList<IrRecord> getRecordList() {
		return aRecordList;
	}
	
	public void addRecord(IrRecord record) {
		aRecordList.add(record);
	}
}
