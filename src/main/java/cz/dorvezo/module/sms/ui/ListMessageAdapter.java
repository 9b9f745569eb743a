/*
 * Positions map to messages with an optional shift: while earlier messages are available, position
 * 0 is the load-earlier row and every message moves down by one. The availability flag is cached
 * and refreshed only in notifyDataSetChanged, so count and mapping stay consistent between
 * refreshes. getView classifies each position into one of four view types and reuses the recycled
 * view of that type, filling it and wiring clicks back to the activity.
 */
package cz.dorvezo.module.sms.ui;

import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.module.sms.data.MessageItem;

import java.util.Date;
import java.util.List;

/**
 * The rows of a conversation: "load earlier" first when there are older messages, then date rows
 * (items whose text is "datedatedate&<time>") and the incoming and outgoing messages.
 */
public class ListMessageAdapter extends BaseAdapter {
	/**
	 * Load-earlier row: whether older messages exist, and the request to load them.
	 */
	public interface EarlierMessages {
		void onLoadEarlierMessages();

		boolean areAvailableEarlierMessages();
	}

	/**
	 * Called with a failed message's row when its resend button is pressed.
	 */
	public interface OnFailMessage {
		void onResendMessage(MessageItem messageItem);
	}

	/**
	 * The text after this prefix is a millisecond time, e.g. "datedatedate&1000" gives 1000.
	 */
	private static final String DATE_PREFIX = "datedatedate&";
	/**
	 * The values run from 0 to 3, inside the range that getViewTypeCount declares.
	 */
	private static final int TYPE_EARLIER = 0, TYPE_DATE = 1, TYPE_INCOMING = 2, TYPE_OUTGOING = 3;

	private final ListMessageActivity mActivity;
	private final List<MessageItem> mItems;
	/**
	 * If availability changes without a call to notifyDataSetChanged, the count and positions stay
	 * stale.
	 */
	private boolean mEarlier;

	public ListMessageAdapter(ListMessageActivity activity, List<MessageItem> items) {
		mActivity = activity;
		mItems = items;
		mEarlier = activity.areAvailableEarlierMessages();
	}

	@Override
	public void notifyDataSetChanged() {
		mEarlier = mActivity.areAvailableEarlierMessages();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Ten messages with earlier ones available give eleven rows.
		return mItems.size() + (mEarlier ? 1 : 0);
	}

	@Override
	public MessageItem getItem(int position) {
		// Position 0 gives null for the load-earlier row; position 3 gives mItems.get(2).
		return mEarlier ? (position == 0 ? null : mItems.get(position - 1)) : mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Four types mean a recycled view always comes from the same layout as the row being
		// bound.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		MessageItem item = getItem(position);
		if (item == null)
			return TYPE_EARLIER;
		// A message with null text is shown as a message, not a date row.
		String text = item.getMessage().getText();
		if (text != null && text.startsWith(DATE_PREFIX))
			return TYPE_DATE;
		return item.getMessage().isIncoming() ? TYPE_INCOMING : TYPE_OUTGOING;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type == TYPE_EARLIER) {
			view = view != null ? view : mActivity.getLayoutInflater().inflate(R.layout.message_load_earlier, parent, false);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.onLoadEarlierMessages();
				}
			});
			return view;
		}
		final MessageItem item = getItem(position);
		SMS.Message message = item.getMessage();
		if (type == TYPE_DATE) {
			view = view != null ? view : mActivity.getLayoutInflater().inflate(R.layout.message_date, parent, false);
			// The text after the prefix must be a decimal number for parseLong.
			long time = Long.parseLong(message.getText().substring(DATE_PREFIX.length()));
			((TextView) view.findViewById(R.id.text_time)).setText(DateUtils.formatDateTime(mActivity, time,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME));
			return view;
		}
		// The cast means the message_item layout's root must be a LinearLayout.
		view = view != null ? view : mActivity.getLayoutInflater().inflate(R.layout.message_item, parent, false);
		((LinearLayout) view).setGravity(type == TYPE_INCOMING ? Gravity.LEFT : Gravity.RIGHT);
		((TextView) view.findViewById(R.id.message_text)).setText(message.getText());
		// Parts are joined with " · ", e.g. "14:05 · Work · Failed".
		String info = DateFormat.getTimeFormat(mActivity).format(new Date(message.getSentDate()));
		if (item.getNumber() != null)
			info += " · " + item.getNumber();
		if (message.getState() == SMS.Message.State.Sending)
			info += " · " + mActivity.getString(R.string.message_sending);
		else if (message.getState() == SMS.Message.State.Failed)
			info += " · " + mActivity.getString(R.string.message_failed);
		((TextView) view.findViewById(R.id.message_info)).setText(info);
		// Visibility and listener are set on every bind because the view is recycled; the captured
		// item makes the click resend this row's message.
		View resend = view.findViewById(R.id.message_resend);
		resend.setVisibility(message.getState() == SMS.Message.State.Failed ? View.VISIBLE : View.GONE);
		resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onResendMessage(item);
			}
		});
		return view;
	}
}
