/*
 * Decodes blood-pressure readings from device byte packets into BPRecord and BPValues objects.
 * Each stored reading takes 8 bytes: year offset and month, day, hour with AM/PM, multi-read and
 * IHB flags, minutes with a 3D flag, three BCD bytes holding systolic and diastolic digits, and
 * pulse. parseSingleHexData decodes one such record; convertToDeviceLatestRecord cuts a header and
 * one or four records out of a larger packet; parseValuesHexData walks a user's memory block using
 * counts from BPHeader, reordering the records first when that memory is full.
 * convertToRemoteStartingFinalRecord reads a separate layout at indexes 1 to 9, and out-of-range
 * values raise DataFormatException.
 */
package com.norvefen.tools.bp;

import com.norvefen.tools.DataFormatException;
import com.norvefen.tools.HeadDataParser;

import java.util.Calendar;

public class BPRawDataParser {

    /**
     * Shared parser, null until the first getInstance call creates it; the class holds no other
     * instance state, so every caller works with the same object.
     */
    private static BPRawDataParser aParser = null;
    /**
     * Lookup table for hex output: a nibble value 0 to 15 indexes its uppercase digit character.
     */
    static final String HEXES = "0123456789ABCDEF";

    private BPRawDataParser() {

    }

    /**
     * Lazily creates the single instance on first use and returns that same object on every later
     * call; the private constructor forces callers through here.
     */
    public static BPRawDataParser getInstance() {

        if (aParser == null)
            aParser = new BPRawDataParser();
        return aParser;

    }

    /**
     * Rotates a block of 8-byte records so that record person_index+1 comes first, then the rest
     * up to full_bit, then records 1 to person_index. Example: full_bit 5, person_index 2 gives
     * the order 3, 4, 5, 1, 2. value must hold at least full_bit*8 bytes.
     */
    private byte[] rebuildFullValue(int full_bit,int person_index,byte[] value)
    {
        // The output has the same length as the input, so any bytes past full_bit*8 stay zero.
        byte[] mByte = new byte[value.length];

        int j = -1;

        //此動作為rotate Memory...
        //例如 full_bit = 99, person_index = 66. 每個Record長度為8 bytes.
        //因此首先會先從 (66+1) 開始至第(99)筆資料先放
        //接者 再從 (1)一直到 66筆資料放完

        for (int i = person_index+1 ; i <= full_bit;i++) {
            j++;
            mByte[j*8]   = value[(i-1)*8];
            mByte[j*8+1] = value[(i-1)*8+1];
            mByte[j*8+2] = value[(i-1)*8+2];
            mByte[j*8+3] = value[(i-1)*8+3];
            mByte[j*8+4] = value[(i-1)*8+4];
            mByte[j*8+5] = value[(i-1)*8+5];
            mByte[j*8+6] = value[(i-1)*8+6];
            mByte[j*8+7] = value[(i-1)*8+7];
        }
        // j keeps counting from the first loop, so the wrapped records land directly after the
        // block copied above.
        for (int i = 1 ; i <= person_index;i++) {
            j++;
            mByte[j*8]   = value[(i-1)*8];
            mByte[j*8+1] = value[(i-1)*8+1];
            mByte[j*8+2] = value[(i-1)*8+2];
            mByte[j*8+3] = value[(i-1)*8+3];
            mByte[j*8+4] = value[(i-1)*8+4];
            mByte[j*8+5] = value[(i-1)*8+5];
            mByte[j*8+6] = value[(i-1)*8+6];
            mByte[j*8+7] = value[(i-1)*8+7];
        }
        return mByte;

    }

    /**
     * Same decoding with user -1, which leaves the record's user ID unset.
     */
    public BPRecord parseSingleHexData( int baseYear, byte[] aHexData) throws DataFormatException {

        return parseSingleHexData(baseYear, -1, aHexData);
    }

    //parse a single 8-byte record.

