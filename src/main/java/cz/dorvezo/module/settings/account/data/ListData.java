package cz.dorvezo.module.settings.account.data;

/**
 * An account row: the account's id and its title.
 */
public class ListData {
	public String mId;
	public String mTitle;
}
