/*
 * Shows a month grid in a dialog where the user picks a date, and reports the result through
 * OnDateChosenListener as a year, zero-based month and day, or as a removal. Two pieces of state
 * move independently: monthDisplayed and yearDisplayed say which month the grid shows, while
 * dateSelected holds the picked date, which may lie in another month. After a change to either,
 * refreshTitle and refreshWeeks rebuild the title and the six-row grid from that state.
 */
package com.galsanor.tasks_trial;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;

public class CalendarDialog extends Dialog {

	/**
	 * Months passed to onDateChosen run from 0 to 11, as in Time.month.
	 */
	public interface OnDateChosenListener {
		public void onDateChosen(CalendarDialog dialog, int iYear, int iMonth, int iDay);
		public void onDateRemoved(CalendarDialog dialog);
	};
	
	/**
	 * Month and year the grid shows; the month is zero-based, and addDisplayMonth keeps it within
	 * 0 to 11.
	 */
	private int monthDisplayed, yearDisplayed;
	private OnDateChosenListener listener;
	private Time dateSelected;
	
	/**
	 * Result of the go-to date picker: it moves both the selection and the grid to the picked
	 * date, and refreshWeeks runs last so it sees both changes.
	 */
	private DatePickerDialog.OnDateSetListener goToDialogListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			dateSelected.year = year;
			dateSelected.month = monthOfYear;
			dateSelected.monthDay = dayOfMonth;
			
			refreshTitle();
			
			monthDisplayed = monthOfYear;
			yearDisplayed = year;
			
