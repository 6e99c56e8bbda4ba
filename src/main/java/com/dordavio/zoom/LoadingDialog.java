package com.dordavio.zoom;

import android.os.Bundle;

import tw.gov.ntpc.imc.icare.R;

/**
 * Shown by BgService while the meeting is being opened; closes on the
 * "android.intent.action.LoadingReciver" broadcast (BgService.ShowLoadingDialog(0)).
 */
public class LoadingDialog extends ClosingScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_dialog);
        // Without this the dialog has nothing to close it; ClosingScreen unregisters it on
        // destroy.
        closeOn("android.intent.action.LoadingReciver");
    }
}
