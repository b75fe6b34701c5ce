/*
 * Keeps the app's user settings in one SharedPreferences file and exposes them through static
 * getters and setters. When the version type is LITE, several of these settings are forced to
 * fixed values. init must run first: it stores the Context that getPrefs depends on, resets the
 * cached display values, decides the version type, loads the date order and 24-hour flag, and
 * repairs the quick-add list and collapse-list settings while the database is open. For market
 * builds, LicenseCallback later revises the version type asynchronously by comparing today's day
 * number with the stored day of the last licensed response. Font and checkbox values are cached
 * and reloaded only while newValues is set.
 */
package com.galsanor.tasks_trial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;

import java.util.ArrayList;

public class UserPrefs {
	
	public static final int THEME_DARK = 1;
	public static final int THEME_LIGHT = 2;
	
	public static final int DATE_SYSTEM = 0;
	public static final int DATE_MM_DD_YY = 1;
	public static final int DATE_DD_MM_YY = 2;
	public static final int DATE_YY_MM_DD = 3;
	
	public static final long FILTERED_GROUP_ID = 7202011l;
	
	public static final int DRAG_NEVER = 0;
	public static final int DRAG_SELECTED = 1;
	public static final int DRAG_ALWAYS = 2;
	
	public static final int SORT_CUSTOM_ORDER = 0;
	public static final int SORT_DUE_DATE_ASC = 1;
	public static final int SORT_DUE_DATE_DESC = 2;
	public static final int SORT_LAST_MODIFIED = 3;
	public static final int SORT_COMPLETED = 4;
	public static final int SORT_ALPHA_ASC = 5;
	public static final int SORT_ALPHA_DESC = 6;
	public static final int SORT_CREATE_DATE_ASC = 7;
	public static final int SORT_CREATE_DATE_DESC = 8;
	
	public static final int COLLAPSE_LIST_NEVER = 0;
	public static final int COLLAPSE_LIST_CUSTOM_ORDER = 1;
	public static final int COLLAPSE_LIST_ALWAYS = 2;
	
	/**
	 * Three characters giving the day, month and year order. initDateFormat fills it, and
	 * getDateFormatOrder rebuilds it when the stored format type no longer matches
	 * lastDateFormatType.
	 */
	private static char[] dateFormatOrder;
	private static int lastDateFormatType;
	
	/**
	 * Set only by init and null until then, which is what isInitialized reports; getPrefs and
	 * every getter that uses it fail before init has run.
	 */
	protected static Context context;
	private static final String PREFS_FILE_NAME = "TINJA_TASKS";
	
	private static final String LICENSING_KEY = "YOUR_LICENSING_PUBLIC_KEY";
	
	/**
	 * Cached copies of display preferences, filled by checkForNewValues only while newValues is
	 * true. Code that changes those preferences must set newValues so the next getter reloads
	 * them.
	 */
	private static int fontSize;
	private static boolean smallCheckbox;
	private static boolean checkboxPadding;
	private static boolean boldTopTasks;	
	public static boolean newValues;	
	
	public static enum VersionType { BETA, FULL_MARKET, FULL_NON_MARKET, LITE };
	
	private static VersionType prevVersionType;
	/**
	 * Stays BETA until identifyVersionType runs. prevVersionType keeps the value from before the
	 * latest identification, so allow logs only when the status actually changes to FULL_MARKET.
	 */
	private static VersionType versionType = VersionType.BETA;
	
	/**
	 * Both keys hold day numbers from Util.todayJulian as ints; the getters return -1 when a key
	 * is absent.
	 */
	private static String latestLicenseSuccessPrefKey = "pref_success";
	private static String latestLicenseCheckPrefKey = "pref_check";
	
	/**
	 * Grace periods in days: how long after the last licensed response a NOT_LICENSED answer, or
	 * an error, still leaves the full version enabled.
	 */
	private static final int LIC_MAX_DAYS_WITH_DONT_ALLOW = 3;
	private static final int LIC_MAX_DAYS_WITH_ERROR = 30;
	
	public static LicenseChecker licenseChecker;
	/**
	 * Blocks a second license check from starting while one is pending; each LicenseCallback
	 * outcome clears it.
	 */
	public static boolean isCheckingLicense = false;
	
	private static SharedPreferences getPrefs() {
		// Mode 0 is MODE_PRIVATE; getSharedPrefs opens the same file for callers that pass their
		// own Context.
		return context.getSharedPreferences(PREFS_FILE_NAME, 0);
	}
	
