package cz.dorvezo.softphone;

import android.app.Application;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.libsoftphone.Instance;

public class SoftphoneApplication extends Application {
	public static SoftphoneApplication sInstance;
	public static AppContext sAppContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		AndroidUtil.setContext(this);
		sAppContext = new AppContext(this);
		registerActivityLifecycleCallbacks(new EntropyActivityLifecycleCallbacks());
		Instance.load();
	}
}
