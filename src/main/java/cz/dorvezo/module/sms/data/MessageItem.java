package cz.dorvezo.module.sms.data;

import cz.dorvezo.libsoftphone.data.SMS;

/**
 * A row of the conversation: the message and, when several accounts can send, its account's title.
 */
public class MessageItem {
	private SMS.Message mMessage;
	private String mNumber;

	public SMS.Message getMessage() {
		return mMessage;
	}

	public void setMessage(SMS.Message message) {
		mMessage = message;
	}

	/** The account label, or null. */
	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	/** A new message with the text, recipients and account of the given one, to be sent again. */
	public static SMS.Message copyMessage(SMS.Message message) {
		SMS.Message copy = SMS.Message.create();
		copy.setText(message.getText());
		copy.setRecipients(message.getRecipients());
		copy.setAccountId(message.getAccountId());
		return copy;
	}
}
