package cz.dorvezo.softphone;

/**
 * Told when one of the application's settings changes.
 */
public interface SettingsObserver {
	void onSettingsChanged();
}
