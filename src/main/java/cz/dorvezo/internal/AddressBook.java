/*
 * Reads the device contacts provider on background AsyncTasks and hands the results to native
 * code. Source starts one of three Runner tasks: a contact count, a full walk over all contacts,
 * or a single avatar fetch. Each task's run() passes its data to collect, either as a Json.Dict or
 * as raw photo bytes. When the task finishes normally, onPostExecute calls commit; a cancelled
 * task ends without it. mTask holds the running task so that cancel can reach it. Observer
 * registers a content observer on the contacts data table and forwards every change notification
 * to its native onChange.
 */
package cz.dorvezo.internal;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Pointer;

import java.util.HashSet;

final class AddressBook 
{
    public static final class Source extends Pointer
    {
        /**
         * Chosen once when the class loads, from the SDK level of the running device; every start
         * method below goes through this instance.
         */
        private static final Api10 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new Api11() : new Api10();
        /**
         * Set in onPreExecute on the UI thread and cleared in onPostExecute or onCancelled, so it
         * is null while no task runs. Only one reference is kept, so starting a second task before
         * the first ends overwrites it.
         */
        protected Runner mTask = null;
        
        private void count() 
        {
            API.execute(new Counter());
        }

        private void iterate() 
        {
            API.execute(new Iterator());
        }
        
        private void getAvatar(String id)
        {
            API.execute(new AvatarFetcher(id));
        }
        
        /**
         * Passes false, so the worker thread is not interrupted; Iterator notices the request
         * through its isCancelled checks. The precondition is that a task is running, because
         * mTask is null otherwise.
         */
        private void cancel()
        {
            mTask.cancel(false);
        }
        
        /**
         * Builds the contact's photo sub-URI from the id, for example contact 42 becomes the
         * contacts URI with 42 and the photo directory appended, then reads the PHOTO blob from
         * the first row. The result is null when the query returns no cursor, when there are no
         * rows, or when the blob column is null. The cursor is closed in finally even if reading
         * fails.
         */
        public byte[] getPhotoThumbnail(ContentResolver resolver, long contactId)
        {
            byte[] photo = null;
            Uri contactPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),Contacts.Photo.CONTENT_DIRECTORY);
            Cursor thumbnailCursor = resolver.query(contactPhotoUri, new String[]{Contacts.Photo.PHOTO},null, null,null);

            if(thumbnailCursor != null)
            {
                try
                {
                    if(thumbnailCursor.moveToFirst())
                    {
                    	photo = thumbnailCursor.getBlob(0);
                    }
                }
                finally
                {
                    thumbnailCursor.close();
                }
            }

