package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;

/**
 * This is an internal helper class used to report the foreground/background
 * transitions to the library. It is made as a list of all existing application's
 * activities which monitors them before a decision about the state is made.
 * This makes it easier to distinguish transitions between individual iterations
 * and also makes the code independent of any use of activities.
 * <p>
 * Note that there is never any need to implement the {@link Interface} interface
 * on every activity.
 * <p>
 * See also {@link Instance.System#applicationDidBecomeActive()} and {@link Instance.System#applicationDidEnterBackground()}.
 */
public class ActivityList<Activity extends ActivityList.Interface> extends ArrayList<Activity> implements Runnable {
	private static final Log.Tag TAG = new Log.Tag(ActivityList.class);
	/**
	 * This method sends notifications to the library with respect to a state
	 * of monitored activities and SDK.
	 * <p>
	 * Lifecycle.Running = Application (at least) SDK running
	 * Lifecycle.Ready = Application is not visible, but SDK is running
	 * Lifecycle.Stopped = None of activities was resumed, application in background.
	 */
	public void run() {
		// Nothing is reported until Instance.preferences is set. The same guard in
		// onActivityChanged keeps runs from being scheduled before then.
		if (Instance.preferences != null) {
			Lifecycle activities = getHighest();
			// Background wins over active. An SDK that is neither in background nor active counts
			// as Ready.
			Lifecycle sdk = Instance.System.isApplicationInBackground() ? Lifecycle.Stopped :
					Instance.System.isApplicationActive() ? Lifecycle.Running : Lifecycle.Ready;

			Log.info(TAG, "Activities:%s SDK:%s", activities, sdk);
			// Compares the activities' state with the SDK's and sends only the callbacks needed to
			// move the SDK to the activities' state, in order.
			switch (activities) {
				case Running:
					switch (sdk) {
						case None:
						case Stopped:
							// Falls through on purpose: coming from background, the library is
							// told about the foreground before it is told it became active.
							Instance.System.applicationWillEnterForeground();//-fallthrough
						case Ready:
							Instance.System.applicationDidBecomeActive();
						default:
							break;
					}
					break;

				case Stopped:
				case None:
					switch (sdk) {
						case Running:
							// Falls through so that resigning active is always followed by
							// entering background.
							Instance.System.applicationWillResignActive();//-fallthrough
						case Ready:
							Instance.System.applicationDidEnterBackground();
						default:
							break;
					}
					break;

				// Ready lies between the others. From Running it only resigns active. From Stopped
				// it only enters the foreground, without becoming active.
				case Ready:
					switch (sdk) {
						case Running:
							Instance.System.applicationWillResignActive();
							break;
						case None:
						case Stopped:
							Instance.System.applicationWillEnterForeground();
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * This class is used for all monitored (listened) activities. To register,
	 * activity has to override {@link #getLifecycle()} method which should
	 * return {@link Lifecycle} with its own state.
	 *
	 * @note never implement this on activity if you don't use
	 * {@link ActivityList} - it will just slow down the application.
	 */
	public interface Interface {
		Lifecycle getLifecycle();
	}

	@Override
	public boolean add(Activity activity) {
		super.add(activity);
		onActivityChanged();
		return true;
	}

	@Override
	public boolean remove(Object activity) {
		// The state check is rescheduled whether or not the activity was in the list.
		if (!super.remove(activity)) {
			// TODO Get some logging here and in all future panic conditions
		}
		onActivityChanged();
		return true;
	}

	/**
	 * Highest lifecycle reported by any activity, by enum order, or None for an empty list.
	 */
	public Lifecycle getHighest() {
		Lifecycle lifecycle = Lifecycle.None;
		for (Activity a : this) {
			Lifecycle l = a.getLifecycle();
			if (!lifecycle.is(l)) {
				lifecycle = l;  // found higher lifecycle
			}
		}
		return lifecycle;
	}

	public void onActivityChanged() {
		if (Instance.preferences != null) {
			// - update state
			AndroidUtil.handler.removeCallbacks(this);
			// Debounced: each change cancels the pending run. When some activity is at least Ready
			// the check runs after 50 ms. Otherwise it waits 4000 ms, so a quick switch between
			// activities does not report background in between.
			AndroidUtil.handler.postDelayed(this, getHighest().is(Lifecycle.Ready) ? 50 : 4000);
		}
	}
}
