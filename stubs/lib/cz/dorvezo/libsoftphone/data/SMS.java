/*
 * Stand-in for the vendor SDK's SMS data classes (its Java layer is not available): a text message
 * of the engine's store, the constraint of a fetch and its result.
 */
package cz.dorvezo.libsoftphone.data;

import java.util.ArrayList;
import java.util.List;

public class SMS {
	public static class Message {
		/** Outgoing messages go Sending → Sent or Failed; incoming ones are Received. */
		public enum State {
			Sending, Sent, Failed, Received
		}

		private long mMessageId;
		private String mText;
		private long mSentDate;
		private String mAccountId;
		/** The conversation: its numbers URL-encoded and joined by '&'. */
		private String mRecipients;
		private State mState = State.Sending;
		private boolean mRead = true;

		public static Message create() {
			return new Message();
		}

		public long getMessageId() {
			return mMessageId;
		}

		public void setMessageId(long messageId) {
			mMessageId = messageId;
		}

		public String getText() {
			return mText;
		}

		public void setText(String text) {
			mText = text;
		}

		public long getSentDate() {
			return mSentDate;
		}

		public void setSentDate(long sentDate) {
			mSentDate = sentDate;
		}

		public String getAccountId() {
			return mAccountId;
		}

		public void setAccountId(String accountId) {
			mAccountId = accountId;
		}

		public String getRecipients() {
			return mRecipients;
		}

		public void setRecipients(String recipients) {
			mRecipients = recipients;
		}

		public State getState() {
			return mState;
		}

		public void setState(State state) {
			mState = state;
		}

		public boolean isIncoming() {
			return mState == State.Received;
		}

		public boolean isRead() {
			return mRead;
		}

		public void setRead(boolean read) {
			mRead = read;
		}
	}

	public static class FetchConstraint {
		/** At most this many messages; 0 for all. */
		public int limit;
		/** Only this conversation's messages; null for all. */
		public String recipients;
		/** Only messages sent at or before this time; 0 for no bound. */
		public long sentDateTo;
	}

	public static class FetchResult {
		private final List<Message> mMessages;

		public FetchResult(List<Message> messages) {
			mMessages = new ArrayList<Message>(messages);
		}

		public int getFetchedCount() {
			return mMessages.size();
		}

		public Message getMessage(int index) {
			return index < mMessages.size() ? mMessages.get(index) : null;
		}
	}
}
