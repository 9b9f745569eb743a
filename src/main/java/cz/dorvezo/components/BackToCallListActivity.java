package cz.dorvezo.components;

import cz.dorvezo.util.SoftphoneListActivity;

/**
 * A list screen of the app that can lead back to the call in progress.
 */
public class BackToCallListActivity extends SoftphoneListActivity {
}