	public static SharedPreferences getSharedPrefs(Context context) {
		return context.getSharedPreferences(PREFS_FILE_NAME, 0);
	}
	
	public static String getSharedPrefsFileName() {
		return PREFS_FILE_NAME;
	}
	
	public static void init(Context embeddedContext) {
		
		// The database is opened before the try block so that the finally block closes it after
		// every step, including the list lookups in the quick-add repair, even if a step throws.
		DBHolder.initialize(embeddedContext);
		try {
			context = embeddedContext;
			
			fontSize = 18;
			smallCheckbox = false;
			checkboxPadding = false;
			newValues = true;
			boldTopTasks = false;
			
			dateFormatOrder = new char[3];
			lastDateFormatType = DATE_SYSTEM;
			
			identifyVersionType(embeddedContext);
			initDateFormat();
			// Called only for its side effect: on the first run it stores the system 24-hour
			// setting in the preferences.
			is24HourFormat();
			
			// ensure that the quickadd list setting is still valid
			long prefsId = getPrefs().getLong("quickAddListId", -1);
			// The quick-add id is stored as a string. A non-numeric value throws here, the
			// exception passes out of init, and the finally block still closes the database.
			long newId = Long.valueOf(getPrefs().getString("pref_quickadd_list", "-1"));
			// Migrates the older long key when the string key is unset. For example, prefsId 5 and
			// newId -1 give newId 5, which is then saved under the string key.
			if ( (newId == -1) && (prefsId != -1) ) {
				newId = prefsId;
				setQuickAddListId(newId);
			}
			// An inactive list is replaced with the highest undeleted list id. newId itself is not
			// updated, so the -1 test below still sees the original value.
			if (!DBLocalUtils.isListActive(newId)) {
				setQuickAddListId(DBLocalUtils.getMaxUndeletedListId());
			}
			
			// no quickadd list was ever set: create the offline account and list
			if (newId == -1) {
				// Runs only when no id was found under either key, and it overwrites the quick-add
				// id set just above.
				createOfflineAccount();
			}
			
			// update the collapseListChoice preference if it existed in the past, but not with the new choice
			if ( (!UserPrefs.getPrefs().contains("pref_list_collapse_choice")) && (UserPrefs.getPrefs().contains("pref_collapse_lists")) ) {
				// Maps the old boolean to the new choice: true becomes ALWAYS and false becomes
				// NEVER. The new key exists afterwards, so this migration happens only once.
				if (UserPrefs.getPrefs().getBoolean("pref_collapse_lists", false)) {
					UserPrefs.setCollapseListChoice(UserPrefs.COLLAPSE_LIST_ALWAYS);
				} else {
					UserPrefs.setCollapseListChoice(UserPrefs.COLLAPSE_LIST_NEVER);
				}
			}
			
		} finally {
			DBHolder.closeDB();
		}
	
	}
	
	/**
	 * The app_type string resource chooses the type, compared without case: LITE or TRIAL give
	 * LITE, and any unrecognised value gives FULL_MARKET. Only the FULL_MARKET branch starts a
	 * license check, at most once per day number and only from an Activity context. Any exception
	 * leaves FULL_NON_MARKET.
	 */
	private static void identifyVersionType(final Context embeddedContext) {
		final int todayJulian;
		try {
			prevVersionType = versionType;
			String appType = embeddedContext.getString(R.string.app_type);
			
			if ( (Util.equalNoCase(appType, "LITE")) || (Util.equalNoCase(appType, "TRIAL")) ) {
				versionType = VersionType.LITE;
			} else if (Util.equalNoCase(appType, "FULL_NON_MARKET")) {
				versionType = VersionType.FULL_NON_MARKET;
			} else if (Util.equalNoCase(appType, "BETA")) {
				versionType = VersionType.BETA;
			} else {
				versionType = VersionType.FULL_MARKET;
				todayJulian = Util.todayJulian();
				if ( (getLatestLicenseCheck() != todayJulian) && (embeddedContext instanceof Activity) ) {
					// The check day is recorded before the check starts, so a check that fails is
					// not retried until the day number changes.
					setLatestLicenseCheck(todayJulian);
					checkLicensing(embeddedContext);
				}
			}
			
		} catch (Exception e) {
			versionType = VersionType.FULL_NON_MARKET;
			Dbg.log("UserPrefs.identifyVersionType", e);
		}
	}
	
