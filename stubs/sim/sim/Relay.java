package sim;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the socket.io relay server the app's socket.io clients talk to: runs
 * stubs/sim/relay.js on Node (socket.io from the npm registry, installed by .ci/run) on a free
 * port of 127.0.0.1. {@link Peer} is "another client of the relay" that records what it gets.
 */
public final class Relay implements AutoCloseable {
    private final Process process;
    public final int port;
    /** The query of each client that connected, in order. */
    public final LinkedBlockingQueue<JSONObject> connections = new LinkedBlockingQueue<>();

    public Relay() throws Exception {
        this(0);
    }

    /** Starts the relay on the given port (0 = a free one) and waits until it listens. */
    public Relay(int port) throws Exception {
        process = new ProcessBuilder("node", new File("stubs/sim/relay.js").getAbsolutePath(), Integer.toString(port))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        while (line != null && !line.startsWith("listening ")) line = out.readLine();
        if (line == null) {
            process.destroy();
            throw new IllegalStateException("relay did not start (is npm install done in stubs/sim?)");
        }
        this.port = Integer.parseInt(line.substring("listening ".length()).trim());
        Thread reader = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) {
                    if (l.startsWith("connect ")) connections.add(new JSONObject(l.substring("connect ".length())));
                }
            } catch (Exception e) {
                // the relay ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor(5, TimeUnit.SECONDS);
    }

    /** A socket.io client of the relay that keeps every event it receives as [event, args...]. */
    public static final class Peer implements AutoCloseable {
        public final Socket socket;
        private final LinkedBlockingQueue<List<Object>> events = new LinkedBlockingQueue<>();

        public Peer(String url) throws Exception {
            IO.Options opts = new IO.Options();
            opts.transports = new String[]{"websocket"};
            socket = IO.socket(URI.create(url), opts);
            socket.onAnyIncoming(args -> events.add(Arrays.asList(args)));
            LinkedBlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
            socket.on(Socket.EVENT_CONNECT, args -> connected.add(true));
            socket.connect();
            if (connected.poll(5, TimeUnit.SECONDS) == null) throw new IllegalStateException("peer not connected to " + url);
        }

        /** The next event received within timeoutMs, or null. */
        public List<Object> next(long timeoutMs) throws InterruptedException {
            return events.poll(timeoutMs, TimeUnit.MILLISECONDS);
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
