// Stands in for the OHQ library's jp.co.dorvaren.androidcorebluetooth.CBConfig (outside code): the names of
// the session's Bluetooth settings, the keys of the Bundle given to OHQDeviceManager.
package jp.co.dorvaren.androidcorebluetooth;

public class CBConfig {
    public enum Key {
        PinCode, AssistPairingDialogEnabled, AutoPairingEnabled, AutoEnterThePinCodeEnabled
    }
}
