package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.interfaces.getStorageDataRecordInterface;

/** Stand-in for the PCLink meter library's KNV weight scale (TD2599), which takes a storage callback. */
public class GeneralKNVWeightScaleMeter extends GeneralWeightScaleMeter {
	public GeneralKNVWeightScaleMeter(AbstractConnection connection, MeterUsers meterUsers, int txOneByteDelayInMillis,
			int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes, getStorageDataRecordInterface implement) {
		super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
	}
}
