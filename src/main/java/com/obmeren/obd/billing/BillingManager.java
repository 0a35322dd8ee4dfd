/*
 * Keeps one app-wide billing client that decides whether the one-time product "full_app_version"
 * is owned, and lets a screen buy it. A lifecycle owner's ON_CREATE builds the client and connects
 * it. Once setup succeeds, product details are fetched into the skuDetails LiveData and owned
 * purchases are checked. ON_RESUME and the purchase-update listener both pass purchase lists to
 * handlePurchases, which writes the free/full flag to AppSettings and reports through the single
 * registered BillingCallback. create must run before resume, closeConnection or
 * launchPurchaseFlow, because they use billingClient without a null check.
 */
package com.obmeren.obd.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obmeren.obd.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements LifecycleObserver, PurchasesUpdatedListener {
    /**
     * Product ids requested from the store: a read-only list with the single full-version id.
     */
    private static final List<String> skuList = Collections.unmodifiableList(new ArrayList<String>() {{
        add("full_app_version");
    }});
    /**
     * Stays null until a details query returns OK with a non-empty list, so getSkuDetails returns
     * null before then.
     */
    public MutableLiveData<Map<String, SkuDetails>> skuDetails = new MutableLiveData<>();
    /**
     * Volatile so that the unlocked first check in getInstance never sees a half-built object.
     */
    private static volatile BillingManager instance;
    private Application application;
    private BillingClient billingClient;
    /**
     * At most one listener; the notify helpers below drop events while it is null, so events
     * raised before setCallback are lost.
     */
    private BillingCallback callback;
    private void notifyPremiumChanged(boolean isPremium) {
        if (callback != null) callback.onPremiumChanged(isPremium);
    }

    private void notifyPurchaseComplete() {
        if (callback != null) callback.onPurchaseComplete();
    }

    /**
     * Queries synchronously and applies the result; returns null, with no state change, when the
     * client is not ready.
     */
    private List<Purchase> refreshPurchases() {
        List<Purchase> purchases = queryInAppPurchases();
        if (purchases != null) {
            handlePurchases(purchases);
        }
        return purchases;
    }

    private void notifyError(String msg) {
        if (callback != null) callback.onError(msg);
    }

    /**
     * Returns null rather than an empty list when the client is not connected, so callers can tell
     * "not connected" apart from "owns nothing".
     */
    private List<Purchase> queryInAppPurchases() {
        if (billingClient.isReady()) {
            Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
            return result.getPurchasesList();
        }
        return null;
    }

    /**
     * Double-checked locking: only the first call's Application is kept, and later arguments are
     * ignored.
     */
    public static BillingManager getInstance(Application app) {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager(app);
                }
            }
        }
        return instance;
    }

    private BillingManager(Application app) {
        application = app;
    }

    /**
     * The result arrives asynchronously in the listener. On OK a non-empty list replaces the whole
     * map, while an empty list leaves the previous value. Any other code goes to onError with the
     * debug message and code.
     */
    private void querySkuDetails() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                int rc = billingResult.getResponseCode();
                String dm = billingResult.getDebugMessage();
                if (rc == BillingClient.BillingResponseCode.OK) {
                    if (list != null && list.size() > 0) {
                        Map<String, SkuDetails> productDetailsMap = new HashMap<>();
                        for (SkuDetails productDetails : list) {
                            String price = productDetails.a();
                            String priceCurrencyCode = productDetails.c();
                            String sku = productDetails.d();
                            productDetailsMap.put(sku, productDetails);

                        }
                        skuDetails.l(productDetailsMap);
                    }

                } else {
                    notifyError("Error: " + dm + "\nResponseCode = " + rc);
                }
            }
        });
    }

    /**
     * The setup result arrives later on the listener. A dropped service connection is only logged;
     * the next create call reconnects, because the client then reports not ready.
     */
    private void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int rc = billingResult.getResponseCode();
                String dm = billingResult.getDebugMessage();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Details and purchases are read only after OK setup, since both need a ready
                    // client.
                    querySkuDetails();
                    List<Purchase> inappQuery = queryInAppPurchases();

                    if (inappQuery != null) {
                        handlePurchases(inappQuery);
                    } else {
                        // A null query means the client was not ready, so the app is put into free
                        // mode and listeners are told it is not premium.
                        AppSettings.getInstance(application.getBaseContext()).setFreeVersion(true);
                        notifyPremiumChanged(false);
                    }
                } else {
                    Log.e("BillingManager", "Error: " + dm + "\nResponseCode = " + rc);
                    notifyError("Error: " + dm + "\nResponseCode = " + rc);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("BillingManager", "onBillingServiceDisconnected()");
            }
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        // A client that exists but is not ready is replaced by a fresh one, with pending purchases
        // enabled.
        if (billingClient == null || !billingClient.isReady()) {
            BillingClient.Builder builder = BillingClient.newBuilder(application);
            // Only getInstance constructs this class, so instance is this object and purchase
            // results reach onPurchasesUpdated here.
            builder.setListener(instance);
            builder.enablePendingPurchases();
            billingClient = builder.build();
        }

        if (!billingClient.isReady()) {
            Log.d("BillingManager", "Start connection...");
            startConnection();
        } else {
            // Already connected: only re-read owned purchases.
            refreshPurchases();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (list == null) return;
        int rc = billingResult.getResponseCode();
        String dm = billingResult.getDebugMessage();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            Log.d("BillingManager", "Item newly purchased");
            if (list != null) {
                handlePurchases(list);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.d("BillingManager", "Item already purchased");
            refreshPurchases();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d("BillingManager", "Purchase Canceled");
            notifyError("Canceled");
        } else {
            Log.e("BillingManager", "Error: " + dm + "\nResponseCode = " + rc);
            notifyError("Error: " + dm + "\nResponseCode = " + rc);
        }
    }

    /**
     * Ends the connection only if it is ready; a later create then builds a new client.
     */
    public void closeConnection() {
        if (billingClient.isReady()) {
            Log.d("BillingManager", "Can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        refreshPurchases();
    }

    /**
     * Returns null while details are not loaded or when the id was not in the store's answer.
     */
    public SkuDetails getSkuDetails(String sku) {
        if (skuDetails != null && skuDetails.getValue() != null && skuDetails.getValue().containsKey(sku)) {
            return skuDetails.getValue().get(sku);
        } else {
            return null;
        }
    }

    /** Unlocks or locks the full version according to the state of each purchase. */
    public void handlePurchases(List<Purchase> purchases) {
        // Only the full-version id counts. PURCHASED unlocks, PENDING changes nothing,
        // UNSPECIFIED_STATE locks, and other ids are ignored. An empty list leaves the stored flag
        // as it was.
        for (Purchase purchase : purchases) {
            if ("full_app_version".equals(purchase.getSku()) &&
                    purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder();
                    acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                    // Acknowledgement is asynchronous; premium is set only when it returns OK. Any
                    // other result changes nothing and reports nothing.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            int rc = billingResult.getResponseCode();
                            String dm = billingResult.getDebugMessage();
                            if (rc == BillingClient.BillingResponseCode.OK) {
                                AppSettings.getInstance(application.getBaseContext()).setFreeVersion(false);
                                notifyPremiumChanged(true);
                                notifyPurchaseComplete();
                            }
                        }
                    });
                } else {
                    // Already acknowledged: unlock without onPurchaseComplete, so repeated
                    // refreshes on resume never announce the purchase again.
                    AppSettings.getInstance(application.getBaseContext()).setFreeVersion(false);
                    notifyPremiumChanged(true);
                }

            } else if ("full_app_version".equals(purchase.getSku()) &&
                    purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // pending purchases are left unchanged
            } else if ("full_app_version".equals(purchase.getSku()) &&
                    purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                // Unknown state locks the app and reports an error, even if premium was set
                // before.
                AppSettings.getInstance(application.getBaseContext()).setFreeVersion(true);
                notifyPremiumChanged(false);
                notifyError("Purchase Status Unknown");
            }
        }
    }

    /** launch the flow */
    public void launchPurchaseFlow(Activity activity, SkuDetails productDetails) {
        // Null details (for example before the details query has finished) or a client that is not
        // ready gives an error instead of opening the flow. The purchase outcome arrives later in
        // onPurchasesUpdated.
        if (!billingClient.isReady() || productDetails == null) {
            Log.e("BillingManager", "BillingClient is not ready");
            notifyError("BillingClient is not ready");
        } else {
            BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
            params.setSkuDetails(productDetails);
            BillingResult responseCode = billingClient.launchBillingFlow(activity, params.build());
            int rc = responseCode.getResponseCode();
            String dm = responseCode.getDebugMessage();
        }
    }

    /**
     * onPurchaseComplete fires only after a fresh acknowledgement succeeds; onPremiumChanged fires
     * on every unlock or lock.
     */
    public interface BillingCallback {
        void onPremiumChanged(boolean isPremium);

        void onPurchaseComplete();

        void onError(String msg);
    }

    /**
     * Replaces any earlier callback.
     */
    public void setCallback(BillingCallback callback) {
        this.callback = callback;
    }
}
