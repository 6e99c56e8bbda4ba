/*
 * Logging helpers for this package. Each public method adds a level header and a calling method's
 * name, then forwards the text to AbsLog with the thread name included. A message is dropped when
 * its level's ordinal is below the ordinal of OUTPUT_LOG_LEVEL.
 */
package jp.co.dorvaren.ble;

import jp.co.dorvaren.utility.log.AbsLog;

class OHQLog extends AbsLog {
	
	public static final String TAG = OHQLog.class.getSimpleName();

	/**
	 * Counts stack frames up to the method that gets named; adding or removing a wrapper call
	 * between the public methods and methodNameString changes which frame is picked.
	 */
	private static final int STACK_DEPTH = 5;
	public static final boolean OUTPUT_LOG_ENABLED = true;
	private static final boolean OUTPUT_THREAD_NAME = true;
	private static final LogLevel OUTPUT_LOG_LEVEL = LogLevel.Verbose;
	
	public static void d(String message) {
		outputLog(LogLevel.Debug, "[DEBUG]", message);
	}
	
	public static void i(String message) {
		outputLog(LogLevel.Info, "[INFO]", message);
	}
	
	public static void w(String message) {
		outputLog(LogLevel.Warn, "[WARN]", message);
	}
	
	public static void e(String message) {
		outputLog(LogLevel.Error, "[ERROR]", message);
	}
	
	public static void vMethodIn() {
		outputLog(LogLevel.Verbose, "[IN]", "");		
	}	

	public static void vMethodIn(String message) {
		outputLog(LogLevel.Verbose, "[IN]", message);
	}
	
	public static void vMethodOut() {
		outputLog(LogLevel.Verbose, "[OUT]", "");		
	}
	
	public static void vMethodOut(String message) {
		outputLog(LogLevel.Verbose, "[OUT]", message);
	}
	
	private static void outputLog(LogLevel level, String header, String message) {
		// For example, d("x") builds "[DEBUG] <method> x", and vMethodIn() leaves a trailing space
		// because its message is empty.
		outputLog(level, header + " " + methodNameString(STACK_DEPTH) + " " + message);
	}
	
	private static void outputLog(LogLevel level, String message) {
		if (OUTPUT_LOG_LEVEL.ordinal() > level.ordinal()) {
			return;
		}

		outputLog(TAG, level, OUTPUT_THREAD_NAME, message);
	}
}
