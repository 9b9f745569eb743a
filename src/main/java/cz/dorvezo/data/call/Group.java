package cz.dorvezo.data.call;

/**
 * Calls shown together as one entry of the call list.
 */
public class Group implements CallItem {
	@Override
	public boolean isGroup() {
		return true;
	}

	@Override
	public Group group() {
		return this;
	}

	@Override
	public Call call() {
		return null;
	}
}
