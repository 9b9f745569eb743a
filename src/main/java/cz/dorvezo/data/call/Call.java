/*
 * A single entry of the call history list, built from the library's history record for a call id.
 * When the globe setting is on and the callee's area has an alpha3 value, it also carries a
 * country title and flag drawable. As a CallItem it is never a group itself but may be attached to
 * one.
 */
package cz.dorvezo.data.call;

import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.URL;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.Assets;

public class Call implements CallItem {

	public final String accountId;
	public final String callId;

	public final String account;
	public final String countryTitle;
	public final Drawable countryFlag;
	public Group group;
	public cz.dorvezo.libsoftphone.data.Call.History.Record entry;

	public Call(String accountId, String callId) {
		this(accountId, callId, Instance.Registration.findAccount(accountId));
	}

	public Call(String accountId, String callId, Xml account) {
		super();

		this.accountId = accountId;
		this.callId = callId;
		this.entry = Instance.Calls.getHistoryRecord(callId);

		// A call id without a history record throws, so callers must pass ids of recorded calls.
		if (entry == null)
			throw new RuntimeException("CallEntry == null");

		String tempAccount = entry.attributes.get("accountName");
		// A missing accountName attribute becomes "", so account is never null.
		if (tempAccount == null) {
			this.account = "";
		} else {
			this.account = tempAccount;
		}

		Callee.Area area = entry.callee.getArea();
		// When this condition fails, both country fields stay null, which callers must allow for.
		if (SoftphoneApplication.sAppContext.globe.get() && (area != null) && (area.alpha3 != null)) {
			// alpha3 may carry "title|flag asset path"
			int separator = area.alpha3.indexOf('|');
			// "Czech Republic|flags/cz.png" gives that title and a drawable loaded from
			// "asset:flags/cz.png"; without '|', alpha3 serves both as the title and as the key
			// into the flag assets.
			if (separator != -1) {
				countryTitle = area.alpha3.substring(0, separator);
				countryFlag = new URL("asset:"+area.alpha3.substring(separator+1)).asDrawable();
			} else {
				countryTitle = area.alpha3;
				countryFlag = Assets.Images.Flags.get(area.alpha3).asDrawable();
			}
		} else {
			countryTitle = null;
			countryFlag = null;
		}
	}

	/**
	 * True once a caller has assigned group, which is public and mutable.
	 */
	public boolean isChild() {
		return group != null;
	}

	@Override
	public boolean isGroup() {
		return false;
	}

	@Override
	public Group group() {
		return group;
	}

	@Override
	public Call call() {
		return this;
	}

	@Override
	public String toString() {
		// Uses the history record's title as the text of this item.
		return entry.title;
	}
}
