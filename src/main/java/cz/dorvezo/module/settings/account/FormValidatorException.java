package cz.dorvezo.module.settings.account;

/**
 * Thrown by a form element whose value fails validation.
 */
public class FormValidatorException extends Exception {
}
