package cz.dorvezo.module.settings.preferences.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.util.Util;

import java.util.Arrays;
import java.util.List;

/**
 * Adds a rule to the set in INTENT_EXTRA_REWRITING_DATA, or edits its rule "edit_rule": a list of
 * conditions and a list of actions, each a type and a parameter. Save returns RESULT_OK with the
 * whole set in INTENT_EXTRA_REWRITING_DATA. Dialling through the account is offered for an
 * account's number rewriting only.
 */
public class RewritingAddRuleActivity extends SettingsBaseActivity {
	/** The types in the order of R.array.rule_condition_types and R.array.rule_action_types. */
	private static final int[] CONDITION_TYPES = {1, 2, 3, 4, 5, 6, 7};
	private static final int[] ACTION_TYPES = {1, 2, 3, 4, 6, 8};

	private Xml mRules;
	/** The rule being edited, or null for a new one. */
	private Xml mRule;
	private LinearLayout mConditions;
	private LinearLayout mActions;
	private int mActionCount;

	@Override
	protected View createMainView() {
		Intent intent = getIntent();
		mRules = new NRewriting(Xml.parse(intent.getStringExtra(RewritingActivity.INTENT_EXTRA_REWRITING_DATA))).getRules();
		List<Xml> rules = new NRewriting(mRules).getRuleXmls();
		int edit = intent.getIntExtra("edit_rule", -1);
		mRule = edit >= 0 && edit < rules.size() ? rules.get(edit) : null;
		boolean accountRules = intent.getBooleanExtra(RewritingActivity.INTENT_EXTRA_IS_NUMBER_REWRITING, true)
				&& !intent.getBooleanExtra(RewritingActivity.INTENT_EXTRA_GLOBAL_SETTING, true);
		mActionCount = accountRules ? ACTION_TYPES.length : 4;

		LinearLayout mainView = new LinearLayout(this);
		mainView.setOrientation(LinearLayout.VERTICAL);
		mConditions = addSection(mainView, R.string.rule_conditions, true);
		mActions = addSection(mainView, R.string.rule_actions, false);
		if (mRule != null) {
			Rule rule = new Rule(mRule);
			for (RuleCondition condition : rule.getConditions())
				addItemRow(mConditions, true, condition.getType(), condition.getParam());
			for (RuleAction action : rule.getActions())
				addItemRow(mActions, false, action.getType(), action.getParam());
		}

		Button save = new Button(this);
		save.setText(R.string.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		mainView.addView(mControlFactory.createSeparatorView());
		mainView.addView(save);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(mainView);
		return scrollView;
	}

	/** A titled list with a "+" button that adds an item row to it. */
	private LinearLayout addSection(LinearLayout mainView, int title, final boolean conditions) {
		final LinearLayout items = new LinearLayout(this);
		items.setOrientation(LinearLayout.VERTICAL);
		LinearLayout header = createChildRow(getString(title), false);
		Button add = new Button(this);
		Util.processAddButton(add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addItemRow(items, conditions, 0, null);
			}
		});
		header.addView(add);
		mainView.addView(mControlFactory.createSeparatorView());
		mainView.addView(header);
		mainView.addView(items);
		return items;
	}

	/** A row: the type, its parameter, and a button that removes the row. */
	private void addItemRow(final LinearLayout items, boolean condition, int type, String param) {
		final LinearLayout row = new LinearLayout(this);
		int[] types = condition ? CONDITION_TYPES : ACTION_TYPES;
		int index = 0;
		while (index < types.length && types[index] != type)
			index++;
		if (index == types.length)
			index = 0;
		String[] titles = getResources().getStringArray(condition ? R.array.rule_condition_types : R.array.rule_action_types);
		Spinner spinner = new Spinner(this);
		spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				Arrays.copyOf(titles, condition ? titles.length : Math.max(mActionCount, index + 1))));
		spinner.setSelection(index);
		EditText edit = new EditText(this);
		edit.setSingleLine();
		edit.setText(param);
		Button remove = new Button(this);
		remove.setText("\u2212");
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				items.removeView(row);
			}
		});
		row.addView(spinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		row.addView(edit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		row.addView(remove);
		items.addView(row);
	}

	private void save() {
		Xml rule = new Xml(NRewriting.RULE);
		if (!addItems(rule, mConditions, true) || !addItems(rule, mActions, false)) {
			Toast.makeText(this, R.string.invalid_value, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mRule == null) {
			mRules.addChild(rule);
		} else {
			// the edited rule keeps its place in the set
			for (Xml child : mRule.getChildren())
				mRule.removeChild(child);
			for (Xml child : rule.getChildren())
				mRule.addChild(child);
		}
		setResult(RESULT_OK, new Intent().putExtra(RewritingActivity.INTENT_EXTRA_REWRITING_DATA, mRules.toString()));
		finish();
	}

	/** Adds the rows' items to the rule; false when a parameter does not fit its type. */
	private boolean addItems(Xml rule, LinearLayout items, boolean condition) {
		for (int i = 0; i < items.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) items.getChildAt(i);
			int type = (condition ? CONDITION_TYPES : ACTION_TYPES)[((Spinner) row.getChildAt(0)).getSelectedItemPosition()];
			String param = ((EditText) row.getChildAt(1)).getText().toString().trim();
			if (!isValid(condition, type, param))
				return false;
			Xml item = rule.addChild(new Xml(condition ? RuleCondition.CONDITION : RuleAction.ACTION));
			item.setAttribute("type", String.valueOf(type));
			// actions 4, 6 and 8 take no parameter
			if (condition || type <= 3)
				item.setAttribute("param", param);
		}
		return true;
	}

	/** Lengths and counts are numbers, a network is None, WiFi or Cellular; only actions 4, 6 and 8 go without a parameter. */
	static boolean isValid(boolean condition, int type, String param) {
		if (condition && type == 7)
			return Arrays.asList("None", "WiFi", "Cellular").contains(param);
		if (condition ? (type == 3 || type == 5 || type == 6) : type == 1)
			return param.matches("\\d+");
		return !(condition || type <= 3) || param.length() > 0;
	}
}
