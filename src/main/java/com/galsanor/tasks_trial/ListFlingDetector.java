package com.galsanor.tasks_trial;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener of the task rows: a mostly horizontal fling that is fast enough switches the
 * list. Every other gesture is left unconsumed, so row clicks and long clicks still fire.
 */
public class ListFlingDetector extends GestureDetector.SimpleOnGestureListener {

	/**
	 * Pixels per second divided by the swipe sensitivity: sensitivity 3 needs 800 px/s, 1 needs
	 * 2400 px/s and 5 needs 480 px/s.
	 */
	private static final int FLING_VELOCITY_BASE = 2400;

	private final TaskListContainer listContainer;

	public ListFlingDetector(TaskListContainer listContainer) {
		this.listContainer = listContainer;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null)
			return false;

		float distanceX = e2.getX() - e1.getX();
		float distanceY = e2.getY() - e1.getY();
		int minVelocity = FLING_VELOCITY_BASE / Math.max(1, UserPrefs.getSwipeSensitivity());

		if (Math.abs(distanceX) <= Math.abs(distanceY) || Math.abs(velocityX) < minVelocity)
			return false;

		// A fling to the left brings the next list, as if the page were pushed aside.
		if (distanceX < 0)
			listContainer.flingLeft();
		else
			listContainer.flingRight();
		return true;
	}
}
