// Stands in for the OHQ library's jp.co.dorvaren.ble.enumerate.OHQSessionOptionKey (outside code): options of a session.
package jp.co.dorvaren.ble.enumerate;

public enum OHQSessionOptionKey {
    ReadMeasurementRecordsKey, ConnectionWaitTimeKey, UserDataKey, DatabaseChangeIncrementValueKey
}
