// Stands in for the OHQ library's jp.co.dorvaren.ble.enumerate.OHQDetailedState (outside code): the session's steps, in order, for the DebugMonitor.
package jp.co.dorvaren.ble.enumerate;

public enum OHQDetailedState {
    GattConnecting, ServiceDiscovering, ReadingInformation, Pairing, ReceivingRecords, Disconnected
}
