package cz.dorvezo.module.settings.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.util.SoftphoneActivity;

/**
 * Base of the settings screens: the content is the view that createMainView builds, decorated by
 * decorateMainView; the title comes from the "INTENT_EXTRA_TITLE" extra. Back saves and closes.
 */
public abstract class SettingsBaseActivity extends SoftphoneActivity {
	public static final String INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE";

	/** The display's height and the height of a row, in pixels. */
	public static int SCREEN_HEIGHT;
	public static int ROW_HEIGHT;

	protected ControlFactory mControlFactory;

	/** Makes the plain views that the settings screens share. */
	public class ControlFactory {
		/** A note in small grey text. */
		public View createTextFooter(String text) {
			TextView footer = new TextView(SettingsBaseActivity.this);
			footer.setText(text);
			footer.setTextColor(Color.GRAY);
			footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SMALL_SIZE);
			footer.setPadding(ROW_HEIGHT / 4, 0, ROW_HEIGHT / 4, ROW_HEIGHT / 4);
			return footer;
		}

		/** A thin line between sections. */
		public View createSeparatorView() {
			View separator = new View(SettingsBaseActivity.this);
			separator.setBackgroundColor(Color.LTGRAY);
			separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, ROW_HEIGHT / 48)));
			return separator;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		SCREEN_HEIGHT = metrics.heightPixels;
		ROW_HEIGHT = (int) (48 * metrics.density);
		mControlFactory = new ControlFactory();
		String title = getIntent().getStringExtra(INTENT_EXTRA_TITLE);
		if (title != null)
			setTitle(title);
		View mainView = createMainView();
		if (mainView != null)
			setContentView(decorateMainView(mainView));
	}

	/** The screen's content; null leaves the screen empty. */
	protected abstract View createMainView();

	/** Wraps the main view; by default it is shown as it is. */
	protected View decorateMainView(View mainView) {
		return mainView;
	}

	/** A row with a title; a clickable one reacts to touches. */
	protected LinearLayout createChildRow(String title, boolean clickable) {
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(ROW_HEIGHT);
		row.setPadding(ROW_HEIGHT / 4, 0, ROW_HEIGHT / 4, 0);
		row.setClickable(clickable);
		TextView text = new TextView(this);
		text.setText(title);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_MEDIUM_SIZE);
		text.setTextColor(Color.BLACK);
		row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		return row;
	}

	/** A row with a title and the box at its end. */
	protected LinearLayout createToggleSwitchRow(String title, CheckBox box) {
		LinearLayout row = createChildRow(title, false);
		row.addView(box);
		return row;
	}

	@Override
	public void onBackPressed() {
		saveAndClose();
	}

	protected void saveAndClose() {
		finish();
	}
}
