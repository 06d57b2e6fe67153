/*
 * Shows a paywall that offers two subscription products, fills in their prices from the shared
 * billing helper, and starts a purchase when a card is tapped, while a looping video plays behind
 * them. Creation runs initializer and then clickListeners. initializer ends in
 * checkBillingClientForPrice, which either reads product details already cached, asks the helper
 * to fetch them behind a loader, or shows a retry dialog. The helper answers through
 * onDetailsFetchFinished or onIAPCheckEnd. Each waits one second on the main thread, hides the
 * loader, and then re-runs the price logic or closes the screen.
 */
package com.kd.rokuremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.material.card.MaterialCardView;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Registers as both billing callbacks: IAPCheckNew.queryPurchaseDetails(this) leads to
 * onDetailsFetchFinished, and IAPCheckNew.startIAPCheck(this) from the retry button leads to
 * onIAPCheckEnd.
 */
public class PurchaseScreen extends BaseActivity implements IAPCheckNew.IAPCheckCallback, IAPCheckNew.DetailsFetchCallback {

    private static final String TAG = "PurchaseScreen";
    ImageView close;
    MaterialCardView weekly, lifetime;
    TextView weeklyPrice, lifetimePrice, weeklyTxt, lifetimeTxt, privacy, terms;
    FirebaseAnalytics analytics;
    /**
     * Set to the current instance in initializer, so static code can reach the most recently
     * created screen.
     */
    public static PurchaseScreen purchaseScreen;
    IAPCheckNew.ProductInfo weeklyProductInfo, productInfo;
    VideoView topImg;
    Loader mLoader;

