// Stands in for the OHQ library's jp.co.dorvaren.androidcorebluetooth.AndroidPeripheral (outside code): only
// the peripheral states it reports to OHQDeviceManager.DebugMonitor.
package jp.co.dorvaren.androidcorebluetooth;

public class AndroidPeripheral {
    public enum GattConnectionState {
        Connected, Disconnected
    }

    public enum AclConnectionState {
        Connected, Disconnected
    }

    /** Android's BluetoothDevice.BOND_NONE, BOND_BONDING, BOND_BONDED, in that order. */
    public enum BondState {
        None, Bonding, Bonded
    }
}
