/*
 * Serves a Cordova plugin that the web layer calls by action name to restart the app, set server
 * URLs, drive a logger and stream memory and CPU figures. initialize must run first: it creates
 * the JagLog logger tagged with the device's ANDROID_ID and fetches the ActivityManager that
 * getInfo reads. execute matches the action against the string fields and hands off to the
 * matching helper, which answers through the callback. get_info starts a background loop that
 * keeps the callback open and reports every five seconds until set_keep_info clears the shared
 * flag. The restart helpers schedule or start a fresh launch and then end the process.
 */
package com.dordavio.plugin.init_bridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;

import com.dordavio.CallOrderWS;
import com.dordavio.jag_log.JagLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.CharacterIterator;
import java.text.DecimalFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jk.cordova.plugin.kiosk.KioskActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.gov.ntpc.imc.icare.CallAPI;

public class init_bridge extends CordovaPlugin {
    private final String TAG = "init_bridge";
    public static String API_URL;

    private final String restart_app = "restart_app";
    private final String init_parameter = "init_parameter";
    private final String log_write = "log_write";
    private final String log_send = "log_send";
    private final String log_force_delete = "log_force_delete";
    private final String log_set_level = "log_set_level";
    private final String log_get_level = "log_get_level";
    private final String log_set_para = "log_set_para";

    private final String get_info="get_info";
    private final String set_keep_info="set_keep_info";
    /**
     * Shared between execute and the getInfo loop on a pool thread. The loop checks it after each
     * five-second wait, so setting it false stops reporting after the current round.
     */
    private boolean keep_info_search=true;
    private ActivityManager activityManager;

    JagLog jLog;

