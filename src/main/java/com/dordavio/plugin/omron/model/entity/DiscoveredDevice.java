/*
 * Wraps the manager's device-info map and reads typed fields from it by key, with casts.
 */
package com.dordavio.plugin.omron.model.entity;

import java.util.Map;

import jp.co.dorvaren.ble.enumerate.OHQDeviceCategory;
import jp.co.dorvaren.ble.enumerate.OHQDeviceInfoKey;

/** One device a scan reported, from OHQDeviceManager's device info. */
public class DiscoveredDevice {
    /**
     * Held by reference, so each getter reads the map's current contents.
     */
    private final Map<OHQDeviceInfoKey, Object> mDeviceInfo;

    public DiscoveredDevice(Map<OHQDeviceInfoKey, Object> deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    public String getAddress() {
        // ScanController uses this as its map key, so two reports with the same address replace
        // one another.
        return (String) mDeviceInfo.get(OHQDeviceInfoKey.AddressKey);
    }

    public String getCompleteLocalName() {
        return (String) mDeviceInfo.get(OHQDeviceInfoKey.CompleteLocalNameKey);
    }

    public String getLocalName() {
        return (String) mDeviceInfo.get(OHQDeviceInfoKey.LocalNameKey);
    }

    public String getModelName() {
        return (String) mDeviceInfo.get(OHQDeviceInfoKey.ModelNameKey);
    }

    /** User index (from 1) to the number of records the device keeps for that user. */
    @SuppressWarnings("unchecked")
    public Map<Integer, Integer> getEachUserData() {
        // The cast is unchecked: a map holding other types fails only when its entries are read.
        return (Map<Integer, Integer>) mDeviceInfo.get(OHQDeviceInfoKey.EachUserDataKey);
    }

    public int getRssi() {
        // Unboxing to int throws NullPointerException when the map has no RSSI entry. The String
        // getters instead return null for a missing key.
        return (Integer) mDeviceInfo.get(OHQDeviceInfoKey.RSSIKey);
    }

    public OHQDeviceCategory getDeviceCategory() {
        return (OHQDeviceCategory) mDeviceInfo.get(OHQDeviceInfoKey.CategoryKey);
    }
}
