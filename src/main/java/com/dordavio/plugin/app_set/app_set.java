/*
 * Cordova plugin that lets the web layer check and open device settings: it reports Bluetooth,
 * network and location state, prompts to turn on Bluetooth, opens the notification, Wi-Fi,
 * location and phone-account screens, restarts Bluetooth, saves websocket settings and fetches a
 * store page. initialize must run first, because it sets up the preferences, context, Bluetooth
 * adapter and connectivity manager that the commands use. Every request comes in as action
 * "coolMethod" with the command name in args[0], and execute dispatches on it. Two flows span
 * calls: the Bluetooth prompt is guarded by is_asking_bluetooth, which onActivityResult clears,
 * and onActivityResult reopens the location screen while location is off and is_require_location
 * is true.
 */
package com.dordavio.plugin.app_set;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public  class app_set extends CordovaPlugin {

	/**
	 * Command names compared against args[0] in execute.
	 */
	final String set_notification  = "set_notification";
	final String set_websocket  	 = "set_websocket";
	
	final String end_call = "end_call";
	
	final String is_phone_account_enable = "is_phone_account_enable";
	final String set_phone_account_permission = "set_phone_account_permission";
	
	final String set_uncaughtException = "set_uncaughtException";
	
	final String setting_bluetooth_enable = "setting_bluetooth_enable";
	final String detect_bluetooth_is_enable = "detect_bluetooth_is_enable";
	final String IS_LOCATION_ENABLED = "IS_LOCATION_ENABLED";
	final String detect_wifi_is_enable = "detect_wifi_is_enable";
	final String setting_wifi = "setting_wifi";
	final String RESTART_BT = "RESTART_BT";
	final String GET_UPDATE_VERSION = "GET_UPDATE_VERSION";
	
	private final String set_Location_Service = "set_Location_Service";
	
	/**
	 * Request code that lets onActivityResult recognize the end of the Bluetooth enable prompt.
	 */
	final int BLUETOOTH_ASK_DIALOG_ACTION = 100;
	/**
	 * True while the Bluetooth enable prompt is open; it stops ACTION_BLUETOOTH_SETTINGS from
	 * launching a second prompt.
	 */
	private boolean is_asking_bluetooth = false;

	private final Uri packageURI = Uri.parse("package:com.dordavio.detox");

	private SharedPreferences pref;
	BluetoothAdapter mBluetoothAdapter;
	private ConnectivityManager cm;

	private CallbackContext callbackContext;
	private String appName;
	private Context mContext;
	private NetworkInfo netInfo;

	/**
	 * Request code for the location settings screen, distinct from the Bluetooth code 100, so the
	 * two are told apart in onActivityResult.
	 */
	private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;


	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// The "jag_ref" preferences file is where set_websocket stores its values.
		pref = cordova.getActivity().getSharedPreferences("jag_ref",Context.MODE_PRIVATE);
		appName = getApplicationName(cordova.getActivity().getApplicationContext());
		mContext = cordova.getActivity().getApplication();
		final BluetoothManager bluetoothManager = (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter() returns null on devices without Bluetooth; is_bluetooth_enable fetches the
		// adapter again when it is null.
		mBluetoothAdapter = bluetoothManager.getAdapter();
		cm = (ConnectivityManager)this.cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	}


	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		// Only "coolMethod" is handled; any other action returns false, which Cordova reports to
		// JavaScript as an invalid action.
		if (action.equals("coolMethod")) {
			
			// Unknown commands fall through every branch and still return true without a reply.
			// setting_bluetooth_enable, setting_wifi, set_Location_Service, RESTART_BT, end_call
			// and is_phone_account_enable also never call the callback.
			String command = args.getString(0);
			
			if(command.equals(set_notification)){
				
				SetNotification();
				callbackContext.success(command);
				
			}else if(command.equals(set_websocket)){
				
				String url = args.getString(1);
				String PID = args.getString(2);
				String Custom = args.getString(3);
				
				// Each put runs in its own commit, and commit writes to disk synchronously; pref
				// is null only if initialize has not run.
				if(this.pref!= null){
					this.pref.edit().putString("websocket_url",url).commit();
					this.pref.edit().putString("pid",PID).commit();
					this.pref.edit().putString("custom_event",Custom).commit();
				}
				callbackContext.success(command);
			
			}else if(command.equals(end_call) || command.equals(is_phone_account_enable)){
			
			}else if(command.equals(set_phone_account_permission)){
				Intent myintent;
				// Both branches open the same telecom account screen; they differ only in that the
				// non-matching manufacturers also get the NEW_TASK and SINGLE_TOP flags.
				if(!Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
					myintent = new Intent();
					myintent.setComponent(new ComponentName("com.android.server.telecom","com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
					myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					cordova.getActivity().getApplicationContext().startActivity(myintent);
				}else{
					myintent = new Intent();
					myintent.setComponent(new ComponentName("com.android.server.telecom","com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
					cordova.getActivity().getApplicationContext().startActivity(myintent);
				}
				callbackContext.success(command);
			
			} else if(command.equals(set_uncaughtException)){

				callbackContext.success("OK");
			
			} else if(command.equals(detect_bluetooth_is_enable)) {
				
				// The reply is the string "true" or "false", not a JSON boolean.
				callbackContext.success(Boolean.toString(is_bluetooth_enable()));
				
			} else if(command.equals(setting_bluetooth_enable)){
				
				ACTION_BLUETOOTH_SETTINGS();
				
			} else if(command.equals(detect_wifi_is_enable)){
				
				boolean is_wifi_enable = is_wifi_enable();
				boolean has_wifi_settings = is_activity_exist(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				
				String wifi_open = "true";
				
				// The reply is "false" only when there is no connected network and a Wi-Fi
				// settings screen exists; with no connection and no such screen it stays "true".
				// is_wifi_enable counts any connected network, mobile data included.
				if(!is_wifi_enable && has_wifi_settings){
					//組合後無法開wifi
					wifi_open = "false";
				}
				System.out.println("detect_wifi_is_enable detect_wifi_is_enable");
				callbackContext.success(wifi_open);
				
			}else if(command.equals(setting_wifi)){
				
				ACTION_WIFI_SETTINGS();
				
			}else if(command.equals(IS_LOCATION_ENABLED)){
				
				boolean is_gps_provider_enable = isLocationEnable(mContext);
				boolean has_location_settings = is_activity_exist(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));		
				
				String location_open = "true";
				
				// The same rule as the Wi-Fi check: "false" only when both location providers are
				// off and a location settings screen exists to fix it.
				if(!is_gps_provider_enable && has_location_settings){
					location_open = "false";
				}
				
				callbackContext.success(location_open);
			}else if(command.equals(set_Location_Service)){
				// The settings screen opens only when both the network and GPS providers are off.
				if(!isLocationEnable(mContext)){
					setLocationService();
				}	
			}else if(command.equals(RESTART_BT)){
				// Restarts only from STATE_ON; the adapter is used without a null check here.
				if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
					RESTART_BT();
				}
			}else if(command.equals(GET_UPDATE_VERSION)){
				String package_name = args.getString(1);				
				// The page fetch runs synchronously on the thread that called execute, for up to
				// the 30 s timeout.
				parse_store(package_name ,callbackContext);
			}
			return true;
		}
		return false;
	}


	private void coolMethod(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	private void SetNotification(){
		Intent intent = new Intent();
		String packagename = cordova.getActivity().getApplicationContext().getPackageName();

		// On API 26+ the standard package extra is used; from 21 to 25 the "app_package" and
		// "app_uid" extras are used; older versions open the app details page instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packagename);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", packagename);
			intent.putExtra("app_uid", cordova.getActivity().getApplicationContext().getApplicationInfo().uid);
		} else {
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + packagename));
		}

		cordova.getActivity().startActivity(intent);
	}
	public static String getApplicationName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		// A labelRes of 0 means the label is stored as literal text, so nonLocalizedLabel is used
		// instead of a string resource.
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}
	

	public boolean is_bluetooth_enable(){
		if ( mBluetoothAdapter == null ){
			final BluetoothManager bluetoothManager = (BluetoothManager) cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		// Only STATE_ON counts; the turning-on and turning-off states also return false.
		if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
			return true;
		}else{
			return false;
		}
		
	}
	public void ACTION_BLUETOOTH_SETTINGS() {
		
		// While a prompt is already open, further requests are dropped rather than stacked.
		if(is_asking_bluetooth){
			return;
		}
		if(is_bluetooth_enable()){
			is_asking_bluetooth = false;
			return;
		}
		
		is_asking_bluetooth = true;
		Intent bluetooth_settings = new Intent();
		
			bluetooth_settings.setAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			bluetooth_settings.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// This routes the prompt's result to this plugin's onActivityResult, where the guard
			// flag is cleared.
			cordova.setActivityResultCallback(this);
			cordova.getActivity().startActivityForResult(bluetooth_settings, BLUETOOTH_ASK_DIALOG_ACTION);
		
		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
        case REQUEST_CODE_LOCATION_SETTINGS:
        	boolean is_gps_provider_enable = isLocationEnable(mContext);
			boolean has_location_settings = is_activity_exist(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));		
        	
			if(!is_gps_provider_enable && has_location_settings && is_require_location){
				setLocationService();
			}
			break;
		default:
			// Any result for code 100, accepted or declined, clears the flag, so a new prompt can
			// be shown.
			if(requestCode == BLUETOOTH_ASK_DIALOG_ACTION){
				is_asking_bluetooth = false;
			}
		}
	}
	
	
	/**
	 * Gate for reopening the location screen in onActivityResult; while it is false, the screen
	 * opens only once per set_Location_Service.
	 */
	private boolean is_require_location = false;
	public final boolean isLocationEnable(Context context)
    {    
        boolean networkProvider = false;
        boolean gpsProvider = false;
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
 
        // 取得網路定位狀態
        networkProvider = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
 
        // 取得GPS定位狀態
        gpsProvider = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
 
        // Either provider being enabled counts as location being on.
        if( networkProvider || gpsProvider )
            return true;
        else
            return false;
    }
	
	

	private void setLocationService() {
		Intent intent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// cordova.startActivityForResult registers this plugin to receive the result under
		// REQUEST_CODE_LOCATION_SETTINGS.
		cordova.startActivityForResult(this, intent,
				REQUEST_CODE_LOCATION_SETTINGS);

	}

	

	private boolean is_activity_exist(Intent intent){
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which is what an
		// implicit startActivity needs.
		List<ResolveInfo> list = cordova.getActivity().getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY); 
		if(list.size() > 0) {  
		    return true;
		}else{
			return false;
		}
	}
	
	public final boolean is_wifi_enable(){
		boolean is_enable = false;
		// Any active, connected network counts, whatever its type; the lookup is also kept in
		// netInfo.
		netInfo = cm.getActiveNetworkInfo();  
	    if (netInfo != null && netInfo.isConnected()) {  
	        is_enable = true;
	    }
	    return is_enable;
		
	}
	public void ACTION_WIFI_SETTINGS() {

		Intent wifi_settings = new Intent();
		// The picker is opened by its action string without an is_activity_exist check first.
		wifi_settings.setAction("android.net.wifi.PICK_WIFI_NETWORK");
		wifi_settings.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		cordova.getActivity().startActivity(wifi_settings);
	}
	
	public void RESTART_BT() {
		Log.d("JAG","Bluetooth Restart");
		if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON){
			// disable() returns before the adapter is off, so a thread polls for the final state.
			mBluetoothAdapter.disable();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {  
				// 每秒檢查一次, 藍牙關閉後再重新開啟
				while (true) {
					try {
						Thread.sleep(1000);
						if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
							mBluetoothAdapter.enable();
							break;
						}
					}catch (InterruptedException e){
						e.printStackTrace();
					}
				}
				}
			}).start();  
	}
	
	public void parse_store (String package_name , CallbackContext callbackContext){
		String version = "latest";
		JSONArray js_http_body = new JSONArray();
		Document doc;
		try {
			// Fetches the public store page for the package with a 30 s timeout and a fixed
			// browser user agent.
			doc = Jsoup.connect("https://play.google.com/store/apps/details?id="+ package_name +"&hl=en")
					.timeout(30000)
					.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
					.get();
			
			// Every script element in the body is collected, so the reply is the array's string
			// form of those elements, not a parsed version number.
			org.jsoup.select.Elements elements = doc.body().select("script");
			for (Element ele : elements) {
				js_http_body.put(ele);
		    }

			version = js_http_body.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The reply is "latest" when the fetch or the parsing fails.
		callbackContext.success(version);
	}
	
	
}
