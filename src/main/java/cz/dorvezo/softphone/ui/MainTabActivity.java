package cz.dorvezo.softphone.ui;

import android.app.TabActivity;
import android.os.Bundle;

/**
 * The main screen: one tab per part of the app.
 */
public class MainTabActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTabHost();
	}
}
