/*
 * Stand-in for the vendor SDK's Callee: a phone number with its canonical and human-readable forms
 * and its country, over libphonenumber.
 */
package cz.dorvezo.libsoftphone.data;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class Callee {
	private static final PhoneNumberUtil sUtil = PhoneNumberUtil.getInstance();

	public static class Area {
		/** ISO 3166 alpha-3 code of the country. */
		public String alpha3;
		/** The country calling code, without '+'. */
		public String prefix;
		/** The country's name. */
		public String title;
	}

	private final String mNumber;

	public Callee(String number) {
		mNumber = number == null ? "" : number;
	}

	/** The number without separators: '+', digits, '*' and '#' stay. */
	public String canonical() {
		return mNumber.replaceAll("[^+0-9*#]", "");
	}

	/**
	 * The international format for a number with a country code ("+420 603 123 456"; one too short
	 * to format keeps the space after its code: "+420 ", "+420 6"), else the canonical form.
	 */
	public String humanReadable() {
		try {
			Phonenumber.PhoneNumber number = sUtil.parse(canonical(), "ZZ");
			return sUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} catch (Exception e) {
			Area area = getArea();
			return area == null ? canonical() : "+" + area.prefix + " " + canonical().substring(1 + area.prefix.length());
		}
	}

	/** The country of the number's calling code, also for a bare code such as "+420"; else null. */
	public Area getArea() {
		String number = canonical();
		if (!number.startsWith("+"))
			return null;
		for (int length = 1; length <= 3 && length < number.length(); length++) {
			int code = Integer.parseInt(number.substring(1, 1 + length));
			String region = sUtil.getRegionCodeForCountryCode(code);
			if (!"ZZ".equals(region)) {
				Locale locale = new Locale("", region);
				Area area = new Area();
				area.alpha3 = locale.getISO3Country();
				area.prefix = String.valueOf(code);
				area.title = locale.getDisplayCountry(Locale.ENGLISH);
				return area;
			}
		}
		return null;
	}
}
