/*
 * Keeps one socket.io connection to a signalling server and emits JSON call messages on it.
 * getInstance(url, event) stores the URL and event name in static fields and, when no instance
 * exists, builds one. That constructor sets up TLS through OkHttp, appends the connection query
 * and connects at once. init_connect fills the call, called and type fields that send copies into
 * each message, while send_reply and send_reject take those values as arguments. Every emit goes
 * out under the static event_name, and close drops both the socket and the shared instance so the
 * next getInstance opens a new connection.
 */
package com.dordavio.plugin.fcm;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;
import io.socket.engineio.client.transports.WebSocket;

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
    /*服務連線 */
    protected Socket socket;
    final String TAG = "jag_websocketClient";
    /**
     * Written on every getInstance(url, event) call, even when an instance already exists; the
     * no-argument getInstance reuses it to build a fresh client after close.
     */
    private static String njs_url;
    /**
     * Used as the emit event name by all three send methods, so a later getInstance(url, event)
     * call changes where messages go while the existing socket keeps the URL it connected with.
     */
    private static String event_name="";

    String call="";
    String called="";
    String type="";
    /**
     * Shared client; null until the first getInstance and again after close.
     */
    private static jag_websocketClient instance=null;

    public jag_websocketClient(String url, String customEvent) {
        System.out.println("jag_websocketClient url: "+url);
        System.out.println("jag_websocketClient customEvent: "+customEvent);
        // Any Exception during setup is printed and swallowed, leaving socket null, so the send
        // methods then only log; an AssertionError from systemDefaultTrustManager is not an
        // Exception and escapes this catch.
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The platform's default trust store checks server certificates, and the same manager
            // is handed to OkHttp together with the socket factory built from it.
            X509TrustManager trustManager = systemDefaultTrustManager();
            sslContext.init(null, new TrustManager[] { trustManager }, null);
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .build();

            // These static setters change the defaults for every socket.io client in the process,
            // while the options below also pass the same client for this connection.
            IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
            IO.setDefaultOkHttpCallFactory(okHttpClient);

            IO.Options opts = new IO.Options();
            opts.callFactory = okHttpClient;
            opts.webSocketFactory = okHttpClient;
            // WebSocket only, so the connection does not begin with HTTP long-polling.
            opts.transports = new String[]{WebSocket.NAME};

            // After three failed reconnection attempts, one second apart, the manager stops
            // retrying; each connection attempt times out after three seconds.
            opts.reconnectionAttempts = 3;
            opts.reconnectionDelay = 1000; // 1 second
            opts.timeout = 3000; // 3 seconds

            // The server-side message and custom event names travel in this query; customEvent is
            // concatenated as given, without encoding.
            socket = IO.socket(appendUri(url,"/?msgEvent=RTCMultiConnection-Message&socketCustomEvent="+customEvent+"&autoCloseEntireSession=false"),opts);

            socket.on("connect", args -> {
                Log.d(TAG,"連線成功");
                for (Object obj: args) {
                    System.out.println("clientA: "+obj);
                }
            });
            socket.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d(TAG,"連線失敗1"+args[0].toString()+"  hashCode:"+args[0].hashCode());
                    for (Object arg : args) {
                        Log.d(TAG,"連線失敗2 "+arg);
                    }
                }
            });

            // Hooks each transport the manager opens so that its request header map can be reached
            // before requests are sent.
            socket.io().on("transport",new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    final Transport transport = (Transport)args[0];
                    transport.on("requestHeaders", new Emitter.Listener() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> headers = (Map<String, List<String>>)args[0];
                        }
                    });
                }
            });
            // connect starts the handshake asynchronously, so the constructor returns before the
            // connect or connect_error listener fires.
            socket.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static URI appendUri(String uri, String appendQuery) throws URISyntaxException {
        URI oldUri = new URI(uri);

        String newQuery = oldUri.getQuery();
        if (newQuery == null) {
            newQuery = appendQuery;
        } else {
            newQuery += "&" + appendQuery;
        }

        URI newUri = new URI(oldUri.getScheme(), oldUri.getAuthority(),
                oldUri.getPath(), newQuery, oldUri.getFragment());

        return newUri;
    }


    /**
     * 信息初始化
     */
    protected void init_connect(String l_call, String l_called, String l_type){
        // send copies these three values into every message, so call this before send or the
        // message carries empty strings.
        call=l_call;
        called=l_called;
        type=l_type;
        Log.d(TAG," call: "+call);
        Log.d(TAG," called: "+called);
        Log.d(TAG," type: "+type);
    }
    /**
     * 發送軟跳
     */
    public void send(final byte[] stream){
        // The byte payload goes under data next to the stored call, called and type, and is
        // emitted under event_name; with no socket the method only logs.
        JSONObject object = new JSONObject();
        if(socket!=null){
            try {
                object.put("call",call);
                object.put("called",called);
                object.put("type",type);
                object.put("data",stream);
                socket.emit(event_name,object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            Log.d(TAG,"SOCKET==null");
        }
    }
    /**
     * 斷開連線
     */
    public void close(){
        // Clearing instance as well makes getInstance build a new client with a new connection
        // rather than return this closed one.
        if (socket != null)
            socket.close();
        socket = null;
        instance = null;
        Log.d(TAG,"Close");
    }

    /**
     * 單例模式
     */
    public static jag_websocketClient getInstance(String l_njs_url, String l_event_name) {
        // Double-checked creation under the class lock means only the first caller that sees null
        // constructs, and later calls only update the statics.
        njs_url=l_njs_url;
        event_name=l_event_name;
        if (instance == null) {
            synchronized (jag_websocketClient.class) {
                if (instance == null) {
                    try{
                        instance = new jag_websocketClient(njs_url,event_name);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        }
        return instance;
    }

    public void send_reply(String call,String called,String room_id){
        JSONObject object = new JSONObject();
        if(socket!=null){
            try {
                object.put("call",call);
                object.put("called",called);
                object.put("type","reply");
                if(room_id!=null)  //不為空值時，才將該參數送入。
                {
                    if(!room_id.equals(""))
                    {
                        object.put("room_id",room_id);
                    }
                }
                socket.emit(event_name,object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            Log.d(TAG,"SOCKET==null");
        }
    }

    public void send_reject(String call,String called,String room_id){
        JSONObject object = new JSONObject();
        if(socket!=null){
            try {
                object.put("call",call);
                object.put("called",called);
                object.put("type","reject");
                // Unlike send_reply, room_id is always put here, even when it is empty.
                object.put("room_id",room_id);
                socket.emit(event_name,object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            Log.d(TAG,"SOCKET==null");
        }
    }

    /**
     * 單例模式
     */
    public static jag_websocketClient getInstance() {
        // Builds from the last URL and event name given to getInstance(url, event). If none was
        // ever given, new URI(null) throws inside the constructor's catch and the returned
        // instance has a null socket.
        if (instance == null) {
            synchronized (jag_websocketClient.class) {
                if (instance == null) {
                    try{
                        instance = new jag_websocketClient(njs_url,event_name);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        }

        return instance;
    }
    private X509TrustManager systemDefaultTrustManager() {
        try {
            // Initialising with a null KeyStore makes the factory load the system's default CA
            // certificates.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Exactly one trust manager of type X509TrustManager is required, since OkHttp's
            // sslSocketFactory takes that type.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (Exception e) {
            // Every failure, including the IllegalStateException above, becomes a message-less
            // AssertionError that propagates past the catch (Exception) blocks in the constructor
            // and getInstance.
            throw new AssertionError();
        }
    }
}
