/*
 * Stand-in for the vendor SDK's logger (its Java layer is not available): formats with
 * String.format and writes to android.util.Log under the tag's class name.
 */
package cz.dorvezo.ali;

public class Log {
	public static class Tag {
		private final String mName;

		public Tag(Class<?> clazz) {
			mName = clazz.getSimpleName();
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	public static void debug(Tag tag, String fmt, Object... args) {
		android.util.Log.d(tag.toString(), format(fmt, args));
	}

	public static void info(Tag tag, String fmt, Object... args) {
		android.util.Log.i(tag.toString(), format(fmt, args));
	}

	public static void warning(Tag tag, String fmt, Object... args) {
		android.util.Log.w(tag.toString(), format(fmt, args));
	}

	public static void error(Tag tag, String fmt, Object... args) {
		android.util.Log.e(tag.toString(), format(fmt, args));
	}

	private static String format(String fmt, Object... args) {
		return args.length == 0 ? fmt : String.format(fmt, args);
	}
}
