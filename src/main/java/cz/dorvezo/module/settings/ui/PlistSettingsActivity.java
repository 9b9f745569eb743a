package cz.dorvezo.module.settings.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.ui.components.FormElementGuiBase;
import cz.dorvezo.util.Translator;

import java.util.ArrayList;
import java.util.List;

/**
 * A settings form built from a plist (Tree2FormElement's model): its PreferenceSpecifiers give the
 * rows, "Params" the data they need. Types: PSGroupSpecifier (a section title) and
 * PSPriorityListSpecifier (a priority list, see createPriorityListInfo). OK stores each element's
 * value and closes; Cancel closes.
 */
public abstract class PlistSettingsActivity extends SettingsBaseActivity {
	public static final String TYPE_GROUP = "PSGroupSpecifier";
	public static final String TYPE_PRIORITY_LIST = "PSPriorityListSpecifier";

	/** A row of the form: its plist element (null for the buttons), its control (or null) and its view. */
	protected static class ElementRecord {
		final FormElement mElement;
		final FormElementGuiBase mGui;
		final View mView;

		ElementRecord(FormElement element, FormElementGuiBase gui, View view) {
			mElement = element;
			mGui = gui;
			mView = view;
		}
	}

	protected FormElement mFormRoot;
	protected ProgressBar mProgressBar;
	private final List<ElementRecord> mElements = new ArrayList<ElementRecord>();

	/** The form's plist, or null when there is none. */
	protected abstract FormElement loadForm();

	/** The stored value of a key, or null. */
	protected abstract String loadFormValue(String key);

	protected abstract void storeFormValue(String key, String value);

	/** The control of a priority list element; null when the form does not offer it. */
	protected FormElementGuiBase createPriorityListInfo(FormElement element, FormElement parameters) {
		return null;
	}

	public static ModificationProps getFormPriority(FormElement element) {
		return new ModificationProps();
	}

	/** Lets the root view scroll, or holds it still (during a drag). */
	public void setScrollableRootView(boolean scrollable) {
	}

	protected void clearAllElements() {
		mElements.clear();
	}

	protected void loadPreferenceSpecifiers(TableLayout table, FormElement[] spec, FormElement params) {
		for (FormElement element : spec) {
			String type = element == null ? null : element.getString("Type");
			if (TYPE_GROUP.equals(type)) {
				TextView title = new TextView(this);
				title.setText(Translator.translate(element.getString("Title")));
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setTextColor(Color.DKGRAY);
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_MEDIUM_SIZE);
				title.setPadding(ROW_HEIGHT / 4, ROW_HEIGHT / 4, ROW_HEIGHT / 4, ROW_HEIGHT / 8);
				appendToForm(new ElementRecord(element, null, title), table);
			} else if (TYPE_PRIORITY_LIST.equals(type) && params != null) {
				FormElementGuiBase gui = createPriorityListInfo(element, params);
				if (gui != null)
					appendToForm(new ElementRecord(element, gui, gui.getView()), table);
			}
		}
	}

	protected void appendToForm(ElementRecord rec, TableLayout table) {
		mElements.add(rec);
		table.addView(rec.mView);
	}

	/** Shows the rows whose conditions hold; the project's forms have no conditional rows. */
	protected void reevaluateConditions() {
	}

	protected ElementRecord createOkCancelButtonElement() {
		LinearLayout buttons = new LinearLayout(this);
		Button ok = new Button(this);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					for (ElementRecord rec : mElements)
						if (rec.mGui != null)
							rec.mGui.validatorError();
				} catch (FormValidatorException e) {
					Toast.makeText(PlistSettingsActivity.this, R.string.invalid_value, Toast.LENGTH_SHORT).show();
					return;
				}
				// A complement list has no key: its value follows from the primary list.
				for (ElementRecord rec : mElements)
					if (rec.mGui != null && rec.mGui.getKey() != null)
						storeFormValue(rec.mGui.getKey(), rec.mGui.getValue());
				saveAndClose();
			}
		});
		Button cancel = new Button(this);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		return new ElementRecord(null, null, buttons);
	}
}
