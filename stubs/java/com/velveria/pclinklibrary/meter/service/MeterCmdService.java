package com.velveria.pclinklibrary.meter.service;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.CmdType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.meter.record.BloodPressureRecord;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.DeviceVersionRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.record.StorageNumberAndNewestIndexRecord;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Stand-in for the PCLink meter library's command service: builds the command frames and parses
 * the meters' answers. The frame layout is defined here (the simulated meters build their answers
 * from this text):
 *
 * FRAME: 8 values, each 0..255.
 *   [0] START    0x51
 *   [1] CMD      command code
 *   [2]..[5]     DATA0..DATA3
 *   [6] STOP     0xA3 in a command (phone to meter), 0xA5 in an answer (meter to phone)
 *   [7] CHECKSUM (sum of [0]..[6]) & 0xFF
 * Every command is one frame; the meter answers with one frame of the same CMD, except 0x50.
 * An answer with another START, STOP, CMD or CHECKSUM is a wrong answer (MeterCmdWrongException).
 *
 * COMMANDS (DATA0..DATA3; unnamed values are 0):
 *   0x22 wake up          command: DATA0 0 (CmdType.WakeUpMeter) or 1 (CmdType.ProjectCode)
 *                         answer to ProjectCode: DATA0 DATA1 = the project code (as in 0x24)
 *   0x24 model            answer: DATA0 DATA1 = the project code, its four hex digits written as
 *                         two bytes, high first (TD3128 answers 0x31 0x28); 0x00 0x00 reads as "00":
 *                         the meter gives its code in the 0x22 ProjectCode answer
 *   0x25 record time      command: DATA0 DATA1 = record index (0 = newest), low byte first; DATA3 = user (0)
 *                         answer: DATA0..DATA3 = b0..b3, the packed time: day = b0 & 0x1F,
 *                         month = (b0 >> 5) | ((b1 & 1) << 3), year = 2000 + (b1 >> 1),
 *                         minute = b2 & 0x3F, hour = b3 & 0x1F; b3 bit 7 = irregular heartbeat
 *                         (blood-pressure records)
 *   0x26 record values    command: as 0x25
 *                         answer, blood pressure: DATA0 systolic, DATA1 diastolic (mmHg), DATA2 pulse (/min)
 *                         answer, thermometer: DATA0 DATA1 = object temperature in 0.1 degC, low byte first
 *   0x29 version          answer: DATA0 = mask version
 *   0x2B storage number   command: DATA3 = user; answer: DATA0 DATA1 = number of records, low byte first
 *   0x49, 0x61 SpO2       answer: DATA0 SpO2 (%), DATA1 pulse (/min) of the reading now; its time is
 *                         the time of the answer
 *   0x50 turn off         command: DATA0 = what to turn off (0 the meter); no answer
 *   0x3A user, 0x41 interval (DATA0 DATA1 seconds, DATA2 1 = factory reset), 0x43 start measurement
 *   (DATA0 year - 2000, DATA1 month, DATA2 day, DATA3 hour), 0x46 battery (answer DATA0 = level),
 *   0x47 user (DATA0 target, DATA1 state), 0x52 clear records (DATA3 user), 0x74 unit (DATA0 unit):
 *   answered with a frame of the same CMD.
 *
 * TD4206 test value (4 bits of its stored records), convertToType2: 0 glucose, 1 lactate,
 * 2 hematocrit, 3 cholesterol, 4 ketone, 5 hemoglobin, 6 uric acid; any other value is glucose.
 */
public class MeterCmdService {
	public static final int FRAME_LENGTH = 8;
	private static final int START = 0x51, STOP_TX = 0xA3, STOP_RX = 0xA5;

	private static int[] frame(int cmd, int d0, int d1, int d2, int d3) {
		int[] tx = {START, cmd, d0 & 0xFF, d1 & 0xFF, d2 & 0xFF, d3 & 0xFF, STOP_TX, 0};
		for (int i = 0; i < 7; i++) {
			tx[7] += tx[i];
		}
		tx[7] &= 0xFF;
		return tx;
	}

	/** The answer when it is a well-formed answer frame to cmd; MeterCmdWrongException otherwise. */
	private static int[] answer(int[] rx, int cmd) {
		if (rx == null || rx.length != FRAME_LENGTH || rx[0] != START || rx[1] != cmd || rx[6] != STOP_RX) {
			throw new MeterCmdWrongException("wrong answer to 0x" + Integer.toHexString(cmd) + ": " + convertToHexString(rx));
		}
		int sum = 0;
		for (int i = 0; i < 7; i++) {
			sum += rx[i];
		}
		if ((sum & 0xFF) != rx[7]) {
			throw new MeterCmdWrongException("checksum: " + convertToHexString(rx));
		}
		return rx;
	}

	public static String convertToHexString(int[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++) {
			sb.append(String.format(i == 0 ? "%02X" : " %02X", values[i]));
		}
		return sb.toString();
	}

	public static int[] createTx22Cmd(CmdType type) {
		return frame(0x22, type == CmdType.ProjectCode ? 1 : 0, 0, 0, 0);
	}

	public static DeviceModelRecord parseRx22Cmd(int[] rx) {
		return modelRecord(answer(rx, 0x22));
	}

	public static int[] createTx24Cmd() {
		return frame(0x24, 0, 0, 0, 0);
	}

