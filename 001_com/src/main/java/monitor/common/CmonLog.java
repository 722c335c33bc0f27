package monitor.common;

import com.dorrerio.commons.agent.api.Logger;
import com.dorrerio.commons.monitors.jmxmon.monitors.MonitorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CmonLog implements Logger, MonitorLogger {
	private String debugLogFileName = "NA";
	private String errorLogFileName = "NA";
	CmonConfig cmonConfig = null;
	/**
	 * Bare file or directory names matched exactly by clearLogs; entries with these names are
	 * never deleted at any depth.
	 */
	ArrayList clearLogsFilterList = new ArrayList(); // list file or directory
														// name which is
														// reserved file or
														// directory for clear
														// logs
	private CmonTraceLog cmonTraceLog = null;

	private String testRun = "NA";

	/**
	 * Failure counters are static, so all CmonLog instances share one throttle window.
	 */
	static long logFailledCount = 0;
	static long lastFailedLogTimeStamp = -1;
	static long maxLogFailedDuration = 300000;

	/**
	 * FATAL is the lowest level, so by default debugLog relies on debugFlag alone.
	 */
	public byte debugLevel = FATAL;

	public static byte FATAL = 0;
	public static byte ERROR = 1;
	public static byte WARN = 2;
	public static byte INFO = 3;
	public static byte DEBUG = 4;
	public static byte TRACE = 5;

	private long errorDumpTime = 30;
	/**
	 * Computed once from the initial errorDumpTime: 30 * 2 = 60.
	 */
	private long errorWaitTime = errorDumpTime * 2;

	public static int PRINT_EXCEPTION = 0;
	public static int PRINT_ERROR_MESSAGE = 1;

	public ConcurrentHashMap<String, Long> errorVsTimerMap = new ConcurrentHashMap<String, Long>();

	/**
	 * Both log names are joined to getLogFilePath() on every write, so a change to logFilePath
	 * takes effect immediately.
	 */
	public CmonLog(String debugLogFileName, String errorLogFileName, CmonConfig cmonConfig) {
		this.debugLogFileName = debugLogFileName;
		this.errorLogFileName = errorLogFileName;
		this.cmonConfig = cmonConfig;
		clearLogsFilterList.add("CavMonAgentDebug.log"); // reserved file or
															// directory name in
															// agent directory
		clearLogsFilterList.add("CavMonAgentTrace.log"); // reserved file or
															// directory name in
															// agent directory
		clearLogsFilterList.add("CavMonAgentError.log"); // reserved file or
															// directory name in
															// agent directory
		clearLogsFilterList.add("CavMonAgentError.log.prev"); // reserved file
																// or directory
																// name in agent
																// directory
		clearLogsFilterList.add("CavMonAgentTrace.log.prev"); // reserved file
																// or directory
																// name in agent
																// directory
		clearLogsFilterList.add("CavMonAgentDebug.log.prev"); // reserved file
																// or directory
																// name in agent
																// directory
		clearLogsFilterList.add("cmon.log"); // reserved file or directory name
												// in agent directory
		clearLogsFilterList.add("running_tests"); // reserved file or directory
													// name in agent directory
		clearLogsFilterList.add("scripts"); // reserved file or directory name
											// in agent directory
		cmonTraceLog = new CmonTraceLog(cmonConfig);
	}

	public boolean isDebugEnable() {
		return cmonConfig.getValue("debugFlag").equals("on");
	}

	public void setDebugLevel(byte dl) {
		debugLevel = dl;
	}

	public byte getDebugLevel() {
		return debugLevel;
	}

	public long getErrorWait() {
		return errorWaitTime;
	}

	public void setErrorWait(long time) {
		errorWaitTime = time;
	}

	public long getErrorDumpTime() {
		return errorDumpTime;
	}

	/**
	 * Takes minutes and stores milliseconds, so 2 becomes 120000. errorWaitTime was fixed at
	 * construction and is not changed here.
	 */
	public void setErrorDumpTime(long time) {
		errorDumpTime = TimeUnit.MINUTES.toMillis(time);
	}

	/***
	 * getDateTime() method to get formatted system date in the format
	 * MM/dd/yy HH:mm:ss
	 * @return
	 */
	private String getDateTime() {
		// A new formatter is created per call because SimpleDateFormat is not thread-safe and
		// logging runs on many threads.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		return sdf.format(new Date());
	}
	
	
	private String getLogFileName(String logFileName) {
		return logFileName;
	}

	
	public String getLogFilePath() {
		String logFilePath = cmonConfig.getValueWithPath("logFilePath");

		// An empty logFilePath falls back to the process working directory.
		if (logFilePath.length() == 0)
			logFilePath = System.getProperty("user.dir");

		return logFilePath;
	}

	/***
	 * debugLog() method to write the debug information in Mon Log file
	 * 
	 * @param cls - class name
	 * @param meth - method name
	 * @param inputParam1 - any input parameter for the class
	 * @param inputParam2 - any another 2nd input parameter for the class
	 * @param msg - message String for debugging
	 */
	public void debugLog(String cls, String meth, String inputParam1, String inputParam2, String msg) {
		String value = cmonConfig.getValue("debugFlag");
		// Debug lines are written when debugLevel is above FATAL or when debugFlag is "on". With
		// the default FATAL level, only the flag decides.
		if (debugLevel <= FATAL && (!value.equals("on")))
			return;

		debugLogAlways(cls, meth, inputParam1, inputParam2, msg);
	}

	/***
	 * debugLogStackTrace() method to write stack trace in Log file
	 * 
	 * @param cls - class name
	 * @param meth - method name
	 * @param inputParam1 - any input parameter for the class
	 * @param inputParam2 - any another 2nd input parameter for the class
	 * @param msg - message with stack trace information
	 * @param ex - Exception
	 */
	public void debugLogStackTrace(String cls, String meth, String inputParam1, String inputParam2, String msg,
			Exception ex) {
		// Unlike debugLog, only debugFlag is checked here; debugLevel has no effect.
		if (!cmonConfig.getValue("debugFlag").equals("on")) {
			return;
		}

		StringWriter stackTrace = new StringWriter();
		ex.printStackTrace(new PrintWriter(stackTrace));
		debugLogAlways(cls, meth, inputParam1, inputParam2, msg + stackTrace.getBuffer().toString());
	}

	/***
	 * debugLogAlways() method to write the message in the Debug log file
	 * 
	 * @param cls - Class name
	 * @param meth - method name
	 * @param inputParam1 - any input parameter for the class
	 * @param inputParam2 - any another 2nd input parameter for the class
	 * @param msg - message for debugging
	 */
	public void debugLogAlways(String cls, String meth, String inputParam1, String inputParam2, String msg) {
		// Line format: date|testRun|class|method|param1|param2|message.
		writeToFile(getLogFilePath() + "/" + getLogFileName(debugLogFileName), "Debug",
				getDateTime() + "|" + testRun + "|" + cls + "|" + meth + "|" + inputParam1 + "|" + inputParam2 + "|"
						+ msg);
	}

	/***
	 * errorLog() method to write the error occurs in the Class into error Log
	 * file
	 * 
	 * @param cls - class name
	 * @param meth - method name
	 * @param inputParam1 - any input parameter for the class
	 * @param inputParam2 - any another 2nd input parameter for the class
	 * @param msg - message of error occurs in the class
	 */
	public void errorLog(String cls, String meth, String inputParam1, String inputParam2, String msg) {
		writeToFile(getLogFilePath() + "/" + getLogFileName(errorLogFileName), "Error",
				getDateTime() + "|" + testRun + "|" + cls + "|" + meth + "|" + inputParam1 + "|" + inputParam2 + "|"
						+ msg);
	}

	/***
	 * stackTraceLog() method to write the stack trace logs in the error log file.
	 * based upon the logDestinationMode config value the stack trace goes to console, log file or both
	 * @param cls - class name
	 * @param meth - method name
	 * @param inputParam1 - any input parameter for the class
	 * @param inputParam2 - any another 2nd input parameter for the class
	 * @param msg - message of error occurs in the class
	 * @param ex - Exception
	 */
	public void stackTraceLog(String cls, String meth, String inputParam1, String inputParam2, String msg,
			Exception ex) {
		try {
			String filePath = getLogFilePath() + "/" + getLogFileName(errorLogFileName);
			String logDestinationMode = cmonConfig.getValue("logDestinationMode");
			
			if ((logDestinationMode == null) || (logDestinationMode.trim().equals(""))) {
				logDestinationMode = "logFile";
			}
			// The header line is written through writeToFile, which may roll the file over before
			// the trace is appended below.
			writeToFile(filePath, "Error",
					getDateTime() + "|" + testRun + "|" + cls + "|" + meth + "|" + inputParam1 + "|" + inputParam2
							+ "|" + msg + "|" + "Following is" + " the stack trace:");

			// Console output goes to System.err through printStackTrace(). A mode other than
			// console, logFile or both writes no trace.
			if ((logDestinationMode.equalsIgnoreCase("console")) || (logDestinationMode.equalsIgnoreCase("both")))
				ex.printStackTrace();

			if ((logDestinationMode.equalsIgnoreCase("logFile")) || (logDestinationMode.equalsIgnoreCase("both"))) {
				File f = new File(filePath);
				// Opened in append mode so the trace follows the header instead of replacing the
				// file.
				FileOutputStream fos = new FileOutputStream(f, true);
				PrintStream ps = new PrintStream(fos);
				ex.printStackTrace(ps);
				ps.close();
				fos.close();
			}
		} catch (Exception excep) {
			// Same throttle as writeToFile. The first failure after 300000 ms (5 minutes) prints
			// the skipped count and restarts the window; failures inside the window are only
			// counted. These statics are shared by every instance, so they change under the class lock.
			synchronized (CmonLog.class) {
				if (System.currentTimeMillis() - lastFailedLogTimeStamp > maxLogFailedDuration) {
					System.out.println("Last Log Timestamp = " + lastFailedLogTimeStamp + ", Current Timestamp = "
							+ System.currentTimeMillis() + ", Number of logs failed to write = " + logFailledCount
							+ ", Max Skip Log Ineterval = " + maxLogFailedDuration / 1000 + " secs.");
					System.out.println(msg);
					excep.printStackTrace();
					logFailledCount = 0;
					lastFailedLogTimeStamp = System.currentTimeMillis();
				} else {
					logFailledCount++;
				}
			}
		}
	}

	/***
	 * writeToFile() method to write in the log file
	 * 
	 * @param filePath - file path
	 * @param type - log type (Debug or Error)
	 * @param errorMsg - message to write
	 */
	private synchronized void writeToFile(String filePath, String type, String errorMsg) {
		try {
			String logDestinationMode = cmonConfig.getValue("logDestinationMode");

			if ((logDestinationMode == null) || (logDestinationMode.trim().equals(""))) {
				// The default differs in case from stackTraceLog's "logFile", but every comparison
				// uses equalsIgnoreCase, so both mean file only.
				logDestinationMode = "LogFile";
			}

			// Debug lines go to stdout; every other type goes to stderr.
			if ((logDestinationMode.equalsIgnoreCase("console")) || (logDestinationMode.equalsIgnoreCase("both"))) {
				if (type.equals("Debug")) {
					System.out.println(errorMsg);
				} else {
					System.err.println(errorMsg);
				}
			}
			
			if ((logDestinationMode.equalsIgnoreCase("LogFile")) || (logDestinationMode.equalsIgnoreCase("both"))) {
				File f = new File(filePath);
				// The file is opened and closed for each line, so f.length() below sees the size
				// that includes this line.
				FileOutputStream fos = new FileOutputStream(f, true);
				PrintStream ps = new PrintStream(fos);
				ps.println(errorMsg);
				ps.close();
				fos.close();
				
				// roll the log over to a .prev file once it exceeds the configured size
				if (f.length() > cmonConfig.getMaxLogSize()) {
					File pf = new File(filePath + ".prev");
					
					if (pf.exists())
						pf.delete();
					
					if (!f.renameTo(pf))
						System.out.println("ERROR in renaming log file to prev file");
					
					FileOutputStream emptyLog = new FileOutputStream(f);
					emptyLog.close();
				}
			}
		} catch (Exception ex) {
			// A failed Debug write is rerouted to the error log. A failed Error write never calls
			// errorLog again, so a broken error file cannot recurse; it only counts failures and
			// prints at most one summary to stdout every maxLogFailedDuration.
			if (type.equals("Debug")) {
				errorLog("Log", "writeToFile", "", "", "Exception - " + ex);
			} else {
				// The shared counters change under the class lock, as in stackTraceLog.
				synchronized (CmonLog.class) {
					if (System.currentTimeMillis() - lastFailedLogTimeStamp > maxLogFailedDuration) {
						System.out.println("Last Log TimeStamp = " + lastFailedLogTimeStamp + ", Current TimeStamp = "
								+ System.currentTimeMillis() + ", Number of logs failed to write = " + logFailledCount
								+ ", Max Skip Log Ineterval = " + maxLogFailedDuration / 1000 + " secs.");
						System.out.println(errorMsg);
						logFailledCount = 0;
						lastFailedLogTimeStamp = System.currentTimeMillis();
					} else {
						logFailledCount++;
					}
				}
			}
		}
	}

	/***
	 * setTestRun() method to set the test Run value
	 * @param trun - test run
	 */
	public void setTestRun(String trun) {
		testRun = trun;
	}

	/***
	 * getTestRun() method to get the test Run value
	 * @return
	 */
	public String getTestRun() {
		return testRun;
	}

	/***
	 * clearLogs() method to clear the logs of the defined retention period
	 * @param clearLogsRetentionPeriod - defined retention period
	 * @param dirToClear - directory name to clear
	 * @param cmonTraceLog - logging into Trace
	 * @return - true/false, if logs are clear then return true else false 
	 */
	public boolean clearLogs(long clearLogsRetentionPeriod, File dirToClear, CmonTraceLog cmonTraceLog) {
		// Walks the tree recursively and deletes only files, never directories. Reserved names are
		// matched exactly at every depth, and any name containing "GKE_event_log" is skipped.
		// listFiles returns null for a non-directory or an I/O error; the resulting exception is
		// caught and false is returned. A nested call's result is ignored, and failed single
		// deletions still return true.
		debugLog("CmonLog", "clearLogs", "", "", "Method called. File Path = " + dirToClear.getAbsolutePath()
				+ " logsToBeRetentedPeriod = " + clearLogsRetentionPeriod + " ms");
		try {
			File[] files = dirToClear.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (clearLogsFilterList.indexOf(files[i].getName()) > -1) {
					cmonTraceLog.monitorLog("NA", "NA", -1, "following file = " + files[i].getName()
							+ " is filtered due to reserved file or directory.", "");
				} else if (files[i].getName().indexOf("GKE_event_log") > -1) {
					cmonTraceLog.monitorLog("NA", "NA", -1, "following file = " + files[i].getName()
							+ " is filtered due to reserved file or directory.", "");
				} else if (files[i].isDirectory()) {
					clearLogs(clearLogsRetentionPeriod, files[i], cmonTraceLog);
				} else {
					long elapsedTime = System.currentTimeMillis() - files[i].lastModified();
					int count = 0;
					// A file is deleted only when its age is strictly greater than the retention
					// period, which is given in milliseconds.
					if (elapsedTime > clearLogsRetentionPeriod) {
						if (files[i].delete()) {
							cmonTraceLog.monitorLog("NA", "NA", -1,
									"Log file = " + files[i].getName()
											+ " is deleted, because last modification elapsed time is \""
											+ CmonUtils.convTimeToStr(elapsedTime)
											+ "\" and log retention period is \""
											+ CmonUtils.convTimeToStr(clearLogsRetentionPeriod) + "\".",
									"");
							debugLog("CmonLog", "clearLogs", "", "",
									"Log file = " + files[i].getName()
											+ " is deleted, because last modification elapsed time is \""
											+ CmonUtils.convTimeToStr(elapsedTime)
											+ "\" and log retention period is "
											+ CmonUtils.convTimeToStr(clearLogsRetentionPeriod) + "\".");
						} else {
							cmonTraceLog.monitorLog("NA", "NA", -1,
									"Error is deleting Log file = " + files[i].getName()
											+ " , because last modification elapsed time is \""
											+ CmonUtils.convTimeToStr(elapsedTime)
											+ "\" and log retention period is "
											+ CmonUtils.convTimeToStr(clearLogsRetentionPeriod) + "\".",
									"");
							errorLog("CmonLog", "clearLogs", "", "",
									"Error is deleting Log file = " + files[i].getName()
											+ " , because last modification elapsed time is \""
											+ CmonUtils.convTimeToStr(elapsedTime)
											+ "\" and log retention period is "
											+ CmonUtils.convTimeToStr(clearLogsRetentionPeriod) + "\".");
						}
					} else {
						cmonTraceLog.monitorLog("NA", "NA", -1,
								"Log file = " + files[i].getName()
										+ " is not deleted, because last modification elapsed time is \""
										+ CmonUtils.convTimeToStr(elapsedTime) + "\" and log retention period is "
										+ CmonUtils.convTimeToStr(clearLogsRetentionPeriod) + "\".",
								"");
						debugLog("CmonLog", "clearLogs", "", "",
								"Log file = " + files[i].getName()
										+ " is not deleted, because last modification elapsed time is \""
										+ CmonUtils.convTimeToStr(elapsedTime) + "\" and log retention period is "
										+ CmonUtils.convTimeToStr(clearLogsRetentionPeriod) + "\".");
					}
				}
			}
			return true;
		} catch (Exception ex) {
			stackTraceLog("CmonLog", "clearLogs", "", "", "Exception occurs in cleat logs -", ex);
			return false;
		}
	}

	/***
	 * main() method to test the class
	 * @param args - Parameter as String
	 */
	public static void main(String args[]) {
		CmonConfig cmonConfig = new CmonConfig();

		// A relative "logs" is resolved against the working directory. The directory must exist,
		// or the writes fail into the throttled handler.
		cmonConfig.addConfigParam("logFilePath", "logs");
		cmonConfig.addConfigParam("debugFlag", "on");

		CmonLog cmonLog = new CmonLog("testDebug.log", "testError.log", cmonConfig);

		cmonLog.debugLog("Log", "main", "", "", "Test Debug log");
		cmonLog.errorLog("Log", "main", "", "", "Test Error log");
	}

	/***
	 * info() method to write the information in the Debug file
	 * @param cls - class name
	 * @param meth -  Method name
	 * @param msg - Message for information
	 */
	public void info(String cls, String meth, String msg) {
		debugLog(cls, meth, "NA", "NA", msg);
	}

	/***
	 * debug() method to store the debugging information into the Debug file
	 * @param cls - class name
	 * @param method - method name
	 * @param msg - message for debugging
	 */
	public void debug(String cls, String method, String msg) {
		debugLog(cls, method, "NA", "NA", msg);
	}

	/**
	 * Bypasses both debugFlag and debugLevel.
	 */
	@Override
	public void logAlways(String cls, String meth, String msg) {
		debugLogAlways(cls, meth, "NA", "NA", msg);
	}

	/***
	 * warn() method to warn the error in the class
	 * @param cls - Class name
	 * @param method - Method name
	 * @param msg - Message for warning
	 */
	public void warn(String cls, String method, String msg) {
		errorLog(cls, method, "NA", "NA", msg);
	}

	/***
	 * warn() method to store the warning into Error logs with Stack trace information 
	 * @param cls - class name
	 * @param method - method name
	 * @param msg - message for warning
	 * @param t - Throwable
	 */
	public void warn(String cls, String method, String msg, Throwable t) {
		// A non-Exception Throwable such as an Error is wrapped, so its trace is logged as the cause.
		// msg is also passed as the first input field.
		stackTraceLog(cls, method, msg, "NA", msg, t instanceof Exception ? (Exception) t : new Exception(t));
	}

	/***
	 * error() method to store the error information into Error log file
	 * @param cls - class name
	 * @param method - method name
	 * @param msg - message for error
	 */
	public void error(String cls, String method, String msg) {
		errorLog(cls, method, "NA", "NA", msg);
	}

	/***
	 * error() method to store the error information with stack trace logs into Error Log file
	 * @param cls - class name
	 * @param method - method name
	 * @param msg - message for error
	 * @param t - Throwable
	 */
	public void error(String cls, String method, String msg, Throwable t) {
		// Wrapped as in warn when t is not an Exception.
		stackTraceLog(cls, method, "NA", "NA", msg, t instanceof Exception ? (Exception) t : new Exception(t));
	}

	/***
	 * trace() method to put trace
	 * @param cls - class name
	 * @param method - method name
	 * @param msg - message for error
	 */
	public void trace(String cls, String method, String msg) {
		debug(cls, method, msg);
	}

	/***
	 * logMbeanTrace() method to store the mbean trace call
	 * @param cls - class name
	 * @param method - method name
	 * @param msg - message 
	 */
	public void logMbeanTrace(String cls, String method, String msg) {
		logMbeanDebug(cls, method, msg);
	}

	/***
	 * logMbeanDebug() method to store the mbean debug call
	 * @param cls - class name
	 * @param method - method name
	 * @param msg - message 
	 */
	public void logMbeanDebug(String cls, String method, String msg) {
		debugLog(cls, method, "NA", "NA", msg);
	}

	/***
	 * logMbeanError() method to store the mbean Error into Error Log file
	 * @param cls - class name
	 * @param method - method name
	 * @param msg - message 
	 */
	public void logMbeanError(String cls, String method, String msg) {
		errorLog(cls, method, "NA", "NA", msg);
	}

	public void logMbeanError(String cls, String method, String msg, Throwable t) {
		// Wrapped as in warn when t is not an Exception.
		stackTraceLog(cls, method, "NA", "NA", msg, t instanceof Exception ? (Exception) t : new Exception(t));
	}

	/*
	 * This method use for check error time
	 */
	public int addUpdateErrorTime(String message) {
		// Null messages share the key "ERROR". The first occurrence stores the time and returns
		// PRINT_EXCEPTION. Repeats within errorDumpTime return PRINT_ERROR_MESSAGE; once that has
		// passed, the time is refreshed and PRINT_EXCEPTION is returned. With errorDumpTime 60000
		// ms, calls at 0, 30000 and 70000 return exception, message, exception, and the stored
		// time becomes 70000.
		long currentTime = System.currentTimeMillis();

		int currentStateFlag = PRINT_EXCEPTION;
		if (null == message)
			message = "ERROR";

		Object previousErrorTime = errorVsTimerMap.get(message);
		if (previousErrorTime != null) {
			// check we have to avoid this message in error dump or not
			currentStateFlag = isErrorDumpTime(message, currentTime);
			if (currentStateFlag == PRINT_ERROR_MESSAGE) {
				return PRINT_ERROR_MESSAGE;
			}

			return PRINT_EXCEPTION;
		} else {
			errorVsTimerMap.put(message, currentTime);
		}

		return PRINT_EXCEPTION;
	}

	/*
	 * this utility method checks whether the elapsed time since the message was
	 * last recorded is less than the error dump time; if not, the time is refreshed
	 */
	private int isErrorDumpTime(String key, long currentTime) {
		// The key is present here because addUpdateErrorTime looked it up just before calling
		// this.
		long previousTime = errorVsTimerMap.get(key);
		if (currentTime - previousTime < getErrorDumpTime()) {
			return PRINT_ERROR_MESSAGE;
		}
		errorVsTimerMap.put(key, currentTime);
		return PRINT_EXCEPTION;
	}

	/*
	 * this method removes map entries older than the error wait time
	 */
	public void clearErrorMap() {
		// Entries whose stored time is at least errorWaitTime old are dropped, so the next
		// occurrence of that message prints the full exception again. The difference is in
		// milliseconds, so setErrorWait expects milliseconds.
		if (null == errorVsTimerMap)
			return;

		long currentTime = System.currentTimeMillis();
		Iterator iterator = errorVsTimerMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry errorEntry = (Map.Entry) iterator.next();
			long previousTime = (Long) errorEntry.getValue();
			long timeDiff = currentTime - previousTime;
			if (timeDiff >= errorWaitTime) {
				iterator.remove();
			}
		}
	}
}
