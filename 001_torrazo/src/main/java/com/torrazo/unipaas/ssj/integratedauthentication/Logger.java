/*
 * Prints timestamped messages to standard output only while the static debug flag is on, which
 * stays off until debug(true) is called. SEVERITY declares three instances whose toInt values 0 to
 * 2 index SeverityMessages, so the two must stay in the same order.
 */
package com.torrazo.unipaas.ssj.integratedauthentication;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class Logger {
	
	static class SEVERITY {
		private SEVERITY(int value) {
			this.value = value;
		}

		static final SEVERITY INFO = new SEVERITY(0);
		
		static final SEVERITY WARNING = new SEVERITY(1);
		
		static final SEVERITY ERROR = new SEVERITY(2);
		
		private int value;
		
		int toInt() {
			return value;
		}
	}

	private static final String[] SeverityMessages = { "INFO", "WARNING",
		"ERROR" };

	static boolean debug = false;
	
	static void debug(boolean enableDebug) {
		debug = enableDebug;
	}

	static boolean debug() {
		return debug;
	}

	static void log(String message, SEVERITY severity) {
		
		if (debug) {

			Calendar cal = Calendar.getInstance();
			// Day first, then month and year; hh is the hour on the 12-hour clock.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");

			StringBuffer logMsg = new StringBuffer("[ Proxy : ");
			logMsg.append(SeverityMessages[severity.toInt()]);
			logMsg.append(" " + sdf.format(cal.getTime()));
			logMsg.append(" : ]\t");
			logMsg.append(message);
			System.out.println(logMsg.toString());

		}
	}
	
	static void log(String message) {

		if (debug) {
			// Prints the message bare, without the severity prefix or timestamp.
			System.out.println(message);
		}
		
	}
	
	static void logLine() {
		if (debug) {
			System.out
					.println("-------------------------------------------------------------------------------");
		}
	}

}
