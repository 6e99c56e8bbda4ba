// Stand-in for the HL SDK's com.norvefen.android.bt.ScanRecord (not bundled): the entries of a raw
// BLE advertisement, each [length][type][length-1 data bytes]; a zero length ends the list.
package com.norvefen.android.bt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScanRecord {
	private final int type;
	private final byte[] data;

	public ScanRecord(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	public static List<ScanRecord> parseScanRecord(byte[] scanRecord) {
		List<ScanRecord> records = new ArrayList<ScanRecord>();
		int i = 0;
		while (i < scanRecord.length) {
			int len = scanRecord[i] & 0xFF;
			if (len == 0 || i + 1 + len > scanRecord.length) break;
			records.add(new ScanRecord(scanRecord[i + 1] & 0xFF, Arrays.copyOfRange(scanRecord, i + 2, i + 1 + len)));
			i += len + 1;
		}
		return records;
	}
}
