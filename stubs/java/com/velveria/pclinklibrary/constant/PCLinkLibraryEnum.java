package com.velveria.pclinklibrary.constant;

/** Stand-in for the PCLink meter library's enums: only the constants the callers name. */
public class PCLinkLibraryEnum {
	public enum User {
		CurrentUser
	}

	public enum CmdType {
		WakeUpMeter, ProjectCode
	}

	public enum MeterUsers {
		SingleUserTypeOne
	}

	/** The models MeterManager switches on ("TD" + the project code the meter reports). */
	public enum MeterModel {
		TD1035, TD1261, TD2501, TD2551, TD2555, TD2599, TD3128, TD3129, TD3132, TD3140, TD3223, TD3250, TD3252,
		TD3258, TD3261, TD3280, TD4127, TD4230, TD4240, TD4255, TD4256, TD4257, TD4272, TD4279, TD4282, TD4283,
		TD8002, TD8201, TD8255
	}

	public enum BloodGlucoseType {
		General, AC, PC, QC, LACTATE, HEMATOCRIT, CHOL, KETONE, HB, UA
	}
}
