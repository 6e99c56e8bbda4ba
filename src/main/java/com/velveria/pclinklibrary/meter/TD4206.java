/*
 * Decodes a 2048-entry memory image read from a meter into its settings, identity fields and
 * stored measurement records. The constructor reads fixed offsets once and caches the results in
 * fields. getStorageDataRecord asks getRecord to find an 8-byte slot, test it for erased 0xFF
 * bytes and split it into fields; convertToDate unpacks the slot's clock bytes. Every two-byte
 * value is little-endian, with the low byte at the lower offset. getStorageNumberAndNewestIndex
 * reports the record count and newest index from the cached header fields.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.record.BloodGlucoseRecord;
import com.velveria.pclinklibrary.meter.record.CHOLRecord;
import com.velveria.pclinklibrary.meter.record.HBRecord;
import com.velveria.pclinklibrary.meter.record.HCTRecord;
import com.velveria.pclinklibrary.meter.record.KTRecord;
import com.velveria.pclinklibrary.meter.record.LACRecord;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.UARecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TD4206 extends GeneralBgmMeter {

    // ---------------------------------------------------------------------------------------------
    //  Member Variable - Private
    // ---------------------------------------------------------------------------------------------

    // self-define constant
    private final int IDX_DIRECTION = 2;
    private final int IDX_CLOCK_STATE = 4;
    private final int IDX_CLOCK_YEAR = 5;
    private final int IDX_SYS_FLAG = 10;
    private final int IDX_VOLUME = 12;
    private final int IDX_LANGUAGE = 13;
    private final int IDX_FLAG_ALARM = 14;
    private final int IDX_1ST_ALARM_HOUR = 16;
    private final int IDX_IND_AC_LOW = 24;
    private final int IDX_CHKSUM = 46;
    private final int IDX_SERIAL_NO_1 = 48;
    private final int IDX_CUSTOMER_NO = 56;
    private final int IDX_MODEL_NO = 58;
    private final int IDX_RECORD_NEWEST_IDX = 60;
    private final int IDX_RECORD_TOTAL = 62;
    private final int IDX_MEMORY_START = 64;

    // table 1.3.1.1.1. CF_Data
    private int[] rdata;
    private int rlen;
    private int direction;
    private int clock_state;
    private long clock_millis;
    private int sys_flag;
    private int volume;
    private int language;
    private int flag_alarm;
    private List<Integer> alarm_hours;
    private List<Integer> alarm_mins;
    private List<Integer> ind_ranges;
    private int chksum;
    private String serial_no;
    private int custom_no;
    private int model_no;
    private int record_newest_idx;
    private int record_total;

    // ---------------------------------------------------------------------------------------------
    //  Method - Constructor
    // ---------------------------------------------------------------------------------------------

    public TD4206(int[] rdata, int rlen) {
        super(null, PCLinkLibraryEnum.MeterUsers.SingleUserTypeOne);

        // table 1.3.1.1.1. CF_Data
        if (rlen == 2048) {
            this.rdata = rdata;
            this.rlen = rlen;
            this.direction = this.rdata[IDX_DIRECTION];
            this.clock_state = this.rdata[IDX_CLOCK_STATE];
            Calendar calendar = Calendar.getInstance();
            // Five clock bytes start at offset 5: year offset from 2000, month 1 to 12, day, hour
            // and minute. Calendar months are zero-based, so a month byte of 3 becomes index 2.
            calendar.set(Calendar.YEAR, this.rdata[IDX_CLOCK_YEAR] + 2000);
            calendar.set(Calendar.MONTH, this.rdata[IDX_CLOCK_YEAR + 1] - 1);
            calendar.set(Calendar.DAY_OF_MONTH, this.rdata[IDX_CLOCK_YEAR + 2]);
            calendar.set(Calendar.HOUR_OF_DAY, this.rdata[IDX_CLOCK_YEAR + 3]);
            calendar.set(Calendar.MINUTE, this.rdata[IDX_CLOCK_YEAR + 4]);
            // Seconds and milliseconds are cleared so the result holds only what the meter stores.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            this.clock_millis = calendar.getTimeInMillis();
            // Little-endian: rdata[10] = 0x34 and rdata[11] = 0x12 give 0x1234.
            this.sys_flag = (this.rdata[IDX_SYS_FLAG + 1] << 8) + this.rdata[IDX_SYS_FLAG];
            this.volume = this.rdata[IDX_VOLUME];
            this.language = this.rdata[IDX_LANGUAGE];
            this.flag_alarm = (this.rdata[IDX_FLAG_ALARM + 1] << 8) + this.rdata[IDX_FLAG_ALARM];
            this.alarm_hours = new ArrayList<>();
            this.alarm_mins = new ArrayList<>();
            // Four alarms, stored as alternating hour and minute bytes at offsets 16 to 23.
            for (int i = 0; i < 4; i++) {
                this.alarm_hours.add(rdata[IDX_1ST_ALARM_HOUR + i * 2]);
                this.alarm_mins.add(rdata[IDX_1ST_ALARM_HOUR + i * 2 + 1]);
            }
            this.ind_ranges = new ArrayList<>();
            // Six single-byte range values at offsets 24 to 29.
            for (int i = 0; i < 6; i++) {
                this.ind_ranges.add(rdata[IDX_IND_AC_LOW + i]);
            }
            this.chksum = (this.rdata[IDX_CHKSUM + 1] << 8) + this.rdata[IDX_CHKSUM];
            StringBuilder stringBuilder = new StringBuilder();
            // Each of the eight bytes is printed as two decimal digits, so bytes 12 and 3 give
            // "1203"; a byte above 99 adds three digits.
            for (int i = 0; i < 8; i++) {
                stringBuilder.append(String.format("%02d", rdata[IDX_SERIAL_NO_1 + i]));
            }
            this.serial_no = stringBuilder.toString();
            this.custom_no = (this.rdata[IDX_CUSTOMER_NO + 1] << 8) + this.rdata[IDX_CUSTOMER_NO];
            this.model_no = (this.rdata[IDX_MODEL_NO + 1] << 8) + this.rdata[IDX_MODEL_NO];
            this.record_newest_idx = (this.rdata[IDX_RECORD_NEWEST_IDX + 1] << 8) + this.rdata[IDX_RECORD_NEWEST_IDX];
            this.record_total = (this.rdata[IDX_RECORD_TOTAL + 1] << 8) + this.rdata[IDX_RECORD_TOTAL];
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  Method - Private
    // ---------------------------------------------------------------------------------------------

    private void fillChecksum() {
        // Sums bytes 0 to 45, stores the low byte of the sum at offset 46 and the high byte at 47;
        // a sum of 0x1A2B writes 0x2B then 0x1A.
        int chksum = 0;
        for (int i = 0; i < IDX_CHKSUM; i++) {
            chksum += rdata[i];
        }
        rdata[IDX_CHKSUM] = (byte) (chksum & 0x000000FF);
        rdata[IDX_CHKSUM + 1] = (byte) ((chksum >> 8) & 0x000000FF);
    }

    // table 1.3.1.1.3. memory format
    private List<Object> getRecord(int idx){

        // format error or None record
        boolean format_error = false;
        // Slots are 8 bytes. idx equal to record_total maps to offset 64, and each lower idx moves
        // 8 bytes further in. The scan stops at the first non-0xFF byte, which clears the error.
        // It is flagged when 16 bytes in a row are 0xFF, or when it reaches offset 2048 before
        // finding a non-0xFF byte.
        for (int i = 0; i < 16; i++) { // - check 16 bytes of 2048 bytes
            if ((IDX_MEMORY_START + ((record_total - idx) * 8) + i) >= 2048) {
                format_error = true;
                break;
            }
            if (rdata[IDX_MEMORY_START + ((record_total - idx) * 8) + i] != 0xFF) {
                format_error = false;
                break;
            } else {format_error = true;}
        }
        if (format_error) {return null;}

        // read table 1.3.1.1.3. memory format
        List<Object> list = new ArrayList<>();
        if (idx <= record_total){
            List<Object> bytes = new ArrayList<>(); // - bytes buffer contain time_byte and record_byte
            int[] time_byte = new int[4];   // table 1.3.1.1.3. - data clock (byte 1-4)
            int[] record_byte = new int[4]; // table 1.3.1.1.3. - record data(byte 5-8)
            // The first four bytes of the slot are the packed clock, and the next four are the
            // value, index and flag bits.
            System.arraycopy(rdata, IDX_MEMORY_START + (record_total - idx) * 8, time_byte, 0, 4);
            System.arraycopy(rdata, (IDX_MEMORY_START + ((record_total - idx) * 8)) + 4, record_byte, 0, 4);
            bytes.add(time_byte);
            bytes.add(record_byte);
            Calendar calendar = convertToDate(time_byte);
            // Bits 6 and 7 of the fourth clock byte are flags; convertToDate uses only the low
            // five bits of that byte for the hour.
            boolean ext = ((time_byte[3] >> 6) & 1) == 0x01;     // table 1.3.1.1.3. - EXT (byte 4 bit 6)
            boolean error = ((time_byte[3] >> 7) & 1) == 0x01;   // table 1.3.1.1.3. - Error (byte 4 bit 7)
            int data = (record_byte[1] << 8) + record_byte[0];   // table 1.3.1.1.3. - Data (byte 5-6)
            // A 10-bit index: the low two bits of byte 8 are the high bits. Byte 7 = 0x2C and byte
            // 8 = 0x01 give 0x12C = 300.
            int record_idx = ((record_byte[3] & 0x03) << 8) + record_byte[2];  // table 1.3.1.1.3. - Index (byte 7-8)
            // Byte 8 = 0x85 gives unit 2 from the top two bits and test value 1 from bits 2 to 5.
            int unit = record_byte[3] >> 6;      // table 1.3.1.1.3. - unit (byte 8 bit 6-7)
            int test_value = (record_byte[3] & 0x3C) >> 2;  // table 1.3.1.1.3. - test_value (byte 8 bit 2-5)
            list.add(bytes);
            list.add(calendar);
            list.add(ext);
            list.add(error);
            list.add(data);
            list.add(record_idx);
            list.add(unit);
            list.add(test_value);
        }
        return list;
    }

    // table 1.3.1.1.3. memory format - convert clock bytes to Calendar
    private Calendar convertToDate(int[] clock) {
        // Clock layout: day in bits 0 to 4 of byte 0. Month takes its low three bits from the top
        // of byte 0 and its fourth bit from bit 0 of byte 1. The year offset is byte 1 without bit
        // 0, minute is the low six bits of byte 2 and hour the low five bits of byte 3. For
        // example, bytes 0x6F, 0x31, 0x1E, 0x09 give day 15, month 11, year offset 24, minute 30
        // and hour 9.
        int day = clock[0] &0x1F ;
        int month = (clock[0] >> 5) + ((clock[1] & 0x01) << 3);
        int year = 2000 + (clock[1] >> 1);
        int min = clock[2] & 0x3F;
        int hour = clock[3] & 0x1F;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    // ---------------------------------------------------------------------------------------------
    //  Method - Public
    // ---------------------------------------------------------------------------------------------

    /**
     * Get meter clock in millis.
     * @return Meter clock in millis.
     */
    public long getClockMillis() {
        return clock_millis;
    }

    /**
     * Get serial number.
     * @return Serial number.
     */
    public String getSN() {
        return serial_no;
    }

    /**
     * Get custom number.
     * @return Custom number.
     */
    public int getCustomNo() {return custom_no;}

    /**
     * Get model number.
     * @return Model number.
     */
    public int getModelNo() {return model_no;}

    /**
     * Get newest record index.
     * @return newest record index.
     */
    public int getNewestidx() {
        return record_newest_idx;
    }


    /**
     * Get storage data number.
     * @return Storage data number.
     */
    public int getRecordTotal() {
        return record_total;
    }

    /**
     * Get Blood Glucose stored data.
     * @param idx index of storage record, it must 0 ~ storage_data_number -1
     * @return Blood Glucose stored data.
     */
    @Override
    public AbstractRecord getStorageDataRecord(int idx) {

        // record - data
        List<Object> record = getRecord(idx);
        // Erased slots give no record, so callers must handle null.
        if(record == null) return null;
        PCLinkLibraryEnum.User user = PCLinkLibraryEnum.User.CurrentUser;
        // Positions match the order in which getRecord adds the values.
        List<int[]> bytes = (List<int[]>) record.get(0);
        Date measurement_date = ((Calendar) record.get(1)).getTime();
        boolean ext = Boolean.valueOf(record.get(2).toString());
        boolean error = Boolean.valueOf(record.get(3).toString());
        int data = Integer.valueOf(record.get(4).toString());
        int record_idx = Integer.valueOf(record.get(5).toString());
        int unit = Integer.valueOf(record.get(6).toString());
        int test_value = Integer.valueOf(record.get(7).toString());
        PCLinkLibraryEnum.BloodGlucoseType unit_type = PCLinkLibraryEnum.BloodGlucoseType.General;
        // The two unit bits select the sample type: 1 AC, 2 PC, 3 QC, and 0 or anything else
        // General.
        switch (unit)
        {
            case 1: // AC
                unit_type = PCLinkLibraryEnum.BloodGlucoseType.AC;
                break;
            case 2: // PC
                unit_type = PCLinkLibraryEnum.BloodGlucoseType.PC;
                break;
            case 3: // QC
                unit_type = PCLinkLibraryEnum.BloodGlucoseType.QC;
                break;
            case 0: // normal
            default:
                unit_type = PCLinkLibraryEnum.BloodGlucoseType.General;
                break;
        }
        // The 4-bit test value chooses the record class. Any type without its own case becomes a
        // BloodGlucoseRecord, which also receives the converted type.
        PCLinkLibraryEnum.BloodGlucoseType glucoseType =
                MeterCmdService.convertToType2(test_value);
        switch (glucoseType) {
            case LACTATE:
                return new LACRecord(bytes, measurement_date, user, error, data, record_idx, unit_type, 0);
            case HEMATOCRIT:
                return new HCTRecord(bytes, measurement_date, user, error, data, record_idx, unit_type, 0);
            case CHOL:
                return new CHOLRecord(bytes, measurement_date, user, error, data, record_idx, unit_type, 0);
            case KETONE:
                return new KTRecord(bytes, measurement_date, user, error, data, record_idx, unit_type, 0);
            case HB:
                return new HBRecord(bytes, measurement_date, user, error, data, record_idx, unit_type, 0);
            case UA:
                return new UARecord(bytes, measurement_date, user, error, data, record_idx, unit_type, 0);
            default:
            return new BloodGlucoseRecord(bytes, measurement_date, user, error, data, record_idx, unit_type,glucoseType, 0);
        }
    }

    /**
     * Builds the header record from cached fields plus a copy of the four raw header bytes.
     */
    public StorageNumberAndNewestIndexRecord getStorageNumberAndNewestIndex() {

        // record - data
        PCLinkLibraryEnum.User user = PCLinkLibraryEnum.User.CurrentUser;
        int storage_data_number = this.record_total;
        int newest_idx;
        // A total of 0xFFFF is read as erased memory and reported as no records, with newest index
        // 0.
        if(this.record_total == 0xFFFF){
            storage_data_number = 0;
            newest_idx = 0;
        } else{
            // The stored values are zero-based, so a total of 9 reports 10 records and a newest
            // index of 4 reports 5.
            storage_data_number = this.record_total + 1;
            newest_idx = this.record_newest_idx + 1;
        }
        List<int[]> bytes = new ArrayList<>(); // - bytes buffer contain storage_record and newest_index
        // Raw order is total low, total high, newest low, newest high.
        int[] bytes_rdata = new int[4];        // - raw record total and newest index bytes
        bytes_rdata[0] = this.rdata[IDX_RECORD_TOTAL];
        bytes_rdata[1] = this.rdata[IDX_RECORD_TOTAL + 1];
        bytes_rdata[2] = this.rdata[IDX_RECORD_NEWEST_IDX];
        bytes_rdata[3] = this.rdata[IDX_RECORD_NEWEST_IDX + 1];
        bytes.add(bytes_rdata);
        return new StorageNumberAndNewestIndexRecord(bytes,
                user,
                storage_data_number,
                newest_idx);
    }
}
