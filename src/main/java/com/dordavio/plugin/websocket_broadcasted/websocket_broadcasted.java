/*
 * Cordova plugin that keeps a Socket.IO client open only while the activity is stopped, turning
 * each received payload into a notification. The JavaScript action "coolMethod" with mode "init"
 * stores the url, event name and user id and drops any open client. Every call echoes the mode
 * back. onStop builds a fresh jag_websocketClient from the stored values and posts a status
 * notification; onResume cancels that notification and closes the client. Status and message
 * notifications share one id, so each new one replaces the last.
 */
package com.dordavio.plugin.websocket_broadcasted;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jk.cordova.plugin.kiosk.KioskActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that opens a websocket while the app is stopped and shows received messages as notifications.
 */
public class websocket_broadcasted extends CordovaPlugin
        implements jag_websocketClient.OnWebsocket_received
{
    final String TAG = "websocket_broadcasted";
    /**
     * Mode value of the first argument that makes execute read url, event and id from arguments 1
     * to 3.
     */
    final String init = "init";

    NotificationManager mNotificationManager;
    String url;
    String customEvent;
    String my_id;
    /**
     * Non-null only between onStop and the next onResume or "init" call, because closeSocket
     * clears it.
     */
    jag_websocketClient client;
    public websocket_broadcasted(){
        this.url = "";
        this.customEvent = "";
        this.my_id = "";
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.mNotificationManager =
                (NotificationManager) cordova.getActivity().getSystemService(
                        Context.NOTIFICATION_SERVICE);

    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // args.getString throws JSONException for a missing index, so "init" needs four arguments.
        if (action.equals("coolMethod")) {
            String mode = args.getString(0);
            if(mode.equals(init))
            {
                this.url = args.getString(1);
                this.customEvent =args.getString(2);
                this.my_id =args.getString(3);
                // A client opened with the old settings is closed; the new values take effect at
                // the next onStop.
                closeSocket();
            }
            this.coolMethod(mode, callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Succeeds with the mode string itself; an empty mode answers with an error instead.
     */
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
    /**
     * closeSocket runs first so an earlier client is not left connected once the field is
     * replaced. The url, event and id are whatever the last "init" stored, or empty strings if it
     * never ran.
     */
    @Override
    public void onStop() {
        super.onStop();
        closeSocket();
        client = new jag_websocketClient(this.url, this.customEvent, this.my_id, this);
        Notification notification = getNotification();
        mNotificationManager.notify(6228873,notification);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // Cancelling id 6228873 also removes the last received-message notification, since
        // onReceive posts under the same id.
        mNotificationManager.cancel(6228873);
        closeSocket();
    }


    private Notification getNotification() {
        return getNotification("Service running", "Service working",
                "Service start"  );
    }

    @SuppressLint("NewApi")
    private Notification getNotification(String title, String content,
                                         String ticker) {
        NotificationManager notificationManager = (NotificationManager) cordova
                .getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        String GROUP_KEY_CHANNEL_01 = "channel01_demo_user";
        String CHANNEL_NAME = "MyChannel_demo_user";

        Notification.Builder builder = null;


        // Channels exist only from API 26 (O); creating one again with the same id on each call
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(GROUP_KEY_CHANNEL_01, CHANNEL_NAME, importance);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // 點擊通知後開啟 KioskActivity
        Intent intent = new Intent(webView.getContext(), KioskActivity.class);
        // Request code 0 with the same intent each time yields one shared pending intent, which
        // opens KioskActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(webView.getContext(), 0, intent, 0);

        // From O the builder must name the channel created above; before O the builder without a
        // channel is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            builder = new Notification.Builder(cordova.getActivity().getApplication(), GROUP_KEY_CHANNEL_01)
                    //set closed when users touch on it.
                    .setAutoCancel(true)
                    // 通知停留在狀態列的提示文字。
                    .setTicker(ticker)
                    // 通知標題
                    .setContentTitle(title)
                    //通知文字
                    .setContentText(content)
                    //setting time
                    .setWhen(System.currentTimeMillis())
                    //PendingIntent: 通过Intent启动的对象
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(android.R.drawable.stat_notify_chat);

        } else {
            builder = new Notification.Builder(cordova.getActivity().getApplication())
                    //set closed when users touch on it.
                    .setAutoCancel(true)
                    // 通知停留在狀態列的提示文字。
                    .setTicker(ticker)

                    // 通知標題
                    .setContentTitle(title)
                    //通知文字
                    .setContentText(content)
                    //setting time
                    .setWhen(System.currentTimeMillis())
                    //PendingIntent: 通过Intent启动的对象
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(android.R.drawable.stat_notify_chat);
        }
        return builder.build();
    }



    /**
     * Called from the client's listener for each payload; data.toString() becomes the text.
     * Posting under 6228873 replaces the status notification or the previous message.
     */
    @Override
    public void onReceive(Object data) {
        Notification notification = getNotification("推播內容",
                data.toString(), "收到推播" );
        mNotificationManager.notify(6228873,notification);
    }

    /**
     * With no client this does nothing; otherwise it closes the client and clears the field.
     */
    public void closeSocket(){
        if(client != null) {
            client.close();
            client = null;
        }
    }
}
