/*
 * Replaces Activity.startActivityIfNeeded with a package manager lookup, so tests choose the
 * outcome by registering or removing ResolveInfo entries. Only activities that match with
 * MATCH_DEFAULT_ONLY count. The "itself" case compares the single match's activityInfo.name with
 * the running activity's class name. Only the last case calls startActivity, so only then does an
 * intent show up among started activities.
 */
package com.wellato.steel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The system's part in Activity.startActivityIfNeeded: no app for the intent throws, the
 * activity itself as the only one that takes it answers false, any other app is started.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

	@RealObject
	Activity activity;

	@Implementation
	protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
		List<ResolveInfo> apps = activity.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (apps.isEmpty()) {
			throw new ActivityNotFoundException(intent.toString());
		}
		if (apps.size() == 1 && apps.get(0).activityInfo.name.equals(activity.getClass().getName())) {
			return false;
		}
		activity.startActivity(intent);
		return true;
	}
}
