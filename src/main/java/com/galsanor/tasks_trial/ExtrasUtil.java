package com.galsanor.tasks_trial;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A task's reminder and repeat, carried to the server as a block on the last line of its notes.
 * Long form: "{{extras: reminder at 09:30, repeat every 7 days, from completion}}" (or "repeat
 * monthly", "repeat yearly"); short form (UserPrefs.getShortExtras): "{{x r9:30 d7 c}}", with the
 * stored repeat code. Either decodes; a last line that does not match one form whole is the
 * user's own text.
 */
public class ExtrasUtil {

	private static final int REPEAT_MONTHLY = 5301;
	private static final int REPEAT_YEARLY = 5302;

	// groups: 1 hour, 2 minute, 3 days, 4 monthly, 5 yearly, 6 from completion
	private static final Pattern LONG = Pattern.compile(
			"\\{\\{extras:(?: reminder at (\\d{1,2}):(\\d\\d))?"
			+ "(?:,? repeat (?:every (\\d{1,9}) days?|(monthly)|(yearly)))?(,? from completion)?\\}\\}");
	// groups: 1 hour, 2 minute, 3 days, 4 from completion
	private static final Pattern SHORT = Pattern.compile(
			"\\{\\{x(?: r(\\d{1,2}):(\\d\\d))?(?: d(\\d{1,9}))?( c)?\\}\\}");

	/**
	 * "" when there is neither a reminder (hour and minute 0 or more) nor a repeat (days above 0).
	 * From-completion is written only with a repeat.
	 */
	public static String encodeExtras(int hour, int minute, int repeatDays, boolean fromComplete) {
		boolean reminder = hour >= 0 && minute >= 0;
		boolean repeat = repeatDays > 0;
		if (!reminder && !repeat)
			return "";

		StringBuilder sb = new StringBuilder();
		if (UserPrefs.getShortExtras()) {
			sb.append("{{x");
			if (reminder)
				sb.append(" r").append(hour).append(":").append(String.format("%02d", minute));
			if (repeat)
				sb.append(" d").append(repeatDays).append(fromComplete ? " c" : "");
		} else {
			sb.append("{{extras:");
			if (reminder)
				sb.append(" reminder at ").append(String.format("%02d:%02d", hour, minute));
			if (repeat) {
				sb.append(reminder ? "," : "").append(" repeat ");
				if (repeatDays == REPEAT_MONTHLY)
					sb.append("monthly");
				else if (repeatDays == REPEAT_YEARLY)
					sb.append("yearly");
				else
					sb.append("every ").append(repeatDays).append(repeatDays == 1 ? " day" : " days");
				sb.append(fromComplete ? ", from completion" : "");
			}
		}
		return sb.append("}}").toString();
	}

	/**
	 * The block on the last line of the notes, or "".
	 */
	public static String getExtrasString(String notes) {
		if (notes == null)
			return "";
		String last = notes.substring(notes.lastIndexOf('\n') + 1).trim();
		return (LONG.matcher(last).matches() || SHORT.matcher(last).matches()) ? last : "";
	}

	/**
	 * The notes without the block and the "\n" before it; "" for null.
	 */
	public static String getNotesWithoutExtras(String notes) {
		if (notes == null)
			return "";
		if (Util.empty(getExtrasString(notes)))
			return notes;
		return notes.substring(0, Math.max(notes.lastIndexOf('\n'), 0));
	}

	public static int decodeReminderHours(String extras) {
		Matcher m = match(extras);
		return m == null || m.group(1) == null ? -1 : Integer.parseInt(m.group(1));
	}

	public static int decodeReminderMinutes(String extras) {
		Matcher m = match(extras);
		return m == null || m.group(2) == null ? -1 : Integer.parseInt(m.group(2));
	}

	public static int decodeRepeatDays(String extras) {
		Matcher m = match(extras);
		if (m == null)
			return -1;
		if (m.group(3) != null)
			return Integer.parseInt(m.group(3));
		if (m.pattern() == LONG && m.group(4) != null)
			return REPEAT_MONTHLY;
		if (m.pattern() == LONG && m.group(5) != null)
			return REPEAT_YEARLY;
		return -1;
	}

	public static boolean decodeRepeatFromComplete(String extras) {
		Matcher m = match(extras);
		if (m == null)
			return false;
		return m.group(m.pattern() == LONG ? 6 : 4) != null;
	}

	private static Matcher match(String extras) {
		if (extras == null)
			return null;
		Matcher m = LONG.matcher(extras);
		if (m.matches())
			return m;
		m = SHORT.matcher(extras);
		return m.matches() ? m : null;
	}
}
