package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

/**
 * Stand-in for the PCLink meter library's base meter: a meter talks over its connection with the
 * frames of MeterCmdService; the kinds that store records read them (blood pressure, thermometer).
 */
public abstract class AbstractMeter {
	protected final AbstractConnection connection;
	protected final MeterUsers meterUsers;

	public AbstractMeter(AbstractConnection connection, MeterUsers meterUsers) {
		this.connection = connection;
		this.meterUsers = meterUsers;
	}

	public AbstractMeter(AbstractConnection connection, MeterUsers meterUsers, int txOneByteDelayInMillis,
			int txCommandDelayInMillis, int rxTimeoutInMillis, int retryTimes) {
		this(connection, meterUsers);
		if (connection != null) {
			connection.setTxOneByteDelayInMillis(txOneByteDelayInMillis);
			connection.setTxCommandDelayInMillis(txCommandDelayInMillis);
			connection.setRxTimeoutInMillis(rxTimeoutInMillis);
			connection.setRetryTimes(retryTimes);
		}
	}

	/** The stored record at idx (0 = newest): its time (0x25) and its values (0x26). */
	public AbstractRecord getStorageDataRecord(int idx, User user) {
		int[] rx25 = connection.sendAndReceive(MeterCmdService.createTx25Cmd(idx, user));
		return parseRecord(rx25, connection.sendAndReceive(MeterCmdService.createTx26Cmd(idx, user)));
	}

	/** The record of the 0x25 and 0x26 answers, for the kinds of meter that store records. */
	protected AbstractRecord parseRecord(int[] rx25, int[] rx26) {
		throw new NotSupportMeterException("this meter stores no records");
	}

	public AbstractRecord getStorageDataRecord(int idx) {
		return getStorageDataRecord(idx, User.CurrentUser);
	}

	public void turnOffMeterOrBluetooth(int type) {
		connection.send(MeterCmdService.createTx50Cmd(type));
	}
}
