package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.connection.AbstractConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;

/** Stand-in for the PCLink meter library's TD8201 meter (also TD8255). */
public class TD8201 extends AbstractMeter {
	public TD8201(AbstractConnection connection, MeterUsers meterUsers) {
		super(connection, meterUsers);
	}
}
