/*
 * Turns raw mesh query replies into the MeshQuery holder objects through one shared instance.
 * Every decode method ignores the first five bytes and reads fields at fixed offsets from index 5
 * on, with no null or length check. A short array raises ArrayIndexOutOfBoundsException and a null
 * array raises NullPointerException. Text fields are built one byte per character, and numeric
 * fields come from single unsigned bytes or from big-endian signed byte pairs read through
 * BigInteger. The instance keeps no state between calls, so the methods can be called in any
 * order.
 */
package com.norvefen.tools.mesh;

import java.math.BigInteger;

public class MeshRawDataParser {
	
/**
 * Created by getInstance on its first call and reused after that.
 */
private static MeshRawDataParser instance = null;
    
	private MeshRawDataParser() {};
    
    public static MeshRawDataParser getInstance()
    {
        if (instance == null)
        {
           instance = new MeshRawDataParser();
        }
        
        return instance;
    }
    
    /**
     * Needs at least 21 bytes. The model name comes from indexes 5–8, the serial number from 9–16
     * (0x10) and the lifetime from 17–20.
     */
    public MeshQueryContainerInfo decodeContainerInfo(byte[] raw) {
    	
    	MeshQueryContainerInfo cContainerInfo = new MeshQueryContainerInfo();
    	String s1, s2, s3, s4, s5, s6, s7, s8;
    	
    	 // Each byte is cast straight to char, so bytes 0x00–0x7F become the matching ASCII
    	 // character, while a negative byte such as 0xE9 becomes char 0xFFE9. Padding bytes are
    	 // kept in the string.
    	 s1 = new Character((char) raw[0x05]).toString();
         s2 = new Character((char) raw[0x06]).toString();
         s3 = new Character((char) raw[0x07]).toString();
         s4 = new Character((char) raw[0x08]).toString();
    	cContainerInfo.setModelName(s1 + s2 + s3 + s4);
    	 
 		s1 = new Character((char) raw[0x09]).toString();
        s2 = new Character((char) raw[0x0A]).toString();
        s3 = new Character((char) raw[0x0B]).toString();
        s4 = new Character((char) raw[0x0C]).toString();
        s5 = new Character((char) raw[0x0D]).toString();
        s6 = new Character((char) raw[0x0E]).toString();
        s7 = new Character((char) raw[0x0F]).toString();
        s8 = new Character((char) raw[0x10]).toString();
        cContainerInfo.setSerialNumber(s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8);
		
		
		// BigInteger reads the pair as a big-endian two's complement number: 0x01 0x2C gives 300,
		// while 0xFF 0xFF gives -1.
		int iLifeTime = new BigInteger(new byte[] { raw[0x11],raw[0x12]  }).intValue();
		
		int iMin = raw[0x13] & 0xFF;
        int iSec = raw[0x14] & 0xFF;
        // The parts are joined without zero padding, so 300, 5 and 9 give 300:5:9.
        cContainerInfo.setLifeTime(iLifeTime + ":" + iMin + ":" + iSec);

        return cContainerInfo;
    }
	
	
	/**
	 * Needs at least 15 bytes: a status byte at index 5, then fields through index 14 (0x0E).
	 */
	public MeshQueryDeviceInfo decodeDeviceInfo(byte[] raw) {
    	
		MeshQueryDeviceInfo cDeviceInfo = new MeshQueryDeviceInfo();
		
		// Sign extension of the byte does not disturb the six low bits tested below, because each
		// mask keeps only one of them.
		int status = raw[0x05];
		
		int bDeviceInfo_Nebulizing = status & 0x01;
        int bDeviceInfo_Water = status & 0x02;
        int bDeviceInfo_Medicine = status & 0x04;
        int bDeviceInfo_Mode  = status & 0x08;
        int bDeviceInfo_Battery = status & 0x10;
        int bDeviceInfo_Expired = status & 0x20;
        
        // Each masked value equals its mask only when that bit is set. A status of 0x21 sets the
        // nebulizing and expired flags and clears the rest.
        cDeviceInfo.setDeviceInfoNebulizing(bDeviceInfo_Nebulizing == 0x01);
        cDeviceInfo.setDeviceInfoWater(bDeviceInfo_Water == 0x02);
        cDeviceInfo.setDeviceInfoMedicine(bDeviceInfo_Medicine == 0x04);
        cDeviceInfo.setDeviceInfoMode(bDeviceInfo_Mode == 0x08);
        cDeviceInfo.setDeviceInfoBattery(bDeviceInfo_Battery == 0x10);
        cDeviceInfo.setDeviceInfoExpired(bDeviceInfo_Expired == 0x20);
        
        
        // A big-endian signed pair, so 0x00 0x3C gives 60.
        short iNebulizingTime = (new BigInteger(new byte[] { raw[0x06], raw[0x07] }).shortValue());
        cDeviceInfo.setNebulizingTime( iNebulizingTime);
        
        // The unsigned byte is multiplied by 0.1, so 0x25 (37) gives about 3.7. The double is
        // narrowed to float on the next line.
        double dBatteryVoltage = (raw[0x08] & 0xFF) * 0.1;
        cDeviceInfo.setBatteryVoltage((float) dBatteryVoltage);
        
        cDeviceInfo.setFlowRate( raw[0x09]);
        
        // Masking and casting back to byte leaves each byte unchanged, so the pair is still read
        // as signed big-endian. For example, 0x01 0x9A gives 410, which is scaled to about 41.0.
        double fFrequency = new BigInteger(new byte[] { (byte)(raw[0x0A] & 0xFF), ((byte)(raw[0x0B] & 0xFF)) }).floatValue() * 0.1;
        cDeviceInfo.setFrequency((float)fFrequency);
        // The flow rate and these three setting bytes are stored raw, without masking.
        cDeviceInfo.setBuzzerSetting( raw[0x0C]);
        cDeviceInfo.setTimeFormatSetting( raw[0x0D]);
        cDeviceInfo.setDurationtime( raw[0x0E]);  
		
		return cDeviceInfo;
	}
	
