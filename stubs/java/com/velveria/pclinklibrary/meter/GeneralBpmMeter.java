package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

/** Stand-in for the PCLink meter library's general blood-pressure meter: reads stored BloodPressureRecords. */
public class GeneralBpmMeter extends AbstractMeter {
	public GeneralBpmMeter(AbstractConnection connection, MeterUsers meterUsers, int txOneByteDelayInMillis,
			int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes) {
		super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
	}

	@Override
	protected AbstractRecord parseRecord(int[] rx25, int[] rx26) {
		return MeterCmdService.parseRx26BloodPressureCmd(rx25, rx26);
	}
}
