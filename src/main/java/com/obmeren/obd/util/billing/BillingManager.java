/*
 * Singleton that connects to Google Play Billing, fetches details for the in-app product, restores
 * and acknowledges purchases, and stores the result in Settings. connectBilling, which also runs
 * on every onResume of an observed lifecycle, builds a client; a successful connection then
 * queries product details and owned purchases. Purchase results from that query and from
 * onPurchasesUpdated all go through handlePurchases. Outcomes are written to Settings and reported
 * to an optional PurchasesMainLooperCallBackListener on the main thread, and the ads flag in
 * Settings is set from the connection result and the product currency.
 */
package com.obmeren.obd.util.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.obmeren.obd.data.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements DefaultLifecycleObserver, PurchasesUpdatedListener {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile BillingManager INSTANCE;
    /**
     * Product ids handled here. savePurchaseValue maps only full_app_version to a setting, so a
     * new id must also be added there.
     */
    private static final List<String> LIST_OF_SKUS = Collections.unmodifiableList(new ArrayList<String>() {{
        add("full_app_version");
    }});
    private static final String TAG = "BillingManager";
    private final Application app;
    private final String RUSSIAN_CURRENCY_CODE = "RUB";
    private BillingClient billingClient;
    /**
     * Product details keyed by product id, merged across queries and read by getProductDetails. It
     * starts as an empty map so that getValue is non-null.
     */
    public MutableLiveData<Map<String, ProductDetails>> skusWithProductDetails = new MutableLiveData<>(new HashMap<>());
    private PurchasesMainLooperCallBackListener callBackListener;
    /**
     * Response code 0 is OK. An OK result with no owned purchases, or any error, marks every
     * product in LIST_OF_SKUS as not purchased, which sets the app back to free.
     */
    PurchasesResponseListener skusPurchasesResponseListener = (billingResult, purchases) -> {
        if (billingResult.getResponseCode() == 0 && purchases.size() > 0) {
            handlePurchases(purchases);
        } else {
            savePurchaseValue(LIST_OF_SKUS, false);
            update(LIST_OF_SKUS, false);
        }
    };

    private BillingManager(Application application) {
        app = application;
    }

    /**
     * Double-checked locking: only the application from the first call is kept, and later
     * arguments are ignored.
     */
    public static BillingManager getInstance(Application application) {
        if (INSTANCE == null) {
            synchronized (BillingManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingManager(application);
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        connectBilling();
    }

    /**
     * A new client is built whenever the current one is missing or not ready, so a disconnected
     * client is replaced. setListener passes INSTANCE, so this must run on the singleton obtained
     * through getInstance.
     */
    public void connectBilling() {
        if (billingClient == null || !billingClient.isReady()) {
            billingClient = BillingClient.newBuilder(app)
                    .setListener(INSTANCE)
                    .enablePendingPurchases()
                    .build();
        }


        // A freshly built client is not yet ready, so this branch normally starts a connection.
        // Only an already-ready client goes straight to refreshing owned purchases.
        if (!billingClient.isReady()) {
            Log.d(TAG, "Start connection...");
            startServiceConnection();
        } else {
            loadAlreadyPurchased();
        }
    }

    /**
     * Requires connectBilling to have run first, because billingClient is only created there.
     */
    public void disconnectBilling() {
        if (billingClient.isReady()) {
            Log.d(TAG, "Can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    private void startServiceConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                // A successful connection turns the ad flag off before product details can turn it
                // back on for a RUB price, then fetches products and owned purchases. A failed
                // connection turns the flag on and reports the error.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Settings.getInstance(app.getBaseContext()).setIsYandexAds(false);
                    initiatePurchaseFromConsole();
                    loadAlreadyPurchased();
                } else {
                    Settings.getInstance(app.getBaseContext()).setIsYandexAds(true);
                    Log.e(TAG, "Error: " + debugMessage + "\nResponseCode = " + responseCode);
                    complain("Error: " + debugMessage + "\nResponseCode = " + responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects immediately on every disconnect, with no retry limit or delay.
                startServiceConnection();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // A null list returns before any branch, so a result reported without purchases produces
        // no log line or complaint, even for a cancel or an error.
        if (purchases == null) {
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Item newly purchased");
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.d(TAG, "Item already purchased");
            loadAlreadyPurchased(); // re-query owned items; unacknowledged ones get acknowledged in handlePurchases
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "Purchase Canceled");
            complain("Canceled");
        } else {
            Log.e(TAG, "Error: " + debugMessage + "\nResponseCode = " + responseCode);
            complain("Error: " + debugMessage + "\nResponseCode = " + responseCode);
        }
    }

    /**
     * Queries owned one-time products. The answer goes to skusPurchasesResponseListener, which
     * either grants them through handlePurchases or sets the app back to free.
     */
    private void loadAlreadyPurchased() {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, skusPurchasesResponseListener);
    }

    private void initiatePurchaseFromConsole() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productName : LIST_OF_SKUS) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productName)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            productList.add(product);
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(params,
                (billingResult, prodDetailsList) -> {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // An OK answer with no products leaves the stored details and the ad flag
                        // untouched.
                        if (prodDetailsList.size() > 0) {
                            Map<String, ProductDetails> skusWithSkuDetails = new HashMap<>();
                            for (ProductDetails productDetails : prodDetailsList) {
                                skusWithSkuDetails.put(productDetails.getProductId(), productDetails);
                            }
                            // Mutates the current map in place and posts it again, so products
                            // from earlier queries stay; postValue allows this from the billing
                            // callback thread.
                            Map<String, ProductDetails> allSkuWithSkuDetails = this.skusWithProductDetails.getValue();
                            allSkuWithSkuDetails.putAll(skusWithSkuDetails);
                            this.skusWithProductDetails.postValue(allSkuWithSkuDetails);
                            setIsRussianAds(new ArrayList<>(allSkuWithSkuDetails.values()));
                        }
                    } else {
                        complain("Error: " + debugMessage + "\nResponseCode = " + responseCode);
                    }
                });
    }

    /**
     * A purchased item that is not yet acknowledged is granted only after the acknowledgement
     * succeeds, and is then also reported through acknowledgedPurchases; a failed acknowledgement
     * grants nothing. An already acknowledged item is granted at once. A pending purchase only
     * produces a complaint and leaves Settings unchanged, while an unspecified state revokes the
     * product.
     */
    public void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Purchase retrieved from BillingClient#queryPurchasesAsync or the PurchasesUpdatedListener.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            savePurchaseValue(purchase.getProducts(), true);
                            update(purchase.getProducts(), true);
                            acknowledgedPurchases(purchase.getProducts());
                        }
                    });
                } else {    // Already acknowledged: just grant the item to the user
                    savePurchaseValue(purchase.getProducts(), true);
                    update(purchase.getProducts(), true);
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                complain("Purchase is Pending. Please complete Transaction");
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                savePurchaseValue(purchase.getProducts(), false);
                update(purchase.getProducts(), false);
                complain("Purchase Status Unknown");
            }
        }
    }


    /**
     * Maps each product id to its setting, where true means owned; for example, an owned
     * full_app_version sets the app to not free. Ids without a case are ignored.
     */
    private void savePurchaseValue(List<String> skuList, boolean value) {
        for (String sku : skuList) {
            switch (sku) {
                case "full_app_version":
                    Settings.getInstance(app.getBaseContext()).setIsAppFree(!value);
                    break;
            }
        }
    }

    public void launchBillingFlow(Activity activity, ProductDetails productDetails) {
        // Refuses to launch without a ready client or without details, for example when product
        // details have not arrived yet and getProductDetails returned null.
        if (!billingClient.isReady() || productDetails == null) {
            Log.e(TAG, "BillingClient is not ready");
            complain("BillingClient is not ready");
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Returns the cached details for sku, or null when the id is unknown or details have not been
     * loaded yet.
     */
    public ProductDetails getProductDetails(String sku) {
        if (skusWithProductDetails != null && skusWithProductDetails.getValue() != null && skusWithProductDetails.getValue().containsKey(sku)) {
            return skusWithProductDetails.getValue().get(sku);
        }
        return null;
    }

    /**
     * Only the first product's one-time price currency decides the flag: a RUB price, matched
     * ignoring case, turns it on and any other currency turns it off.
     */
    private void setIsRussianAds(ArrayList<ProductDetails> productDetails) {
        if (productDetails.size() > 0) {
            Settings.getInstance(app.getBaseContext()).setIsYandexAds(productDetails.get(0).getOneTimePurchaseOfferDetails().getPriceCurrencyCode().equalsIgnoreCase(RUSSIAN_CURRENCY_CODE));
        }
    }

    /**
     * Each product is reported on the main thread, directly when already on it and otherwise by
     * posting to handler.
     */
    private void update(List<String> list, boolean isChange) {
        if (callBackListener != null) {
            for (String skuName : list) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    callBackListener.updated(skuName, isChange);
                } else {
                    handler.post(() -> {
                        // Checked again because the listener may be set to null between posting
                        // and running.
                        if (callBackListener != null) {
                            callBackListener.updated(skuName, isChange);
                        }
                    });
                }
            }
        }
    }

    private void complain(String message) {
        if (callBackListener != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                callBackListener.complainMessage(message);
            } else {
                handler.post(() -> {
                    if (callBackListener != null) {
                        callBackListener.complainMessage(message);
                    }
                });
            }

        }
    }

    private void acknowledgedPurchases(List<String> skuList) {
        if (callBackListener != null) {
            for (String sku : skuList) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    callBackListener.acknowledgedPurchases(sku);
                } else {
                    handler.post(() -> {
                        if (callBackListener != null) {
                            callBackListener.acknowledgedPurchases(sku);
                        }
                    });
                }
            }
        }
    }

    public void setCallBackListener(PurchasesMainLooperCallBackListener callBackListener) {
        this.callBackListener = callBackListener;
    }

    /**
     * Bound to the main looper and used by update, complain and acknowledgedPurchases to move
     * listener calls off billing callback threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Receiver for billing outcomes; the dispatch helpers call every one of its methods on the
     * main thread.
     */
    public interface PurchasesMainLooperCallBackListener {
        void updated(String sku, boolean isUpdated);

        void acknowledgedPurchases(String sku);

        void complainMessage(String message);
    }
}