    /**
     * Records the last card tapped: 2 for the weekly card and 1 for the lifetime card. initializer
     * presets it to 2.
     */
    int purchaseType = 0;
    TextView trialPeriod;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_new);
        View decorView = getWindow().getDecorView();
        // Lets the layout draw behind the status bar so the video can fill the top of the screen.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        initializer();
        clickListeners();
    }

    public void initializer() {
        purchaseScreen = this;
        close = findViewById(R.id.closePS);
        weekly = findViewById(R.id.weekly_layout);
        lifetime = findViewById(R.id.lifetime_layout);
        weeklyPrice = findViewById(R.id.weekly_price);
        lifetimePrice = findViewById(R.id.lifetimePrice);
        weeklyTxt = findViewById(R.id.weeklyTxt);
        lifetimeTxt = findViewById(R.id.lifetimeTxt);
        privacy = findViewById(R.id.privacyTxt);
        terms = findViewById(R.id.termsTxt);
        topImg = findViewById(R.id.image_main);
        trialPeriod = findViewById(R.id.trialPeriodPurchase);
        // Stays hidden until handleTextViews finds non-empty trial days on the lifetime product.
        trialPeriod.setVisibility(View.GONE);

        // Must run before onIAPCheckEnd reads the "purchased" flag through PreferenceManager.
        PreferenceManager.init(this);
        analytics = FirebaseAnalytics.getInstance(this);
        purchaseType = 2;
        // Runs last, after every view is bound, because it may write prices into the price
        // TextViews right away.
        checkBillingClientForPrice();
    }

    public void clickListeners() {
        close.setOnClickListener(view ->
                finish()
        );
        weekly.setOnClickListener(view -> {
                    purchaseType = 2;
                    IAPCheckNew.handlePurchaseClickEvent(PurchaseScreen.this, true, "com.kd.rokuremote.weeklypro");
                }
        );

        lifetime.setOnClickListener(view -> {
                    purchaseType = 1;
                    IAPCheckNew.handlePurchaseClickEvent(PurchaseScreen.this, true, "com.kd.rokuremote.yearlypro");
                }
        );

        terms.setOnClickListener(view -> {
                    Intent intent = new Intent(PurchaseScreen.this, WebViewActivity.class);
                    intent.putExtra("url", "https://terms.example/terms-and-conditions");
                    startActivity(intent);
                }
        );

        privacy.setOnClickListener(view -> {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", "https://privacy.example/privacy-policy");
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the view, the delayed video start below would have nothing to play into, so the
        // method stops here.
        if (topImg == null) {
            Log.e("PurchaseScreen", "topImg is null! Make sure it's initialized before onResume");
            return;
        }
        try {
            // Waits 500 ms and then also queues onto the view itself, so playback starts behind
            // pending view work. The scale math in prepareAndPlayVideo reads the view's width and
            // height.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Uri videoUri=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.purchase_vid_new);
                    topImg.post(new Runnable() {
                        @Override
                        public void run() {
                            prepareAndPlayVideo(videoUri);
                        }
                    });
                }
            }, 500); // 500ms delay
        } catch (Exception e) {
            Log.e("PurchaseScreen", "onResume:<---Exception--->"+e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissBillingErrorDialog();
        dismissLoader(this);
    }

    private void prepareAndPlayVideo(Uri videoUri) {
        if (videoUri == null) {
            Log.e("PurchaseScreen", "prepareAndPlayVideo: URI is null");
            return;
        }
        Log.d("PurchaseScreen", "prepareAndPlayVideo: URI = " + videoUri);
        try {
            topImg.setVideoURI(videoUri);
            topImg.setOnPreparedListener(mp -> {
                // Compares the two aspect ratios so the video fills the view like a center crop.
                // For example, a 1080x1920 video (ratio 0.5625) in a 1080x2400 view (ratio 0.45)
                // gives a scale of 1.25, which stretches X by 1.25. If the ratios were reversed,
                // the scale would be 0.8 and Y would be stretched by 1.25 instead.
                float videoRatio = (float) mp.getVideoWidth() / mp.getVideoHeight();
                float screenRatio = (float) topImg.getWidth() / topImg.getHeight();
                float scale = videoRatio / screenRatio;

                if (scale >= 1f) {
                    topImg.setScaleX(scale);
                } else {
                    topImg.setScaleY(1f / scale);
                }
                try {
                    // Looping keeps the clip running for as long as the screen is open, with no
                    // completion handling needed.
                    mp.setLooping(true);
                    mp.start();
                } catch (Exception e) {
                    Log.e("PurchaseScreen", "MediaPlayerStart:<---Exception---> " + e.getMessage());
                }
            });
            topImg.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("PurchaseScreen", "MediaPlayer Error: what=" + what + ", extra=" + extra);
                    // Returning true marks the error as handled, so VideoView does not run its own
                    // error handling; the screen simply keeps the still frame.
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("PurchaseScreen", "prepareAndPlayVideo:<---Exception---> " + e.getMessage());
        }
    }

    /**
     * Chooses the price path. If the billing client is missing or not ready, the retry alert is
     * shown. On a first-time purchase, the details are fetched when online, or the alert is shown
     * when offline. Otherwise the cached product map is read directly.
     */
    public void checkBillingClientForPrice() {
        if (IAPCheckNew.billingClient != null && IAPCheckNew.billingClient.isReady()) {
            if (IAPCheckNew.isFirstTimePurchase) {
                if (isDeviceOnline()) {
                    startLoader(PurchaseScreen.this);
                    Log.d(TAG, "checkBillingClientForPrice:<---Price fetching started--->");
                    IAPCheckNew.queryPurchaseDetails(this);
                } else {
                    showAlert();
                }
            } else {
                handleTextViews();
            }
        } else {
            showAlert();
        }
    }

    /**
     * Fills both prices only when both products exist and both have non-empty prices; any gap
     * falls back to the retry alert. On success, isFirstTimePurchase is cleared so the next check
     * uses the cache instead of querying again.
     */
    private void handleTextViews() {
        if (IAPCheckNew.isInitPurchase) {
            productInfo = IAPCheckNew.productInfoMap.get("com.kd.rokuremote.yearlypro");
            weeklyProductInfo = IAPCheckNew.productInfoMap.get("com.kd.rokuremote.weeklypro");
            if (productInfo != null && weeklyProductInfo != null && productInfo.price != null && weeklyProductInfo.price != null && !productInfo.price.isEmpty() && !weeklyProductInfo.price.isEmpty()) {
                // Flipping this flag sends every later checkBillingClientForPrice call straight
                // here, skipping the loader and the network query.
                IAPCheckNew.isFirstTimePurchase = false;
                lifetimePrice.setText(productInfo.price);
                weeklyPrice.setText(weeklyProductInfo.price);
                if (productInfo.trialDays != null && !productInfo.trialDays.isEmpty()) {
                    trialPeriod.setVisibility(View.VISIBLE);
                } else {
                    trialPeriod.setVisibility(View.GONE);
                }
            } else {
                showAlert();
            }
        } else {
            // Only this branch checks the lifecycle itself; showAlert repeats the same check
            // anyway.
            if (!isFinishing() && !isDestroyed()) {
                showAlert();
            }
        }
    }

    /**
     * Can be called from billing callbacks on any thread, so the dialog work runs on the UI
     * thread. The lifecycle is checked again inside the runnable because the activity may finish
     * before it runs. Any alert already showing is dismissed first, so retries do not stack
     * dialogs.
     */
    public void showAlert() {
        if (!isFinishing() && !isDestroyed()) {
            runOnUiThread(() -> {
                try {
                    if (!PurchaseScreen.this.isFinishing() && !PurchaseScreen.this.isDestroyed()) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                            alertDialog = null;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(PurchaseScreen.this.getResources().getString(R.string.billing_failed));
                        builder.setMessage(PurchaseScreen.this.getResources().getString(R.string.billing_error_dialog_message1) + "\n\n" + PurchaseScreen.this.getResources().getString(R.string.billing_error_dialog_message2));
                        builder.setNegativeButton(PurchaseScreen.this.getResources().getString(R.string.cancel), (dialog, which) -> {
                            finish();
                        });
                        // Retry restarts the whole billing check with isFromSplash cleared, and
                        // the result arrives in onIAPCheckEnd. When offline, it re-shows this
                        // alert instead of calling billing.
                        builder.setPositiveButton(PurchaseScreen.this.getResources().getString(R.string.retry), (dialog, which) -> {
                            if (isDeviceOnline()) {
                                startLoader(PurchaseScreen.this);
                                IAPCheckNew.isFromSplash = false;
                                IAPCheckNew.startIAPCheck(this);
                                dialog.dismiss();
                            } else {
                                showAlert();
                            }
                        }).setCancelable(false);
                        alertDialog = builder.create();
                        if (!isFinishing() && !isDestroyed()) {
                            if (alertDialog != null && !alertDialog.isShowing()) {
                                alertDialog.show();
                            }
                        }
                    }
                } catch (WindowManager.BadTokenException e) {
                    // prevent crash
                    Log.e("PurchaseScreen", "Failed to show alert: " + e.getMessage());
                }
            });
        } else {
            Log.e("PurchaseScreen", "Activity is not valid. Cannot show dialog.");
        }
    }

    /**
     * Dismisses the error dialog only while the activity is neither finishing nor destroyed, and
     * clears the reference so showAlert starts fresh.
     */
    private void dismissBillingErrorDialog() {
        if (!isFinishing() && !isDestroyed()) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    }

    /**
     * Called when the retry's billing check ends. After a one-second wait, it hides the loader and
     * closes the screen if the stored "purchased" flag is set. Otherwise it runs the price check
     * again, which may fetch details or show the alert once more.
     */
    @Override
    public void onIAPCheckEnd() {
        Log.d(TAG, "onIAPCheckEnd: ");
        runOnUiThread(() -> new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoader(PurchaseScreen.this);
                if (PreferenceManager.getBoolean("purchased")) {
                    finish();
                } else {
                    Log.e(TAG, "run:<---Purchase IAPCheckEnd---> ");
                    checkBillingClientForPrice();
                }
            }
        }, 1000));
    }

    /**
     * Called when the details query started in checkBillingClientForPrice ends. After a one-second
     * wait on the main thread, it hides the loader and renders the prices or the alert from the
     * updated product map.
     */
    @Override
    public void onDetailsFetchFinished() {
        Log.d(TAG, "onDetailsFetchFinished: ");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "run:<---Purchase onDetailsFetchFinished--->");
                        dismissLoader(PurchaseScreen.this);
                        handleTextViews();
                    }
                });
            }
        }, 1000);
    }

    /**
     * Reports true only when an active network exists and says it is connected. No active network,
     * or any exception while asking, yields false.
     */
    private boolean isDeviceOnline() {
        boolean retVal = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr.getActiveNetworkInfo() != null) {
                Log.d(TAG, "isDeviceOnline:<--- Network Type --> " + connMgr.getActiveNetworkInfo().getType());
                retVal = connMgr.getActiveNetworkInfo().isConnected();
                return retVal;
            }
        } catch (Exception e) {
            Log.e(TAG, "isDeviceOnline:<---Exception---> " + e.getMessage());
        }
        return false;
    }

    /**
     * Replaces a loader that is already showing instead of stacking a second one. The loader
     * cannot be cancelled and has a transparent window background, so only dismissLoader removes
     * it.
     */
    private void startLoader(Activity activity) {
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
        // Checks both the passed activity and this one, so a loader is never dismissed on a
        // finishing or destroyed window.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && !isFinishing() && !isDestroyed()) {
            if (mLoader != null && mLoader.isShowing()) {
                mLoader.dismiss();
                mLoader = null;
            }
        }
    }
}
