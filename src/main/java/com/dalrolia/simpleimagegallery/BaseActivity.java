/*
 * Gives every activity that extends it a base context whose font scale is pinned to 1.0 and whose
 * locale comes from the saved SelectedLanguage preference, with English used when that value is
 * empty.
 */
package com.dalrolia.simpleimagegallery;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.kd.rokuremote.LocaleHelper;
import com.kd.rokuremote.PreferenceManager;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivityTAG";
    @Override
    protected void attachBaseContext(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // Pinning fontScale keeps text sizes independent of the system font-size setting for every
        // subclass.
        configuration.fontScale = 1.0f;
        Context context = base.createConfigurationContext(configuration);

        // init must run before getString reads the preference.
        PreferenceManager.init(context);
        String module_language = PreferenceManager.getString("SelectedLanguage");
        Log.d(TAG, "attachBaseContext:<---Module Language--->"+module_language);
        if (module_language.isEmpty() || module_language.equals("")){
            module_language = "en";
        }
        super.attachBaseContext(LocaleHelper.setLocale(context,module_language));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
