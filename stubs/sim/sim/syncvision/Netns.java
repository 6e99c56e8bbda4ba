package sim.syncvision;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.concurrent.TimeUnit;

/**
 * Stands in for the network a SyncVision camera and the kiosk share: a network namespace made for
 * one test (needs root), with lo and a veth pair, 192.0.2.1/24 on sv0, so broadcasts stay inside
 * it. {@link #enter()} moves only the calling thread into it (setns through JNA); threads and
 * sockets it creates afterwards belong to the namespace. {@link #close()} moves the thread back
 * and deletes the namespace.
 */
public class Netns implements AutoCloseable {
    public static final String ADDRESS = "192.0.2.1";

    interface LibC extends Library {
        LibC C = Native.load("c", LibC.class);

        int open(String path, int flags);

        int close(int fd);

        int setns(int fd, int nstype);
    }

    static final int CLONE_NEWNET = 0x40000000;

    public final String name = "svscan" + ProcessHandle.current().pid();
    private int home = -1;

    public Netns() throws Exception {
        ip("netns", "add", name);
        ip("-n", name, "link", "set", "lo", "up");
        ip("-n", name, "link", "add", "sv0", "type", "veth", "peer", "name", "sv1");
        ip("-n", name, "addr", "add", ADDRESS + "/24", "dev", "sv0");
        ip("-n", name, "link", "set", "sv0", "up");
        ip("-n", name, "link", "set", "sv1", "up");
    }

    private static void ip(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "ip";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (!p.waitFor(10, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed");
    }

    private static void setns(String path) {
        int fd = LibC.C.open(path, 0);
        if (fd < 0 || LibC.C.setns(fd, CLONE_NEWNET) != 0) throw new IllegalStateException("setns " + path + " failed");
        LibC.C.close(fd);
    }

    /** Moves the calling thread into the namespace. */
    public void enter() {
        home = LibC.C.open("/proc/thread-self/ns/net", 0);
        setns("/run/netns/" + name);
    }

    @Override
    public void close() throws Exception {
        if (home >= 0) {
            int ok = LibC.C.setns(home, CLONE_NEWNET);
            LibC.C.close(home);
            if (ok != 0) throw new IllegalStateException("could not leave " + name);
        }
        ip("netns", "del", name);
    }
}
