package cz.dorvezo.module.settings.account.data;

/**
 * A key with its value: a plist dict entry, or a priority list item (value key and title).
 */
public class KeyValue<T> {
	private final String mKey;
	private final T mValue;

	public KeyValue(String key, T value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public T getValue() {
		return mValue;
	}
}
