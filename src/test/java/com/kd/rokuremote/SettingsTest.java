/*
 * Opens each Settings row and checks where it leads: rows that leave the app are caught as intents
 * in phone.external, and in-app screens show up as the top activity. The language test checks the
 * stored code and the translated menu title.
 */
package com.kd.rokuremote;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Settings tab.
 */
public class SettingsTest extends AppCase {

    private Intent lastOutside() {
        // The last intent that left the app; share and contact go through a chooser, so the intent
        // they build sits in its EXTRA_INTENT.
        return phone.external.get(phone.external.size() - 1);
    }

    @Test
    public void rowsOpenWhatTheySay() {
        connectedHome(false);
        tab(R.id.settingsMenu);
        assertEquals(View.GONE, view(R.id.adPrefLayout).getVisibility());

        click(R.id.shareLayout);
        Intent share = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.kd.rokuremote", share.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.contactLayout);
        Intent mail = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("TV Remote", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(R.id.manageSubsLayout);
        assertEquals(SettingsFragment.PLAYSTORE_SUBSCRIPTION_PAGE, lastOutside().getDataString());

        click(R.id.privacyLayout);
        phone.until(() -> phone.top() instanceof WebViewActivity);
        assertEquals("https://privacy.example/policy", phone.top().getIntent().getStringExtra("url"));
        phone.top().finish();
        phone.until(() -> phone.top() instanceof RemoteHome);
        click(R.id.proFeaturesSF);
        closePurchaseScreen();

        click(R.id.changeDeviceLayout);
        // Changing the device closes the ECP-2 session, which the device records, before the
        // search screen opens.
        sent("session closed");
        phone.until(() -> phone.top() instanceof SearchDevice);
    }

    @Test
    public void theChosenLanguageShowsAfterDone() {
        homeWithoutDevice();
        tab(R.id.settingsMenu);
        click(R.id.changeLanguage);
        Dialog languages = ShadowDialog.getLatestDialog();
        languages.findViewById(R.id.cl_russian).performClick();
        assertEquals(View.VISIBLE, languages.findViewById(R.id.check_russian).getVisibility());
        languages.findViewById(R.id.btn_done).performClick();
        // settle(0) lets queued work run, so that the stored choice and the Russian menu title are
        // in place.
        phone.settle(0);
        assertEquals("ru", PreferenceManager.getString(ConstantsProject.PREF_SELECTED_LANGUAGE));
        assertEquals("Пульт", RemoteHome.navigationView.getMenu().findItem(R.id.remoteMenu).getTitle().toString());
    }
}
