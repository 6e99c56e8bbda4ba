/*
 * Decodes a scale's record block of 8-byte entries into WTValues, using a WTHeader for the active
 * user's index, full flag, memory type and base year. The memory type sets the slot capacity. A
 * full memory is first reordered by rebuildFullValue so that decoding runs oldest to newest;
 * otherwise only the first index records are read. Each entry unpacks a packed date, a 12-hour
 * time and a 14-bit weight. Hex and capacity helpers follow.
 */
package com.norvefen.tools.wt;

import java.util.Calendar;

public class WTRawDataParser {

	private static WTRawDataParser aParser;
	
	private WTRawDataParser() {
		
	}
	
	/**
	 * Created lazily on first call and shared afterwards; the parser keeps no per-call state.
	 */
	public static WTRawDataParser getInstance() {
		if ( aParser == null )
			aParser = new WTRawDataParser();
		
		return aParser;
	}
	
	/**
	 * Rotates the 8-byte records so that slots full+1..max come first, then slots 1..full. Example
	 * with max 4 and full 2: slots 3, 4, 1, 2 land at positions 0 to 3. The result has the input's
	 * length, and any bytes past max records stay zero.
	 */
	private byte[] rebuildFullValue(int max, int full, byte[] valuesHexData) {
		byte[] tempData = new byte[valuesHexData.length];
		int tempIdx = -1;
		for(int idx = full+1; idx <= max; idx++) {
			tempIdx++;
			tempData[tempIdx*8] = valuesHexData[(idx-1)*8];
			tempData[tempIdx*8+1] = valuesHexData[(idx-1)*8+1];
			tempData[tempIdx*8+2] = valuesHexData[(idx-1)*8+2];
			tempData[tempIdx*8+3] = valuesHexData[(idx-1)*8+3];
			tempData[tempIdx*8+4] = valuesHexData[(idx-1)*8+4];
			tempData[tempIdx*8+5] = valuesHexData[(idx-1)*8+5];
			tempData[tempIdx*8+6] = valuesHexData[(idx-1)*8+6];
			tempData[tempIdx*8+7] = valuesHexData[(idx-1)*8+7];
		}
		for(int idx = 1; idx <= full; idx++) {
			tempIdx++;
			tempData[tempIdx*8] = valuesHexData[(idx-1)*8];
			tempData[tempIdx*8+1] = valuesHexData[(idx-1)*8+1];
			tempData[tempIdx*8+2] = valuesHexData[(idx-1)*8+2];
			tempData[tempIdx*8+3] = valuesHexData[(idx-1)*8+3];
			tempData[tempIdx*8+4] = valuesHexData[(idx-1)*8+4];
			tempData[tempIdx*8+5] = valuesHexData[(idx-1)*8+5];
			tempData[tempIdx*8+6] = valuesHexData[(idx-1)*8+6];
			tempData[tempIdx*8+7] = valuesHexData[(idx-1)*8+7];
		}
		return tempData;
	}
	
