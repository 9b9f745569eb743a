package cz.dorvezo.data.call;

/**
 * An entry of the call list: a call, or a group of calls.
 */
public interface CallItem {
	boolean isGroup();

	Group group();

	Call call();
}
