/*
 * Holds one glucose reading with its date, time, mg/dl and mmol/l values, meal flag, memo and
 * display unit. Records are ordered by a numeric seed built from date and time, which is how
 * BGValues sorts them chronologically.
 */
package com.norvefen.tools.bg;

public class BGRecord implements Comparable<BGRecord> {
    
	/** use m.m./l. */
	public static final int UNIT_MMOL = 0;
	/** use m.g./d.l. */
	public static final int UNIT_MGDL = 1;

	public static final int AC = 1;
	public static final int PC = 2;
	
	private String sDate;
	private String sTime;
	private int imgdl;
	private float fmmol;
	private int iACPC;
	private String sMemo;
	private int iDefaultUnit = UNIT_MMOL;

	@Override
	public int compareTo(BGRecord another) {
		// Records without a date or time get seed -1 and so sort before all dated ones.
		return Long.compare(this.getSeed(), another.getSeed());
	}
	
	/**
	 * 取得識別比較碼 e.g. 2014/06/07 10:25's seed = 1406071025
	 * @return -1 when date and time were not already set.
	 */
	public long getSeed() {
		if(sDate == null || sTime == null) {
			return -1;
		}
		/** For cut 2000 year. e.g. 20140427 -> 140427 */
		String date = sDate.substring(2);
		/** For cut the colon e.g. 20:40 -> 2040 */
		String hh = sTime.substring(0, 2);
		// Expects sDate as yyyyMMdd and sTime as HH:mm, the forms decodeOneRecord builds. Shorter
		// or non-digit strings make substring or parseLong throw.
		String mm = sTime.substring(3, 5);
		return Long.parseLong(date + hh + mm);
	}
	
	public String getDate() {
		return sDate;
	}

	public void setDate(String date) {
		this.sDate = date;
	}

	public String getTime() {
		return sTime;
	}

	public void setTime(String time) {
		this.sTime = time;
	}

	public int getMGDL() {
		return imgdl;
	}

	public void setMGDL(int mgdl) {
		this.imgdl = mgdl;
	}

	public float getMMOL() {
		return fmmol;
	}

	public void setMMOL(float mmol) {
		this.fmmol = mmol;
	}

	public int getACPC() {
		return iACPC;
	}

	public void setACPC(int acpc) {
		this.iACPC = acpc;
	}

	public String getMemo() {
		return sMemo;
	}

	public void setMemo(String memo) {
		this.sMemo = memo;
	}

	public void setDefaultUnit(int unit) {
		this.iDefaultUnit = unit;
	}
	
	public int getDefaultUnit() {
		return iDefaultUnit;
	}
}
