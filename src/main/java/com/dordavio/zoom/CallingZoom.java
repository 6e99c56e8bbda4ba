package com.dordavio.zoom;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordavio.CallOrderWS;

import tw.gov.ntpc.imc.icare.R;

/**
 * The calling screen BgService opens for an OpenJoinZoomDialog order: shows the caller's name
 * ("name"); Join answers the order service with yesJoinZoom for "nid" and closes the screen. A
 * CancelJoinZoomDialog order closes it through the "android.intent.action.CallingZoomReciver"
 * broadcast.
 */
public class CallingZoom extends ClosingScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calling_zoom);
        // final so the click handler can capture it; null when the intent carries no nid.
        final String nid = getIntent().getStringExtra("nid");
        ((TextView) findViewById(R.id.calling_name)).setText(getIntent().getStringExtra("name"));
        findViewById(R.id.calling_join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallOrderWS.SendOrder(nid, "yesJoinZoom");
                // One answer per screen; the test expects isFinishing right after the click.
                finish();
            }
        });
        // ClosingScreen unregisters this receiver again in onDestroy.
        closeOn("android.intent.action.CallingZoomReciver");
    }
}