    public BPRecord parseSingleHexData( int baseYear, int user, byte[] aHexData) throws DataFormatException {

        // Reads bytes 0 to 7 of aHexData. Date, time and BCD values are checked against fixed
        // ranges, and any failure ends up as a DataFormatException.
        BPRecord result = new BPRecord();
        int year, month, day, hour, minutes, sys1, sys2, sys3, dia1, dia2, dia3;
        String sys_temp, date = null, sys_one = null, dia_one = null;
        int multi = 0, ihb = 0, threeD = 0;

        try {


            // Blood pressure is packed as BCD digits over bytes 4 to 6. Example: 0x10, 0x28, 0x85
            // give systolic 100+20+8 = 128 and diastolic 0+80+5 = 85.
            sys_temp = getHex(aHexData[4]);

            // Integer.parseInt accepts only decimal digits, so a nibble of A to F throws
            // NumberFormatException, which the catch below turns into a DataFormatException.
            sys1 = Integer.parseInt(sys_temp.substring(0, 1)) * 100;//收缩压百位数
            sys2 = Integer.parseInt(sys_temp.substring(1, 2)) * 100;//舒张压百位数

            sys_temp = getHex(aHexData[5]);//十位部分
            sys3 = Integer.parseInt(sys_temp.substring(0, 1)) * 10;//十位数
            dia1 = Integer.parseInt(sys_temp.substring(1, 2));//个位数

            sys_temp = getHex(aHexData[6]);
            dia2 = Integer.parseInt(sys_temp.substring(0, 1)) * 10;
            dia3 = Integer.parseInt(sys_temp.substring(1, 2));

            // The low nibble of byte 0 is the month; its high nibble is added to the base year
            // below.
            month = (aHexData[0]) & 0x0f;//月

            date = month < 10 ? "0" + month : "" + month;
            day = (aHexData[1]) & 0xff;//日

            date = day < 10 ? date + "0" + day : date + day;
            // With a positive base year, the year is 2000 + baseYear + the high nibble of byte 0;
            // for example, baseYear 10 and nibble 2 give 2000+12. The date string is the year
            // followed by MMDD.
            if (baseYear > 0) {
                year = 2000 + baseYear + (aHexData[0] >> 4 & 0x0f);
                date = year + date;
            } else {
                // Without a base year, the month and day are placed in the current year; if that
                // moment is still ahead of now, the reading is taken to be from the previous year.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.MONTH, month-1);
                calendar.set(Calendar.DATE,day);

                if(calendar.getTimeInMillis()>Calendar.getInstance().getTimeInMillis()){
                    year =  (Calendar.getInstance().get(Calendar.YEAR))-1;
                }else{
                    year =  Calendar.getInstance().get(Calendar.YEAR);
                }
                date = year + date;
            }

            // Bits 5 and 6 of byte 2 mark multi-read records: both set gives 2, only bit 5 gives
            // 1, and anything else gives 0.
            int multi_true = (aHexData[2] >> 5) & 0x01;
            int multi_second = (aHexData[2] >> 6) & 0x01;

            if (multi_true == 1 && multi_second == 1) {
                multi = 2;//后一个
            } else if (multi_true == 1 && multi_second == 0) {
                multi = 1;//前一个
            } else {
                multi = 0;//单个
            }

            // Byte 2 is signed, but the mask keeps only its bit 7 as 0x08, the PM flag; bit 4
            // becomes IHB. Example: 0x83 is PM with hour 3, so it becomes 15.
            int am = (aHexData[2] >> 4) & 0x08;
            ihb =  (aHexData[2] >> 4) & 0x01;

            hour = (aHexData[2]) & 0x0F;  //低四位为小时
            result.setDate(date);
            if (am == 0x08) {


                if (hour != 12) { //FOR PM12 => 12:00 @ FORMAT24
                    hour = hour + 12; //change to 24 hr format
                }
            } else if ((am == 0x00) && (hour == 12)) {
                hour = 0;//12AM => 00
            }


            String time = hour < 10 ? "0" + hour : "" + hour;


            // The low 6 bits of byte 3 are the minutes; bit 7 is read as the 3D flag just below.
            minutes = (aHexData[3]) & 0x3f;
            String mine = minutes < 10 ? "0" + minutes : "" + minutes;


            // The cast binds to the shifted value before the mask, so the result is still bit 7 of
            // byte 3, either 0 or 1.
            threeD = (byte) (aHexData[3] >>> 7) & 0x01;

            // Records with multi value 2 skip the date and time checks, but their blood pressure
            // and pulse are still checked.
            if (multi != 2) {
                if (hour < 0 || hour > 24) throw new DataFormatException("hour is not reasonable");
                if (minutes < 0 || minutes > 60) throw new DataFormatException("minutes is not reasonable");
                if (year < 2000 || year > 2050) throw new DataFormatException("year is not reasonable");

                if (month < 0 || month > 12) throw new DataFormatException("month is not reasonable");
                if (day < 0 || day > 31) throw new DataFormatException("day is not reasonable");

            }
            // The three int parts add up to a number, which is turned into a string and then
            // parsed back for the range check and the setter.
            sys_one = sys1 + sys3 + dia1 + "";

            if (Integer.parseInt(sys_one) < 70 || Integer.parseInt(sys_one) > 280) {
                throw new DataFormatException("SYS is not reasonable small than 70 or large than 280 ");
            }
            dia_one = sys2 + dia2 + dia3 + "";

            if (Integer.parseInt(dia_one) < 40 || Integer.parseInt(dia_one) > 180) {
                throw new DataFormatException("DIA is not reasonable small than 40 or large than 180");
            }
            result.setMultiRead(multi);
            result.setTime(time + ":" + mine);

            result.setSystolic(Integer.parseInt(sys_one));
            result.setDiastolic(Integer.parseInt(dia_one));
            //pulse
            if ((aHexData[7] & 0xff) < 40 || (aHexData[7] & 0xff) > 250) {
                throw new DataFormatException("PULSE is not reasonable small than 40 or large than 250");
            }
            // Pulse is the unsigned value of byte 7; values 40 to 250 pass the check above.
            result.setPulse(aHexData[7] & 0xff);
            result.setIHB(ihb);
            result.set3DPosition(threeD);
            // The default overload passes -1, so such records carry no user ID.
            if (user != -1) {
                result.setUserID(user + "");
            }
        }catch(Exception e)
        {
            // A DataFormatException thrown inside is passed on unchanged. Anything else, such as a
            // bad BCD nibble or an array shorter than 8 bytes, is wrapped using its message.
            if(e instanceof DataFormatException)
            {
                throw (DataFormatException)e;
            }

            throw new DataFormatException(e.getMessage());

        }
        return result;
    }