	/**
	 * A header that is not a WTHeader gives an empty WTValues. Any out-of-range field or exception
	 * returns null for the whole block.
	 */
	public WTValues parseValuesHexData(Object headerObject, byte[] valuesHexData) {
		WTValues aValues = new WTValues();
		
		if(headerObject instanceof WTHeader) {
			WTHeader aHeader = (WTHeader) headerObject;
			// Cloned so the unwrapped case reads a copy and never the caller's array.
			byte[] tempHexData = valuesHexData.clone();
			int max_record = 0;
			int memtype = aHeader.getMemType();
			int baseyear = aHeader.getBaseYear();
			// For the active user this is a write position when the memory is full, or a record
			// count when it is not.
			int full = aHeader.getPersonIndex(aHeader.geCurrentUser());
			boolean b_full = aHeader.getPersonFull(aHeader.geCurrentUser());
			try {
				// Capacities by type: 0→99, 1→90, 2/4→60, 3→48, 5→30, 6→40, 7→80. An unlisted type
				// leaves max_record at 0, so no records are decoded.
				if(memtype == 0) {
					max_record = 99;
					if(b_full) {
						tempHexData = rebuildFullValue(max_record, full, valuesHexData);
					} else {
						max_record = full;
					}
				} else {
					switch(memtype) {
						case 1:
							max_record = 90;
							if(b_full) {
								tempHexData = rebuildFullValue(max_record, full, valuesHexData);
							} else {
								max_record = full;
							}
						break;
						case 2:
						case 4:
							if(b_full) {
								max_record = 60;
								tempHexData = rebuildFullValue(max_record, full, valuesHexData);
							} else {
								max_record = full;
							}
						break;
						case 3:
							max_record = 48;
							if(b_full) {
								tempHexData = rebuildFullValue(max_record, full, valuesHexData);
							} else {
								max_record = full;
							}
						break;
						case 5:
							max_record = 30;
							if(b_full) {
								tempHexData = rebuildFullValue(max_record, full, valuesHexData);
							} else {
								max_record = full;
							}
						break;
						case 6:
							max_record = 40;
							if(b_full) {
								tempHexData = rebuildFullValue(max_record, full, valuesHexData);
							} else {
								max_record = full;
							}
						break;
						case 7:
							max_record = 80;
							if(b_full) {
								tempHexData = rebuildFullValue(max_record, full, valuesHexData);
							} else {
								max_record = full;
							}
						break;
					}
				}
				for(int record = 0; record < max_record; record++) {
 
					WTRecord aRecord = new WTRecord();

					int offset = record * 8;
					/**
					 * Weight is the low 6 bits of byte 6 times 256 plus byte 7, stored unscaled.
					 * Bytes 01 2C give 300.
					 */
					int weight = (tempHexData[offset+6]&0x3f)*256 + (tempHexData[offset+7]&0xff);
                    /**
                     * Byte 0 holds the month in its low nibble and a year offset in bits 4–6. With
                     * base year 10 and offset 3 the year is 2013.
                     */
                    int iMonth = tempHexData[offset] & 0x0f;
                    String sMonth = iMonth < 10 ? "0" + iMonth : ""+iMonth;
                    int iDay = tempHexData[offset+1] & 0xff;
                    String sDay = iDay < 10 ? "0" + iDay : ""+iDay;
                    int iYear = 2000;
                    if(baseyear > 0)
                    	iYear = 2000 + baseyear + ((tempHexData[offset]>>4) & 0x07);
                    else {
                    	// Without a base year, the year is taken as the current one, or the
                    	// previous one if this month and day would fall after now.
                    	Calendar calendar = Calendar.getInstance();    
            			calendar.set(Calendar.MONTH, iMonth-1);
            			calendar.set(Calendar.DAY_OF_MONTH, iDay);

            			if(calendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
            				iYear = Calendar.getInstance().get(Calendar.YEAR)-1;
            			} else {
            				iYear = Calendar.getInstance().get(Calendar.YEAR);
            			}
                    }
                    /**
                     * Bit 7 of byte 2 flags PM, and the low nibble holds the 12-hour hour.
                     */
                    int pm = ((tempHexData[offset+2]>>4) & 0x08);
                    int iHour = tempHexData[offset+2] & 0x0f;
                    
                    String sDate = iYear + sMonth + sDay;
					
                    /**
                     * Converts to 24-hour time: 12 PM stays 12, 1 PM becomes 13, and 12 AM becomes
                     * 0.
                     */
                    if(pm == 0x08) {
                    	if(iHour != 12) iHour+=12;
                    } else {
                    	if(iHour == 12) iHour = 0;
                    }
                    
					String sHour = iHour < 10 ? "0" + iHour : ""+iHour;
					/**
					 * Byte 3 is read signed, so a value of 128 or more goes negative and fails the
					 * check below.
					 */
					int iMinute = tempHexData[offset+3];
					String sMinute = iMinute < 10 ? "0" + iMinute : ""+iMinute;
					
                    /**
                     * One bad field rejects the whole block, not just this entry; years must fall
                     * between 2010 and 2050.
                     */
                    if(iHour <0 || iHour > 24) return null;
                    if(iMinute <0 || iMinute > 60) return null;
                    if(iYear <2010 || iYear > 2050) return null;
                    if(iMonth <0 || iMonth > 12) return null;
                    if(iDay <0 || iDay > 31) return null;
                    
					String sTime = sHour + ":" + sMinute;
					
					aRecord.setDate(sDate);
					aRecord.setTime(sTime);
					aRecord.setWeightKG(weight);
					aValues.addRecord(aRecord);
				}
				
			}catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		return aValues;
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
	 * Encodes the first len bytes as uppercase hex; len must not exceed raw.length.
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
	 * Parses pairs of hex digits into bytes and ignores an odd last character. Invalid hex returns
	 * null.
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
	 * Gives the same capacities that parseValuesHexData uses, and 0 for an unknown type.
	 */
	public static int getMaxRecordByMemType(int memType) {
		int max_record = 0;
		if(memType == 0) {
			max_record = 99;
		} else {
			switch(memType) {
				case 1:
					max_record = 90;
				break;
				case 2:
				case 4:
						max_record = 60;
				break;
				case 3:
					max_record = 48;
				break;
				case 5:
					max_record = 30;
				break;
				case 6:
					max_record = 40;
				break;
				case 7:
					max_record = 80;
				break;
			}
		}
		return max_record;
	}
}
