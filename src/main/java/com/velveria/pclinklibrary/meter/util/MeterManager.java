/*
 * Works out which meter sits on a Bluetooth or PL2303 serial connection and returns a matching
 * AbstractMeter, and offers static helpers that each send one command over a Bluetooth connection.
 * Detection first sets the connection timing. It then reads the model with command 0x24 through
 * detectMeterType, or builds a fixed record for two named devices. Last, getConnectedMeter maps
 * the record's project code to a meter class, falling back on the code's first digit. The helpers
 * build a frame with MeterCmdService, exchange it and parse the reply, and they set no timing of
 * their own. All members are static, and the only state they share lives on the connection the
 * caller passes in.
 */
package com.velveria.pclinklibrary.meter.util;

import android.text.TextUtils;
import android.util.Log;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.connection.PL2303Connection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.CmdType;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterModel;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.MeterUsers;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;
import com.velveria.pclinklibrary.exceptions.ExceedRetryTimesException;
import com.velveria.pclinklibrary.exceptions.InterruptSerialPortThreadException;
import com.velveria.pclinklibrary.exceptions.MeterCmdWrongException;
import com.velveria.pclinklibrary.exceptions.NotConnectSerialPortException;
import com.velveria.pclinklibrary.exceptions.NotSupportMeterException;
import com.velveria.pclinklibrary.interfaces.getStorageDataRecordInterface;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmAndBpmMeter;
import com.velveria.pclinklibrary.meter.GeneralBgmMeter;
import com.velveria.pclinklibrary.meter.GeneralBpmMeter;
import com.velveria.pclinklibrary.meter.GeneralBpmMeter_V3;
import com.velveria.pclinklibrary.meter.GeneralIRTMeter;
import com.velveria.pclinklibrary.meter.GeneralKNVWeightScaleMeter;
import com.velveria.pclinklibrary.meter.GeneralWeightScaleMeter;
import com.velveria.pclinklibrary.meter.TD1035;
import com.velveria.pclinklibrary.meter.TD3128;
import com.velveria.pclinklibrary.meter.TD3140;
import com.velveria.pclinklibrary.meter.TD3223;
import com.velveria.pclinklibrary.meter.TD3258;
import com.velveria.pclinklibrary.meter.TD3261;
import com.velveria.pclinklibrary.meter.TD4255;
import com.velveria.pclinklibrary.meter.TD4283;
import com.velveria.pclinklibrary.meter.TD8002;
import com.velveria.pclinklibrary.meter.TD8201;
import com.velveria.pclinklibrary.meter.record.DeviceModelRecord;
import com.velveria.pclinklibrary.meter.record.SpO2Record;
import com.velveria.pclinklibrary.meter.service.MeterCmdService;

import java.util.ArrayList;
import java.util.List;

public class MeterManager {
	/**
	 * Used only as the log tag when the fallback mapping rejects a project code.
	 */
	private static final String TAG = "MeterManager";

