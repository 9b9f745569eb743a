/*
 * Shows a settings value as a draggable, ordered list of key/value entries and converts it to and
 * from a comma-separated string of keys. setValue parses a stored string, keeps only keys that
 * appear among the possible entries, and appends them to the inherited list data. getValue joins
 * the keys of the current list back together in their present order. addRowView builds each row
 * with a label, a lock marker and a drag handle, and asks the hosting activity which items are
 * locked.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.dragdrop.DragItemList;
import cz.dorvezo.dragdrop.DragListView;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.KeyValue;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.PriorityListFormActivity;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Priority list item form
 */
public class PriorityListFormView extends DragListView<KeyValue<String>> implements
		FormElementGuiBase {

	public final static String SIGN_SEPARATE_VALUE = ",";

	private ModificationProps mProps;
	private boolean mHasMinCount;
	private String mKey;
	private KeyValue<String>[] mPossibleListKeyValues;

	public PriorityListFormView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public PriorityListFormView(Context context, String key,
			KeyValue<String>[] possibleKeyValues, boolean hasMinCount,
			FormElement data) {
		super(context, new ArrayList<KeyValue<String>>());
		this.mProps = PlistSettingsActivity.getFormPriority(data);
		this.mHasMinCount = hasMinCount;
		this.mKey = key;
		this.mPossibleListKeyValues = possibleKeyValues;
	}

	@Override
	public String getValue() {
		// Keys are joined without a trailing separator; for example a list a, b, c gives "a,b,c",
		// and an empty list gives an empty string.
		StringBuffer strBuffer = new StringBuffer();
		Iterator<KeyValue<String>> iterator = this.mListData.iterator();

		while (iterator.hasNext()) {
			strBuffer.append(iterator.next().getKey());

			if (iterator.hasNext()) {
				strBuffer.append(SIGN_SEPARATE_VALUE);
			}
		}

		return strBuffer.toString();
	}

	@Override
	public String getKey() {
		return this.mKey;
	}

	@Override
	public void setValue(String val) {
		// A null value is treated as having no keys, so nothing is added.
		String[] keys = (val == null) ? new String[0] : val.split(SIGN_SEPARATE_VALUE);

		for (int i = 0; i < keys.length; i++) {
			// Trimming lets stored text such as "a, b" match the key "b".
			keys[i] = keys[i].trim();

			// Keys not found among the possible entries are dropped, and the first matching entry
			// supplies the display value. New entries are appended to whatever is already in the
			// list, and a key repeated in the input is added once per occurrence.
			for (int k = 0; k < this.mPossibleListKeyValues.length; k++) {
				if (keys[i].equals(this.mPossibleListKeyValues[k].getKey())) {
					this.mListData.add(new KeyValue<String>(keys[i],
							this.mPossibleListKeyValues[k].getValue()));

					break;
				}
			}
		}
	}

	public boolean hasMinCount() {
		return this.mHasMinCount;
	}

	@Override
	public void validatorError() throws FormValidatorException {
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Builds the row
	 * @param rowView row container to fill
	 * @param data item shown in the row
	 */
	@Override
	public void addRowView(DragItemList rowView, KeyValue<String> data) {
		String value = data.getValue();
		// The cast requires this view to be hosted in a PriorityListFormActivity, and the lock
		// check uses the displayed value, not the key.
		boolean isLocked = ((PriorityListFormActivity) getContext())
				.isItemLocked(value);
		PriorityListTextView mainText = new PriorityListTextView(getContext());
		mainText.setText(value);
		mainText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		mainText.setSingleLine();
		mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
		mainText.setEllipsize(TextUtils.TruncateAt.END);

		if (isLocked) {
			addImageView(rowView, Assets.Images.locked.asDrawable());
			mainText.setTextColor(Color.GRAY);
		}

		// A width of zero with weight 1 makes the text fill the remaining row space, which pushes
		// the drag icon to the right edge.
		LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		layoutParamsText.rightMargin = 5;
		layoutParamsText.leftMargin = 5;
		rowView.addView(mainText, layoutParamsText);
		mRightImageView = addImageView(rowView, Assets.Images.dragdropIcon.asDrawable());

		// The drag handle is hidden for a locked item, or when a minimum count is required and
		// only one item remains.
		if ((this.mListData.size() == 1 && hasMinCount()) || isLocked) {
			mRightImageView.setVisibility(INVISIBLE);
		}
	}

	@Override
	public ModificationProps getPriority() {
		return this.mProps;
	}
}
