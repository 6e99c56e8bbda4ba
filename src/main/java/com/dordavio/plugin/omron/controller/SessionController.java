/*
 * Starts a device session through the shared manager with the current config bundle and the
 * caller's options. It turns the manager's observer callbacks into the two Listener calls. The
 * options are copied at start, and that copy travels into SessionData, so each result records the
 * options that produced it. cancel goes to the shared manager and takes no address.
 */
package com.dordavio.plugin.omron.controller;

import android.os.Bundle;

import com.dordavio.plugin.omron.model.entity.SessionData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dorvaren.ble.OHQDeviceManager;
import jp.co.dorvaren.ble.enumerate.OHQCompletionReason;
import jp.co.dorvaren.ble.enumerate.OHQConnectionState;
import jp.co.dorvaren.ble.enumerate.OHQMeasurementRecordKey;
import jp.co.dorvaren.ble.enumerate.OHQSessionOptionKey;

/** Runs one session at a time with a device through OHQDeviceManager and hands its result on as SessionData. */
public class SessionController {
    public interface Listener {
        void onConnectionStateChanged(OHQConnectionState connectionState);

        void onSessionComplete(SessionData sessionData);
    }

    private final Listener mListener;
    private final OHQDeviceManager.DebugMonitor mDebugMonitor;
    /**
     * Starts as an empty Bundle, so a session started before setConfig gets no config entries.
     */
    private Bundle mConfig = new Bundle();

    public SessionController(Listener listener, OHQDeviceManager.DebugMonitor debugMonitor) {
        mListener = listener;
        mDebugMonitor = debugMonitor;
    }

    /** Keys are CBConfig.Key names; used by the sessions started after this. */
    public void setConfig(Bundle config) {
        // The bundle is kept by reference, not copied, so later changes the caller makes to it are
        // seen by later sessions.
        mConfig = config;
    }

    public void startSession(String address, Map<OHQSessionOptionKey, Object> option) {
        // Copying lets the caller reuse or change its map after the call without changing the
        // option stored in SessionData.
        final Map<OHQSessionOptionKey, Object> sessionOption = new HashMap<>(option);
        OHQDeviceManager.sharedInstance().startSession(address, mConfig, sessionOption, new OHQDeviceManager.SessionObserver() {
            @Override
            public void onConnectionStateChanged(OHQConnectionState connectionState) {
                mListener.onConnectionStateChanged(connectionState);
            }

            @Override
            public void onSessionComplete(OHQCompletionReason completionReason, String modelName, Integer batteryLevel,
                                          String currentTime, List<Map<OHQMeasurementRecordKey, Object>> measurementRecords) {
                // Every value is passed on as received; SessionData does no conversion or
                // checking.
                mListener.onSessionComplete(new SessionData(completionReason, modelName, batteryLevel, currentTime, sessionOption, measurementRecords));
            }
        }, mDebugMonitor);
    }

    public void cancel() {
        OHQDeviceManager.sharedInstance().cancelSession();
    }
}
