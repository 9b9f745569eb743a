package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.widget.TextView;

/**
 * A text label of a settings form.
 */
public class FormTextView extends TextView {
	public FormTextView(Context context) {
		super(context);
	}
}
