package com.dordavio.plugin.websocket;

import android.util.Log;

import java.net.InetSocketAddress;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova bridge: execute dispatches on the action name to the socket.io client singleton or to a
 * local WebSocket server thread.
 */
public class websocket extends CordovaPlugin {
    final String init_websocket_client = "init_websocket_client";
    final String is_connecting_client = "is_connecting_client";
    final String close_websocket_client = "close_websocket_client";
    final String init_websocket_server = "init_websocket_server";
    final String close_websocket_server = "close_websocket_server";
    private final String TAG = "websocket";
    String url;
    Thread serverThread;
    WebSocketServer server;

    @Override
    public boolean execute (String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(init_websocket_client)) {
            String url, call, called, type, event_name;
            // Expected args: url, call, called, type, event_name. A missing index throws
            // JSONException to Cordova.
            url = args.getString(0);
            call = args.getString(1);
            called = args.getString(2);
            type = args.getString(3);
            event_name = args.getString(4);
            this.url = url;
            // If the instance already exists, the new url is ignored but event_name and the call
            // fields are updated.
            jag_websocketClient client = jag_websocketClient.getInstance(this.url,event_name);
            client.init_connect(call, called, type);
            Log.d("websocket", "init_websocket_client ");
            // A client whose socket could not be built (e.g. an invalid url) is dropped and
            // reported as a failure.
            if (client.socket == null) {
                client.close();
                callbackContext.error("fail");
                return true;
            }
            callbackContext.success("success");
            return true;
        } else if (action.equals(is_connecting_client)) {
            // Asks the current client without building one, so no client, a closed one or one
            // whose socket failed to build reports false.
            jag_websocketClient client = jag_websocketClient.instance;
            Boolean connected = client != null && client.socket != null && client.socket.connected();
            Log.d("websocket", "is_connecting_client ");
            callbackContext.success(Boolean.toString(connected));
            return true;
        } else if (action.equals(close_websocket_client)) {
            jag_websocketClient.getInstance().close();
            Log.d("websocket", "close_websocket_client ");
            callbackContext.success("success");
            return true;
        } else if (action.equals(init_websocket_server)) {
            // One server thread at a time; close_websocket_server resets the field.
            if (serverThread == null) {
                // Made here, before the thread starts, so that a close right after this stops it.
                // Binds to localhost:8887, so only processes on the device can connect.
                server = new jag_websocketServer(new InetSocketAddress("localhost", 8887));
                // Connections closed by an earlier server's stop() linger on the port; without
                // SO_REUSEADDR the new server could not bind it again.
                server.setReuseAddr(true);
                serverThread = new Thread(new StartWebsocketServerRunnable());
                serverThread.start();
            }
            Log.d("websocket", "init_websocket_server ");
            callbackContext.success("success");
            return true;
        } else if (action.equals(close_websocket_server)) {
            if(serverThread!=null){
                // stop() closes the port and ends WebSocketServer.run() on the server thread.
                try {
                    server.stop();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                serverThread = null;
            }
            Log.d("websocket", "close_websocket_server ");
            callbackContext.success("success");
            return true;
        }
        return false;
    }

    private class StartWebsocketServerRunnable implements Runnable {
        private final WebSocketServer server = websocket.this.server;

        @Override
        public void run() {
            // If the port is in use, the failure happens on this thread.
            server.run();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        System.out.println("aaa onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("aaa onDestroy");
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        System.out.println("aaa onResume");
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        System.out.println("aaa onPause");
    }
}
