// Stand-in for the HL SDK's com.norvefen.tools.bp.BPValues (not bundled), shaped like bg.BGValues.
package com.norvefen.tools.bp;

import java.util.ArrayList;

public class BPValues {
	private ArrayList<BPRecord> aRecordList = new ArrayList<BPRecord>();
	private byte[] byteOriginalData;

	public ArrayList<BPRecord> getRecordList() {
		return aRecordList;
	}

	public void addRecord(BPRecord record) {
		aRecordList.add(record);
	}

	public void addRecord(int index, BPRecord record) {
		aRecordList.add(index, record);
	}

	public void setOriginalData(byte[] originalData) {
		byteOriginalData = originalData.clone();
	}

	public byte[] getOriginalData() {
		return byteOriginalData;
	}
}
