/*
 * A Cordova plugin that maps the JavaScript actions "ralbevel_init", "start_scan" and "stop_scan"
 * onto the shared ralbevel object, and forwards activity lifecycle events to it once it exists.
 * The auto-mode flag is read from SharedPreferences during initialize. When auto mode is off,
 * start_scan also launches a background thread that stops scanning once the WebView no longer
 * shows the measurement page. The WebView URL is read on the UI thread and handed to that thread
 * through a volatile field.
 */
package com.dordavio.plugin.jag_ralbevel;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class jag_ralbevel extends CordovaPlugin {

    final String ralbevel_init = "ralbevel_init";
    final String start_scan = "start_scan";
    final String measurePage = "measure_copy.html";
    /**
     * Written on the UI thread by setWebUrl and read by the watcher thread; volatile makes the
     * posted update visible to that thread.
     */
    volatile String webUrl; // 目前的網址
    ralbevel ralbevel_instance;
    /**
     * Changed only by set_is_auto_mode, and only when the stored string is exactly "true" or
     * "false".
     */
    private boolean is_auto_mode = false;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The mode is read before any execute call, so start_scan can decide whether to start the
        // page watcher.
        set_is_auto_mode();
        setWebUrl();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals(ralbevel_init)){
            // args[0] must hold the device MAC string; getString throws JSONException if it is
            // absent.
            String macAddress = args.getString(0);
            if(ralbevel_instance == null){
                ralbevel_instance = ralbevel.getInstance();
            }else{
                // On a repeat init the old scan and connection are stopped first. getInstance
                // returns the same static object, so stop_scan is what actually resets it.
                stop_scan(); // 如果aulisa_instance有則先將原本的停止接續

                ralbevel_instance = null; // 釋放掉

                ralbevel_instance = ralbevel.getInstance();
            }

            ralbevel_instance.setContext(this.cordova.getActivity().getApplicationContext());
            ralbevel_instance.bindToBluetoothService();
            ralbevel_instance.setMacArrdess(macAddress);
            // Success is sent as soon as binding is requested. The service connects
            // asynchronously, so the service reference may still be null at this point.
            callbackContext.success("init_success");
            return true;
        }else if(action.equals(start_scan)){
            if(ralbevel_instance != null){
                // The singleton keeps this context, and every later device event is sent to the
                // most recent start_scan caller.
                ralbevel_instance.setCallbackContext(callbackContext);
            }
            if(get_is_auto_mode() == false){
                detect_is_measure_html();
            }
            // No immediate result is sent; JavaScript gets results through the kept callback.
            start_scan();
            return true;
        }else if(action.equals("stop_scan")){
            stop_scan();
            return true;
        }
        // Returning false tells Cordova the action is unknown.
        return false;
    }

    /**
     * Returns the message through success when it is non-empty, and an error otherwise.
     */
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // Lifecycle events are forwarded only after ralbevel_init has created the instance.
        if(ralbevel_instance != null){
            ralbevel_instance.onStop();
        }
    }

    @Override
    public void onResume(boolean multitasking){
        super.onResume(multitasking);
        if(ralbevel_instance != null){
            ralbevel_instance.onResume();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(ralbevel_instance != null){
            ralbevel_instance.onDestory();
        }
    }

    protected void stop_scan(){
        if(ralbevel_instance != null){
            ralbevel_instance.stop_scan();
        }
    }

    protected void start_scan(){
        if(ralbevel_instance != null){
            ralbevel_instance.startScan();
            // Registering here lets SCAN_TIME_OUT broadcasts reach the instance even if onResume
            // has not run since init.
            ralbevel_instance.registerLocalBroadcastReceiver();
        }
    }

    private void setWebUrl(){
        // getUrl has to be called on the UI thread, so it is posted and webUrl only changes once
        // the UI thread runs the task.
        webView.getView().post(new Runnable() {
            @Override
            public void run() {
                webUrl = webView.getUrl();
            }
        });
    }

    public void set_is_auto_mode(){
        // The preference is stored as a string; any value other than "true" or "false" leaves the
        // current mode unchanged.
        SharedPreferences sp = cordova.getActivity().getSharedPreferences("jag_ref", Context.MODE_PRIVATE);
        String is_auto = sp.getString("ralbevel_is_auto","false");
        if(is_auto.equals("false")){
            is_auto_mode = false;
        }else if(is_auto.equals("true")){
            is_auto_mode = true;
        }
    }

    public boolean get_is_auto_mode(){
        return this.is_auto_mode;
    }

    public void detect_is_measure_html(){
            new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The first check waits 10 s, which is longer than the 5 s delay before the
                    // scan starts.
                    Thread.sleep(10000);
                    // The loop runs while scanning or connected. Once stop_scan clears the
                    // connection and halts the scan, the loop ends.
                    while(ralbevel_instance != null && (ralbevel_instance.is_mBluetoothLeService_scan() || ralbevel_instance.is_connected()) ){
                        setWebUrl();
                        Thread.sleep(2000);
                        // Because setWebUrl is asynchronous, this may compare the URL fetched on
                        // an earlier pass. For example, ".../index.html" does not contain
                        // "measure_copy.html", so indexOf returns -1 and the scan is stopped.
                        if((webUrl.indexOf(measurePage) == -1)){
                            stop_scan();
                        }
                    }
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