	/**
	 * Needs at least 21 bytes: an eight-character model name from indexes 5–12, then an
	 * eight-character serial number from 13–20.
	 */
	public MeshQueryFirmwareInfo decodeFirmwareInfo(byte[] raw) {
    	
		MeshQueryFirmwareInfo cFirmwareInfo = new MeshQueryFirmwareInfo();
	    	String s1, s2, s3, s4, s5, s6, s7, s8;
	    	
	    	 s1 = new Character((char) raw[0x05]).toString();
	         s2 = new Character((char) raw[0x06]).toString();
	         s3 = new Character((char) raw[0x07]).toString();
	         s4 = new Character((char) raw[0x08]).toString();
	         s5 = new Character((char) raw[0x09]).toString();
	         s6 = new Character((char) raw[0x0A]).toString();
	         s7 = new Character((char) raw[0x0B]).toString();
	         s8 = new Character((char) raw[0x0C]).toString();
	    	cFirmwareInfo.setModelName(s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8);
	    	 
	 		s1 = new Character((char) raw[0x0D]).toString();
	        s2 = new Character((char) raw[0x0E]).toString();
	        s3 = new Character((char) raw[0x0F]).toString();
	        s4 = new Character((char) raw[0x10]).toString();
	        s5 = new Character((char) raw[0x11]).toString();
	        s6 = new Character((char) raw[0x12]).toString();
	        s7 = new Character((char) raw[0x13]).toString();
	        s8 = new Character((char) raw[0x14]).toString();
	        cFirmwareInfo.setSerialNumber(s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8);
			
		
		return cFirmwareInfo;
	}

	/**
	 * Needs at least 15 bytes and yields exactly ten characters from indexes 5–14, including any
	 * trailing padding bytes.
	 */
	public MeshQueryDeviceName decodeDeviceName(byte[] raw) {
    	
		MeshQueryDeviceName cDeviceName = new MeshQueryDeviceName();
    		
    		String s1, s2, s3, s4, s5, s6, s7, s8, s9, s10;
    			
    			s1 = new Character((char) raw[0x05]).toString();
    			s2 = new Character((char) raw[0x06]).toString();
    			s3 = new Character((char) raw[0x07]).toString();
    			s4 = new Character((char) raw[0x08]).toString();
    			s5 = new Character((char) raw[0x09]).toString();
    			s6 = new Character((char) raw[0x0A]).toString();
    			s7 = new Character((char) raw[0x0B]).toString();
    			s8 = new Character((char) raw[0x0C]).toString();
    			s9 = new Character((char) raw[0x0D]).toString();
    			s10 = new Character((char) raw[0x0E]).toString();
    			cDeviceName.setDeviceName(s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9 + s10);
    		
    		
    		return cDeviceName;
    		}
	
	/**
	 * Needs at least 20 bytes and yields fifteen characters from indexes 5–19 (0x05–0x13), with
	 * nothing trimmed.
	 */
	public MeshQueryManufacturerName decodeManufacturerName(byte[] raw) {
    	
		MeshQueryManufacturerName cManufacturerName = new MeshQueryManufacturerName();
    		
    		String s1, s2, s3, s4, s5, s6, s7, s8, s9, s10, s11, s12, s13, s14, s15;
    			
    			s1 = new Character((char) raw[0x05]).toString();
    			s2 = new Character((char) raw[0x06]).toString();
    			s3 = new Character((char) raw[0x07]).toString();
    			s4 = new Character((char) raw[0x08]).toString();
    			s5 = new Character((char) raw[0x09]).toString();
    			s6 = new Character((char) raw[0x0A]).toString();
    			s7 = new Character((char) raw[0x0B]).toString();
    			s8 = new Character((char) raw[0x0C]).toString();
    			s9 = new Character((char) raw[0x0D]).toString();
    			s10 = new Character((char) raw[0x0E]).toString();
    			s11 = new Character((char) raw[0x0F]).toString();
    			s12 = new Character((char) raw[0x10]).toString();
    			s13 = new Character((char) raw[0x11]).toString();
    			s14 = new Character((char) raw[0x12]).toString();
    			s15 = new Character((char) raw[0x13]).toString();
    			cManufacturerName.setManufacturerName(s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9 + s10 + s11 + s12 + s13 + s14 + s15);
    		
    		
    		return cManufacturerName;
    		}
	
}
