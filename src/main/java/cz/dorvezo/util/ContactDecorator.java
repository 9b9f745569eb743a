/*
 * Colours contact names and phone numbers in text views, depending on whether they belong to the
 * smart contacts. getInstance chooses once, at its first call, between a decorator whose methods
 * do nothing and SmartContactDecorator, based on whether smart contacts are enabled, and caches
 * that choice. SmartContactDecorator answers from two sets that load() fills from the smart
 * contact IDs and the device contacts provider. Styling before load() leaves every view at its
 * fallback colour.
 */
package cz.dorvezo.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Callee;

import java.util.HashSet;

public class ContactDecorator {

    private static ContactDecorator sInstance;

    /**
     * Not synchronized; the first caller decides which type the shared instance has.
     */
    public static ContactDecorator getInstance() {

        if (sInstance == null) {
            if (Instance.SmartContacts.smartContactsEnabled())
                sInstance = new SmartContactDecorator();
            else
                sInstance = new ContactDecorator();
        }
        return sInstance;
    }

    /**
     * The base versions do nothing and isContactIdSmart returns false, so callers can style
     * unconditionally when the feature is off.
     */
    public void styleNumber(TextView textView, String canonicalNumber, int oldColor) {}

    public void styleName(TextView textView, long contactID, int oldColor) {}

    public void styleNumber(TextView textView, String canonicalNumber) {}

    public void styleName(TextView textView, long contactID) {}

    /**
     * setTextColor is called only when the colour differs from the current one.
     */
    public static void restoreColor(TextView textView, int oldColor) {
        if (textView.getCurrentTextColor() != oldColor) {
            textView.setTextColor(oldColor);
        }
    }

    public void load() {}

    public boolean isContactIdSmart(long contactId) {
        return false;
    }

    public static class SmartContactDecorator extends ContactDecorator {

        /**
         * Resolved from resources once, in the static initializer. defaultTextColor is black and
         * is the fallback for the two-argument styling methods.
         */
        private static int nameColor;
        private static int numberColor;
        private static int defaultTextColor;

        static {
            nameColor = AndroidUtil.getColor(R.color.smartcontact_name);
            numberColor = AndroidUtil.getColor(R.color.smartcontact_number);
            defaultTextColor = Color.BLACK;
        }


        private HashSet<Long> mSmartContactIDs = new HashSet<Long>();
        private HashSet<String> mPhoneNumbers = new HashSet<String>();


        /**
         * Sets newColor when the item is smart and oldColor otherwise; for example, a number
         * missing from mPhoneNumbers is set back to the gray passed as oldColor. setTextColor is
         * skipped when the colour is already current.
         */
        private static void styleTextView(
                boolean isSmartContact,
                int newColor,
                TextView textView,
                int oldColor) {
            int newTextColor = isSmartContact ? newColor : oldColor;
            if (textView.getCurrentTextColor() != newTextColor) {
                textView.setTextColor(newTextColor);
            }
        }

        @Override
        public void styleNumber(TextView textView, String canonicalNumber, int oldColor) {
            styleTextView(
                    mPhoneNumbers.contains(canonicalNumber),
                    numberColor,
                    textView,
                    oldColor);
        }

        @Override
        public void styleName(TextView textView, long contactID, int oldColor) {
            styleTextView(
                    mSmartContactIDs.contains(contactID),
                    nameColor,
                    textView,
                    oldColor);
        }

        /**
         * The number is looked up exactly as given, so it must already be in the canonical form
         * that load() stores.
         */
        @Override
        public void styleNumber(TextView textView, String canonicalNumber) {
            styleTextView(
                    mPhoneNumbers.contains(canonicalNumber),
                    numberColor,
                    textView,
                    defaultTextColor);
        }

        @Override
        public void styleName(TextView textView, long contactID) {
            styleTextView(
                    mSmartContactIDs.contains(contactID),
                    nameColor,
                    textView,
                    defaultTextColor);
        }

        @Override
        public void load() {

            // Both sets are emptied first, so each call rebuilds them, and an empty smart contact
            // list leaves them empty.
            mPhoneNumbers.clear();
            mSmartContactIDs.clear();

            String[] smartContacts = Instance.SmartContacts.allSmartContacts();
            Log.d("ContactDecorator", "Loading SmartContacts, SmartContact count: " + smartContacts.length);

            if (smartContacts.length == 0) {
                return;
            }
            Context context = AndroidUtil.getContext();

            ContentResolver cr = context.getContentResolver();
            for (String contactID : Instance.SmartContacts.allSmartContacts()) {
                // Each ID must parse as a long, or NumberFormatException stops the load. The ID is
                // recorded even when none of its numbers qualify.
                mSmartContactIDs.add(Long.parseLong(contactID));
                Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactID},
                        null);
                while (phones.moveToNext()) {
                    String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (number != null) {
                        // A number is stored in canonical form, and only when isSmartNumber
                        // returns a non-null value for it.
                        number = new Callee(number).canonical();
                        String preferredUname = Instance.SmartContacts.isSmartNumber(number);
                        if (preferredUname != null) {
                            mPhoneNumbers.add(number);
                        }
                    }
                }
                // Each contact's cursor is closed before the next query.
                phones.close();
            }
        }

        @Override
        public boolean isContactIdSmart(long contactId) {
            return mSmartContactIDs.contains(contactId);
        }
    }
}
