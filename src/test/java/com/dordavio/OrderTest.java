/*
 * Robolectric tests that drive the app's Zoom call flow end to end against a local ApiServer,
 * whose base URL the app is given as both API and order server. setUp sends those URLs through
 * init_bridge and records every zoomReceiver broadcast. startBgService then plays the host's part
 * of waitZoom, so BgService runs and polls for orders. Tests queue nurse orders over HTTP and
 * repeatedly idle the main looper against a wall-clock deadline until the expected screen,
 * broadcast or server state appears. Other tests cover clearing the queue, posting meeting status,
 * bringing the kiosk back when the screen turns on, and handler codes 3 and 99.
 */
package com.dordavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.dordavio.zoom.CallingZoom;
import com.dordavio.zoom.LoadingDialog;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import jk.cordova.plugin.kiosk.KioskActivity;
import sim.ApiServer;
import sim.Cordova;
import sim.Launches;
import tw.gov.ntpc.imc.icare.MainActivity;
import tw.gov.ntpc.imc.icare.R;

/** The order service, BgService, the calling and loading screens and the Zoom hand-off. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * launches.launch() supplies the Cordova activity used in setUp.
     */
    @Rule
    public final Launches launches = new Launches();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every zoomReceiver broadcast in arrival order; the tests read index 0 as the first.
     */
    private final List<Intent> zoom = new CopyOnWriteArrayList<>();
    private ApiServer server;
    private CordovaActivity activity;
    private ServiceController<BgService> service;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer(0);
        activity = launches.launch();
        // The same server base is passed as both apiServer and WS_AUTH_URL, so API posts and order
        // traffic both reach it.
        JSONObject urls = new JSONObject().put("apiServer", server.base()).put("WS_AUTH_URL", server.base());
        Cordova.exec(activity, "init_bridge", "init_parameter", urls.toString());
        // the Zoom component is outside the app: this receiver stands in for it
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                zoom.add(intent);
            }
        }, new IntentFilter("android.intent.action.zoomReceiver"));
    }

    @After
    public void tearDown() {
        // service is set only by startBgService, so tests that never start BgService skip the
        // destroy.
        if (service != null) service.destroy();
        server.stop();
    }

    /** bridge.waitZoom, then the host's part: bindService reaches AssistService, startService creates BgService. */
    private BgService startBgService() throws Exception {
        // Patient number 8201 is the no that nurseSends and ClearOrder use later, and Amy is the
        // user the zoom broadcast must carry.
        Cordova.exec(activity, "bridge", "waitZoom", "8201", "Amy", "token-1");
        AssistService assist = Robolectric.setupService(AssistService.class);
        // Robolectric does not bind services by itself; registering this binder is what lets
        // bindService reach AssistService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AssistService.class), assist.onBind(null));
        // waitZoom's path must have asked for BgService through startService. Its intent is reused
        // so that BgService starts with the same extras.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BgService.class.getName(), started.getComponent().getClassName());
        // Calls create, then onStartCommand with flags 0 and startId 1, in the order a real start
        // uses.
        service = Robolectric.buildService(BgService.class, started).create().startCommand(0, 1);
        // Runs any main-thread work posted during start-up, so the service is fully started before
        // the test continues.
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    /** The nurse's side queues an order for the patient. */
    private void nurseSends(String order, String no) throws Exception {
        // Posts straight to the server's SendOrder endpoint, the way the nurse's side queues an
        // order.
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "SendOrder").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            // The order is URL-encoded because its + separators would otherwise decode as spaces:
            // "OpenJoinZoomDialog+Nurse Lin+N01" is sent as OpenJoinZoomDialog%2BNurse+Lin%2BN01.
            os.write(("syst=AG&clubNo=AG&type=NurseToPatient&request=WEB&no=" + no + "&order="
                    + URLEncoder.encode(order, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /**
     * Waits up to ms of wall-clock time, idling the main looper 10 ms at a time. Each pass drains
     * every started activity and returns the first one of class cls; any other activities started
     * meanwhile are consumed and lost.
     */
    private Intent awaitStarted(Class<?> cls, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity())
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
            Thread.sleep(20);
        }
        throw new AssertionError(cls.getSimpleName() + " not started within " + ms + " ms");
    }

    /**
     * The same polling loop for any condition. The condition is checked before the deadline, so
     * one that is already true returns at once.
     */
    private void awaitTrue(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within " + ms + " ms");
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void waitZoomPollsTheOrderServiceThroughCallJoinZoomAndCancel() throws Exception {
        BgService bg = startBgService();
        Notification n = shadowOf(bg).getLastForegroundNotification();
        assertNotNull("BgService runs in the foreground", n);
        assertNotNull("Android rejects a foreground notification without a small icon", n.getSmallIcon());
        assertNotNull("or without a channel", bg.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
        // Tapping the foreground notification must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The order's parts are joined by +: the caller's name, Nurse Lin, and the nid, N01, which
        // CallingZoom shows and replies to.
        nurseSends("OpenJoinZoomDialog+Nurse Lin+N01", "8201");
        Intent calling = awaitStarted(CallingZoom.class, 6000);
        // The started intent is launched for real, so its extras reach CallingZoom.
        CallingZoom screen = Robolectric.buildActivity(CallingZoom.class, calling).setup().get();
        assertEquals("Nurse Lin", ((TextView) screen.findViewById(R.id.calling_name)).getText().toString());
        screen.findViewById(R.id.calling_join).performClick();
        // Join must finish the screen straight after sending its reply.
        assertTrue(screen.isFinishing());
        // After Join, BgService opens the loading screen while the meeting is being set up.
        LoadingDialog loading = Robolectric.buildActivity(LoadingDialog.class, awaitStarted(LoadingDialog.class, 4000)).setup().get();
        // yesJoinZoom must be queued exactly once, under the nurse's id N01.
        assertEquals(Collections.singletonList("yesJoinZoom"), List.copyOf(server.queue("PatientToNurse", "N01")));

        // OpenZoomApp carries the meeting id. It must produce a zoom broadcast with that id and
        // the user name from waitZoom, and then close the loading screen.
        nurseSends("OpenZoomApp+987654321", "8201");
        awaitTrue(() -> !zoom.isEmpty(), 6000);
        assertEquals("987654321", zoom.get(0).getStringExtra("meetingID"));
        assertEquals("Amy", zoom.get(0).getStringExtra("user"));
        // The loading screen may close after the broadcast, so its closing is awaited as well.
        awaitTrue(loading::isFinishing, 1000);

        // A second call, cancelled by the nurse before Join, must close its calling screen through
        // the broadcast.
        nurseSends("OpenJoinZoomDialog+Nurse Lin+N01", "8201");
        CallingZoom second = Robolectric.buildActivity(CallingZoom.class, awaitStarted(CallingZoom.class, 6000)).setup().get();
        nurseSends("CancelJoinZoomDialog+Nurse Lin+N01", "8201");
        awaitTrue(second::isFinishing, 6000);
    }

    @Test
    public void openZoomBroadcastsMeetingAndUser() throws Exception {
        // Needs no BgService or server: a single looper idle must be enough for the broadcast to
        // arrive.
        Cordova.exec(activity, "bridge", "openZoom", "55501", "Amy");
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast per openZoom call.
        assertEquals(1, zoom.size());
        assertEquals("55501", zoom.get(0).getStringExtra("meetingID"));
        assertEquals("Amy", zoom.get(0).getStringExtra("user"));
    }

    @Test
    public void clearOrderEmptiesThePatientsQueueAndMeetingStatusIsPosted() throws Exception {
        // Two orders are queued for 8201, so the clear has more than one to remove.
        nurseSends("OpenZoomApp+1", "8201");
        nurseSends("OpenZoomApp+2", "8201");
        CallOrderWS.ClearOrder("8201");
        // The queue is awaited rather than checked at once.
        awaitTrue(() -> server.queue("NurseToPatient", "8201").isEmpty(), 3000);

        // The token is passed with its Bearer prefix already added.
        CallOrderWS.ZOOM_UPDATEMEETINGSTATUS("987654321", "Bearer token-1");
        awaitTrue(() -> server.meetingStatus().contains("987654321"), 3000);
    }

    @Test
    public void screenOnBringsTheKioskBackOnlyWhenItIsNotRunning() throws Exception {
        startBgService();
        // With running true, this screen-on must not start the kiosk; the check comes later, when
        // the queue is drained.
        KioskActivity.running = true;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        KioskActivity.running = false;
        // Screen-off must not start the kiosk either, even with running false.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every activity start so far, including any caused by the two broadcasts above.
        assertKioskStarted(false);
        // Only this screen-on, sent with running false, may start the kiosk.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertKioskStarted(true);
    }

    private void assertKioskStarted(boolean expected) {
        boolean started = false;
        // Drains the whole started-activity queue, so each call sees only the starts since the
        // previous drain.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity())
            started |= i.getComponent() != null && i.getComponent().getClassName().equals(KioskActivity.class.getName());
        assertEquals(expected, started);
    }

    @Test
    public void codes3And99ReachTheKioskOnlyWhileItIsOnTop() throws Exception {
        startBgService();
        // Code 99 sent while the kiosk is not the top activity must broadcast nothing.
        send(99, "Result", "01", "Message", "http://127.0.0.1/x");
        assertEquals(0, mainBroadcasts().size());

        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, KioskActivity.class);
        // Makes ActivityManager report KioskActivity as the top activity of the running task.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        send(3, "APK_URL", "http://127.0.0.1/app.apk", "INSTALL_TYPE", "1");
        send(99, "Result", "01", "Message", "http://127.0.0.1/x");
        List<Intent> sent = mainBroadcasts();
        assertEquals(2, sent.size());
        // Code 3 sends action "3", passing APK_URL on as url and INSTALL_TYPE as typ.
        assertEquals("3", sent.get(0).getStringExtra("action"));
        assertEquals("http://127.0.0.1/app.apk", sent.get(0).getStringExtra("url"));
        assertEquals("1", sent.get(0).getStringExtra("typ"));
        assertEquals("99", sent.get(1).getStringExtra("action"));
        // Code 99 passes Result on as url.
        assertEquals("01", sent.get(1).getStringExtra("url"));
    }

    /**
     * Builds a message with two string entries, hands it to BgService's static handler, and idles
     * so it is handled before returning.
     */
    private void send(int what, String k1, String v1, String k2, String v2) {
        Message m = Message.obtain();
        m.what = what;
        Bundle b = new Bundle();
        b.putString(k1, v1);
        b.putString(k2, v2);
        m.setData(b);
        BgService.APIHandler.sendMessage(m);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> mainBroadcasts() {
        List<Intent> out = new java.util.ArrayList<>();
        // Only MAIN-action broadcasts count, because getBroadcastIntents holds every broadcast
        // sent during the test.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("android.intent.action.MAIN".equals(i.getAction())) out.add(i);
        return out;
    }
}
