/*
 * Cordova plugin with two actions. "openZoom" broadcasts a meeting ID and user name under a custom
 * intent action. "waitZoom" starts BgService with the PID, user and API token taken from args.
 * Each action replies success once it has sent its intent, and any other action returns false.
 */
package com.dordavio.plugin;

import android.content.Intent;
import android.os.Bundle;

import com.dordavio.BgService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class bridge extends CordovaPlugin {

   
   private static final String TAG = "DEBUG";
   
   private final String OPENZOOM = "openZoom";
   private final String WAITZOOM = "waitZoom";
    

   @Override
   public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// *** Broadcast to ZOOM
	   if (OPENZOOM.equals(action)) {
		   // Every receiver registered for this action string gets the bundle; sendBroadcast
		   // returns without waiting for them.
		   Intent notifyZoomIntent = new Intent("android.intent.action.zoomReceiver");
		   Bundle bundle = new Bundle();
		   // A missing argument makes args.get throw JSONException, which leaves execute before
		   // any reply is sent.
		   bundle.putString("meetingID", args.get(0).toString());
		   bundle.putString("user", args.get(1).toString());
		   notifyZoomIntent.putExtras(bundle);
		   cordova.getActivity().sendBroadcast(notifyZoomIntent);
	   }
	   
	   if (WAITZOOM.equals(action)){
		   // An explicit intent, so only BgService receives these extras.
		   Intent intent = new Intent(cordova.getActivity(), BgService.class);
		   intent.putExtra("PID", args.get(0).toString());
		   intent.putExtra("USER", args.get(1).toString());
		   intent.putExtra("API_TOKEN", args.get(2).toString());

		   cordova.getActivity().startService( intent );
	   }
	   
		// An unknown action is reported as invalid; a known one answers once it is sent on.
		if (!OPENZOOM.equals(action) && !WAITZOOM.equals(action)) return false;
		callbackContext.success();
		return true;
	}

   
}
