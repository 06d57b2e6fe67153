/*
 * Checks Google Play Billing at startup for an owned product, loads product prices, and starts
 * purchase flows, all through static state that every screen shares. startIAPCheck clears the
 * "purchased" preference, may start ad consent, and connects a BillingClient. A successful
 * connection queries one-time purchases and then subscriptions, and sets iapFinished at the end.
 * dismissLoader notifies the starting activity only when both iapFinished and consentGetFinished
 * are true. queryPurchaseDetails fills productInfoMap for the in-app list and then the
 * subscription list, and handlePurchaseClickEvent reads that map, so details must be loaded before
 * a purchase can start.
 */
package com.kd.rokuremote;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.ump.FormError;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class IAPCheckNew {

    public static final String TAG = "IAPCheckNewTAG";
    static FirebaseAnalytics analytics;
    static BillingClient billingClient;
    public static boolean isFirstTimePurchase = true;
    /**
     * Set by handlePurchaseClickEvent. Purchase results use it to decide whether to log purchase
     * events and close PurchaseScreen or SurprisePurchaseActivity.
     */
    static boolean isFromPurchaseScreen;

    /**
     * isFromSplash decides whether startIAPCheck also gathers ad consent before connecting to
     * billing.
     */
    public static boolean isSplashComplete, isFromSplash;
    /**
     * Cast from the activity passed to startIAPCheck, so that activity must implement
     * IAPCheckCallback or the cast throws ClassCastException.
     */
    public static IAPCheckNew.IAPCheckCallback iapCheckCallback;
    /**
     * Cast from the activity passed to queryPurchaseDetails, which must implement
     * DetailsFetchCallback.
     */
    public static IAPCheckNew.DetailsFetchCallback detailsFetchCallback;

    /**
     * Set true wherever the purchase check ends: offline, disconnect, failed setup, or after the
     * subscription query. dismissLoader sets it back to false once it has fired the callback.
     */
    public static boolean iapFinished;
    /**
     * False while the one-time purchase query runs and true once the subscription query is
     * started, so the next response ends the chain.
     */
    public static boolean subChecked;
    /**
     * Same two-phase switch for product details: false during in-app lookups, true once
     * subscription lookups begin.
     */
    public static boolean subDetailsFetched;
    /**
     * Becomes true only after both detail phases finish. While it is false,
     * handlePurchaseClickEvent builds a new billing client.
     */
    public static boolean isInitPurchase;
    /**
     * Keyed by product id and written by detail responses; a later response for the same id
     * replaces the entry.
     */
    public static Map<String, IAPCheckNew.ProductInfo> productInfoMap = new HashMap<>();
    /**
     * Set by the consent callback or the offline path, and checked together with iapFinished in
     * dismissLoader.
     */
    public static boolean consentGetFinished = false;

    /**
     * Filled by startIAPCheck. Ids outside these lists never mark the user as purchased, and their
     * order sets the order of detail requests.
     */
    public static ArrayList<String> inAppProductIds = new ArrayList<>();
    public static ArrayList<String> subsProductIds = new ArrayList<>();

    /**
     * Entry point for the startup check; the activity must implement IAPCheckCallback because
     * dismissLoader later calls it.
     */
    public static void startIAPCheck(Activity activity) {

        PreferenceManager.init(activity);
        FirebaseConstants.initAnalytics(activity);

        iapCheckCallback = (IAPCheckNew.IAPCheckCallback) activity;

        inAppProductIds.add("com.kd.rokuremote.removeads");
        inAppProductIds.add("com.kd.rokuremote.lifetime");
        inAppProductIds.add("com.kd.rokuremote.lifetimeofferpro");
        inAppProductIds.add("com.kd.rokuremote.lifetimeoffer");

        subsProductIds.add("com.kd.rokuremote.weekly");
        subsProductIds.add("com.kd.rokuremote.weeklypro");
        subsProductIds.add("com.kd.rokuremote.weeklynew");
        subsProductIds.add("com.kd.rokuremote.yearlypro");
        subsProductIds.add("com.kd.rokuremote.yearlynew");

        // Clears the flag first so that a product no longer owned stops counting; the purchase
        // queries set it back to true if an owned product is found.
        PreferenceManager.putBoolean("purchased", false);
        if (isDeviceOnline(activity)) {
            if (isFromSplash) {
                manageConsent(activity);
            }
            // Billing starts at once and does not wait for consent; dismissLoader waits for both
            // to finish.
            initPurchase(activity);
        } else {
            // Offline: both completion flags are set so dismissLoader fires immediately, and
            // "purchased" stays false from the line above.
            FirebaseConstants.logIAPCheckEvents(activity, "no_internet", "Not Connected");
            iapFinished = true;
            consentGetFinished = true;
            dismissLoader();
        }
    }

    /**
     * Asks AdsConsentManager to gather consent. When it completes, it starts ads if they are
     * allowed, marks consent finished and tries dismissLoader. A form error is only logged and
     * still counts as finished.
     */
    public static void manageConsent(Activity context) {

        AdsConsentManager googleMobileAdsConsentInstance = AdsConsentManager.getInstance(context);
        googleMobileAdsConsentInstance.checkConsent(context,
                new AdsConsentManager.OnConsentGatheringCompleteListener() {
                    @Override
                    public void consentGatheringComplete(FormError error) {
                        Log.i(TAG, "handleConsentAndAdMob:<---Consent checking Init---> ");
                        if (error != null) {
                            Log.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
                        }
                        if (googleMobileAdsConsentInstance.canRequestAds()) {
                            initAdmob(context);
                        }
                        consentGetFinished = true;
                        dismissLoader();
                    }
                });

        // Lets ads start at once when consent already permits it, without waiting for the
        // gathering callback.
        if (googleMobileAdsConsentInstance.canRequestAds()) {
            initAdmob(context);
        }
    }

    public static void initAdmob(Activity activity) {

        AdManager.getInstance(activity).initializeMobileAdsSdk(activity);

    }

    /**
     * Returns true only when an active network exists and reports connected; any exception yields
     * false. It also records Splash.isWIFI and Splash.isMobileData, which later pick the analytics
     * connection label. With no active network those two flags are left as they were.
     */
    public static boolean isDeviceOnline(Context context) {

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getActiveNetworkInfo() != null) {
                Log.d(TAG, "isDeviceOnlineInSplash: <-- Network Type --> " + connectivityManager.getActiveNetworkInfo().getType());
                Splash.isWIFI = connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
                Splash.isMobileData = connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE;
                return connectivityManager.getActiveNetworkInfo().isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a new BillingClient that replaces the static one and connects it. Results of launched
     * purchase flows arrive at the listener below.
     */
    public static void initPurchase(Activity context) {

        PreferenceManager.init(context);

        PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

                // Each returned purchase goes to handlePurchase, which acknowledges it;
                // "purchased" is set only after acknowledgement succeeds.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    Log.e(TAG, "purchaseUpdateListener-- purchases-- " + purchases);
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase, context);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Log.e(TAG, "purchaseUpdateListener-- USER_CANCELED-- ");
                    if (isFromPurchaseScreen) {
                        FirebaseConstants.logPurchaseInitEvent(context, "purchase_failed");
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    Log.e(TAG, "purchaseUpdateListener-- ITEM_ALREADY_OWNED-- ");
                    PreferenceManager.putBoolean("purchased", true);
                    if (isFromPurchaseScreen) {
                        if (PurchaseScreen.purchaseScreen != null && !PurchaseScreen.purchaseScreen.isFinishing() && !PurchaseScreen.purchaseScreen.isDestroyed()) {
                            PurchaseScreen.purchaseScreen.finish();
                        }
                        if (SurprisePurchaseActivity.surprisePurchaseActivity != null && !SurprisePurchaseActivity.surprisePurchaseActivity.isFinishing() && !SurprisePurchaseActivity.surprisePurchaseActivity.isDestroyed()) {
                            SurprisePurchaseActivity.surprisePurchaseActivity.finish();
                        }
                    }
                } else {
                    Log.e(TAG, "purchaseUpdateListener-- OTHER-- " + billingResult.getResponseCode());
                    if (isFromPurchaseScreen) {
                        FirebaseConstants.logPurchaseInitEvent(context, "purchase_failed");
                    }
                }
            }
        };

        // The billing library needs pending-purchase support for one-time products turned on
        // before the client can be built.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

        billingClient = BillingClient.newBuilder(context).enablePendingPurchases(pendingPurchasesParams).setListener(purchaseUpdateListener).build();

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                // The connection dropped: logs a failure with the current connection label and
                // ends the check, so the loader is not left waiting.
                Log.e(TAG, "onBillingServiceDisconnected:" + "Billing Service Disconnected");

                String connectionType;

                if (Splash.isWIFI) {
                    connectionType = "Wi-Fi";
                } else if (Splash.isMobileData) {
                    connectionType = "Mobile Data";
                } else {
                    connectionType = "Not Connected";
                }

                FirebaseConstants.logIAPCheckEvents(context, "fail", connectionType);
                FirebaseConstants.logWSIAPCheckFailedPurchasedEvents(context, connectionType);

                iapFinished = true;
                dismissLoader();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e(TAG, "onBillingSetupFinished:" + "Billing Setup Success");
                // Only an OK setup starts the purchase queries. Any other code ends the check with
                // "purchased" still false.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isAlreadyPurchaseQuery(context);
                } else {
                    iapFinished = true;
                    dismissLoader();
                }
            }
        });
    }

    /**
     * Resets subChecked so that queryPurchases runs the in-app query first and then the
     * subscription query. When the client is not ready the call does nothing.
     */
    public static void isAlreadyPurchaseQuery(Activity activity) {

        if (billingClient.isReady()) {
            subChecked = false;
            queryPurchases(BillingClient.ProductType.INAPP, activity);
        }

    }

    /**
     * Runs twice in a chain. The in-app response (subChecked false) sets subChecked and queries
     * SUBS; the SUBS response (subChecked true) sets iapFinished and calls dismissLoader. The
     * chain moves on even when a response is not OK.
     */
    private static void queryPurchases(final String productType, Activity context) {

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        Log.d(TAG, "onQueryPurchasesResponse: <---Query Purchase Result---> " + purchases);
                        // Every returned purchase is passed to handlePurchase for acknowledgement.
                        // Only a PURCHASED one whose first product id is in the matching list sets
                        // the flag now and logs a purchased event.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchases.isEmpty()) {
                            for (Purchase purchase : purchases) {
                                handlePurchase(purchase, context);

                                if (productType.equals(BillingClient.ProductType.INAPP) && inAppProductIds.contains(purchase.getProducts().get(0)) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    PreferenceManager.putBoolean("purchased", true);

                                    // Logged once for each matching purchase, so two owned
                                    // products log two purchased events.
                                    logQueryPurchasedEvent(true, context);

                                    Log.d(TAG, "onQueryPurchasesResponse: <---Query Purchase Result---> One-Time Purchased");
                                } else if (productType.equals(BillingClient.ProductType.SUBS) && subsProductIds.contains(purchase.getProducts().get(0)) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    PreferenceManager.putBoolean("purchased", true);

                                    logQueryPurchasedEvent(true, context);

                                    Log.d(TAG, "onQueryPurchasesResponse: <---Query Purchase Result---> Subscribed");
                                }
                            }
                        }
                        if (!subChecked) {
                            subChecked = true;
                            queryPurchases(BillingClient.ProductType.SUBS, context);
                        } else {

                            iapFinished = true;

                            // Reached only after both queries. If neither marked the user as
                            // purchased, the flag is written false again and a not-purchased event
                            // is logged.
                            if (!PreferenceManager.getBoolean("purchased")) {
                                PreferenceManager.putBoolean("purchased", false);

                                logQueryPurchasedEvent(false, context);

                                Log.d(TAG, "onQueryPurchasesResponse: <---Query Purchase Result---> Not purchased");
                            }

                            dismissLoader();
                        }
                    }
                });
    }

    /**
     * Chooses a connection label with Wi-Fi ahead of mobile data, then logs the purchased or
     * not-purchased event pair with that label.
     */
    public static void logQueryPurchasedEvent(boolean isPurchased, Activity activity) {

        String connectionType;

        if (Splash.isWIFI) {
            connectionType = "Wi-Fi";
        } else if (Splash.isMobileData) {
            connectionType = "Mobile Data";
        } else {
            connectionType = "Not Connected";
        }

        if (isPurchased) {
            FirebaseConstants.logWSIAPCheckPurchasedEvents(activity, connectionType);
            FirebaseConstants.logIAPCheckEvents(activity, "purchased", connectionType);
        } else {
            FirebaseConstants.logWSIAPCheckNotPurchasedEvents(activity, connectionType);
            FirebaseConstants.logIAPCheckEvents(activity, "not_purchased", connectionType);
        }
    }

    /**
     * Needs the billingClient created by initPurchase. It resets subDetailsFetched so details load
     * for in-app ids first and then for subscription ids.
     */
    public static void queryPurchaseDetails(Activity activity) {
        detailsFetchCallback = (IAPCheckNew.DetailsFetchCallback) activity;
        subDetailsFetched = false;
        queryProductDetails(inAppProductIds, BillingClient.ProductType.INAPP);
    }

    /**
     * Sends one async request per product id. An empty list goes straight to the next phase: the
     * subscription list, or finishing if that phase has already started.
     */
    private static void queryProductDetails(ArrayList<String> productIds, final String productType) {

        if (productIds.isEmpty()) {
            if (!subDetailsFetched) {
                subDetailsFetched = true;
                queryProductDetails(subsProductIds, BillingClient.ProductType.SUBS);
            } else {
                onProductDetailsQueryFinished();
            }
            return;
        }

        for (int i = 0; i < productIds.size(); i++) {

            ImmutableList.Builder<QueryProductDetailsParams.Product> productList = ImmutableList.builder();

            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productIds.get(i))
                            .setProductType(productType)
                            .build());

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList.build())
                    .build();

            // Captured so that a response can tell whether it belongs to the request with the last
            // index.
            final int index = i;
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                        for (ProductDetails productDetails : productDetailsList) {
                            IAPCheckNew.ProductInfo productInfo = new IAPCheckNew.ProductInfo(productDetails);
                            if (productType.equals(BillingClient.ProductType.INAPP)) {
                                // requireNonNull throws if an id in the in-app list returns no
                                // one-time offer details.
                                productInfo.price = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice();
                                productInfo.priceInMicros = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getPriceAmountMicros();
                            } else if (productType.equals(BillingClient.ProductType.SUBS)) {
                                processSubscriptionDetails(productDetails, productInfo);
                            }
                            productInfoMap.put(productDetails.getProductId(), productInfo);
                        }
                    }
                    Log.d(TAG, "onProductDetailsResponse: <---All Details fetched for: " + productType + " --->");
                    // The response to the last-indexed request moves on, whatever its response
                    // code. With 4 in-app ids, the response for index 3 starts the subscription
                    // requests; with 5 subscription ids, the response for index 4 calls
                    // onProductDetailsQueryFinished.
                    if (index == productIds.size() - 1) {
                        if (!subDetailsFetched) {
                            subDetailsFetched = true;
                            queryProductDetails(subsProductIds, BillingClient.ProductType.SUBS);
                        } else {
                            onProductDetailsQueryFinished();
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads only the first offer and its first pricing phase. If there are no offers or no phases,
     * price, period and trialDays all stay null.
     */
    private static void processSubscriptionDetails(ProductDetails productDetails, IAPCheckNew.ProductInfo productInfo) {
        if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
            List<ProductDetails.PricingPhase> pricingPhases = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();

            if (!pricingPhases.isEmpty()) {
                ProductDetails.PricingPhase firstPhase = pricingPhases.get(0);
                String billingPeriod = firstPhase.getBillingPeriod();
                int billingCycleCount = firstPhase.getBillingCycleCount();
                int recurrenceMode = firstPhase.getRecurrenceMode();

                // A single-cycle phase with recurrence mode 2 (FINITE_RECURRING in the billing
                // library) is treated as a trial. For phases [P1W free, P1M paid], trialDays is
                // "7", and price and period come from the second phase, so period is "1".
                if (billingCycleCount == 1 && recurrenceMode == 2) {
                    productInfo.trialDays = parsePeriodToDays(billingPeriod);
                    // If the trial is the only phase, price and period stay null while trialDays
                    // is set.
                    if (pricingPhases.size() > 1) {
                        ProductDetails.PricingPhase secondPhase = pricingPhases.get(1);
                        productInfo.price = secondPhase.getFormattedPrice();
                        productInfo.period = parseBillingPeriod(secondPhase.getBillingPeriod());
                    }
                } else {
                    // No trial: the first phase supplies the price and the period, and trialDays
                    // stays null.
                    productInfo.price = firstPhase.getFormattedPrice();
                    productInfo.period = parseBillingPeriod(billingPeriod);
                }
            }
        }
    }

    /**
     * Parses an ISO-8601 period with java.time on API 26 and up and with the ThreeTen backport
     * below that. Only the day part is returned, so "P1W" gives "7" and "P1M" gives "0".
     */
    private static String parsePeriodToDays(String period) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? String.valueOf(Period.parse(period).getDays())
                : String.valueOf(org.threeten.bp.Period.parse(period).getDays());
    }

    /**
     * Returns only the month part: "P6M" gives "6", while "P1W" gives "0" because weeks parse as
     * days.
     */
    private static String parseBillingPeriod(String period) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? String.valueOf(Period.parse(period).getMonths())
                : String.valueOf(org.threeten.bp.Period.parse(period).getMonths());
    }

    /**
     * Marks details as loaded, which stops handlePurchaseClickEvent from rebuilding the client,
     * and notifies the activity given to queryPurchaseDetails.
     */
    private static void onProductDetailsQueryFinished() {
        isInitPurchase = true;
        detailsFetchCallback.onDetailsFetchFinished();
    }

    /**
     * Acknowledges only purchases that are PURCHASED and not yet acknowledged; pending purchases
     * are left alone. Only a successful acknowledgement sets "purchased" and, for flows started
     * from a purchase screen, logs success and closes those screens.
     */
    private static void handlePurchase(Purchase purchase, Activity context) {

        FirebaseConstants.initAnalytics(context);

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e("IAPCheckNewTAG", "onAcknowledgePurchaseResponse-- Success-- ");
                    PreferenceManager.putBoolean("purchased", true);

                    if (isFromPurchaseScreen) {
                        FirebaseConstants.logPurchaseInitEvent(context, "purchase_success");
                    }

                    if (isFromPurchaseScreen) {
                        if (PurchaseScreen.purchaseScreen != null && !PurchaseScreen.purchaseScreen.isFinishing() && !PurchaseScreen.purchaseScreen.isDestroyed()) {
                            PurchaseScreen.purchaseScreen.finish();
                        }
                        if (SurprisePurchaseActivity.surprisePurchaseActivity != null && !SurprisePurchaseActivity.surprisePurchaseActivity.isFinishing() && !SurprisePurchaseActivity.surprisePurchaseActivity.isDestroyed()) {
                            SurprisePurchaseActivity.surprisePurchaseActivity.finish();
                        }
                    }
                }
                Log.d("IAPCheckNewTAG", "onAcknowledgePurchaseResponse-- code-- " + billingResult.getResponseCode());
            }
        };

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Handle valid purchase
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
            }
        }
    }

    /**
     * Records where the click came from for the purchase listener, then launches a flow only if
     * productInfoMap already holds details for productId. Otherwise it shows a toast.
     */
    public static void handlePurchaseClickEvent(Activity activity, boolean isFromPurchaseScreen, String productId) {

        IAPCheckNew.isFromPurchaseScreen = isFromPurchaseScreen;

        if (isDeviceOnline(activity)) {

            if (!isInitPurchase) {
                initPurchase(activity);
            }

            Log.d(TAG, "handlePurchaseClickEvent: <--- Product ID ---> " + productId);

            // Looked up whether or not a new client was just built, so the map must already hold
            // the product from an earlier details fetch.
            IAPCheckNew.ProductInfo productInfo = productInfoMap.get(productId);

            if (productInfo != null && productInfo.productDetails != null) {

                String productType = getProductType(productId);

                if (productType == null) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.product_not_found), Toast.LENGTH_SHORT).show();
                    return;
                }

                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = null;

                if (productType.equals(BillingClient.ProductType.INAPP)) {
                    productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productInfo.productDetails)
                            .build());
                } else if (productType.equals(BillingClient.ProductType.SUBS)) {
                    // Subscriptions also need an offer token; the first offer's token is used.
                    productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productInfo.productDetails)
                            .setOfferToken(getOfferTokenForSubscription(productInfo.productDetails))
                            .build());
                }

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // The result comes back through purchaseUpdateListener on this billingClient, not
                // as a return value.
                billingClient.launchBillingFlow(activity, billingFlowParams);
            } else {
                // Product details not found, show a message to user
                Toast.makeText(activity, activity.getResources().getString(R.string.product_not_found), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.connect_to_internet), Toast.LENGTH_SHORT).show();
        }
    }

    private static String getOfferTokenForSubscription(ProductDetails productDetails) {
        // The first offer token is used
        if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
            return productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
        }
        // Returns an empty string when the product has no subscription offers.
        return "";
    }

    /**
     * Infers the type from fields that processSubscriptionDetails fills. A product with neither
     * trialDays nor period is treated as INAPP, so a subscription whose offers or phases were
     * empty is also reported as INAPP. Returns null only when the id is not in the map.
     */
    public static String getProductType(String productId) {

        IAPCheckNew.ProductInfo productInfo = productInfoMap.get(productId);

        if (productInfo != null) {

            if (productInfo.trialDays == null && productInfo.period == null) {
                return BillingClient.ProductType.INAPP;
            }

            return BillingClient.ProductType.SUBS;
        }

        // If product info is not found
        return null;
    }

    /**
     * Cached details plus display values for one product. period holds the month count as text and
     * trialDays holds the day count as text; both stay null for one-time products.
     */
    public static class ProductInfo {
        public ProductDetails productDetails;
        public String price;//product's formatted price
        public long priceInMicros;//product's price amount micros
        public String trialDays;
        public String period;

        public ProductInfo(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }
    }

    interface ProductDetailsCallback {
        void onResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    /**
     * Fires IAPCheckCallback only when both flags are true; it is called from both the consent
     * path and the billing path, whichever finishes last. Only iapFinished is reset, so
     * consentGetFinished stays true for any later check.
     */
    public static void dismissLoader() {

        if (iapFinished && consentGetFinished) {
            iapCheckCallback.onIAPCheckEnd();
            iapFinished = false;
        }
    }

    /**
     * Implemented by the activity passed to startIAPCheck; it is told when the startup purchase
     * and consent checks have both ended.
     */
    public interface IAPCheckCallback {
        void onIAPCheckEnd();
    }

    /**
     * Implemented by the activity passed to queryPurchaseDetails; it is told when in-app and
     * subscription details have both been requested and answered.
     */
    public interface DetailsFetchCallback {
        void onDetailsFetchFinished();
    }
}
