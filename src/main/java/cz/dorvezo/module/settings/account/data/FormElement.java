package cz.dorvezo.module.settings.account.data;

/**
 * A plist dict: its entries in document order. Values are String, Boolean, Integer, String[],
 * FormElement or FormElement[] (see Tree2FormElement); a key given twice yields its first value.
 */
public class FormElement {
	private final KeyValue<?>[] mEntries;

	public FormElement(KeyValue<?>[] entries) {
		mEntries = entries;
	}

	/** The value under key, or null. */
	public Object get(String key) {
		for (KeyValue<?> entry : mEntries)
			if (entry.getKey().equals(key))
				return entry.getValue();
		return null;
	}

	/** The value of the entry "Key": the preference key the element edits. */
	public String getKey() {
		return getString("Key");
	}

	/** A string, or an integer or boolean as text; null for anything else. */
	public String getString(String key) {
		Object value = get(key);
		return (value instanceof String || value instanceof Integer || value instanceof Boolean) ? value.toString() : null;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = get(key);
		return (value instanceof Boolean) ? (Boolean) value : defaultValue;
	}

	/** A string array, or null when the value is missing or of another type. */
	public String[] getStringArray(String key) {
		Object value = get(key);
		return (value instanceof String[]) ? (String[]) value : null;
	}
}
