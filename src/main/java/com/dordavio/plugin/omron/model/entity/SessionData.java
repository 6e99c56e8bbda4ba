/*
 * Immutable holder that SessionController builds from one finished session. It keeps the
 * completion reason, model name, battery level, device time string, the options used and the
 * measurement records. Every getter returns the stored reference, and the last two getters return
 * constants.
 */
package com.dordavio.plugin.omron.model.entity;

import java.util.List;
import java.util.Map;

import jp.co.dorvaren.ble.enumerate.OHQCompletionReason;
import jp.co.dorvaren.ble.enumerate.OHQMeasurementRecordKey;
import jp.co.dorvaren.ble.enumerate.OHQSessionOptionKey;

/** What one session gave. The Blood Pressure Profile sessions carry no user index or database change increment, so those stay null. */
public class SessionData {
    private final OHQCompletionReason mCompletionReason;
    private final String mModelName;
    /**
     * Boxed, so a session that reports no battery level can leave it null.
     */
    private final Integer mBatteryLevel;
    private final String mCurrentTime;
    /**
     * The option map the session was started with. It is copied once in SessionController, so a
     * result can be matched to its request.
     */
    private final Map<OHQSessionOptionKey, Object> mOption;
    private final List<Map<OHQMeasurementRecordKey, Object>> mMeasurementRecords;

    public SessionData(OHQCompletionReason completionReason, String modelName, Integer batteryLevel, String currentTime,
                       Map<OHQSessionOptionKey, Object> option, List<Map<OHQMeasurementRecordKey, Object>> measurementRecords) {
        mCompletionReason = completionReason;
        mModelName = modelName;
        mBatteryLevel = batteryLevel;
        mCurrentTime = currentTime;
        mOption = option;
        // The list and maps are stored by reference, so a caller that changes them also changes
        // what this object returns.
        mMeasurementRecords = measurementRecords;
    }

    public OHQCompletionReason getCompletionReason() {
        return mCompletionReason;
    }

    public String getModelName() {
        return mModelName;
    }

    public Integer getBatteryLevel() {
        return mBatteryLevel;
    }

    public String getCurrentTime() {
        return mCurrentTime;
    }

    public Map<OHQSessionOptionKey, Object> getOption() {
        return mOption;
    }

    /** Oldest first. */
    public List<Map<OHQMeasurementRecordKey, Object>> getMeasurementRecords() {
        return mMeasurementRecords;
    }

    public Integer getUserIndex() {
        return null;
    }

    public Long getDatabaseChangeIncrement() {
        return null;
    }
}