            return photo;
        }

        private native void commit();
        private native void collect(Object data);
        /**
         * Receives the raw thumbnail bytes; Iterator stores the returned string under the avatar
         * key instead of the bytes themselves.
         */
        private native String hash(byte[] data);

        /**
         * Base for all three tasks: AsyncTask supplies the threading, and each subclass supplies
         * the work as a Runnable.run() that doInBackground calls on the worker thread.
         */
        private abstract class Runner extends AsyncTask<Void, Void, Void> implements Runnable
        {
            @Override
            protected final void onPreExecute()
            {
                mTask = this;
            }

            @Override
            protected final Void doInBackground(final Void... params)
            {
                // changeThread is called first on the worker thread and at the start of each
                // completion callback, before any native call made on that thread.
                changeThread();
                run();
                return null;
            }

            @Override
            protected void onCancelled()
            {
                // AsyncTask calls this instead of onPostExecute after a cancel, so commit is never
                // reached on this path.
                changeThread();
                mTask = null;
            }

            @Override
            protected final void onPostExecute(final Void result)
            {
                // Runs on the UI thread only after run() has returned without cancellation; mTask
                // is cleared before commit, so no task is tracked once commit runs.
                changeThread();
                mTask = null;
                commit();
            }
        }

        /**
         * Fetches the thumbnail of a single contact and passes the byte array to collect, or null
         * when the contact has no photo.
         */
        private class AvatarFetcher extends Runner
        {
            private String mContactId;
            public AvatarFetcher(String id)
            {
                mContactId = id;
            }

            public void run()
            {
                ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
                // The id arrives as a string and is parsed here, so a non-numeric id throws
                // NumberFormatException on the worker thread.
                collect(getPhotoThumbnail(resolver, Long.parseLong(mContactId)));
                
            }
        }
        
        /**
         * Walks every contact and builds a Json.Dict per contact from several provider tables,
         * passing each one that ends up with a display name to collect.
         */
        private class Iterator extends Runner 
        {
            private Iterator()
            {
            }

            /**
             * Key names used in each contact Dict and in the Dicts of its contactEntries array.
             */
            public static final String CONTACTS = "contacts";
            public static final String DEVICE_ID = "deviceId";
            public static final String CONTACT_ID = "contactId";
            public static final String AVATAR = "avatar";
            public static final String FIRST_NAME = "fname";
            public static final String MIDDLE_NAME = "mname";
            public static final String LAST_NAME = "lname";
            
            public static final String PHONETIC_FIRST_NAME = "fnamePhonetic";
            public static final String PHONETIC_MIDDLE_NAME = "mnamePhonetic";
            public static final String PHONETIC_LAST_NAME = "lnamePhonetic";
            
            public static final String NAME_PREFIX = "namePrefix";
            public static final String NAME_SUFFIX = "nameSuffix";
            public static final String NICK = "nick";

            public static final String DISPLAY_NAME = "displayName";
            public static final String COMPANY = "company";
            public static final String BLOCK_ID = "blockId";
            public static final String SORT_KEY = "sortKey";
            public static final String CHECKSUM = "checksum";

            public static final String ADDR_STREET = "street";
            public static final String ADDR_CITY = "city";
            public static final String ADDR_STATE = "state";
            public static final String ADDR_COUNTRY = "country";
            public static final String ADDR_COUNTRY_CODE = "countryCode";

            public static final String CONTACT_ENTRIES = "contactEntries";
            public static final String ENTRY_ID = "entryId";
            public static final String ENTRY_TYPE_TEL = "tel";
            public static final String ENTRY_TYPE_EMAIL = "email";
            public static final String ENTRY_TYPE_URL = "url";
            public static final String TYPE = "type";
            public static final String URI = "uri";

            public static final String LABEL = "label";
            public static final String CURI = "curi";

            public static final String BIRTHDAY = "birthday";
            
            @SuppressWarnings("deprecation")
            @Override
            public void run()
            {
                ContentResolver cr = AndroidUtil.getContext().getContentResolver();
                // Columns are read below by position (0 id, 1 display name, 2 has-phone flag), so
                // this projection's order must not change.
                Cursor c = cr.query(Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER }, null, null, null);

                try
                {
                    // The walk stops at the last row or on cancellation; every early return inside
                    // the loop still runs the finally below, so c is always closed.
                    while(c.moveToNext() && !isCancelled())
                    {
                        Json.Dict contact = new Json.Dict();

                        String contactId = c.getString(0);
                        contact.put(CONTACT_ID, contactId);
                        
                        // Tracks whether DISPLAY_NAME has been set. Fallbacks apply in this order:
                        // provider display name, company, first distinct phone number, first
                        // distinct e-mail. A contact with only a phone number therefore gets that
                        // number as its display name.
                        boolean named = false;
                        String displayName = c.getString(1);
                        if(! TextUtils.isEmpty(displayName))
                        {
                            contact.put(DISPLAY_NAME, displayName);
                            named = true;
                        }

                        // The thumbnail is loaded for every contact, but only its hash is put into
                        // the Dict; a null or empty array leaves the avatar key out.
                        byte[] data = getPhotoThumbnail(cr, Long.parseLong(contactId));
                        if(data != null && data.length > 0)
                        {
                            contact.put(AVATAR, hash(data));
                        }

                        // get the name
                        Cursor name = cr.query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[] { contactId,
                                StructuredName.CONTENT_ITEM_TYPE }, null);
                        try
                        {
                            // Checked after the query and before reading; the return still closes
                            // this cursor through the finally below.
                            if(isCancelled())
                            {
                                return;
                            }
                            // Only the first structured-name row is read. Each field is put only
                            // when its column is non-null, so a missing key means the provider had
                            // no value.
                            if(name.moveToFirst())
                            {
                                String firstName = name.getString(name.getColumnIndex(StructuredName.GIVEN_NAME));
                                if(firstName != null)
                                {
                                	contact.put(FIRST_NAME, firstName);
                                }
                                String middleName = name.getString(name.getColumnIndex(StructuredName.MIDDLE_NAME));
                                if(middleName != null)
                                {
                                	contact.put(MIDDLE_NAME, middleName);
                                }
                                String lastName = name.getString(name.getColumnIndex(StructuredName.FAMILY_NAME));
                                if(lastName != null)
                                {
                                	contact.put(LAST_NAME, lastName);
                                }
                                String phoneticFirstName = name.getString(name.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
                                if(phoneticFirstName != null)
                                {
                                	contact.put(PHONETIC_FIRST_NAME, phoneticFirstName);
                                }
                                String phoneticMiddleName = name.getString(name.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));
                                if(phoneticMiddleName != null)
                                {
                                	contact.put(PHONETIC_MIDDLE_NAME, phoneticMiddleName);
                                }
                                String phoneticLastName = name.getString(name.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));
                                if(phoneticLastName != null)
                                {
                                	contact.put(PHONETIC_LAST_NAME, phoneticLastName);
                                }
                                String prefix = name.getString(name.getColumnIndex(StructuredName.PREFIX));
                                if(prefix != null)
                                {
                                	contact.put(NAME_PREFIX, prefix);
                                }
                                String suffix = name.getString(name.getColumnIndex(StructuredName.SUFFIX));
                                if(suffix != null)
                                {
                                	contact.put(NAME_SUFFIX, suffix);
                                }
                            }
                        }
                        finally
                        {
                            name.close();
                        }

                        // get the company name, used as display name if none is set yet
                        Cursor companies = cr.query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                                new String[] { contactId, Organization.CONTENT_ITEM_TYPE }, null);

                        try
                        {
                            if(isCancelled())
                            {
                                return;
                            }
                            // Only the first organization row is used; an empty company name is
                            // neither stored nor used as the display name.
                            if(companies.moveToFirst())
                            {
                                String companyName = companies.getString(companies.getColumnIndex(Organization.COMPANY));
                                if(! TextUtils.isEmpty(companyName))
                                {
                                    contact.put(COMPANY, companyName);
                                    if(! named)
                                    {
                                        contact.put(DISPLAY_NAME, companyName);
                                        named = true;
                                    }
                                }
                            }
                        }
                        finally
                        {
                            companies.close();
                        }

                        // get address information
                        Cursor address = cr.query(StructuredPostal.CONTENT_URI, null, Data.CONTACT_ID + " = ?", new String[] { contactId }, null);
                        try
                        {
                            if(isCancelled())
                            {
                                return;
                            }
                            // Every postal row is read, but each put overwrites the previous one,
                            // so the last row's non-null fields win and fields can mix across
                            // rows. For example, row one with street and city followed by row two
                            // with city only yields row one's street and row two's city.
                            while(address.moveToNext())
                            {
                                String street = address.getString(address.getColumnIndex(StructuredPostal.STREET));
                                if(street != null)
                                {
                                	contact.put(ADDR_STREET, street);
                                }
                                String city = address.getString(address.getColumnIndex(StructuredPostal.CITY));
                                if(city != null)
                                {
                                	contact.put(ADDR_CITY, city);
                                }
                                String state = address.getString(address.getColumnIndex(StructuredPostal.REGION));
                                if(state != null)
                                {
                                	contact.put(ADDR_STATE, state);
                                }
                                String country = address.getString(address.getColumnIndex(StructuredPostal.COUNTRY));
                                if(country != null)
                                {
                                	contact.put(ADDR_COUNTRY, country);
                                }
                            }
                        }
                        finally
                        {
                            address.close();
                        }

                        Json.Array contactEntries = new Json.Array();
                        // add all phone numbers
                        if(c.getInt(2) > 0)
                        {
                            Cursor p = cr.query(Phone.CONTENT_URI, new String[] { Phone._ID, Phone.NUMBER, Phone.TYPE }, Phone.CONTACT_ID + " = ?",
                                    new String[] { contactId }, null);

                            // The cancellation check comes before the try, so the cursor has to be
                            // closed explicitly before returning.
                            if(isCancelled())
                            {
                                p.close();
                                return;
                            }
                            try
                            {
                                // let's not use the same number more than once
                                HashSet<String> numbers = new HashSet<String>();
                                while(p.moveToNext())
                                {
                                    String number = p.getString(1);
                                    // Numbers are deduplicated by exact string match, so the same
                                    // number written with different spacing counts twice.
                                    if(numbers.add(number))
                                    {
                                        // initialize the display name with a phone num, if not yet set
                                        if(!named)
                                        {
                                            contact.put(DISPLAY_NAME, number);
                                            named = true;
                                        }

                                        Json.Dict contactEntry = new Json.Dict();
                                        contactEntry.put(ENTRY_ID, p.getString(0));
                                        contactEntry.put(URI, number);
                                        contactEntry.put(TYPE, ENTRY_TYPE_TEL);
                                        // Column 2 is Phone.TYPE, read as text, so the label is
                                        // the numeric type code as a string rather than a word.
                                        String label = p.getString(2);
                                        if(!TextUtils.isEmpty(label))
                                        {
                                            contactEntry.put(LABEL, label);
                                        }
                                        contactEntries.add(contactEntry);
                                    }
                                }
                            }
                            finally
                            {
                                p.close();
                            }
                        }

                        // Get all e-mail addresses
                        Cursor emailCur = cr.query(Email.CONTENT_URI, new String[]
                                {
                                        Email.DATA, Email.TYPE, Email.LABEL
                                }, Email.CONTACT_ID + " = ?", new String[]
                                {
                                    contactId
                                }, null);

                        if(isCancelled())
                        {
                            emailCur.close();
                            return;
                        }
                        try
                        {
                            // An empty cursor skips the whole block, including the allocation of
                            // the set.
                            if(emailCur.getCount() > 0)
                            {
                                // let's not use the same address more than once
                                HashSet<String> emails = new HashSet<String>();
                                while(emailCur.moveToNext())
                                {
                                    String emailAddress = emailCur.getString(emailCur.getColumnIndex(Email.DATA));
                                    if(emails.add(emailAddress))
                                    {
                                        // initialize the display name with an email addr,
                                        // if not yet set
                                        if(!named)
                                        {
                                            contact.put(DISPLAY_NAME, emailAddress);
                                            named = true;
                                        }

                                        Json.Dict contactEntry = new Json.Dict();
                                        // Column 0 of this projection is Email.DATA, so the entry
                                        // id holds the address string itself.
                                        contactEntry.put(ENTRY_ID, emailCur.getString(0));
                                        contactEntry.put(URI, emailAddress);
                                        contactEntry.put(TYPE, ENTRY_TYPE_EMAIL);

                                        // Only the custom LABEL column is used, so addresses with
                                        // a standard type get no label key.
                                        String label = emailCur.getString(emailCur.getColumnIndex(Email.LABEL));
                                        if(!TextUtils.isEmpty(label))
                                        {
                                            contactEntry.put(LABEL, label);
                                        }
                                        contactEntries.add(contactEntry);
                                    }
                                }
                            }
                        }
                        finally
                        {
                            emailCur.close();
                        }

                        // get all URLs
                        Cursor websitesCur = cr.query(Data.CONTENT_URI, new String[] { Website.URL, Website.TYPE, Website.LABEL }, Data.CONTACT_ID + " = ? AND "
                                + Data.MIMETYPE + " = ?", new String[] { contactId, Website.CONTENT_ITEM_TYPE }, null);
                        if(isCancelled())
                        {
                            websitesCur.close();
                            return;
                        }
                        try
                        {
                            if(websitesCur.getCount() > 0)
                            {
                                HashSet<String> urls = new HashSet<String>();
                                while(websitesCur.moveToNext())
                                {
                                    // Duplicate URLs are skipped by exact string match; URLs never
                                    // set the display name.
                                    String url = websitesCur.getString(websitesCur.getColumnIndex(Website.URL));
                                    if(urls.add(url))
                                    {
                                        Json.Dict contactEntry = new Json.Dict();
                                        // Column 0 of this projection is Website.URL, so the entry
                                        // id holds the URL text.
                                        contactEntry.put(ENTRY_ID, websitesCur.getString(0));
                                        contactEntry.put(URI, url);
                                        contactEntry.put(TYPE, ENTRY_TYPE_URL);

                                        // The label is derived from the numeric TYPE column. Known
                                        // types map to fixed words, a custom type takes the user's
                                        // label, and any other value keeps the column's text as read.
                                        String label = websitesCur.getString(websitesCur.getColumnIndex(Website.TYPE));
                                        // The check uses the TYPE text, so a row with a null or
                                        // empty type gets no label, even when a custom label is
                                        // present.
                                        if(!TextUtils.isEmpty(label))
                                        {
                                            switch (websitesCur.getInt(websitesCur.getColumnIndex(Website.TYPE)))
                                            {
                                                case Website.TYPE_BLOG:
                                                    label = "blog";
                                                    break;
                                                case Website.TYPE_FTP:
                                                    label = "ftp";
                                                    break;
                                                case Website.TYPE_HOME:
                                                    label = "home";
                                                    break;
                                                case Website.TYPE_HOMEPAGE:
                                                    label = "homepage";
                                                    break;
                                                case Website.TYPE_PROFILE:
                                                    label = "profile";
                                                    break;
                                                case Website.TYPE_OTHER:
                                                    label = "other";
                                                    break;
                                                case Website.TYPE_WORK:
                                                    label = "work";
                                                    break;
                                                case Website.TYPE_CUSTOM:
                                                    label = websitesCur.getString(websitesCur.getColumnIndex(Website.LABEL));
                                                    label = TextUtils.isEmpty(label) ? "custom" : label;
                                                    break;
                                            }

                                            contactEntry.put(LABEL, label);
                                        }
                                        contactEntries.add(contactEntry);
                                    }
                                }
                            }
                        }
                        finally
                        {
                            websitesCur.close();
                        }

                        // The entries key is written only when at least one phone, e-mail or URL
                        // entry was added.
                        if(contactEntries.size() > 0)
                        {
                        	contact.put(CONTACT_ENTRIES, contactEntries);
                        }

                        // Contacts that gained no display name from any source are dropped and
                        // never reach collect.
                        if(named)
                        {
                            collect(contact);
                        }
                    }
                }
                finally
                {
                    c.close();
                }
            }
        }

        /**
         * Reports only the number of contacts, as a Dict with a single count key.
         */
        private class Counter extends Runner 
        {
            public static final String COUNT = "count";
            
            private Counter() 
            {
            }

            public void run()
            {
                ContentResolver cr = AndroidUtil.getContext().getContentResolver();
                // A null projection requests every column; only the row count is used.
                Cursor c = cr.query(Contacts.CONTENT_URI, null, null, null, null);
                try
                {
                    Json.Dict result = new Json.Dict();
                    result.put(COUNT, c.getCount());
                    collect(result);
                }
                finally
                {
                    c.close();
                }                        
            }
        }

        // Runs tasks with the default executor; API 11+ uses the thread pool executor
        private static class Api10
        {
            public void execute(Runner runner)
            {
                runner.execute();
            }
        }
        
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private static class Api11 extends Api10
        {
            @Override
            public void execute(Runner runner)
            {
                runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public static final class Observer extends Pointer
    {
        public Observer()
        {
            // Notifications are delivered through AndroidUtil.handler, which decides which thread
            // runs onChange.
            ContentObserver contentObserver = new ContentObserver(AndroidUtil.handler)
            {
                @Override
                public void onChange(final boolean selfChange)
                {
                    super.onChange(selfChange);
                    Observer.this.onChange();
                }
            };

            // Registered for the lifetime of the object with notifyForDescendants set to true, so
            // changes to any URI under the Data table also fire; this class never unregisters the
            // observer.
            AndroidUtil.getContext().getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, contentObserver);
        }

        private native void onChange();
    }
}
