/* Compile-only skeleton written by the lead so that the whole builds early; its owner replaces it. */
package com.galsanor.tasks_trial;

import android.view.GestureDetector;

public class ListFlingDetector extends GestureDetector.SimpleOnGestureListener {
	public ListFlingDetector(TaskListContainer container) {}
}
