// Stands in for the OHQ library's jp.co.dorvaren.ble.enumerate.OHQDeviceInfoKey (outside code): what a scan tells of a device.
package jp.co.dorvaren.ble.enumerate;

public enum OHQDeviceInfoKey {
    AddressKey, LocalNameKey, CompleteLocalNameKey, ModelNameKey, EachUserDataKey, RSSIKey, CategoryKey
}
