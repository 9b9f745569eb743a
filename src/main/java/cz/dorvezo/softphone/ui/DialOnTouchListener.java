package cz.dorvezo.softphone.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * Dials the record of a touched view: a single tap, a double tap and a long press each perform the
 * action their settings give.
 */
public class DialOnTouchListener implements View.OnTouchListener {
	protected Call.History.Record mRecord;

	private final Context mContext;
	private final GestureDetector mDetector;
	private View mView;

	public DialOnTouchListener(Context context) {
		this(context, null);
	}

	public DialOnTouchListener(Context context, Call.History.Record record) {
		mContext = context;
		mRecord = record;
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Without a double tap action, the tap dials at once.
				if (DialActionSet.doubleTapIsOff())
					dial(DialActionSet.dialActionSetForSingleTap());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (!DialActionSet.doubleTapIsOff())
					dial(DialActionSet.dialActionSetForSingleTap());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				dial(DialActionSet.dialActionSetForDoubleTap());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				dial(DialActionSet.dialActionSetForLongPress());
			}
		});
	}

	/** The record to dial for the view, or null to dial nothing. */
	protected Call.History.Record getHistoryRecord(View view) {
		return mRecord;
	}

	private void dial(DialActionSet actions) {
		Call.History.Record record = getHistoryRecord(mView);
		if (record != null)
			SoftphoneApplication.sInstance.dial(mContext, record, actions);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		mView = view;
		return mDetector.onTouchEvent(event);
	}
}
