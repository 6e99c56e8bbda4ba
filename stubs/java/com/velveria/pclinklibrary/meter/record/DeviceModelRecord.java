package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.List;

/** Stand-in for the PCLink meter library's model answer of a meter (project code and users). */
public class DeviceModelRecord extends AbstractRecord {
	private final String projectCode;
	private final MeterUsers meterUsers;

	public DeviceModelRecord(List<User> userList, String projectCode, String firmwareCode, MeterUsers meterUsers) {
		this.projectCode = projectCode;
		this.meterUsers = meterUsers;
	}

	public String getProjectCode() {
		return projectCode;
	}

	public MeterUsers getUser() {
		return meterUsers;
	}
}