	/**
	 * Builds a LicenseChecker whose ServerManagedPolicy stores its cached response AES-encoded
	 * with the salt, the package name and the device's ANDROID_ID. checkAccess answers
	 * asynchronously through LicenseCallback, so versionType keeps its earlier value until a
	 * callback runs.
	 */
	private static void checkLicensing(Context embeddedContext) {
		
		if (isCheckingLicense)
			return;
		
		isCheckingLicense = true;
		
		LicenseCallback callback = new LicenseCallback();
		byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0 };

		String deviceId = Settings.Secure.getString(embeddedContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		licenseChecker = new LicenseChecker(embeddedContext, new ServerManagedPolicy(embeddedContext, new AESObfuscator(salt, embeddedContext.getPackageName(), deviceId)), LICENSING_KEY);
		licenseChecker.checkAccess(callback);
	}
	
	/**
	 * Each outcome sets versionType and clears isCheckingLicense, which lets a later
	 * checkLicensing call start again.
	 */
	private static class LicenseCallback implements LicenseCheckerCallback {
		
		@Override
		public void allow() {
			if (UserPrefs.prevVersionType != VersionType.FULL_MARKET) {
				Dbg.log("LicenseCallback", "License checker successfully received LICENSED response.");
			}
			versionType = VersionType.FULL_MARKET;
			// Today becomes the reference day that the grace windows in dontAllow and
			// applicationError measure from.
			setLatestLicenseSuccess( Util.todayJulian() );			
			isCheckingLicense = false;
		}
		
		@Override
		public void dontAllow() {
			Dbg.log("LicenseCallback", "License checker received NOT_LICENSED response.");
			final int todayJulian = Util.todayJulian();
			int latestSuccess = getLatestLicenseSuccess();
			
			// A NOT_LICENSED answer keeps the full version only if the last success falls in the
			// last three days and not in the future. With today 1000, a success on 998 passes
			// because 998 > 997, while 997, or a stored -1, gives LITE.
			if ( (latestSuccess <= todayJulian) && (latestSuccess > (todayJulian - LIC_MAX_DAYS_WITH_DONT_ALLOW)) ) {
				UserPrefs.versionType = VersionType.FULL_MARKET;
			} else {
				UserPrefs.versionType = VersionType.LITE;
			}
			isCheckingLicense = false;
		}

		@Override
		public void applicationError(ApplicationErrorCode errorCode) {
			Dbg.log("LicenseCallback", new Exception("License checker received error response: " + errorCode.name()));
			// On an error, the app drops to LITE only when the last success is more than 30 days
			// old. With today 1000, 969 < 970 gives LITE, while 970 keeps FULL_MARKET. Unlike
			// dontAllow, a success day later than today keeps FULL_MARKET.
			if (getLatestLicenseSuccess() < (Util.todayJulian() - LIC_MAX_DAYS_WITH_ERROR)) {
				UserPrefs.versionType = VersionType.LITE;
			} else {
				UserPrefs.versionType = VersionType.FULL_MARKET;
			}
			isCheckingLicense = false;
		}
		
	}
	
	public static int getLatestLicenseSuccess() {
		return getPrefs().getInt(latestLicenseSuccessPrefKey, -1);
	}
	
	public static void setLatestLicenseSuccess(int julian) {
		getPrefs().edit().putInt(latestLicenseSuccessPrefKey, julian).commit();
	}
	
	public static int getLatestLicenseCheck() {
		return getPrefs().getInt(latestLicenseCheckPrefKey, -1);
	}
	
	public static void setLatestLicenseCheck(int julian) {
		getPrefs().edit().putInt(latestLicenseCheckPrefKey, julian).commit();
	}
	
	public static boolean isBeta() {
		return versionType == VersionType.BETA;
	}
	
	public static boolean isFullMarket() {
		return versionType == VersionType.FULL_MARKET;
	}
	
	public static boolean isFullNonMarket() {
		return versionType == VersionType.FULL_NON_MARKET;
	}
	
	public static boolean isLite() {
		return versionType == VersionType.LITE;
	}
	
	public static int iconResource() {
		return isLite() ? R.drawable.icon_trial : R.drawable.icon;
	}
	
	/**
	 * Seeds the last-success day with today, so a market build gets the grace windows before any
	 * licensed response arrives, then identifies the version again. A new check starts only if
	 * none was recorded today.
	 */
	public static void setLicenseForFirstEverRun() {
		setLatestLicenseSuccess(Util.todayJulian());
		identifyVersionType(context);
	}
	