    /**
     * Decodes one reading from a layout different from the 8-byte memory record: minutes and 3D at
     * index 1, BCD pressure at 2 to 4, pulse at 5, type and IHB at 6, month at 7, day at 8, and
     * AM/PM with hour at 9.
     */
    public BPRecord convertToRemoteStartingFinalRecord(byte[] abData_Array) throws DataFormatException {
        //[Format]:
        //1: 3D_MI  2-4: SYS/DIA (BCD)  5: PLS  6: TYPE_IHB  7: MM  8: DD  9: AMPM_HH
        BPRecord record = new BPRecord();
        int sys1, sys2, sys3, dia1, dia2, dia3;
        int year, month, day, hour, minutes,sType;
        String sys_temp;
        String time, mine;

        String dia_one = null, sys_one = null, date = null;

        int typeBCD, threeD = 0;

        //AM,PM: bit7 of byte 9 (AM=0,PM=1)

        try {

            // The BCD digits follow the same nibble pattern as the memory record, shifted to
            // indexes 2 to 4.
            sys_temp = getHex(abData_Array[2]);
            sys1 = Integer.parseInt(sys_temp.substring(0, 1)) * 100;
            sys2 = Integer.parseInt(sys_temp.substring(1, 2)) * 100;


            sys_temp = getHex(abData_Array[3]);
            sys3 = Integer.parseInt(sys_temp.substring(0, 1)) * 10;
            dia1 = Integer.parseInt(sys_temp.substring(1, 2));


            sys_temp = getHex(abData_Array[4]);
            dia2 = Integer.parseInt(sys_temp.substring(0, 1)) * 10;
            dia3 = Integer.parseInt(sys_temp.substring(1, 2));


            // This layout carries no year, so the device clock's current year is always used.
            year = Calendar.getInstance().get(Calendar.YEAR);

            month = abData_Array[7] & 0x0f;
            date = month < 10 ? "0" + month : "" + month;

            // Only the low 5 bits of index 8 are read, which limits the day to 0 to 31.
            day = abData_Array[8] & 0x1f;
            date = day < 10 ? date + "0" + day : date + day;

            // Index 9 keeps the hour in its low nibble and PM in bit 7; for example, 0x8C stays
            // 12, while 0x0C becomes 0.
            hour = abData_Array[9] & 0x0f;

            if((abData_Array[9] & 0x80) == 0){
                //AM
                if (hour == 12) { //FOR 12AM => 00:00 @ FORMAT24
                    hour = 0; //change to 24 hr format
                }
            }else if((abData_Array[9] & 0x80) == 0x80){
                //PM
                if (hour != 12) { //FOR PM12 => 12:00 @ FORMAT24
                    hour = hour + 12; //change to 24 hr format
                }
            }


            // The high nibble of index 6 selects the cuff type 1, 2 or 3; any other value gives
            // -1, which is stored as user ID "-1".
            typeBCD = (abData_Array[6] >> 4) & 0x0F;

            if(typeBCD == 0x01){//upper cuff B
                sType = 0x01;
            }else if(typeBCD == 0x02){//lower cuff A
                sType = 0x02;
            }else if(typeBCD == 0x03){//one cuff C
                sType = 0x03;
            }else{
                sType = -1;
            }



            date = year + date; //User Type 另外由後面取得. 分別為 0x01 Upper Cuff B,0x02 Lower Cuff A,0x03 A&B共用Cuff.
            record.setDate(date);

            time = hour < 10 ? "0" + hour : "" + hour;


            minutes = abData_Array[1] & 0x3f;
            mine = minutes < 10 ? "0" + minutes : "" + minutes;

            // Bit 7 of index 1 is the 3D flag, the same bit position as in the memory record.
            threeD = (byte) (abData_Array[1] >>> 7) & 0x01;

            // IHB here is bit 0 of index 6, not a bit of the hour byte.
            record.setIHB(abData_Array[6] & 0x01);

        } catch (NumberFormatException e1) {
            // Only NumberFormatException is turned into DataFormatException here; other
            // exceptions, such as an array shorter than 10 bytes, propagate unchanged.
            throw new DataFormatException("data can convert to integer,ex=");

        }
        //upper cuff B,lower cuff A
        record.setUserID(sType + "");

        // The range checks run after the try; every value they read was assigned inside it, since
        // the catch always throws.
        if (hour < 0 || hour > 24) {

            throw new DataFormatException("Hour is not reasonable!Hour = " + hour);
        }

        if (minutes < 0 || minutes > 60) {

            throw new DataFormatException("Minutes is not reasonable!Min = " + minutes);

        }

        // Because the year comes from the clock, this check really tests the device's date
        // setting.
        if (year < 2010 || year > 2050) {

            throw new DataFormatException("App Device Year is not reasonable!Year = " + year);

        }


        if (month < 0 || month > 12) {

            throw new DataFormatException("Month is not reasonable!Month = " + month);

        }
        if (day < 0 || day > 31) {

            throw new DataFormatException("Day is not reasonable!Day = " + day);

        }

        sys_one = sys1 + sys3 + dia1 + "";
        if (Integer.parseInt(sys_one) < 70 || Integer.parseInt(sys_one) > 280) {
            throw new DataFormatException("Systolic is not reasonable! <70 or >280");

        }

        dia_one = sys2 + dia2 + dia3 + "";
        // Diastolic must be 40 to 150 here, against 40 to 180 in the memory-record parsers.
        if (Integer.parseInt(dia_one) < 40 || Integer.parseInt(dia_one) > 150) {

            throw new DataFormatException("Diastolic is not reasonable! <40 or >150");

        }
        record.setTime(time + ":" + mine);
        if ((abData_Array[5] & 0xff) < 40 || (abData_Array[5] & 0xff) > 250) {

            throw new DataFormatException("Hear Pulse is not reasonable! <40 or >250");

        }
        record.setPulse(abData_Array[5] & 0xff);
        record.setSystolic(Integer.parseInt(sys_one));
        record.setDiastolic(Integer.parseInt(dia_one));
        record.set3DPosition(threeD);


        return record;
    }

