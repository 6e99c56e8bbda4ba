package tw.gov.ntpc.imc.icare;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Wi-Fi scans and connections through WifiManager, for the kiosk's network watch and SyncVision's WIFIPlugin. */
public class WifiWizard_Jag {
    private final WifiManager wifiManager;

    public WifiWizard_Jag(CordovaInterface cordova, CordovaWebView webView) {
        // Application context, so the manager does not hold on to the activity.
        wifiManager = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean startScan() {
        // Only requests a scan; results are read later through ScanResults. False means the
        // request was refused.
        return wifiManager.startScan();
    }

    /** {"returnList": [{SSID, BSSID, level, frequency, capabilities}, ...]}, or {} when the scan found nothing. */
    public JSONObject ScanResults() throws JSONException {
        JSONObject ret = new JSONObject();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        // Callers get no returnList key at all here, not an empty array.
        if (scanResults == null || scanResults.isEmpty()) return ret;

        JSONArray returnList = new JSONArray();
        for (ScanResult scan : scanResults) {
            JSONObject lvl = new JSONObject();
            lvl.put("SSID", scan.SSID);
            lvl.put("BSSID", scan.BSSID);
            lvl.put("level", scan.level);
            lvl.put("frequency", scan.frequency);
            lvl.put("capabilities", scan.capabilities);
            returnList.put(lvl);
        }
        ret.put("returnList", returnList);
        return ret;
    }

    /** Adds the WPA network and enables it: "success", or "fail" when WifiManager refuses. */
    public String connect(String SSID, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration wants SSID and key in double quotes, so home becomes "home".
        config.SSID = "\"" + SSID + "\"";
        config.preSharedKey = "\"" + password + "\"";
        int netId = wifiManager.addNetwork(config);
        // addNetwork returns -1 on failure, so enableNetwork runs only for a valid id. true also
        // disables the other configured networks.
        return netId != -1 && wifiManager.enableNetwork(netId, true) ? "success" : "fail";
    }

    /** Whether Wi-Fi is connected to a network. */
    public boolean getConnectInfo() {
        return wifiManager.getConnectionInfo().getNetworkId() != -1;
    }
}
