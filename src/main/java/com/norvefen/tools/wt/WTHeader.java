/*
 * Per-user memory state for a scale with three user slots: write index and full flag for each,
 * plus memory type, base year and the active user. WTRawDataParser reads the active user's slot to
 * size and order the records.
 */
package com.norvefen.tools.wt;

public class WTHeader {
	private int     person0_idx;
	private boolean person0_full;
	private int     person1_idx;
	private boolean person1_full;
	private int     person2_idx;
	private boolean person2_full;
	private int     mem_type;
	private int		baseYear;
	private int		currentUser;
	
	public WTHeader() {
		
	}
	
	/**
	 * Users 0 to 2 map to their fields; any other number gives -1, and the setters ignore it.
	 */
	public int getPersonIndex(int person) {
		if(person == 0)
			return person0_idx;
		else if(person == 1)
			return person1_idx;
		else if(person == 2)
			return person2_idx;
		
		return -1;
	}
	
	public void setPersonIndex(int person, int idx) {
		if ( person == 0)
			person0_idx = idx;
		else if ( person == 1)
			person1_idx = idx;
		else if ( person == 2)
			person2_idx = idx;
	}
	
	/**
	 * A full user's memory has wrapped, so its index marks the oldest record rather than the
	 * count.
	 */
	public boolean getPersonFull(int person) {
		if (person == 0)
			return person0_full;
		else if(person == 1)
			return person1_full;
		else if(person == 2)
			return person2_full;
		
		return false;
	}
	
	public void setPersonFull(int person, boolean full) {
		if ( person == 0)
			person0_full = full;
		else if ( person == 1)
			person1_full = full;
		else if ( person == 2)
			person2_full = full;
	}
	
	public int getMemType() {
		return mem_type;
	}
	
	public void setMemType(int memType) {
		mem_type = memType;
	}
	
	public int getBaseYear() {
		return baseYear;
	}
	
	/**
	 * 0xff is stored as 0, which the parser treats as no base year and falls back to the calendar
	 * to pick the year.
	 */
	public void setBaseYear(int year) {
		if(year != 0xff)
			baseYear = year;
		else
			baseYear = 0;
	}
	
	/**
	 * Returns the active user number that the parser passes to getPersonIndex and getPersonFull.
	 */
	public int geCurrentUser() {
		return currentUser;
	}
	
	public void setCurrentUser(int user) {
		currentUser = user;
	}
}
