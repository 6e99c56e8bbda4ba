/*
 * Holds one thermometer header after parsing: the ring slot index, whether the memory is empty,
 * and the default unit. IrRawDataParser fills it from raw bytes and then reads it back to decode
 * the values block.
 */
package com.norvefen.tools.thermo;

import com.norvefen.tools.DataFormatException;

public class IrHeader {
	
	private boolean isEmpty;
	
	public static final int UNIT_C = 0x00;
	public static final int UNIT_F = 0x01;
	
	private int iIndex = 0;
	
	private int iUnit = UNIT_C;
	
	public IrHeader() {
		
	}
	
	public void setDefaultUnit(int unit) {
		iUnit = unit;
	}
	
	public int getDefaultUnit() {
		return iUnit;
	}
	
	public void setEmpty(boolean empty) {
		isEmpty = empty;
	}
	
	public boolean getEmpty() {
		return isEmpty;
	}
	
	/**
	 * Throws for null or arrays under 32 bytes; otherwise the memory counts as empty when bytes 4
	 * and 5 are both 0xff.
	 */
	public static boolean checkEmpty(byte[] recordData) throws DataFormatException {
		//ff ff
		if ( recordData == null || recordData.length < 32 )
			throw new DataFormatException("data null or data length error");
		
		boolean isEmpty = false;
		
		if ( ((recordData[4] & 0xff) == 0xff) && ((recordData[5] & 0xff) == 0xff) )
			isEmpty = true;
		
		return isEmpty;
	}
	
	public void setIndex(int index) {
		iIndex = index;
	}
	
	public int getIndex() {
		return iIndex;
	}
	
	
}
