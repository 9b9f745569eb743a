/*
 * Same lifecycle reporting as SoftphoneActivity, for list screens. The screen joins the shared
 * SoftphoneActivity.sActivities on create and leaves it on destroy. On each start, resume, pause
 * and stop it records its Lifecycle and tells the list to recompute. Ready stands for started but
 * not in front, Running for resumed, Stopped after onStop.
 */
package cz.dorvezo.util;

import android.app.ListActivity;
import android.os.Bundle;

import cz.dorvezo.libsoftphone.support.ActivityList;
import cz.dorvezo.libsoftphone.support.Lifecycle;

/**
 * Base of the app's list activities; like SoftphoneActivity, it reports its lifecycle to the engine.
 */
public class SoftphoneListActivity extends ListActivity implements ActivityList.Interface {
	public static final int TEXT_SMALL_SIZE = SoftphoneActivity.TEXT_SMALL_SIZE;
	public static final int TEXT_MEDIUM_SIZE = SoftphoneActivity.TEXT_MEDIUM_SIZE;

	private Lifecycle mLifecycle = Lifecycle.None;

	@Override
	public Lifecycle getLifecycle() {
		return mLifecycle;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Joining the shared list lets foreground tracking and Softphone's screen search see list
		// screens too.
		SoftphoneActivity.sActivities.add(this);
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
		SoftphoneActivity.sActivities.remove(this);
	}

	/**
	 * The state is stored before notifying, so the list reads the new value when it recomputes.
	 */
	private void changeLifecycle(Lifecycle lifecycle) {
		mLifecycle = lifecycle;
		SoftphoneActivity.sActivities.onActivityChanged();
	}
}
