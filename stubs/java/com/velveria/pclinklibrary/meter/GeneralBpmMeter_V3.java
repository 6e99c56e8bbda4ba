package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;

/** Stand-in for the PCLink meter library's blood-pressure meter of mask version 3. */
public class GeneralBpmMeter_V3 extends GeneralBpmMeter {
	public GeneralBpmMeter_V3(AbstractConnection connection, MeterUsers meterUsers, int txOneByteDelayInMillis,
			int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes) {
		super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
	}
}
