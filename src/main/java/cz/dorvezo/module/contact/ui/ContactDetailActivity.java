/*
 * Shows one contact, found through the lookup URI in the launching intent, as a header (name,
 * photo, ringtone title) above a list of its phone numbers. onStart queries the contact's phone
 * rows into mCursor, registers mContentObserver on it, binds the header and hands the cursor to
 * ContactDetailAdapter, which merges the rows into list items; onStop closes the cursor again.
 * When the contact changes, the observer requeries, or resolves the lookup URI again, and ends the
 * screen once the contact no longer resolves. The rate cache is carried across configuration
 * changes, and the ringtone title is loaded by a background task that holds the activity only
 * weakly.
 */
package cz.dorvezo.module.contact.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.ContactDecorator;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shows the phone numbers, photo and ringtone of a contact given by its lookup
 * URI, and offers calling, editing and deleting it.
 * */
public class ContactDetailActivity extends BackToCallListActivity {
    /*** DEFINES, CONSTANTS ***/
    private static final String ORDER = Phone.NUMBER + " ASC";
    
    /*** FIELDS  - FINAL***/
    private static final int DIALOG_DELETE_CONTACT = 1;
    /**
     * Context menu item ids; MENU_DEFAULT_NUMBER is added only for numbers not already marked
     * primary, see onCreateContextMenu.
     */
    private static final int MENU_CALL_NUMBER = Menu.FIRST;
    private static final int MENU_DEFAULT_NUMBER = Menu.FIRST+1;

    /**
     * The column order here fixes the *_COLUMN_INDEX constants below, which
     * ContactDetailAdapter.changeCursor also reads, so inserting a column shifts every index after
     * it; LOOKUP_KEY at index 1 has no constant.
     */
    private static final String[] PROJECTION = {
        Phone._ID, // 0
        Contacts.LOOKUP_KEY, // 1
        Contacts.DISPLAY_NAME, // 2
        Phone.TYPE, // 3
        Phone.LABEL, // 4
        Phone.NUMBER, // 5
        Phone.IS_SUPER_PRIMARY, // 6
        Contacts.CUSTOM_RINGTONE, // 7
        Phone.CONTACT_ID // 8
    };

    /** Given column Index for our Projection */
    static final int ID_COLUMN_INDEX = 0;
    static final int NAME_COLUMN_INDEX = 2;
    static final int TYPE_COLUMN_INDEX = 3;
    static final int LABEL_COLUMN_INDEX = 4;
    static final int NUMBER_COLUMN_INDEX = 5;
    static final int PRIMARY_COLUMN_INDEX = 6;
    static final int RINGTONE_COLUMN_INDEX = 7;
    static final int CONTACT_ID_COLUMN_INDEX = 8;

    /*** FIELDS ***/

    /* Adapter */
    private ContactDetailAdapter mAdapter;

    /* View components */
    TextView mNameView;
    private ImageView mPhotoView;
    private TextView mRingtoneView;

    /**** INTERFACE RELATION OBJECTS ****/
    /* Observes contact changes */
    private ContentObserver mContentObserver;
    /* Content resolver */
    private ContentResolver mContentResolver;

    /**** CONTEXT MENU FIELDS ****/
    /** selected item in the context menu */
    private PhoneItem mSelectedItem;

    /** Rate handler */
    RateCache mRate;

    /*** VARIABLES ***/
    /* Contacts lookup Uri */
    Uri mLookupUri;

    /*** Phone item members ****/ 

    // Arrays list of previously recorded numbers

    public ArrayList<String> mNumbers = new ArrayList<String>();
    /**
     * Parallel to mNumbers: index i holds the phone type recorded for mNumbers.get(i). The adapter
     * appends to both lists together, and only for a number not yet in mNumbers.
     */
    public ArrayList<Integer> mCategory = new ArrayList<Integer>();

    /* Cursor over the contact's phone numbers */
    private Cursor mCursor;

