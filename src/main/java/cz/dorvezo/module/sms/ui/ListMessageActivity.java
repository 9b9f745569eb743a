/*
 * Shows one message conversation, picked by the "recipient" intent extra, and lets the user send,
 * resend, copy and delete its messages. onCreate splits and URL-decodes that extra into mNumbers,
 * wires the views, loads the newest 25 messages into mMessagesList (the list the
 * ListMessageAdapter reads), may send a message passed in the "content" extra, and moves any
 * stored draft into the text field; onPause stores the field back as a draft. Sending runs through
 * prepareSendMessage, which uses the single ready account or opens an account picker, and then
 * sendMessage; after an accepted send, mIsMessageSent blocks new sends until onMessageStateChanged
 * runs. The account picker and the per-message Delete/Copy menu share onContextItemSelected, and
 * mMenuMultiAccounts tells them apart. After sends and state changes the list is reloaded from
 * storage, and date rows are placeholder messages inserted between the real ones.
 */
package cz.dorvezo.module.sms.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.components.CustomizeLayout;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.sms.data.MessageItem;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ListMessageActivity extends SoftphoneActivity implements ListMessageAdapter.EarlierMessages, ListMessageAdapter.OnFailMessage
{
    /**
     * Extra key, also used as its value, that up navigation adds to the intent for the main tab
     * activity.
     */
    public static final String MESSAGE_TAB = "MESSAGE_TAB";
    private EditText mTextField = null;
    private Button mButtonSend = null;
    private TextView mListRecipientsText = null;
    private ViewGroup mListRecipientsButtons = null;
    private ListView mListViewMessage = null;

    /**
     * Item ids of the per-message menu; the account picker uses account indices from 0 as ids, so
     * only mMenuMultiAccounts says which menu an id came from.
     */
    private static final int MENU_ID_DELETE = 0;
    private static final int MENU_ID_COPY   = 1;
    private static final int MENU_ID_PASTE  = 2;

    /**
     * Ids handed to showDialog and resolved in onCreateDialog.
     */
    private static final int DIALOG_DELETE_MESSAGE_FAIL = 1;
    private static final int DIALOG_SENDING             = 2;

    /**
     * Decoded recipient numbers in the order of the extra; recipient bubble n + 1 in
     * mListRecipientsButtons stands for entry n.
     */
    private List<String> mNumbers             = new Vector<String>();
    /**
     * Raw recipient string from the intent; it is the key for drafts, fetches and read marks, and
     * it must equal a message's recipients for addMessageToList to reload.
     */
    private String mRecipients                = null;
    /**
     * Oldest entry first, date rows included; the adapter reads this same list, so changes show
     * after refreshMessageListView.
     */
    private List<MessageItem> mMessagesList   = new ArrayList<MessageItem>();
    /**
     * Sum of fetched counts since the last reset, null entries included;
     * areAvailableEarlierMessages compares it with the full count.
     */
    private int mCountFetchedMessages         = 0;
    /**
     * Accounts ready for messaging, built once in onCreate; a picker item's id is its index here.
     */
    private List<ListData> mEnabledMessageAccounts = null;
    /**
     * True from the moment the account picker is built until an item is chosen or the menu closes.
     */
    private Boolean mMenuMultiAccounts        = false;
    /**
     * Message that the next sendMessage call sends.
     */
    private SMS.Message mMessage;
    /**
     * Failed message being resent; sendMessage deletes it from storage after the copy is accepted,
     * and a new send clears it.
     */
    private SMS.Message mFailedMessage;
    /**
     * Set to false after an accepted send and back to true by onMessageStateChanged; while it is
     * false, Send only shows DIALOG_SENDING.
     */
    public boolean mIsMessageSent             = true;

    /**
     * On API levels above 10 this uses the ClipData clipboard, and below it uses the older text
     * clipboard.
     */
    private ClipBoardAPI10 mClipBoard         = (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) ? new ClipBoardAPI11() : new ClipBoardAPI10();
    /**
     * Puts plain text on the clipboard through the pre-API 11 text clipboard service.
     */
    public class ClipBoardAPI10
    {
        @SuppressWarnings("deprecation")
        public void addToClipboard(String message)
        {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(message);
        }
    }

    /**
     * Override for API 11 and above that sets a plain-text ClipData labelled "MessageText" as the
     * primary clip.
     */
    public class ClipBoardAPI11 extends ClipBoardAPI10
    {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void addToClipboard(String message)
        {

            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("MessageText", message);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Sets up the message input: focus turns list autoscroll on, Back drops focus, and a counter
     * shows the text length.
     */
    protected void initTextField()
    {
        mTextField = (EditText)findViewById(R.id.sms_text_field);

        mTextField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View view, boolean hasFocus)
            {
                // Transcript mode ALWAYS_SCROLL keeps the newest entry in view while the keyboard
                // shrinks the list.
                if (view.hasFocus())
                    scrollListToEnd(true);
            }
        });
        mTextField.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // Returning false lets the Back key go on to its usual handling after focus is
                // cleared.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    mTextField.clearFocus();
                return false;
            }
        });
        mTextField.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s)
            {
                // The counter shows the raw length, including surrounding spaces, which
                // getInputMessage later trims.
                TextView numCharsView = (TextView) findViewById(R.id.sms_num_chars);
                numCharsView.setText(String.valueOf(s.length()));
                // Only show if the text takes two lines or more
                numCharsView.setVisibility(mTextField.getLineCount() > 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * true keeps the list pinned to its last row on changes; false stops that, so the list does
     * not jump to the end while earlier messages are added at the top.
     */
    protected void scrollListToEnd(boolean state)
    {
        mListViewMessage.setTranscriptMode(state ? AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL : AbsListView.TRANSCRIPT_MODE_DISABLED);
    }

    /**
     * Checks in order: empty input gives a toast, a send still in flight gives the dialog, and
     * anything else builds a new message for all recipients.
     */
    protected void initSendButton()
    {
        mButtonSend = (Button)findViewById(R.id.send_sms);
        mButtonSend.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String message = getInputMessage();

                if (TextUtils.isEmpty(message))
                    Toast.makeText(getApplicationContext(),R.string.empty_message,Toast.LENGTH_SHORT).show();
                else if (!mIsMessageSent)
                    showDialog(DIALOG_SENDING);
                else
                {
                    mMessage = SMSUtil.createMessage(message, mNumbers);
                    // Cleared so that a send started here does not delete the original of an
                    // earlier resend.
                    mFailedMessage = null;
                    prepareSendMessage();
                }
            }
        });
    }

    /**
     * The button's current label decides the mode: "details" switches to the recipient bubbles,
     * and any other label switches back to text.
     */
    protected void initDetailsButton()
    {
        findViewById(R.id.details).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Button button = (Button) v;
                if (button.getText().toString().equals(getString(R.string.details)))
                {
                    showRecipientsButton();
                    button.setText(getString(R.string.hide));
                }
                else
                {
                    showRecipientsText();
                    button.setText(getString(R.string.details));
                }
            }
        });
    }

    /**
     * The list is loaded before this runs in onCreate, so setSelection points at the newest loaded
     * row.
     */
    protected void initListViewMessage()
    {
        ListMessageAdapter listAdapter = new ListMessageAdapter(this, mMessagesList);
        mListViewMessage = (ListView)findViewById(R.id.list_message);
        mListViewMessage.setAdapter(listAdapter);
        mListViewMessage.setTextFilterEnabled(true);
        mListViewMessage.setSelection(mMessagesList.size() - 1);
        mListViewMessage.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                // Do not show context menu for timeLine and loadEarlier.
                View timeLineView = info.targetView.findViewById(R.id.text_time);
                View loadEarlierView = info.targetView.findViewById(R.id.load_earlier);

                // Date rows and the "load earlier" row are recognised by their child views and get
                // no menu; only message rows offer Delete and Copy.
                if ((timeLineView == null) && (loadEarlierView == null))
                {
                    menu.add(0, MENU_ID_DELETE, 0, R.string.delete);
                    menu.add(0, MENU_ID_COPY, 0, R.string.copy);
                }
            }
        });
    }

    /**
     * Called on every resume, so the contact button reads View after the user has created the
     * contact elsewhere.
     */
    protected void initViewsForOnlyOneRecipient()
    {
        // Init for only one recipient: call button and a "Contact" button with add or view action.
        final String number = mNumbers.get(0);

        String name = SMSUtil.getContactName(this, number);
        final boolean isContactAvailable = !TextUtils.isEmpty(name);
        // Prepare call button.
        Button callContactButton = (Button)findViewById(R.id.call_contact);

        callContactButton.setOnTouchListener(new DialOnTouchListener(this, QuickdialCallEntry.createFromNumber(number)));

        // Prepare Add / View contact button
        final int addContactLabelId = isContactAvailable ? R.string.menu_view_contact : R.string.menu_create_contact;
        Button addContactButton = (Button)findViewById(R.id.add_contact);
        addContactButton.setText(addContactLabelId);
        addContactButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (isContactAvailable)
                    SMSUtil.viewContact(ListMessageActivity.this, number);
                else
                    SMSUtil.addToContact(ListMessageActivity.this, number);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SoftphoneApplication.start(this);
        // The proximity sensor setting is switched off when the device reports no such sensor.
        if (SoftphoneApplication.sAppContext.proximitySensor.get() && !Util.isProximitySensor())
                SoftphoneApplication.sAppContext.proximitySensor.set(false);

        View contentView = getLayoutInflater().inflate(R.layout.message_list, null);
        setContentView(contentView);
        TextUtil.applyTextSize(contentView, TEXT_SMALL_SIZE);

        mListRecipientsText = (TextView) findViewById(R.id.list_recipients_text);
        mListRecipientsButtons = (CustomizeLayout) findViewById(R.id.list_recipient_buttons);
        mRecipients = getIntent().getStringExtra("recipient");

        if (!TextUtils.isEmpty(mRecipients))
            Instance.Messaging.markConversationRead(mRecipients);

        SoftphoneApplication.sInstance.updateSMSNotification();

        // Accounts are read once here; getMessageItem and prepareSendMessage rely on this list
        // being set before messages load.
        mEnabledMessageAccounts = getEnabledMessageAccounts();
        // Load all numbers to list;
        String[] recipientNumbers = mRecipients.split("[&]");
        for (int indexNum = 0; indexNum < recipientNumbers.length; indexNum++)
        {
            String number = recipientNumbers[indexNum];
            try
            {
                number = URLDecoder.decode(number, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            mNumbers.add(number);
        }

        // One recipient hides the recipient list and keeps the call and contact buttons, which
        // onResume sets up; several recipients do the reverse and start in text mode.
        if (recipientNumbers.length == 1)
        {
            findViewById(R.id.list_recipients_layout).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.layout_contact_buttons).setVisibility(View.GONE);
            loadRecipientsToView();
            showRecipientsText();
        }

        initDetailsButton();
        initTextField();
        initSendButton();
        initTopbar();
        initUpNavigation();

        // Loads the newest 25 messages with no upper date bound.
        loadMessage(25, 0);
        initListViewMessage();

        // Check if we got a message we should send from the bundle extras, on the first creation only
        String firstMessageContent = getIntent().getStringExtra("content");
        // savedInstanceState is null only on first creation, so a recreated activity does not send
        // the content again; the sender_id extra is used as the account directly, without the
        // account choice.
        if (savedInstanceState == null && !TextUtils.isEmpty(firstMessageContent))
        {
            mMessage = SMSUtil.createMessage(firstMessageContent, mNumbers);
            sendMessage(getIntent().getStringExtra("sender_id"));
        }

        // Init data from existing draft
        SMS.Message message = Instance.Messaging.loadDraftMessage(mRecipients);
        String msgText = "";
        if (message != null)
        {
            msgText = message.getText();
            if (msgText == null)
                msgText = "";
        }
        mTextField.setText(msgText);
        Instance.Messaging.clearDraftMessage(mRecipients);
    }

    /**
     * Up goes back to the main tab activity on its messages tab; when the app is in the background
     * on API 11+, that activity starts in a fresh cleared task, and otherwise setFlags replaces
     * REORDER_TO_FRONT with NEW_TASK alone.
     */
    private void initUpNavigation()
    {
        ImageView upNavigation = (ImageView) findViewById(R.id.img_up_nav);
        upNavigation.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
                Intent intent = new Intent(ListMessageActivity.this, Settings.getMainTabActivity());
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(MESSAGE_TAB, MESSAGE_TAB);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Instance.System.isApplicationInBackground())
                {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                else
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });
    }

    /**
     * Shows the contact string for all numbers, with the bar height set to two lines of the medium
     * text size.
     */
    private void initTopbar()
    {
        TextView textViewRecipients = (TextView) findViewById(R.id.message_contact_name);
        textViewRecipients.setText(SMSUtil.getContactString(this, mNumbers));

        int textBarSize = TEXT_MEDIUM_SIZE;
        textViewRecipients.setTextSize(TypedValue.COMPLEX_UNIT_PX,textBarSize);

        ViewGroup.LayoutParams params = textViewRecipients.getLayoutParams();
        params.height = textBarSize * 2; //because of 2 lines
    }

    /**
     * Keeps only enabled accounts that have an id and are ready for messaging, in the order of the
     * enabled account indices.
     */
    private List<ListData> getEnabledMessageAccounts()
    {
        List<ListData> enabledList  = new ArrayList<ListData>();
        int[] accountIndices        = Instance.Registration.getEnabledAccounts();

        // Add all enabled account to a list to be used for the popup.
        for (int indexAccount = 0; indexAccount < accountIndices.length; indexAccount++)
        {
            String accountId = Instance.Registration.getAccountId(accountIndices[indexAccount]);
            if (accountId != null && Instance.Registration.accountReadyForMessaging(accountId))
            {
                Xml accountTree = Instance.Registration.findAccount(accountId);
                enabledList.add(Util.getData(accountTree));
            }
        }

        return enabledList;
    }

    protected String getInputMessage()
    {
        // Trimmed, so input made only of spaces counts as empty for sending and for saving a
        // draft.
        return mTextField.getText().toString().trim();
    }

    /**
     * An empty field stores no draft, and the draft read in onCreate was already cleared.
     */
    @Override
    protected void onPause()
    {
        String message = getInputMessage();
        if (!TextUtils.isEmpty(message))
        {
            Instance.Messaging.saveDraftMessage(mRecipients, SMSUtil.createMessage(message, mNumbers));
        }
        super.onPause();
    }

    /**
     * Reached only from prepareSendMessage while Send is registered; the message list has its own
     * menu listener. Each account becomes an item whose id is its index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        mMenuMultiAccounts = true;
        menu.setHeaderTitle(R.string.pick_an_account);
        for (int indexAccount = 0; indexAccount < mEnabledMessageAccounts.size(); indexAccount++)
            menu.add(0, indexAccount, 0, mEnabledMessageAccounts.get(indexAccount).mTitle);
    }

    /**
     * A rejected send shows DIALOG_SENDING and keeps the text; an accepted one deletes the resent
     * original, reloads the list, plays the outgoing sound, clears the draft and the field, and
     * blocks further sends.
     */
    private void sendMessage(String accountId)
    {
        boolean isMessageSent = Instance.Messaging.sendMessage(accountId, mMessage);

        if (!isMessageSent)
            showDialog(DIALOG_SENDING);
        else
        {
            if (mFailedMessage != null)
                Instance.Messaging.deleteMessage(mFailedMessage.getMessageId());
            addMessageToList(mMessage);
            SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_OUTGOING);

            Instance.Messaging.clearDraftMessage(mRecipients);
            mTextField.setText("");
            mTextField.invalidate();
            mIsMessageSent = false;
        }
    }

    /**
     * No ready account shows a toast, several open the picker, and exactly one is set on the
     * message and used.
     */
    private void prepareSendMessage()
    {
        if (mEnabledMessageAccounts.isEmpty())
            Toast.makeText(getApplicationContext(), R.string.no_message_acc, Toast.LENGTH_SHORT).show();
        else if (mEnabledMessageAccounts.size() > 1)
        {
            // Registration makes the activity's onCreateContextMenu build the picker for Send;
            // unregistering right after keeps a long press on Send from opening it.
            registerForContextMenu(mButtonSend);
            openContextMenu(mButtonSend);
            unregisterForContextMenu(mButtonSend);
        }
        else
        {
            // Set the account to the message
            mMessage.setAccountId(mEnabledMessageAccounts.get(0).mId);
            sendMessage(mEnabledMessageAccounts.get(0).mId);
        }
    }

    /**
     * Can be called off the UI thread, so the work is posted; any message id re-enables sending
     * and reloads the newest 25 messages.
     */
    public void onMessageStateChanged(long messageId)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                mIsMessageSent = true;
                // Reload the whole list on every state change
                refreshMessageList();
                refreshMessageListView();
            }
        });
    }

    /**
     * Nothing happens below a limit of 1; sentDate 0 means no upper date bound. Entries go in at
     * index 0, so the first fetched ends up lowest, and the gap check expects each time to be no
     * later than the one before.
     */
    private void loadMessage(int limit, long sentDate)
    {
        if (limit >= 1)
        {

            SMS.FetchConstraint constraint = new SMS.FetchConstraint();

            constraint.limit            = limit;
            constraint.recipients       = mRecipients;

            if (sentDate != 0)
                constraint.sentDateTo = sentDate;

            SMS.FetchResult fetchResult = Instance.Messaging.fetchMessages(constraint);

            if (fetchResult != null && fetchResult.getFetchedCount() > 0)
            {
                long previousTime   = 0;
                long messageTime    = 0;
                int totalMessages   = fetchResult.getFetchedCount();

                for (int indexMessage = 0; indexMessage < totalMessages; indexMessage++)
                {
                    SMS.Message message = fetchResult.getMessage(indexMessage);
                    if (message == null)
                        continue;

                    messageTime = message.getSentDate();

                    // previousTime changes only when a date row is added, so a gap is measured
                    // from the newest message of the current group. Example with times 500000,
                    // 450000, 300000: the second differs by 50000, so no row; the third differs by
                    // 200000, so a 500000 row goes above the first two, then a 300000 row goes on
                    // top, giving date300000, msg300000, date500000, msg450000, msg500000.
                    if (previousTime == 0)
                        previousTime = messageTime;
                    else if ((previousTime - messageTime) > 100000L)
                    {
                        // check differences between messages. If difference is bigger max, show date between
                        addDateToMessageList(previousTime);
                        previousTime = messageTime;
                    }

                    mMessagesList.add(0, getMessageItem(message));
                    // If the last entry was null, the loop skipped it and no top date row is
                    // added.
                    if (indexMessage == (totalMessages - 1))
                    {
                        //show date above the first message
                        addDateToMessageList(messageTime);
                    }
                }
                mCountFetchedMessages += totalMessages;
            }
        }
    }

    /**
     * Date rows are placeholder messages whose text is a fixed prefix followed by the time,
     * carrying that time as their sent date.
     */
    private void addDateToMessageList(long time)
    {
        // Add a non real message to the message list, with the message time.
        // This will represent date item in the ListAdapter.
        SMS.Message messageDateTemp = SMS.Message.create();
        messageDateTemp.setSentDate(time);
        messageDateTemp.setText("datedatedate&" + time);
        mMessagesList.add(0, getMessageItem(messageDateTemp));
    }

    /**
     * Goes back to the newest 25 messages, so pages loaded with "load earlier" are dropped.
     */
    private void refreshMessageList()
    {
        mMessagesList.clear();
        mCountFetchedMessages = 0;
        loadMessage(25, 0);
    }

    /**
     * For the account picker, the item id is an index in mEnabledMessageAccounts, and a message is
     * sent only if one is pending. For the message menu, the list position is shifted by one when
     * the "load earlier" row is at the top; for example, list row 3 maps to mMessagesList index 2.
     * Without menu info, position stays 0.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = 0;

        if (mMenuMultiAccounts)
        {
            if (mMessage != null)
            {
                String accountId = mEnabledMessageAccounts.get(item.getItemId()).mId;
                sendMessage(accountId);
            }
            mMenuMultiAccounts = false;
            return super.onContextItemSelected(item);
        }
        else
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            if (info != null)
            {
                if (areAvailableEarlierMessages())
                    position = info.position - 1;
                else
                    position = info.position;
            }

            if (item.getItemId() == MENU_ID_DELETE)
                alertDialogDeleteMessage(position);
            else if (item.getItemId() == MENU_ID_COPY)
            {
                String message = mMessagesList.get(position).getMessage().getText();
                // The copied text is also kept as the input field's tag.
                mTextField.setTag(message);
                mClipBoard.addToClipboard(message);
            }
            return true;
        }
    }


    @Override
    public void onContextMenuClosed(Menu menu)
    {
        // A picker dismissed without a choice must not leave the flag set.
        mMenuMultiAccounts = false;
        super.onContextMenuClosed(menu);
    }

    /**
     * Rebuilds the single-recipient buttons, redraws the list and turns autoscroll back on, which
     * onLoadEarlierMessages turned off.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (mNumbers.size() == 1)
            initViewsForOnlyOneRecipient();
        refreshMessageListView();
        scrollListToEnd(true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Builds the note shown while a send is pending and the error shown when deleting fails.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == DIALOG_SENDING)
            return Util.createAlertDialog(this, R.string.note,
                                       R.string.sending_message, null, null,
                                       R.string.ok, null);
        else if (id == DIALOG_DELETE_MESSAGE_FAIL)
            return Util.createAlertDialog(this, R.string.error,
                    R.string.message_delete_fail, null, null,
                    R.string.ok, null);

        return super.onCreateDialog(id);
    }

    /**
     * Adds one bubble per number, labelled with the contact name or, without one, the number.
     */
    private void loadRecipientsToView()
    {
        for (int indexNum = 0; indexNum < mNumbers.size(); indexNum++)
        {
            String number = mNumbers.get(indexNum);
            String contactName = SMSUtil.getContactName(this, number);
            mListRecipientsButtons.addView(createAddressView(TextUtils.isEmpty(contactName) ? number : contactName));
        }
    }

    private View createAddressView(String address)
    {
        Button bubbleAddress = (Button) getLayoutInflater().inflate(R.layout.contact_bubble_detail, null);
        bubbleAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
        bubbleAddress.setText(address);
        bubbleAddress.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The first child of the layout is not a recipient button
                String number = mNumbers.get(mListRecipientsButtons.indexOfChild(v) - 1);
                String name = SMSUtil.getContactName(ListMessageActivity.this, number);

                if (TextUtils.isEmpty(name))
                    SMSUtil.addToContact(ListMessageActivity.this, number);
                else
                    SMSUtil.viewContact(ListMessageActivity.this, number);
            }
        });
        return bubbleAddress;
    }

    /**
     * Hides the bubbles and fills the text view with all addresses again on each call.
     */
    private void showRecipientsText()
    {
        mListRecipientsButtons.setVisibility(View.GONE);
        SMSUtil.loadAddressesAsText(this, mListRecipientsText, mNumbers);
        mListRecipientsText.setVisibility(View.VISIBLE);
    }

    private void showRecipientsButton()
    {
        mListRecipientsButtons.setVisibility(View.VISIBLE);
        mListRecipientsText.setVisibility(View.GONE);
    }

    /**
     * Adapter notification and view invalidation together redraw rows after the shared list
     * changes.
     */
    private void refreshMessageListView()
    {
        ((ListMessageAdapter)mListViewMessage.getAdapter()).notifyDataSetChanged();
        mListViewMessage.invalidateViews();
    }
    /*
     * from a message create an item to put it in the list
     * because there are more details
     */
    private MessageItem getMessageItem(SMS.Message message)
    {
        // With more than one ready account, each item is labelled with the title of the account
        // whose id matches the message, or null if none does; with one account there is no label.
        MessageItem messageItem = new MessageItem();
        messageItem.setMessage(message);
        if (mEnabledMessageAccounts.size() > 1)
        {
            String number = null;
            String accountId = message.getAccountId();
            for(ListData data : mEnabledMessageAccounts)
            {
                if (data.mId.equals(accountId))
                {
                    number = data.mTitle;
                    break;
                }
            }
            messageItem.setNumber(number);
        }
        return messageItem;
    }

    /**
     * Acts only when the message's recipients string equals mRecipients; it then reloads the
     * newest 25 messages and marks the conversation read.
     */
    public void addMessageToList(SMS.Message message)
    {
        if (message != null)
            if (message.getRecipients().equals(mRecipients))
            {
                // Reload message = more reliable and more easy
                refreshMessageList();
                Instance.Messaging.markConversationRead(mRecipients);
                refreshMessageListView();
            }
    }

    /**
     * The position is fixed when the menu item is chosen; a confirmed delete removes only that
     * row, so nearby date rows stay until the next reload.
     */
    private void alertDialogDeleteMessage(final int position)
    {
        AlertDialog dialog = Util.createAlertDialog(this, R.string.delete,
                R.string.delete_message,
                R.string.cancel, null,
                R.string.delete, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        SMS.Message message = mMessagesList.get(position).getMessage();
                        if (message != null)
                            if (!Instance.Messaging.deleteMessage(message.getMessageId()))
                                showDialog(DIALOG_DELETE_MESSAGE_FAIL);
                            else
                            {
                                mMessagesList.remove(position);
                                refreshMessageListView();
                            }
                    }
                });
        dialog.show();
        TextUtil.updateTextSizeButton(dialog);
    }

    /**
     * showDialog calls this overload; ids that Util.createCallErrorDialog returns null for fall
     * through to the base class, which calls onCreateDialog(int) above.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        Dialog dialog = Util.createCallErrorDialog(id, this);

        if (dialog == null)
            dialog = super.onCreateDialog(id, args);

        return dialog;
    }

    /**
     * The top row is a date row carrying the oldest loaded time, so one less excludes it; for
     * example, a top time of 300000 fetches up to 299999. Autoscroll is off so the view does not
     * jump to the end.
     */
    @Override
    public void onLoadEarlierMessages()
    {
        long timeSent = mMessagesList.get(0).getMessage().getSentDate() -1;
        loadMessage(25, timeSent);
        scrollListToEnd(false);
        refreshMessageListView();
    }

    /**
     * Fetches without a limit and compares the full count with the total loaded; for example, with
     * 40 stored and 25 loaded the result is true, and after 15 more are loaded it is false.
     */
    @Override
    public boolean areAvailableEarlierMessages()
    {
        SMS.FetchConstraint constraint = new SMS.FetchConstraint();
        constraint.recipients = mRecipients;

        SMS.FetchResult fetchResult = Instance.Messaging.fetchMessages(constraint);
        return fetchResult != null && (fetchResult.getFetchedCount() > mCountFetchedMessages);
    }

    @Override
    public String getName()
    {
        // Fixed name returned to the SoftphoneActivity base.
        return "SMSList";
    }

    @Override
    public void onResendMessage(MessageItem messageItem)
    {
        // A null item or an item without a message is ignored.
        if (messageItem != null && messageItem.getMessage() != null)
        {
            // The message is copied and the copy is sent through the usual account choice. The
            // original is deleted only once the copy is sent.
            mMessage = MessageItem.copyMessage(messageItem.getMessage());
            mFailedMessage = messageItem.getMessage();
            prepareSendMessage();
        }
    }
}