	public static boolean isInitialized() {
		return context != null;
	}
	
	/**
	 * Deletes any existing account with the offline email first, so repeated calls leave just one.
	 * It then adds the account, inserts an undeleted, expanded list for it, and points quick-add
	 * at whatever getMaxUndeletedListId returns.
	 */
	public static void createOfflineAccount() {
		long id = DBLocalUtils.getAccountId(context.getString(R.string.offline_task_account_email));
		
		if (id > -1) {
			DBLocalUtils.deleteAccount(id);
		}
		
		id = DBLocalUtils.addAccount(context.getString(R.string.offline_task_account_email));
		// The new account id is bound as a string parameter, alongside the fixed server list id
		// and name.
		DBHolder.execSQL(" insert into list (server_list_id, name, account_id, deleted, expanded) values (  ?, ?, ?, 0, 1 ) ", new String[] {"offline_list_id", "Offline List", "" + id}, DBHolder.LIST);
		setQuickAddListId(DBLocalUtils.getMaxUndeletedListId());
	}
	
	public static void setQuickAddListId(long listId) {
		SharedPreferences.Editor editor = getPrefs().edit();
		// Stored as a decimal string; getQuickAddListId and init read it back with Long.valueOf.
		editor.putString("pref_quickadd_list", "" + listId);
		editor.commit();
	}
	
	public static long getQuickAddListId() {
		return Long.valueOf(getPrefs().getString("pref_quickadd_list", "-1"));
	}
	
	public static boolean isQuickAddListSynced() {
		long listId = getQuickAddListId();
		// Counts as synced only when a list is set and that list's account email differs from the
		// offline account email, compared without case.
		return listId != -1 && !Util.equalNoCase(
				context.getString(R.string.offline_task_account_email), 
				DBLocalUtils.getAccountEmail(DBLocalUtils.getListAccountId(listId))
			);
	}
	
	public static boolean getHideDoneTask() {
		// The older show-done key, inverted, serves as the default. When the hide key is unset and
		// show is false, this returns true.
		return getPrefs().getBoolean("pref_hide_done_tasks", !getPrefs().getBoolean("pref_show_done_tasks", true));
	}
	
	public static boolean getPushDoneTasks() {
		return getPrefs().getBoolean("pref_push_done_tasks", false);
	}
	
	public static boolean getPushPastTasks() {
		return getPrefs().getBoolean("pref_push_past_tasks", false);
	}
	
	public static boolean getConfirmTaskDelete() {
		return getPrefs().getBoolean("pref_confirm_task_delete", true);
	}
	
	public static void setConfirmTaskDelete(boolean shouldConfirmTaskDelete) {
		getPrefs().edit().putBoolean("pref_confirm_task_delete", shouldConfirmTaskDelete).commit();
	}
	
	public static int getSyncFrequencyMinutes() {
		// A non-numeric value throws to the caller. Values below 30 or above 525600, which is a
		// year in minutes, reset to 60 and are written back. The default "-1" always triggers the
		// reset, so the first read stores 60.
		int ret = Integer.valueOf(getPrefs().getString("pref_sync_frequency", "-1"));
		if (ret > 24*60*365 || ret < 30) {
			ret = 60;
			setSyncFrequencyMinutes(""+ret);
		}
		return ret;
	}
	
	public static void setSyncFrequencyMinutes(String syncFrequency) {
		getPrefs().edit().putString("pref_sync_frequency", syncFrequency).commit();
	}
	
	public static boolean getPushChangesInstantly() {
		return getPrefs().getBoolean("pref_push_instant", true);
	}
	
	public static boolean getSyncWiFiOnly() {
		return getPrefs().getBoolean("pref_sync_wifi", false);
	}
	
	public static boolean getSyncWakeUp() {
		return getPrefs().getBoolean("pref_sync_wake", false);
	}
	
	public static boolean getShowUpdateDetails() {
		return getPrefs().getBoolean("pref_update_details", true);
	}
	
	public static boolean getNewTaskKeyboard() {
		return getPrefs().getBoolean("pref_new_task_keyboard", true);
	}
	
	public static void turnOffUpdateDetails() {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean("pref_update_details", false);
		editor.commit();
	}
	
