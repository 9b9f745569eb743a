/*
 * Main screen with contacts and browser tabs. Without a default account in the engine it opens
 * phone verification instead and closes before adding any tab. The options menu starts settings
 * screens directly through item intents. It opens the security form and the rewriting screen
 * twice: once for number rewriting, and once with the rewriting flag false and its own title for
 * address book matching.
 */
package cz.dorvezo.softphone.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TabHost;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.browser.ui.BrowserActivity;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.module.settings.preferences.ui.RewritingActivity;
import cz.dorvezo.module.settings.preferences.ui.SecurityFormActivity;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.softphone.registration.ui.PhoneVerification;

/**
 * The main screen: one tab per part of the app.
 */
public class MainTabActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checked before any tab is added; finish plus return keeps an account-less launch from
		// building the tabs.
		if (Instance.Registration.getDefaultAccount() == null) {
			startActivity(new Intent(this, PhoneVerification.class));
			finish();
			return;
		}
		// Order of adding sets tab indices: contacts is 0 and browser is 1, so setTabHome selects
		// contacts.
		addTab("contacts", R.string.tab_contacts, ContactListActivity.class);
		addTab("browser", R.string.tab_browser, BrowserActivity.class);
	}

	private void addTab(String tag, int titleId, Class<?> activity) {
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(titleId)).setContent(new Intent(this, activity)));
	}

	/** Selects the first tab. */
	public void setTabHome() {
		getTabHost().setCurrentTab(0);
	}

	/** The settings screens; each item starts its screen. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Because each item carries an intent, choosing it starts that screen with no
		// onOptionsItemSelected handling.
		menu.add(R.string.settings_security).setIntent(new Intent(this, SecurityFormActivity.class));
		menu.add(R.string.number_rewriting).setIntent(new Intent(this, RewritingActivity.class));
		menu.add(R.string.address_book_matching).setIntent(new Intent(this, RewritingActivity.class)
				.putExtra(RewritingActivity.INTENT_EXTRA_IS_NUMBER_REWRITING, false).putExtra(SettingsBaseActivity.INTENT_EXTRA_TITLE, getString(R.string.address_book_matching)));
		return true;
	}
}
