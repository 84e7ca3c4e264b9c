/*
 * Shows the preferences from R.xml.options; setLang runs before super.onCreate so the screen's own
 * titles are already in the chosen language.
 */
package ixsavio.base;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the viewer's dark theme and the app's language.
 */
public class Options extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        IxsaVio.setLang(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.options);
    }
}
