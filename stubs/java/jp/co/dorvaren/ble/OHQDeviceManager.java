/*
 * Stands in for the OHQ library's jp.co.dorvaren.ble.OHQDeviceManager (outside code). It does the real work with
 * Android's BLE API: scans for monitors and runs a session with one monitor over the public Bluetooth Blood
 * Pressure Profile (connect, discover, read, bond with the PIN of the config, collect the indicated records).
 * All of its work and every callback runs on the looper of the Context given to init.
 *
 * Advertisement (this library's own layout; AD structures [length][type][data] of the Bluetooth Core
 * Specification Supplement, Part A):
 *   0x01 Flags
 *   0x03 Complete List of 16-bit Service UUIDs: 0x1810 Blood Pressure, 0x181D Weight Scale or
 *        0x181B Body Composition gives the device category (none of them: Unknown)
 *   0x09 Complete Local Name (UTF-8); the local name is the complete or the shortened (0x08) one
 *   0xFF Manufacturer Specific Data: company identifier 0xFFFF (uint16 LE), number of users N (uint8),
 *        N x number of records stored for user 1..N (uint8), model name (UTF-8, the rest)
 * GATT (Bluetooth SIG services and characteristics; multi-byte fields little endian):
 *   0x180A Device Information / 0x2A24 Model Number String: UTF-8 (read)
 *   0x180F Battery / 0x2A19 Battery Level: uint8 percent (read)
 *   0x1805 Current Time / 0x2A2B Current Time: date time (year uint16, month, day, hours, minutes, seconds:
 *        uint8 each), day of week, fractions256, adjust reason (read)
 *   0x1810 Blood Pressure / 0x2A35 Blood Pressure Measurement (indicate; CCCD 0x2902 written 0x02 0x00; the
 *        monitor answers that write with Insufficient Authentication until it is bonded): flags uint8 (bit 0
 *        kPa, bit 1 time stamp, bit 2 pulse rate, bit 3 user id, bit 4 measurement status present), systolic,
 *        diastolic, mean arterial pressure (SFLOAT each), [time stamp: date time], [pulse rate SFLOAT],
 *        [user id uint8], [measurement status uint16]. SFLOAT: uint16, exponent in the high 4 bits and mantissa
 *        in the low 12 bits, both signed; value = mantissa * 10^exponent.
 *   The monitor indicates its stored records one after the other and then ends the connection.
 */
package jp.co.dorvaren.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.co.dorvaren.androidcorebluetooth.AndroidPeripheral;
import jp.co.dorvaren.androidcorebluetooth.CBConfig;
import jp.co.dorvaren.ble.enumerate.OHQCompletionReason;
import jp.co.dorvaren.ble.enumerate.OHQConnectionState;
import jp.co.dorvaren.ble.enumerate.OHQDetailedState;
import jp.co.dorvaren.ble.enumerate.OHQDeviceCategory;
import jp.co.dorvaren.ble.enumerate.OHQDeviceInfoKey;
import jp.co.dorvaren.ble.enumerate.OHQMeasurementRecordKey;
import jp.co.dorvaren.ble.enumerate.OHQSessionOptionKey;
import jp.co.dorvaren.utility.Handler;

public class OHQDeviceManager {
    public interface DebugMonitor {
        void onDetailedStateChanged(OHQDetailedState detailedState);

        void onPairingRequest();

        void onGattConnectionStateChanged(AndroidPeripheral.GattConnectionState state);

        void onAclConnectionStateChanged(AndroidPeripheral.AclConnectionState state);

        void onBondStateChanged(AndroidPeripheral.BondState bondState);
    }

    public interface ScanObserver {
        void onDiscoveredDevice(Map<OHQDeviceInfoKey, Object> deviceInfo);
    }

    public interface CompletionBlock {
        void onCompletion(OHQCompletionReason completionReason);
    }

    public interface SessionObserver {
        void onConnectionStateChanged(OHQConnectionState connectionState);

        /** modelName, batteryLevel and currentTime are null when they were not read. */
        void onSessionComplete(OHQCompletionReason completionReason, String modelName, Integer batteryLevel,
                               String currentTime, List<Map<OHQMeasurementRecordKey, Object>> measurementRecords);
    }

