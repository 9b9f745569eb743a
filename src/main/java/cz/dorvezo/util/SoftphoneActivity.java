package cz.dorvezo.util;

import android.app.Activity;
import android.os.Bundle;

import cz.dorvezo.libsoftphone.support.ActivityList;
import cz.dorvezo.libsoftphone.support.Lifecycle;

/**
 * Base of the app's activities: reports its lifecycle to the engine through the activity list.
 */
public class SoftphoneActivity extends Activity implements ActivityList.Interface {
	/** Text sizes in sp. */
	public static final int TEXT_SMALL_SIZE = 14;
	public static final int TEXT_MEDIUM_SIZE = 18;

	/** Every living activity of the app, whose lifecycles decide foreground and background. */
	public static final ActivityList<ActivityList.Interface> sActivities = new ActivityList<ActivityList.Interface>();

	private Lifecycle mLifecycle = Lifecycle.None;

	@Override
	public Lifecycle getLifecycle() {
		return mLifecycle;
	}

	/** The screen's name. */
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivities.add(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		changeLifecycle(Lifecycle.Ready);
	}

	@Override
	protected void onResume() {
		super.onResume();
		changeLifecycle(Lifecycle.Running);
	}

	@Override
	protected void onPause() {
		super.onPause();
		changeLifecycle(Lifecycle.Ready);
	}

	@Override
	protected void onStop() {
		super.onStop();
		changeLifecycle(Lifecycle.Stopped);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sActivities.remove(this);
	}

	private void changeLifecycle(Lifecycle lifecycle) {
		mLifecycle = lifecycle;
		sActivities.onActivityChanged();
	}
}
