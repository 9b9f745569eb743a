package cz.dorvezo.components;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view whose text shrinks to fit the height its parent gives it: the text size is kept
 * at most mTextHeightCoefficient times that height (less padding). It never grows back.
 */
public class AutoAdjustFontTextView extends TextView {
	/** Largest text size as a share of the available height. */
	protected float mTextHeightCoefficient = 0.6f;

	public AutoAdjustFontTextView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only a bound height can limit the text; an unbounded one would follow the text itself.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
			float max = height * mTextHeightCoefficient;
			if (max > 0 && getTextSize() > max)
				setTextSize(TypedValue.COMPLEX_UNIT_PX, max);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
