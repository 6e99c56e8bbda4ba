package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

/** Stand-in for the PCLink meter library's general infrared thermometer: reads stored TemperatureRecords. */
public class GeneralIRTMeter extends AbstractMeter {
	public GeneralIRTMeter(AbstractConnection connection, MeterUsers meterUsers, int txOneByteDelayInMillis,
			int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes) {
		super(connection, meterUsers, txOneByteDelayInMillis, txCommandDelayInMillis, rxTimeoutInMillis, retryTimes);
	}

	@Override
	protected AbstractRecord parseRecord(int[] rx25, int[] rx26) {
		return MeterCmdService.parseRx26TemperatureCmd(rx25, rx26);
	}
}
