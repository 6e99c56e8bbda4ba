/*
 * Holds the decoded state of a blood-pressure device header: protocol version, a 16-byte raw
 * buffer, memory type, base year, current user, and a record index and full flag for each of users
 * 0 to 2. User count and per-user record limit are not stored. They are looked up from
 * BPRawDataParser by memory type, so until setMemType runs, that lookup receives -1.
 */
package com.norvefen.tools.bp;

public class BPHeader {
	public static final int PROTOCOL_V1 = 1;
	public static final int PROTOCOL_BPMv2 = 2;
	
	private int iProtoclVersion = PROTOCOL_V1;

	private byte[] raw = new byte[16];

	private int mem_type = -1;

	private int currentUser;
	private boolean person0_full;
	private boolean person1_full;
	private boolean person2_full;

	private int person0_idx;
	private int person1_idx;
	private int person2_idx;
	private int baseYear;

	private boolean hasMultiReadFunction = false;

	public byte[] getOriginalData() {
		return byteOriginalData;
	}

	public void setOriginalData(byte[] originalData) {
		// Stores a copy, so later changes to the caller's array do not reach the header. The
		// getter returns that stored array itself.
		byteOriginalData = originalData.clone();
	}

	private byte[] byteOriginalData;
	
	public void setProtocolVersion(int ver) {
		iProtoclVersion = ver;
	}
	
	public int getProtocolVersion() {
		return iProtoclVersion;
	}

	public void setRawData(byte[] raw) {
		// Unlike setOriginalData, this keeps the caller's array reference.
		this.raw = raw;
	}

	public byte[] getRawData() {
		return raw;
	}

	public void setMultiReadFunction(boolean multiReadFunction) {
		hasMultiReadFunction = multiReadFunction;
	}

	public boolean hasMultiReadFunction() {
		return hasMultiReadFunction;
	}

	/**
	 * Indexes other than 0, 1 and 2 return -1 here and false from getPersonFull, and both setters
	 * ignore them.
	 */
	public int getPersonIndex(int idx) {
		if (idx == 0) {
			return person0_idx;
		} else if (idx == 1) {
			return person1_idx;
		} else if (idx == 2) {
			return person2_idx;
		}
		return -1;
	}

	public void setPersonIndex(int idx, int value) {
		if (idx == 0) {
			person0_idx = value;
		} else if (idx == 1) {
			person1_idx = value;
		} else if (idx == 2) {
			person2_idx = value;
		}
	}

	public boolean getPersonFull(int idx) {
		if (idx == 0) {
			return person0_full;
		} else if (idx == 1) {
			return person1_full;
		} else if (idx == 2) {
			return person2_full;
		}
		return false;
	}

	public void setPersonFull(int idx, boolean value) {
		if (idx == 0) {
			person0_full = value;
		} else if (idx == 1) {
			person1_full = value;
		} else if (idx == 2) {
			person2_full = value;
		}
	}

	public int getMemType() {
		return mem_type;
	}

	public void setMemType(int mem_type) {
		this.mem_type = mem_type;
	}

	public int getBaseYear() {
		return baseYear;
	}

	public void setBaseYear(int baseYear) {
		// A base year of 255 is stored as 0.
		if (baseYear != 255) {
			this.baseYear = baseYear;
		} else {
			this.baseYear = 0;
		}
	}

	public int getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(int currentUser) {
		this.currentUser = currentUser;
	}

	public int getTotalUsers() {
		return BPRawDataParser.getTotalUsersByMemType(getMemType());
	}
	
	/**
	 * @return <i>int</i> max record limit per user
	 */
	public int getMaxRecordsPerUser() {
		return BPRawDataParser.getMaxRecordByMemType(getMemType());
	}
}
