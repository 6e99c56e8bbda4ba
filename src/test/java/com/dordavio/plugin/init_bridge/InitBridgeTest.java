/*
 * Tests init_bridge's actions by calling them through Cordova.exec on an activity launched by the
 * Launches rule. setUp clears JagLog's static instance, starts an ApiServer and sends
 * init_parameter pointing both apiServer and WS_AUTH_URL at it, so uploads from CallAPI and
 * log_send reach that server; tearDown stops it. Log files are read back from the application's
 * files directory, and today's date in yyyyMMdd form is the prefix their names are expected to
 * carry. get_info answers on a repeating callback that set_keep_info false ends.
 */
package com.dordavio.plugin.init_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.dordavio.jag_log.JagLog;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import jk.cordova.plugin.kiosk.KioskActivity;
import sim.ApiServer;
import sim.Cordova;
import sim.Launches;
import tw.gov.ntpc.imc.icare.CallAPI;

/** init_bridge's actions through the launched activity's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class InitBridgeTest {
    @Rule
    public final Launches launches = new Launches();
    private final Application app = RuntimeEnvironment.getApplication();
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private ApiServer server;
    private CordovaActivity activity;

    @Before
    public void setUp() throws Exception {
        // JagLog keeps its first instance for the whole JVM; each test's app gets its own
        Field instance = JagLog.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new ApiServer(0);
        activity = launches.launch();
        JSONObject urls = new JSONObject().put("apiServer", server.base()).put("WS_AUTH_URL", server.base());
        // init_parameter answers success; await gives the message with its JSON quotes.
        assertEquals("\"success\"", Cordova.exec(activity, "init_bridge", "init_parameter", urls.toString()).await(1, 1000));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String log(String file) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), file).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String level, String msg) throws Exception {
        // log_write takes a JSON object holding the level and the page name, with the message as a
        // second argument; the page name ends the file name.
        String data = new JSONObject().put("level", level).put("html", "page").toString();
        assertEquals("\"success\"", Cordova.exec(activity, "init_bridge", "log_write", data, msg).await(1, 1000));
    }

    private void waitFor(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms in real time and fails once ms have passed.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not within " + ms + " ms");
            Thread.sleep(20);
        }
    }

    @Test
    public void initParameterPointsCallApiAtTheServerAndAnswersBadJsonWithTheError() throws Exception {
        CallAPI.Log("{\"device_uuid\":\"u1\"}", "AUTH_PTAPP_HEARTBEAT");
        // CallAPI.Log posts the JSON as the Data form field of an AUTH_PTAPP_HEARTBEAT request,
        // which the server receives.
        assertEquals("{\"device_uuid\":\"u1\"}", ApiServer.form(server.await("AUTH_PTAPP_HEARTBEAT", 1, 3000)).get("Data"));
        // For malformed JSON the answer is the exception's text, beginning with its class name.
        String answer = Cordova.exec(activity, "init_bridge", "init_parameter", "{apiServer:").await(1, 1000);
        assertTrue(answer, answer.startsWith("\"org.json.JSONException"));
    }

    @Test
    public void logWriteKeepsLevelsFromTheThresholdAndLogSetParaRenamesTheFile() throws Exception {
        String uuid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Default file name: today, an underscore, the ANDROID_ID, two underscores and the page
        // name.
        String file = today + "_" + uuid + "__page.txt";
        // The level 3 line is dropped, and the level 4 line is written as [ERROR] after a
        // timestamp, tab-separated and ending in CRLF.
        write("3", "below the threshold");
        write("4", "kept");
        assertTrue(log(file).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\t\\[ERROR\\]\tkept\r\n"));

        // Lowering the threshold to 2 lets a level 2 line in as [INFO].
        assertEquals("\"success\"", Cordova.exec(activity, "init_bridge", "log_set_level", "2").await(1, 1000));
        assertEquals("2", Cordova.exec(activity, "init_bridge", "log_get_level").await(1, 1000));
        write("2", "info");
        assertTrue(log(file).endsWith("\t[INFO]\tinfo\r\n"));
        // An empty level sets the threshold to 3, so a level 3 line is kept afterwards, although
        // one was dropped before any log_set_level.
        Cordova.exec(activity, "init_bridge", "log_set_level", "");
        assertEquals("3", Cordova.exec(activity, "init_bridge", "log_get_level").await(1, 1000));

        // The three values replace the ANDROID_ID part, giving today_P1_J1_T_page.txt, and the
        // level 3 line is written as [WARN].
        Cordova.exec(activity, "init_bridge", "log_set_para", "P1", "J1", "T");
        write("3", "renamed");
        assertTrue(log(today + "_P1_J1_T_page.txt").endsWith("\t[WARN]\trenamed\r\n"));
    }

    @Test
    public void logSendUploadsEveryTxtFileAndDeletesAllButTodaysOnResult00() throws Exception {
        Cordova.exec(activity, "init_bridge", "log_set_para", "P1", "J1", "T");
        write("4", "today's line");
        // An older dated .txt file and a file that is not .txt sit next to today's log.
        File old = new File(app.getFilesDir(), "20200101_P1_J1_T_page.txt");
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write("old line\r\n".getBytes(StandardCharsets.UTF_8));
        }
        File other = new File(app.getFilesDir(), "settings.dat");
        other.createNewFile();

        assertEquals("\"success\"", Cordova.exec(activity, "init_bridge", "log_send").await(1, 1000));
        // With the server's default answer, both .txt files are uploaded and the old one is
        // deleted; today's file and settings.dat stay.
        waitFor(() -> server.logFiles().size() == 2 && !old.exists(), 3000);
        assertEquals("old line\r\n", server.logFiles().get(old.getName()));
        assertTrue(server.logFiles().get(today + "_P1_J1_T_page.txt").endsWith("today's line\r\n"));
        assertTrue(new File(app.getFilesDir(), today + "_P1_J1_T_page.txt").exists());
        assertTrue(other.exists());
    }

    @Test
    public void logSendKeepsTheFilesOnAnotherAnswerAndLogForceDeleteRemovesAll() throws Exception {
        // This server answers FileAppLog with Result 01, so the old file must survive the send.
        server.route("FileAppLog", body -> "{\"Result\":\"01\"}");
        File old = new File(app.getFilesDir(), "20200101_P1_J1_T_page.txt");
        old.createNewFile();
        Cordova.exec(activity, "init_bridge", "log_send");
        server.await("FileAppLog", 1, 3000);
        // Sleeps after the request arrives so that any deletion following the answer would have
        // had time to happen.
        Thread.sleep(300);
        assertTrue(old.exists());

        assertEquals("\"success\"", Cordova.exec(activity, "init_bridge", "log_force_delete").await(1, 1000));
        // log_force_delete leaves the files directory empty.
        assertEquals(0, app.getFilesDir().list().length);
    }

    @Test
    public void getInfoReportsMemoryAndCpuEvery5sUntilSetKeepInfoFalse() throws Exception {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 1 GiB available of 4 GiB total means 3 of 4 are used, so MemUseage is 75.00, written
        // with two decimals.
        mi.availMem = 1L << 30;
        mi.totalMem = 4L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        Cordova.Callback cb = Cordova.exec(activity, "init_bridge", "get_info");
        JSONObject info = new JSONObject(cb.await(1, 3000));
        assertEquals("1.0 GiB", info.getString("availableCapacity"));
        assertEquals("4.0 GiB", info.getString("capacity"));
        assertEquals("75.00", info.getString("MemUseage"));
        assertTrue(info.has("cpuUseageP"));
        // keepCallback lets later reports reach the same callback.
        assertTrue(cb.results.get(0).getKeepCallback());

        long first = System.currentTimeMillis();
        cb.await(2, 7000);
        // The second report comes at least 4.5 s after the first, leaving slack around the 5 s
        // period.
        assertTrue(System.currentTimeMillis() - first >= 4500);
        assertTrue(Cordova.exec(activity, "init_bridge", "set_keep_info", "false").results.isEmpty()); // no "Invalid action"
        // Six seconds is more than one 5 s period, so a third report would have arrived had
        // reporting gone on.
        Thread.sleep(6000);
        assertEquals(2, cb.results.size());
    }

    @Test
    public void getInfoOnAnOlderDeviceCountsUserTimeAsBusy() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26); // read from /proc/stat below SDK 27
        boolean[] busy = {true};
        // A busy loop in user time that runs until the finally block clears the flag.
        new Thread(() -> { while (busy[0]) { } }).start(); // one core busy in user time
        try {
            Cordova.Callback cb = Cordova.exec(activity, "init_bridge", "get_info");
            double usage = Double.parseDouble(new JSONObject(cb.await(1, 3000)).getString("cpuUseage"));
            Cordova.exec(activity, "init_bridge", "set_keep_info", "false");
            // One busy core out of N is 100/N percent; the bound 60/N leaves room, so on 4 cores
            // any value above 15 passes.
            assertTrue("cpu " + usage, usage > 60.0 / Runtime.getRuntime().availableProcessors());
        } finally {
            busy[0] = false;
            // Puts SDK_INT back even when the assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /** Records the alarm, then fails, so doRestart stops before System.exit ends the test JVM. */
    @Implements(AlarmManager.class)
    public static class AlarmThenStop extends ShadowAlarmManager {
        @Implementation
        protected void set(int type, long triggerAtTime, PendingIntent operation) {
            // super.set records the alarm in the shadow before the throw, so the test can still
            // read it.
            super.set(type, triggerAtTime, operation);
            throw new IllegalStateException("stop before System.exit");
        }
    }

    @Test
    @Config(shadows = AlarmThenStop.class)
    public void restartAppSchedulesTheLauncherIn100ms() throws Exception {
        long before = System.currentTimeMillis();
        // restart_app still answers success although the alarm shadow threw.
        assertEquals("\"success\"", Cordova.exec(activity, "init_bridge", "restart_app").await(1, 1000));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The trigger time is 100 ms after some moment within the call's window.
        assertTrue(alarm.triggerAtTime >= before + 100 && alarm.triggerAtTime <= System.currentTimeMillis() + 100);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(KioskActivity.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch intent targets KioskActivity with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
