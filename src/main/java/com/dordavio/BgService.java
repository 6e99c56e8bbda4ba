/*
 * Keeps a started background service running in the foreground, polls an order web service, and
 * turns handler messages into activity starts and broadcasts. onCreate builds the static
 * APIHandler, registers a screen on/off receiver, then promotes the service to the foreground; on
 * API 18 and above it does this by binding AssistService. onStartCommand stores PID, USER and
 * API_TOKEN from the intent and starts a two-second timer task that calls CallOrderWS.GetOrder
 * while orderflag stays true. Other code posts messages to APIHandler, whose what code picks the
 * call dialog, the cancel broadcast, the meeting broadcast, the loading dialog or a main-activity
 * broadcast. PID, USER_NAME and orderflag are shared between the timer thread and the handler.
 */
package com.dordavio;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dordavio.zoom.LoadingDialog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tw.gov.ntpc.imc.icare.MainActivity;
import tw.gov.ntpc.imc.icare.ScreenReceiverBrocast;

public class BgService extends Service {

    private String TAG = "DEBUG";
    private String PID = "";
    private String USER_NAME = "";
    private String APP_VER = "";
    private String JCODE = "";
    /**
     * Started by class name through setClassName, not by class reference.
     */
    private static   String CALLING_DIALOG_NAME = "com.dordavio.zoom.CallingZoom";  //外呼的
    /**
     * Compared with the top activity's class name; ShowMainActivity broadcasts only while this
     * activity is on top.
     */
    private static   String CALLING_MAIN_NAME = "jk.cordova.plugin.kiosk.KioskActivity"; //Kiosk的
    private final int notifyId = 19870622;
    /**
     * The process id serves as the notification id for both this service and AssistService, so
     * both post under the same id.
     */
    private final int NotificationID = android.os.Process.myPid();
    private AssistServiceConnection mConnection;
    /**
     * Static, so one timer is shared across service instances; onStartCommand creates it only when
     * none exists.
     */
    public static Timer updateTmr;
    private TimerTask orderTask, updateTask;
    /**
     * orderflag is set true by each start command that carries PID and USER; the timer thread then
     * overwrites it with GetOrder's result, so once it is false the task keeps firing but does
     * nothing until the next such start command.
     */
    private boolean orderflag = false, updateflag = false;
    public static ScreenReceiverBrocast mScreenReceiver;
    /**
     * Guards registerReceiver and unregisterReceiver so neither runs twice for the same receiver.
     */
    private boolean screenReceiversRegistered = false;

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is created first so messages can be posted to it as soon as the service
        // exists.
        API_Control();
        Log.d("API_Control","API_ControlAPI_ControlAPI_Control");
        Screen_registerReceivers();
        setForeground();
    }

    /**
     * Screen on and off broadcasts are delivered only to receivers registered at runtime, which is
     * why the receiver is registered here rather than declared.
     */
    private void Screen_registerReceivers() {
        if (screenReceiversRegistered == false) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mScreenReceiver = new ScreenReceiverBrocast();
            registerReceiver(mScreenReceiver, intentFilter);
            screenReceiversRegistered = true;
        }
    }

    public void Screen_unregisterReceivers() {
        if (screenReceiversRegistered == true) {
            unregisterReceiver(mScreenReceiver);
            screenReceiversRegistered = false;
        }
    }


    /**
     * Below API 18, startForeground is called directly. From API 18 on, the foreground switch
     * happens in onServiceConnected once AssistService is bound.
     */
    public void setForeground() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(NotificationID, getNotification());
        } else {
            // An existing connection is reused; onServiceConnected sets it back to null after
            // unbinding.
            if (mConnection == null)
                mConnection = new AssistServiceConnection();
            bindService(new Intent(this, AssistService.class), mConnection, Service.BIND_AUTO_CREATE);
        }
    }

    private Notification getNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity; request code 0 and flags 0 are passed as
        // given.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, intent, 0);
        Notification.Builder builder = new Notification.Builder(getApplication())
                .setAutoCancel(true)
                .setTicker("Service start")
                .setContentTitle("Service running")
                .setContentText("Service working")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.stat_notify_sync);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a foreground notification needs a channel.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("BgService", "Service running", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("BgService");
        }

        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "Service onDestroy");
        Screen_unregisterReceivers();
        // Only the polling task is cancelled; the static timer stays and is reused by a later
        // instance.
        if (orderTask != null) orderTask.cancel();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns Service's default restart mode unchanged.
        int result = super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "result:"+Integer.toString(result)+",flag:"+Integer.toString(flags)+",startId:"+Integer.toString(startId));
        if (intent != null) {
            // PID and USER must both be present. API_TOKEN is copied even when absent, so the
            // static field can become null.
            if (intent.getStringExtra("PID") != null && intent.getStringExtra("USER")!=null) {
                this.PID = intent.getStringExtra("PID");
                this.USER_NAME = intent.getStringExtra("USER");
                this.API_TOKEN = intent.getStringExtra("API_TOKEN");
                Log.d(TAG, "onStartCommand-PID:"+PID+",USER:"+USER_NAME);
                orderflag = true;
                // The polling task is created once per instance; later start commands only re-arm
                // orderflag. It first runs at once (delay 0), then every 2000 ms.
                if (orderTask == null) {
                    orderTask = new orderTask();
                    if (updateTmr == null) updateTmr = new Timer();
                    updateTmr.schedule(orderTask, 0, 2000);
                }
            }
            if (intent.getStringExtra("APK_VER") != null && intent.getStringExtra("API_TOKEN")!=null) {
                intent.getStringExtra("JCODE");
            }
        } else {
            Log.e(TAG, "intent null");
        }

        return result;
    }

    /**
     * Broadcasts an action MAIN intent with action, url and typ extras only when the kiosk
     * activity is on top; any exception is logged and dropped.
     */
    public void ShowMainActivity(String noti, String para, String msg) {
        try {
            if (isTopActivity(CALLING_MAIN_NAME)) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.MAIN");
                intent.putExtra("action", noti);
                intent.putExtra("url", para);
                intent.putExtra("typ", msg);
                Log.d("!DASDSADA","到哪");
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "ShowMainActivity:" + e.toString());
        }
    }

    /**
     * type must be non-null. "0" opens the calling dialog as an activity, "1" broadcasts the
     * CallingZoomReciver action, and any other value does nothing. FLAG_ACTIVITY_NEW_TASK is
     * needed because the activity is started from a service context.
     */
    public void ShowCallingZoom(String type, String pid, String name,String pwd) {
        Intent intent = new Intent();
        if (type.equals("0")) {
            intent.setClassName(this, CALLING_DIALOG_NAME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("name", name);
            intent.putExtra("nid", pwd);
            startActivity(intent);
        } else if (type.equals("1")) {
            intent.setAction("android.intent.action.CallingZoomReciver");
            sendBroadcast(intent);
        }
    }

    public void ShowZoomCall(String msg,String name,String pwd)
    {
        // Hands the meeting to the Zoom component the way bridge.openZoom does.
        Intent intent = new Intent("android.intent.action.zoomReceiver");
        intent.putExtra("meetingID", msg);
        intent.putExtra("user", name);
        sendBroadcast(intent);
        // After the meeting broadcast, the loading receiver is signalled with type 0.
        ShowLoadingDialog(0);
    }

    /**
     * Type 0 broadcasts to the loading receiver, type 1 starts the LoadingDialog activity in a new
     * task, and other values do nothing.
     */
    public void ShowLoadingDialog(int type) {
        if (type == 0) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.LoadingReciver");
            sendBroadcast(intent);
        } else if (type == 1) {
            Intent intent = new Intent();
            intent.setClass(this, LoadingDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void ShowUpdateNotification(String title, String context, String url) {
    }

    /**
     * Compares the full class name of the top activity of the most recent task with the argument.
     * It returns false when no task info is returned.
     */
    private boolean isTopActivity(String packageName) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        String cmpNameTemp = null;
        if (null != runningTaskInfos) {
            cmpNameTemp = runningTaskInfos.get(0).topActivity.getClassName();
        }

        if (null == cmpNameTemp) {
            return false;
        }
        return cmpNameTemp.equals(packageName);
    }
    /**
     * Static, so every instance reads the token from the last start command that carried PID and
     * USER.
     */
    public static String API_TOKEN = "";


    public static Handler APIHandler;

    public void API_Control() {
        // A new Handler is assigned to the static field on every onCreate. The no-argument
        // constructor ties it to the calling thread's looper, which in onCreate is the main
        // thread's.
        APIHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle data = null;
                String s = "";
                String s2 = "";
                // Codes 0 and 1 read nName and nid for the call dialog; 2 reads PMI; 3 and 99
                // forward two strings to ShowMainActivity; 4 opens the loading dialog; any other
                // code is ignored.
                switch (msg.what) {
                    case 0://接通
                        Log.d(TAG, "接通");
                        data = msg.getData();
                        s = data.getString("nName");
                        s2 = data.getString("nid");
                        ShowCallingZoom("0", PID, s,s2);
                        break;
                    case 1://取消
                        Log.d(TAG, "取消");
                        data = msg.getData();
                        s = data.getString("nName");
                        s2 = data.getString("nid");
                        ShowCallingZoom("1", PID, s,s2);
                        break;
                    case 2://開啟
                        Log.d(TAG, "開啟");
                        data = msg.getData();
                        s = data.getString("PMI");
                        // The PMI value is passed both as the meeting ID and as the pwd argument;
                        // the user name comes from the start intent.
                        ShowZoomCall(s, USER_NAME, s);
                        break;
                    case 3:
                        data = msg.getData();
                        String APK_URL = data.getString("APK_URL");
                        String INSTALL_TYPE = data.getString("INSTALL_TYPE");
                        // The first argument becomes the broadcast's action extra, so receivers
                        // tell an install message ("3") from a result message ("99").
                        ShowMainActivity("3", APK_URL, INSTALL_TYPE);
                        break;
                    case 4://等待開啟
                        Log.d(TAG, "等待開啟");
                        ShowLoadingDialog(1);
                        break;
                    case 99:
                        data = msg.getData();
                        String STATUS = data.getString("Result");
                        String URL = data.getString("Message");
                        ShowMainActivity("99", STATUS, URL);
                        break;
                    default:
                        break;
                }
            }
        };
    }


    private class AssistServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Assist onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // A binder of any other type throws ClassCastException, which is caught and logged
                // below.
                Service assistService = ((AssistService.LocalBinder) service).getService();
                startForeground(NotificationID, getNotification());
                assistService.startForeground(NotificationID, getNotification());
                // Both services use NotificationID; the helper then leaves the foreground and
                // removes its notification.
                assistService.stopForeground(true);
                // Unbinding right away and clearing mConnection lets a later setForeground create
                // a fresh connection.
                unbindService(mConnection);
                mConnection = null;
            } catch (Exception e) {
                Log.e(TAG, "onServiceConnected:" + e.toString());
            }
        }
    }


    class orderTask extends TimerTask {
        @Override
        public void run() {
            if (orderflag) {
                // Runs on the Timer thread every two seconds; GetOrder's boolean return decides
                // whether polling continues.
                orderflag = CallOrderWS.GetOrder(PID);
            }

        }
    }

    class updateTask extends TimerTask {
        @Override
        public void run() {
            if (updateflag) {
            }
        }
    }
}
