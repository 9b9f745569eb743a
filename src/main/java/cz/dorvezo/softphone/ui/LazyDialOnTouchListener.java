package cz.dorvezo.softphone.ui;

import android.content.Context;
import android.view.View;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.module.contact.ui.ContactListAdapter;

import java.util.List;

/**
 * A {@link DialOnTouchListener} that resolves the {@link cz.dorvezo.libsoftphone.data.Call.History.Record}
 * lazily, on demand.
 */
public class LazyDialOnTouchListener extends DialOnTouchListener {

    protected long mId = -1L;

    protected ContactListActivity mActivity;

    public LazyDialOnTouchListener(Context context, long id, ContactListActivity activity) {
        super(context);
        mId = id;
        mActivity = activity;
    }

    /**
     * The record is cached until resetContact. With several numbers nothing is cached, so every
     * touch repeats the lookup, starts the menu path and returns null, which keeps the call from
     * being dialled.
     */
    @Override
    protected Call.History.Record getHistoryRecord(View view) {
        if (mRecord == null) {
            List<String> phoneNums = ContactListAdapter.getAllPhoneNumbers(mId, mId,
                    mActivity);
            // if at most one phone number, compute
            // right away. Otherwise compute after the context menu choice.
            if (phoneNums == null || phoneNums.size() <= 1) {
                mRecord = ContactListAdapter.createFromAddressBook(mId);
            } else {
                ContactListAdapter.createFromAddressBook(mId, mActivity);
                // null to prevent dialing - wait for context menu
                return null;
            }
        }

        return super.getHistoryRecord(view);
    }

    /**
     * Lets one listener serve another contact; clearing the record forces the next touch to
     * resolve the new id.
     */
    public void resetContact(long id) {
        mId = id;
        mRecord = null;
    }
}
