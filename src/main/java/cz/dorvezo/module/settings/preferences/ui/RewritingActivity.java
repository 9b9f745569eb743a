/*
 * Edits one list of rewriting rules: global number rewriting, AB matching, or a rule set handed in
 * as XML text through the intent. onCreate picks the mode and loads the rules into mRewritingXml,
 * and mNRewriting wraps that XML for counting, reading and removing rules. refreshListRules draws
 * one row per rule. Adding or editing a rule goes to RewritingAddRuleActivity with the full XML
 * text, and the XML sent back replaces both fields. Global rule sets are written to
 * Instance.NumberRewriting after each change, while other rule sets are only returned to the
 * caller in saveAndClose.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.module.settings.ui.components.FormTextView;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.Util;

import java.util.List;

public class RewritingActivity extends SettingsBaseActivity implements View.OnClickListener {

	/**
	 * Carries the serialized rules XML in both directions: into this screen, into
	 * RewritingAddRuleActivity, and back out as the result.
	 */
	public final static String		INTENT_EXTRA_REWRITING_DATA			= "INTENT_EXTRA_REWRITING_DATA";
	public final static String		INTENT_EXTRA_IS_NUMBER_REWRITING	= "INTENT_EXTRA_IS_NUMBER_REWRITING";
	public final static String		INTENT_EXTRA_GLOBAL_SETTING			= "INTENT_EXTRA_GLOBAL_SETTING";

	/**
	 * Slots of the two-element string array built in presentRule: the condition text and the
	 * action text.
	 */
	private final static int		INDEX_STRING_CONDITIONS				= 0;
	private final static int		INDEX_STRING_ACTIONS				= 1;

	private final static int		MENU_DELETE							= 0;

	private LinearLayout			mRulesLayout						= null;
	private Button					mButtonAddRule;
	private View					mTextViewNoRules					= null;

	private LinearLayout			mViewHelp							= null;
	private LinearLayout			mViewTest							= null;

	private CheckBox				mConfirmAccountOverrideCheckBox		= null;
	private LinearLayout			mViewOverrideAlert					= null;

	/**
	 * Together with mIsGlobalSetting, chooses which rules are loaded in onCreate and which setter
	 * saveGlobalRules calls.
	 */
	private boolean					mIsNumberRewriting;
	private boolean					mIsGlobalSetting;
	private NRewriting				mNRewriting							= null;
	/**
	 * The current rules as XML, kept in step with mNRewriting after a delete or a returned result;
	 * it is what gets passed on to other screens and to the caller.
	 */
	private Xml						mRewritingXml;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mViewTest and mViewOverrideAlert are used just below, so createMainView must already
		// have built them by the time super.onCreate returns.
		super.onCreate(savedInstanceState);

		String rewritingString = getIntent().getStringExtra(INTENT_EXTRA_REWRITING_DATA);
		// Without rules data the mode comes from the two boolean extras, each defaulting to true.
		// With rules data the screen is always account-level number rewriting and edits the parsed
		// XML.
		if (TextUtils.isEmpty(rewritingString)) {
			mIsNumberRewriting = getIntent().getBooleanExtra(INTENT_EXTRA_IS_NUMBER_REWRITING, true);
			mIsGlobalSetting = getIntent().getBooleanExtra(INTENT_EXTRA_GLOBAL_SETTING, true);
		}
		else {
			mIsNumberRewriting = true;
			mIsGlobalSetting = false;
			mRewritingXml = Xml.parse(rewritingString);
		}

		((View)mViewTest.getParent()).setVisibility(View.GONE);
		mViewOverrideAlert.setVisibility(View.GONE);

		// Neither branch runs when rules data was supplied, because that case forces number
		// rewriting on and the global setting off.
		if (!mIsNumberRewriting) {
			mRewritingXml = Instance.NumberRewriting.getABMatchingRules();
		}
		else if (mIsGlobalSetting) {
			((View)mViewTest.getParent()).setVisibility(View.VISIBLE);
			mRewritingXml = Instance.NumberRewriting.getRewriterRules(null);
		}

		mNRewriting = new NRewriting(mRewritingXml);

		// The checkbox mirrors an application-wide flag and writes each change straight back to
		// it.
		mConfirmAccountOverrideCheckBox.setChecked(SoftphoneApplication.sAppContext.confirmRewriterOverride.get());
		mConfirmAccountOverrideCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SoftphoneApplication.sAppContext.confirmRewriterOverride.set(isChecked);
					}
				});
	}

	@Override
	protected View createMainView() {
		LinearLayout mainView = new LinearLayout(this);
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.addView(createRulesView());

		// addRowTitleView returns the clickable inner row, and onClick compares views against
		// these fields.
		mViewHelp = addRowTitleView(mainView, R.string.number_rewriting_help);
		mViewTest = addRowTitleView(mainView, R.string.number_rewriting_test);

		mConfirmAccountOverrideCheckBox = new CheckBox(this);
		LinearLayout checkBoxRow = createToggleSwitchRow(getString(R.string.number_rewriting_override_alert), mConfirmAccountOverrideCheckBox);
		View footer = mControlFactory.createTextFooter(getString(R.string.number_rewriting_override_alert_descr));

		mViewOverrideAlert = new LinearLayout(this);
		mViewOverrideAlert.setOrientation(LinearLayout.VERTICAL);
		mViewOverrideAlert.addView(mControlFactory.createSeparatorView());
		mViewOverrideAlert.addView(checkBoxRow);
		mViewOverrideAlert.addView(footer);

		mainView.addView(mViewOverrideAlert);

		return mainView;
	}

	/**
	 * Wraps a separator and a clickable title row in a vertical container, then appends the
	 * container to mainView. It returns the title row rather than the container, so click identity
	 * in onClick matches.
	 */
	private LinearLayout addRowTitleView(LinearLayout mainView, int resourceString) {

		LinearLayout childView = new LinearLayout(this);
		childView.setOrientation(LinearLayout.VERTICAL);

		LinearLayout content = createChildRow(getString(resourceString), true);
		content.setOnClickListener(this);

		childView.addView(mControlFactory.createSeparatorView());
		childView.addView(content);

		mainView.addView(childView);

		return content;
	}

	/**
	 * Builds a header with the title and the add button, the "no rules" footer, and mRulesLayout,
	 * which refreshListRules fills with rule rows.
	 */
	private View createRulesView() {
		LinearLayout rulesView = new LinearLayout(this);
		rulesView.setOrientation(LinearLayout.VERTICAL);
		rulesView.setGravity(Gravity.CENTER);

		LinearLayout rulesHeaderView = new LinearLayout(this);
		// Weight 1 with zero width lets the title take all the space the add button leaves.
		rulesHeaderView.addView(createChildRow(getString(R.string.number_rewriting_rules), false),
		new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F)
		);

		mButtonAddRule = new Button(this);
		Util.processAddButton(mButtonAddRule);
		mButtonAddRule.setOnClickListener(this);
		rulesHeaderView.addView(mButtonAddRule);

		rulesView.addView(rulesHeaderView);

		mTextViewNoRules = mControlFactory.createTextFooter(getString(R.string.number_rewriting_rules_nothing));
		rulesView.addView(mTextViewNoRules);

		mRulesLayout = new LinearLayout(this);
		mRulesLayout.setOrientation(LinearLayout.VERTICAL);
		mRulesLayout.setPadding(0, SCREEN_HEIGHT / 40, 0, SCREEN_HEIGHT / 40);
		rulesView.addView(mRulesLayout);
		return rulesView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

		menu.clear();

		// The row's rule index rides in the menu item's intent, so onContextItemSelected knows
		// which rule to remove.
		menu.add(0, MENU_DELETE, 0, R.string.delete).setIntent(
				new Intent().putExtra("data", ((Integer)view.getTag(R.key.row_data)).intValue()));

		super.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_DELETE:
			int index = item.getIntent().getIntExtra("data", 0);
			// Removing by position matches the row_data tags, which refreshListRules sets to each
			// rule's index.
			mNRewriting.removeRuleAt(index);
			if (mIsGlobalSetting) {
				saveGlobalRules(mNRewriting.getRules());
			}

			// The XML is refreshed from the wrapper so later edits and saveAndClose see the
			// deletion.
			mRewritingXml = mNRewriting.getRules();
			refreshListRules();
			break;

		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	private static class ViewHolder {
		FormTextView	mTextCondition		= null;
		FormTextView	mTextAction			= null;
	}

	/**
	 * Joins every condition with " AND " and every action with ",", and shows the "empty" string
	 * when a side has none. For example, conditions ^00 and =5 with a single action give "^00 AND
	 * =5" on the left.
	 */
	private void presentRule(ViewHolder viewHolder, Rule rule) {
		String[] stringsForRule = new String[] { "", "" };
		int index;

		int total = rule.getConditions().size();

		if (total == 0) {
			stringsForRule[INDEX_STRING_CONDITIONS] = getString(R.string.empty);
		}
		else {
			for (index = 0; index < total; index++) {
				stringsForRule[INDEX_STRING_CONDITIONS] += getRuleConditionString(rule.getConditions().get(index));
				if (total > 1 && index < total - 1) {
					stringsForRule[INDEX_STRING_CONDITIONS] += " AND ";
				}
			}
		}

		total = rule.getActions().size();

		if (total == 0) {
			stringsForRule[INDEX_STRING_ACTIONS] = getString(R.string.empty);
		}
		else {
			for (index = 0; index < total; index++) {
				stringsForRule[INDEX_STRING_ACTIONS] += getRuleActionString(rule.getActions().get(index));
				if (total > 1 && index < total - 1) {
					stringsForRule[INDEX_STRING_ACTIONS] += ",";
				}
			}
		}

		viewHolder.mTextCondition.setText(stringsForRule[INDEX_STRING_CONDITIONS]);
		viewHolder.mTextAction.setText(stringsForRule[INDEX_STRING_ACTIONS]);
	}

	/**
	 * Turns a condition type into a short symbol followed by its parameter, using an empty string
	 * for a null parameter. A null condition or an unlisted type gives an empty string.
	 */
	private String getRuleConditionString(RuleCondition condition) {
		if (condition == null) {
			return "";
		}

		String paramStr;
		if (condition.getParam() != null) {
			paramStr = condition.getParam();
		}
		else {
			paramStr = "";
		}

		switch (condition.getType()) {
		case 1:
			return "^" + paramStr;
		case 3:
			return "=" + paramStr;
		case 4:
			return "==" + paramStr;
		case 2:
			return "!^" + paramStr;
		case 5:
			return "<" + paramStr;
		case 6:
			return ">" + paramStr;
		case 7:
			return "NetworkType:" + paramStr;
		}
		return "";
	}

	/**
	 * Works like getRuleConditionString for actions. Some types add the parameter before or after
	 * a marker, and others show a fixed word with no parameter.
	 */
	private String getRuleActionString(RuleAction action) {
		if (action == null) {
			return "";
		}

		String paramStr;
		if (action.getParam() != null) {
			paramStr = action.getParam();
		}
		else {
			paramStr = "";
		}

		switch (action.getType()) {
		case 1:
			return "~" + paramStr;
		case 2:
			return paramStr + "_";
		case 3:
			return "_" + paramStr;
		// RuleAction.TYPE_DIAL_OUT must differ from 1, 2, 3, 4 and 8, or this switch would not
		// compile because of a duplicate case label.
		case RuleAction.TYPE_DIAL_OUT:
			return "dial-out";
		case 4:
			return "next";
		case 8:
			return "overrideDialAction";
		}
		return "";
	}

	/**
	 * Reuses row views by position: it hides all of them, shows or creates one per rule, and
	 * leaves extra rows hidden. Corner backgrounds are then fixed. With three rules, row 0 gets
	 * top_rounded, row 1 no_rounded and row 2 bottom_rounded. A single rule gets rounded.
	 */
	private void refreshListRules() {

		int indexView;
		int totalRules;
		int indexRule;
		int indexTop = -1;
		int indexBottom = -1;

		for (indexView = 0; indexView < mRulesLayout.getChildCount(); indexView++) {
			mRulesLayout.getChildAt(indexView).setVisibility(View.GONE);
		}

		totalRules = mNRewriting.getRuleCount();
		if (totalRules == 0) {
			mTextViewNoRules.setVisibility(View.VISIBLE);
			return;
		}

		mTextViewNoRules.setVisibility(View.GONE);
		for (indexRule = 0; indexRule < totalRules; indexRule++) {
			// A null child means there are more rules than rows created so far, so a new row is
			// built and appended at this index.
			View rowView = mRulesLayout.getChildAt(indexRule);
			ViewHolder viewHolder;
			if (rowView == null) {
				viewHolder = new ViewHolder();
				rowView = createRuleRowView(viewHolder);
				mRulesLayout.addView(rowView);
			}
			else {
				viewHolder = (ViewHolder)rowView.getTag(R.key.row_view_holder);
				rowView.setVisibility(View.VISIBLE);
			}

			// indexTop is set only for the first rule. Every later row is first made square and
			// may be re-styled as the bottom row after the loop.
			if (indexTop == -1) {
				indexTop = indexRule;
			}
			else {
				indexBottom = indexRule;
				rowView.setBackgroundResource(R.drawable.no_rounded_bg);
			}

			presentRule(viewHolder, mNRewriting.getRuleAt(indexRule));
			rowView.setTag(R.key.row_data, indexRule);
			// The click handler reads the index from the tag when clicked, so a reused row always
			// opens the rule it shows now.
			rowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(RewritingActivity.this, RewritingAddRuleActivity.class);
					intent.putExtra(INTENT_EXTRA_REWRITING_DATA, mRewritingXml.toString());
					intent.putExtra(INTENT_EXTRA_IS_NUMBER_REWRITING, mIsNumberRewriting);
					intent.putExtra(INTENT_EXTRA_GLOBAL_SETTING, mIsGlobalSetting);
					intent.putExtra(INTENT_EXTRA_TITLE, getString(R.string.number_rewriting_rules_title));
					intent.putExtra("edit_rule", ((Integer) view.getTag(R.key.row_data)).intValue());
					startActivityForResult(intent, 0);
				}
			});
			rowView.setOnCreateContextMenuListener(this);
		}

		if (indexTop != -1) {
			if (indexBottom == -1) {
				View onlyOneChildView = mRulesLayout.getChildAt(indexTop);
				onlyOneChildView.setBackgroundResource(R.drawable.rounded_bg);

			} else {
				View topChildView = mRulesLayout.getChildAt(indexTop);
				topChildView.setBackgroundResource(R.drawable.top_rounded_bg);

				View bottomChildView = mRulesLayout.getChildAt(indexBottom);
				bottomChildView.setBackgroundResource(R.drawable.bottom_rounded_bg);
			}
		}
	}

	/**
	 * Builds a row with the condition text on the left, the action text taking the remaining width
	 * on the right, and an edit icon. The ViewHolder is stored on the row under row_view_holder so
	 * refreshListRules can reuse it.
	 */
	private View createRuleRowView(ViewHolder viewHolder) {

		LinearLayout rowView = new LinearLayout(this);
		rowView.setGravity(Gravity.CENTER);
		rowView.setPadding(10, 3, 10, 3);

		LinearLayout containTextView = new LinearLayout(this);
		viewHolder.mTextCondition = createRuleTextView();
		containTextView.addView(viewHolder.mTextCondition);

		viewHolder.mTextAction = createRuleTextView();
		viewHolder.mTextAction.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		viewHolder.mTextAction.setTextColor(Color.parseColor("#06948f"));
		containTextView.addView(viewHolder.mTextAction, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
		rowView.addView(containTextView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));

		ImageView rightImage = new ImageView(this);
		rightImage.setImageDrawable(Assets.Images.generalEdit.asDrawable());
		rightImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		rowView.addView(rightImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Util.getRowImageSize()));

		rowView.setTag(R.key.row_view_holder, viewHolder);
		rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ROW_HEIGHT));

		return rowView;
	}

	private FormTextView createRuleTextView() {

		FormTextView textView = new FormTextView(this);
		textView.setSingleLine();
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		textView.setPadding(0, 0, 5, 0);
		return textView;
	}

	/**
	 * Only for global settings: returns true as soon as one enabled account's "rewriting" child
	 * has override-dial set. It returns false otherwise, and always false for non-global screens.
	 */
	private boolean doShowOverrideDialAlert() {
		Xml xml;
		NRewriting nRewritingTemp;
		boolean overrideFound = false;

		if (!mIsGlobalSetting) {
			return overrideFound;
		}

		List<ListData> listDatasAccount = Util.getEnabledAccounts();

		for (ListData listData : listDatasAccount) {
			xml = Instance.Registration.findAccount(listData.mId);
			xml = xml.getChild("rewriting");
			nRewritingTemp = new NRewriting(xml);
			if (nRewritingTemp.isOverrideDial()) {
				overrideFound = true;
				break;
			}
		}

		return overrideFound;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onActivityResult, so rules returned from the add or edit screen are drawn
		// here.
		refreshListRules();
		mViewOverrideAlert.setVisibility(doShowOverrideDialAlert() ? View.VISIBLE : View.GONE);

	}

	@Override
	protected void saveAndClose() {
		Intent intent = new Intent();
		// Returns the current rules to the caller. For account-level rules this result is the only
		// way an edit leaves the screen.
		intent.putExtra(INTENT_EXTRA_REWRITING_DATA, mRewritingXml.toString());
		setResult(RESULT_OK, intent);
		if (mIsGlobalSetting) {
			saveGlobalRules(mRewritingXml);
		}
		super.saveAndClose();
	}

	/**
	 * Writes to the global number-rewriting rules (null account) or to the AB matching rules,
	 * depending on the mode.
	 */
	private void saveGlobalRules(Xml rules) {
		if (mIsNumberRewriting) {
			Instance.NumberRewriting.setRewriterRules(null, rules);
		}
		else {
			Instance.NumberRewriting.setABMatchingRules(rules);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			// The returned XML replaces the local rules and the wrapper is rebuilt, which keeps
			// mRewritingXml and mNRewriting in step.
			mRewritingXml = Xml.parse(data.getStringExtra(INTENT_EXTRA_REWRITING_DATA));
			mNRewriting = new NRewriting(mRewritingXml);
			if (mIsGlobalSetting) {
				saveGlobalRules(mRewritingXml);
			}
		}
	}

	@Override
	public void onClick(View v) {

		Intent intent;
		if (v == mViewHelp) {
			intent = new Intent(this, RewritingHelpActivity.class);
			intent.putExtra(INTENT_EXTRA_IS_NUMBER_REWRITING, mIsNumberRewriting);
			intent.putExtra(INTENT_EXTRA_TITLE, getString(R.string.number_rewriting_help_title));
			startActivity(intent);
		}
		else if (v == mViewTest) {
			intent = new Intent(this, RewritingTestActivity.class);
			intent.putExtra(INTENT_EXTRA_TITLE, getString(R.string.number_rewriting_test_title));
			startActivityForResult(intent, 0);
		}
		else if (v == mButtonAddRule) {
			intent = new Intent(this, RewritingAddRuleActivity.class);
			intent.putExtra(INTENT_EXTRA_REWRITING_DATA, mRewritingXml.toString());
			intent.putExtra(INTENT_EXTRA_IS_NUMBER_REWRITING, mIsNumberRewriting);
			intent.putExtra(INTENT_EXTRA_GLOBAL_SETTING, mIsGlobalSetting);
			intent.putExtra(INTENT_EXTRA_TITLE, getString(R.string.number_rewriting_rules_title));
			startActivityForResult(intent, 0);
		}
	}

    @Override
	public String getName() {
		return "Rewriting";
	}
}
