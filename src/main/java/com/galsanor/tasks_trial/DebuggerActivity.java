/*
 * Lists stored debug log rows, showing shortened log and error texts that expand to the full text
 * when a row is tapped. The options menu leads to two confirmation dialogs. One composes an email
 * with every stored description plus the app version and SDK level. The other clears the store and
 * restarts the activity so the list is queried again. The query cursor backs the adapter for the
 * activity's whole life, and which side closes it depends on the SDK level.
 */
package com.galsanor.tasks_trial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.DBQueries;

public class DebuggerActivity extends ListActivity {

    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_CLEAR_CONFIRM = 2;
    private static final int DIALOG_EMAIL_ALL_CONFIRM = 3;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.setTitle("Debug Logs");

		Cursor c = DBQueries.getDebugQuery();
		manageCursor(c);
		
		// The from and to arrays pair by position, so date_time fills DbgDateTime and so on; each
		// column name must exist in the debug query.
		ListAdapter adapter = new SimpleCursorAdapter(this, 
				R.layout.debugger_list_item, c, 
				new String[] {"date_time", "log_msg_short", "err_msg_short"}, 
				new int[] {R.id.DbgDateTime, R.id.DbgLogMessage, R.id.DbgErrorMessage});
		this.setListAdapter(adapter);
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// The adapter shares this cursor, so its position is saved and restored around the read.
		// The full texts go into the tapped row's own views and stay until the adapter binds that
		// view again, which puts the short columns back.
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
		Cursor c = adapter.getCursor();
		int nPrevPos = c.getPosition();
		
		c.moveToPosition(position);
		
		String sLogMessage = c.getString(c.getColumnIndex("log_msg"));
		String sErrorMessage = c.getString(c.getColumnIndex("err_msg"));
		
		((TextView) v.findViewById(R.id.DbgLogMessage)).setText(sLogMessage);
		((TextView) v.findViewById(R.id.DbgErrorMessage)).setText(sErrorMessage);
		
		c.moveToPosition(nPrevPos);
		
	}
	
    /**
     * Called once per id; the activity keeps the built dialog for later showDialog calls. Unknown
     * ids get null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog result = null;
    	
    	if (id == DIALOG_EMAIL_ALL_CONFIRM) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage("Select OK to compose an email to Acme Apps containing these logs.\n\n" +
    				"You will have an opportunity to review and edit the email before sending.\n\n" +
    				"No personal information is included in the logs.")
    				.setCancelable(true)
    				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						emailAll();
    						dialog.cancel();
    			    	}
    				})
    				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    					}
    				});
    		result = builder.create();
    	}
    	else if (id == DIALOG_CLEAR_CONFIRM) {
    		
    		// After clearing, the open cursor still holds the old rows, so the activity is
    		// restarted to run the query again.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder   .setIcon(R.drawable.warning)
    				.setMessage("This will clear all debug logs from Google Tasks Organizer.")
    				.setCancelable(true)
    				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						DBLocalUtils.clearDebugMessages();
    						dialog.cancel();
    						reloadActivity();
    			    	}
    				})
    				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    					}
    				});
    		result = builder.create();
    	}
        
        return result;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.debugger_menu, menu);
		return true;
	}
	
	/**
	 * Every item, known or not, is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
        case R.id.menuDebugEmailAll:
            showDialog(DIALOG_EMAIL_ALL_CONFIRM);
			break;
        case R.id.menuDebugClear:
            showDialog(DIALOG_CLEAR_CONFIRM);
			break;
		default:
			break;
		}
		
		return true;
	}
	
	private void emailAll() {

		String sDesc = DBLocalUtils.getAllDebugDescriptions();
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		String sSubject = "GTO Debug Logs";
		// When UserPrefs.isLite() is true, "Lite" is placed directly before the version name. The
		// stored log text follows the version code and SDK level.
		String sBody = "\nPlease review the following GTO " + (UserPrefs.isLite() ? "Lite" : "") + 
						Util.getVersionName(this) + "/" + Util.getVersionCode(this) +
						"_sdk#" + Build.VERSION.SDK_INT  +
						" debug logs:\n\n" +
						sDesc;
		
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@acmeapps.example"});

		// startActivity throws when no app handles the send intent; the user then gets a toast,
		// and a failure to show even that is ignored.
		try {
		    startActivity(emailIntent);
		} 
		catch (Exception e) {
			try {
				Toast.makeText(this, "Could not find email app.", Toast.LENGTH_LONG).show();
			}
			catch (Exception ex2) {
			}
		}
	}
	
	
	private void manageCursor(Cursor cur) {
		
		// Only below SDK 9 does the activity manage the cursor's lifecycle. From SDK 9 on,
		// onDestroy closes it.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD)
			this.startManagingCursor(cur);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is taken back from the list adapter, which still holds it at this point.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
			((SimpleCursorAdapter) getListAdapter()).getCursor().close();
	}
	
    /**
     * Restarts this screen with the intent that opened it: finish, then start again, with
     * transitions suppressed on both sides so no animation plays.
     */
    private void reloadActivity () {
    	Intent intent = getIntent();
    	overridePendingTransition(0, 0);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	finish();

    	overridePendingTransition(0, 0);
    	startActivity(intent);
    }
	
}