    /**
     * Splits a packet into a 16-byte header at offsets 8 to 23 and one 8-byte reading. The
     * header's base year and current user are passed to parseSingleHexData for each record.
     */
    public BPValues convertToDeviceLatestRecord(byte[] abData_Array) throws DataFormatException {
        int datalen, header_start, header_end, value_start, value_end;

        datalen = abData_Array.length;
        header_start = 8;
        header_end = 24;

        // A 42-byte packet has its record at offsets 34 to 41; any other length puts it at 33 to
        // 40.
        if (datalen == 42) {
            value_start = 34;
            value_end = 42;
        } else {
            value_start = 33;
            value_end = 41;
        }
        BPHeader header = null;
        BPValues result = new BPValues();
        BPRecord record = null;
        header = (BPHeader) HeadDataParser.getInstance().parseHeaderHexData(subbytes(abData_Array, header_start, header_end));//the object to get.
        record = getInstance().parseSingleHexData( header.getBaseYear(),header.getCurrentUser(), subbytes(abData_Array, value_start, value_end));

        // A plain reading (multi 0) is returned as the only record.
        if(record!=null &&  record.getMultiRead() == 0) {
            result.addRecord(record);
        } else if (abData_Array.length >= 65) {


            // For a multi-read in a packet of at least 65 bytes, the record at 33 is followed by
            // three more at 41, 49 and 57, giving four records. A multi-read in a shorter packet
            // returns an empty result.
            result.addRecord(record);
            record = getInstance().parseSingleHexData( header.getBaseYear(),header.getCurrentUser(), subbytes(abData_Array, value_end, 49));
            result.addRecord(record);
            record = getInstance().parseSingleHexData( header.getBaseYear(),header.getCurrentUser(), subbytes(abData_Array, 49, 57));
            result.addRecord(record);

            record = getInstance().parseSingleHexData( header.getBaseYear(),header.getCurrentUser(), subbytes(abData_Array, 57, 65));
            result.addRecord(record);
        }


        return result;
    }

