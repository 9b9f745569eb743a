package cz.dorvezo.softphone.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.registration.ui.PhoneVerification;

/**
 * The main screen: one tab per part of the app.
 */
public class MainTabActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Instance.Registration.getDefaultAccount() == null) {
			startActivity(new Intent(this, PhoneVerification.class));
			finish();
			return;
		}
		getTabHost();
	}
}