    private static final UUID BLOOD_PRESSURE_SERVICE = uuid16(0x1810);
    private static final UUID WEIGHT_SCALE_SERVICE = uuid16(0x181D);
    private static final UUID BODY_COMPOSITION_SERVICE = uuid16(0x181B);
    private static final UUID MODEL_NUMBER = uuid16(0x2A24);
    private static final UUID BATTERY_LEVEL = uuid16(0x2A19);
    private static final UUID CURRENT_TIME = uuid16(0x2A2B);
    private static final UUID BLOOD_PRESSURE_MEASUREMENT = uuid16(0x2A35);
    private static final UUID CCCD = uuid16(0x2902);
    private static final int COMPANY_ID = 0xFFFF;

    private static OHQDeviceManager sInstance;
    private final Context mContext;
    private final Handler mHandler;
    private ScanCallback mScanCallback;
    private CompletionBlock mScanCompletion;
    private Session mSession;

    private OHQDeviceManager(Context context) {
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
    }

    public static OHQDeviceManager init(Context context) {
        sInstance = new OHQDeviceManager(context);
        return sInstance;
    }

    public static OHQDeviceManager sharedInstance() {
        return sInstance;
    }

    /** Reports every advertisement of a device of the given categories (all devices when the list is empty). */
    public void scanForDevicesWithCategories(final List<OHQDeviceCategory> categories, final ScanObserver observer, CompletionBlock completion) {
        stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            completion.onCompletion(OHQCompletionReason.PoweredOff);
            return;
        }
        mScanCompletion = completion;
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                mHandler.post(() -> {
                    Map<OHQDeviceInfoKey, Object> info = deviceInfo(result);
                    if (mScanCallback == this && info != null && (categories.isEmpty() || categories.contains(info.get(OHQDeviceInfoKey.CategoryKey)))) {
                        observer.onDiscoveredDevice(info);
                    }
                });
            }
        };
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
    }

    public void stopScan() {
        if (mScanCallback == null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(mScanCallback);
        }
        mScanCallback = null;
        mScanCompletion.onCompletion(OHQCompletionReason.Canceled);
    }

    /**
     * Connects to the device, reads its model, battery level and time, bonds with the PIN of config (keys
     * CBConfig.Key names) when the device asks, and collects its records until it disconnects. A session
     * still running is canceled first. The connection must come up within ConnectionWaitTimeKey ms.
     */
    public void startSession(final String address, final Bundle config, final Map<OHQSessionOptionKey, Object> options,
                             final SessionObserver observer, final DebugMonitor monitor) {
        mHandler.post(() -> {
            if (mSession != null) {
                mSession.finish(OHQCompletionReason.Canceled);
            }
            mSession = new Session(address, config, options, observer, monitor);
            mSession.start();
        });
    }

    public void cancelSession() {
        mHandler.post(() -> {
            if (mSession != null) {
                mSession.finish(OHQCompletionReason.Canceled);
            }
        });
    }

    private final class Session extends BluetoothGattCallback {
        private final String mAddress;
        private final Bundle mConfig;
        private final Map<OHQSessionOptionKey, Object> mOptions;
        private final SessionObserver mObserver;
        private final DebugMonitor mMonitor;
        private final LinkedList<UUID> mReads = new LinkedList<>(Arrays.asList(MODEL_NUMBER, BATTERY_LEVEL, CURRENT_TIME));
        private final List<Map<OHQMeasurementRecordKey, Object>> mRecords = new ArrayList<>();
        private final Runnable mTimeout = () -> finish(OHQCompletionReason.ConnectionTimedOut);
        private String mModelName;
        private Integer mBatteryLevel;
        private String mCurrentTime;
        private BluetoothGatt mGatt;
        private boolean mConnected;
        private boolean mPairing;

        private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (mSession != Session.this || device == null || !mAddress.equalsIgnoreCase(device.getAddress())) {
                    return;
                }
                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                    mMonitor.onPairingRequest();
                    if (mConfig.getBoolean(CBConfig.Key.AutoPairingEnabled.name()) && mConfig.getBoolean(CBConfig.Key.AutoEnterThePinCodeEnabled.name())) {
                        device.setPin(mConfig.getString(CBConfig.Key.PinCode.name(), "").getBytes(StandardCharsets.UTF_8));
                    }
                    return;
                }
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                OHQLog.d(mAddress + " bond state " + state);
                mMonitor.onBondStateChanged(AndroidPeripheral.BondState.values()[state - BluetoothDevice.BOND_NONE]);
                if (state == BluetoothDevice.BOND_BONDED && mPairing) {
                    mPairing = false;
                    next();
                }
            }
        };

        Session(String address, Bundle config, Map<OHQSessionOptionKey, Object> options, SessionObserver observer, DebugMonitor monitor) {
            mAddress = address;
            mConfig = config;
            mOptions = options;
            mObserver = observer;
            mMonitor = monitor;
        }

        void start() {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            mContext.registerReceiver(mBondReceiver, filter);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mAddress)) {
                finish(OHQCompletionReason.FailedToConnect);
                return;
            }
            mObserver.onConnectionStateChanged(OHQConnectionState.Connecting);
            mMonitor.onDetailedStateChanged(OHQDetailedState.GattConnecting);
            Object waitTime = mOptions.get(OHQSessionOptionKey.ConnectionWaitTimeKey);
            if (waitTime instanceof Number) {
                mHandler.postDelayed(mTimeout, ((Number) waitTime).longValue());
            }
            mGatt = adapter.getRemoteDevice(mAddress).connectGatt(mContext, false, this);
        }

        void finish(OHQCompletionReason reason) {
            if (mSession != this) {
                return;
            }
            mSession = null;
            OHQLog.i(mAddress + " " + reason + ", " + mRecords.size() + " records");
            mHandler.removeCallbacks(mTimeout);
            mContext.unregisterReceiver(mBondReceiver);
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
            }
            mObserver.onConnectionStateChanged(OHQConnectionState.Disconnected);
            mMonitor.onDetailedStateChanged(OHQDetailedState.Disconnected);
            mObserver.onSessionComplete(reason, mModelName, mBatteryLevel, mCurrentTime, mRecords);
        }

        /** Reads the next information characteristic the device has; after the last one enables the record indications. */
        private void next() {
            while (!mReads.isEmpty()) {
                BluetoothGattCharacteristic characteristic = characteristic(mReads.poll());
                if (characteristic != null && mGatt.readCharacteristic(characteristic)) {
                    return;
                }
            }
            BluetoothGattCharacteristic measurement = characteristic(BLOOD_PRESSURE_MEASUREMENT);
            if (!Boolean.TRUE.equals(mOptions.get(OHQSessionOptionKey.ReadMeasurementRecordsKey)) || measurement == null) {
                mGatt.disconnect();
                return;
            }
            mGatt.setCharacteristicNotification(measurement, true);
            BluetoothGattDescriptor cccd = measurement.getDescriptor(CCCD);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            mGatt.writeDescriptor(cccd);
        }

        private BluetoothGattCharacteristic characteristic(UUID uuid) {
            for (BluetoothGattService service : mGatt.getServices()) {
                if (service.getCharacteristic(uuid) != null) {
                    return service.getCharacteristic(uuid);
                }
            }
            return null;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(() -> {
                if (mSession != this) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.removeCallbacks(mTimeout);
                    mConnected = true;
                    mMonitor.onGattConnectionStateChanged(AndroidPeripheral.GattConnectionState.Connected);
                    mObserver.onConnectionStateChanged(OHQConnectionState.Connected);
                    mMonitor.onDetailedStateChanged(OHQDetailedState.ServiceDiscovering);
                    mGatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mMonitor.onGattConnectionStateChanged(AndroidPeripheral.GattConnectionState.Disconnected);
                    finish(mConnected ? OHQCompletionReason.Disconnected : OHQCompletionReason.FailedToConnect);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> {
                if (mSession == this) {
                    mMonitor.onDetailedStateChanged(OHQDetailedState.ReadingInformation);
                    next();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            UUID uuid = characteristic.getUuid();
            final Object value = status != BluetoothGatt.GATT_SUCCESS ? null
                    : MODEL_NUMBER.equals(uuid) ? characteristic.getStringValue(0)
                    : BATTERY_LEVEL.equals(uuid) ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                    : dateTime(characteristic, 0);
            mHandler.post(() -> {
                if (mSession != this) {
                    return;
                }
                if (MODEL_NUMBER.equals(uuid)) {
                    mModelName = (String) value;
                } else if (BATTERY_LEVEL.equals(uuid)) {
                    mBatteryLevel = (Integer) value;
                } else {
                    mCurrentTime = (String) value;
                }
                next();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(() -> {
                if (mSession != this) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mMonitor.onDetailedStateChanged(OHQDetailedState.ReceivingRecords);
                } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
                    // written again once the bond is made
                    mPairing = true;
                    mMonitor.onDetailedStateChanged(OHQDetailedState.Pairing);
                } else {
                    mGatt.disconnect();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!BLOOD_PRESSURE_MEASUREMENT.equals(characteristic.getUuid())) {
                return;
            }
            final Map<OHQMeasurementRecordKey, Object> record = record(characteristic);
            mHandler.post(() -> {
                if (mSession == this) {
                    mRecords.add(record);
                }
            });
        }
    }

    private static Map<OHQMeasurementRecordKey, Object> record(BluetoothGattCharacteristic c) {
        Map<OHQMeasurementRecordKey, Object> record = new HashMap<>();
        int flags = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        record.put(OHQMeasurementRecordKey.SystolicKey, c.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 1));
        record.put(OHQMeasurementRecordKey.DiastolicKey, c.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3));
        record.put(OHQMeasurementRecordKey.MeanArterialPressureKey, c.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 5));
        int offset = 7;
        if ((flags & 0x02) != 0) {
            record.put(OHQMeasurementRecordKey.TimeStampKey, dateTime(c, offset));
            offset += 7;
        }
        if ((flags & 0x04) != 0) {
            record.put(OHQMeasurementRecordKey.PulseRateKey, c.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset));
            offset += 2;
        }
        if ((flags & 0x08) != 0) {
            offset += 1;
        }
        if ((flags & 0x10) != 0) {
            record.put(OHQMeasurementRecordKey.BloodPressureMeasurementStatusKey, c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset));
        }
        return record;
    }

    /** "yyyy-MM-dd HH:mm:ss" from a date time field. */
    private static String dateTime(BluetoothGattCharacteristic c, int offset) {
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset),
                c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 2), c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 3),
                c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 4), c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 5),
                c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 6));
    }

    private static Map<OHQDeviceInfoKey, Object> deviceInfo(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            return null;
        }
        Map<OHQDeviceInfoKey, Object> info = new HashMap<>();
        info.put(OHQDeviceInfoKey.AddressKey, result.getDevice().getAddress());
        info.put(OHQDeviceInfoKey.RSSIKey, result.getRssi());
        info.put(OHQDeviceInfoKey.LocalNameKey, scanRecord.getDeviceName());
        List<ParcelUuid> uuids = scanRecord.getServiceUuids() == null ? new ArrayList<>() : scanRecord.getServiceUuids();
        OHQDeviceCategory category = uuids.contains(new ParcelUuid(BLOOD_PRESSURE_SERVICE)) ? OHQDeviceCategory.BloodPressureMonitor
                : uuids.contains(new ParcelUuid(WEIGHT_SCALE_SERVICE)) ? OHQDeviceCategory.WeightScale
                : uuids.contains(new ParcelUuid(BODY_COMPOSITION_SERVICE)) ? OHQDeviceCategory.BodyCompositionMonitor : OHQDeviceCategory.Unknown;
        info.put(OHQDeviceInfoKey.CategoryKey, category);
        byte[] bytes = scanRecord.getBytes();
        for (int i = 0; i + 1 < bytes.length && bytes[i] != 0; i += (bytes[i] & 0xFF) + 1) {
            if (bytes[i + 1] == 0x09 && i + 1 + (bytes[i] & 0xFF) <= bytes.length) {
                info.put(OHQDeviceInfoKey.CompleteLocalNameKey, new String(bytes, i + 2, (bytes[i] & 0xFF) - 1, StandardCharsets.UTF_8));
            }
        }
        byte[] data = scanRecord.getManufacturerSpecificData(COMPANY_ID);
        if (data != null && data.length > 0 && data.length >= 1 + (data[0] & 0xFF)) {
            int users = data[0] & 0xFF;
            Map<Integer, Integer> eachUserData = new HashMap<>();
            for (int user = 1; user <= users; user++) {
                eachUserData.put(user, data[user] & 0xFF);
            }
            info.put(OHQDeviceInfoKey.EachUserDataKey, eachUserData);
            info.put(OHQDeviceInfoKey.ModelNameKey, new String(data, 1 + users, data.length - 1 - users, StandardCharsets.UTF_8));
        }
        return info;
    }

    private static UUID uuid16(int uuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid));
    }
}
