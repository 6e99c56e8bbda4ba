// Stand-in for an HL mesh nebulizer (advertisement service data, type 0x16: F0 FF 40, byte 2 = 0x40
// marks NEBULIZER; service fff0, the app writes fff2, the device notifies fff1). The frames are the
// ones the HL command library (com.norvefen.android.bt.command.mesh) writes and parses:
//   frame = 55 AA 00 len cmd data... s, len = frame length - 2, s = low 8 bits of the sum of the
//   bytes from index 2 to the one before s. Set commands change the device's state; queries
//   answer from it:
//   D8 flow rate, DF duration, DC buzzer, DE time format, D3 RTC (yy mm dd week hh mi ss),
//   DB reminder (n, user<<5 | hour, enable<<7 | mode<<6 | minute), DD Bluetooth off
//                       -> 55 AA 00 04 cmd s
//   E1 device name (10 ASCII), E0 manufacturer name (15 ASCII)  -> 55 AA 00 05 cmd 01 s
//   D7 delete all records                                      -> 55 AA 00 05 D7 count s
//   D9 device info -> 55 AA 00 14 D9, status bits (0 nebulizing, 1 water, 2 medicine, 3 mode,
//                     4 battery, 5 expired), nebulizing time (2, big-endian), battery (0.1 V),
//                     flow rate, frequency (2, 0.1 kHz), buzzer, time format, duration, 6 x 00, s
//   D2 container   -> 55 AA 00 14 D2, model (4 ASCII), serial (8 ASCII), life hours (2), min, sec, s
//   D1 firmware    -> 55 AA 00 14 D1, model (8 ASCII), serial (8 ASCII), s
//   E3 device name -> 55 AA 00 0E E3, name (10), s      E2 manufacturer -> 55 AA 00 13 E2, name (15), s
//   DA reminders   -> 55 AA 00 18 DA, reminders 1..10 (2 bytes each, as written by DB), s
//   D5 all records -> 55 AA 00 05 D5 count s, then per record 55 AA 00 12 D5, 14 data bytes, s
//   A refusing device (refusing = true) answers any command with 55 AA 00 05 EE 01 s, padded with
//   00 to the length of the answer it would give (not for D5, whose answer's length follows its count).
package sim.ble;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeshNebulizer extends Peripheral {
    public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb";

    public int status, nebulizingTime, batteryDeciVolt = 30, flowRate, frequencyDeciKHz = 1100, buzzer, timeFormat, duration;
    public String deviceName = "NEB-000001", manufacturerName = "HL-MANUFACTURER";
    public String containerModel = "C100", containerSerial = "SN000001", firmwareModel = "NEB-FW01", firmwareSerial = "FW000001";
    public int lifeHours = 12, lifeMin = 30, lifeSec = 5;
    public final byte[] reminders = new byte[20];
    /** The last RTC written: yy mm dd week hh mi ss. */
    public byte[] rtc;
    /** Stored records, 14 bytes each. */
    public final List<byte[]> records = new CopyOnWriteArrayList<>();
    public volatile boolean refusing;

    public MeshNebulizer(String mac, String name) {
        super(mac, name, SERVICE, WRITE, NOTIFY);
    }

    public byte[] advertisement() {
        return advertisement(name, new byte[]{4, 0x16, (byte) 0xF0, (byte) 0xFF, 0x40});
    }

    @Override
    protected void onWrite(String uuid, byte[] v) {
        if (v.length < 5 || v[0] != 0x55 || v[1] != (byte) 0xAA) return;
        int cmd = v[4] & 0xFF;
        byte[] answer = answer(cmd, v);
        if (refusing) {
            answer = Arrays.copyOf(frame(0xEE, 1), cmd == 0xD5 ? 7 : Math.max(7, answer.length));
        } else {
            apply(cmd, v);
        }
        notifyApp(answer);
    }

    private void apply(int cmd, byte[] v) {
        switch (cmd) {
            case 0xD8: flowRate = v[5]; break;
            case 0xDF: duration = v[5]; break;
            case 0xDC: buzzer = v[5]; break;
            case 0xDE: timeFormat = v[5]; break;
            case 0xD3: rtc = Arrays.copyOfRange(v, 5, 12); break;
            case 0xDB: reminders[(v[5] - 1) * 2] = v[6]; reminders[(v[5] - 1) * 2 + 1] = v[7]; break;
            case 0xE1: deviceName = new String(v, 5, 10, StandardCharsets.US_ASCII); break;
            case 0xE0: manufacturerName = new String(v, 5, 15, StandardCharsets.US_ASCII); break;
            case 0xD7: records.clear(); break;
            default: break;
        }
    }

    private byte[] answer(int cmd, byte[] v) {
        switch (cmd) {
            case 0xE1: case 0xE0: return frame(cmd, 1);
            case 0xD7: return frame(cmd, records.size());
            case 0xD9: return frame(cmd, status, nebulizingTime >> 8, nebulizingTime, batteryDeciVolt, flowRate,
                    frequencyDeciKHz >> 8, frequencyDeciKHz, buzzer, timeFormat, duration, 0, 0, 0, 0, 0, 0);
            case 0xD2: return frame(cmd, cat(ascii(containerModel), ascii(containerSerial),
                    new byte[]{(byte) (lifeHours >> 8), (byte) lifeHours, (byte) lifeMin, (byte) lifeSec}));
            case 0xD1: return frame(cmd, cat(ascii(firmwareModel), ascii(firmwareSerial)));
            case 0xE3: return frame(cmd, ascii(deviceName));
            case 0xE2: return frame(cmd, ascii(manufacturerName));
            case 0xDA: return frame(cmd, reminders);
            case 0xD5: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] head = frame(cmd, records.size());
                out.write(head, 0, head.length);
                for (byte[] r : records) {
                    byte[] f = frame(cmd, r);
                    out.write(f, 0, f.length);
                }
                return out.toByteArray();
            }
            default: return frame(cmd);
        }
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static byte[] frame(int cmd, int... data) {
        byte[] d = new byte[data.length];
        for (int i = 0; i < data.length; i++) d[i] = (byte) data[i];
        return frame(cmd, d);
    }

    static byte[] frame(int cmd, byte[] data) {
        byte[] f = new byte[data.length + 6];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[3] = (byte) (f.length - 2);
        f[4] = (byte) cmd;
        System.arraycopy(data, 0, f, 5, data.length);
        f[f.length - 1] = sum(f, 2, f.length - 1);
        return f;
    }
}
