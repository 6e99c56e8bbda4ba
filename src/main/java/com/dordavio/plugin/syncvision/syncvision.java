/*
 * Cordova plugin whose execute maps each action string from JavaScript to work on a UdpServer, a
 * UDPClient or a WifiWizard_Jag. DeviceChoice or DeviceScan replies fill DeviceIP, DeviceID,
 * DevicePWD and LocalIP, and the stream, reboot and Wi-Fi setup commands read them.
 * init_udp_server and init_udp_client must run before VideoStreamStart, VideoStreamStop and
 * DeviceScan, which call into those objects without null checks. The Wi-Fi commands depend on
 * init_wifi_manage; if it has not run, some of them return nothing to the callback. A background
 * Handler thread runs device reboots.
 */
package com.dordavio.plugin.syncvision;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.dorvaren.utility.Handler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.gov.ntpc.imc.icare.WifiWizard_Jag;

public class syncvision extends CordovaPlugin{

	/**
	 * Action names that JavaScript passes to execute.
	 */
	private final String init_udp_server = "init_udp_server";
	private final String init_udp_client = "init_udp_client";
	private final String close_udp_server = "close_udp_server";
	private final String close_udp_client = "close_udp_client";
	private final String VideoStreamStart = "VideoStreamStart";
	private final String VideoStreamStop = "VideoStreamStop";
	private final String VideoStreamAlive = "VideoStreamAlive";
	private final String DeviceScan = "DeviceScan";
	private final String DeviceReboot = "DeviceReboot";
	private final String DeviceChoice = "DeviceChoice";
	private final String WiFi_SSID_PWD_Setting = "WiFi_SSID_PWD_Setting";

	private final String init_wifi_manage = "init_wifi_manage";
	private final String wifi_startscan = "wifi_startscan";
	private final String wifi_scan_results = "wifi_scan_results";
	private final String wifi_connect = "wifi_connect";
	private final String get_connect_info = "get_connect_info";
	private Handler mHandler;
	private String DeviceIP = "";
	private String DeviceID = "";
	private String DevicePWD = "" ;
	private String LocalIP;
	private UdpServer udpServer = null;
	UDPClient client = null;
	/**
	 * Static, so each DeviceScan replaces the callback that later broadcast replies go to.
	 */
	private static CallbackContext scanCallback;
	private WifiWizard_Jag wifi_plugin = null;

