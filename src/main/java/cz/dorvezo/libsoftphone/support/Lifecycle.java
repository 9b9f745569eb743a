package cz.dorvezo.libsoftphone.support;

/**
 * Common short-term e.g. none, undefined, starting or stopping states.
 */
public enum Lifecycle {
	None,
	/** Application was started and is stopped now (no activities are running). */
	Stopped,
	/** Android application or platform activity is running. */
	Ready,
	/** Android application or software phone is running. */
	Running;

	/**
	 * True when this state is at least the given one in declaration order, e.g. Running.is(Ready)
	 * is true and Stopped.is(Ready) is false. Reordering the constants changes every comparison.
	 */
	public boolean is(Lifecycle lifecycle) {
		return ordinal() >= lifecycle.ordinal();
	}
}
