// Stand-in for the inmethod Bluetooth library's BTInfo (not available): a found device.
package inmethod.android.bt;

import android.os.Parcel;
import android.os.Parcelable;

public class BTInfo implements Parcelable {
	private String sDeviceName;
	private String sDeviceAddress;
	private byte[] byteAdvertisementData;
	/** Bluetooth types as android.bluetooth.BluetoothDevice.getType(): 1 classic, 2 LE, 3 dual. */
	private int iDeviceBlueToothType;

	public BTInfo() {
	}

	public String getDeviceName() { return sDeviceName; }
	public void setDeviceName(String name) { sDeviceName = name; }
	public String getDeviceAddress() { return sDeviceAddress; }
	public void setDeviceAddress(String address) { sDeviceAddress = address; }
	/** The raw scan record. */
	public byte[] getAdvertisementData() { return byteAdvertisementData; }
	public void setAdvertisementData(byte[] data) { byteAdvertisementData = data; }
	public int getDeviceBlueToothType() { return iDeviceBlueToothType; }
	public void setDeviceBlueToothType(int type) { iDeviceBlueToothType = type; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(sDeviceName);
		out.writeString(sDeviceAddress);
		out.writeByteArray(byteAdvertisementData);
		out.writeInt(iDeviceBlueToothType);
	}

	public static final Parcelable.Creator<BTInfo> CREATOR = new Parcelable.Creator<BTInfo>() {
		public BTInfo createFromParcel(Parcel in) {
			BTInfo info = new BTInfo();
			info.sDeviceName = in.readString();
			info.sDeviceAddress = in.readString();
			info.byteAdvertisementData = in.createByteArray();
			info.iDeviceBlueToothType = in.readInt();
			return info;
		}

		public BTInfo[] newArray(int size) {
			return new BTInfo[size];
		}
	};
}
