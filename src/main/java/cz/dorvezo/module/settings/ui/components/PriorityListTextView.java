/*
 * Label view used by each priority list row; on creation it sets small, black, vertically centred
 * text, although PriorityListFormView then replaces the size with the medium size.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;

import cz.dorvezo.components.AutoAdjustFontTextView;
import cz.dorvezo.util.TextUtil;

/**
 * Text view for a priority list row
 */
public class PriorityListTextView extends AutoAdjustFontTextView {
	public PriorityListTextView(Context context) {
		super(context);
		mTextHeightCoefficient = 0.5f;
		init();
	}
	
    private void init() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER_VERTICAL);
    }

}
