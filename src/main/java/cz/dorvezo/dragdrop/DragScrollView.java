package cz.dorvezo.dragdrop;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A scroll view whose scrolling can be switched off, so that a drag inside it does not scroll.
 */
public class DragScrollView extends ScrollView {
	private boolean mScrollable = true;

	public DragScrollView(Context context) {
		super(context);
	}

	public void setScrollable(boolean scrollable) {
		mScrollable = scrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mScrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mScrollable && super.onTouchEvent(ev);
	}
}
