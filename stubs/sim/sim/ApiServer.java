// Stand-in for the app's API server (apiServer of init_parameter): a JDK HttpServer on 127.0.0.1 that
// keeps every body each endpoint receives and answers {"Result":"00"}. Other services add their
// own answers with route(). Run by itself: java sim.ApiServer [port]
// It also stands in for the order web service (WS_AUTH_URL, the same base): GetOrder, SendOrder and
// CleanOrder keep a queue of orders per (type, no) and answer inside the web service's
// <string xmlns="http://tempuri.org/"> wrapper; FileAppLog keeps each uploaded log file;
// ZOOM_UPDATEMEETINGSTATUS records the meetings whose status changed.
package sim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class ApiServer {
    public static final String OK = "{\"Result\":\"00\"}";

    private final HttpServer server;
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final Map<String, Function<String, String>> routes = new ConcurrentHashMap<>();
    private final Map<String, Deque<String>> orders = new ConcurrentHashMap<>();
    private final Map<String, String> logFiles = new ConcurrentHashMap<>();
    private final List<String> meetingStatus = new CopyOnWriteArrayList<>();

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        route("SendOrder", body -> {
            Map<String, String> f = form(body);
            queue(f.get("type"), f.get("no")).add(f.get("order"));
            return wrap("[{\"result\":\"1\"}]");
        });
        route("GetOrder", body -> {
            Map<String, String> f = form(body);
            String order = queue(f.get("type"), f.get("no")).poll();
            return wrap(order == null ? "00" : order);
        });
        route("CleanOrder", body -> {
            try {
                JSONArray data = new JSONArray(form(body).get("Data"));
                for (int i = 0; i < data.length(); i++)
                    queue(data.getJSONObject(i).getString("type"), data.getJSONObject(i).getString("no")).clear();
                return wrap("[{\"result\":\"1\"}]");
            } catch (JSONException e) {
                return wrap("[{\"result\":\"0\"}]");
            }
        });
        route("ZOOM_UPDATEMEETINGSTATUS", body -> {
            String id = form(body).getOrDefault("ZOOMID", "");
            if (id.isEmpty()) return "{\"Result\":\"false\"}";
            meetingStatus.add(id);
            return "{\"Result\":\"true\"}";
        });
        route("FileAppLog", body -> {
            // one multipart part: headers with filename="...", a blank line, the file, CRLF, --boundary--
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"[^\\n]*\r\n(?:[^\r\n]+\r\n)*\r\n(.*)\r\n--[^\r\n]*--\r\n$", Pattern.DOTALL).matcher(body);
            if (!m.find()) return "{\"Result\":\"01\"}";
            logFiles.put(m.group(1), m.group(2));
            return OK;
        });
    }

    /** The orders waiting for (type, no), oldest first. */
    public Deque<String> queue(String type, String no) {
        return orders.computeIfAbsent(type + "/" + no, k -> new ConcurrentLinkedDeque<>());
    }

    /** The uploaded log files: name to contents. */
    public Map<String, String> logFiles() {
        return logFiles;
    }

    /** The meeting ids whose status ZOOM_UPDATEMEETINGSTATUS changed, in order. */
    public List<String> meetingStatus() {
        return meetingStatus;
    }

    private static String wrap(String data) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">" + data + "</string>";
    }

    /** The base URL the app appends endpoint names to, ending in "/". */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Answers the endpoint (last path segment) with answer(body) instead of {"Result":"00"}. */
    public void route(String endpoint, Function<String, String> answer) {
        routes.put(endpoint, answer);
    }

    /** The bodies the endpoint received so far, oldest first. */
    public List<String> received(String endpoint) {
        return new ArrayList<>(received.getOrDefault(endpoint, List.of()));
    }

    /** Waits up to ms for the endpoint's n-th body and returns it. */
    public String await(String endpoint, int n, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (received(endpoint).size() < n) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no request " + n + " to " + endpoint + " within " + ms + " ms");
            Thread.sleep(10);
        }
        return received(endpoint).get(n - 1);
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    public static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        if (body.isEmpty() && query != null) body = query;
        received.computeIfAbsent(endpoint, k -> new CopyOnWriteArrayList<>()).add(body);
        Function<String, String> answer = routes.get(endpoint);
        byte[] out = (answer == null ? OK : answer.apply(body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in at " + s.base());
    }
}
