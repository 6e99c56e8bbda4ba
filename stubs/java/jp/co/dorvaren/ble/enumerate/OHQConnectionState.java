// Stands in for the OHQ library's jp.co.dorvaren.ble.enumerate.OHQConnectionState (outside code): the session's connection state.
package jp.co.dorvaren.ble.enumerate;

public enum OHQConnectionState {
    Disconnected, Connecting, Connected, Disconnecting
}
