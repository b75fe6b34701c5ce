package com.galsanor.tasks_trial.widget2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galsanor.tasks_trial.Dbg;

/**
 * Receives the VIEW intents of widget row clicks (gto://galsanor_widget/...) and hands them to
 * WidgetService. A row's click_uri has the form gto://galsanor_widget/target/action/targetId (see
 * clickUri), which becomes WidgetService's uri action; the bare gto://galsanor_widget/ of the
 * native list carries its button code as an extra. Shows nothing and finishes at once.
 */
public class WidgetClickActivity extends Activity {

	public static String clickUri(String target, String action, long targetId) {
		return "gto://galsanor_widget/" + target + "/" + action + "/" + targetId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent service = new Intent(this, WidgetService.class);
			if (getIntent().getExtras() != null) {
				service.putExtras(getIntent().getExtras());
			}
			Uri data = getIntent().getData();
			if (data != null && data.getPathSegments().size() >= 3) {
				service.putExtra(WidgetHelper.EXTRA_KEY_IS_URI_ACTION, true);
				service.putExtra(WidgetHelper.EXTRA_KEY_TARGET, data.getPathSegments().get(0));
				service.putExtra(WidgetHelper.EXTRA_KEY_ACTION, data.getPathSegments().get(1));
				service.putExtra(WidgetHelper.EXTRA_KEY_TARGET_ID, data.getPathSegments().get(2));
			}
			startService(service);
		} catch (Exception e) {
			Dbg.log(getClass().getName() + ".onCreate", e);
		}
		finish();
	}
}
