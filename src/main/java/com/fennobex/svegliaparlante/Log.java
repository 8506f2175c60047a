/*
 * Sends verbose, info and error messages to android.util.Log under the single fixed tag "Sveglia",
 * optionally with an exception's stack trace.
 */
package com.fennobex.svegliaparlante;

class Log 
{
	public static final String LOGTAG = "Sveglia";
	static final boolean LOGV = false;
	
	static void v(String logMe) {
		android.util.Log.v(LOGTAG, logMe);
	}
	
	static void i(String logMe) {
		android.util.Log.i(LOGTAG, logMe);
	}

	static void e(String logMe) {
		android.util.Log.e(LOGTAG, logMe);
	}
	
	static void e(String logMe, Exception ex) {
		android.util.Log.e(LOGTAG, logMe, ex);
	}
}
