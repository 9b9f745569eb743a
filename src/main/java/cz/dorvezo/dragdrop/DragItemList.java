package cz.dorvezo.dragdrop;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * One row of a DragListView: a horizontal layout that remembers where the last touch went down,
 * so a long press lifts the row under the finger.
 */
public class DragItemList extends LinearLayout {
	float mDownRawX, mDownRawY;

	public DragItemList(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownRawX = ev.getRawX();
			mDownRawY = ev.getRawY();
		}
		return super.dispatchTouchEvent(ev);
	}
}
