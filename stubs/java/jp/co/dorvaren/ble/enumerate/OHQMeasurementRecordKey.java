// Stands in for the OHQ library's jp.co.dorvaren.ble.enumerate.OHQMeasurementRecordKey (outside code): keys of one blood-pressure record (the names reach the page as JSON keys).
package jp.co.dorvaren.ble.enumerate;

public enum OHQMeasurementRecordKey {
    SystolicKey, DiastolicKey, MeanArterialPressureKey, PulseRateKey, TimeStampKey, BloodPressureMeasurementStatusKey
}
