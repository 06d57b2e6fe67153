/*
 * Launch screen. attachBaseContext fixes the font scale at 1 and picks the UI language before any
 * layout is inflated. onCreate increments the stored launch count and loads the splash image with
 * Glide. The image load starts the in-app purchase check whether it succeeds or fails. When
 * IAPCheckNew calls onIAPCheckEnd, the activity opens the intro or the home screen and finishes.
 * The IAPCheckNew flags isFromSplash and isSplashComplete stop that navigation from running more
 * than once.
 */
package com.kd.rokuremote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.kd.rokuremote.Intro.IntroActivity;

import java.util.ArrayList;
import java.util.Locale;

public class Splash extends AppCompatActivity implements IAPCheckNew.IAPCheckCallback {

    private static final String TAG = "SplashTAG";
    /**
     * Static and persisted under "AppLaunchCount"; holds this launch's count after onCreate.
     */
    public static int appLaunchCount;
    static int rateCount;
    static boolean isWIFI;
    static boolean isMobileData;
    ImageView splashImage;
    /**
     * Language codes the app supports; any other code falls back to English.
     */
    private final ArrayList<String> languages = new ArrayList<>();

    @SuppressLint("NewApi")
    @Override
    protected void attachBaseContext(Context newBase) {
        // Copies the configuration and forces fontScale to 1, so the system font-size setting does
        // not scale the app's text.
        Configuration configuration =new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1f;
        newBase= newBase.createConfigurationContext(configuration);
        // attachBaseContext runs before onCreate, so preferences must be initialised here to read
        // the stored language.
        PreferenceManager.init(newBase);
        languages.add("en");
        languages.add("ru");
        languages.add("pt");
        languages.add("es");

        String previous_lang = PreferenceManager.getString("SelectedLanguage");
        // With no stored language, the device language is used. For example, a device set to "ru"
        // gets Russian, while one set to "de" falls through to English below.
        if (previous_lang.isEmpty() || previous_lang.equals("")) previous_lang = Locale.getDefault().getLanguage();
        Log.d(TAG, "attachBaseContext: <--- previous language ---> "+previous_lang);
        if (languages.contains(previous_lang))  super.attachBaseContext(LocaleHelper.setLocale(newBase, previous_lang));
        else super.attachBaseContext(LocaleHelper.setLocale(newBase, "en"));
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        splashImage = findViewById(R.id.splashIcon);

        PreferenceManager.init(Splash.this);

        // Read, incremented and written back; a stored 4 becomes 5 for this launch.
        appLaunchCount = PreferenceManager.getInteger("AppLaunchCount");
        appLaunchCount++;
        PreferenceManager.putInteger("AppLaunchCount", appLaunchCount);

        // Both callbacks do the same thing, so the purchase check starts even if the image fails
        // to load; returning false leaves Glide's normal handling in place.
        Glide.with(this).load(R.drawable.splash_img_new).diskCacheStrategy(DiskCacheStrategy.DATA).transition(DrawableTransitionOptions.withCrossFade()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                IAPCheckNew.isFromSplash = true;
                IAPCheckNew.isSplashComplete = false;
                IAPCheckNew.startIAPCheck(Splash.this);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                IAPCheckNew.isFromSplash = true;
                IAPCheckNew.isSplashComplete = false;
                IAPCheckNew.startIAPCheck(Splash.this);
                return false;
            }
        }).into(splashImage);

        // Static counters and network flags restart from zero or false on every launch.
        rateCount = 0;
        isWIFI = false;
        isMobileData = false;

        PreferenceManager.removePreference("nextTime");
        FirebaseConstants.initAnalytics(this);
    }

    @Override
    public void onIAPCheckEnd() {
        // Runs on the UI thread whichever thread IAPCheckNew calls back on, since it starts
        // activities and finishes this one.
        runOnUiThread(() -> {
            // Only the first end callback after a splash-started check navigates; setting
            // isSplashComplete first blocks any repeat.
            if (IAPCheckNew.isFromSplash && !IAPCheckNew.isSplashComplete) {
                IAPCheckNew.isSplashComplete = true;
                // The intro is shown until "isIntroShown" is set; after that the app goes straight
                // to RemoteHome.
                if (!PreferenceManager.getBoolean("isIntroShown")) {
                    startActivity(new Intent(Splash.this, IntroActivity.class));
                } else {
                    startActivity(new Intent(Splash.this, RemoteHome.class));
                }
                finish();
            }
        });
    }
}