	public static void setTheme(String themeValue) {
		// In LITE, theme changes are dropped, and getTheme always answers THEME_LIGHT.
		if (!isLite()) {
			getPrefs().edit().putString("pref_theme", themeValue).commit();
		}
	}
	
	public static int getTheme() {
		if (isLite()) {
			return Integer.valueOf(UserPrefs.THEME_LIGHT);
		}
		return Integer.valueOf(getPrefs().getString("pref_theme", "" + UserPrefs.THEME_LIGHT));
	}
	
	public static int applyTheme(Activity activity) {
		// The stored theme is compared with the theme_light resource parsed as an int; any other
		// value selects the dark theme. Android applies setTheme only if it is called before the
		// activity's views are created.
		if (getTheme() == Integer.valueOf( activity.getString(R.string.theme_light) )) {
			activity.setTheme(android.R.style.Theme_Light);
			return UserPrefs.THEME_LIGHT;
		} else {
			activity.setTheme(android.R.style.Theme);
			return UserPrefs.THEME_DARK;
		}
	}
	
	private static int getDateFormatType() {
		return Integer.valueOf(getPrefs().getString("pref_date_format", "" + DATE_SYSTEM));
	}
	
	/**
	 * DATE_SYSTEM and any unrecognised type take the order from Util.getSystemDateFormat. The type
	 * is recorded so that getDateFormatOrder can detect a later change.
	 */
	private static void initDateFormat() {
		
		lastDateFormatType = getDateFormatType();
		
		switch (lastDateFormatType) {
		case DATE_YY_MM_DD: {
			dateFormatOrder = new char[] {'y', 'M', 'd'};
			break;
		}
		case DATE_MM_DD_YY: {
			dateFormatOrder = new char[] {'M', 'd', 'y'};
			break;
		}
		case DATE_DD_MM_YY: {
			dateFormatOrder = new char[] {'d', 'M', 'y'};
			break;
		}
		default: {
			
			dateFormatOrder = Util.getSystemDateFormat(context);
			
			break;
		}
		}
	}
	
	public static char[] getDateFormatOrder() {
		// The preference is reread on every call, but the array is rebuilt only on a change; for
		// example, switching to DATE_DD_MM_YY yields d, M, y.
		if (getDateFormatType() != lastDateFormatType) {
			initDateFormat();
		}
		return dateFormatOrder;
	}
	
	public static boolean getShowAccountName() {
		return getPrefs().getBoolean("pref_show_account_name", false);
	}
	
	public static boolean getReminderRingtone() {
		return getPrefs().getBoolean("pref_ringtone", true);
	}
	
	public static void setRingtoneSound(String alarmSound) {
		getPrefs().edit().putString("pref_ringtone_sound", alarmSound).commit();
	}
	
	public static String getRingtoneSound(Uri defaultUri) {
		// LITE ignores any stored sound and always uses the caller's default.
		if (isLite()) {
			return defaultUri.toString();
		} else {
			return getPrefs().getString("pref_ringtone_sound", defaultUri.toString());
		}
	}
	
	public static boolean isRingtoneSoundSet() {
		return getPrefs().contains("pref_ringtone_sound");
	}
	
	public static boolean getReminderVibrate() {
		return getPrefs().getBoolean("pref_vibrate", true);
	}
	
	public static boolean getReminderLED() {
		return getPrefs().getBoolean("pref_led", true);
	}
	
	public static boolean getReminderCombine() {
		return isLite() ? false : getPrefs().getBoolean("pref_combine_reminders", false);
	}
	
	public static int getReminderSnooze() {		
		int ret = 10;	//default
		try {
			// A non-numeric value keeps 10 without storing it. Zero or a negative value is reset
			// to 10 and written back.
			ret = Integer.valueOf( getPrefs().getString("pref_snooze", "" + ret) );
		} catch (Exception e) {}
		
		if (ret <= 0) {
			ret = 10;
			getPrefs().edit().putString("pref_snooze", "" + ret).commit();
		}
		
		return ret;
	}
	
	/**
	 * Parses the comma-separated id string; for example, "4,9,12" gives [4, 9, 12]. Parsing stops
	 * at the first bad token but keeps the ids read before it. Like the add and clear methods, it
	 * locks on UserPrefs, so their read-modify-write steps do not interleave.
	 */
	public static synchronized ArrayList<Long> getStoredTaskIds() {
		
		String storedIds = getPrefs().getString("storedTaskIds", "");
		ArrayList<Long> ts = new ArrayList<Long>();
		try {
			int a = 0;
			int b = storedIds.indexOf(",");
			
			while (b > -1) {
				
				ts.add(Long.valueOf(storedIds.substring(a, b)));
				a = b + 1;
				
				b = storedIds.indexOf(",", a);
			}
			
			ts.add(Long.valueOf(storedIds.substring(a)));
		} catch (Exception e) {}
		
		return ts;
	}
	
