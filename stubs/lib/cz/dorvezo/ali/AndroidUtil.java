/*
 * Stand-in for the vendor SDK's AndroidUtil: the application context that SoftphoneApplication hands
 * in, a handler on the main looper, and small resource helpers.
 */
package cz.dorvezo.ali;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class AndroidUtil {
	/** Marks code that needs at least the given API level. */
	@Retention(RetentionPolicy.CLASS)
	@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
	public @interface RequiresApi {
		int value();
	}

	public static final Handler handler = new Handler(Looper.getMainLooper());

	private static Context sContext;

	public static void setContext(Context context) {
		sContext = context;
	}

	public static Context getContext() {
		return sContext;
	}

	public static Context getApplicationContext() {
		return sContext.getApplicationContext();
	}

	public static Resources getResources() {
		return sContext.getResources();
	}

	public static String getString(int id) {
		return sContext.getString(id);
	}

	public static int getColor(int id) {
		return sContext.getResources().getColor(id);
	}

	public static String getApplicationId() {
		return sContext.getPackageName();
	}

	public static <T> T coalesce(T value, T fallback) {
		return value != null ? value : fallback;
	}
}
