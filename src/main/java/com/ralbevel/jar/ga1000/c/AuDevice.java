/*
 * Base for a Bluetooth LE device wrapper: subclasses supply the GATT callback and connection
 * logic, while this class holds the device, GATT handles, connection state and the one command
 * task allowed to run at a time. The constructor records the device and creates a Handler on the
 * calling thread. Once mBluetoothGatt is set, initCharacteristics looks up the service, enables
 * notifications locally and reports whether a write characteristic exists. xorChecksum computes a
 * checksum over every byte of a command except the last.
 */
package com.ralbevel.jar.ga1000.c;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.ralbevel.jar.ga1000.others.CommonValues;

import java.util.UUID;

public abstract class AuDevice {
    public static UUID UUID_SERVICE;
    public static UUID UUID_CHARACTERISTIC_NOTIFY;
    public static UUID UUID_CHARACTERISTIC_WRITE;
    public static String AU_SERVICE_UUID = "0000ff00-0000-1000-8000-00805f9b34fb";
    public static String AU_CHARACTERISTIC_NOTIFY_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";
    public static String AU_CHARACTERISTIC_WRITE_UUID = "0000ff01-0000-1000-8000-00805f9b34fb";
    static {
        UUID_SERVICE = UUID.fromString(AU_SERVICE_UUID);
        UUID_CHARACTERISTIC_NOTIFY = UUID.fromString(AU_CHARACTERISTIC_NOTIFY_UUID);
        UUID_CHARACTERISTIC_WRITE = UUID.fromString(AU_CHARACTERISTIC_WRITE_UUID);
    }

    public static String TAG = "AUDevice";
    public static final String ACTION_DISPLAY_MSG =
            "ga1000.ACTION_DISPLAY_MSG";
    public final static String EXTRA_MSG =
            "ga1000.EXTRA_MSG";
    public final static String EXTRA_TIME =
            "ga1000.EXTRA_TIME";
    public final static String EXTRA_DATA =
            "ga1000.EXTRA_DATA";

    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;
    /**
     * Holds one of the STATE_ values and starts at STATE_DISCONNECTED.
     */
    protected int mConnectionState;
    protected BluetoothGatt mBluetoothGatt;
    protected BluetoothGattService mGattService;
    protected BluetoothGattCharacteristic mNotifyCharacteristic;
    protected BluetoothGattCharacteristic mWriteCharacteristic;
    protected BluetoothDevice mDevice;

    protected BluetoothGattCallback mGattCallback;

    protected AsyncTask mCmdTask;

    protected Handler mHandler;

    protected CommonValues.SM_TYPE smType;

    private Context mContext;

    protected AuDevice(Context context, BluetoothDevice device) {
        mConnectionState = STATE_DISCONNECTED;
        mContext = context;
        mDevice = device;
        mHandler = new Handler();
    }

    /**
     * For {0x01, 0x02, 0x04, 0x7F} the result is 0x01 ^ 0x02 ^ 0x04 = 0x07. A one-byte array
     * returns that byte, and an empty array throws at cmd[0].
     */
    byte xorChecksum(byte[] cmd) {
        byte checksum = cmd[0];
        //计算xor，不计算最后一个帧尾
        for(int i = 1; i < cmd.length - 1; i++) {
            checksum ^= cmd[i];
        }
        return checksum;
    }

    /**
     * Cancels any running task with interruption, spins until it reports cancelled, then drops the
     * reference so a later runCommandTask starts with no task held.
     */
    protected void stopCommandTask() {
        if (mCmdTask != null) {
            mCmdTask.cancel(true);
            while(!mCmdTask.isCancelled()) {}
            mCmdTask = null;
        }
    }

    protected void runCommandTask(AsyncTask task) {
        if (mCmdTask != null) {
            mCmdTask.cancel(true);
            while(!mCmdTask.isCancelled()) {}
            mCmdTask = null;
        }
        // Only one task is kept, and an AsyncTask can be executed only once, so each call needs a
        // new task object.
        mCmdTask = task;
        mCmdTask.execute();
    }

    public String getMacAddress() {
        if (mDevice != null) {
            return mDevice.getAddress();
        }
        return "";
    }

    protected boolean initCharacteristics() {
        // Requires mBluetoothGatt to be set. Returns true only when the service exists and has the
        // write characteristic, whether or not the notify characteristic was found.
        mGattService = mBluetoothGatt.getService(UUID_SERVICE);
        if (null != mGattService) {
            mNotifyCharacteristic =
                    mGattService.getCharacteristic(UUID_CHARACTERISTIC_NOTIFY);
            if (null != mNotifyCharacteristic) {
                Log.i(TAG, "Notify Characteristic found!");
                // This call only enables local delivery of notifications to the callback.
                mBluetoothGatt.setCharacteristicNotification(
                        mNotifyCharacteristic, true);
            }
            mWriteCharacteristic =
                    mGattService.getCharacteristic(UUID_CHARACTERISTIC_WRITE);
            if (null != mWriteCharacteristic) {
                Log.i(TAG, "Write Characteristic found!");
                return true;
            }
        }

        return false;
    }

    protected void stop() {}

    public abstract interface Cursor {
        public abstract int getIndex();
        public abstract Cursor withIndex(int index);
    }
}
