/*
 * Feeds hand-built raw byte arrays to the blood pressure, blood glucose, thermometer and
 * weight-scale parsers, and checks the record lists they return. Headers are set up by hand rather
 * than parsed, so each test controls memory type, ring index and record counts directly. The tests
 * also check the exception thrown on bad input, record sorting, GATT date-time decoding and
 * device-type detection from advertisement bytes.
 */
package com.norvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norvefen.android.bt.DeviceType;
import com.norvefen.tools.DataFormatException;
import com.norvefen.tools.bg.BGHeader;
import com.norvefen.tools.bg.BGRawDataParser;
import com.norvefen.tools.bg.BGValues;
import com.norvefen.tools.bp.BPHeader;
import com.norvefen.tools.bp.BPRawDataParser;
import com.norvefen.tools.bp.BPValues;
import com.norvefen.tools.gatt.characteristic.date_time.DateTime;
import com.norvefen.tools.thermo.IrHeader;
import com.norvefen.tools.thermo.IrRawDataParser;
import com.norvefen.tools.thermo.IrRecord;
import com.norvefen.tools.thermo.IrValues;
import com.norvefen.tools.wt.WTHeader;
import com.norvefen.tools.wt.WTRawDataParser;
import com.norvefen.tools.wt.WTValues;
import com.norvefen.tools.wt.hl620.WTRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The HL library's parsers, fed the raw bytes their callers hand them. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Keeps the low 8 bits of each int, so tests can write unsigned values such as 0x98 or 200
     * that do not fit a signed byte literal.
     */
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void bpFullRingIsReadOldestFirstAndABadDigitFailsTheParse() throws Exception {
        // With personFull set and index 2, the ring is full, so all 30 slots are expected back,
        // starting right after the last written one.
        BPHeader header = new BPHeader();
        header.setMemType(5); // 30 records per user
        header.setBaseYear(24);
        header.setPersonFull(0, true);
        header.setPersonIndex(0, 2); // slots 1 and 2 were written last
        byte[] memory = new byte[30 * 8];
        for (int slot = 1; slot <= 30; slot++)
            System.arraycopy(bytes(0x05, 17, 0x89, slot, 0x10, 0x28, 0x80, 70), 0, memory, (slot - 1) * 8, 8);
        BPValues values = BPRawDataParser.getInstance().parseValuesHexData(header, memory);
        assertEquals(30, values.getRecordList().size());
        assertEquals("20240517 21:03 128/80", values.getRecordList().get(0).getDate() + " " + values.getRecordList().get(0).getTime()
                + " " + (int) values.getRecordList().get(0).getSystolic() + "/" + (int) values.getRecordList().get(0).getDiastolic());
        assertEquals("21:02", values.getRecordList().get(29).getTime());
        // Replaces one byte of the first slot with 0xA8, whose high digit A is not a decimal
        // digit, so the whole parse must throw DataFormatException.
        memory[5] = (byte) 0xA8;
        try {
            BPRawDataParser.getInstance().parseValuesHexData(header, memory);
            throw new AssertionError("parsed a non-BCD value");
        } catch (DataFormatException expected) {
        }
    }

    @Test
    public void bpFullRingOfMemoryType9HoldsAll120Records() throws Exception {
        BPHeader header = new BPHeader();
        header.setMemType(9);
        header.setBaseYear(24);
        header.setPersonFull(0, true);
        // Index 110 with a full ring of 120: the first record read is slot 111, and 111 % 60 is
        // 51, giving 21:51. The last is slot 110, and 110 % 60 is 50, giving 21:50.
        header.setPersonIndex(0, 110);
        byte[] memory = new byte[120 * 8];
        for (int slot = 1; slot <= 120; slot++)
            System.arraycopy(bytes(0x05, 17, 0x89, slot % 60, 0x10, 0x28, 0x80, 70), 0, memory, (slot - 1) * 8, 8);
        BPValues values = BPRawDataParser.getInstance().parseValuesHexData(header, memory);
        assertEquals(120, values.getRecordList().size());
        assertEquals("21:51 21:50", values.getRecordList().get(0).getTime() + " " + values.getRecordList().get(119).getTime());
    }

    @Test
    public void bgLatestRecordOutOfRangeIsAFormatError() {
        byte[] frame = new byte[40];
        // Expected to throw DataFormatException rather than return a record.
        frame[9] = 0x02; // glucose header; the record at 34..39 is all 0, year 2000
        try {
            BGRawDataParser.getInstance().convertToDeviceLatestRecord(frame);
            throw new AssertionError("took a record of 2000");
        } catch (DataFormatException expected) {
        }
    }

    @Test
    public void recordsYearsApartSortInDateOrder() {
        WTValues wt = new WTValues();
        // Fully qualified because the imported WTRecord is the hl620 one.
        com.norvefen.tools.wt.WTRecord dated = new com.norvefen.tools.wt.WTRecord();
        dated.setDate("20220105");
        dated.setTime("08:30");
        wt.addRecord(dated);
        // A record with no date; after sorting it must come first, ahead of the dated one.
        wt.addRecord(new com.norvefen.tools.wt.WTRecord());
        wt.sortRecordList();
        assertNull(wt.getRecordList().get(0).getDate());
        List<IrRecord> ir = new ArrayList<>();
        for (String date : new String[]{"20220601", "20240601"}) {
            IrRecord r = new IrRecord();
            r.setDate(date);
            r.setTime("13:00:00");
            ir.add(r);
        }
        // IrRecord's natural order puts the later date first, so 20240601 is expected at index 0.
        Collections.sort(ir);
        assertEquals("20240601", ir.get(0).getDate());
    }

    @Test
    public void bgOffsetRecordsMoveToTheEnd() throws Exception {
        BGHeader header = new BGHeader();
        header.setRecords(2);
        header.setOffsets(1);
        // Two 6-byte records with one offset record: the second record here (95 mg/dL) is expected
        // first, and the first one (110) moves to the end.
        byte[] raw = bytes(0x98, 0x32, 4, 15, 0, 110, 0x19, 0x48, 5, 30, 0, 95);
        BGValues values = BGRawDataParser.getInstance().parseValuesHexData(header, raw);
        assertEquals("20250405 08:30 95", values.getRecordList().get(0).getDate() + " " + values.getRecordList().get(0).getTime()
                + " " + values.getRecordList().get(0).getMGDL());
        assertEquals("20240304 14:15 110", values.getRecordList().get(1).getDate() + " " + values.getRecordList().get(1).getTime()
                + " " + values.getRecordList().get(1).getMGDL());
    }

    @Test
    public void irSlotsAreReadNewestFirstSkippingUnused() throws Exception {
        byte[] raw = new byte[204];
        for (int slot = 0; slot < 12; slot++) {
            // 0xFFFF in a slot's two-byte value is what marks it unused, so only the two slots
            // filled below should come back.
            raw[4 + 2 * slot] = (byte) 0xFF;
            raw[5 + 2 * slot] = (byte) 0xFF;
        }
        // Each row is {slot, two-byte value, byte stored at 167 + slot}; slot 1 is expected first,
        // slot 0 (36.8 °C) second.
        int[][] slots = {{0, 3675, 12}, {1, 3702, 13}};
        for (int[] s : slots) {
            raw[4 + 2 * s[0]] = (byte) (s[1] >> 8);
            raw[5 + 2 * s[0]] = (byte) s[1];
            raw[128 + s[0]] = 24;
            raw[141 + s[0]] = 6;
            raw[154 + s[0]] = 1;
            raw[167 + s[0]] = (byte) s[2];
        }
        raw[2] = 1;
        raw[30] = 1;
        IrHeader header = IrRawDataParser.getInstance().parseHeaderHexData(raw);
        assertEquals(IrHeader.UNIT_F, header.getDefaultUnit());
        IrValues values = IrRawDataParser.getInstance().parseValuesHexData(header, raw);
        assertEquals(2, values.getRecordList().size());
        assertEquals("20240601 13:00:00 37.0 98.6", values.getRecordList().get(0).getDate() + " " + values.getRecordList().get(0).getTime()
                + " " + values.getRecordList().get(0).getThermoC() + " " + values.getRecordList().get(0).getThermoF());
        assertEquals(36.8f, values.getRecordList().get(1).getThermoC(), 0.001);
    }

    @Test
    public void weightScaleRecordsAreReturned() {
        WTHeader header = new WTHeader();
        header.setMemType(0);
        header.setBaseYear(14);
        header.setCurrentUser(0);
        header.setPersonIndex(0, 2);
        // Two 8-byte records for user 0 with ring index 2; both are expected back in this order.
        byte[] raw = bytes(0x23, 9, 0x07, 45, 0, 0, 0x02, 0x9E, 0x33, 10, 0x88, 5, 0, 0, 0x02, 0xA8);
        WTValues values = WTRawDataParser.getInstance().parseValuesHexData(header, raw);
        assertEquals(2, values.getRecordList().size());
        assertEquals("20160309 07:45 670.0", values.getRecordList().get(0).getDate() + " " + values.getRecordList().get(0).getTime()
                + " " + values.getRecordList().get(0).getWeightKG());
        assertEquals("20170310 20:05 680.0", values.getRecordList().get(1).getDate() + " " + values.getRecordList().get(1).getTime()
                + " " + values.getRecordList().get(1).getWeightKG());
    }

    @Test
    public void hl620RecordDecodesItsFieldsAndMissingMarks() throws Exception {
        // 17 bytes; the 0xFF, 0xFF pair is expected to come back as mr 0.0.
        WTRecord r = WTRecord.calculateWTRecord(bytes(0, 0, 1, 40, 175, 0, 0x02, 0x9E, 0, 200, 0x05, 0xDC, 0xFF, 0xFF, 1, 0x90, 0x1E));
        assertEquals("user 1 male 1 age 40 175cm 67.0kg fat 20.0 bmr 1500 mr 0.0 muscle 40.0 bone 3.0",
                "user " + r.getUser() + " male " + r.getGender() + " age " + r.getAge() + " " + r.getHeightCM() + "cm "
                        + r.getWeightKG() + "kg fat " + r.getBodyFat() + " bmr " + r.getBMR() + " mr " + r.getMR()
                        + " muscle " + r.getMuscleRatio() + " bone " + r.getBoneWeight());
        assertEquals(21.9f, r.getBMI(), 0.05);
        try {
            // 16 bytes must be rejected with DataFormatException.
            WTRecord.calculateWTRecord(new byte[16]);
            throw new AssertionError("took 16 bytes");
        } catch (DataFormatException expected) {
        }
    }

    @Test
    public void dateTimeAndDeviceType() {
        // The year is two bytes, low first: 0x07EA is 2026.
        DateTime t = DateTime.decodeDateTime(bytes(0xEA, 0x07, 12, 31, 23, 59, 58));
        assertEquals("2026-12-31 23:59:58", t.getYear() + "-" + t.getMonth() + "-" + t.getDay() + " " + t.getHour() + ":" + t.getMinutes() + ":" + t.getSeconds());
        // Six bytes, one short of a full date-time, decode to null instead of throwing.
        assertNull(DateTime.decodeDateTime(new byte[6]));
        // The leading 2, 1, 6 structure is passed over; the type is read from the 0xF0, 0xFF
        // service-data structure that follows, as in the next case without it.
        assertEquals(DeviceType.BPMv2, DeviceType.checkDeviceTypeFromAdvertisementData(bytes(2, 1, 6, 4, 0x16, 0xF0, 0xFF, 0x30)));
        assertEquals(DeviceType.NEBULIZER, DeviceType.checkDeviceTypeFromAdvertisementData(bytes(4, 0x16, 0xF0, 0xFF, 0x40)));
        assertEquals(DeviceType.NONE, DeviceType.checkDeviceTypeFromAdvertisementData(bytes(4, 0x16, 0xF0, 0xFF, 0x50, 0, 0)));
        // A null advertisement gives NONE rather than an exception.
        assertEquals(DeviceType.NONE, DeviceType.checkDeviceTypeFromAdvertisementData(null));
    }
}