	/**
	 * find connected meter
	 */
	public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection connection) {
		// The setters give a 50 ms gap per byte, 100 ms between commands, a 5000 ms receive
		// timeout and 3 retries before any command is sent, and most meter constructors below get
		// the same four numbers. A device name that equals one of the two listed names, ignoring
		// case, skips all command exchange and gets a fixed record.
		try {
			// set transmission speed
			connection.setTxOneByteDelayInMillis(50);
			connection.setTxCommandDelayInMillis(100);
			connection.setRxTimeoutInMillis(5000);
			connection.setRetryTimes(3);
			DeviceModelRecord deviceModelRecord = null;
			if (connection.getConnectedDeviceName() != null
					&& (connection.getConnectedDeviceName().equalsIgnoreCase("knv v125") || connection
							.getConnectedDeviceName().equalsIgnoreCase("diamond balance"))) {
				deviceModelRecord = detectKNVMeterType(connection);
			} else {
				deviceModelRecord = detectMeterType(connection, false);
			}
			// A null record means neither 0x24 attempt gave a usable reply, and the method then
			// returns null rather than throwing.
			if (deviceModelRecord != null) {
				return getConnectedMeter(deviceModelRecord, connection);
			}
			return null;
		} catch (ExceedRetryTimesException e) {
			// Each catch throws a fresh exception, so detection reports only
			// ExceedRetryTimesException or NotSupportMeterException, and a MeterCmdWrongException,
			// hex detail included, becomes NotSupportMeterException. Other runtime exceptions pass
			// through unchanged.
			throw new ExceedRetryTimesException();
		} catch (MeterCmdWrongException e) {
			throw new NotSupportMeterException();
		} catch (NotSupportMeterException e) {
			throw new NotSupportMeterException();
		}
	}

	/**
	 * Same as detectConnectedMeter except that detectMeterType skips the 0x22 wake-up exchange, so
	 * the first command sent is 0x24.
	 */
	public static AbstractMeter detectConnectedMeterSkipCmd22(AndroidBluetoothConnection connection) {
		try {
			// set transmission speed
			connection.setTxOneByteDelayInMillis(50);
			connection.setTxCommandDelayInMillis(100);
			connection.setRxTimeoutInMillis(5000);
			connection.setRetryTimes(3);
			DeviceModelRecord deviceModelRecord = null;
			if (connection.getConnectedDeviceName() != null
					&& (connection.getConnectedDeviceName().equalsIgnoreCase("knv v125") || connection
							.getConnectedDeviceName().equalsIgnoreCase("diamond balance"))) {
				deviceModelRecord = detectKNVMeterType(connection);
			} else {
				deviceModelRecord = detectMeterType(connection, true);
			}
			if (deviceModelRecord != null) {
				return getConnectedMeter(deviceModelRecord, connection);
			}
			return null;
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (MeterCmdWrongException e) {
			throw new NotSupportMeterException();
		} catch (NotSupportMeterException e) {
			throw new NotSupportMeterException();
		}
	}

	/**
	 * find connected meter, and implement the specific interface for the data storage
	 */
	public static AbstractMeter detectConnectedMeter(AndroidBluetoothConnection connection,
			getStorageDataRecordInterface implement) {
		// Differs from the first overload only in handing implement to getConnectedMeter, where
		// only the TD2599 case uses it; both named devices always map to that case.
		try {
			// set transmission speed
			connection.setTxOneByteDelayInMillis(50);
			connection.setTxCommandDelayInMillis(100);
			connection.setRxTimeoutInMillis(5000);
			connection.setRetryTimes(3);
			DeviceModelRecord deviceModelRecord = null;
			if (connection.getConnectedDeviceName() != null
					&& (connection.getConnectedDeviceName().equalsIgnoreCase("knv v125") || connection
							.getConnectedDeviceName().equalsIgnoreCase("diamond balance"))) {
				deviceModelRecord = detectKNVMeterType(connection);
			} else {
				deviceModelRecord = detectMeterType(connection, false);
			}
			if (deviceModelRecord != null) {
				return getConnectedMeter(deviceModelRecord, connection, implement);
			}
			return null;
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (MeterCmdWrongException e) {
			throw new NotSupportMeterException();
		} catch (NotSupportMeterException e) {
			throw new NotSupportMeterException();
		}
	}

	/**
	 * True when the second element of the frame is one of four command codes, and false for a null
	 * frame. The frame needs at least two elements, or rx[1] throws.
	 */
	public static boolean isMeasuring(int[] rx) {
		if (rx != null) {
			if (rx[1] == 0x47 || rx[1] == 0x48 || rx[1] == 0x4B || rx[1] == 0x4C) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Byte version of the same test; every constant is below 0x80, so it fits a signed byte and
	 * compares the same way as in the int[] version.
	 */
	public static boolean isMeasuring(byte[] rx) {
		if (rx != null) {
			if (rx[1] == 0x47 || rx[1] == 0x48 || rx[1] == 0x4B || rx[1] == 0x4C) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets the timing and then only waits on receiveUtilLength(16); nothing is sent, so this
	 * reads a frame the meter sends on its own.
	 */
	public static int[] getMeasurementCmd(AndroidBluetoothConnection connection) {
		try {
			// set transmission speed
			connection.setTxOneByteDelayInMillis(50);
			connection.setTxCommandDelayInMillis(100);
			connection.setRxTimeoutInMillis(5000);
			connection.setRetryTimes(3);
			return connection.receiveUtilLength(16);
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Builds 0x43 from the given date and hour and sends it with send, not sendAndReceive, so no
	 * reply is read here.
	 */
	public static void startMeasurement(AndroidBluetoothConnection connection, int year, int month, int day, int hour) {
		try {
			// set transmission speed
			connection.setTxOneByteDelayInMillis(50);
			connection.setTxCommandDelayInMillis(100);
			connection.setRxTimeoutInMillis(5000);
			connection.setRetryTimes(3);
			connection.send(MeterCmdService.createTx43Cmd(year, month, day, hour));
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Sends 0x49 and parses the reply as a 0x49 frame into an SpO2Record; unlike the methods above
	 * it leaves the connection timing as it is.
	 */
	public static SpO2Record getMeasurementCmdForSpO2(AndroidBluetoothConnection connection) {
		try {
			int[] rx49Cmd = connection.sendAndReceive(MeterCmdService.createTx49Cmd());
			return MeterCmdService.parseRx49Cmd(rx49Cmd);
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Does no I/O: it parses a frame the caller already received as a 0x61 reply and rethrows
	 * ExceedRetryTimesException from parsing.
	 */
	public static SpO2Record getMeasurementCmdForSpO2(int[] rx) {
		try {
			return MeterCmdService.parseRx61Cmd(rx);
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}
	
	/**
	 * Sends the 0x61 command through sendAndReceive and drops the reply; only
	 * ExceedRetryTimesException is caught, so other failures propagate as they are.
	 */
	public static void getMeasurementCmd49ForSpO2(AndroidBluetoothConnection connection) {
		try {
			connection.sendAndReceive(MeterCmdService.createTx61Cmd());
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * 0x50 with argument 0 is sent without waiting for a reply and without any exception mapping.
	 */
	public static void turnOffMeter(AndroidBluetoothConnection connection) {
		connection.send(MeterCmdService.createTx50Cmd(0));
	}

	/**
	 * Sends 0x41 with the boolean flag false; factoryReset sends the same command with true. Any
	 * exception, parse failures included, becomes ExceedRetryTimesException, so callers cannot
	 * tell a timeout from a bad frame.
	 */
	public static boolean setMeterInterval(AndroidBluetoothConnection connection, int second) {
		try {
			int[] rx41Cmd = connection.sendAndReceive(MeterCmdService.createTx41Cmd(second, false));
			return MeterCmdService.parseRx41Cmds(rx41Cmd);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Same as setMeterInterval except that it passes true to createTx41Cmd.
	 */
	public static boolean factoryReset(AndroidBluetoothConnection connection, int second) {
		try {
			int[] rx41Cmd = connection.sendAndReceive(MeterCmdService.createTx41Cmd(second, true));
			return MeterCmdService.parseRx41Cmds(rx41Cmd);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Sends 0x52 for the given user and returns what parseRx52Cmd makes of the reply; every
	 * failure becomes ExceedRetryTimesException.
	 */
	public static boolean clearMeterData(AndroidBluetoothConnection connection, User user) {
		try {
			int[] rx52Cmd = connection.sendAndReceive(MeterCmdService.createTx52Cmd(user));
			return MeterCmdService.parseRx52Cmd(rx52Cmd);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * The count is the storage number parsed from the 0x2B reply; the user goes to the parser too,
	 * because parseRx2BCmd takes it.
	 */
	public static int getMeterCount(AndroidBluetoothConnection connection, User user) {
		try {
			int[] rx2BCmd = connection.sendAndReceive(MeterCmdService.createTx2BCmd(user));
			return MeterCmdService.parseRx2BCmd(user, rx2BCmd).getStorageNumber();
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Sends the unit code in 0x74 and returns the parser's verdict on the reply.
	 */
	public static boolean setMeterUnit(AndroidBluetoothConnection connection, int unit) {
		try {
			int[] rx74Cmd = connection.sendAndReceive(MeterCmdService.createTx74Cmd(unit));
			return MeterCmdService.parseRx74Cmds(rx74Cmd);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	public static boolean sendCmd47(AndroidBluetoothConnection connection, int targetOfUser) {
		try {
			// The state follows from the target: target 0x01 gives state 0x00, and any other
			// target, such as 0x02, gives state 0x01.
			int stateOfUser = targetOfUser == 0x01 ? 0x00 : 0x01;
			int[] rx47Cmd = connection.sendAndReceive(MeterCmdService.createTx47Cmd(targetOfUser, stateOfUser));
			return MeterCmdService.parseRx47Cmds(rx47Cmd);
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Sends 0x3A for the given user and returns the parsed result in a single expression.
	 */
	public static boolean sendCmd3A(AndroidBluetoothConnection connection, int targetOfUser) {
		try {
			return MeterCmdService.parseRx3aCmd(connection.sendAndReceive(MeterCmdService.createTx3ACmd(targetOfUser)));
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	public static int getBatteryStatus(AndroidBluetoothConnection connection) {
		try {
			int[] rx46Cmd = connection.sendAndReceive(MeterCmdService.createTx46Cmd());
			// Returns the third element of the 0x46 reply only when parseRx46Cmds accepts the
			// reply; a rejected reply yields 0x00 instead of an exception.
			return MeterCmdService.parseRx46Cmds(rx46Cmd) ? rx46Cmd[2] : 0x00;
		} catch (Exception e) {
			throw new ExceedRetryTimesException();
		}
	}

	/**
	 * Wakes the meter up (unless skipped) and reads its model with command 0x24; a project code "00" is
	 * resolved with command 0x22.
	 */
	private static DeviceModelRecord detectMeterType(AndroidBluetoothConnection connection, boolean skipCmd22) {
		// rxCmd is declared outside the try so that the outer MeterCmdWrongException handler can
		// print the last reply stored.
		int[] rxCmd = null;
		int retryTimes;
		DeviceModelRecord deviceModelRecord = null;
		try {
			// wake up meter
			if (!skipCmd22) {
				// Makes up to two wake-up attempts. The loop stops early on an 8-element reply or
				// on any exception, and it swallows the exception so detection still goes on to
				// 0x24.
				for (retryTimes = 0; retryTimes < 2; retryTimes++) {
					try {
						rxCmd = connection.sendAndReceive(MeterCmdService.createTx22Cmd(CmdType.WakeUpMeter));
						if (rxCmd != null && rxCmd.length == 8) {
							break;
						}
					} catch (Exception e) {
						break;
					}
				}
			}
			// find user
			for (retryTimes = 0; retryTimes < 2; retryTimes++) {
				// Two tries at 0x24. A try is repeated only when the reply is null or its second
				// element is 0x54, and two such replies fall through to the final return null.
				try {
					rxCmd = connection.sendAndReceive(MeterCmdService.createTx24Cmd());
					// ignore no answer and 0x54
					if (rxCmd == null || rxCmd[1] == 0x54) {
						continue;
					}
					deviceModelRecord = MeterCmdService.parseRx24Cmd(rxCmd);
					// Only project code "00" needs the extra 0x22 exchange; a null record or any
					// other code is returned at once.
					if (deviceModelRecord == null || !deviceModelRecord.getProjectCode().equals("00")) {
						return deviceModelRecord;
					}
					rxCmd = null;
					try {
						rxCmd = connection.sendAndReceive(MeterCmdService.createTx22Cmd(CmdType.ProjectCode));
					} catch (MeterCmdWrongException e) {
						// keep the model read by 0x24
						return deviceModelRecord;
					}
					// The 0x22 result replaces the 0x24 record entirely. If parsing throws
					// MeterCmdWrongException, rxCmd then holds the 0x22 reply, and the outer
					// handler prints that reply in hex.
					return MeterCmdService.parseRx22Cmd(rxCmd);
				} catch (ExceedRetryTimesException e) {
					// ExceedRetryTimesException and MeterCmdWrongException go on to the outer
					// handler unchanged. Any other exception, such as an index error on a short
					// reply, ends detection with NotSupportMeterException.
					throw e;
				} catch (MeterCmdWrongException e) {
					throw e;
				} catch (Exception e) {
					throw new NotSupportMeterException();
				}
			}
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (MeterCmdWrongException e) {
			// If the bad reply came before any rxCmd was stored, the exception is thrown as is.
			if (rxCmd != null) {
				String msg = "wrong cmd in detect meter: ";
				// convertToHexString puts the failing frame into the message, so it shows what the
				// meter actually sent.
				throw new MeterCmdWrongException(msg + MeterCmdService.convertToHexString(rxCmd));
			}
			throw e;
		}
		// Reached only when both 0x24 tries were skipped.
		return null;
	}

	/**
	 * Builds a fixed record without talking to the device: an empty user list, an empty firmware
	 * code and the SingleUserTypeOne type.
	 */
	private static DeviceModelRecord detectKNVMeterType(AndroidBluetoothConnection connection) {
		List<User> userList = new ArrayList<User>();
		// Formats both values as two-digit uppercase hex, giving "2599". getConnectedMeter turns
		// this into TD2599 and so into GeneralKNVWeightScaleMeter.
		String projectCode = String.format("%02X%02X", 0x25, 0x99);
		String firmwareCode = "";
		MeterUsers meterUsersType = PCLinkLibraryEnum.MeterUsers.SingleUserTypeOne;
		DeviceModelRecord record = new DeviceModelRecord(userList, projectCode, firmwareCode, meterUsersType);
		return record;
	}

	private static AbstractMeter getConnectedMeter(DeviceModelRecord record, AndroidBluetoothConnection connection) {
		// Delegates with a null implement, which only the TD2599 case hands to its meter.
		return getConnectedMeter(record, connection, null);
	}

	/**
	 * Looks up "TD" plus the project code in MeterModel. A code with no constant makes valueOf
	 * throw IllegalArgumentException, which leads to the first-digit fallback. A constant that
	 * exists but has no case here leaves meter null.
	 */
	private static AbstractMeter getConnectedMeter(DeviceModelRecord record, AndroidBluetoothConnection connection,
			getStorageDataRecordInterface implement) {
		try {
			AbstractMeter meter = null;
			// A null project code gives "TDnull", which fails the lookup and is then rejected by
			// the isEmpty check in the handler.
			MeterModel meterModel = MeterModel.valueOf("TD" + record.getProjectCode());
			MeterUsers meterUsers = record.getUser();
			switch (meterModel) {
			case TD8002:
				// TD8002 is the only model given 15 as its last argument instead of 3, and TD8201
				// below uses a two-argument constructor.
				meter = new TD8002(connection, meterUsers, 50, 100, 5000, 15);
				break;
			case TD8201:
			case TD8255:
				meter = new TD8201(connection, meterUsers);
				break;
			case TD3261:
			case TD3280:
				meter = new TD3261(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD4257:
			case TD4256:
			case TD4272:
			case TD4279:
				meter = new GeneralBgmMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD3223:
				meter = new TD3223(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD3252:
			case TD3250:
				meter = new GeneralBgmAndBpmMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD3140:
				// For TD3140, an extra 0x29 exchange picks the class: mask version 3 gives
				// GeneralBpmMeter_V3, and any other version gives TD3140. Exceptions from this
				// exchange leave the method unless they are IllegalArgumentException.
				if (MeterCmdService.parseRx29Cmd(connection.sendAndReceive(MeterCmdService.createTx29Cmd()))
						.getMaskVersion() == 3) {
					meter = new GeneralBpmMeter_V3(connection, meterUsers, 50, 100, 5000, 3);
				} else {
					meter = new TD3140(connection, meterUsers, 50, 100, 5000, 3);
				}
				break;
			case TD4127:
			case TD4282:
			case TD4283:
				meter = new TD4283(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD2501:
			case TD2551:
			case TD2555:
				meter = new GeneralWeightScaleMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD3258:
				meter = new TD3258(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD1261:
				meter = new GeneralIRTMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD4240:
			case TD4230:
				meter = new TD4283(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD4255:
				meter = new TD4255(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD3128:
			case TD3132:
			case TD3129:
				meter = new TD3128(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD1035:
				meter = new TD1035(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD2599:
				meter = new GeneralKNVWeightScaleMeter(connection, meterUsers, 50, 100, 5000, 3, implement);
				break;
			default:
				break;
			}
			return meter;
		} catch (IllegalArgumentException e) {
			// unknown model: choose a general meter by the first digit of the project code
			String projectCodeStr = record.getProjectCode();
			// The fallback needs exactly four characters; a null or empty code, or any other
			// length, ends in NotSupportMeterException.
			if (TextUtils.isEmpty(projectCodeStr) || projectCodeStr.length() != 4) {
				// exception: the value invalid
				Log.e(TAG, "not support meter", e);
				throw new NotSupportMeterException();
			}
			MeterUsers meterUsers = record.getUser();
			// Only the first character decides, and a non-digit there makes Integer.valueOf throw
			// NumberFormatException out of this catch block. For a four-character code with no
			// constant, a code starting with "32" gives GeneralBgmAndBpmMeter, one starting with
			// "31" gives GeneralBpmMeter, and a first digit other than 1, 2, 3, 4 or 8 gives null.
			int firstNum = Integer.valueOf(projectCodeStr.substring(0, 1));
			switch (firstNum) {
			case 1:
				return new GeneralIRTMeter(connection, meterUsers, 50, 100, 5000, 3);
			case 2:
				return new GeneralWeightScaleMeter(connection, meterUsers, 50, 100, 5000, 3);
			case 3:
				if (projectCodeStr.startsWith("32")) {
					return new GeneralBgmAndBpmMeter(connection, meterUsers, 50, 100, 5000, 3);
				} else {
					return new GeneralBpmMeter(connection, meterUsers, 50, 100, 5000, 3);
				}

			case 4:
				return new GeneralBgmMeter(connection, meterUsers, 50, 100, 5000, 3);
			case 8:
				return new TD8201(connection, meterUsers);
			default:
				return null;
			}
		}
	}

	/* PL2303 */
	/**
	 * find connected meter
	 */
	public static AbstractMeter detectConnectedMeter(PL2303Connection connection) {
		// Uses the same timing as the Bluetooth path, but there is no device-name shortcut and the
		// wake-up command is always sent. The last catch turns any other exception,
		// MeterCmdWrongException included, into NotSupportMeterException.
		try {
			// set transmission speed
			connection.setTxOneByteDelayInMillis(50);
			connection.setTxCommandDelayInMillis(100);
			connection.setRxTimeoutInMillis(5000);
			connection.setRetryTimes(3);
			DeviceModelRecord tmpRecord = detectMeterType(connection);
			if (tmpRecord != null) {
				return getConnectedMeter(tmpRecord, connection);
			}
			return null;
		} catch (NotConnectSerialPortException e) {
			throw new NotConnectSerialPortException();
		} catch (InterruptSerialPortThreadException e) {
			throw new InterruptSerialPortThreadException();
		} catch (NotSupportMeterException e) {
			throw new NotSupportMeterException();
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (Exception e) {
			throw new NotSupportMeterException();
		}
	}

	private static DeviceModelRecord detectMeterType(PL2303Connection connection) {
		DeviceModelRecord tmpRecord = null;
		int[] rxCmd = null;
		int retryTimes;
		try {
			// wake up meter
			for (retryTimes = 0; retryTimes < 2; retryTimes++) {
				// The wake-up loop has no break and never inspects the reply, so the command is
				// sent twice when both calls return normally; a MeterCmdWrongException ends
				// detection with null.
				try {
					connection.sendAndReceive(MeterCmdService.createTx22Cmd(CmdType.WakeUpMeter));
				} catch (NotConnectSerialPortException e) {
					throw e;
				} catch (InterruptSerialPortThreadException e) {
					throw e;
				} catch (ExceedRetryTimesException e) {
					throw e;
				} catch (MeterCmdWrongException e) {
					return null;
				} catch (Exception e) {
					throw new NotSupportMeterException();
				}
			}
			// find user
			for (retryTimes = 0; retryTimes < 2; retryTimes++) {
				try {
					rxCmd = connection.sendAndReceive(MeterCmdService.createTx24Cmd());
					// Unlike the Bluetooth version, a null reply is not retried: tmpRecord stays
					// null and the method returns null at once, while a 0x54 reply moves on to the
					// second try.
					if (rxCmd != null) {
						// ignore 0x54
						if (rxCmd[1] != 0x54) {
							tmpRecord = MeterCmdService.parseRx24Cmd(rxCmd);
						} else {
							continue;
						}
					}
					if (tmpRecord == null) {
						return tmpRecord;
					} else if (!tmpRecord.getProjectCode().equals("00")) {
						return tmpRecord;
					}
					rxCmd = null;
					try {
						rxCmd = connection.sendAndReceive(MeterCmdService.createTx22Cmd(CmdType.ProjectCode));
					} catch (MeterCmdWrongException e) {
						// keep the model read by 0x24
						return tmpRecord;
					}
					return MeterCmdService.parseRx22Cmd(rxCmd);
				} catch (NotConnectSerialPortException e) {
					throw e;
				} catch (InterruptSerialPortThreadException e) {
					throw e;
				} catch (MeterCmdWrongException e) {
					throw e;
				} catch (ExceedRetryTimesException e) {
					throw e;
				} catch (Exception e) {
					throw new NotSupportMeterException();
				}
			}
		} catch (NotConnectSerialPortException e) {
			throw new NotConnectSerialPortException();
		} catch (InterruptSerialPortThreadException e) {
			throw new InterruptSerialPortThreadException();
		} catch (ExceedRetryTimesException e) {
			throw new ExceedRetryTimesException();
		} catch (MeterCmdWrongException e) {
			// Builds the same hex detail as the Bluetooth path, but
			// detectConnectedMeter(PL2303Connection) turns this exception into
			// NotSupportMeterException.
			if (rxCmd != null) {
				String msg = "wrong cmd in detect meter: ";
				msg += MeterCmdService.convertToHexString(rxCmd);
				throw new MeterCmdWrongException(msg);
			}
			throw e;
		}
		// Reached only when both 0x24 replies had 0x54 as their second element.
		return null;
	}

	private static AbstractMeter getConnectedMeter(DeviceModelRecord record, PL2303Connection connection) {
		try {
			// Any project code starting with "4" that is not one of the ten listed codes becomes a
			// GeneralBgmMeter with a 25 ms byte gap and a 50 ms command gap; the listed codes go
			// through the switch. A null code throws NullPointerException here, outside the
			// IllegalArgumentException handler.
			if (record.getProjectCode().startsWith("4") && !record.getProjectCode().equals("4256")
					&& !record.getProjectCode().equals("4257") && !record.getProjectCode().equals("4272")
					&& !record.getProjectCode().equals("4127") && !record.getProjectCode().equals("4282")
					&& !record.getProjectCode().equals("4283")
					&& !record.getProjectCode().equals("4279") && !record.getProjectCode().equals("4255")
					&& !record.getProjectCode().equals("4230") && !record.getProjectCode().equals("4240")) {
				MeterUsers meterUsers = record.getUser();
				return new GeneralBgmMeter(connection, meterUsers, 25, 50, 5000, 3);
			}
			AbstractMeter meter = null;
			MeterModel meterModel = MeterModel.valueOf("TD" + record.getProjectCode());
			MeterUsers meterUsers = record.getUser();
			// Follows the Bluetooth mapping, but there is no TD2599 case and no implement to pass,
			// so that code leaves meter null.
			switch (meterModel) {
			case TD8201:
			case TD8255:
				meter = new TD8201(connection, meterUsers);
				break;
			case TD3261:
			case TD3280:
				meter = new TD3261(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD4257:
			case TD4256:
			case TD4272:
			case TD4279:
				meter = new GeneralBgmMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD3223:
				meter = new TD3223(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD3252:
			case TD3250:
				meter = new GeneralBgmAndBpmMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD3140:
				if (MeterCmdService.parseRx29Cmd(connection.sendAndReceive(MeterCmdService.createTx29Cmd()))
						.getMaskVersion() == 3) {
					meter = new GeneralBpmMeter_V3(connection, meterUsers, 50, 100, 5000, 3);
				} else {
					meter = new TD3140(connection, meterUsers, 50, 100, 5000, 3);
				}
				break;
			case TD4127:
			case TD4282:
			case TD4283:
				meter = new TD4283(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD2501:
			case TD2551:
			case TD2555:
				meter = new GeneralWeightScaleMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD3258:
				meter = new TD3258(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD1261:
				meter = new GeneralIRTMeter(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD4240:
			case TD4230:
				meter = new TD4283(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD4255:
				meter = new TD4255(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD3128:
			case TD3132:
			case TD3129:
				meter = new TD3128(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD1035:
				meter = new TD1035(connection, meterUsers, 50, 100, 5000, 3);
				break;
			case TD8002:
				meter = new TD8002(connection, meterUsers, 50, 100, 5000, 15);
				break;
			default:
				break;
			}
			return meter;
		} catch (IllegalArgumentException e) {
			String projectCodeStr = record.getProjectCode();
			if (TextUtils.isEmpty(projectCodeStr) || projectCodeStr.length() != 4) {
				// exception: the value invalid
				Log.e(TAG, "not support meter", e);
				throw new NotSupportMeterException();
			}
			MeterUsers meterUsers = record.getUser();
			// The same first-digit fallback as the Bluetooth mapping, with the same four-character
			// check and the same NumberFormatException on a non-digit first character.
			int firstNum = Integer.valueOf(projectCodeStr.substring(0, 1));
			switch (firstNum) {
			case 1:
				return new GeneralIRTMeter(connection, meterUsers, 50, 100, 5000, 3);
			case 2:
				return new GeneralWeightScaleMeter(connection, meterUsers, 50, 100, 5000, 3);
			case 3:
				if (projectCodeStr.startsWith("32")) {
					return new GeneralBgmAndBpmMeter(connection, meterUsers, 50, 100, 5000, 3);
				} else {
					return new GeneralBpmMeter(connection, meterUsers, 50, 100, 5000, 3);
				}
			case 4:
				return new GeneralBgmMeter(connection, meterUsers, 50, 100, 5000, 3);
			case 8:
				return new TD8201(connection, meterUsers);
			default:
				return null;
			}
		}
	}
}
