package sim;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app store's web page that app_set's GET_UPDATE_VERSION fetches over https.
 * While it is open, this JVM sends requests for the store host, and only that host, through a
 * CONNECT proxy on 127.0.0.1 to this page: the proxy answers the tunnel itself with TLS under a
 * certificate for the store host that keytool makes when the page opens, and https connections
 * trust that certificate. After unreachable() the proxy answers every tunnel with 502 Bad Gateway,
 * as a proxy does when it cannot reach the host; close() gives the JVM its own proxy choice and
 * https trust back.
 */
public final class StorePage implements Closeable {
    public static final String HOST = "play.google.com";
    private static final char[] PASS = "changeit".toCharArray();

    /** Request line of every page request, as the client sent it inside the tunnel. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    private final ProxySelector previousProxy = ProxySelector.getDefault();
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private volatile boolean reachable = true;

    public StorePage(String html) throws Exception {
        SSLContext tls = tls();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (HOST.equals(uri.getHost())) return List.of(proxy);
                return previousProxy == null ? List.of(Proxy.NO_PROXY) : previousProxy.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    head(s.getInputStream());
                    if (!reachable) {
                        s.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        continue;
                    }
                    s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    SSLSocket page = (SSLSocket) tls.getSocketFactory().createSocket(s, HOST, 443, false);
                    page.setUseClientMode(false);
                    String request = head(page.getInputStream());
                    requests.add(request.substring(0, request.indexOf("\r\n")));
                    byte[] body = html.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = page.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    out.flush();
                    page.close();
                } catch (IOException e) {
                    if (!server.isClosed()) e.printStackTrace();
                }
            }
        }, "store-page");
        t.setDaemon(true);
        t.start();
    }

    /** A key and certificate for HOST, made by keytool; the same store serves as trust. */
    private static SSLContext tls() throws Exception {
        Path dir = Files.createTempDirectory("store-page");
        Path file = dir.resolve("store.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "store", "-keyalg", "EC", "-validity", "2", "-dname", "CN=" + HOST,
                "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", new String(PASS)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASS);
        }
        Files.delete(file);
        Files.delete(dir);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASS);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    /** Reads an HTTP head, up to and including the blank line. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            byte[] b = head.toByteArray();
            int n = b.length;
            if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') break;
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    public void unreachable() {
        reachable = false;
    }

    @Override
    public void close() throws IOException {
        server.close();
        ProxySelector.setDefault(previousProxy);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
    }
}
