// Stand-in for the HL SDK's com.norvefen.tools.bp.BPRecord (not bundled): one blood-pressure reading.
package com.norvefen.tools.bp;

public class BPRecord {
	private String sDate;
	private String sTime;
	private float fSystolic;
	private float fDiastolic;
	private int iPulse;
	private int iIHB;
	private int iMultiRead;
	private int i3DPosition;
	private String sUserID;

	public String getDate() { return sDate; }
	public void setDate(String date) { sDate = date; }
	public String getTime() { return sTime; }
	public void setTime(String time) { sTime = time; }
	public float getSystolic() { return fSystolic; }
	public void setSystolic(float systolic) { fSystolic = systolic; }
	public float getDiastolic() { return fDiastolic; }
	public void setDiastolic(float diastolic) { fDiastolic = diastolic; }
	public int getPulse() { return iPulse; }
	public void setPulse(int pulse) { iPulse = pulse; }
	public int getIHB() { return iIHB; }
	public void setIHB(int ihb) { iIHB = ihb; }
	public int getMultiRead() { return iMultiRead; }
	public void setMultiRead(int multiRead) { iMultiRead = multiRead; }
	public int get3DPosition() { return i3DPosition; }
	public void set3DPosition(int position) { i3DPosition = position; }
	public String getUserID() { return sUserID; }
	public void setUserID(String userID) { sUserID = userID; }
}
