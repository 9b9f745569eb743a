/*
 * Turns the phone rows of ContactDetailActivity's cursor into a list of PhoneItem entries, merging
 * rows that carry the same number, and binds each entry to a row view. changeCursor rebuilds the
 * whole list from the cursor's current row onward and notifies once at the end. getView lets
 * ArrayAdapter inflate or reuse a row, and bindView then fills in the number, rate, primary
 * marker, country flag and an optional custom icon. The adapter reads the activity's lookup URI,
 * name view, rate cache and mNumbers/mCategory lists directly, so the activity must set them
 * before the list is drawn.
 */
package cz.dorvezo.module.contact.ui;

import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.util.ContactDecorator;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public final class ContactDetailAdapter extends ArrayAdapter<PhoneItem> {

    ContactDetailActivity mActivity;

    private final class ViewHolder {
        public TextView number;
        public TextView rate;
        public ImageView contactIcon;
        public ImageView primary;
        public ImageView country;
    }

    /**
     * The holder is cached in the view's tag, so the one-time setup of text size and square photo
     * size runs only for a freshly inflated row and recycled rows skip it.
     */
    private ViewHolder getViewHolder(final View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if(holder == null) {
            holder = new ViewHolder();
            holder.number = (TextView) view.findViewById(R.id.number);
            holder.rate = (TextView) view.findViewById(R.id.rate);
            holder.contactIcon = (ImageView) view.findViewById(R.id.icon);
            holder.primary = (ImageView) view.findViewById(R.id.primary);
            holder.country = (ImageView) view.findViewById(R.id.country);

            TextUtil.applyTextSize(view, SoftphoneListActivity.TEXT_SMALL_SIZE);
            ViewGroup.LayoutParams callPhotoLP = view.findViewById(R.id.call_photo).getLayoutParams();
            int photoSize = Util.getRowImageSize();
            callPhotoLP.width = photoSize;
            callPhotoLP.height = photoSize;

            view.setTag(holder);
        }

        return holder;
    }

    /**
     * @param activity the activity showing the contact
     * @param itemId layout resource of a list item
     * @param stringId id of the text view inside the item layout
     */
    public ContactDetailAdapter(final ContactDetailActivity activity,
            final int itemId, final int stringId) {
        super(activity, itemId, stringId);

        mActivity = activity;
    }

    public void changeCursor(final Cursor cursor) {
        // Notifications stay off during the clear and the adds so the list redraws only once, at
        // notifyDataSetChanged, which also switches notify-on-change back on.
        setNotifyOnChange(false);
        clear();
        // The do/while reads the current row before moving, so the cursor must already sit on a
        // valid row.
        do {
            final long id = cursor.getLong(ContactDetailActivity.ID_COLUMN_INDEX);
            final int type = cursor.getInt(ContactDetailActivity.TYPE_COLUMN_INDEX);
            final String label = cursor.getString(ContactDetailActivity.LABEL_COLUMN_INDEX);
            final String number = cursor.getString(ContactDetailActivity.NUMBER_COLUMN_INDEX);
            final boolean primary = cursor.getInt(ContactDetailActivity.PRIMARY_COLUMN_INDEX) != 0;

            if (!mActivity.mNumbers.contains(number)) {
                mActivity.mNumbers.add(number);
                mActivity.mCategory.add(type);
            }

            // check the number if already exists and if so, update primary and
            // type with higher precedence
            int i = 0;
            // Linear search by exact number string. On a match the row is merged into the existing
            // item: primary is OR-ed, and type and label are replaced when the new row's
            // precedence value is lower. For example, an item with precedence 3 meeting a row with
            // precedence 1 takes that row's type and label but keeps its first id.
            while (i < getCount()) {
                final PhoneItem item = getItem(i);

                // Also adds the numbers of items already in the list to mNumbers when they are
                // missing there.
                if (!mActivity.mNumbers.contains(item.number)) {
                    mActivity.mNumbers.add(item.number);
                    mActivity.mCategory.add(item.type);
                }
                
                if (!number.equals(item.number)) {
                    i++;
                } else { // the number already exists
                    item.primary |= primary;
                    if (Contact.Phone.getTypePrecedence(item.type) > 
                        Contact.Phone.getTypePrecedence(type)) {
                        item.type = type;
                        item.label = label;
                    }
                    break;
                }
            }
            // new number
            if (i >= getCount()) {
                add(
                        new PhoneItem(
                                id, type, label, number, primary
                        )
                );
            }
        } while (cursor.moveToNext());
        notifyDataSetChanged(); 
    }

    @Override
    public View getView(final int position, final View convertView, 
            final ViewGroup parent) {
        // super.getView inflates or recycles the row and writes the item's text into the stringId
        // view; bindView then sets the rest.
        final View view = super.getView(position, convertView, parent);
        bindView(view, getItem(position));
        return view;
    }

    public void bindView(final View view, final PhoneItem item) {
        final ViewHolder holder = getViewHolder(view);
        // The lookup URI's last segment is read as the contact id and converted by Util.id2RawId
        // before it goes into the record used by the touch dialer.
        long id = ContentUris.parseId(mActivity.mLookupUri);
        id = Util.id2RawId(id, SoftphoneApplication.sInstance);

        Call.History.Record rec = new Call.History.Record();
        rec.callee = new Callee(item.number);
        rec.title = mActivity.mNameView.getText().toString();
        rec.label = Contact.Utils.getPhoneTypeLabel(getContext(), item.type);
        rec.contactId = id;

        view.setOnTouchListener(new DialOnTouchListener(getContext(), rec));

        // Rows are recycled, so the tag marks which item the rate view currently shows, and the
        // asynchronous callback writes only if it still matches.
        holder.rate.setTag(item);
        // The callback only updates the view if it still shows this item
        final String rate = mActivity.mRate.queryNumber(item.number,
                new RateCache.RateQueryCallback() {
                    @Override
                    public void onRateQuerySuccess(final String number,
                            final String rate) {
                        if (holder.rate.getTag() == item) {
                            holder.rate.setText(rate);
                            holder.rate.setVisibility(View.VISIBLE);
                        }
                    }
                });

        holder.number.setText(item.number);
        ContactDecorator.getInstance().styleNumber(holder.number, 
                rec.callee.canonical());
        // LOADING is compared by identity; while a rate is loading the view stays hidden until the
        // callback fills it.
        if (rate != null && rate != RateCache.LOADING) {
            holder.rate.setText(rate);
            holder.rate.setVisibility(View.VISIBLE);
        } else {
            holder.rate.setVisibility(View.GONE);
        }

        holder.primary.setVisibility(item.primary ? View.VISIBLE : View.GONE);

        String areaCode; // three-letter code of the number's area
        Drawable customIcon;

        // An empty number gets neither a flag nor a custom icon.
        if (TextUtils.isEmpty(item.number)) {
            areaCode = null;
            customIcon = null;
        } else {
            Callee.Area a = rec.callee.getArea();
            areaCode = a == null ? null : a.alpha3;

            // replace the flag with a custom icon for configured special numbers
            customIcon = null;
            // A custom icon needs the setting enabled, a non-empty configured prefix that the
            // number starts with, and a resolved area whose alpha3 starts with "FREE"; a missing
            // icon resource leaves none.
            if (Settings.useCustomizedIconInNativeContacts) {
                if (!TextUtils.isEmpty(Settings.customInNativeContacts_countryCode)) {
                    if (item.number.startsWith(Settings.customInNativeContacts_countryCode)) {
                        try {
                            if (a != null && a.alpha3 != null && a.alpha3.startsWith("FREE")) {
                                customIcon = mActivity.getResources().
                                        getDrawable(Settings.customInNativeContacts_icon);
                            }
                        } catch (Resources.NotFoundException e) {
                            // Missing icon resource: no custom icon is shown
                        }
                    }
                }
            }

        }


        if (areaCode != null) {
            // draw a flag according to the number
            Drawable flag = Assets.Images.Flags.get(areaCode).asDrawable();
            Log.d("Flag ok", "this is a flag " + (flag == null ? "false" : "true"));
            // The flag is set as the view's background, not its image, and the view is shown only
            // when an area code was found.
            holder.country.setBackgroundDrawable(flag);
            holder.country.setVisibility(View.VISIBLE);
        } else {
            holder.country.setVisibility(View.GONE);
        }

        if (customIcon != null) {
            // Set the icon
            holder.contactIcon.setImageDrawable(customIcon);
            holder.contactIcon.setVisibility(View.VISIBLE);
        } else {
            holder.contactIcon.setVisibility(View.GONE);
        }
    }
}
