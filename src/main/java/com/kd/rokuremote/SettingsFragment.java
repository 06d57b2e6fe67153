/*
 * Builds the settings screen: onCreateView inflates the layout, initializer finds each row and
 * sets its starting state from PreferenceManager and the ads consent manager, and clickListeners
 * gives each row its action. The TV-control row flips a non-clickable switch and stores the result
 * under "is-tv". onResume hides the pro row after purchase and refreshes the language label from
 * the "SelectedLanguage" preference. The language dialog holds the pending choice in select_lang.
 * Done applies it through LocaleHelper and recreates the host activity, and every dismissal
 * reloads select_lang from the stored preference.
 */
package com.kd.rokuremote;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragmentTAG";
    public static final String PLAYSTORE_SUBSCRIPTION_PAGE = "https://play.google.com/store/account/subscriptions";
    /**
     * Static, so it always refers to the switch from the most recently created view; initializer
     * reassigns it each time the view is built.
     */
    static SwitchCompat tvControlSwitch;
    AdsConsentManager consentManager;
    ConstraintLayout proFeatures, tvControl, rate, share, contact, changeDevice, adPref, privacy, manageSubs, changeLanguage;
    /**
     * Pending language code ("en", "pt", "es" or "ru") used by the picker dialog; onResume and the
     * dialog's dismiss listener reload it from the stored preference, so a choice not confirmed
     * with Done is dropped.
     */
    String select_lang = "";
    /**
     * Set to true whenever the view is created and never cleared in this class.
     */
    static boolean settingsCreated;
    ImageView languageArrow;
    /**
     * The open language dialog, or null; the close icon and onPause null it after dismissing so
     * the next tap builds a fresh one.
     */
    private Dialog dialog;
    TextView tv_selectedLanguage;
    View view;
    CommandUtils.WebSocketClient mWebSocketClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because initializer and clickListeners look up their views through it.
        view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Must run before clickListeners, which attaches listeners to the fields filled here;
        // reversing the order would leave those fields null.
        initializer();

        clickListeners();

        return view;
    }

    public void initializer() {
        // Client obtained from a singleton built on the application context; the Change Device row
        // closes its socket.
        mWebSocketClient = CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext());
        CommandUtils.activity = requireActivity();
        settingsCreated = true;
        proFeatures = view.findViewById(R.id.proFeaturesSF);
        changeDevice = view.findViewById(R.id.changeDeviceLayout);
        changeLanguage = view.findViewById(R.id.changeLanguage);
        languageArrow = view.findViewById(R.id.imageView21);

        tvControl = view.findViewById(R.id.tvControlLayout);
        rate = view.findViewById(R.id.rateLayout);
        share = view.findViewById(R.id.shareLayout);
        contact = view.findViewById(R.id.contactLayout);
        tvControlSwitch = view.findViewById(R.id.tvControlSwitch);
        adPref = view.findViewById(R.id.adPrefLayout);
        privacy = view.findViewById(R.id.privacyLayout);
        manageSubs = view.findViewById(R.id.manageSubsLayout);

        tv_selectedLanguage = view.findViewById(R.id.etLanguageTitle);
        // Initialised before the "is-tv" read just below.
        PreferenceManager.init(getActivity());
        boolean isTv = PreferenceManager.getBoolean("is-tv");
        tvControlSwitch.setChecked(isTv);
        this.consentManager = AdsConsentManager.getInstance(requireActivity());


        // The ad preferences row appears only when the consent manager reports that privacy
        // options are required.
        if (this.consentManager.isPrivacyOptionsRequired()) {
            adPref.setVisibility(View.VISIBLE);
        } else {
            adPref.setVisibility(View.GONE);
        }
        // The rate row is always hidden, so the listener given to it below cannot be reached by
        // tapping.
        rate.setVisibility(View.GONE);
    }

    public void clickListeners() {
        proFeatures.setOnClickListener(view -> {
            // Logs the purchase-shown event with a source label before opening the purchase
            // screen.
            FirebaseConstants.logPurchaseShownEvent(requireActivity(), "settings_prime_button");
            startActivity(new Intent(getActivity(), PurchaseScreen.class));
        });

        rate.setOnClickListener(view -> Constants.rateApp(getActivity()));

        share.setOnClickListener(view -> Constants.shareApp(getActivity()));

        contact.setOnClickListener(view -> Constants.contactUs(getActivity()));

        // Taps on the switch itself are disabled so they reach the row, whose listener changes the
        // switch and the stored "is-tv" flag together.
        tvControlSwitch.setClickable(false);

        tvControl.setOnClickListener(view -> {
            // Example: a checked switch becomes unchecked and false is saved; an unchecked one
            // becomes checked and true is saved.
            if (tvControlSwitch.isChecked()) {
                tvControlSwitch.setChecked(false);
                PreferenceManager.putBoolean("is-tv", false);
            } else {
                tvControlSwitch.setChecked(true);
                PreferenceManager.putBoolean("is-tv", true);
            }
        });

        changeDevice.setOnClickListener(view -> {
            // Closes the current socket before RemoteHome shows the device picker popup.
            mWebSocketClient.closeSocket();
            RemoteHome.showPopupScreen(requireActivity());
        });

        adPref.setOnClickListener(view -> {
            // The callback gets a non-null error only when the form fails, and then just logs its
            // code and message.
            consentManager.showPrivacyOptionsForm(requireActivity(), formError -> {
                if (formError != null) {
                    Log.d("SettingFragmentTAG", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                }
            });
        });

        privacy.setOnClickListener(view -> {
            // The policy page opens in the app's WebViewActivity, which receives the address
            // through the "url" extra.
            String url = "https://privacy.example/policy";
            Intent i = new Intent(requireActivity(), WebViewActivity.class);
            i.putExtra("url", url);
            startActivity(i);
        });

        manageSubs.setOnClickListener(view -> {
            // Wrapped so that starting the subscriptions VIEW intent cannot crash the fragment,
            // for example when no app can handle it.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAYSTORE_SUBSCRIPTION_PAGE)));
            } catch (Exception e) {
                e.getMessage();
            }

        });

        changeLanguage.setOnClickListener(view -> {
            // The arrow turns to 180 while the dialog is open; the dialog's dismiss listener turns
            // it back to 90.
            languageArrow.setRotation(180);
            languageDialog(requireActivity());
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        CommandUtils.activity = requireActivity();
        // Stops the channels screen's pending runnable, if any.
        if (ChannelsFragment.handler != null && ChannelsFragment.runnable != null) {
            ChannelsFragment.handler.removeCallbacks(ChannelsFragment.runnable);
        }

        // The pro row is hidden once the "purchased" flag is true; nothing here makes it visible
        // again.
        if (PreferenceManager.getBoolean("purchased")) {
            proFeatures.setVisibility(View.GONE);
        }

        // Maps the stored code to a label. Any value other than "pt", "es" or "ru", empty
        // included, shows English and sets select_lang to "en"; a stored "fr", for example,
        // displays English.
        select_lang = PreferenceManager.getString("SelectedLanguage");
        Log.d(TAG, "onResume:<---Selected Language--- >" + select_lang);
        if (select_lang.equals("pt")) tv_selectedLanguage.setText(getResources().getString(R.string.portuguese));
        else if (select_lang.equals("es")) tv_selectedLanguage.setText(getResources().getString(R.string.spanish));
        else if (select_lang.equals("ru")) tv_selectedLanguage.setText(getResources().getString(R.string.russian));
        else {
            select_lang = "en";
            tv_selectedLanguage.setText(getResources().getString(R.string.english));
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses an open language dialog when the fragment pauses, and nulls it so a later tap
        // builds a new one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void languageDialog(Activity activity) {

        // A new dialog is built on every tap and replaces the field; the activity parameter is
        // used only for the recreate on Done.
        dialog = new Dialog(requireActivity());
        dialog.setContentView(R.layout.dialog_select_language);
        // Full width, height fitting the content, and a transparent window background so the
        // layout's own background shows.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ImageView close = dialog.findViewById(R.id.iv_close);
        Button btn_done = dialog.findViewById(R.id.btn_done);
        ConstraintLayout en = dialog.findViewById(R.id.cl_English);
        ConstraintLayout pt = dialog.findViewById(R.id.cl_portuguese);
        ConstraintLayout es = dialog.findViewById(R.id.cl_Spanish);
        ConstraintLayout ru = dialog.findViewById(R.id.cl_russian);
        ImageView checkEng = dialog.findViewById(R.id.check_english);
        ImageView checkPt = dialog.findViewById(R.id.check_portuguese);
        ImageView checkSpain = dialog.findViewById(R.id.check_spain);
        ImageView checkRu = dialog.findViewById(R.id.check_russian);

        Log.d(TAG, "languageDialog: <---Selected Language---> " + select_lang);
        // Pre-checks the current language; an unknown code is treated as English and select_lang
        // becomes "en".
        if (select_lang.equals("en")) checkEng.setVisibility(View.VISIBLE);
        else if (select_lang.equals("pt")) checkPt.setVisibility(View.VISIBLE);
        else if (select_lang.equals("es")) checkSpain.setVisibility(View.VISIBLE);
        else if (select_lang.equals("ru")) checkRu.setVisibility(View.VISIBLE);
        else {
            select_lang = "en";
            checkEng.setVisibility(View.VISIBLE);
        }

        // Each language row shows only its own check mark and updates select_lang; nothing is
        // saved until Done is pressed.
        en.setOnClickListener(v -> {
            checkEng.setVisibility(View.VISIBLE);
            checkPt.setVisibility(View.INVISIBLE);
            checkSpain.setVisibility(View.INVISIBLE);
            checkRu.setVisibility(View.INVISIBLE);
            select_lang = "en";
        });
        pt.setOnClickListener(v -> {
            checkEng.setVisibility(View.INVISIBLE);
            checkPt.setVisibility(View.VISIBLE);
            checkSpain.setVisibility(View.INVISIBLE);
            checkRu.setVisibility(View.INVISIBLE);
            select_lang = "pt";
        });
        es.setOnClickListener(v -> {
            checkEng.setVisibility(View.INVISIBLE);
            checkPt.setVisibility(View.INVISIBLE);
            checkSpain.setVisibility(View.VISIBLE);
            checkRu.setVisibility(View.INVISIBLE);
            select_lang = "es";
        });
        ru.setOnClickListener(v -> {
            checkEng.setVisibility(View.INVISIBLE);
            checkPt.setVisibility(View.INVISIBLE);
            checkSpain.setVisibility(View.INVISIBLE);
            checkRu.setVisibility(View.VISIBLE);
            select_lang = "ru";
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dismissal fires the dismiss listener, which restores select_lang and the
                // arrow.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the pending code, closes the dialog, then recreates the activity so its
                // views reload in the new locale; the recreate is skipped if the activity is
                // finishing or destroyed.
                LocaleHelper.setLocale(requireActivity(), select_lang);
                dialog.dismiss();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.recreate();
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs for every way the dialog closes (close icon, Done, back, onPause), so an
                // unconfirmed choice is discarded and the arrow is reset.
                select_lang = PreferenceManager.getString("SelectedLanguage");
                languageArrow.setRotation(90);
            }
        });
        // Shows the dialog only if it is not already showing; any exception from show is logged,
        // not thrown.
        try {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception exception) {
            Log.e(TAG, "languageDialog:<---Exception--->" + exception.getMessage());
        }

    }
}
