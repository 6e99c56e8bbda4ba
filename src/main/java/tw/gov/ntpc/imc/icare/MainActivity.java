/*
 * Cordova's entry activity: after the base setup it loads the configured start page into the web
 * view.
 */
package tw.gov.ntpc.imc.icare;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
