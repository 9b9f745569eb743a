package cz.dorvezo.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Runs one drag at a time: a source lifts a view, the DragLayer draws its floating copy under the
 * finger and hands the touch events here, and the listener hears the start, every move (screen
 * coordinates) and the end. A cancelled gesture reports a point off the screen before it ends,
 * so no list takes the drop.
 */
public class DragController {
	/** The dragged item moves (the only action). */
	public static final int DRAG_ACTION_MOVE = 0;

	public interface OnDragListener {
		void onDragStart(DragSource source, Object info, int dragAction);

		/** The finger is at (x, y) on the screen. */
		void onDragging(int x, int y);

		void onDragEnd(Object info);
	}

	private OnDragListener mListener;
	private DragLayer mDragLayer;
	private int mAlphaBg = 255;
	private boolean mDrawBg = true;
	private final Paint mPaint = new Paint();

	private Object mDragInfo;
	private Bitmap mDragBitmap;
	/** The finger's position within the lifted view. */
	private float mOffsetX, mOffsetY;
	private float mRawX, mRawY;

	public DragController(Context context) {
	}

	/** Alpha (0-255) of the floating copy. */
	public void setAlphaBg(int alpha) {
		mAlphaBg = alpha;
	}

	/** Whether the floating copy gets a plain background behind the view's own drawing. */
	public void setDrawBg(boolean drawBg) {
		mDrawBg = drawBg;
	}

	public void setDragListener(OnDragListener listener) {
		mListener = listener;
	}

	void setDragLayer(DragLayer layer) {
		mDragLayer = layer;
	}

	public boolean isDragging() {
		return mDragInfo != null;
	}

	/**
	 * Lifts v, touched at (rawX, rawY) on the screen; info is the dragged item. Nothing happens
	 * without a DragLayer or while another drag runs.
	 */
	boolean startDrag(View v, DragSource source, Object info, float rawX, float rawY) {
		if (mDragLayer == null || isDragging() || info == null)
			return false;
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		mOffsetX = rawX - loc[0];
		mOffsetY = rawY - loc[1];
		mRawX = rawX;
		mRawY = rawY;
		mDragBitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mDragBitmap);
		if (mDrawBg)
			canvas.drawColor(Color.LTGRAY);
		v.draw(canvas);
		mDragInfo = info;
		mDragLayer.onDragStarted();
		if (mListener != null)
			mListener.onDragStart(source, info, DRAG_ACTION_MOVE);
		return true;
	}

	/** Follows the finger while a drag runs; true when the event was taken. */
	boolean onTouchEvent(MotionEvent ev) {
		if (!isDragging())
			return false;
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_CANCEL) {
			mRawX = mRawY = Integer.MIN_VALUE;
		} else {
			mRawX = ev.getRawX();
			mRawY = ev.getRawY();
		}
		if (mListener != null)
			mListener.onDragging((int) mRawX, (int) mRawY);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			Object info = mDragInfo;
			mDragInfo = null;
			mDragBitmap = null;
			if (mListener != null)
				mListener.onDragEnd(info);
		}
		mDragLayer.invalidate();
		return true;
	}

	/** Draws the floating copy onto the layer. */
	void draw(Canvas canvas, View layer) {
		if (mDragBitmap == null)
			return;
		int[] loc = new int[2];
		layer.getLocationOnScreen(loc);
		mPaint.setAlpha(mAlphaBg);
		canvas.drawBitmap(mDragBitmap, mRawX - mOffsetX - loc[0], mRawY - mOffsetY - loc[1], mPaint);
	}
}
