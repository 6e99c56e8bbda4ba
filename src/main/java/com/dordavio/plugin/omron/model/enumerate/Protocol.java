/*
 * Names two protocols: the Bluetooth standard one and an extension.
 */
package com.dordavio.plugin.omron.model.enumerate;

public enum Protocol {
    BluetoothStandard, OmronExtension
}
