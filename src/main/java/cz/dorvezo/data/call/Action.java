/*
 * Actions a dial gesture can trigger, each with a lowercase setting name; fromString and toString
 * translate between settings text and values.
 */
package cz.dorvezo.data.call;

public enum Action {
	AutoCall,
	VoiceCall,
	VideoCall,
	Text,
	ShowOptions,
	GsmCall,
	WebCallback,
	CallThrough,
	ShowGsmOptions,
	Off,
	ForceOffnetCall,
	QuickdialDelete,
	QuickDialEdit;

	/**
	 * Matching is exact and case-sensitive, so "VoiceCall" or any unknown text falls back to
	 * ShowOptions; a null argument throws NullPointerException.
	 */
	public static Action fromString(String action) {
		return action.equals("autoCall") ? AutoCall :
			action.equals("voiceCall") ? VoiceCall :
			action.equals("videoCall") ? VideoCall :
			action.equals("webCallback") ? WebCallback :
			action.equals("callThrough") ? CallThrough :
			action.equals("gsmCall") ? GsmCall :
			action.equals("text") ? Text :
			action.equals("options") ? ShowOptions :
			action.equals("gsmOptions") ? ShowGsmOptions :
			action.equals("off") ? Off :
			action.equals("forceOffnet") ? ForceOffnetCall :
			action.equals("quickdialdelete") ? QuickdialDelete :
			action.equals("quickdialedit") ? QuickDialEdit : ShowOptions;
	}

	/**
	 * Mirrors fromString, so toString(fromString(s)) returns s for each of the thirteen recognised
	 * names.
	 */
	public String toString() {
		return this == AutoCall ? "autoCall" :
			this == VoiceCall ? "voiceCall" :
			this == VideoCall ? "videoCall" :
			this == WebCallback ? "webCallback" :
			this == CallThrough ? "callThrough" :
			this == GsmCall ? "gsmCall" :
			this == Text ? "text" :
			this == ShowOptions ? "options" :
			this == ShowGsmOptions ? "gsmOptions" :
			this == Off ? "off" :
			this == ForceOffnetCall ? "forceOffnet" :
			this == QuickdialDelete ? "quickdialdelete" :
			this == QuickDialEdit ? "quickdialedit" : "options";
	}

};
