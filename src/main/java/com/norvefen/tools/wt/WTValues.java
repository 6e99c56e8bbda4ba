/*
 * Holds the WTRecords decoded from one block, along with type and status values that the caller
 * sets. sortRecordList orders the list in place.
 */
package com.norvefen.tools.wt;

import java.util.ArrayList;
import java.util.Collections;

public class WTValues {
	
	private int iType;
	private int iStatus;
	private ArrayList<WTRecord> aRecordList;
	
	public WTValues () {
		aRecordList = new ArrayList<WTRecord>();
	}
	
	public ArrayList<WTRecord> getRecordList() {
		return aRecordList;
	}
	
	public void setStatus(int status) {
		iStatus = status;
	}
	
	public int getStatus() {
		return iStatus;
	}
	
	public void setType(int type) {
		iType = type;
	}
	
	public int getType() {
		return iType;
	}
	
	public void addRecord(WTRecord record) {
		aRecordList.add(record);
	}
	
	public void sortRecordList() {
		// Sorts ascending by seed through WTRecord.compareTo, oldest first.
		Collections.sort(aRecordList);
	}
}