	public static synchronized void addStoredTaskId(long taskId) {
		
		String storedIds = getPrefs().getString("storedTaskIds", "");
		// Duplicate ids are ignored. The nested call to getStoredTaskIds reenters the same class
		// lock.
		if (getStoredTaskIds().contains(taskId)) {
			return;
		}
		// The comma goes only between ids, which keeps the format that getStoredTaskIds splits.
		if (!Util.empty(storedIds)) { storedIds += ","; }
		storedIds += taskId;
		
		getPrefs().edit().putString("storedTaskIds", storedIds).commit();
	}
	
	public static synchronized void clearStoredTaskIds() {
		getPrefs().edit().putString("storedTaskIds", "").commit();
	}
	
	/**
	 * Reloads all four cached values once each time the flag is set, then clears it. A non-numeric
	 * font size falls back to 18.
	 */
	private static void checkForNewValues() {
		if (newValues) {
			try {
				fontSize = Integer.valueOf( getPrefs().getString("pref_font_size", "18") );
			} catch (Exception e) {
				fontSize = 18;
			}
			
			smallCheckbox = getPrefs().getBoolean("pref_small_checkbox", false);
			checkboxPadding = getPrefs().getBoolean("pref_checkbox_padding", false);
			boldTopTasks = getPrefs().getBoolean("pref_bold_top_tasks", false);
			newValues = false;
		}
	}
	
	public static int getFontSize() {
		checkForNewValues();
		return fontSize;
	}
	
	public static boolean getSmallCheckbox() {
		// LITE answers false without touching the cache.
		if (isLite()) { return false; }
		checkForNewValues();
		return smallCheckbox;
	}
	
	public static boolean getCheckboxPadding() {
		if (isLite()) { return false; }
		checkForNewValues();
		return checkboxPadding;
	}
	
	public static boolean getBoldTopTasks() {
		checkForNewValues();
		return boldTopTasks;
	}
	
	public static boolean getShowOfflineLists() {
		return getPrefs().getBoolean("pref_offline_list", false);
	}
	
	public static void setShowOfflineLists(boolean showOfflineLists) {
		getPrefs().edit().putBoolean("pref_offline_list", showOfflineLists).commit();
	}
	
	public static boolean getCollapseTasks() {
		return isLite() ? false : getPrefs().getBoolean("pref_collapse_tasks", true);
	}
	
	public static boolean getCalendarPicker() {
		return isLite() ? false : getPrefs().getBoolean("pref_calendar_picker", true);
	}
	
	public static boolean getHideDistant() {
		return isLite() ? false : getPrefs().getBoolean("pref_hide_distant", false);
	}
	
	public static int getDistantDays() {
		int ret = 365;
		try {
			// A non-numeric value keeps 365 and is not written back.
			ret = Integer.valueOf( getPrefs().getString("pref_distant_days", "" + ret) );
		} catch (Exception e) {
			
		}
		return ret;
	}
	
	public static void setComplexSortDialog(boolean complexSortDialog) {
		getPrefs().edit().putBoolean("complex_sort_dialog", complexSortDialog).commit();
	}
	
	public static boolean getComplexSortDialog() {
		return isLite() ? false : getPrefs().getBoolean("complex_sort_dialog", false);
	}
	
	/**
	 * On the first read for a list, the A key is seeded from the older per-list key, then the
	 * global key, then custom order. For example, list 7 with an older value of 1 gets
	 * SORT_DUE_DATE_ASC stored under its A key.
	 */
	public static int getSortOrderA(long listId) {
		if (!getPrefs().contains("pref_sort_order_a_" + listId)) {
			setSortOrderA(listId, getPrefs().getInt("pref_sort_order_" + listId, getPrefs().getInt("pref_sort_order", SORT_CUSTOM_ORDER)));
		}
		return getPrefs().getInt("pref_sort_order_a_" + listId, UserPrefs.SORT_CUSTOM_ORDER);
	}
	
