/*
 * Lets the user type a number and shows what the rewriting rules turn it into. The number goes
 * through the global rules first, then through the enabled accounts' rules. ViewTestLayout is a
 * titled phone-number field with a caption, used for input, result and overriding account. Each
 * text change calls updateDialNumber, which updates the other two views, so both must exist before
 * the input field gets text.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.List;

public class RewritingTestActivity extends SettingsBaseActivity {

	/**
	 * Written by updateDialNumber on every change of the input.
	 */
	ViewTestLayout	viewResult;
	ViewTestLayout	viewOverrideAccount;

	@Override
	protected View createMainView() {

		LinearLayout mainView = new LinearLayout(this);
		mainView.setOrientation(LinearLayout.VERTICAL);

        ViewTestLayout viewTest = new ViewTestLayout(this, R.string.number_rewriting_test_number,
                R.string.number_rewriting_test_number_hint, R.string.number_rewriting_test_hint);
		viewTest.setEditEnable(true);
		viewTest.setTextWatcher(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateDialNumber(s.toString());
			}
		});
		mainView.addView(viewTest);

        viewResult = new ViewTestLayout(this, R.string.number_rewriting_test_dial,
                R.string.number_rewriting_test_dial_hint, R.string.number_rewriting_test_result_hint);
		viewResult.setEditEnable(false);
		mainView.addView(viewResult);

		viewOverrideAccount = new ViewTestLayout(this, R.string.number_rewriting_using_account,
						R.string.number_rewriting_overriding_your_selected_dial_out_account, R.string.number_rewriting_test_dial_hint);
		viewOverrideAccount.setEditEnable(false);
		viewOverrideAccount.setVisibility(View.GONE);

		mainView.addView(viewOverrideAccount);
		return mainView;
	}

	class ViewTestLayout extends LinearLayout {

		private EditText mEditText;

		/**
		 * hintEditTextResource is the placeholder inside the field, while hintResource is the
		 * caption shown under it.
		 */
		ViewTestLayout(Context context, int titleResource, int hintResource, int hintEditTextResource) {
			super(context);

			setOrientation(LinearLayout.VERTICAL);

			this.addView(createChildRow(getString(titleResource), false));

			mEditText = new EditText(context);
			mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, SoftphoneActivity.TEXT_SMALL_SIZE);
			mEditText.setHint(hintEditTextResource);
			mEditText.setGravity(Gravity.CENTER);
			mEditText.setBackgroundResource(R.drawable.rounded_bg_default);
			mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
			this.addView(mEditText);

			TextView textHint = new TextView(context);
			textHint.setText(hintResource);
			textHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, SoftphoneActivity.TEXT_SMALL_SIZE);
			textHint.setGravity(Gravity.CENTER);
			this.addView(textHint,
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			this.setPadding(0, 10, 0, 20);
		}

		void setEditEnable(boolean enabled) {
			mEditText.setEnabled(enabled);
		}

		String getText() {
			return mEditText.getText().toString();
		}

		void setText(String text) {
			mEditText.setText(text != null ? text : "");
		}

		/**
		 * Adds a listener rather than replacing one, so each call stacks another watcher.
		 */
		void setTextWatcher(TextWatcher watcher) {
			mEditText.addTextChangedListener(watcher);
		}
	}

	/**
	 * An empty input clears the result. Otherwise the global rules (null account) rewrite the
	 * number, then each enabled account rewrites that result in turn until one changes it. For
	 * example, if the global rules give 123, and the first account leaves 123 while the second
	 * gives 0123, the result is 0123 and the loop stops. The override row is hidden at the start
	 * and is shown with the account title only when that deciding account overrides the dial-out
	 * account.
	 */
	private void updateDialNumber(String text) {

		List<ListData> accounts = Util.getEnabledAccounts();
		String numberResultText = "";
		viewOverrideAccount.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(text)) {
			numberResultText = Instance.NumberRewriting.rewrite(null, text).number;

			// the first account whose rules change the number decides the result
			for (ListData account : accounts) {
				Instance.NumberRewriting.Result result = Instance.NumberRewriting.rewrite(account.mId,
						numberResultText);
				if (!result.number.equals(numberResultText)) {
					numberResultText = result.number;
					if (result.overrideDialOutAccount) {
						viewOverrideAccount.setVisibility(View.VISIBLE);
						viewOverrideAccount.setText(account.mTitle);
					}
					break;
				}
			}
		}
		viewResult.setText(numberResultText);
		viewResult.setVisibility(View.VISIBLE);
	}

    @Override
	public String getName() {
		return "RewritingTest";
	}
}
