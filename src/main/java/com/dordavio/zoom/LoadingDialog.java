package com.dordavio.zoom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import tw.gov.ntpc.imc.icare.R;

/**
 * Shown by BgService while the meeting is being opened; closes on the
 * "android.intent.action.LoadingReciver" broadcast (BgService.ShowLoadingDialog(0)).
 */
public class LoadingDialog extends Activity {

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_dialog);
        registerReceiver(closeReceiver, new IntentFilter("android.intent.action.LoadingReciver"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }
}
