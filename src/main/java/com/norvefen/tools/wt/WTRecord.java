/*
 * One weight record with user, date, time, weights and memo. Records order ascending by a numeric
 * timestamp, so sorting runs oldest first.
 */
package com.norvefen.tools.wt;

public class WTRecord implements Comparable<WTRecord>{

	@Override
	public int compareTo(WTRecord another) {
		// Ascending, the opposite of IrRecord. A null argument throws.
		return Long.compare(getSeed(), another.getSeed());
	}
	
	private String 	sUserID;
	private float 	fWeightKG;
	private float 	fWeightST;
	private float 	fWeightLBS;
	private String 	sDate; //YYYYMMDD
	private String 	sTime; //##:##
	private String 	sMemo;
	
	public WTRecord() {
		
	}
	
	/**
	 * Drops the century and the colon to form yyMMddHHmm as a long, so each field must keep its
	 * fixed width. It returns -1 when either field is unset, which sorts first.
	 */
	public long getSeed() {
		if ( sDate != null && sTime != null ) {
			return Long.parseLong(sDate.substring(2)+sTime.substring(0,2)+sTime.substring(3,5));
		}
		
		return -1;
	}
	
	public String getUserID() {
		return sUserID;
	}
	
	public void setUserID(String uid) {
		sUserID = uid;
	}
	
	public String getDate() {
		return sDate;
	}
	
	public void setDate(String sDate) {
		this.sDate = sDate;
	}
	
	public String getTime() {
		return sTime;
	}
	
	public void setTime(String sTime) {
		this.sTime = sTime;
	}
	
	public float getWeightKG() {
		return fWeightKG;
	}
	
	public void setWeightKG(float fWeightKG) {
		this.fWeightKG = fWeightKG;
	}
	
	public float getWeightLBS() {
		return fWeightST;
	}
	
	public void setWeightLBS(float fWeightST) {
		this.fWeightST = fWeightST;
	}
	
	public void setMemo(String memo) {
		sMemo = memo;
	}
	
	public String getMemo() {
		return sMemo;
	}
}
