/*
 * Supplies the full option lists for the security priority-list settings, picking a list from
 * Instance.preferences by the element's key. Each list serves as both the stored values and the
 * displayed titles. A key not listed gives null from both methods.
 */
package cz.dorvezo.module.settings.preferences.ui;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.data.FormElement;

public class SecurityFormActivity extends PreferencesFormActivity {

	@Override
	protected String[] getPriorityListValues(FormElement params) {
		String key = params.getKey();

		// Keys are compared in order and the first match wins. Each preferences getter returns
		// every available option for that setting.
		return key.equals("CipherSuites") ? Instance.preferences.getAllTlsCipherSuites()
			: key.equals("NamedEllipticCurves") ? Instance.preferences.getAllTlsNamedEllipticCurves()
			: key.equals("SdesCipherSuites") ? Instance.preferences.getAllSdesCipherSuites()
			: key.equals("DtlsCipherSuites") ? Instance.preferences.getAllDtlsCipherSuites()
			: key.equals("ZrtpKeyAgreements") ? Instance.preferences.getAllZrtpKeyAgreements()
			: key.equals("ZrtpAuthentications") ? Instance.preferences.getAllZrtpAuthentications()
			: key.equals("ZrtpCiphers") ? Instance.preferences.getAllZrtpCiphers()
			: null;
	}

	@Override
	protected String[] getPriorityListTitles(FormElement params) {
		String key = params.getKey();

		return key.equals("CipherSuites") ? Instance.preferences.getAllTlsCipherSuites()
			: key.equals("NamedEllipticCurves") ? Instance.preferences.getAllTlsNamedEllipticCurves()
			: key.equals("SdesCipherSuites") ? Instance.preferences.getAllSdesCipherSuites()
			: key.equals("DtlsCipherSuites") ? Instance.preferences.getAllDtlsCipherSuites()
			: key.equals("ZrtpKeyAgreements") ? Instance.preferences.getAllZrtpKeyAgreements()
			: key.equals("ZrtpAuthentications") ? Instance.preferences.getAllZrtpAuthentications()
			: key.equals("ZrtpCiphers") ? Instance.preferences.getAllZrtpCiphers()
			: null;
	}
}
