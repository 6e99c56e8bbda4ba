/*
 * Catches an uncaught exception once and writes its full stack trace to a log file through JagLog.
 * It passes the first trace line to a JavaScript function in the Cordova web view, then after
 * about eight seconds schedules the given activity class to be relaunched with a "crash" extra and
 * ends the process. The mIsCrashing flag turns any later call into a no-op, so a failure during
 * handling does not recurse. callAlert is a second route to the same restart: a dialog whose Quit
 * button calls doRestart. UI work is posted to the activity's UI thread.
 */
package jk.cordova.plugin.kiosk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dordavio.jag_log.JagLog;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.cordova.CordovaWebView;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context myContext;
    private final Class<?> myActivityClass;
    private Thread.UncaughtExceptionHandler androidDefaultUEH;
    private Activity myActivity;
    JagLog jLog;
    private CordovaWebView appView;
    /**
     * Volatile so that a flag set by one crashing thread is seen by another thread that crashes at
     * the same time.
     */
    private volatile boolean mIsCrashing = false;

    public MyExceptionHandler(Activity activity, Context context, Class<?> c, CordovaWebView appView) {

        myContext = context;
        myActivityClass = c;
        myActivity = activity;
        this.appView = appView;
        jLog = JagLog.init(context);

    }

    public void uncaughtException(Thread thread, Throwable exception) {
        // A second exception, for example one thrown while this handler runs, returns at once
        // instead of logging and scheduling another restart.
        if (mIsCrashing) {
            return;
        }
        mIsCrashing = true;

        StringWriter stackTrace = new StringWriter();
        // The trace is printed into a string once; the full text goes to the log, and splitting it
        // on newlines leaves index 0 as the exception's own description line for the web view.
        exception.printStackTrace(new PrintWriter(stackTrace));
        if (jLog != null) {
            jLog.writeFile(stackTrace.toString(), "uncaughtException", "", 4);
        }

        // show only the first line of the stack trace in the web view
        CallJsSample(stackTrace.toString().split("\n")[0]);
        try {
            // restart after a delay so the error message stays visible for a while
            Thread thread1 = new Thread(new Runnable() {

                @Override
                public void run() {
                    // The delay thread gets its own Looper before it sleeps.
                    Looper.prepare();
                    try {
                        // Eight seconds keeps the JavaScript error message on screen before the
                        // process is killed.
                        Thread.sleep(8000);

                        doRestart();

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Looper.loop();
                }
            });
            thread1.start();
        } catch (Exception err) {

            // If the delay thread cannot be created or started, the restart happens immediately
            // with no delay.
            doRestart();
        }

    }

    public void doRestart() {
        Intent intent = new Intent(myActivity, myActivityClass);
        intent.putExtra("crash", true);
        // NEW_TASK together with CLEAR_TASK replaces the whole existing task, so the relaunched
        // activity starts on a fresh stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        //pending intent for restarts
        PendingIntent pendingIntent = PendingIntent.getActivity(myContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) myContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The system alarm outlives this process and fires one second later by wall-clock time,
        // which launches the activity after System.exit below.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);

        myActivity.finish();
        System.exit(2); /** Kill application */


    }

    /**
     * Shows a non-cancelable dialog with the given text on the UI thread; Quit is the only way to
     * dismiss it, and it restarts the app.
     */
    public void callAlert(final String error) {
        try {
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder adb = new AlertDialog.Builder(myActivity);
                    adb.setMessage(error);
                    adb.setCancelable(false);
                    adb.setNegativeButton("Quit", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doRestart();

                        }
                    });
                    AlertDialog alert = adb.create();
                    alert.show();
                }

            });
        } catch (Exception es) {
            es.printStackTrace();
        }

    }

    public void CallJsSample(final String message) {
        try {

            // escape the message so it stays inside the JavaScript string literal
            final String escaped = message == null ? null : message.replace("\\", "\\\\").replace("'", "\\'");

            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The javascript: URL runs the call inside the loaded page; a null message
                    // reaches the page as the text null, because string concatenation turns null
                    // into "null".
                    appView.loadUrl("javascript:app_error_restart.show('" + escaped + "')");
                }

            });

        } catch (Exception es) {
        }

    }

}
