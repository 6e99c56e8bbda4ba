// Stands in for the OHQ library's jp.co.dorvaren.ble.enumerate.OHQDeviceCategory (outside code): the kind of device, from the service it advertises.
package jp.co.dorvaren.ble.enumerate;

public enum OHQDeviceCategory {
    Unknown, BloodPressureMonitor, WeightScale, BodyCompositionMonitor
}