	public static int getSortOrderB(long listId) {
		if (!getPrefs().contains("pref_sort_order_b_" + listId)) {
			// Seeded the same way as the A order, so the two keys start equal until one is changed
			// separately.
			setSortOrderB(listId, getPrefs().getInt("pref_sort_order_" + listId, getPrefs().getInt("pref_sort_order", SORT_CUSTOM_ORDER)));
		}
		return getPrefs().getInt("pref_sort_order_b_" + listId, UserPrefs.SORT_CUSTOM_ORDER);
	}
	
	public static void setSortOrderA(long listId, int value) {
		getPrefs().edit().putInt("pref_sort_order_a_" + listId, value).commit();
	}
	
	public static void setSortOrderB(long listId, int value) {
		getPrefs().edit().putInt("pref_sort_order_b_" + listId, value).commit();
	}
	
	public static void setSortOrderBoth(long listId, int value) {
		setSortOrderA(listId, value);
		setSortOrderB(listId, value);
	}
	
	public static boolean getSortApplyAll() {
		return getPrefs().getBoolean("pref_sort_apply_all", false);
	}
	
	public static void setSortApplyAll(boolean apply) {
		getPrefs().edit().putBoolean("pref_sort_apply_all", apply).commit();
	}
	
	public static boolean getPushGCal() {
		return isLite() ? false : getPrefs().getBoolean("pref_push_gcal", false);
	}
	
	public static void setPushGCal(boolean pushGCal) {
		getPrefs().edit().putBoolean("pref_push_gcal", pushGCal).commit();
	}
	
	public static String getGCalName() {
		return getPrefs().getString("pref_gcal_name", "GTO Tasks");
	}
	
	public static void setGCalName(String calName) {
		// An empty name is replaced with the default calendar name before it is stored.
		if (Util.empty(calName)) { calName = "GTO Tasks"; }
		getPrefs().edit().putString("pref_gcal_name", calName).commit();
	}
	
	public static boolean getGCalSafeMode() {
		return isLite() ? false : getPrefs().getBoolean("pref_gcal_safe_mode", false);
	}
	
	public static boolean getGCalLegacy() {
		return isLite() ? false : getPrefs().getBoolean("pref_gcal_legacy", true);
	}
	
	public static boolean getListNavButtons() {
		return getPrefs().getBoolean("pref_list_nav_buttons", false);
	}
	
	public static boolean getDeleteCompleted() {
		return getPrefs().getBoolean("pref_delete_completed", false);
	}
	
	public static boolean getNewTaskTop() {
		return getPrefs().getBoolean("pref_new_task_top", true);
	}
	
	public static boolean getBackDeselects() {
		return getPrefs().getBoolean("pref_back_deselects", true);
	}
	
	public static boolean getShowSyncErrors() {
		return getPrefs().getBoolean("pref_show_sync_errors", false);
	}
	
	public static void setShowSyncErrors(boolean value) {
		getPrefs().edit().putBoolean("pref_show_sync_errors", value).commit();
	}
	
	/**
	 * Has side effects. Whenever the preference differs from the extras_all_synced flag, the flag
	 * is updated to match and DBLocalUtils.extrasPushAll runs, so each switch of the setting
	 * triggers one full push on the next read.
	 */
	public static boolean getSyncExtras() {
		boolean ret = getPrefs().getBoolean("pref_sync_extras", false);
		boolean all = getPrefs().getBoolean("extras_all_synced", false);
		if (ret && !all) {
			getPrefs().edit().putBoolean("extras_all_synced", true).commit();
			DBLocalUtils.extrasPushAll();
		}
		if (!ret && all) {
			getPrefs().edit().putBoolean("extras_all_synced", false).commit();
			DBLocalUtils.extrasPushAll();
		}
		return ret;
	}
	
	public static boolean getShortExtras() {
		return getPrefs().getBoolean("pref_short_extras", false);
	}
	
	public static boolean getShowSyncTime() {
		return getPrefs().getBoolean("pref_show_sync_time", false);
	}
	
	public static boolean getShowHeadings() {
		return isLite() ? true : getPrefs().getBoolean("pref_show_headings", true);
	}
	
	public static boolean getColorHeadings() {
		return isLite() ? false : getPrefs().getBoolean("pref_heading_colors", true);
	}
	
