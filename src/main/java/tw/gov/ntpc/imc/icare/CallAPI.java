/*
 * Fire-and-forget HTTP POST helper. Log sends one form-encoded field to a URL built from a static
 * base plus a method name, on a new thread, and only logs the reply or the error. The two base
 * URLs are plain mutable statics. Until init sets them, the URL is built from the method name
 * alone.
 */
package tw.gov.ntpc.imc.icare;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Posts app data to the API server. init_bridge's init_parameter sets API_URL_INIT and
 * ORDER_URL_INIT; the method name is appended to API_URL_INIT.
 */
public class CallAPI {

    public static String API_URL_INIT = "";
    public static String ORDER_URL_INIT = "";

    /**
     * Private constructor: only the static members are meant to be used.
     */
    private CallAPI() {

    }

    /**
     * Posts data as the form field Data to API_URL_INIT + method on a thread of its own; a
     * failure is only logged.
     */
    public static void Log(final String data, final String method) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The value is URL-encoded so that characters such as & or = in the data
                    // cannot split the form field; for example, "a&b" is sent as Data=a%26b.
                    byte[] postDataBytes = ("Data=" + URLEncoder.encode(data, "UTF-8")).getBytes(StandardCharsets.UTF_8);
                    URL endpoint = new URL(API_URL_INIT + method);
                    conn = (HttpURLConnection) endpoint.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset", "utf-8");
                    // The length is that of the encoded bytes, which are exactly what is written
                    // below.
                    conn.setRequestProperty("Content-Length", Integer.toString(postDataBytes.length));
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Connecting and reading each time out after 5 seconds, so an unreachable
                    // server ends the thread with a logged exception instead of hanging it.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.connect();

                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(postDataBytes);
                    wr.flush();
                    wr.close();

                    // A reply other than 200 is read from the error stream, so its body is still
                    // logged.
                    InputStream is = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                    StringBuilder sb = new StringBuilder();
                    // With no charset given, InputStreamReader uses the platform default, which is
                    // UTF-8 on Android.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    // readLine strips line breaks, so a reply of several lines is logged joined
                    // with no separators.
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    rd.close();
                    Log.d("CallAPI", method + ": " + sb);
                } catch (Exception e) {
                    Log.e("CallAPI", method + " failed", e);
                } finally {
                    // Runs after success and failure alike, so the connection is always released.
                    if (conn != null) conn.disconnect();
                }
            }
        };
        thread.start();
    }
}
