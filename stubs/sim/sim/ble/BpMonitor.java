// Stand-in for an HL blood-pressure monitor of the BPMv2 protocol (name holding "BP", service fff0,
// the app writes fff5, the monitor notifies fff4). The frames are the ones the HL command library
// (com.norvefen.android.bt.command.bpm) writes and parses:
//   advertisement service data (type 0x16): F0 FF 30          (byte 2 = 0x30 marks BPMv2)
//   time sync   6C 53 06 yy mm dd hh mi ss x  -> 33 53 06 00 memType user baseYear x
//   get records 6C 37 01 zone x               -> 33 37 01 zone count x, then count records,
//               newest first, each: 33 38 nn nn, the 8-byte record below, x (xor of the 12 before)
//   x = XOR of the frame's bytes before it.
// 8-byte record (BPRawDataParser.parseSingleHexData): 0 (year-2000-baseYear)<<4 | month, 1 day,
//   2 PM bit 7 | hour on a 12-hour clock, 3 minute, 4 sys hundreds<<4 | dia hundreds,
//   5 sys tens<<4 | sys units, 6 dia tens<<4 | dia units, 7 pulse.
package sim.ble;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BpMonitor extends Peripheral {
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String WRITE = "0000fff5-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY = "0000fff4-0000-1000-8000-00805f9b34fb";

    /** A stored reading. */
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
    public int baseYear = 20, memType = 1, user = 0;

    public BpMonitor(String mac, String name) {
        super(mac, name, SERVICE, WRITE, NOTIFY);
    }

    public void advertise() {
        advertise(advertisement(name, new byte[]{4, 0x16, (byte) 0xF0, (byte) 0xFF, 0x30}), -60);
    }

    @Override
    protected void onWrite(String uuid, byte[] v) {
        if (v.length < 3 || v[0] != 0x6C) return;
        if (v[1] == 0x53) {
            notifyApp(frame(0x33, 0x53, 0x06, 0, memType, user, baseYear));
        } else if (v[1] == 0x37) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] head = frame(0x33, 0x37, 0x01, v[3], readings.size());
            out.write(head, 0, head.length);
            for (int i = readings.size() - 1; i >= 0; i--) {
                byte[] r = record(readings.get(i));
                byte[] rec = frame(0x33, 0x38, i >> 8, i & 0xFF, r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
                out.write(rec, 0, rec.length);
            }
            notifyApp(out.toByteArray());
        }
    }

    /** The bytes given, then their XOR. */
    static byte[] frame(int... b) {
        byte[] f = new byte[b.length + 1];
        for (int i = 0; i < b.length; i++) f[i] = (byte) b[i];
        f[b.length] = xor(f, 0, b.length);
        return f;
    }

    byte[] record(Reading r) {
        int hour12 = r.hour % 12 == 0 ? 12 : r.hour % 12;
        return new byte[]{
                (byte) (((r.year - 2000 - baseYear) << 4) | r.month), (byte) r.day,
                (byte) ((r.hour >= 12 ? 0x80 : 0) | hour12), (byte) r.minute,
                (byte) (((r.sys / 100) << 4) | (r.dia / 100)),
                (byte) ((((r.sys / 10) % 10) << 4) | (r.sys % 10)),
                (byte) ((((r.dia / 10) % 10) << 4) | (r.dia % 10)),
                (byte) r.pulse};
    }
}
