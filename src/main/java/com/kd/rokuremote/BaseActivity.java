/*
 * Gives every activity built on it a context whose font scale is pinned at 1.0 and whose locale
 * comes from the stored "SelectedLanguage", falling back to "en", before any resources load.
 */
package com.kd.rokuremote;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // Ignores the system font-size setting so text renders at the size the layouts were drawn
        // for.
        configuration.fontScale = 1.0f;

        Context context = base.createConfigurationContext(configuration);

        PreferenceManager.init(context);
        String lang = PreferenceManager.getString("SelectedLanguage");

        // An empty stored value means no language was chosen.
        if (lang.isEmpty() || lang.equals("")) {
            lang = "en";
        }

        context = LocaleHelper.setLocale(context, lang);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
