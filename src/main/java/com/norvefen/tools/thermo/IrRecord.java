/*
 * One thermometer reading in both units with its date and time. Instances compare by a numeric
 * timestamp built from the text fields.
 */
package com.norvefen.tools.thermo;

public class IrRecord implements Comparable<IrRecord>{
	
	private float 	fThermo;
	private float 	fFThermo;
	private String 	sDate; //YYYYMMDD
	private String 	sTime; //##:##:##
	
	public IrRecord(){
		
	}
	
	/**
	 * Drops the century and the colons to form yyMMddHHmmss as a long. It returns -1 when either
	 * field is unset.
	 */
	public long getSeed() {
		if ( sDate != null && sTime != null ) {
			return Long.parseLong(sDate.substring(2)+sTime.substring(0,2)+sTime.substring(3,5)+sTime.substring(6,8));
		}
		return -1;
	}
	
	@Override
	public int compareTo(IrRecord record){
		if ( record != null )
			return Long.compare(record.getSeed(), getSeed());
		
		return 1;
	}
	
	public float getThermoC() { return fThermo;	}
	public void setThermoC(float fThermo) {
		this.fThermo = fThermo;
	}
	
	public float getThermoF() { return fFThermo; }
	public void setThermoF(float fFThermo) {
		this.fFThermo = fFThermo;
	}
	
	public String getDate() { return sDate; }
	public void setDate(String sDate) {
		this.sDate = sDate;
	}
	
	public String getTime() { return sTime; }
	public void setTime(String sTime) {
		this.sTime = sTime;
	}
}
