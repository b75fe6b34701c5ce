/*
 * Binds one cursor row of a task list into a row view, which is shown either as a heading bar, as
 * a task row or not at all, and wires the row's click, long-click, swipe and drag-handle listeners
 * back to the TaskListContainer. The container owns the selected task id, and the helper keeps
 * only the view currently drawn as selected, so highlighting a new row first unhighlights the old
 * one. Highlighting can expand the name and notes, turns URLs, emails and phone numbers into links
 * and shows the drag handle. Unhighlighting undoes each of these. Most display choices are read
 * from UserPrefs on every bind.
 */
package com.galsanor.tasks_trial.adapter2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.Time;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsanor.tasks_trial.Dbg;
import com.galsanor.tasks_trial.ListFlingDetector;
import com.galsanor.tasks_trial.R;
import com.galsanor.tasks_trial.TaskListContainer;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.db.DBLocalUtils;

public class AdapterHelper {

	/**
	 * Left padding in pixels per indent level; indent 3 gives 60 pixels before the task name.
	 */
	private static final int tabPadding = 20;

	/**
	 * Stays null when swipe was off at construction, and onTouch never creates it later, so swipes
	 * need a new helper once the preference is turned on.
	 */
	private GestureDetector gestureDetector = null;
	private TaskListContainer listContainer;

	/**
	 * The single row view drawn as selected, remembered so the next highlight or clearSelection
	 * can reset it.
	 */
	private View highlightedView = null;

	private Context context;

	public AdapterHelper(TaskListContainer listContainer, Context context) {
		this.listContainer = listContainer;
		this.context = context;
		if (UserPrefs.getSwipeEnable()) {
			this.gestureDetector = new GestureDetector(context, new ListFlingDetector(listContainer));
		}
	}

