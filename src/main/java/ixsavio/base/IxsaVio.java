/*
 * Sets up the app-wide state when the process starts: onCreate fills the static Options and
 * pathIxsaVio and creates the Weather/ folder, so screens opened later can read them. setLang then
 * applies the language stored under "Lang" to any context's resources.
 */
package ixsavio.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Locale;

/**
 * The application: its settings and its folder are set before any screen opens.
 */
public class IxsaVio extends Application {

    /** The settings that the Options screen edits. */
    public static SharedPreferences Options;
    /** The app's folder on external storage, ending in "/"; maps are saved in its Weather/. */
    public static String pathIxsaVio;

    @Override
    public void onCreate() {
        super.onCreate();
        Options = PreferenceManager.getDefaultSharedPreferences(this);
        pathIxsaVio = getExternalFilesDir(null) + "/";
        new File(pathIxsaVio + "Weather/").mkdirs();
    }

    /**
     * Sets the context's language to the one chosen in Options ("" is the system's). Called
     * before the screen inflates anything.
     */
    public static void setLang(Context context) {
        String lang = Options.getString("Lang", "");
        Resources res = context.getResources();
        // Works on a copy of the current configuration and writes it back through
        // updateConfiguration. The screen's resources then return strings in the chosen locale.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(lang.isEmpty() ? Resources.getSystem().getConfiguration().locale : new Locale(lang));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