    //parse the stored records of the current user.
    public BPValues parseValuesHexData(Object Data, byte[] aHexData)  throws DataFormatException {


        // The header names the current user, whose memory index and full flag select how many
        // records to read.
        int person = 0;
        BPHeader header = (BPHeader) Data;
        person = header.getCurrentUser();

        BPValues result = new BPValues();
        // The raw input is kept on the result alongside the decoded records.
        result.setOriginalData(aHexData);
        int sys1, sys2, sys3, dia1, dia2, dia3;
        int year, month, day, hour, minutes;
        String sys_temp;
        byte[] newHexData;

        String dia_one = null, sys_one = null, date = null;

        int personIndex = 0;
        boolean personFull;

        int multi = 0, ihb = 0, base_year, memType;

        if (!(Data instanceof BPHeader)) {
            throw new DataFormatException("parameter is not bp header");
        }
        memType = header.getMemType();
        base_year = header.getBaseYear();
        //check the person_index_header
        personIndex = header.getPersonIndex(person);

        // The full flag decides between reading the whole capacity after rotation and reading only
        // the first personIndex records.
        personFull = header.getPersonFull(header.getCurrentUser());
        int recordCount = 0;
        // When memory is not full, the clone is read from the start in stored order.
        newHexData = aHexData.clone();

        int maxRecords = 0;

        try{

            // The capacities in these cases match getMaxRecordByMemType for memory types 0 to 9.
            switch (memType) {
                case 0:
                    // When full, the block is rotated so the record after personIndex comes first,
                    // and all 99 slots are read. The other cases follow the same pattern with
                    // their own capacities.
                    if (personFull) {
                        maxRecords = 99;
                        newHexData = rebuildFullValue(maxRecords,personIndex,aHexData);
                        recordCount = maxRecords;
                    } else {
                        // When not full, personIndex is the count of stored records, read from
                        // offset 0.
                        recordCount = personIndex;
                    }
                    break;

                case 1:
                    if (personFull) {
                        maxRecords = 90;
                        newHexData = rebuildFullValue(maxRecords,personIndex,aHexData);
                        recordCount = maxRecords;
                    } else {
                        recordCount = personIndex;
                    }
                    break;

                case 2:
                    if (personFull) {
                        maxRecords = 60;
                        newHexData = rebuildFullValue(maxRecords,personIndex,aHexData);
                        recordCount = maxRecords;
                    } else {
                        recordCount = personIndex;
                    }
                    break;
                case 3:
                    if (personFull) {
                        maxRecords = 48;
                        newHexData = rebuildFullValue(maxRecords,personIndex,aHexData);
                        recordCount = maxRecords;
                    } else {
                        recordCount = personIndex;
                    }
                    break;
                case 4:
                    if (personFull) {
                        maxRecords = 60;
                        newHexData = rebuildFullValue(maxRecords,personIndex,aHexData);
                        recordCount = maxRecords;
                    } else {
                        recordCount = personIndex;
                    }
                    break;
                case 5:
                    if (personFull) {
                        maxRecords = 30;
                        newHexData = rebuildFullValue(maxRecords,personIndex,aHexData);
                        recordCount = maxRecords;
                    } else {
                        recordCount = personIndex;
                    }
                    break;
                case 6:
                    if (personFull) {
                        maxRecords = 40;
                        newHexData = rebuildFullValue(maxRecords,personIndex,aHexData);
                        recordCount = maxRecords;
                    } else {
                        recordCount = personIndex;
                    }
                    break;
                case 7:
                    if (personFull) {
                        maxRecords = 80;
                        newHexData = rebuildFullValue(maxRecords,personIndex,aHexData);
                        recordCount = maxRecords;
                    } else {
                        recordCount = personIndex;
                    }
                    break;
                case 8:
                    if (personFull) {
                        maxRecords = 120;
                        newHexData = rebuildFullValue(maxRecords,personIndex,aHexData);
                        recordCount = maxRecords;
                    } else {
                        recordCount = personIndex;
                    }
                    break;
                case 9:
                    if (personFull) {
                        maxRecords = 120;
                        newHexData = rebuildFullValue(maxRecords,personIndex,aHexData);
                        recordCount = maxRecords;
                    } else {
                        recordCount = personIndex;
                    }
                    break;
                // An unknown memory type reads nothing, and the result holds only the original
                // data.
                default:
                    recordCount = 0;
                    break;
            }
            BPRecord record = null;
            // Record i occupies bytes 8*i to 8*i+7. A block shorter than recordCount*8 bytes fails
            // with an index error, which is wrapped as DataFormatException.
            for (int i = 0; i < recordCount; i++) {
                try {
                    record = new BPRecord();

                    // Same BCD layout as parseSingleHexData: hundreds digits in byte 4, then tens
                    // and units in bytes 5 and 6.
                    sys_temp = getHex(newHexData[(8 * i) + 4]);

                    sys1 = Integer.parseInt(sys_temp.substring(0, 1)) * 100;
                    sys2 = Integer.parseInt(sys_temp.substring(1, 2)) * 100;


                    sys_temp = getHex(newHexData[(8 * i) + 5]);
                    sys3 = Integer.parseInt(sys_temp.substring(0, 1)) * 10;
                    dia1 = Integer.parseInt(sys_temp.substring(1, 2));


                    sys_temp = getHex(newHexData[(8 * i) + 6]);
                    dia2 = Integer.parseInt(sys_temp.substring(0, 1)) * 10;
                    dia3 = Integer.parseInt(sys_temp.substring(1, 2));


                    month = (newHexData[8 * i]) & 0x0f;

                    date = month < 10 ? "0" + month : "" + month;
                    day = (newHexData[(8 * i) + 1]) & 0xff;

                    date = day < 10 ? date + "0" + day : date + day;

                    // The same year rule as parseSingleHexData: the base year plus the high nibble
                    // of the record's first byte.
                    if (base_year > 0) {
                        year = 2000 + base_year + (newHexData[8 * i] >> 4 & 0x0f);
                        date = year + date;
                    } else{
                        // Without a base year, each record gets the current year, or the previous
                        // one if its month and day lie ahead of now.
                        Calendar calendar = Calendar.getInstance();

                        calendar.set(Calendar.MONTH, month-1);
                        calendar.set(Calendar.DATE,day);

                        if(calendar.getTimeInMillis()>Calendar.getInstance().getTimeInMillis()){
                            year =  (Calendar.getInstance().get(Calendar.YEAR))-1;
                        }else{
                            year =  Calendar.getInstance().get(Calendar.YEAR);
                        }

                        date = year + date;

                    }

                    // Multi-read flags from bits 5 and 6 of byte 2, mapped to 2, 1 or 0 as in
                    // parseSingleHexData.
                    int multi_true = ((newHexData[(8 * i) + 2] >> 5) & 0x01);
                    int multi_second = ((newHexData[(8 * i) + 2] >> 6) & 0x01);

                    if (multi_true == 1 && multi_second == 1) {
                        multi = 2;//后一个
                    } else if (multi_true == 1 && multi_second == 0) {
                        multi = 1;//前一个
                    } else if (multi_true == 0 && multi_second == 0) {
                        multi = 0;//单个
                    }

                    // Bit 7 of byte 2 is PM and bit 4 is IHB; the low nibble is the 12-hour clock
                    // value converted below.
                    int am = (newHexData[(8 * i) + 2] >> 4) & 0x08;
                    ihb =  (newHexData[(8 * i) + 2] >> 4) & 0x01;

                    hour = (newHexData[(8 * i) + 2]) & 0x0F;  //低四位为小时
                    record.setDate(date);
                    if (am == 0x08) {


                        if (hour != 12) { //FOR PM12 => 12:00 @ FORMAT24
                            hour = hour + 12; //change to 24 hr format
                        }
                    } else if ((am == 0x00) && (hour == 12)) {
                        hour = 0;//12AM => 00
                    }


                    String hour_temp = hour < 10 ? "0" + hour : "" + hour;


                    minutes = (newHexData[(8 * i) + 3])& 0x3F;
                    String mine = minutes < 10 ? "0" + minutes : "" + minutes;


                    int threeD = (newHexData[(8 * i) + 3] >>> 7) & 0x01;

                    // Date and time checks are skipped for multi value 2. Error messages give the
                    // 1-based record number and user plus the header fields, to help find the bad
                    // slot.
                    if (multi != 2) {
                        if (hour < 0 || hour > 24) throw new DataFormatException("hour is not reasonable,Records = " + (i + 1) +
                                ",user = " + (person + 1) + " ,memory type = " + memType + ",base year = " + base_year +
                                ",Person_index=" + personIndex + ",full bits=" + personFull);
                        if (minutes < 0 || minutes > 60) throw new DataFormatException("minutes is not reasonable,Records = " + (i + 1) +
                                ",user = " + (person + 1) + " ,memory type = " + memType + ",base year = " + base_year +
                                ",Person_index=" + personIndex + ",full bits=" + personFull);

                        if (year < 2000 || year > 2050) throw new DataFormatException("year is not reasonable,Records = " + (i + 1) +
                                ",user = " + (person + 1) + " ,memory type = " + memType + ",base year = " + base_year +
                                ",Person_index=" + personIndex + ",full bits=" + personFull);
                        if (month < 0 || month > 12) throw new DataFormatException("month is not reasonable,Records = " + (i + 1) +
                                ",user = " + (person + 1) + " ,memory type = " + memType + ",base year = " + base_year +
                                ",Person_index=" + personIndex + ",full bits=" + personFull);
                        if (day < 0 || day > 31) throw new DataFormatException("day is not reasonable,Records = " + (i + 1) +
                                ",user = " + (person + 1) + " ,memory type = " + memType + ",base year = " + base_year +
                                ",Person_index=" + personIndex + ",full bits=" + personFull);
                    }
                    // Systolic must be 70 to 280, and diastolic below must be 40 to 180, as in
                    // parseSingleHexData.
                    sys_one = sys1 + sys3 + dia1 + "";
                    if (Integer.parseInt(sys_one) < 70 || Integer.parseInt(sys_one) > 280) {
                        throw new DataFormatException("SYS is not reasonable small than 70 or large than 280 " +
                                ",Records = " + (i + 1) +
                                ",user = " + (person + 1) + " ,memory type = " + memType + ",base year = " + base_year +
                                ",Person_index=" + personIndex + ",full bits=" + personFull);
                    }
                    dia_one = sys2 + dia2 + dia3 + "";

                    if (Integer.parseInt(dia_one) < 40 || Integer.parseInt(dia_one) > 180) {
                        throw new DataFormatException("DIA is not reasonable small than 40 or large than 180 " +
                                ",Records = " + (i + 1) +
                                ",user = " + (person + 1) + " ,memory type = " + memType + ",base year = " + base_year +
                                ",Person_index=" + personIndex + ",full bits=" + personFull);
                    }
                    record.setMultiRead(multi);
                    record.setTime(hour_temp + ":" + mine);

                    record.setSystolic(Integer.parseInt(sys_one));
                    record.setDiastolic(Integer.parseInt(dia_one));
                    //pulse
                    if ((newHexData[(8 * i) + 7] & 0xff) < 40 || (newHexData[(8 * i) + 7] & 0xff) > 250) {
                        throw new DataFormatException("PULSE is not reasonable small than 40 or large than 250 " +
                                ",Records = " + (i + 1) +
                                ",user = " + (person + 1) + " ,memory type = " + memType + ",base year = " + base_year +
                                ",Person_index=" + personIndex + ",full bits=" + personFull);
                    }
                    record.setPulse(newHexData[(8 * i) + 7] & 0xff);
                    record.setIHB(ihb);
                    // The user ID is stored as the header's current-user value itself, while error
                    // messages show it plus one.
                    record.setUserID(person + "");
                    record.set3DPosition(threeD);
                    result.addRecord(record);
                } catch (Exception ex) {
                    // The first failing record stops the whole parse; no partial result is
                    // returned.
                    if(ex instanceof  DataFormatException)
                    {
                        throw (DataFormatException)ex;
                    }

                    throw new DataFormatException(ex.getMessage());

                }
            }

        }catch(Exception ex)
        {
            // Wraps anything outside the per-record try, such as an error from the rotation, into
            // DataFormatException.
            if(ex instanceof DataFormatException)
            {
                throw (DataFormatException)ex;
            }

            throw new DataFormatException(ex.getMessage());

        }

        return result;

    }
    /**
     * Formats one byte as two uppercase hex digits. Masking ignores the sign, so (byte)0xF0 gives
     * "F0".
     */
    public static String getHex(byte raw) {
        return new StringBuilder(2).append(HEXES.charAt((raw & 0xF0) >> 4)).append(HEXES.charAt((raw & 0x0F))).toString();
    }

