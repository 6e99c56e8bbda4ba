/*
 * Decodes glucose-meter memory into BGRecord objects. parseValuesHexData rotates the buffer by the
 * header's offset count, cuts it into 6-byte records and hands each to decodeOneRecord.
 * decodeOneRecord unpacks date, time, meal flag and mg/dl, and rejects fields out of range.
 * convertToDeviceLatestRecord checks a header, then decodes the single record at a fixed position.
 * The static helpers convert between bytes and hex text and copy array ranges.
 */
package com.norvefen.tools.bg;

import com.norvefen.tools.DataFormatException;
import com.norvefen.tools.HeadDataParser;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class BGRawDataParser {
	final static String HEXES = "0123456789ABCDEF";

	private BGRawDataParser() {

	}

	public static BGRawDataParser getInstance() {
		return new BGRawDataParser();
	}

	/**
	 * Returns an empty BGValues when header is not a BGHeader, and null as soon as any record
	 * fails validation. An exception while decoding stops the loop but keeps the records already
	 * added.
	 */
	public BGValues parseValuesHexData(Object header, byte[] hexstrBuf) throws DataFormatException {
		BGValues records = new BGValues();
		if (header instanceof BGHeader) {
			int records_num = ((BGHeader) header).getRecords();
			int offsets_num = ((BGHeader) header).getOffsets();
			// 修正 offsets
			byte[] buf = hexstrBuf;
			int startIdx = 0;
			// With offsets, the first offsets_num*6 bytes move to the end. For example, 18 bytes
			// with one offset give startIdx 12: bytes 6..17 go to 0..11 and bytes 0..5 go to
			// 12..17.
			if (offsets_num > 0) {
				// 先處理 offset
				startIdx = buf.length - offsets_num * 6;
				buf = new byte[hexstrBuf.length];
				for (int i = 0; i < startIdx; i++) {
					buf[i] = hexstrBuf[offsets_num * 6 + i];
				}
			}
			try {
				for (int i = 0; i < offsets_num; i++) {
					buf[startIdx + i * 6 + 0] = hexstrBuf[i * 6 + 0];
					buf[startIdx + i * 6 + 1] = hexstrBuf[i * 6 + 1];
					buf[startIdx + i * 6 + 2] = hexstrBuf[i * 6 + 2];
					buf[startIdx + i * 6 + 3] = hexstrBuf[i * 6 + 3];
					buf[startIdx + i * 6 + 4] = hexstrBuf[i * 6 + 4];
					buf[startIdx + i * 6 + 5] = hexstrBuf[i * 6 + 5];
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return records;
			}

			// Records are read from the front at i*6, so records_num*6 beyond the buffer length
			// throws and ends the loop.
			for (int i = 0; i < records_num; i++) {
				int start = i * 6;
				int end = start + 6;
				BGRecord rec;
				try {
					rec = decodeOneRecord(subbytes(buf, start, end));
					if (rec == null) {
						records = null;
						break;
					}
					rec.setDefaultUnit(((BGHeader) header).getUnit());
					records.addRecord(rec);
				} catch (Exception ex) {
					ex.printStackTrace();
					break;
				}
			}
		}
		return records;
	}

	/**
	 * Example: 8E 63 07 5A 00 6C gives PM, year 14, month 6, hour 3 (so 15), day 7, meal flag 1,
	 * minute 26 and 108 mg/dl. That yields date 20140607, time 15:26 and 6.0 mmol/l.
	 */
	public BGRecord decodeOneRecord(byte[] buf) {
		if (buf.length != 6) {
			return null;
		}
		BGRecord record = new BGRecord();
		try {
			// byte 0 + byte 1
			boolean am_pm = ((buf[0] >> 7) & 0x01) == 0 ? true : false;
			int year = ((buf[0]) & 0x7f);

			int month = (buf[1] >> 4) & 0x0f;
			String sMonth = "";
			if (month < 10) {
				sMonth = "0" + month;

			} else {
				sMonth += month + "";
			}

			int hour = (buf[1]) & 0x0f;

			// byte 2
			int day = buf[2];
			String sDay = "";
			if (day < 10) {
				sDay = "0" + day;
			} else {
				sDay += day + "";
			}

			// byte 3 + byte 4 + byte 5
			int acpc = (buf[3] >> 6) & 0x03;
			// Bytes 4 and 5 form a big-endian unsigned reading in mg/dl, from 0 to 65535.
			int bg = ((buf[4] & 0xff) * 256) + (buf[5] & 0xff);

			int minute = ((buf[3]) & 0x3f);

			String sMinute = "";
			if (minute < 10) {
				sMinute = "0" + minute;
			} else {
				sMinute += minute;
			}

			// Turns the 12-hour value into 0..23: 12 AM becomes 0, and 12 PM stays 12.
			if (am_pm == true) {
				if (hour == 12) {
					hour = 0;
				}
			} else {
				if (hour != 12) {
					hour = hour + 12;
				}
			}

			String sHour = "";
			if (hour < 10) {
				sHour = "0" + hour;
			} else {
				sHour += hour + "";
			}

			year += 2000;

			String date = year + sMonth + sDay;
			String time = sHour + ":" + sMinute;
			record.setDate(date);
			record.setTime(time);

			record.setMGDL(bg);

			DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
			decimalFormat.applyPattern("#.#");

			if (hour < 0 || hour > 24) {
				return null;
			}

			if (minute < 0 || minute > 60) {
				return null;
			}

			if (year < 2010 || year > 2050) {
				return null;
			}

			if (month < 0 || month > 12) {
				return null;
			}

			if (day < 0 || day > 31) {
				return null;
			}

			// Divides mg/dl by 18 and rounds to one decimal using US digits, so 100 gives 5.555...
			// and then 5.6.
			record.setMMOL(Float.parseFloat(decimalFormat.format(bg / 18.0F)));

			record.setACPC(acpc);

			return record;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 轉換最後一筆資料
	 * @param originalData 原始資料
	 * @return <i>BGRecord</i> 最後一筆量測資料
	 * @throws DataFormatException 傳入資料格式有誤
	 */
	public BGRecord convertToDeviceLatestRecord(byte[] originalData) throws DataFormatException {
		// Bytes 8..23 hold the header and bytes 34..39 the newest record. A source shorter than 40
		// bytes throws from the array copy.
		Object headObj = HeadDataParser.getInstance().parseHeaderHexData(subbytes(originalData, 8, 24));
		if (headObj instanceof BGHeader) {
			BGRecord record = getInstance().decodeOneRecord(subbytes(originalData, 34, 40));
			if (record == null) {
				throw new DataFormatException("latest bg record is not reasonable");
			}
			record.setDefaultUnit(((BGHeader) headObj).getUnit());
			return record;
		}
		throw new DataFormatException("wrong bg header");
	}

	public static String getHex(final byte raw) {
		StringBuilder hex = new StringBuilder(2);
		hex.append(HEXES.charAt((raw & 0xF0) >> 4)).append(HEXES.charAt(raw & 0x0F));
		return hex.toString();
	}

	/**
	 * Writes two uppercase hex digits for each of the first size bytes; a size larger than raw
	 * throws.
	 */
	public static String getHex(final byte[] raw, final int size) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * size);
		for (int i = 0; i < size; i++) {
			hex.append(HEXES.charAt((raw[i] & 0xF0) >> 4)).append(HEXES.charAt(raw[i] & 0x0F));
		}

		return hex.toString();
	}

	/**
	 * Reads pairs of hex digits into signed bytes. An odd trailing character is ignored, and a
	 * pair that is not hex makes it return null.
	 */
	public static byte[] getStringHexToByte(String string) {
		byte[] vals = new byte[string.length() / 2];
		int val_idx = 0;
		try {
			while (val_idx < vals.length) {
				String bytevl = string.substring(0, 2); // 取兩個字元
				string = string.substring(2);

				// 轉換為十六進位中繼資料
				int ext = Integer.parseInt(bytevl, 16);
				if (ext > 0x80) {
					// 0xCF -> -49
					ext = -256 + ext;
				}
				// 放進 vals 陣列中
				vals[val_idx++] = (byte) ext;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		return vals;
	}

	public static byte[] subbytes(byte[] source, int srcBegin) {
		return subbytes(source, srcBegin, source.length);
	}

	/**
	 * srcEnd is exclusive, so subbytes(buf, 34, 40) returns 6 bytes.
	 */
	public static byte[] subbytes(byte[] source, int srcBegin, int srcEnd) {
		byte destination[];
		destination = new byte[srcEnd - srcBegin];
		getBytes(source, srcBegin, srcEnd, destination, 0);
		return destination;
	}

	public static void getBytes(byte[] source, int srcBegin, int srcEnd, byte[] destination, int dstBegin) {
		System.arraycopy(source, srcBegin, destination, dstBegin, srcEnd - srcBegin);
	}
}
