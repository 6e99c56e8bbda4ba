// Stands in for the OHQ library's jp.co.dorvaren.ble.enumerate.OHQCompletionReason (outside code): why a scan or a session ended.
package jp.co.dorvaren.ble.enumerate;

public enum OHQCompletionReason {
    Canceled, Disconnected, FailedToConnect, ConnectionTimedOut, PoweredOff
}
