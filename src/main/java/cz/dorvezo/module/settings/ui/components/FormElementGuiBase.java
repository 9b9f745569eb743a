package cz.dorvezo.module.settings.ui.components;

import android.view.View;

import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;

/**
 * A settings form control bound to one preference key.
 */
public interface FormElementGuiBase {
	/** The preference key the control edits. */
	String getKey();

	/** The value as it is stored. */
	String getValue();

	void setValue(String value);

	/** Throws when the current value is not valid. */
	void validatorError() throws FormValidatorException;

	/** The view shown in the form. */
	View getView();

	/** The priority of the element's value. */
	ModificationProps getPriority();
}
