package com.dordavio.ble_JAG_VELVERIA;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * Bridge that answers the START, READ and READED actions: START connects an SpO2 meter by its MAC
 * address, READ gives its reading or reports it as not supported.
 */
public class velveria_bridge extends CordovaPlugin {

    private static final String START = "START";
    private static final String READ = "READ";
    private static final String READED = "READED";
    private SPO2 spo2;
    private CallbackContext mCallbackContext;

    String result = "";
    String errRes = "";

    @Override
    public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // Only the newest callback is kept, and an earlier callback is replaced before any reply
        // is sent to it.
        mCallbackContext = callbackContext;
        if (action.equals(START)) {
            try {
                // An earlier meter is disconnected first, as BlePlugin's START_SPO2 does.
                if(spo2 != null) {
                    spo2.setMeterStatus();
                    spo2.disconnect(false);
                }
                result = "";
                spo2 = new SPO2(cordova, args.getString(0));
                mCallbackContext.success("START");
            } catch(Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (action.equals(READ)) {
            if(spo2 != null) {
                String res = spo2.getSPO2().toString();
                if(!res.equals("{}")) result = res;
                if(spo2.getMeterStatus().equals("MESSAGE_STATE_NOT_SUPPORT_METER")) errRes = spo2.getMeterStatus();
            }

            // The != check compares references, not text, so it only detects the initial ""
            // literal. If both result and errRes are set, success and error would both be sent on
            // the same callback.
            if(result != "") mCallbackContext.success(result);

            if(errRes != ""){
                mCallbackContext.error(errRes);
                errRes = "";
            }
            return true;

        } else if(action.equals(READED)) {

            mCallbackContext.success("1");
            return true;
        }
        // Unknown actions return false, so Cordova reports them as invalid.
        return false;
    }
}