    public init_bridge() {
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        /*log init*/

        jLog = JagLog.init(webView.getContext());
        jLog.set_uuid(getUuid());
        // getInfo and getTotal both read this field, so they depend on initialize having run.
        activityManager = (ActivityManager) cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returns true for each recognised action and false otherwise, which tells Cordova the
        // action was not handled. doRestart ends the process when it succeeds, so the success on
        // the next line is reached only when restarting failed.
        if(action.equals(restart_app)){   /*重新啟動APP*/
            doRestart(this.webView.getContext());
            callbackContext.success("success");
            return true;
        }else if(action.equals(init_parameter)){  /* 初始化參數*/
            try {
                String data = args.getString(0);
                // args[0] is a JSON string, not an object; a parse error is answered through
                // success with the exception text rather than through error.
                doInit(new JSONObject(data), callbackContext);
            }catch (JSONException e){
                Log.d("Error", e.toString());
                callbackContext.success(e.toString());
            }
            return true;
        }else if(action.equals(log_write)){     /*log 寫入*/
            try {
                String data = args.getString(0);
                String msg = args.getString(1);
                JSONObject obj = new JSONObject(data);
                // Level 3 is kept when level is absent or not an integer string, because the parse
                // failure below is caught and only printed. Example:
                // {"level":"5","html":"page.html"} writes msg at level 5 with page.html in place
                // of the class name, and {} writes at level 3 with this class's name.
                int level=3;
                String html="";
                if (obj.has("html")) {
                    html = obj.getString("html");
                }
                try {
                    if (obj.has("level")) {
                        level = Integer.parseInt(obj.getString("level"));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                if(html.equals("")){
                    jLog.writeFile(msg,this.getClass().getName(),"",level);
                }else{
                    jLog.writeFile(msg,html,"",level);
                }
                callbackContext.success("success");
            }catch (JSONException e){
                Log.d("Error", e.toString());
                callbackContext.success(e.toString());
            }
            return true;
        }else if(action.equals(log_send)){     /*log 送出*/
            jLog.sendFile();
            callbackContext.success("success");
            return true;
        }else if(action.equals(log_force_delete)){  /*log 送出後，強制刪除log*/
            jLog.file_force_delete();
            callbackContext.success("success");
            return true;
        }else if(action.equals(log_set_level)){  /*設定log 輸出閥值*/
            String  msg = args.getString(0);
            // An empty string falls back to level 3; other non-numeric text makes parseInt throw
            // NumberFormatException out of execute.
            if(msg.equals("")){
                msg="3";
            }
            jLog.set_level(Integer.parseInt(msg));
            callbackContext.success("success");
            return true;
        }else if(action.equals(log_get_level)){  /*取得log 當前輸出閥值*/
            jLog.get_level();
            callbackContext.success(jLog.get_level());
            return true;
        }else if(action.equals(log_set_para)){  /*設定log 參數*/
            String  PID = args.getString(0);
            String  jCode = args.getString(1);
            String  PRODUCT_TYPE = args.getString(2);
            jLog.set_PID(PID);
            jLog.set_jCode(jCode);
            jLog.set_PRODUCT_TYPE(PRODUCT_TYPE);
            callbackContext.success(jLog.get_level());
            return true;
        }else if(action.equals(get_info)){
            // Reset to true first so that a loop stopped earlier by set_keep_info reports again.
            // Each get_info call starts a separate loop on the pool.
            keep_info_search=true;
            getInfo(callbackContext);
            return true;
        }else if(action.equals(set_keep_info)){
            // Only the exact text true keeps reporting, and anything else stops the loop; no
            // callback result is sent for this action.
            String keep=args.getString(0);
            if(keep.equals("true")) keep_info_search=true;
            else keep_info_search=false;
            return true;
        }
        return false;
    }

    /**
     * 初始化
     */
    public void doInit(JSONObject data,CallbackContext callbackContext) {
        try {
            // The same server address is copied into the static fields of CallAPI, CallOrderWS and
            // JagLog so all three see it.
            if (data.has("apiServer")) {
                String tempApi = data.getString("apiServer");
                CallAPI.API_URL_INIT = tempApi;
                CallOrderWS.API_URL_INIT = tempApi;
                JagLog.API_URL_INIT=tempApi;
            }
            if (data.has("WS_AUTH_URL")) {
                String order_url = data.getString("WS_AUTH_URL");
                CallOrderWS.ORDER_URL_INIT =order_url;
                CallAPI.ORDER_URL_INIT =order_url;
            }

            if (data.has("socket_url")) {
                String socket_url = data.getString("socket_url");
            }
            // Success is reported only when nothing threw; an exception is printed and the
            // callback gets no answer.
            callbackContext.success("success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 重新啟動APP
     */
    public void doRestart(Context mContext) {
        try {
            if (mContext != null) {
                PackageManager mPackageManager = mContext.getPackageManager();
                if (mPackageManager != null) {
                    Intent mStartActivity = mPackageManager.getLaunchIntentForPackage(mContext.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int mPendingIntentId = 223344;
                        // FLAG_CANCEL_CURRENT replaces any pending intent left with the same
                        // request code, so repeated restarts schedule only the newest launch.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        // The alarm is held by the system service, so it still fires 100 ms later
                        // after System.exit ends this process, and the app relaunches in a new
                        // process.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    } else {
                        Log.e(TAG, "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Log.e(TAG, "Was not able to restart application, PM null");
                }
            } else {
                Log.e(TAG, "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Was not able to restart application");
        }
    }
    public String getUuid() {
        // Reads the device's Settings.Secure.ANDROID_ID through the activity's content resolver,
        // so cordova must already be set.
        return Settings.Secure.getString(cordova.getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }


    /**
     * Extra key under which triggerRebirth hands the intents to KioskActivity.
     */
    private static final String KEY_RESTART_INTENTS = "phoenix_restart_intents";

    /**
     * Restarts the application through KioskActivity, passing on the
     * default launch intent, and then exits the current process.
     *
     * @param context A context (usually the calling Activity)
     */
    public static void triggerRebirth(Context context) {
        Log.d("111111","1321121312");
        // Relaunches with the package's default launch intent; getRestartIntent throws
        // IllegalStateException when the package has none.
        triggerRebirth(context, getRestartIntent(context));
    }

    /**
     * Restarts the application through KioskActivity, passing on the
     * given intents, and then exits the current process.
     *
     * @param context The context
     * @param nextIntents The intents handed to KioskActivity.
     */
    public static void triggerRebirth(Context context, Intent... nextIntents) {
        Intent intent = new Intent(context, KioskActivity.class);
        // NEW_TASK is required because context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The varargs array is copied into an ArrayList because putParcelableArrayListExtra takes
        // an ArrayList.
        intent.putParcelableArrayListExtra(KEY_RESTART_INTENTS, new ArrayList<>(Arrays.asList(nextIntents)));
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        // Ends the process right after starting KioskActivity, so no code after this call runs.
        Runtime.getRuntime().exit(0);
    }

    private static Intent getRestartIntent(Context context) {
        String packageName = context.getPackageName();
        Intent defaultIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (defaultIntent == null) {
            throw new IllegalStateException("Unable to determine default activity for " +
                    packageName + ". Does an activity specify the DEFAULT category in its intent filter?");
        }
        // NEW_TASK with CLEAR_TASK starts the launcher activity in a fresh task with the previous
        // activities removed.
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return defaultIntent;
        }

    /*
    每 5 秒回報一次記憶體與 CPU 使用量，直到 keep_info_search 為 false
     */
    private void getInfo( CallbackContext callbackContext){

        // Runs on a Cordova pool thread because each round sleeps five seconds and, on SDK 26 and
        // below, readUsage sleeps as well.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                do {
                    try {
                        JSONObject jsonobj = new JSONObject();
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        activityManager.getMemoryInfo(mi);
                        // Pattern gives two decimals, e.g. 42.5 becomes 42.50.
                        DecimalFormat f = new DecimalFormat("######0.00");

                        long availableCapacity_Bin =  mi.availMem ;
                        long capacity_Bin = mi.totalMem;
                        String availableCapacity=  humanReadableByteCountBin(availableCapacity_Bin);
                        jsonobj.put("availableCapacity",availableCapacity);
                        // ActivityManager.MemoryInfo.totalMem exists only from API 16
                        // (JELLY_BEAN), so capacity is left out before that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            String capacity=  humanReadableByteCountBin(capacity_Bin);
                            jsonobj.put("capacity",capacity);
                        }
                        // Share of memory in use: with 1 GiB available out of 4 GiB total,
                        // availRatio is 0.25 and MemUseage is 75.00.
                        double availRatio = mi.availMem / (double)mi.totalMem;
                        jsonobj.put("MemUseage",f.format((1.0-availRatio)*100.0));

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                            /* SDK 大於 26 時改用 ps 讀取 CPU 使用率*/

                            jsonobj.put("cpuUseageP",readCPU());
                        } else {
                            // Older releases get readUsage's fraction scaled to a percentage, e.g.
                            // 0.3125 becomes 31.25. Newer ones get raw ps lines under the
                            // different key cpuUseageP.
                            jsonobj.put("cpuUseage",f.format(readUsage()*100));
                        }
                        // Keeping the callback open lets the page receive every round through one
                        // handler rather than only the first result.
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonobj);
                        pluginResult.setKeepCallback(true); // Keep callback
                        callbackContext.sendPluginResult(pluginResult);
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        Log.e("ASDASDASD", "Error occured while getting memory info", e);
                    }
                }while (keep_info_search);
            }
        });

    }
    /**
     * Logs the memory breakdown of each running process the ActivityManager reports;
     * getProcessMemoryInfo is given one pid at a time, so only index 0 is read.
     */
    private void getTotal() {
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        Log.e("DEBUG", "Running processes:");
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            Log.e("DEBUG", "  process name: " + procInfo.processName);
            Log.e("DEBUG", "     pid: " + procInfo.pid);
            int pids[] = {procInfo.pid};
            Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);
            Log.e("memory", "     dalvik private: " + memoryInfo[0].dalvikPrivateDirty);
            Log.e("memory", "     dalvik shared: " + memoryInfo[0].dalvikSharedDirty);
            Log.e("memory", "     dalvik pss: " + memoryInfo[0].dalvikPss);

            Log.e("memory", "     native private: " + memoryInfo[0].nativePrivateDirty);
            Log.e("memory", "     native shared: " + memoryInfo[0].nativeSharedDirty);
            Log.e("memory", "     native pss: " + memoryInfo[0].nativePss);

            Log.e("memory", "     other private: " + memoryInfo[0].otherPrivateDirty);
            Log.e("memory", "     other shared: " + memoryInfo[0].otherSharedDirty);
            Log.e("memory", "     other pss: " + memoryInfo[0].otherPss);
            Log.e("memory", "     total private dirty memory (KB): " + memoryInfo[0].getTotalPrivateDirty());
            Log.e("memory", "     total shared (KB): " + memoryInfo[0].getTotalSharedDirty());
            Log.e("memory", "     total pss: " + memoryInfo[0].getTotalPss());
        }
    }

