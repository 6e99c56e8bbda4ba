/*
 * Collects decoded glucose records in insertion order. sortRecordList reorders them in place by
 * each record's date-time seed, and getRecordList hands out the live list rather than a copy.
 */
package com.norvefen.tools.bg;

import java.util.ArrayList;
import java.util.Collections;

public class BGValues {
	private ArrayList<BGRecord> aRecordList;
	private int iStatus;
	private int iType;
	
	public ArrayList<BGRecord> getRecordList() {
		return aRecordList;
	}

	public BGValues() {
		aRecordList = new ArrayList<BGRecord>();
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

	public void addRecord(BGRecord record) {
		aRecordList.add(record);
	}
	
	public void sortRecordList() {
		Collections.sort(aRecordList);
		
	}
}