	private final String TAG = "syncvision";



	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// Gives the plugin its own looper thread; mHandler posts work there, off the thread that
		// calls execute.
		HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName());
        handlerThread.start();
        looper = handlerThread.getLooper();
        mHandler = new Handler(looper);
	}

	Looper looper;

	
	@Override
	public boolean execute(String command, JSONArray args, final CallbackContext callbackContext) throws JSONException {
       	if (command.equals(init_udp_server)) {
			// The listening port is fixed at 5555. A second init closes the earlier server before
			// creating another on the same port.
			if(udpServer != null)
				udpServer.close();
			udpServer =  new UdpServer(5555);

			try{
				// Success is sent once the thread starts; binding happens later inside run and is
				// not part of this result.
				udpServer.start();
				callbackContext.success("success");
				Log.d(TAG, "init_udp_server success");
			}catch (Exception e) {
				e.printStackTrace();
				// Failure is also sent through success, with a "fail : " prefix, so JavaScript
				// must check the text.
				callbackContext.success("fail : " + e.toString());
				Log.d(TAG, "init_udp_server fail " + e.toString());
			}
		} else if (command.equals(init_udp_client)) {
			// Replaces any earlier client.
			client =  new UDPClient(webView);
			callbackContext.success("success");
			Log.d(TAG, "init_udp_client  success");
		}
		else if (command.equals(close_udp_server)) {
			if(udpServer != null)
			{
				// Closing runs on its own thread, on the server taken here, so that a later
				// init_udp_server's server is not the one closed.
				final UdpServer server = udpServer;
				udpServer = null;
				Thread t = new Thread(new Runnable() {
					public void run() {
						server.close();
						// interrupt comes after close, which has already shut the socket that run
						// blocks on.
						server.interrupt();
					}
				});

				t.start();
			}

			callbackContext.success("success");
			Log.d(TAG, "close_udp_server  success");
		}
		else if (command.equals(close_udp_client)) {
			client = null;
			callbackContext.success("success");
			Log.d(TAG, "close_udp_client  success");
		}
		else if (command.equals(DeviceChoice)) {

			// Arguments are IP, ID and local IP, in that order.
			DeviceIP = args.getString(0);
			DeviceID = args.getString(1);
			LocalIP = args.getString(2);
			DevicePWD = "00000000";
			System.out.println("DeviceChoice: IP : " + DeviceIP +" ID:" + DeviceID);
			callbackContext.success("success");
			Log.d(TAG, "DeviceChoice  success");
		}
		else if (command.equals(VideoStreamStart)) {
			// Asks the device to start streaming, then turns play on so the server keeps the
			// incoming packets.
			client.VideoStream(DeviceIP,LocalIP,DeviceID,DevicePWD, true);
			udpServer.setIsPlay(true);
			callbackContext.success("success");
			Log.d(TAG, "VideoStreamStart  success");
		}
		else if (command.equals(VideoStreamStop)) {
			client.VideoStream(DeviceIP,LocalIP,DeviceID,DevicePWD, false);
			udpServer.setIsPlay(false);
			callbackContext.success("success");
			Log.d(TAG, "VideoStreamStop  success");

		}
		else if (command.equals(VideoStreamAlive)) {
			// Accepted but not handled; no callback is sent.
		}

		else if (command.equals(DeviceScan)) {
			// No result is sent now; each broadcast reply sends one later.
			scanCallback = callbackContext;
			JSONObject jsonObjectData = new JSONObject();
			Log.d(TAG, "DeviceScan  Start" );
			client.broadcast_message(new UDPClient.Listener() {

				@Override
				public void BroadcastACK(boolean ack,UDPClient.SV1502Info info ,String localip) {

					try {
						if (ack) {
							// getByAddress takes 4- or 16-byte addresses; any other length throws
							// UnknownHostException, which is logged and sends no result.
							String ip = InetAddress.getByAddress(info.getIP()).getHostAddress();
							LocalIP = localip;
							// ID and MAC bytes are decoded with the platform's default charset.
							String id = new String(info.getId());
							String mac = new String(info.getMac());
							JSONObject jsonObjectData = new JSONObject();
							jsonObjectData.put("IP", ip);
							jsonObjectData.put("ID", id);
							jsonObjectData.put("MAC", mac);
							jsonObjectData.put("localIP", LocalIP);
							Log.d(TAG, ip );
							Log.d(TAG, id );
							Log.d(TAG, mac );
							Log.d(TAG, LocalIP);
							PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObjectData);
							// Keeping the callback lets each reply from every device reach the
							// same JavaScript callback.
							pluginResult.setKeepCallback(true);
							scanCallback.sendPluginResult(pluginResult);
						} else {
							// A negative reply is sent as "nodata", with the callback still kept.
							PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "nodata");
							pluginResult.setKeepCallback(true);
							scanCallback.sendPluginResult(pluginResult);
						}
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
						Log.d(TAG, "UnknownHostException  e1 : " + e1.toString());
					} catch (JSONException e2) {
						e2.printStackTrace();
					}

				}

			});

		}
		else if (command.equals(DeviceReboot)) {
			// With no device chosen the reboot is skipped, but success is still sent.
			if( !DeviceID.equals(""))
			{
				// The reboot runs on the Handler thread from initialize.
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						client.Reboot(DeviceIP,DeviceID);
					}
				});


			}
			callbackContext.success("success");
			Log.d(TAG, "DeviceReboot  success");

		}
		else if (command.equals(init_wifi_manage)){
			if(wifi_plugin == null )
			wifi_plugin = new WifiWizard_Jag(cordova,webView);

			callbackContext.success("success");
			Log.d(TAG, "init_wifi_manage  success");
		}
		else if (command.equals(wifi_startscan)){
			boolean result = false;
			// With no wifi_plugin, result stays false and STARTSCAN_FAILED is sent.
			if(wifi_plugin != null)
				result = wifi_plugin.startScan();

			if(result) {
				callbackContext.success("success");
				Log.d(TAG, "wifi_startscan  success");
			}
			else {
				callbackContext.success("STARTSCAN_FAILED");
				Log.d(TAG, "wifi_startscan  STARTSCAN_FAILED");
			}
		}
		else if (command.equals(wifi_scan_results)){


			if(wifi_plugin != null)
			{
				JSONObject results = wifi_plugin.ScanResults();

				// An empty object means no results; otherwise its "returnList" entry is sent under
				// "list".
				if(results.length()>0)
				{
					JSONObject ret = new JSONObject();
					ret.put("list",results.get("returnList"));
					callbackContext.success(ret);
				}
				else
					callbackContext.success("nodata");

			}

			Log.d(TAG, "wifi_scan_results  success");
		}
		else if (command.equals(wifi_connect)){
			String SSID = args.getString(0);
			// The value "setting_wifi" opens the system Wi-Fi picker and sends no result.
			if(SSID.equals("setting_wifi"))
				ACTION_WIFI_SETTINGS();
			else
			{
				if(wifi_plugin != null)
				{
					String   pwd = args.getString(1);
					callbackContext.success(wifi_plugin.connect(SSID,pwd));
				}
			}
			Log.d(TAG, "wifi_connect  " +SSID);
		}
		else if (command.equals(get_connect_info)){
			if(wifi_plugin != null)
			{
				if(wifi_plugin.getConnectInfo())
					callbackContext.success("success");
				else
					callbackContext.success("false");
			}

			Log.d(TAG, "getConnectInfo  success");
		}
		else if (command.equals(WiFi_SSID_PWD_Setting)){
			String SSID = args.getString(0);
			String pwd = args.getString(1);


			if(client != null)
			{
				// Sends the credentials, then mode 2, then the reboot, in that order, to the
				// chosen device.
				client.WiFi_SSID_PWD_Setting(DeviceIP,DeviceID,DevicePWD,SSID,pwd);

				client.WiFi_Mode(DeviceIP,DeviceID,DevicePWD,2);

				client.Reboot(DeviceIP,DeviceID);
				callbackContext.success("success");
			}

			Log.d(TAG, "WiFi_SSID_PWD_Setting  " +SSID);
		}


	// Every action, known or not, reports handled, so Cordova never returns an invalid-action
	// error.
	return true;

	}
	protected Handler getHandler() {
		return mHandler;
	}

	/**
	 * Opens the system Wi-Fi network picker; SINGLE_TOP reuses the picker if it is already on top.
	 */
	public void ACTION_WIFI_SETTINGS() {
		Intent intent = new Intent();
		intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		cordova.getActivity().startActivity(intent);
	}



}
