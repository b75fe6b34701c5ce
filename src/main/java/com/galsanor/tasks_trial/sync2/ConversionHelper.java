/* Compile-only skeleton written by the lead so that the whole builds early; its owner replaces it. */
package com.galsanor.tasks_trial.sync2;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

public class ConversionHelper {
	public static boolean hasConvertedAPI(String offlineAccountEmail) { return true; }
	public static void clearActionCacheAndDebugging() {}
	public static long mergeListConvertAPI(TaskList list, long accountId) { return -1; }
	public static void mergeTaskConvertAPI(Task task, long listDbId, int sortOrder) {}
}