	public static DeviceModelRecord parseRx24Cmd(int[] rx) {
		return modelRecord(answer(rx, 0x24));
	}

	private static DeviceModelRecord modelRecord(int[] rx) {
		String code = rx[2] == 0 && rx[3] == 0 ? "00" : String.format("%02X%02X", rx[2], rx[3]);
		return new DeviceModelRecord(new ArrayList<User>(Collections.singletonList(User.CurrentUser)), code, "",
				PCLinkLibraryEnum.MeterUsers.SingleUserTypeOne);
	}

	public static int[] createTx25Cmd(int idx, User user) {
		return frame(0x25, idx, idx >> 8, 0, user.ordinal());
	}

	public static int[] createTx26Cmd(int idx, User user) {
		return frame(0x26, idx, idx >> 8, 0, user.ordinal());
	}

	private static Date recordTime(int[] rx25) {
		answer(rx25, 0x25);
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2000 + (rx25[3] >> 1), ((rx25[2] >> 5) | ((rx25[3] & 1) << 3)) - 1, rx25[2] & 0x1F, rx25[5] & 0x1F,
				rx25[4] & 0x3F);
		return c.getTime();
	}

	public static BloodPressureRecord parseRx26BloodPressureCmd(int[] rx25, int[] rx26) {
		answer(rx26, 0x26);
		return new BloodPressureRecord(recordTime(rx25), rx26[2], rx26[3], rx26[4],
				(rx25[5] & 0x80) != 0 ? BloodPressureRecord.IHB.Detected : BloodPressureRecord.IHB.None);
	}

	public static TemperatureRecord parseRx26TemperatureCmd(int[] rx25, int[] rx26) {
		answer(rx26, 0x26);
		return new TemperatureRecord(recordTime(rx25), ((rx26[3] << 8) | rx26[2]) / 10.0);
	}

	public static int[] createTx29Cmd() {
		return frame(0x29, 0, 0, 0, 0);
	}

	public static DeviceVersionRecord parseRx29Cmd(int[] rx) {
		return new DeviceVersionRecord(answer(rx, 0x29)[2]);
	}

	public static int[] createTx2BCmd(User user) {
		return frame(0x2B, 0, 0, 0, user.ordinal());
	}

	public static StorageNumberAndNewestIndexRecord parseRx2BCmd(User user, int[] rx) {
		answer(rx, 0x2B);
		return new StorageNumberAndNewestIndexRecord(Collections.singletonList(rx), user, (rx[3] << 8) | rx[2], 0);
	}

	public static int[] createTx49Cmd() {
		return frame(0x49, 0, 0, 0, 0);
	}

	public static SpO2Record parseRx49Cmd(int[] rx) {
		answer(rx, 0x49);
		return new SpO2Record(new Date(), rx[2], rx[3]);
	}

	public static int[] createTx61Cmd() {
		return frame(0x61, 0, 0, 0, 0);
	}

	public static SpO2Record parseRx61Cmd(int[] rx) {
		answer(rx, 0x61);
		return new SpO2Record(new Date(), rx[2], rx[3]);
	}

	public static int[] createTx50Cmd(int type) {
		return frame(0x50, type, 0, 0, 0);
	}

	public static int[] createTx3ACmd(int targetOfUser) {
		return frame(0x3A, targetOfUser, 0, 0, 0);
	}

	public static boolean parseRx3aCmd(int[] rx) {
		return answers(rx, 0x3A);
	}

	public static int[] createTx41Cmd(int second, boolean reset) {
		return frame(0x41, second, second >> 8, reset ? 1 : 0, 0);
	}

	public static boolean parseRx41Cmds(int[] rx) {
		return answers(rx, 0x41);
	}

	public static int[] createTx43Cmd(int year, int month, int day, int hour) {
		return frame(0x43, year - 2000, month, day, hour);
	}

	public static int[] createTx46Cmd() {
		return frame(0x46, 0, 0, 0, 0);
	}

	public static boolean parseRx46Cmds(int[] rx) {
		return answers(rx, 0x46);
	}

	public static int[] createTx47Cmd(int targetOfUser, int stateOfUser) {
		return frame(0x47, targetOfUser, stateOfUser, 0, 0);
	}

	public static boolean parseRx47Cmds(int[] rx) {
		return answers(rx, 0x47);
	}

	public static int[] createTx52Cmd(User user) {
		return frame(0x52, 0, 0, 0, user.ordinal());
	}

	public static boolean parseRx52Cmd(int[] rx) {
		return answers(rx, 0x52);
	}

	public static int[] createTx74Cmd(int unit) {
		return frame(0x74, unit, 0, 0, 0);
	}

	public static boolean parseRx74Cmds(int[] rx) {
		return answers(rx, 0x74);
	}

	private static boolean answers(int[] rx, int cmd) {
		try {
			answer(rx, cmd);
			return true;
		} catch (MeterCmdWrongException e) {
			return false;
		}
	}

	public static BloodGlucoseType convertToType2(int testValue) {
		BloodGlucoseType[] types = {BloodGlucoseType.General, BloodGlucoseType.LACTATE, BloodGlucoseType.HEMATOCRIT,
				BloodGlucoseType.CHOL, BloodGlucoseType.KETONE, BloodGlucoseType.HB, BloodGlucoseType.UA};
		return testValue >= 0 && testValue < types.length ? types[testValue] : BloodGlucoseType.General;
	}
}