    /**
     * Set in onDestroy and read by RingtoneTask on both its background and UI steps, so a late
     * task does no work for a destroyed screen.
     */
    private boolean mDestroyed;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, 
            final Intent data) {
        // Only a successful result that carries data replaces the URI, for example from the editor
        // started with request code 0; such a result without a URI ends the screen, and any other
        // result keeps the current URI.
        if (resultCode == RESULT_OK && data != null) {
            mLookupUri = data.getData();
            if(mLookupUri == null) {
                finish();
            }
        }
    }

    /**
     * Returns the rate cache so it survives configuration changes
     * */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return mRate;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent data must be a contact lookup URI; without one there is nothing to show.
        mLookupUri = getIntent().getData();
        if (mLookupUri == null) {
            finish();
            return;
        }

        View content = getLayoutInflater().inflate(R.layout.contact_detail, 
                null);
        TextUtil.applyTextSize(content, TEXT_SMALL_SIZE);
        this.setContentView(content);

        // Long presses on list rows reach onCreateContextMenu, which builds the per-number menu.
        getListView().setOnCreateContextMenuListener(this);

        mPhotoView = (ImageView) findViewById(R.id.photo);
        mNameView = (TextView) findViewById(R.id.name);
        mRingtoneView = (TextView) findViewById(R.id.ringtone);

        Util.setBackToCallButtonDrawable(this);

        /* Content changes monitoring class */
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(final boolean selfChange) {
                // First tries to requery the current cursor. If that fails or yields no rows, it
                // is closed by reloadCursor, the lookup URI is resolved again, and a fresh cursor
                // is built. The observer has to be registered on the new cursor because it was
                // attached to the closed one. A contact that no longer resolves ends the screen.
                if(!reloadCursor(mCursor)) {
                    mCursor = updateCursor();
                    if(mLookupUri == null) {
                        finish();
                        return;
                    }
    
                    // updateCursor also returns null when the contact still resolves but has no
                    // phone rows; then only the header is rebound and the list keeps its previous
                    // items.
                    if (mCursor != null) {
                        mCursor.registerContentObserver(mContentObserver);
                    }
                }
                // bindContact reads the current row, which reloadCursor or createCursor has left
                // on the first row.
                bindContact();
    
                if (mCursor != null) {
                    mAdapter.changeCursor(mCursor);
                }
            }
        };

        mContentResolver = getContentResolver();
        // R.id.action is the text view inside each row that ArrayAdapter fills with the item's
        // text.
        mAdapter = new ContactDetailAdapter(this, R.layout.contact_detail_item,
                R.id.action);
        setListAdapter(mAdapter);

        // Retain rate cache between orientation changes
        Object data = getLastNonConfigurationInstance();
        // A first start gets an empty cache, while a restart after a configuration change reuses
        // the retained one, so rates already fetched are not queried again; any other retained
        // type is rejected.
        if (data == null) {
            mRate = new RateCache();
        } else if (data instanceof RateCache)
            mRate = (RateCache) data;
        else
            throw new ClassCastException("Invalid retained type");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // createCursor returns null both when the query fails and when no phone rows match, so the
        // lookup URI is resolved again through updateCursor before giving up.
        mCursor = createCursor();
        if (mCursor == null) {
            // Resolve the lookup URI again and retry
            mCursor = updateCursor();
            if(mLookupUri == null) {
                finish();
                return;
            }
        }
        // The observer is registered per cursor, and onStop closes the cursor, so every start has
        // to register it again.
        if (mCursor != null) {
            mCursor.registerContentObserver(mContentObserver);
        }
        bindContact();

        // changeCursor reads from the current row in a do/while loop, so it needs a non-empty
        // cursor already on a row; createCursor returns only such cursors.
        if (mCursor != null) {
            mAdapter.changeCursor(mCursor);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }
    /**** ANDROID INTERFACES ****/
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Util handles the call error dialog ids first; only ids it does not claim reach the
        // switch.
        Dialog d = Util.createCallErrorDialog(id, this);
        if (d != null) {
            return d;
        }

        switch (id) {
            case DIALOG_DELETE_CONTACT:
                // Delete the contact after confirmation
                AlertDialog dialog = Util.createAlertDialog(this,
                        R.string.delete, R.string.alert_delete_contact,
                        R.string.cancel, null, R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                    final int whichButton) {
                                // The observer is removed before the delete so the change does not
                                // trigger onChange on a screen that is being finished.
                                if (mCursor != null) {
                                    mCursor.unregisterContentObserver(mContentObserver);
                                }
                                mContentResolver.delete(mLookupUri, null, null);
                                finish();
                            }
                        });
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.contact_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_edit_contact) {
            try {
                // The editor's result comes back through onActivityResult with request code 0; a
                // device without an editor gets a toast instead.
                Intent intent = new Intent(Intent.ACTION_EDIT, mLookupUri);
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this,
                        R.string.cannot_edit_native_contact, Toast.LENGTH_LONG)
                        .show();
            }
            return true;
        }

        if (id == R.id.menu_delete_contact) {
            showDialog(DIALOG_DELETE_CONTACT);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** Long-pressing an item opens a context menu */
    @Override
    public void 
    onCreateContextMenu(final ContextMenu menu
                      , final View v, 
                        final ContextMenu.ContextMenuInfo menuInfo) {

        // The position indexes the adapter's merged items, not cursor rows; the chosen item is
        // kept for onContextItemSelected.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        mSelectedItem = mAdapter.getItem(info.position);

        menu.setHeaderTitle(mSelectedItem.number);

        menu.add(0, MENU_CALL_NUMBER, 0, R.string.menu_call_contact);

        if (!mSelectedItem.primary) {
            menu.add(0, MENU_DEFAULT_NUMBER, 0/* order */, 
                    R.string.menu_make_default_number);
        }
    }

    /**
     * Builds a history record from the number, the name currently shown and the label for the
     * phone type, then passes it to the application dialer with the single-tap action set.
     */
    protected void call(final PhoneItem item) {
        Call.History.Record rec = new Call.History.Record();
        rec.callee = new Callee(item.number);
        rec.title = mNameView.getText().toString();
        rec.label = Contact.Utils.getPhoneTypeLabel(this, item.type);
        // The lookup URI's last segment is the contact id; item.id is the phone data row _ID.
        rec.contactId = ContentUris.parseId(mLookupUri);

        SoftphoneApplication.sInstance.dial(this, rec,
                DialActionSet.dialActionSetForSingleTap());
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CALL_NUMBER:
                call(mSelectedItem);
                return true;
            case MENU_DEFAULT_NUMBER:
                // Uses the phone data row _ID that PhoneItem keeps from the first cursor row with
                // this number.
                Contact.Phone.makeDefault(mContentResolver, mSelectedItem.id);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The back press is consumed here and tracked, so the key event sequence continues to
            // key up instead of acting on key down.
            event.startTracking();
            return true;

        case KeyEvent.KEYCODE_CALL: {
            // Queries the contact by the lookup URI's last segment and asks the application for a
            // call dialog. When a dialog is created the key is consumed and the cursor is not
            // closed here; otherwise the cursor is closed and the key is reported as unhandled.
            String[] arguments = { mLookupUri.getLastPathSegment() };
            final Cursor cursor = Contact.queryContactByArguments(
                    getContentResolver(), arguments);
            if (cursor != null) {
                Dialog dialog = SoftphoneApplication.sInstance
                        .createCallDialog(this, cursor);
                if (dialog != null) {
                    return true;
                } else {
                    cursor.close();
                }
            }
            return false;
        }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**** GUI LOADER METHODS ****/
    private void bindContact() {
        String toneUriString;
        if (mCursor != null) {
            // Ringtone and display name are contact-level columns, so the first phone row is
            // enough to read them.
            toneUriString = mCursor.getString(RINGTONE_COLUMN_INDEX);
            if (TextUtils.isEmpty(toneUriString)) {
                mRingtoneView.setVisibility(View.GONE);
            } else {
                // Resolving the ringtone title runs off the UI thread; RingtoneTask shows or hides
                // mRingtoneView when it finishes.
                new RingtoneTask(this).execute(Uri.parse(toneUriString));
            }
            mNameView.setText(mCursor.getString(NAME_COLUMN_INDEX));
            ContactDecorator.getInstance().styleName(
                    mNameView,
                    mCursor.getLong(CONTACT_ID_COLUMN_INDEX));
        } else
            mNameView.setText(getContactName());

        // The photo is looked up on every bind, with or without a cursor, and falls back to the
        // theme's silhouette.
        Bitmap picture = Contact.Utils.getPhoto(mContentResolver, 
                Contact.Utils.getContactUri(mLookupUri));
        if (picture != null) {
            mPhotoView.setImageBitmap(picture);
        } else {
            mPhotoView.setImageDrawable(ThemeManager.getSilhouettePhoto());
        }
    }

    private Cursor updateCursor() {
        // Resolves the stored URI again; a null result means the contact is gone, and callers test
        // mLookupUri after this call to detect that.
        mLookupUri = Contact.Utils.getLookupUri(mContentResolver, mLookupUri);
        if (mLookupUri == null) return null; // the contact has been removed
        return createCursor();
    }

    /**
     * Uses the last segment of the lookup URI as the contact id and returns
     * the contact's display name.
     * 
     * @return display name of the contact, or an empty string
     */
    public String getContactName() {
        String name = "";
        if (mLookupUri != null) {
            String[] projection = new String[] {
                    Contacts.DISPLAY_NAME,
                    Contacts._ID
            };
            String selection = Contacts._ID + "=?";
            String[] arguments = new String[] {
                    mLookupUri.getLastPathSegment()
            };
            try {
                // Any failure of the query is swallowed and leaves the empty name.
                Cursor c = mContentResolver.query(Contact.CONTENT_URI,
                        projection, selection, arguments, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        name = c.getString(0);
                    }
                    c.close();
                }
            } catch (Exception e) {
            }
        }
        return name;
    }

    private Cursor createCursor() {
        String[] arguments = {
                mLookupUri.getLastPathSegment()
        };
        // The selection has one placeholder, filled with the lookup URI's last segment, and the
        // rows come sorted by number text ascending.
        String selection = Contact.Phone.Lookup.getSelection();
        Cursor cursor = mContentResolver.query(Contact.Phone.CONTENT_URI,
                PROJECTION, selection, arguments, ORDER);
        // Only a cursor with at least one row is returned, positioned on its first row; an empty
        // result is closed so callers can treat null as no phone rows.
        if (cursor == null) {
            return null;
        } else if (cursor.moveToFirst()) {
            return cursor;
        } else {
            cursor.close();
            return null;
        }
    }

    private boolean reloadCursor(final Cursor cursor) {
        // Reuses the existing cursor when possible. On failure or an empty result the cursor is
        // closed, and false tells onChange to build a new cursor.
        boolean requeried = cursor.requery();
        if(!requeried) {
            cursor.close();
            return false;
        }
        if(!cursor.moveToFirst()){
            cursor.close();
            return false;
        }
        return true;
    }

    @Override
    public String getName() {
        return "ContactDetail";
    }

    private static final class RingtoneTask extends 
            AsyncTask<Uri, Void, Ringtone> {
        /**
         * A weak reference lets a finished activity be collected while the task is still pending.
         */
        private final WeakReference<ContactDetailActivity> mActivityReference;

        public RingtoneTask(final ContactDetailActivity activity) {
            mActivityReference = new WeakReference<ContactDetailActivity>(activity);
        }

        @Override
        protected Ringtone doInBackground(final Uri... params) {
            if (params.length == 1) {
                Uri uri = params[0];
                if (uri != null) {
                    ContactDetailActivity activity = mActivityReference.get();
                    // The same check runs again in onPostExecute, because the activity can be
                    // finished or destroyed between the two steps.
                    if (activity != null && !activity.mDestroyed && !activity.isFinishing()) {
                        return RingtoneManager.getRingtone(activity, uri);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Ringtone ringtone) {
            ContactDetailActivity activity = mActivityReference.get();
            if (activity != null && !activity.mDestroyed && !activity.isFinishing()) {
                if (ringtone != null) {
                    activity.mRingtoneView.setText(ringtone.getTitle(activity));
                    activity.mRingtoneView.setVisibility(View.VISIBLE);
                } else {
                    activity.mRingtoneView.setVisibility(View.GONE);
                }
            }
        }
    }
}
