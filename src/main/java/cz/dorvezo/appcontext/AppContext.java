/*
 * Wraps the private "settings" preferences: each public Setting pairs a key with a default and
 * reads or writes the SharedPreferences opened by the constructor. The static replaceUrlParameters
 * fills %key% placeholders from an account's Xml children.
 */
package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import cz.dorvezo.ali.Xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The application's settings, each stored in the shared preferences under its own name.
 */
public class AppContext {
	/** A stored value of type T; get() gives the default until a value is set. */
	public class Setting<T> {
		private final String mKey;
		private final T mDefault;

		Setting(String key, T defaultValue) {
			mKey = key;
			mDefault = defaultValue;
		}

		@SuppressWarnings("unchecked")
		public T get() {
			// getAll() returns the stored value with its own type. A missing key gives mDefault,
			// and the unchecked cast holds only while the key is written through set with T.
			Object value = mPreferences.getAll().get(mKey);
			return value == null ? mDefault : (T) value;
		}

		public void set(T value) {
			SharedPreferences.Editor editor = mPreferences.edit();
			// Only Boolean and String are stored: other values are cast to String. A null goes to
			// putString, which removes the key, so get returns the default again.
			if (value instanceof Boolean)
				editor.putBoolean(mKey, (Boolean) value);
			else
				editor.putString(mKey, (String) value);
			editor.apply();
		}
	}

	public static final String PREFERENCES_NAME = "settings";

	/**
	 * The Setting fields are built before this is assigned, which works because they read it only
	 * in get and set.
	 */
	private final SharedPreferences mPreferences;

	public final Setting<Boolean> globe = new Setting<Boolean>("globe", false);
	public final Setting<String> dialActionOnTap = new Setting<String>("dialActionOnTap", "voiceCall");
	public final Setting<String> gsmDialActionOnTap = new Setting<String>("gsmDialActionOnTap", "gsmCall");
	public final Setting<String> dialActionOnDoubleTap = new Setting<String>("dialActionOnDoubleTap", "off");
	public final Setting<String> gsmDialActionOnDoubleTap = new Setting<String>("gsmDialActionOnDoubleTap", "off");
	public final Setting<String> dialActionOnLongPress = new Setting<String>("dialActionOnLongPress", "options");
	public final Setting<String> gsmDialActionOnLongPress = new Setting<String>("gsmDialActionOnLongPress", "gsmOptions");
	public final Setting<String> customTabUrl = new Setting<String>("customTabUrl", "");
	public final Setting<Boolean> confirmRewriterOverride = new Setting<Boolean>("confirmRewriterOverride", true);
	public final Setting<Boolean> proximitySensor = new Setting<Boolean>("proximitySensor", false);
	public final Setting<String> pushToken = new Setting<String>("pushToken", null);

	public boolean mGcmSuccessfullyRegistered;

	/** The URL with each %key% replaced by the URL-encoded value of the account's child key; unknown keys stay. */
	public static String replaceUrlParameters(String url, Xml account) {
		// Example: "call?u=%user%" with a child user valued "a b" gives "call?u=a%20b". Without
		// that child or an account, "%user%" stays, and a null value becomes empty.
		Matcher matcher = Pattern.compile("%(\\w+)%").matcher(url);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			Xml child = account == null ? null : account.getChild(matcher.group(1));
			String value = child == null ? matcher.group() : Uri.encode(child.getValue() == null ? "" : child.getValue());
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	public AppContext(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