    /**
     * Byte count - Binary (using 1024 divisor)
     *
     * @param bytes Number of bytes
     * @return Human-readable string
     */
    public static String humanReadableByteCountBin(long bytes) {
        // Long.MIN_VALUE has no positive counterpart, so MAX_VALUE stands in for its magnitude;
        // the sign is restored after scaling.
        long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        // Below 1024 the raw count is printed with its sign, e.g. -500 B.
        if (absB < 1024) {
            return bytes + " B";
        }
        long value = absB;
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        // Each pass divides by 1024 and steps to the next unit letter, leaving value at 1024 times
        // the shown figure so the final division yields one decimal. Example: 1536 makes no pass
        // and prints 1.5 KiB, while 3221225472 makes two passes, ending at G with value 3072, and
        // prints 3.0 GiB.
        for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
            value >>= 10;
            ci.next();
        }
        value *= Long.signum(bytes);
        return String.format("%.1f %ciB", value / 1024.0, ci.current());
    }
    private float readUsage() {
        try {
            // The first line of /proc/stat is the aggregate cpu line. toks[1] to toks[8] are tick
            // counters, toks[4] is idle and the other seven are summed as busy time.
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            String[] toks = load.split(" +");  // Split on one or more spaces
            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            try {
                // Two samples 360 ms apart give the ticks spent in that window; an interrupted
                // sleep only shortens the window.
                Thread.sleep(360);
            } catch (Exception e) {
            }

            reader.seek(0);
            load = reader.readLine();
            reader.close();
            toks = load.split(" +");
            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // Busy ticks over all ticks in the window. Example: cpu1=1000, idle1=3000, cpu2=1100,
            // idle2=3300 gives 100/400 = 0.25.
            float usage=(float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));
            Log.d("需要權限",Float.toString(usage));
            return usage;

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // 0 is returned when /proc/stat cannot be read, so getInfo reports 0.00. Unparsable fields
        // throw past this catch to getInfo, which logs the error and skips that round's result.
        return 0;
    }




    /**
     * 讀取CPU信息.
     */
    private  String readCPU() {
        StringBuilder stringBuilder=new StringBuilder();
        try {
            // ps lists every process with CPU and memory percentages. Only lines containing
            // questionnaireD1 are kept, each ending in a newline, so the result is empty when no
            // such line appears.
            String []cmd={"sh","-c","ps  -A -o %cpu,%mem,cmd"};
            Process process=Runtime.getRuntime().exec(cmd);
            BufferedReader bufferedReader= new BufferedReader(new InputStreamReader(process.getInputStream())); //This will hold the result of running the command
            String line=null;
            while ( (line=bufferedReader.readLine())!=null){
                if(line.indexOf("questionnaireD1")!=-1){
                    stringBuilder.append(line+"\n");
                }

            }
        } catch (Exception e) {
            Log.d("asdadsdas","ASDASDD");
            e.printStackTrace();
        }
        // Errors while starting or reading the command are only logged, and the lines gathered up
        // to that point are returned.
        return stringBuilder.toString();

    }

}