	/**
	 * Returning true consumes the event as a fling, which keeps the row's click listeners from
	 * firing. If the detector throws, a fresh detector gets the same event once more. If that also
	 * throws, both exceptions are logged and the event passes on as unconsumed.
	 */
	final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (gestureDetector != null && UserPrefs.getSwipeEnable()) {
				try {
					if (gestureDetector.onTouchEvent(event)) {
						return true;
					}
				} catch (Exception e) {
					// recreate the detector and retry once
					gestureDetector = new GestureDetector(context, new ListFlingDetector(listContainer));
					try {
						if (gestureDetector.onTouchEvent(event)) {
							return true;
						}
					} catch (Exception e2) {
						Dbg.log("AdapterHelper.onTouch_A", e);
						Dbg.log("AdapterHelper.onTouch_B", e2);
					}
				}
			}
			return false;
		}
	};

	View.OnClickListener taskRowListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (v.getId() == R.id.TaskCompletedCheckbox) {
				// bindTaskView tags the checkbox with its task id.
				final long taskId = (Long) v.getTag();
				boolean completed = ((CheckBox) v).isChecked();
				listContainer.setTaskComplete(taskId, completed);

			} else if (v.getId() == R.id.TaskRowLayout ||
					v.getId() == R.id.TaskNotesText ||
					v.getId() == R.id.TaskNotesExpandedText ||
					v.getId() == R.id.TaskNameText) {

				// Name and notes views sit inside the row layout, so climb the parents until the
				// row, whose tag holds the id used for selection and highlighting.
				View layout = v;
				while (layout.getId() != R.id.TaskRowLayout) {
					layout = (View) layout.getParent();
				}

				long taskId = (Long) layout.getTag();

				// Clicking an unselected task moves the highlight and the selection to it;
				// clicking the selected task again clears the selection.
				if (taskId != listContainer.getSelectedTask()) {
					highlightSelection(layout);
					listContainer.setSelectedTask(taskId);
				} else {
					clearSelection();
				}
			}
		}
	};

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Resolves the row and task id the same way as a click, and the container decides
			// whether the long click is consumed.
			View layout = v;
			while (layout.getId() != R.id.TaskRowLayout) {
				layout = (View) layout.getParent();
			}

			long taskId = (Long) layout.getTag();

			return listContainer.onTaskLongClick(taskId, layout);
		}
	};

	/**
	 * A reused view may still hold an earlier row's state, so each branch sets visibility, paint
	 * flags, colours and listeners explicitly. mode limits which listeners are attached, and
	 * isCollapsible decides whether the expand button may appear.
	 */
	public void bindTaskView(View view, final Cursor cursor, int mode, final boolean isCollapsible) {

		LinearLayout row = (LinearLayout) view.findViewById(R.id.TaskRowLayout);
		View tdit = view.findViewById(R.id.TaskDropIndicatorTop);
		View tdib = view.findViewById(R.id.TaskDropIndicatorBottom);
		TextView heading = (TextView) view.findViewById(R.id.TaskHeading);

		// A row is a heading only if both heading columns exist and the heading text is non-null
		// and non-empty. With coloured headings off, the colour is forced to 0, which gives a
		// light grey bar.
		boolean isHeading = false;
		int indexHeading = cursor.getColumnIndex("heading");
		int indexHeadingColor = cursor.getColumnIndex("heading_color");
		if ((indexHeading >= 0) && (indexHeadingColor >= 0)) {
			if (!cursor.isNull(indexHeading)) {
				String headingString = cursor.getString(indexHeading);
				if (!Util.empty(headingString)) {
					isHeading = true;
					int headingColor = cursor.getInt(indexHeadingColor);
					if (!UserPrefs.getColorHeadings()) {
						headingColor = 0;
					}
					heading.setText(headingString);
					heading.setTextSize(UserPrefs.getFontSize());
					heading.setBackgroundColor(headingColor == 0 ? Color.LTGRAY : headingColor);
					// Red headings take white text for contrast.
					if (headingColor == Color.RED) {
						heading.setTextColor(Color.WHITE);
					} else {
						heading.setTextColor(Color.BLACK);
					}
				}
			}
		}

		if (isHeading) {
			// Headings show when the show-headings preference is on, or when list -1 is displayed
			// and sorted in custom order. Otherwise the whole item collapses, because all four
			// views are GONE.
			if (UserPrefs.getShowHeadings() || ((listContainer.getDisplayListId() == -1L) &&
					(UserPrefs.getSortOrderA(-1L) == UserPrefs.SORT_CUSTOM_ORDER))) {
				heading.setVisibility(View.VISIBLE);
				row.setVisibility(View.GONE);
				tdit.setVisibility(View.GONE);
				tdib.setVisibility(View.GONE);
			} else {
				heading.setVisibility(View.GONE);
				row.setVisibility(View.GONE);
				tdit.setVisibility(View.GONE);
				tdib.setVisibility(View.GONE);
			}

		} else {
			row.setVisibility(View.VISIBLE);
			heading.setVisibility(View.GONE);

			View name_layout = view.findViewById(R.id.TaskNameLayout);
			TextView name = (TextView) view.findViewById(R.id.TaskNameText);
			TextView tnote = (TextView) view.findViewById(R.id.TaskNotesText);
			TextView tnoteex = (TextView) view.findViewById(R.id.TaskNotesExpandedText);
			CheckBox completedBox = (CheckBox) view.findViewById(R.id.TaskCompletedCheckbox);
			ImageView repeatImage = (ImageView) view.findViewById(R.id.TaskRepeatImage);
			ImageButton expandButton = (ImageButton) view.findViewById(R.id.TaskCollapseExpand);
			final ImageView dragHandle = (ImageView) view.findViewById(R.id.TaskDragHandle);

			// Column 0 holds the task id.
			final long taskId = cursor.getLong(0);
			int indentLevel = cursor.getInt(cursor.getColumnIndex("indent"));
			if (indentLevel > 0) {
				name_layout.setPadding(indentLevel * tabPadding, 0, 0, 0);
			} else {
				name_layout.setPadding(0, 0, 0, 0);
			}
			// Any value of 1 or more counts as completed, which gives grey, struck-through text.
			// The flag is cleared again for open tasks so a reused view doesn't keep the
			// strike-through.
			boolean completed = cursor.getInt(cursor.getColumnIndex("completed")) >= 1;
			int textColor;
			if (completed) {
				textColor = Color.GRAY;
				name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				textColor = (UserPrefs.getTheme() == UserPrefs.THEME_LIGHT ? Color.BLACK : Color.WHITE);

				name.setPaintFlags(name.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
			}

			//top tasks bold
			if (UserPrefs.getBoldTopTasks()) {
				long parentId = cursor.getLong(cursor.getColumnIndex("parent_task_id"));
				// A negative parent id marks a top-level task. With the preference off, the
				// typeface is left as the view already has it.
				if (parentId < 0) {
					name.setTypeface(Typeface.DEFAULT_BOLD);
				} else name.setTypeface(Typeface.DEFAULT);
			}

			name.setTextColor(textColor);
			tnote.setTextColor(textColor);
			tnoteex.setTextColor(textColor);

			completedBox.setTag(taskId);
			completedBox.setOnClickListener(taskRowListener);
			completedBox.setChecked(completed);

			String dateString = cursor.getString(cursor.getColumnIndex("task_date"));

			// task_date holds a Julian day number, with empty or "0" meaning no date. The year is
			// shown only when it differs from the current year, and double spaces in the result
			// are collapsed.
			if (Util.empty(dateString) || ("0".equalsIgnoreCase(dateString))) {
				dateString = "";
			} else {
				Time taskDate = new Time();
				taskDate.setJulianDay(Integer.valueOf(dateString));
				Time now = new Time();
				now.setToNow();
				now.normalize(false);
				dateString = Util.formatDate(taskDate, true, taskDate.year != now.year, false);
			}
			dateString = dateString.replaceAll("  ", " ");

			int hour = cursor.getInt(cursor.getColumnIndex("reminder_hour"));
			int minute = cursor.getInt(cursor.getColumnIndex("reminder_minute"));
			String timeString = Util.formatTime(hour, minute, true);

			String notestr = "";
			int repeat = cursor.getInt(cursor.getColumnIndex("repeat_days"));
			if (repeat > 0) {
				repeatImage.setVisibility(View.VISIBLE);
				if (UserPrefs.getTheme() == UserPrefs.THEME_LIGHT)
					repeatImage.setImageResource(R.drawable.repeat);
				else repeatImage.setImageResource(R.drawable.repeat_white);
			} else {
				repeatImage.setVisibility(View.GONE);
			}
			// The notes line joins date, time and notes, each of the first two followed by two
			// spaces, so date D, time T and notes N give "D  T  N". Empty parts are skipped.
			notestr += Util.empty(dateString) ? "" : (dateString + "  ");
			notestr += Util.empty(timeString) ? "" : (timeString + "  ");
			notestr += cursor.getString(cursor.getColumnIndex("notes"));

			// The collapsed copy replaces newlines with spaces for the line-limited view, while
			// the expanded copy keeps them.
			String notestrCollapsed = notestr.replaceAll("\n", " ");
			tnote.setText(notestrCollapsed);
			tnoteex.setText(notestr);

			if (isCollapsible) {
				// Without a child_count column, the expand button keeps whatever visibility it
				// had.
				int i = cursor.getColumnIndex("child_count");
				if (i >= 0) {
					boolean hasChildren = cursor.getInt(i) > 0;
					if (hasChildren) {
						expandButton.setVisibility(View.VISIBLE);
					} else {
						expandButton.setVisibility(View.GONE);
					}

					boolean expanded = cursor.getInt(cursor.getColumnIndex("expanded")) >= 1;
					if (expanded) {
						expandButton.setImageResource(R.drawable.subtask_collapse);
					} else {
						expandButton.setImageResource(R.drawable.subtask_expand);
					}

					expandButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The selection is cleared before the expanded flag is flipped in the
							// database, and then the container is told so it can redraw the list.
							clearSelection();
							DBLocalUtils.toggleTaskExpanded(taskId);
							listContainer.onExpandOrCollapse();
						}
					});
				}
			} else {
				expandButton.setVisibility(View.GONE);
			}

			// Only the normal and collapsible-lists modes make rows selectable by click and long click.
			if (mode == TaskListAdapter.LISTMODE_NORMAL || mode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS) {
				row.setTag(taskId);
				row.setOnClickListener(taskRowListener);
				row.setOnLongClickListener(longClickListener);

				name.setTag(taskId);
				name.setOnClickListener(taskRowListener);
				name.setOnLongClickListener(longClickListener);

				tnote.setTag(taskId);
				tnote.setOnClickListener(taskRowListener);
				tnote.setOnLongClickListener(longClickListener);

				tnoteex.setTag(taskId);
				tnoteex.setOnClickListener(taskRowListener);
				tnoteex.setOnLongClickListener(longClickListener);
			}

			// Swipe detection is attached in every mode, not only the selectable ones.
			row.setOnTouchListener(touchListener);
			name.setOnTouchListener(touchListener);
			tnote.setOnTouchListener(touchListener);
			tnoteex.setOnTouchListener(touchListener);

			// In move-task mode the handle gets no listener and its visibility is left as is.
			// Otherwise ACTION_DOWN reports the task and the handle's top offset. Returning false
			// lets the event continue.
			if (mode != TaskListAdapter.LISTMODE_MOVE_TASK) {
				dragHandle.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							listContainer.onTouchTaskDragHandle(taskId, event, dragHandle.getTop());
						}
						return false;
					}
				});
				if (UserPrefs.getDragNDrop() == UserPrefs.DRAG_ALWAYS) {
					dragHandle.setVisibility(View.VISIBLE);
				} else {
					dragHandle.setVisibility(View.GONE);
				}
			}

			// Both notes views start visible when there is text, and highlightSelection or
			// unhighlight below then hides the one that doesn't apply.
			if (Util.empty(notestr)) {
				tnote.setVisibility(View.GONE);
				tnoteex.setVisibility(View.GONE);
			} else {
				tnote.setVisibility(View.VISIBLE);
				tnoteex.setVisibility(View.VISIBLE);
			}

			int fontSize = UserPrefs.getFontSize();
			name.setTextSize(fontSize);
			// Notes are 3 smaller than the name with a floor of 10: font 16 gives 13, and font 12
			// gives 9, raised to 10.
			int noteSize = fontSize - 3;
			noteSize = noteSize < 10 ? 10 : noteSize;
			tnote.setTextSize(noteSize);
			tnoteex.setTextSize(noteSize);

			tnote.setMaxLines(UserPrefs.getMaxLinesNotes());
			// The expanded notes view is capped at 250 lines, while the collapsed one follows the
			// preference.
			tnoteex.setMaxLines(250);

			if (UserPrefs.getCheckboxPadding()) {
				((LinearLayout.LayoutParams) completedBox.getLayoutParams()).bottomMargin
						= 16;
				((LinearLayout.LayoutParams) completedBox.getLayoutParams()).topMargin
						= 16;
			}
			if (UserPrefs.getSmallCheckbox()) {
				completedBox.setButtonDrawable(R.drawable.btn_check_sml);
				// The small checkbox is fixed at 33 pixels high; the normal one wraps its
				// drawable.
				completedBox.getLayoutParams().height = 33;
			} else {
				completedBox.setButtonDrawable(R.drawable.btn_check);
				completedBox.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}

			// The highlight is rebuilt from the container's selected id, so the selection survives
			// rebinding and scrolling.
			if (taskId == listContainer.getSelectedTask()) {
				highlightSelection(row);
			} else {
				unhighlight(row);
			}

			// The drop indicators carry the task id and are red in the light theme, yellow
			// otherwise.
			if (tdit != null) {
				tdit.setTag(taskId);
				if (UserPrefs.getTheme() == UserPrefs.THEME_LIGHT)
					tdit.setBackgroundColor(Color.RED);
				else
					tdit.setBackgroundColor(Color.YELLOW);
			}

			if (tdib != null) {
				tdib.setTag(taskId);
				if (UserPrefs.getTheme() == UserPrefs.THEME_LIGHT)
					tdib.setBackgroundColor(Color.RED);
				else
					tdib.setBackgroundColor(Color.YELLOW);
			}
		}
	}

	/**
	 * Only one row stays highlighted. With expand-selected on, the name may grow to 1000 lines and
	 * the full notes replace the collapsed ones. Links are added only while the row is selected,
	 * and the drag handle appears unless drag-and-drop is set to never.
	 */
	private void highlightSelection(View row) {
		if (highlightedView != null) {
			unhighlight(highlightedView);
		}
		highlight(row);
		highlightedView = row;

		TextView name = (TextView) row.findViewById(R.id.TaskNameText);
		TextView notes = (TextView) row.findViewById(R.id.TaskNotesText);
		TextView notesex = (TextView) row.findViewById(R.id.TaskNotesExpandedText);

		if (UserPrefs.getExpandSelected()) {
			name.setMaxLines(1000);
			notes.setVisibility(View.GONE);
			notesex.setVisibility(Util.empty(notesex.getText()) ? View.GONE : View.VISIBLE);
		} else {
			name.setMaxLines(UserPrefs.getMaxLinesName());
			notes.setVisibility(Util.empty(notes.getText()) ? View.GONE : View.VISIBLE);
			notesex.setVisibility(View.GONE);
		}

		Linkify.addLinks(name, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		Linkify.addLinks(notes, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		Linkify.addLinks(notesex, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		if (UserPrefs.getDragNDrop() != UserPrefs.DRAG_NEVER) {
			ImageView dragHandle = (ImageView) row.findViewById(R.id.TaskDragHandle);
			dragHandle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The selected id -1 matches no task, so no row highlights on the next bind.
	 */
	private void clearSelection() {
		if (highlightedView != null) {
			unhighlight(highlightedView);
		}
		listContainer.setSelectedTask(-1);
	}

	private void highlight(View row) {
		// The dark theme uses red and other themes use yellow.
		row.setBackgroundColor(UserPrefs.getTheme() == UserPrefs.THEME_DARK ? Color.RED : Color.YELLOW);
	}

	private void unhighlight(View row) {
		// Restores the name line limit, shows the collapsed notes only if non-empty, and hides the
		// expanded notes.
		row.setBackgroundColor(Color.TRANSPARENT);

		TextView nameText = (TextView) row.findViewById(R.id.TaskNameText);
		TextView notesText = (TextView) row.findViewById(R.id.TaskNotesText);
		TextView notesExpandedText = (TextView) row.findViewById(R.id.TaskNotesExpandedText);

		nameText.setMaxLines(UserPrefs.getMaxLinesName());
		notesText.setVisibility(Util.empty(notesText.getText()) ? View.GONE : View.VISIBLE);
		notesExpandedText.setVisibility(View.GONE);

		// resetting the text drops the links added on highlight
		nameText.setText(nameText.getText().toString());
		notesText.setText(notesText.getText().toString());
		notesExpandedText.setText(notesExpandedText.getText().toString());

		// The drag handle stays only when it is always shown.
		if (UserPrefs.getDragNDrop() != UserPrefs.DRAG_ALWAYS) {
			ImageView dragHandle = (ImageView) row.findViewById(R.id.TaskDragHandle);
			dragHandle.setVisibility(View.GONE);
		}
	}

	/**
	 * Pass-throughs that let adapters reach the container's selection and list state without
	 * holding the container.
	 */
	protected long getSelectedTask() {
		return listContainer.getSelectedTask();
	}

	protected void setSelectedTask(long taskId) {
		listContainer.setSelectedTask(taskId);
	}

	protected void setLastExpandedListId(long listId) {
		listContainer.setLastExpandedListId(listId);
	}

	public void finishMove() {
		listContainer.finishMove();
	}
}
