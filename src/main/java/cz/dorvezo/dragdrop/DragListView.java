package cz.dorvezo.dragdrop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of rows, one per item of mListData, whose rows can be dragged within the list
 * and into another list (the enabled and disabled halves of a group). A long press on a row, or a
 * touch on its drag icon (mRightImageView, when visible), lifts it through the DragController.
 * <p>
 * The listener of the drag drives the lists: updateChildViewInDragStart takes the item out of
 * the list that holds it, leaving a gap; updateChildViewInDragging moves the gap to where the
 * finger is over a list; updateChildViewInDragEnd inserts the item where the gap is, and
 * undoDrag puts it back where it was. fillData rebuilds the rows from mListData and clears the
 * drag state.
 */
public abstract class DragListView<T> extends LinearLayout implements DragSource {
	private static final int ROW_HEIGHT_DP = 48;

	protected List<T> mListData;
	/** The drag icon of the row being built; addRowView sets it. */
	protected ImageView mRightImageView;

	private DragController mDragController;
	private final int mRowHeight;
	/** Stands where the dragged item would land. */
	private final View mGap;

	/** The item taken out of this list, and where it was. */
	private T mDragItem;
	private int mDragIndex = -1;
	/** Where the dragged item lands in this list; -1 when the finger is not over it. */
	private int mDropIndex = -1;

	public DragListView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, new ArrayList<T>());
	}

	public DragListView(Context context, List<T> listData) {
		this(context, null, listData);
	}

	private DragListView(Context context, AttributeSet attributeSet, List<T> listData) {
		super(context, attributeSet);
		mListData = listData;
		setOrientation(VERTICAL);
		mRowHeight = (int) (ROW_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
		// An empty list keeps one row's height, so that it can still take a drop.
		setMinimumHeight(mRowHeight);
		mGap = new View(context);
		mGap.setBackgroundColor(0xFFDDEEFF);
		setBackgroundColor(Color.WHITE);
	}

	/** Fills a row with the views of one item. */
	public abstract void addRowView(DragItemList rowView, T data);

	/** Adds an image at the end of the row and returns it. */
	protected ImageView addImageView(DragItemList row, Drawable d) {
		ImageView image = new ImageView(getContext());
		image.setImageDrawable(d);
		row.addView(image, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return image;
	}

	@Override
	public void setDragController(DragController controller) {
		mDragController = controller;
	}

	/** Enabled lists are white, disabled ones grey. */
	public void setEnabledType(boolean enabled) {
		setBackgroundColor(enabled ? Color.WHITE : 0xFFE8E8E8);
	}

	public List<T> getListData() {
		return mListData;
	}

	public void add(int index, T item) {
		mListData.add(index, item);
	}

	public void remove(int index) {
		mListData.remove(index);
	}

	/** Rebuilds the rows from mListData and forgets any drag. */
	public void fillData() {
		removeAllViews();
		mDragItem = null;
		mDragIndex = -1;
		mDropIndex = -1;
		for (T item : mListData)
			addView(createRow(item), new LayoutParams(LayoutParams.MATCH_PARENT, mRowHeight));
	}

	private DragItemList createRow(final T item) {
		final DragItemList row = new DragItemList(getContext());
		mRightImageView = null;
		addRowView(row, item);
		final View handle = mRightImageView;
		row.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return lift(row, handle, item, row.mDownRawX, row.mDownRawY);
			}
		});
		if (handle != null) {
			handle.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					return ev.getActionMasked() == MotionEvent.ACTION_DOWN && lift(row, handle, item, ev.getRawX(), ev.getRawY());
				}
			});
		}
		return row;
	}

	/** A row whose drag icon is hidden (a locked item, the last of a minimum) stays put. */
	private boolean lift(DragItemList row, View handle, T item, float rawX, float rawY) {
		if (mDragController == null || (handle != null && handle.getVisibility() != VISIBLE))
			return false;
		return mDragController.startDrag(row, this, item, rawX, rawY);
	}

	/** Takes item out of this list, leaving a gap in its place; false when the list lacks it. */
	public boolean updateChildViewInDragStart(T item) {
		int index = indexOf(item);
		if (index < 0)
			return false;
		mListData.remove(index);
		if (index < getChildCount())
			removeViewAt(index);
		mDragItem = item;
		mDragIndex = index;
		mDropIndex = -1;
		moveGap(index);
		return true;
	}

	/** Moves the gap to the row boundary nearest to the screen point (x, y), if it is over this list. */
	public void updateChildViewInDragging(int x, int y) {
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		int index = -1;
		if (x >= loc[0] && x < loc[0] + getWidth() && y >= loc[1] && y < loc[1] + getHeight()) {
			index = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child != mGap && loc[1] + child.getTop() + child.getHeight() / 2 < y)
					index++;
			}
		}
		moveGap(index);
	}

	/** Inserts item at the gap; false when the drag did not end over this list. */
	public boolean updateChildViewInDragEnd(T item) {
		if (mDropIndex < 0)
			return false;
		mListData.add(mDropIndex, item);
		moveGap(-1);
		mDragItem = null;
		return true;
	}

	/** Puts item back where it was taken from; false when it was not taken from this list. */
	public boolean undoDrag(T item) {
		if (mDragItem == null || mDragItem != item)
			return false;
		mListData.add(mDragIndex, item);
		mDragItem = null;
		return true;
	}

	private void moveGap(int index) {
		if (index == mDropIndex)
			return;
		removeView(mGap);
		mDropIndex = index;
		if (index >= 0)
			addView(mGap, index, new LayoutParams(LayoutParams.MATCH_PARENT, mRowHeight));
	}

	/** Items are told apart by identity: equal items may sit in one list. */
	private int indexOf(T item) {
		for (int i = 0; i < mListData.size(); i++)
			if (mListData.get(i) == item)
				return i;
		return -1;
	}
}