	public static boolean getCollapseLists() {
		// Any choice other than ALWAYS or NEVER collapses only when list -1 uses custom order as
		// its A sort order. Reading that order may store its key the first time.
		if (UserPrefs.getCollapseListChoice() == COLLAPSE_LIST_ALWAYS) {
			return true;
		} else if (UserPrefs.getCollapseListChoice() == COLLAPSE_LIST_NEVER) {
			return false;
		} else {
			return UserPrefs.getSortOrderA(-1) == SORT_CUSTOM_ORDER;
		}
	}
	
	public static int getSwipeSensitivity() {
		int ret = 3;
		try {
			// A non-numeric value falls back to 3, as the max-lines and first-day getters below
			// fall back to their own defaults.
			ret = Integer.valueOf( getPrefs().getString("pref_swipe_sensitivity", "3") );
		} catch (Exception e) {}
		return ret;
	}
	
	public static int getDragNDrop() {
		int ret = 1;
		// In LITE the value is fixed at 1, which equals DRAG_SELECTED.
		if (isLite()) { return ret; }
		
		try {
			ret = Integer.valueOf( getPrefs().getString("pref_dragndrop", "" + DRAG_SELECTED) );
		} catch (Exception e) {}
		return ret;
	}
	
	public static boolean getAcceptCalendarDayOnClick() {
		return getPrefs().getBoolean("pref_select_cal_day_on_click", true);
	}

	public static boolean getSwipeEnable() {
		return getPrefs().getBoolean("pref_swipe_enable", true);
	}
	
	public static boolean getShowAllLists() {
		return getPrefs().getBoolean("pref_all_lists", true);
	}
	
	public static boolean getEnableSnooze() {
		return getPrefs().getBoolean("pref_enable_snooze", true);
	}
	
	public static boolean is24HourFormat() {
		try {
			// The system 24-hour setting is copied only while the key is absent, so later system
			// changes are not picked up. Without a context, the stored value or false is returned.
			if ( (!getPrefs().contains("pref_24h_format")) && (context != null) ) {
				boolean is24Hour = DateFormat.is24HourFormat(context);
				getPrefs().edit().putBoolean("pref_24h_format", is24Hour).commit();
			}
		} catch (Exception e) {}
		
		return getPrefs().getBoolean("pref_24h_format", false);
	}
	
	public static void set24HourFormat(boolean is24Hour) {
		getPrefs().edit().putBoolean("pref_24h_format", is24Hour).commit();
	}
	
	public static int getMaxLinesName() {
		int ret = 2;
		try {
			ret = Integer.valueOf( getPrefs().getString("pref_max_lines_name", "2") );
		} catch (Exception e) {}
		return ret;
	}
	
	public static int getMaxLinesNotes() {
		int ret = 2;
		try {
			ret = Integer.valueOf( getPrefs().getString("pref_max_lines_notes", "2") );
		} catch (Exception e) {}
		return ret;
	}
	
	public static int getFirstDayOfWeek() {
		int ret = 1;
		try {
			ret = Integer.valueOf( getPrefs().getString("pref_first_day_of_week", "1") );
		} catch (Exception e) {}
		return ret;
	}
	
	public static boolean getExpandSelected() {
		return getPrefs().getBoolean("pref_expand_selected", true);
	}
	
	public static void setComplexSortHelpDisplayed(boolean complexSortHelpDisplayed) {
		getPrefs().edit().putBoolean("complex_sort_help_displayed", complexSortHelpDisplayed).commit();
	}
	
	public static boolean getComplexSortHelpDisplayed() {
		return isLite() ? false : getPrefs().getBoolean("complex_sort_help_displayed", false);
	}
	
	public static boolean getHeadingsSmart() {
		return getPrefs().getBoolean("pref_headings_smart", true);
	}
	
	public static boolean getShowMoveTasksButton() {
		return getPrefs().getBoolean("pref_show_move_tasks_button", false);
	}
	
	public static boolean getUndatedFirst() {
		return getPrefs().getBoolean("pref_undated_first", false);
	}
	
	public static int getCollapseListChoice() {
		// Stored as a string; both the default "1" and any unparsable value give
		// COLLAPSE_LIST_CUSTOM_ORDER.
		int ret = COLLAPSE_LIST_CUSTOM_ORDER;
		try {
			ret = Integer.valueOf( getPrefs().getString("pref_list_collapse_choice", "1") );
		} catch (Exception e) {}
		return ret;
	}
	
	public static void setCollapseListChoice(int newVal) {
		getPrefs().edit().putString("pref_list_collapse_choice", ""+newVal).commit();
	}
	
}
