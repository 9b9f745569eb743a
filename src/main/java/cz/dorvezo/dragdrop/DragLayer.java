package cz.dorvezo.dragdrop;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * Hosts the draggable views: while a drag runs it takes the touch events from its children,
 * hands them to the DragController and draws the floating copy above them.
 */
public class DragLayer extends FrameLayout {
	private DragController mDragController;
	/** Whether the children got a cancel for the gesture that started the drag. */
	private boolean mChildrenCancelled;

	public DragLayer(Context context) {
		super(context);
	}

	public void setDragController(DragController controller) {
		mDragController = controller;
		controller.setDragLayer(this);
	}

	/** Gives this layer's controller to every DragSource in v's tree. */
	public void applyDragView(View v) {
		if (v instanceof DragSource)
			((DragSource) v).setDragController(mDragController);
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++)
				applyDragView(group.getChildAt(i));
		}
	}

	/** Called by the controller when a drag starts: scrolling stops until the drag's end. */
	void onDragStarted() {
		mChildrenCancelled = false;
		for (ViewParent p = getParent(); p != null; p = p.getParent())
			if (p instanceof DragScrollView)
				((DragScrollView) p).setScrollable(false);
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mDragController == null || !mDragController.isDragging())
			return super.dispatchTouchEvent(ev);
		if (!mChildrenCancelled) {
			mChildrenCancelled = true;
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
		return mDragController.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragController != null)
			mDragController.draw(canvas, this);
	}
}
