/*
 * Keeps one Socket.IO client connection over TLS, checked against the platform's default trust
 * store, to a URL whose query gains fixed message-event parameters and a custom event name.
 * getInstance(url, event) records the URL and event in static fields and builds the single
 * instance on first use; the no-argument getInstance reuses whatever was recorded last.
 * init_connect stores the call, called and type strings that send wraps with a byte array into a
 * JSON object emitted under the recorded event. close disconnects and clears the singleton so the
 * next getInstance connects again.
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

public class jag_broadcasted {
    final String TAG = "jag_broadcasted";
    protected Socket socket;
    String call = "", called = "", type = "";
    /**
     * njs_url starts null, so calling the no-argument getInstance first makes new URI fail inside
     * the constructor and leaves socket null.
     */
    private static String njs_url, event_name = "";
    private static volatile jag_broadcasted instance;

    /**
     * Any Exception while building the socket is only printed and leaves socket null; an
     * AssertionError from systemDefaultTrustManager is an Error, so it escapes both this
     * constructor and getInstance.
     */
    public jag_broadcasted(String url, String customEvent) {
        System.out.println(TAG + " url: " + url);
        System.out.println(TAG + " customEvent: " + customEvent);
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            X509TrustManager trustManager = systemDefaultTrustManager();
            sslContext.init(null, new TrustManager[]{trustManager}, null);

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .build();
            // These set process-wide IO defaults, so later Socket.IO sockets built without their
            // own factories also use this client.
            IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
            IO.setDefaultOkHttpCallFactory(okHttpClient);
            IO.Options opts = new IO.Options();
            opts.callFactory = okHttpClient;
            opts.webSocketFactory = okHttpClient;
            // Only the websocket transport is used, with no HTTP long-polling fallback;
            // reconnecting stops after 100 attempts starting from a 1000 ms delay, and a connect
            // attempt times out after 5000 ms.
            opts.transports = new String[]{"websocket"};
            opts.reconnectionAttempts = 100;
            opts.reconnectionDelay = 1000;
            opts.timeout = 5000;
            // A URL that cannot be parsed throws URISyntaxException here, which the catch below
            // absorbs.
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
                        Log.d("jag_broadcasted", "連線失敗 " + arg);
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
            // connect() returns at once; the listeners above report success or failure later.
            socket.connect();

        } catch (Exception e) {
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
     * Until this runs, send emits empty strings for call, called and type.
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
     * Emits under the static event_name, which comes from the latest getInstance(url, event) call
     * and may differ from the event used when this socket connected.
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
     * Safe to call twice, or after a failed constructor left socket null. Clearing instance lets
     * the next getInstance build a fresh connection.
     */
    public void close() {
        if (socket != null)
            socket.close();
        socket = null;
        instance = null;
        Log.d(TAG, "Close");
    }

    public static synchronized jag_broadcasted getInstance(String njsUrl, String event) {
        njs_url = njsUrl;
        event_name = event;
        // Synchronized, so the url and event stored above are the ones an instance is built from;
        // instance is volatile, so getInstance() never sees a partly built one.
        if (instance == null) {
            synchronized (jag_broadcasted.class) {
                if (instance == null) {
                    try {
                        instance = new jag_broadcasted(njs_url, event_name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * The volatile read skips locking once an instance exists; the second check inside the lock
     * stops two racing threads from each building one.
     */
    public static jag_broadcasted getInstance() {
        if (instance == null) {
            synchronized (jag_broadcasted.class) {
                if (instance == null) {
                    try {
                        instance = new jag_broadcasted(njs_url, event_name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Initialising the factory with a null KeyStore loads the platform's default trusted
     * certificates. Exactly one X509TrustManager is expected; any other result, or any failure,
     * becomes an AssertionError without message or cause.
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
