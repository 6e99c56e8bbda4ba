// Stand-in for an HL blood-pressure monitor or glucose meter (service fff0, the app writes fff5, the
// device notifies fff4). The frames are the ones the HL command library (com.norvefen.android.bt.
// command.bpm, .bgm, .bpm.v1/v2, CommandGetProtocolV1Header) writes and parses; x = XOR of the
// frame's bytes before it.
// BPMv2 (v2 = true; advertisement service data, type 0x16: F0 FF 30, byte 2 = 0x30 marks BPMv2):
//   time sync   6C 53 06 yy mm dd hh mi ss x  -> 33 53 06 00 memType user baseYear x
//               (a garbled monitor, garbled = true, sends x ^ FF)
//   get records 6C 37 01 zone x               -> 33 37 01 zone count x, then count records,
//               newest first, each: 33 38 nn nn, the 8-byte BP record below, x (xor of the 12 before)
//               (garbledRecords = true: the first frame's x ^ FF)
//   erase user  6C 32 01 user x               -> 33 32 00 x
//   MCU version 6C 56 00 3A                   -> 33 56 len, len ASCII bytes, x
//   "BT:9"      -> 16 bytes: 30, 7 zero bytes, the first 8 bytes of the HeadDataParser header
//   BLE-module version: Device Information characteristic 2a26 (ASCII).
// Protocol V1 (v2 = false; no service data):
//   "BT:9"      -> header packet, 32 bytes: 8 bytes "HL-V1HDR", the 16-byte header of
//                  stubs/java/com/norvefen/tools/HeadDataParser.java, 6 zero bytes, F7 F8
//   "BT:<zone>" -> record packet: 8 bytes "HL-V1REC", the zone's memory, 6 zero bytes, F7 F8.
//                  BP memory: slots of 8 bytes, by memType 0..9: 99, 90, 60, 48, 60, 30, 40, 80,
//                  120, 120 slots; the stored records in slots 1..count, oldest first, the rest 0. Glucose memory: 50 slots of
//                  6 bytes, the records oldest first, the rest 0 (BGRawDataParser.decodeOneRecord: 0 PM bit 7 | year-2000,
//                  1 month<<4 | hour on a 12-hour clock, 2 day, 3 minute, 4-5 mg/dl big-endian).
//                  The app reads the header packet and the record packet as one stream, so the
//                  header sits at bytes 8..23 and the memory starts at byte 40.
//   time sync   A1 yy mm dd hh mi ss          -> 66 05 43
//   erase user  A9 user                       -> 59 (not erasable: 4E)
// 8-byte BP record (BPRawDataParser.parseSingleHexData): 0 (year-2000-baseYear)<<4 | month, 1 day,
//   2 PM bit 7 | hour on a 12-hour clock, 3 minute, 4 sys hundreds<<4 | dia hundreds,
//   5 sys tens<<4 | sys units, 6 dia tens<<4 | dia units, 7 pulse.
package sim.ble;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BpMonitor extends Peripheral {
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String WRITE = "0000fff5-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY = "0000fff4-0000-1000-8000-00805f9b34fb";
    public static final byte[] BPMV2_SERVICE_DATA = {4, 0x16, (byte) 0xF0, (byte) 0xFF, 0x30};
    /** BP memory slots by memType. */
    static final int[] SLOTS = {99, 90, 60, 48, 60, 30, 40, 80, 120, 120};

    /** A stored reading; glucose meters keep mg/dl in sys. */
    public static class Reading {
        final int year, month, day, hour, minute, sys, dia, pulse;

        public Reading(int year, int month, int day, int hour, int minute, int sys, int dia, int pulse) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.sys = sys;
            this.dia = dia;
            this.pulse = pulse;
        }
    }

    /** Stored readings of the user, oldest first. */
    public final List<Reading> readings = new CopyOnWriteArrayList<>();
    public final boolean v2;
    public boolean glucose, erasable = true, garbled, garbledRecords;
    public int baseYear = 20, memType = 1, user = 0, unit = 1;
    public String mcuVersion = "";

    public BpMonitor(String mac, String name, boolean v2) {
        super(mac, name, SERVICE, WRITE, NOTIFY);
        this.v2 = v2;
    }

    public BpMonitor(String mac, String name) {
        this(mac, name, true);
    }

    /** The advertisement the device sends. */
    public byte[] advertisement() {
        return v2 ? advertisement(name, BPMV2_SERVICE_DATA) : advertisement(name);
    }

    public void advertise() {
        advertise(advertisement(), -60);
    }

    @Override
    protected void onWrite(String uuid, byte[] v) {
        String text = new String(v, StandardCharsets.US_ASCII);
        if (v2 && text.equals("BT:9")) {
            byte[] f = new byte[16];
            f[0] = 0x30;
            System.arraycopy(header(), 0, f, 8, 8);
            notifyApp(f);
        } else if (!v2 && text.equals("BT:9")) {
            notifyApp(packet("HL-V1HDR", header()));
        } else if (!v2 && text.startsWith("BT:")) {
            notifyApp(packet("HL-V1REC", memory()));
        } else if (!v2 && (v[0] & 0xFF) == 0xA1) {
            notifyApp(new byte[]{0x66, 0x05, 0x43});
        } else if (!v2 && (v[0] & 0xFF) == 0xA9) {
            if (erasable) readings.clear();
            notifyApp(new byte[]{(byte) (erasable ? 0x59 : 0x4E)});
        } else if (v2 && v[0] == 0x6C && v[1] == 0x53) {
            byte[] f = frame(0x33, 0x53, 0x06, 0, memType, user, baseYear);
            if (garbled) f[7] ^= (byte) 0xFF;
            notifyApp(f);
        } else if (v2 && v[0] == 0x6C && v[1] == 0x37) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] head = frame(0x33, 0x37, 0x01, v[3], readings.size());
            if (garbledRecords) head[5] ^= (byte) 0xFF;
            out.write(head, 0, head.length);
            for (int i = readings.size() - 1; i >= 0; i--) {
                byte[] r = record(readings.get(i));
                byte[] rec = frame(0x33, 0x38, i >> 8, i & 0xFF, r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
                out.write(rec, 0, rec.length);
            }
            notifyApp(out.toByteArray());
        } else if (v2 && v[0] == 0x6C && v[1] == 0x32) {
            readings.clear();
            notifyApp(frame(0x33, 0x32, 0x00));
        } else if (v2 && v[0] == 0x6C && v[1] == 0x56) {
            byte[] ascii = mcuVersion.getBytes(StandardCharsets.US_ASCII);
            byte[] f = new byte[ascii.length + 4];
            f[0] = 0x33;
            f[1] = 0x56;
            f[2] = (byte) ascii.length;
            System.arraycopy(ascii, 0, f, 3, ascii.length);
            f[f.length - 1] = xor(f, 0, f.length - 1);
            notifyApp(f);
        }
    }

    /** The bytes given, then their XOR. */
    static byte[] frame(int... b) {
        byte[] f = new byte[b.length + 1];
        for (int i = 0; i < b.length; i++) f[i] = (byte) b[i];
        f[b.length] = xor(f, 0, b.length);
        return f;
    }

    /** prefix (8 ASCII bytes), body, 6 zero bytes, F7 F8. */
    static byte[] packet(String prefix, byte[] body) {
        byte[] p = new byte[8 + body.length + 8];
        System.arraycopy(prefix.getBytes(StandardCharsets.US_ASCII), 0, p, 0, 8);
        System.arraycopy(body, 0, p, 8, body.length);
        p[p.length - 2] = (byte) 0xF7;
        p[p.length - 1] = (byte) 0xF8;
        return p;
    }

    byte[] header() {
        byte[] h = new byte[16];
        h[0] = (byte) (user << 4);
        if (glucose) {
            h[1] = 0x02;
            h[2] = (byte) (readings.size() >> 8);
            h[3] = (byte) readings.size();
            h[6] = (byte) unit;
        } else {
            h[1] = 0x01;
            h[2] = (byte) memType;
            h[3] = (byte) baseYear;
            h[5 + user] = (byte) readings.size();
        }
        return h;
    }

    byte[] memory() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Reading r : readings) {
            byte[] b = glucose ? glucoseRecord(r) : record(r);
            out.write(b, 0, b.length);
        }
        int size = glucose ? 50 * 6 : 8 * SLOTS[memType];
        out.write(new byte[size - out.size()], 0, size - out.size());
        return out.toByteArray();
    }

    static int hour12(int hour) {
        return hour % 12 == 0 ? 12 : hour % 12;
    }

    byte[] record(Reading r) {
        return new byte[]{
                (byte) (((r.year - 2000 - baseYear) << 4) | r.month), (byte) r.day,
                (byte) ((r.hour >= 12 ? 0x80 : 0) | hour12(r.hour)), (byte) r.minute,
                (byte) (((r.sys / 100) << 4) | (r.dia / 100)),
                (byte) ((((r.sys / 10) % 10) << 4) | (r.sys % 10)),
                (byte) ((((r.dia / 10) % 10) << 4) | (r.dia % 10)),
                (byte) r.pulse};
    }

    static byte[] glucoseRecord(Reading r) {
        return new byte[]{
                (byte) ((r.hour >= 12 ? 0x80 : 0) | (r.year - 2000)), (byte) ((r.month << 4) | hour12(r.hour)),
                (byte) r.day, (byte) r.minute, (byte) (r.sys >> 8), (byte) r.sys};
    }
}
