/*
 * Checks that the extras block stored at the end of a task's notes survives an encode and decode
 * round trip in both its short and long forms. The form is chosen by the "pref_short_extras"
 * preference. The tests also check that notes which only look like an extras block stay plain
 * notes, and that null or empty input decodes to the "not set" values.
 */
package com.galsanor.tasks_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtrasUtilTest {

	@Before
	public void setUp() {
		// getSharedPrefs is handed this static context, so it must be set before any preference is
		// written.
		UserPrefs.context = RuntimeEnvironment.getApplication();
	}

	private void setShort(boolean isShort) {
		UserPrefs.getSharedPrefs(UserPrefs.context).edit().putBoolean("pref_short_extras", isShort).commit();
	}

	@Test
	public void extrasRoundTripInShortAndLongForm() {
		// hour, minute, repeat days, from complete
		int[][] cases = { {9, 5, 7, 1}, {-1, -1, 5301, 0}, {23, 59, -1, 0}, {0, 0, 5302, 1}, {-1, -1, 1, 0} };
		// Each case runs once in the long form and once in the short form, with the preference
		// switched before encoding.
		for (boolean isShort : new boolean[] {false, true}) {
			setShort(isShort);
			for (int[] c : cases) {
				String extras = ExtrasUtil.encodeExtras(c[0], c[1], c[2], c[3] == 1);
				// The user notes contain a newline and double braces, so the parser must pick out
				// only the final block. Empty notes cover a block that stands alone after the
				// newline.
				for (String userNotes : new String[] {"Buy milk\nand {{bread}}", ""}) {
					String notes = userNotes + "\n" + extras;
					String block = ExtrasUtil.getExtrasString(notes);
					assertEquals(notes, extras, block);
					// The newline that joins the notes to the block is removed along with the
					// block.
					assertEquals(userNotes, ExtrasUtil.getNotesWithoutExtras(notes));
					assertEquals(extras, c[0], ExtrasUtil.decodeReminderHours(block));
					assertEquals(extras, c[1], ExtrasUtil.decodeReminderMinutes(block));
					assertEquals(extras, c[2], ExtrasUtil.decodeRepeatDays(block));
					assertEquals(extras, c[3] == 1, ExtrasUtil.decodeRepeatFromComplete(block));
				}
			}
		}
		setShort(true);
		String shortForm = ExtrasUtil.encodeExtras(9, 5, 7, true);
		setShort(false);
		// The short form of the same values must come out shorter than the long form.
		assertTrue(shortForm.length() < ExtrasUtil.encodeExtras(9, 5, 7, true).length());
		// nothing to carry
		assertEquals("", ExtrasUtil.encodeExtras(-1, -1, -1, true));
	}

	@Test
	public void plainNotesAreNotTakenForExtras() {
		// Each string comes close to an extras block: it has the wrong contents, extra trailing
		// text or no braces. None of them may be split off from the notes.
		String[] plain = { "", "Call Bob", "line one\nline two", "a\n{{x r9:30 soon}}", "a\n{{extras: call mum}}",
				"a\nreminder at 09:30, repeat monthly", "a\n{{x r9:30}} and more" };
		for (String notes : plain) {
			assertEquals(notes, "", ExtrasUtil.getExtrasString(notes));
			assertEquals(notes, ExtrasUtil.getNotesWithoutExtras(notes));
		}
		assertEquals("", ExtrasUtil.getExtrasString(null));
		assertEquals("", ExtrasUtil.getNotesWithoutExtras(null));
		// An empty block decodes to -1 for each number and false for the flag, the same values
		// whose encoding is an empty string.
		assertEquals(-1, ExtrasUtil.decodeReminderHours(""));
		assertEquals(-1, ExtrasUtil.decodeReminderMinutes(""));
		assertEquals(-1, ExtrasUtil.decodeRepeatDays(""));
		assertEquals(false, ExtrasUtil.decodeRepeatFromComplete(""));
	}
}
