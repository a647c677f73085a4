/*
 * Shows the preference screen from R.xml.settings, and keeps its choices in the "plasma_settings"
 * file.
 */
package mjp.android.wallpaper.plasma;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen that the wallpaper picker opens; the engine listens for its changes. */
public class PlasmaSettings extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before addPreferencesFromResource, so that the inflated preferences bind
		// to this file and not to the default one.
		getPreferenceManager().setSharedPreferencesName("plasma_settings");
		addPreferencesFromResource(R.xml.settings);
	}
}
