/*
 * Gathers scan reports from the shared device manager into a map keyed by address and sends the
 * whole collection to a single listener after every report. startScan empties the map first, so
 * each scan starts with an empty list. The category filter is read only when startScan runs, so a
 * change made during a scan takes effect on the next start.
 */
package com.dordavio.plugin.omron.controller;

import com.dordavio.plugin.omron.model.entity.DiscoveredDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.dorvaren.ble.OHQDeviceManager;
import jp.co.dorvaren.ble.enumerate.OHQCompletionReason;
import jp.co.dorvaren.ble.enumerate.OHQDeviceCategory;

/** Scans through OHQDeviceManager; each report lists the devices seen so far, the one just heard last. */
public class ScanController {
    public interface Listener {
        void onScan(List<DiscoveredDevice> discoveredDevices);

        void onScanCompletion(OHQCompletionReason completionReason);
    }

    private final Listener mListener;
    /**
     * Insertion-ordered, so the remove-then-put in startScan moves a device that is heard again to
     * the end.
     */
    private final Map<String, DiscoveredDevice> mDiscoveredDevices = new LinkedHashMap<>();
    private OHQDeviceCategory mFilteringDeviceCategory = OHQDeviceCategory.Unknown;

    public ScanController(Listener listener) {
        mListener = listener;
    }

    /** Unknown scans for every category. */
    public void setFilteringDeviceCategory(OHQDeviceCategory category) {
        mFilteringDeviceCategory = category;
    }

    public void startScan() {
        mDiscoveredDevices.clear();
        List<OHQDeviceCategory> categories = new ArrayList<>();
        // Unknown is never passed to the manager; it gets an empty list instead.
        if (mFilteringDeviceCategory != OHQDeviceCategory.Unknown) {
            categories.add(mFilteringDeviceCategory);
        }
        // The completion reason goes to the listener unchanged, through a method reference.
        OHQDeviceManager.sharedInstance().scanForDevicesWithCategories(categories, deviceInfo -> {
            DiscoveredDevice device = new DiscoveredDevice(deviceInfo);
            // Removing first matters: a put on an existing key of a LinkedHashMap keeps the
            // entry's old position.
            mDiscoveredDevices.remove(device.getAddress());
            mDiscoveredDevices.put(device.getAddress(), device);
            // A new list is built for each report, so later reports do not change a list the
            // listener already holds.
            mListener.onScan(new ArrayList<>(mDiscoveredDevices.values()));
        }, mListener::onScanCompletion);
    }

    public void stopScan() {
        OHQDeviceManager.sharedInstance().stopScan();
    }
}
