/*
 * Decodes a 17-byte scale measurement into a record of user, gender, age, height, weight and body
 * composition values, and offers unit conversions and BMI. Two-byte fields are read high byte
 * first, and fractional fields are divided by 10 through WDecimal.divide with scale 1; for
 * example, weight bytes 0x02 and 0xBC give 700, then 70.0 kg. Bytes 0 and 5 are not read, and
 * unlike the other fields, weight has no all-0xFF check.
 */
package com.norvefen.tools.wt.hl620;

import com.norvefen.tools.DataFormatException;
import com.norvefen.tools.WDecimal;

public class WTRecord {
	public static final int FEMALE=0;
	public static final int MALE=1;
	private int iUser;
	private int iGender;
	private int iAge;
	private int iHeightCM;
	private float fWeightKG;
	private float fBodyFat;
	private int iBMR;
	private float fMR;
	private float fMuscleRatio;
	private float fBoneWeight;
	
	/**
	 * Parses a 17-byte scale record; a field whose bytes are all 0xFF is stored as 0.
	 */
	public static WTRecord calculateWTRecord(byte[] data) throws DataFormatException {
		if (data.length!=17) {
			throw new DataFormatException("data format error");
		}
		WTRecord record=new WTRecord();
		// The user byte is shifted up by one, so a byte of 0 becomes user 1.
		record.setUser((data[1]&0xff)+1);
		record.setGender(data[2]&0xff);
		record.setAge(data[3]&0xff);
		if ((data[4]&0xff)==255) {
			record.setHeightCM(0);
		} else {
			record.setHeightCM(data[4]&0xff);
		}
		
		record.setWeightKG((float)WDecimal.divide(
				(data[6]&0xff)*256+(data[7]&0xff), 10, 1));
		
		if (((data[8]&0xff)==255)&&((data[9]&0xff)==255)) {
			record.setBodyFat(0);
		} else {
			record.setBodyFat((float)WDecimal.divide(
					(data[8]&0xff)*256+(data[9]&0xff), 10, 1));
		}
		if (((data[10]&0xff)==255)&&((data[11]&0xff)==255)) {
			record.setBMR(0);
		} else {
			record.setBMR((data[10]&0xff)*256+(data[11]&0xff));
		}
		
		if (((data[12]&0xff)==255)&&((data[13]&0xff)==255)) {
			record.setMR(0);
		} else {
			record.setMR((float)WDecimal.divide(
					(data[12]&0xff)*256+(data[13]&0xff), 10, 1));
		}
		
		if (((data[14]&0xff)==255)&&((data[15]&0xff)==255)) {
			record.setMuscleRatio(0);
		} else {
			record.setMuscleRatio((float)WDecimal.divide(
					(data[14]&0xff)*256+(data[15]&0xff), 10, 1));
		}
		
		if ((data[16]&0xff)==255) {
			record.setBoneWeight(0);
		} else {
			record.setBoneWeight((float)WDecimal.divide(data[16]&0xff, 10, 1));
		}
		return record;
	}
	
	public WTRecord() {
		super();
	}
	public int getUser() {
		return iUser;
	}
	public void setUser(int iUser) {
		this.iUser = iUser;
	}
	public int getGender() {
		return this.iGender;
	}
	public void setGender(int iGender) {
		this.iGender = iGender;
	}
	public int getAge() {
		return iAge;
	}
	public void setAge(int iAge) {
		this.iAge = iAge;
	}
	public int getHeightCM() {
		return iHeightCM;
	}
	public void setHeightCM(int iHeightCM) {
		// A value of 255 is ignored and the previous height stays, so setHeightCM(255) changes
		// nothing.
		if (iHeightCM!=255)
			this.iHeightCM = iHeightCM;
	}
	public float getHeightInch() {
		// Converts to inches by dividing by 2.54, for example 170 cm gives 66.93.
		return (float)WDecimal.divide(iHeightCM, 2.54,2);
	}
	public void setHeightInch(float fHeightInch) {
		// The inch value is multiplied by 2.54 and truncated to whole centimetres, for example 67
		// in gives 170.18, stored as 170.
		this.iHeightCM = (int) (fHeightInch*2.54);
	}
	public float getWeightKG() {
		return fWeightKG;
	}
	public void setWeightKG(float fWeightKG) {
		this.fWeightKG = fWeightKG;
	}
	public float getWeightLBS() {
		// Divides by 0.454 kg per pound, for example 70 kg gives 154.19 lb.
		return (float)WDecimal.divide(fWeightKG, 0.454, 2);
	}
	public void setWeightLBS(float fWeightLBS) {
		this.fWeightKG = (float) (fWeightLBS*0.454);
	}
	public float getBodyFat() {
		return fBodyFat;
	}
	public void setBodyFat(float fBodyFat) {
		this.fBodyFat = fBodyFat;
	}
	public int getBMR() {
		return iBMR;
	}
	public void setBMR(int iBMR) {
		this.iBMR = iBMR;
	}
	public float getMR() {
		return fMR;
	}
	public void setMR(float fMR) {
		this.fMR = fMR;
	}
	public float getMuscleRatio() {
		return fMuscleRatio;
	}
	public void setMuscleRatio(float fMuscleRatio) {
		this.fMuscleRatio = fMuscleRatio;
	}
	public float getBoneWeight() {
		return fBoneWeight;
	}
	public void setBoneWeight(float fBoneWeight) {
		this.fBoneWeight = fBoneWeight;
	}
	/**
	 * Returns 0 unless height and weight are both positive. For example, 70 kg at 170 cm gives 1.7
	 * × 1.7 = 2.89, and 70 / 2.89 gives 24.22.
	 */
	public float getBMI() {
		float bmi = 0;
		if (this.getHeightCM()>0&&this.getWeightKG()>0) {
			double heightSquared = WDecimal.divide(this.getHeightCM(), 100, 2)*WDecimal.divide(this.getHeightCM(), 100, 2);
			bmi = (float)WDecimal.divide(this.getWeightKG(), heightSquared, 2);
		}
		return bmi;
	}
}
