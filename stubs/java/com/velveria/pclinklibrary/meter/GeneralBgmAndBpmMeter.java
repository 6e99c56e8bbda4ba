package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;

/** Stand-in for the PCLink meter library's general blood-glucose and blood-pressure meter. */
public class GeneralBgmAndBpmMeter extends AbstractMeter {
	public GeneralBgmAndBpmMeter(AbstractConnection connection, MeterUsers meterUsers, int txOneByteDelayInMillis,
			int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes) {
		super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
	}
}
