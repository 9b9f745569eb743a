/*
 * Shows one scrolling block of help text; the number-rewriting extra defaults to true, so an
 * intent without it gets the number-rewriting text.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;

/**
 * Explains the rules: of number rewriting, or of address-book matching when
 * INTENT_EXTRA_IS_NUMBER_REWRITING is false.
 */
public class RewritingHelpActivity extends SettingsBaseActivity {
	@Override
	protected View createMainView() {
		TextView text = new TextView(this);
		text.setText(getIntent().getBooleanExtra(RewritingActivity.INTENT_EXTRA_IS_NUMBER_REWRITING, true)
				? R.string.number_rewriting_help_text : R.string.address_book_matching_help_text);
		// ROW_HEIGHT is set in SettingsBaseActivity.onCreate before createMainView runs, so this
		// padding matches the other settings rows.
		text.setPadding(ROW_HEIGHT / 4, ROW_HEIGHT / 4, ROW_HEIGHT / 4, ROW_HEIGHT / 4);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(text);
		return scrollView;
	}
}
