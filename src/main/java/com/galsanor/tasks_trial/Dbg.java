/*
 * Writes log lines and exception summaries to the local debug message store, swallowing any
 * exception raised while formatting or storing, so a logging call does not throw to its caller.
 */
package com.galsanor.tasks_trial;

import android.content.Context;

import com.galsanor.tasks_trial.db.DBLocalUtils;

public class Dbg {

	public static void log(String sClass, String sMessage) {
	    try {
	    	// replaceAll strips the package prefix, so a class in the db subpackage shows as
	    	// db.ClassName.
	    	sMessage = "LOG - " + sClass.replaceAll("com.galsanor.tasks_trial.", "") + ": " + sMessage;
			DBLocalUtils.addDebugMessage(sMessage);			
		} 
	    catch (Exception e) {
	    	Context context = UserPrefs.context;
	    }		
	}
	
	public static void log(String sClass, Exception e) {
	    try {
			String sMessage = "ERROR - " + sClass.replaceAll("com.galsanor.tasks_trial.", "") + ": ";
			
			// Reports the top frame plus the first frame whose class contains galsanor but not
			// DBHolder, falling back to the top frame. An empty stack trace makes this index
			// throw, and the message is then dropped.
			StackTraceElement ste = e.getStackTrace()[0];
			
			StackTraceElement steTinja = ste;
			for (int c = 0; c < e.getStackTrace().length; c++) {
				if (e.getStackTrace()[c].getClassName().indexOf("galsanor") >= 0 &&
					e.getStackTrace()[c].getClassName().indexOf("DBHolder") < 0)
				{
					steTinja = e.getStackTrace()[c];
					break;
				}
			}
			
			sMessage = sMessage + e.getClass().getName() + ": " + e.getMessage() +
				" - " + ste.getClassName() + "." + ste.getMethodName() + ", " +
				steTinja.getClassName().replaceAll("com.galsanor.tasks_trial.", "") + ":" + 
				steTinja.getLineNumber();
			
			DBLocalUtils.addDebugMessage(sMessage);	
		} 
	    catch (Exception ex) {
	    	Context context = UserPrefs.context;
	    }
		
	}

	
}