			refreshWeeks();

		}
	};
	
	/**
	 * The layout must be set before selectDay, because selectDay refreshes views found in it.
	 * iMonth is zero-based, and an iDay past the month's end rolls into the next month through
	 * normalize.
	 */
	public CalendarDialog(Context context, OnDateChosenListener callBack, int iYear, int iMonth, int iDay) {
		super(context);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.calendar_dialog);	
		
		final int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	WindowManager.LayoutParams params = getWindow().getAttributes();
        	params.width = WindowManager.LayoutParams.FILL_PARENT;
        	getWindow().setAttributes(params);
        }
		
		listener = callBack;
		
		yearDisplayed = iYear;
		monthDisplayed = iMonth;

		selectDay(iDay);
		
		setButtonListeners();
		
	}
	
	/**
	 * Returns a new Time on each call, so callers may change it freely; normalize fills the
	 * derived fields such as the weekday.
	 */
	private Time today() {
		Time now = new Time();
		now.setToNow();
		now.normalize(false);
		return now;
	}
	
	private void setDisplayToCurrentMonth() {
		Time now = today();
		monthDisplayed = now.month;
		yearDisplayed = now.year;
	}

	/**
	 * Shifts the grid by iNum months and carries into the year: from month 11 with iNum 1 the
	 * month becomes 12, then 0 with the year one higher; from month 0 with iNum -1 it becomes 11
	 * with the year one lower. The selection is left alone.
	 */
	private void addDisplayMonth(int iNum) {
		monthDisplayed += iNum;
		while (monthDisplayed < 0) {
			monthDisplayed += 12;
			yearDisplayed --;
		}
		while (monthDisplayed > 11) {
			monthDisplayed -= 12;
			yearDisplayed ++;
		}

		refreshWeeks();
	}

	/**
	 * Replaces the selection with a fresh Time for today and brings the grid to the current month.
	 */
	private void selectToday() {
		dateSelected = today();
		setDisplayToCurrentMonth();
		
		refreshTitle();
		refreshWeeks();
		
	}
	
	/**
	 * Selects day iDay of the displayed month. On first use dateSelected comes from today(), so
	 * its other fields are already set. normalize rolls overflow forward: day 31 in a 30-day month
	 * becomes the 1st of the next month, which the grid then does not mark as selected.
	 */
	private void selectDay(int iDay) {
		if (dateSelected == null)
			dateSelected = today();

		dateSelected.month = monthDisplayed;
		dateSelected.year = yearDisplayed;
		dateSelected.monthDay = iDay;

		dateSelected.normalize(false);
		
		refreshTitle();

		refreshWeeks();
	}
	
	private void refreshTitle() {
		TextView titleBar = (TextView) this.findViewById(R.id.CalendarTitle);
		titleBar.setText(Util.formatDate(dateSelected, true, true, true));
	}
	
	private void setButtonListeners() {

		this.findViewById(R.id.CalendarMonthPrev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { addDisplayMonth(-1); }
		});

		this.findViewById(R.id.CalendarMonthNext).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { addDisplayMonth(1); }
		});
		
		this.findViewById(R.id.CalendarGoTo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(getContext(),
						goToDialogListener, dateSelected.year,
						dateSelected.month, dateSelected.monthDay);
				dialog.show();
			}
		});

		// A press on Today when another date is selected jumps to today; a press when today is
		// already selected accepts it and closes, like OK.
		this.findViewById(R.id.CalendarToday).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Time curDate = today();
				if (dateSelected.year == curDate.year &&
					dateSelected.month == curDate.month &&
					dateSelected.monthDay == curDate.monthDay)
				{
					listener.onDateChosen(CalendarDialog.this, dateSelected.year, dateSelected.month, dateSelected.monthDay);
					cancel();
				}
				else {
					setDisplayToCurrentMonth();
					selectToday();
					refreshWeeks();					
				}
				
			}
		});
		
		this.findViewById(R.id.CalendarOK).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				listener.onDateChosen(CalendarDialog.this, dateSelected.year, dateSelected.month, dateSelected.monthDay);
				cancel();
			}
		});
		
		// Reports a removal instead of a date; the current selection is not passed on.
		this.findViewById(R.id.CalendarRemove).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				listener.onDateRemoved(CalendarDialog.this);
				cancel();
			}
		});
		
	}
	
	/**
	 * getDayOfWeekString takes 1 for Sunday up to 7 for Saturday, so index 0 of dowStrings stays
	 * unused.
	 */
	private void refreshWeekdayTitles() {
		String[] dowStrings = new String[8];
		for (int c = 1; c < dowStrings.length; c++) {
			 dowStrings[c] = DateUtils.getDayOfWeekString(c, DateUtils.LENGTH_SHORTER);
		}

		int weekStartsOn = UserPrefs.getFirstDayOfWeek();
		
		View titlesLayout = this.findViewById(R.id.CalendarWeekdayTitles);
		for (int c = 0; c < 7; c++) {
			TextView label = (TextView) titlesLayout.findViewWithTag(c + "");
			// Label c shows day c + weekStartsOn, wrapped back into 1 to 7: with weeks starting on
			// Monday (2), label 6 gives 8, which wraps to 1, Sunday.
			int dayToDisplay = c + weekStartsOn;
			if (dayToDisplay > 7) dayToDisplay -= 7;
			else if (dayToDisplay < 1) dayToDisplay += 7;
			label.setText(dowStrings[dayToDisplay]);
		}
	}
	

	private void refreshWeeks() {
		refreshWeekdayTitles();

		TextView monthName = (TextView) this.findViewById(R.id.CalendarMonthText);
		monthName.setText(DateUtils.getMonthString(monthDisplayed, DateUtils.LENGTH_MEDIUM) + " " + yearDisplayed);
		
		// MonthDisplayHelper yields six rows of seven day numbers; the first row starts with the
		// end of the previous month, and the last rows finish with the start of the next.
		MonthDisplayHelper mdh = new MonthDisplayHelper(yearDisplayed, monthDisplayed, UserPrefs.getFirstDayOfWeek());
		
		int[] weekIDs = {R.id.CalendarWeek0, R.id.CalendarWeek1, R.id.CalendarWeek2, R.id.CalendarWeek3, R.id.CalendarWeek4, R.id.CalendarWeek5};

		Time now = today();
		
		// Both markers stay -1 unless today or the selection lies in the displayed month, so no
		// day number can match them.
		int nThisMonthToday = -1;
		if (now.year == yearDisplayed && now.month == monthDisplayed)
			nThisMonthToday = now.monthDay;

		int nSelectedDay = -1;
		if (dateSelected.year == yearDisplayed && dateSelected.month == monthDisplayed) 
			nSelectedDay = dateSelected.monthDay;
		
		// curMonth tracks which month the current cell belongs to. It starts one below
		// monthDisplayed for the leading days of the previous month, and becomes -1 when the
		// displayed month is January.
		int curMonth = monthDisplayed - 1;
		
		for (int c = 0; c < 6; c++) {
		
			View weekLayout = this.findViewById(weekIDs[c]);
			
			int [] digits = mdh.getDigitsForRow(c);
			
			for (int n = 0; n < 7; n++) {
				
				final int dayNum = digits[n];

				final boolean thisMonth; 
				
				// This increment for the next month's day 1 must run before the check below. In
				// the other order, the shown month's own day 1 would set curMonth to
				// monthDisplayed and then at once advance it. Example: with digits 29, 30, 1,
				// cells 29 and 30 stay in the previous month, the first 1 starts the shown month,
				// and the later 1 moves on to the following month.
				if (curMonth == monthDisplayed && dayNum == 1) {
					curMonth ++;
				}
				if (curMonth < monthDisplayed && dayNum == 1) {
					curMonth = monthDisplayed; 
				}
				
				thisMonth = (curMonth == monthDisplayed); 				
				
				TextView day = (TextView) weekLayout.findViewWithTag(n + "");
				day.setText(dayNum + "");
				
				// Every cell is restyled on each refresh because the same views are reused for
				// every month; a cell that showed today earlier would otherwise keep its italic
				// grey style.
				if (nThisMonthToday == dayNum) {
					day.setTypeface(day.getTypeface(), Typeface.ITALIC);
					day.setTextColor(Color.argb(0xFF, 0xA8, 0xA8, 0xA8));
				}
				else {
					day.setTypeface(Typeface.create(day.getTypeface(), Typeface.NORMAL));
					day.setTextColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));					
				}

				// Matching numbers in the neighbouring months' cells get styled too, but those
				// cells are hidden below.
				if (nSelectedDay == dayNum)
					day.setBackgroundColor(Color.argb(0x80, 0x00, 0xFF, 0x00));
				else
					day.setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00));

				if (thisMonth) {
					// dayNum is final, so the handler keeps this cell's number. When the
					// accept-on-click preference is on, the tap also reports the date and closes
					// the dialog.
					day.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							selectDay(dayNum);
							
							if (UserPrefs.getAcceptCalendarDayOnClick()) {
								listener.onDateChosen(CalendarDialog.this, dateSelected.year, dateSelected.month, dateSelected.monthDay);
								cancel();
							}
						}
					});
					day.setVisibility(View.VISIBLE);
				}
				else {
					// This replaces any handler set while the cell belonged to an earlier
					// displayed month. INVISIBLE, unlike GONE, keeps the cell's space, so the
					// columns stay aligned.
					day.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// do nothing
						}
					});
					day.setVisibility(View.INVISIBLE);
				}

			}
		}		
		
	}

	/**
	 * Back confirms the current selection when taps do not accept at once; with accept-on-click
	 * on, back only closes without reporting.
	 */
	@Override
	public void onBackPressed() {
		if (!UserPrefs.getAcceptCalendarDayOnClick())
			listener.onDateChosen(this, dateSelected.year,
					dateSelected.month, dateSelected.monthDay);
		this.cancel();
	}

}
