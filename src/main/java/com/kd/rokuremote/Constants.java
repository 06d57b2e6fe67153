package com.kd.rokuremote;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * The Settings rows that leave the app: rate, share and contact.
 */
public class Constants {
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    /**
     * Opens the store app on this app's page, or the store's web page when no store app is there.
     */
    public static void rateApp(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE + activity.getPackageName())));
        }
    }

    public static void shareApp(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, STORE_PAGE + activity.getPackageName());
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.choose_an_application)));
    }

    /**
     * Offers the mail apps, with the app's name as the subject; the user fills in the address.
     */
    public static void contactUs(Activity activity) {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        activity.startActivity(Intent.createChooser(mail, activity.getString(R.string.choose_an_application)));
    }
}
