/*
 * Decodes thermometer memory dumps into IrHeader and IrValues objects, and offers hex and
 * byte-slicing helpers. The header must be parsed first, since parseValuesHexData reads its index
 * and empty flag. Those decide whether any slot is read and the order the twelve slots are walked.
 * Each slot gives one IrRecord: a two-byte temperature converted to Celsius and Fahrenheit, plus a
 * timestamp collected from per-field byte tables.
 */
package com.norvefen.tools.thermo;

import com.norvefen.tools.DataFormatException;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class IrRawDataParser {
	
	private IrRawDataParser() {
		
	}
	
	/**
	 * Not a singleton; each call returns a new, stateless parser.
	 */
	public static IrRawDataParser getInstance() {
		return new IrRawDataParser();
	}
	
	public IrHeader parseHeaderHexData(byte[] headerHexData) throws DataFormatException {
		IrHeader aHeader = new IrHeader();
		
		try {
			// Byte 30 is the slot the device wrote last. A short array ends up in the catch and
			// returns null rather than throwing.
			int index = headerHexData[30] & (0xff);
			aHeader.setIndex(index);
		}catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}	
		
		// Runs after the index read, so an array of exactly 31 bytes gets this DataFormatException
		// instead of a null return.
		boolean isEmpty = IrHeader.checkEmpty(headerHexData);
		aHeader.setEmpty(isEmpty);
		
		// Only bit 0 of byte 2 is kept, so the unit is always UNIT_C (0) or UNIT_F (1).
		int unit = headerHexData[2] & (0x01);
		aHeader.setDefaultUnit(unit);
		
		return aHeader;
	}
	
	public IrValues parseValuesHexData(IrHeader aHeader, byte[] valuesHexData) throws DataFormatException {
		IrValues aValues = new IrValues();
		int iIndex = aHeader.getIndex();
	
		// An empty memory returns an IrValues with no records and reads nothing from
		// valuesHexData.
		if ( aHeader.getEmpty() ) return aValues;
		
		try {
			//from the current index to the previous
			if ( iIndex > 0 ) {
				for( int i = iIndex; i > 0; i -- )
					aValues.addRecord(decodeOneRecord(i, valuesHexData));
			}
			
			aValues.addRecord(decodeOneRecord(0, valuesHexData));
			
			//from the last index to the current(+1)
			for( int i = 11; i > iIndex; i -- ) {
				IrRecord aRecord = decodeOneRecord(i, valuesHexData);
				if ( aRecord != null ) aValues.addRecord(aRecord); 
			}
	
		}catch(Exception e) {
			// Any runtime failure while collecting is reported as one DataFormatException; the
			// cause is dropped.
			throw new DataFormatException("add record faild!");
		}

		return aValues;
	}
	
	private IrRecord decodeOneRecord(int index, byte[] raw) throws DataFormatException{
		if ( raw == null )
			throw new DataFormatException("null value");
		
		IrRecord aRecord = new IrRecord();
		try{
			
			// A temperature word of ffff marks an unused slot, and the method returns null for it.
			if ( ((raw[2*index + 4] & 0xff) == 255 ) && 
					((raw[2*index + 5] & 0xff) == 255 ))
				return null;
			
			// The temperature is big-endian at bytes 4+2i and 5+2i, in hundredths of a degree
			// Celsius.
			int data = (raw[2*index + 4] & 0xff) *  256 + (raw[2*index + 5] & 0xff);
			
			System.out.println("IrRawDataParser data =" + data);
			
			// Example: data 3675 divides to 36.75, which rounds half-up to 36.8 °C. For
			// Fahrenheit, 3675*9/500 is 66.15, which rounds to 66.2, plus 32 gives 98.2 °F.
			float fThermoC = new BigDecimal(data).divide(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP).floatValue();
			float fThermoF = new BigDecimal(data*9).divide(new BigDecimal(500), 1, RoundingMode.HALF_UP).add(new BigDecimal(32)).floatValue();
			
			aRecord.setThermoC(fThermoC);
			aRecord.setThermoF(fThermoF);
			
			// Each time field has its own table and the slot index selects the entry: year from
			// 128+i, then month, day, hour, minute and seconds from the offsets below.
			int iYear = 2000 + (raw[index+128] & 0xff);
			
			System.out.println("Year = " + iYear);
			
			int iMonth = raw[index+141] & 0xff;		//month
			int iDay = raw[index+154] & 0xff;			//day
			int iHour = raw[index+167] & 0xff;			//hour
			int iMinute = raw[index+180] & 0xff;		//minute
			int iSeconds = raw[index+192] & 0xff;		//seconds
			
			String sMonth = iMonth < 10 ? "0" + iMonth : ""+iMonth;
			String sDay = iDay < 10 ? "0" + iDay : ""+iDay;
			String sHour = iHour < 10 ? "0" + iHour : ""+iHour;
			String sMinute = iMinute < 10 ? "0" + iMinute : ""+iMinute;
			String sSeconds = iSeconds < 10 ? "0" + iSeconds : ""+iSeconds;
			
			// The date is built as YYYYMMDD and the time as HH:MM:SS, which IrRecord.getSeed
			// relies on.
			String sDate = iYear + sMonth + sDay;
			String sTime = sHour + ":" + sMinute + ":" + sSeconds;
			
			aRecord.setDate(sDate);
			aRecord.setTime(sTime);
			
			return aRecord;
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	//=============================================
	//===============Hex Functions=================
	//=============================================
	
	static final String HEXES = "0123456789ABCDEF";   
	
	public static String getHex( byte raw ) {   
        return new StringBuilder(2).   
        append(HEXES.charAt((raw & 0xF0) >> 4)).   
        append(HEXES.charAt(raw & 0x0F)).toString();   
    }
	
	/**
	 * Encodes the first len bytes as uppercase hex, two characters per byte. len must not exceed
	 * raw.length.
	 */
	public static String getHex( byte[] raw, int len) {   
        if (raw == null) {   
            return null;   
        }   
        final StringBuilder hex = new StringBuilder(2 * len);   
        for(int i = 0; i < len ; i++) {   
            final byte b = raw[i];   
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(   
                    HEXES.charAt((b & 0x0F)));   
        }   
        return hex.toString();   
    }
	
	/**
	 * Parses pairs of hex digits into bytes and ignores a trailing odd character. A non-hex pair
	 * makes the method return null.
	 */
	public static byte[] getStringHexToByte(String src) {
		byte[] result = new byte[src.length() / 2];
		
		try {
			for ( int i = 0; i < result.length; i++ ) {
				String s = src.substring(0, 2);
				src = src.substring(2);
				
				int k = Integer.parseInt(s,16);
				if ( k > 0x80) k-= 256;
				
				result[i] = (byte)k;
			}
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return result;
	}
	
	/**
	 * Copies from begin to the end of src.
	 */
	public static byte[] subbytes(byte[] src, int begin) {
		return subbytes(src, begin, src.length);
	 }
	
	 /**
	  * The third argument is an exclusive end index: the result holds src[begin] up to
	  * src[count-1].
	  */
	 public static byte[] subbytes(byte[] src, int begin, int count) {
		 byte[] bs = new byte[count - begin];
		 getBytes(src, begin, count, bs, 0);
		 return bs;
	 }
	 
	 public static void getBytes(byte[] src, int sstart, int send, byte[] b, int dstart) {
		 System.arraycopy(src, sstart, b, dstart, send - sstart);
	 }
	 
}
