package cz.dorvezo.module.settings.preferences.ui;

import cz.dorvezo.content.URL;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.Tree2FormElement;
import cz.dorvezo.module.settings.ui.PriorityListFormActivity;

import java.util.Arrays;

/**
 * A form over the engine's preference values. The form is the plist tagged with the screen's name
 * in the asset settings/preferences.xml. A key the engine holds no value for shows the element's
 * "DefaultValue"; the items that Params' "LockedItems" names stay disabled.
 */
public class PreferencesFormActivity extends PriorityListFormActivity {
	public static final String FORMS = "asset:settings/preferences.xml";

	@Override
	protected FormElement loadForm() {
		return Tree2FormElement.convertAccount(new URL(FORMS).asXml(), getName());
	}

	@Override
	protected String loadFormValue(String key) {
		String value = key == null ? null : Instance.preferences.get(key);
		FormElement[] spec = (FormElement[]) mFormRoot.get("PreferenceSpecifiers");
		for (int i = 0; value == null && key != null && i < spec.length; i++)
			if (key.equals(spec[i].getKey()))
				value = spec[i].getString("DefaultValue");
		return value;
	}

	@Override
	protected void storeFormValue(String key, String value) {
		Instance.preferences.set(key, value);
	}

	@Override
	public boolean isItemLocked(String itemValue) {
		FormElement params = (FormElement) mFormRoot.get("Params");
		String[] locked = params == null ? null : params.getStringArray("LockedItems");
		return locked != null && Arrays.asList(locked).contains(itemValue);
	}
}
