/*
 * Keeps one Socket.IO client connection over TLS, checked against the platform's default trust
 * store, to a URL extended with fixed message-event parameters and a custom event name.
 * getInstance(url, event) stores the URL and event statically and creates the shared client on
 * first use; the no-argument form builds from the stored values. The plugin calls init_connect to
 * set the call, called and type identifiers, then send puts them with a byte payload into a JSON
 * object emitted under the stored event. close disconnects and resets the shared instance.
 */
package com.dordavio.plugin.websocket;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class jag_websocketClient {
    final String TAG = "jag_websocketClient";
    protected Socket socket;
    String call = "", called = "", type = "";
    /**
     * Only event_name has an initial value; njs_url is null until getInstance(url, event) runs, so
     * an earlier no-argument getInstance yields a client without a socket.
     */
    private static String njs_url, event_name = "";
    /**
     * Package-visible so the plugin's is_connecting_client can read it without building a client;
     * close sets it back to null.
     */
    static jag_websocketClient instance;

    /**
     * An AssertionError from systemDefaultTrustManager is not an Exception, so the catch below
     * does not stop it and it reaches the caller.
     */
    public jag_websocketClient(String url, String customEvent) {
        System.out.println(TAG + " url: " + url);
        System.out.println(TAG + " customEvent: " + customEvent);
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            X509TrustManager trustManager = systemDefaultTrustManager();
            sslContext.init(null, new TrustManager[]{trustManager}, null);

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .build();
            // Static IO defaults, shared by Socket.IO sockets created later without their own
            // factories.
            IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
            IO.setDefaultOkHttpCallFactory(okHttpClient);
            IO.Options opts = new IO.Options();
            opts.callFactory = okHttpClient;
            opts.webSocketFactory = okHttpClient;
            // Websocket transport only; 100 reconnection attempts beginning at a 1000 ms delay,
            // and a 5000 ms connect timeout.
            opts.transports = new String[]{"websocket"};
            opts.reconnectionAttempts = 100;
            opts.reconnectionDelay = 1000;
            opts.timeout = 5000;
            socket = IO.socket(appendUri(url, "/?msgEvent=RTCMultiConnection-Message&socketCustomEvent=" + customEvent + "&autoCloseEntireSession=false"), opts);
            socket.on(Socket.EVENT_CONNECT, args -> {
                Log.d(TAG, "連線成功");
                for (Object object : args) {
                    System.out.println("clientA: " + object);
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d(TAG, "連線失敗" + args[0].toString() + "  hashCode:" + args[0].hashCode());
                    for (Object arg : args) {
                        Log.d(TAG, "連線失敗 " + arg);
                    }
                }
            });
            socket.io().on(Manager.EVENT_TRANSPORT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport) args[0];

                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            @SuppressWarnings("unchecked") Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                        }
                    });
                }
            });
            socket.connect();
        } catch (Exception e) {
            // On failure, socket stays null, so send() only logs.
            e.printStackTrace();
        }
    }

    public static URI appendUri(String uri, String appendQuery) throws URISyntaxException {
        URI oldUri = new URI(uri);

        URI newUri = new URI(oldUri.getScheme(),
                oldUri.getAuthority(),
                oldUri.getPath(),
                oldUri.getQuery() == null ? appendQuery : oldUri.getQuery() + "&" + appendQuery,
                oldUri.getFragment());

        return newUri;
    }

    /**
     * Values kept on the instance and read by every later send.
     */
    protected void init_connect(String call, String called, String type) {
        this.call = call;
        this.called = called;
        this.type = type;
        Log.d(TAG, " call: " + call);
        Log.d(TAG, " called: " + called);
        Log.d(TAG, " type: " + type);
    }

    /**
     * The payload carries the identifiers from init_connect plus the bytes; the event name is the
     * static one, overwritten by each getInstance(url, event) call.
     */
    public void send(byte[] bytes) {
        JSONObject jObj = new JSONObject();
        if (socket != null) {
            try {
                jObj.put("call", call);
                jObj.put("called", called);
                jObj.put("type", type);
                jObj.put("data", bytes);
                socket.emit(event_name, jObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "SOCKET==null");
        }
    }

    /**
     * Safe to call twice, or after the socket failed to build. It resets the singleton so a later
     * getInstance reconnects.
     */
    public void close() {
        if (socket != null)
            socket.close();
        socket = null;
        instance = null;
        Log.d(TAG, "Close");
    }

    /**
     * Stores url and event before checking the singleton, so a later call with a different url
     * still returns the connection to the first url while send moves to the new event. Only
     * creation is locked, and the inner null check stops racing callers from each building a
     * client.
     */
    public static jag_websocketClient getInstance(String njsUrl, String event) {
        njs_url = njsUrl;
        event_name = event;
        if (instance == null) {
            synchronized (jag_websocketClient.class) {
                if (instance == null) {
                    try {
                        instance = new jag_websocketClient(njs_url, event_name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Builds from the last stored url and event; before any getInstance(url, event) call njs_url
     * is null and the result has no socket.
     */
    public static jag_websocketClient getInstance() {
        if (instance == null) {
            synchronized (jag_websocketClient.class) {
                if (instance == null) {
                    try {
                        instance = new jag_websocketClient(njs_url, event_name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * A null KeyStore makes the factory use the platform's default trusted certificates; anything
     * but a single X509TrustManager, or any failure, turns into an AssertionError.
     */
    private X509TrustManager systemDefaultTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (Exception e) {
            throw new AssertionError();
        }
    }
}
