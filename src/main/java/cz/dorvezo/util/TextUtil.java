package cz.dorvezo.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Text sizes of the app's screens, in sp.
 */
public class TextUtil {
	/** Sets the size on every TextView (buttons and edit fields too) in the tree. */
	public static void applyTextSize(View root, int size) {
		if (root instanceof TextView) {
			((TextView) root).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		} else if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
				applyTextSize(group.getChildAt(i), size);
		}
	}

	public static float getSmallSize() {
		return SoftphoneActivity.TEXT_SMALL_SIZE;
	}

	public static float getMediumSize() {
		return SoftphoneActivity.TEXT_MEDIUM_SIZE;
	}

	/** Gives a shown dialog's buttons the medium size. */
	public static void updateTextSizeButton(AlertDialog dialog) {
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
			Button button = dialog.getButton(which);
			if (button != null)
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, getMediumSize());
		}
	}
}
