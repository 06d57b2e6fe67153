/*
 * Shows a discounted lifetime offer: it puts the offer price from the billing helper's product
 * details next to a struck-through price ten times higher, runs a countdown of the remaining offer
 * time, and starts the purchase of the offer product from the button. Price loading runs through
 * checkBillingClientForPrice, which renders cached details, queries them behind a loader, or opens
 * a retry dialog. Both billing callbacks come back into that path after a one-second delay. The
 * loader and the error dialog are each held in one field, and a new one replaces the old reference
 * after dismissing it if it is showing.
 */
package com.kd.rokuremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SurprisePurchaseActivity extends BaseActivity implements IAPCheckNew.IAPCheckCallback, IAPCheckNew.DetailsFetchCallback {

    /**
     * Assigned only in onCreate, to the instance being created.
     */
    public static SurprisePurchaseActivity surprisePurchaseActivity;
    private ImageView closeSurprisePurchaseScreen;
    /**
     * discountedProductInfo holds the offer product's details once handleTextViews reads them from
     * IAPCheckNew.productInfoMap.
     */
    IAPCheckNew.ProductInfo productInfo, discountedProductInfo;
    private TextView discountPercentage, lifetimeOLDPricePurchase, lifetimeOfferPricePurchase, tvPurchaseBtn;
    LinearLayout timerLayout;
    private TextView timerMinutes, timerSeconds, expireTV;
    Loader mLoader;
    private AlertDialog billingErrorDialog;
    String TAG = "SurprisePurchaseTAG";
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surprise_purchase);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        PreferenceManager.init(this);

        // The background timer in AppLifecycleTracker is started only the first time this screen
        // opens, as recorded by the stored flag.
        if (!PreferenceManager.getBoolean("isSurpriseShown")) {
            PreferenceManager.putBoolean("isSurpriseShown", true);
            AppLifecycleTracker.startBackgroundTimer();
        }

        closeSurprisePurchaseScreen = findViewById(R.id.closeSurprisePurchaseScreen);
        discountPercentage = findViewById(R.id.discountPercentagePurchase);
        lifetimeOLDPricePurchase = findViewById(R.id.lifetimeOLDPricePurchase);
        lifetimeOfferPricePurchase = findViewById(R.id.lifetimeOfferPricePurchase);
        tvPurchaseBtn = findViewById(R.id.tv_continue);
        timerLayout = findViewById(R.id.timerParentPurchase);
        timerMinutes = findViewById(R.id.timerMinutesPurchase);
        timerSeconds = findViewById(R.id.timerSecondsPurchase);
        expireTV = findViewById(R.id.expireTV);

        surprisePurchaseActivity = this;

        clickEvents();
        // Price loading starts here, while the countdown starts in onResume, which runs after
        // onCreate.
        checkBillingClientForPrice();

    }

    private void clickEvents() {
        closeSurprisePurchaseScreen.setOnClickListener(view -> finish());

        // Buys the lifetime offer product, the same id whose price handleTextViews displays.
        tvPurchaseBtn.setOnClickListener(view -> IAPCheckNew.handlePurchaseClickEvent(this, true, "com.kd.rokuremote.lifetimeofferpro"));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A new countdown is built on each resume from TimerManager's freshly computed remaining
        // time, instead of continuing the one cancelled in onPause.
        handleOfferTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops ticks from updating views while paused; handleOfferTimer creates a fresh timer on
        // the next resume.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both helpers act only while the activity is neither finishing nor destroyed.
        dismissBillingErrorDialog();
        dismissLoader(this);
    }

    // ----------------------------------- Handle Timer ---------------------------------------------------------

    private void handleOfferTimer() {
        TimerManager instance = TimerManager.getInstance(this);
        long remainingTime = instance.getRemainingTime();

        // Zero or negative means the offer window has passed, so the timer and its label are
        // hidden instead of counting down.
        if (remainingTime > 0) {
            startCountdown(remainingTime);
        } else {
            timerLayout.setVisibility(View.GONE);
            expireTV.setVisibility(View.GONE);
        }
    }

    private void startCountdown(long remainingTime) {

        // Ticks once a second for the remaining time, and onFinish hides the same views as an
        // expired offer does.
        countDownTimer = new CountDownTimer(remainingTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Both parts wrap at 60. For example, 754000 ms is 754 s, giving 754 / 60 = 12
                // minutes and 754 % 60 = 34 seconds, shown as "12" and "34".
                long minutes = (millisUntilFinished / (1000 * 60)) % 60;
                long seconds = (millisUntilFinished / 1000) % 60;

                timerMinutes.setText(String.format("%02d", minutes));
                timerSeconds.setText(String.format("%02d", seconds));
            }

            @Override
            public void onFinish() {
                timerLayout.setVisibility(View.GONE);
                expireTV.setVisibility(View.GONE);
            }
        }.start();
    }


    //------------------------------------ Billing Fetch Product Details -------------------------------------------------------

    public void checkBillingClientForPrice() {

        // Without a ready billing client no price can be shown, so the retry dialog opens. Details
        // are queried only while isFirstTimePurchase is set; handleTextViews clears that flag
        // after a valid price, so later calls render from the cached map.
        if (IAPCheckNew.billingClient != null && IAPCheckNew.billingClient.isReady()) {

            if (IAPCheckNew.isFirstTimePurchase) {
                if (isDeviceOnline()) {
                    // The loader stays up until onDetailsFetchFinished dismisses it.
                    startLoader(this);
                    Log.d(TAG, "checkBillingClientForPrice:<---Price fetching started--->");
                    IAPCheckNew.queryPurchaseDetails(this);
                } else showAlert();
            } else handleTextViews();
        } else showAlert();

    }

    private void handleTextViews() {
        // isInitPurchase gates use of productInfoMap. When it is unset, the dialog opens only if
        // the activity is still alive.
        if (IAPCheckNew.isInitPurchase) {
            discountedProductInfo = IAPCheckNew.productInfoMap.get("com.kd.rokuremote.lifetimeofferpro");

            // A missing product or an empty price string is treated as a billing failure.
            if (discountedProductInfo != null && discountedProductInfo.price != null && !discountedProductInfo.price.isEmpty()) {
                IAPCheckNew.isFirstTimePurchase = false;

                lifetimeOfferPricePurchase.setText(discountedProductInfo.price + getString(R.string.only));

                // The old price is derived rather than fetched. For example, an offer of 1990000
                // micros becomes 19900000 micros, then 19.9 after dividing by 1000000.
                long oldPriceInMicros = calculateOriginalPrice(discountedProductInfo.priceInMicros);
                double oldPrice = (double) oldPriceInMicros / 1000000.0;

                String oldPriceWithCurrencySymbol;
                int digitIndex;
                try {
                    // Everything before the first digit is taken as the currency symbol, so
                    // "$1.99" yields "$" and an old price of "$19.90". A price with no digit is
                    // used whole as the prefix.
                    digitIndex = -1;
                    for (int i = 0; i < discountedProductInfo.price.length(); i++) {
                        if (Character.isDigit(discountedProductInfo.price.charAt(i))) {
                            digitIndex = i;
                            break;
                        }
                    }

                    if (digitIndex != -1) { //currency symbol is present
                        String currencySymbol = discountedProductInfo.price.substring(0, digitIndex);
                        oldPriceWithCurrencySymbol = currencySymbol;
                    } else oldPriceWithCurrencySymbol = discountedProductInfo.price;

                    // %.2f uses the default locale, so the decimal separator follows the device
                    // settings.
                    oldPriceWithCurrencySymbol += String.format("%.2f", oldPrice);
                } catch (Exception e) {
                    // The fallback takes only the first character of the price as the symbol.
                    String currencySymbol = discountedProductInfo.price.charAt(0) + "";
                    oldPriceWithCurrencySymbol = currencySymbol;
                    oldPriceWithCurrencySymbol += String.format("%.2f", oldPrice);
                }

                SpannableString sp = new SpannableString(oldPriceWithCurrencySymbol);
                // The strikethrough covers the whole string, symbol included.
                sp.setSpan(new StrikethroughSpan(), 0, oldPriceWithCurrencySymbol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                lifetimeOLDPricePurchase.setText(sp);
            } else {
                showAlert();
            }
        } else if (!isFinishing() && !isDestroyed())
            showAlert();
    }

    public void showAlert() {
        // Posted to the UI thread so callers on any thread can use it; nothing is shown if the
        // activity is finishing or destroyed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!SurprisePurchaseActivity.this.isFinishing() && !SurprisePurchaseActivity.this.isDestroyed()) {
                    // A dialog that is already visible is dismissed first, so at most one is on
                    // screen.
                    if (SurprisePurchaseActivity.this.billingErrorDialog != null && SurprisePurchaseActivity.this.billingErrorDialog.isShowing()) {
                        SurprisePurchaseActivity.this.billingErrorDialog.dismiss();
                        SurprisePurchaseActivity.this.billingErrorDialog = null;
                    }

                    // The dialog is not cancelable, so the user must choose. Cancel closes the
                    // screen. Retry restarts the billing check with a loader when online, and
                    // otherwise reopens this dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SurprisePurchaseActivity.this).setTitle(SurprisePurchaseActivity.this.getResources().getString(R.string.billing_failed)).setMessage(SurprisePurchaseActivity.this.getResources().getString(R.string.billing_error_dialog_message1) + "\n\n" + SurprisePurchaseActivity.this.getResources().getString(R.string.billing_error_dialog_message2)).setNegativeButton(SurprisePurchaseActivity.this.getResources().getString(R.string.cancel), (dialogInterface, i) -> SurprisePurchaseActivity.this.finish()).setPositiveButton(SurprisePurchaseActivity.this.getResources().getString(R.string.retry), (dialogInterface, i) -> {
                        if (SurprisePurchaseActivity.this.isDeviceOnline()) {
                            SurprisePurchaseActivity.this.startLoader(SurprisePurchaseActivity.this);
                            IAPCheckNew.isFromSplash = false;
                            IAPCheckNew.startIAPCheck(SurprisePurchaseActivity.this);
                            dialogInterface.dismiss();
                        } else {
                            SurprisePurchaseActivity.this.showAlert();
                        }
                    }).setCancelable(false);

                    // Any exception from creating or showing the dialog is only logged.
                    try {
                        SurprisePurchaseActivity.this.billingErrorDialog = builder.create();
                        if (!SurprisePurchaseActivity.this.billingErrorDialog.isShowing()) {
                            SurprisePurchaseActivity.this.billingErrorDialog.show();
                        }
                    } catch (Exception e) {
                        Log.e(SurprisePurchaseActivity.this.TAG, "run:<---Billing Error dialog Exception---> " + e.getMessage());
                    }
                }
            }
        });
    }

    private void dismissBillingErrorDialog() {
        if (!isFinishing() && !isDestroyed()) {
            if (billingErrorDialog != null && billingErrorDialog.isShowing()) {
                billingErrorDialog.dismiss();
                billingErrorDialog = null;
            }
        }
    }

    //    ---------------------------------Billing callbacks------------------------------------------------

    @Override
    public void onIAPCheckEnd() {
        Log.d(TAG, "onIAPCheckEnd: ");
        runOnUiThread(() -> {
            // Waits one second on the main looper, then dismisses the loader. It finishes if the
            // stored purchased flag is set, and otherwise goes through the price path again.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoader(SurprisePurchaseActivity.this);
                    if (PreferenceManager.getBoolean("purchased")) {
                        finish();
                    } else {
                        Log.e(TAG, "run:<---Purchase IAPCheckEnd---> ");
                        checkBillingClientForPrice();
                    }
                }
            }, 1000);
        });
    }

    @Override
    public void onDetailsFetchFinished() {
        Log.d(TAG, "onDetailsFetchFinished: ");

        // After one second, hides the loader and renders the fetched details. The delayed runnable
        // already runs on the main looper, so runOnUiThread executes it at once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run:<---Purchase onDetailsFetchFinished--->");
                        dismissLoader(SurprisePurchaseActivity.this);
                        handleTextViews();
                    }
                });
            }
        }, 1000);
    }

    //------------------------------------ Loader -------------------------------------------------------

    private boolean isDeviceOnline() {
        // Returns false when there is no active network or the lookup throws.
        boolean result = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager.getActiveNetworkInfo() != null) {
                Log.d(TAG, "isDeviceOnline:<--- Network Type --> " + connectivityManager.getActiveNetworkInfo().getType());
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                result = netInfo.isConnected();
            }
        } catch (Exception e) {
            Log.e(TAG, "isDeviceOnline:<---Exception---> " + e.getMessage());
        }
        return result;
    }

    private void startLoader(Activity activity) {
        // A showing loader is dismissed before a new non-cancelable one with a transparent window
        // background is shown.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
                mLoader = null;
            }

            mLoader = new Loader(activity);
            mLoader.setCancelable(false);
            mLoader.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (mLoader != null && !mLoader.isShowing()) {
                mLoader.show();
            }
        }
    }

    private void dismissLoader(Activity activity) {
        // Checks both the given activity and this one, then clears the field so the next
        // startLoader builds a new loader.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && !isFinishing() && !isDestroyed()) {
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
                mLoader = null;
            }
        }
    }

    public long calculateOriginalPrice(long priceInMicros) {
        // Returns ten times the offer price in micros; for example, 990000 becomes 9900000.
        return 10 * priceInMicros;
    }

}
