/*
 * Runs a WebSocket server that only logs incoming text, binary frames and errors, and keeps the
 * most recently opened connection in a static field. The static send pushes a binary frame to that
 * one connection, so callers need no reference to the server object.
 */
package com.dordavio.plugin.websocket;

import android.util.Log;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class jag_websocketServer extends WebSocketServer {
    /**
     * Static and overwritten on every open, cleared when that connection closes.
     */
    private static WebSocket lastConn;
    private final String TAG = "jag_websocketServer";

    public jag_websocketServer(InetSocketAddress address) {
        super(address);
    }

    /**
     * With two clients, only the one that opened last receives; if it then closes, lastConn
     * becomes null and sends are logged and dropped while the first client stays open.
     */
    public static void send(byte[] bytes) {
        if (lastConn != null) {
            lastConn.send(bytes);
        } else {
            Log.d("websocketServer send","connEE NULL");
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        lastConn = conn;
        if (checkSocket(conn)) {
            Log.d(TAG, "onOpen  new connection to " + conn.getRemoteSocketAddress());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // Compared by identity, so an older connection closing does not clear a newer one.
        if (conn == lastConn) {
            lastConn = null;
        }
        Log.d(TAG, "onClose  closed " + conn.getRemoteSocketAddress() + " with exit code " + code + " additional info: " + reason);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Log.d(TAG, "onMessage  received message from " + conn.getRemoteSocketAddress() + ": " + message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        if (checkSocket(conn)) {
            Log.d(TAG, "onMessage  received ByteBuffer from " + conn.getRemoteSocketAddress());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (checkSocket(conn)) {
            Log.d(TAG, "onError an error occured on connection " + conn.getRemoteSocketAddress() + ":" + ex);
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart server started successfully");
    }

    /**
     * Returns true exactly when conn is non-null, guarding the logging calls that dereference it.
     */
    public boolean checkSocket(WebSocket conn) {
        if (conn != null) {
            return true;
        }
        return false;
    }

}
