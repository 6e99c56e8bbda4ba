// Stand-in for the HL SDK's com.norvefen.tools.HeadDataParser (not bundled). The header layout lived
// only in that library; this is the smallest one that fills BPHeader and BGHeader (DESIGN.md §4).
// A record packet carries it at bytes 8..23 (16 bytes). Header bytes (8 at least; 8..15 are 0 and
// ignored, so the 8 bytes after a BPMv2 protocol-header reply's first 8 parse too):
//   0      current user: 0x00 = user 0, 0x10 = user 1, 0x20 = user 2 (high nibble)
//   1      kind: 0x01 = blood pressure (BPHeader), 0x02 = blood glucose (BGHeader)
//   BP:  2 memory type (BPRawDataParser's 0..9)   3 base year (years after 2000, 0xFF = none)
//        4 flags: bit0 multi-read function, bit1/2/3 memory of user 0/1/2 full
//        5, 6, 7 record index (count of stored records) of user 0, 1, 2
//   BG:  2-3 record count (big-endian)   4-5 offset records (big-endian)   6 unit (0 mmol/l, 1 mg/dl)
//   the other bytes are 0.
package com.norvefen.tools;

import com.norvefen.tools.bg.BGHeader;
import com.norvefen.tools.bp.BPHeader;

import java.util.Arrays;

public class HeadDataParser {
	private static HeadDataParser aParser = null;

	public static HeadDataParser getInstance() {
		if (aParser == null) aParser = new HeadDataParser();
		return aParser;
	}

	/** @return a BPHeader or a BGHeader */
	public Object parseHeaderHexData(byte[] data) throws DataFormatException {
		if (data == null || data.length < 8)
			throw new DataFormatException("header shorter than 8 bytes");
		byte[] raw = Arrays.copyOf(data, 16);
		if (raw[1] == 0x01) {
			BPHeader h = new BPHeader();
			h.setRawData(raw);
			h.setOriginalData(raw);
			h.setCurrentUser((raw[0] & 0xF0) >> 4);
			h.setMemType(raw[2] & 0xFF);
			h.setBaseYear(raw[3] & 0xFF);
			h.setMultiReadFunction((raw[4] & 0x01) != 0);
			for (int u = 0; u < 3; u++) {
				h.setPersonFull(u, (raw[4] & (0x02 << u)) != 0);
				h.setPersonIndex(u, raw[5 + u] & 0xFF);
			}
			return h;
		} else if (raw[1] == 0x02) {
			BGHeader h = new BGHeader();
			h.setRecords(((raw[2] & 0xFF) << 8) | (raw[3] & 0xFF));
			h.setOffsets(((raw[4] & 0xFF) << 8) | (raw[5] & 0xFF));
			h.setUnit(raw[6] & 0xFF);
			return h;
		}
		throw new DataFormatException("unknown header kind " + (raw[1] & 0xFF));
	}
}
