/*
 * Declares only a callback for Bluetooth turning on or off; it holds no state.
 */
package com.dordavio.plugin.omron.controller;

public class BluetoothPowerController {
    public interface Listener {
        void onBluetoothStateChanged(boolean enabled);
    }
}
