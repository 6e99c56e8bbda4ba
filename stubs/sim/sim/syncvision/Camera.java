package sim.syncvision;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the SyncVision SV1502 camera (a device on the network), speaking UDP as the app's
 * UDPClient and UdpServer expect.
 *
 * Commands, to port 8888 (integers big-endian):
 *   [0..1] 0x77 0x73, [2..3] packet length, [4] event class 0x01, [5] type, [6..7] 0,
 *   [8..15] device ID, [16..23] device password, [24..25] checksum = 65535 - sum of all other bytes
 *   (unsigned), then by type:
 *   0x01 video stream: [26..29] receiver IPv4, [30..31] receiver port, [32] 1 = start, 0 = stop
 *   0x02 Wi-Fi credentials: [26..27] SSID length, [28..29] password length, [30..] SSID, password
 *   0x03 mode / reboot: [26] 1 = only ask ID and password, 0 = set; [27] Wi-Fi mode (0 = keep);
 *        [28] 1 = reboot
 * Reply, 26 bytes, to the sender: [0..1] 0x77 0x73, [2..3] 26, [4..5] class and type of the
 *   command, [6] 0, [7] 1 = done, 0 = refused (bad header, length, checksum, ID or password),
 *   [8..15] device ID, [16..23] device password, [24..25] checksum as above.
 * Video: while streaming, each frame (the test's bytes, starting 00 00 00 01) goes to the receiver
 *   in packets of a 22-byte prefix ([0..1] 0x77 0x73, [2..5] frame number, [6..7] packet number,
 *   rest 0) and at most 1000 payload bytes; the frames repeat in turn every 40 ms.
 * Scan: to "SyncVisionScan" on port 6666 it answers the sender with [0..1] 0x77 0x73,
 *   [2..9] device ID, [10..21] MAC as 12 hex characters, [22..] its IP address as text.
 */
public class Camera implements AutoCloseable {
    static final int PREFIX = 22, PAYLOAD = 1000;

    public final String id, password, mac, ip;
    private final List<byte[]> frames;
    private final DatagramSocket commands, scans;
    private volatile InetSocketAddress receiver;
    private volatile boolean streaming, closed;

    /** What the camera was told, as a device would keep it. */
    public volatile String ssid, wifiPassword;
    public volatile int wifiMode, reboots, refused;

    /** Listens on bind:8888 and bind:6666 and reports ip in scan answers. */
    public Camera(String bind, String id, String password, String mac, String ip, List<byte[]> frames) throws SocketException {
        this.id = id;
        this.password = password;
        this.mac = mac;
        this.ip = ip;
        this.frames = new CopyOnWriteArrayList<>(frames);
        commands = open(bind, 8888);
        scans = open(bind, 6666);
        thread(this::serveCommands);
        thread(this::serveScans);
        thread(this::stream);
    }

    private static DatagramSocket open(String bind, int port) throws SocketException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(bind, port));
        return s;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "SV1502");
        t.setDaemon(true);
        t.start();
    }

    public boolean isStreaming() {
        return streaming;
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
    }

    static void put16(byte[] b, int i, int v) {
        b[i] = (byte) (v >> 8);
        b[i + 1] = (byte) v;
    }

    /** 65535 minus the unsigned sum of every byte but the checksum at [24..25]. */
    static int checksum(byte[] b, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) if (i != 24 && i != 25) sum += b[i] & 0xff;
        return 65535 - sum;
    }

    private String text(byte[] b, int from, int length) {
        return new String(b, from, length, StandardCharsets.US_ASCII);
    }

    private void serveCommands() {
        byte[] buf = new byte[1024];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                commands.receive(p);
            } catch (Exception e) {
                return;
            }
            int n = p.getLength();
            boolean ok = n >= 26 && buf[0] == 0x77 && buf[1] == 0x73 && u16(buf, 2) == n && buf[4] == 0x01
                    && u16(buf, 24) == checksum(buf, n)
                    && (buf[5] == 0x03 && buf[26] == 1 || text(buf, 8, 8).equals(id) && text(buf, 16, 8).equals(password));
            if (ok) ok = execute(buf, n, p);
            if (!ok) refused++;
            byte[] reply = new byte[26];
            reply[0] = 0x77;
            reply[1] = 0x73;
            put16(reply, 2, 26);
            reply[4] = buf[4];
            reply[5] = buf[5];
            reply[7] = (byte) (ok ? 1 : 0);
            System.arraycopy(id.getBytes(StandardCharsets.US_ASCII), 0, reply, 8, 8);
            System.arraycopy(password.getBytes(StandardCharsets.US_ASCII), 0, reply, 16, 8);
            put16(reply, 24, checksum(reply, 26));
            try {
                commands.send(new DatagramPacket(reply, 26, p.getSocketAddress()));
            } catch (Exception e) {
                return;
            }
        }
    }

    private boolean execute(byte[] b, int n, DatagramPacket from) {
        try {
            switch (b[5]) {
                case 0x01:
                    if (n < 33) return false;
                    receiver = new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOfRange(b, 26, 30)), u16(b, 30));
                    streaming = b[32] == 1;
                    return true;
                case 0x02:
                    int s = u16(b, 26), w = u16(b, 28);
                    if (n != 30 + s + w) return false;
                    ssid = text(b, 30, s);
                    wifiPassword = text(b, 30 + s, w);
                    return true;
                case 0x03:
                    if (n < 29) return false;
                    if (b[26] == 0 && b[27] != 0) wifiMode = b[27];
                    if (b[26] == 0 && b[28] == 1) {
                        streaming = false;
                        reboots++;
                    }
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void serveScans() {
        byte[] buf = new byte[1024];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                scans.receive(p);
                if (!text(buf, 0, p.getLength()).equals("SyncVisionScan")) continue;
                ByteArrayOutputStream a = new ByteArrayOutputStream();
                a.write(0x77);
                a.write(0x73);
                a.write(id.getBytes(StandardCharsets.US_ASCII));
                a.write(mac.getBytes(StandardCharsets.US_ASCII));
                a.write(ip.getBytes(StandardCharsets.US_ASCII));
                scans.send(new DatagramPacket(a.toByteArray(), a.size(), p.getSocketAddress()));
            } catch (Exception e) {
                return;
            }
        }
    }

    private void stream() {
        try (DatagramSocket out = new DatagramSocket()) {
            int number = 0;
            while (!closed) {
                InetSocketAddress to = receiver;
                if (streaming && to != null) {
                    byte[] frame = frames.get(number % frames.size());
                    for (int off = 0, part = 0; off < frame.length; off += PAYLOAD, part++) {
                        int len = Math.min(PAYLOAD, frame.length - off);
                        byte[] packet = new byte[PREFIX + len];
                        packet[0] = 0x77;
                        packet[1] = 0x73;
                        put16(packet, 2, number >>> 16);
                        put16(packet, 4, number);
                        put16(packet, 6, part);
                        System.arraycopy(frame, off, packet, PREFIX, len);
                        out.send(new DatagramPacket(packet, packet.length, to));
                    }
                    number++;
                }
                Thread.sleep(40);
            }
        } catch (Exception e) {
            // closed
        }
    }

    @Override
    public void close() {
        closed = true;
        streaming = false;
        commands.close();
        scans.close();
    }
}
