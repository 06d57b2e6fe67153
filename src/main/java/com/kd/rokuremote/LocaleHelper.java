package com.kd.rokuremote;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Records the chosen language and gives a context whose resources use it.
 */
public class LocaleHelper {

    public static Context setLocale(Context context, String language) {
        PreferenceManager.putString(ConstantsProject.PREF_SELECTED_LANGUAGE, language);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }
}
