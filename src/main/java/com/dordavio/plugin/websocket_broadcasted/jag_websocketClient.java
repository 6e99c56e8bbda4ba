/*
 * Opens a Socket.IO connection over the websocket transport alone, using an OkHttp client whose
 * TLS uses the platform's default trust manager. Every payload of incoming "call_emit" events is
 * handed to an OnWebsocket_received listener. The constructor builds and connects the socket at
 * once. init_connect sets the peer id and type, which send later copies into each outgoing JSON
 * object together with this client's suffixed id. send emits on the event name given to the
 * constructor; that name is held in a static field, so the most recently constructed client's name
 * is used by every instance. close disconnects and drops the socket, after which send only logs.
 */
package com.dordavio.plugin.websocket_broadcasted;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket.IO client. The connection query carries:
 * userid = the given id with a random suffix
 * msgEvent = RTCMultiConnection-Message,
 * socketCustomEvent = call_emit
 * autoCloseEntireSession = false
 */

public class jag_websocketClient {

    final String TAG = "jag_websocketClient";

    /**
     * Set by the constructor to the given id plus "_" and a random number; send puts it under
     * "call".
     */
    String my_id = "";
    /**
     * This and type stay empty until init_connect runs; send puts them under "called" and "type".
     */
    String your_id = "";
    String type = "";

    private static String njs_url;

    /**
     * Static, so every instance's send emits on the customEvent of the client constructed last.
     */
    private static String event_name = "";

    protected Socket socket;
    private OnWebsocket_received socket_received;

    /**
     * An Exception thrown anywhere in the setup is caught and printed, leaving socket null, so
     * send then only logs and close does nothing. The AssertionError from
     * systemDefaultTrustManager is an Error and is not caught here.
     */
    public jag_websocketClient(String url,String customEvent, String my_id, OnWebsocket_received socket_received)
    {
        System.out.println("jag_websocketClient url: " + url);
        System.out.println("jag_websocketClient customEvent: " + customEvent);
        this.socket_received = socket_received;
        event_name = customEvent;
        try {
            X509TrustManager trustManager = systemDefaultTrustManager();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{ trustManager }, null);
            // The same OkHttp client is installed both as the library-wide default and in this
            // socket's options, so the websocket uses the TLS context built above.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .build();

            // default settings for all sockets
            IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
            IO.setDefaultOkHttpCallFactory(okHttpClient);

            // set as an option
            IO.Options opts = new IO.Options();
            opts.callFactory = okHttpClient;
            opts.webSocketFactory = okHttpClient;

            // Only the websocket transport is allowed, so no HTTP long-polling fallback is tried.
            opts.transports = new String[]{ "websocket" };


            // Reconnection stops after 100 failed attempts; reconnectionDelay below is the
            // starting wait between them.
            opts.reconnectionAttempts = 100;
            // Math.random() is in [0,1), so the suffix runs from 10000 to 24999; for example, 0.5
            // gives 7500 + 10000 = 17500, and an id "dev1" becomes "dev1_17500".
            int random_userid = (int) (Math.random()*15000) + 10000;
            my_id = my_id + "_" + Integer.toString(random_userid);
            // The parameter was reassigned just above, so the field gets the suffixed id, not the
            // raw one.
            this.my_id = my_id;
            // The id is joined in unencoded, so an "&" or "=" inside it would split the query into
            // extra parameters.
            String query = "userid="+      my_id+
                    "&msgEvent=RTCMultiConnection-Message"+
                    "&socketCustomEvent=call_emit"+
                    "&autoCloseEntireSession=false";

            opts.reconnectionDelay = 1000;
            opts.timeout = 5000;
            // A malformed url makes appendUri throw URISyntaxException, which lands in the catch
            // below.
            this.socket = IO.socket(appendUri(url,query), opts);
            this.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d(TAG,"連線成功");
                    for(Object o:args) {
                        System.out.println("clientA: " + o);
                    }

                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // This reads args[0], so it expects the error event to carry at least one
                    // argument.
                    Log.d(TAG,"連線失敗"+args[0].toString()+"  hashCode:"+args[0].hashCode());
                    for(Object arg: args)
                    {
                        Log.d(TAG,"連線失敗 "+arg);
                    }
                }
            }).on("call_emit", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Listens on the fixed name "call_emit", not on event_name used by send; each
                    // argument of one event gives a separate onReceive call.
                    for(Object o:args)
                    {

                        socket_received.onReceive(o);
                        System.out.println("client: 收到訊息 " + o);
                    }
                }
            });
            this.socket.io().on(Manager.EVENT_TRANSPORT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport)args[0];
                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            @SuppressWarnings("unchecked")
                            Map<String, List<String>> headers = (Map<String, List<String>>)args[0];

                        }
                    });
                }
            });
            // Listeners are registered before connecting so that the connect and error events are
            // not missed.
            this.socket.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // 將查詢字串附加到網址
    public static URI appendUri(String uri, String appendQuery) throws URISyntaxException {
        URI oldUri = new URI(uri);
        URI newUri;

        String newQuery = appendQuery;

        if (oldUri.getQuery() != null) {
            newQuery = oldUri.getQuery() + "&" + appendQuery ;
        }

        newUri = new URI(oldUri.getScheme(), oldUri.getAuthority(),
                oldUri.getPath(), newQuery, oldUri.getFragment());

        return newUri;
    }

    // 設定對方身分與訊息類型
    protected void init_connect(String your_id, String type)
    {
        // Must run before send for the "called" and "type" fields to carry values rather than
        // empty strings.
        this.your_id = your_id;
        this.type = type;
        Log.d(TAG, " called: " + your_id);
        Log.d(TAG, " type: " + type);

    }

    /**
     * Builds {call, called, type, data} and emits it on event_name; a JSONException is printed and
     * that message is dropped.
     */
    public void send(byte[] bytes)
    {
        JSONObject jObj = new JSONObject();
        if (socket != null)
        {
            try {

                jObj.put("call", this.my_id);
                jObj.put("called", your_id);
                jObj.put("type", type);
                jObj.put("data", bytes);
                this.socket.emit(event_name, jObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else
        {
            Log.d(TAG, "SOCKET==null" );
        }
    }

    /**
     * Safe to call twice, or after the socket failed to build; socket is null then.
     */
    public void close(){
        if (socket != null)
            socket.close();
        socket = null;
        Log.d(TAG,"Close");
    }

    /**
     * Receives each argument of an incoming "call_emit" event, one call per argument.
     */
    public interface OnWebsocket_received {

        public void onReceive(Object data);

    }

    /***
     * Returns the platform's default X509 trust manager.
     */
    private X509TrustManager systemDefaultTrustManager() {
        // The factory is initialised with a null KeyStore, so it uses the platform's CA store, and
        // exactly one X509TrustManager is accepted. Any failure, including the
        // IllegalStateException thrown here, becomes an AssertionError with no message.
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