    /**
     * Formats the first len bytes of raw; a null array returns null, and a len larger than the
     * array throws.
     */
    public static String getHex(byte[] raw, int len) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(len * 2);
        for (int i_1 = 0; i_1 < len; i_1++) {
            hex.append(HEXES.charAt((raw[i_1] & 0xF0) >> 4));
            hex.append(HEXES.charAt((raw[i_1] & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Parses a hex string two characters at a time. An odd trailing character is ignored, since
     * the length is halved with integer division.
     */
    public static byte[] getStringHexToByte(String str) {
        byte[] result = new byte[str.length() / 2];
        String temp = str;
        String temp_two;

        for (int i = 0; i < result.length; i++) {
            try {
                temp_two = temp.substring(0, 2);//one byte
                temp = temp.substring(2);
                int temp_int = Integer.parseInt(temp_two, 16);
                // Values above 128 are shifted into byte range, so "FF" becomes -1; the byte cast
                // gives the same result for 128 itself.
                if (temp_int > 128) {
                    temp_int = temp_int - 256;
                }
                result[i] = (byte) temp_int;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return result;
    }

    /**
     * Copies from srcBeg to the end of source.
     */
    public static byte[] subbytes(byte[] source, int srcBeg)
    {
        return subbytes(source, srcBeg, source.length);
    }

    /**
     * Copies the half-open range [srcBegin, srcEnd), so subbytes(data, 8, 24) returns 16 bytes. An
     * end before the begin or outside the array throws.
     */
    public static byte[] subbytes(byte[] source, int srcBegin, int srcEnd)
    {
        byte destination[];

        destination = new byte[srcEnd - srcBegin];
        getBytes(source, srcBegin, srcEnd, destination, 0);

        return destination;
    }


    /**
     * Copies srcEnd - srcBegin bytes into destination starting at dstBegin via System.arraycopy,
     * which checks both bounds.
     */
    public static void getBytes(byte[] source, int srcBegin, int srcEnd, byte[] destination,
                                int dstBegin)
    {
        System.arraycopy(source, srcBegin, destination, dstBegin,
                srcEnd - srcBegin);
    }

    /**
     * Record capacity per memory type, the same values parseValuesHexData uses for a full memory;
     * unknown types give 0.
     */
    public static int getMaxRecordByMemType(int memType){
        int iMaxRecord = 0;


        if(memType==0){
            //1. 99

            iMaxRecord = 99;
        }else if(memType==1){
            //2.90
            iMaxRecord = 90;
        }else if(memType==2||memType==4){
            //1/2.60
            iMaxRecord = 60;
        }else if(memType==3){
            //2.48
            iMaxRecord = 48;
        }else if(memType==5){
            //3.30
            iMaxRecord = 30;
        }else if(memType==6){
            //3.40
            iMaxRecord = 40;
        }else if(memType==7){
            //3.80
            iMaxRecord = 80;
        }else if(memType==8||memType==9){
            //2.120
            iMaxRecord = 120;
        }else{
            iMaxRecord = 0;
        }

        return iMaxRecord;
    }

    /**
     * Number of users for each memory type 0 to 9; for example, type 5 gives 3.
     */
    public static int getTotalUsersByMemType(int memType){

        if(memType==0){
            return 1;
        }else if(memType==1){
            return 2;
        }else if(memType==2){
            return 1;
        }else if(memType==3){
            return 2;
        }else if(memType==4){
            return 2;
        }else if(memType==5){
            return 3;
        }else if(memType==6){
            return 3;
        }else if(memType==7){
            return 3;
        }else if(memType==8){
            return 2;
        }else if(memType==9){
            return 2;
        }

        // Any type outside 0 to 9 returns -1 rather than a user count.
        return -1;
    }

}
