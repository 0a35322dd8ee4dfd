/*
 * Shows the upgrade screen and starts an in-app purchase from it. onCreate takes the billing
 * manager from the application object and registers a callback that turns billing errors and
 * finished purchases into alert dialogs. It then wires the buy button and fills the feature list.
 * Pressing buy records once in app settings that a purchase was requested, then starts the billing
 * flow for one fixed product id. The same callback is handed to the manager again in onResume, so
 * this activity is again the one notified whenever it returns to the foreground.
 */
package com.obmeren.obd.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;
import com.elm.scan.obd.arny.R;
import com.obmeren.obd.App;
import com.obmeren.obd.adapter.ItemInfoAdapter;
import com.obmeren.obd.billing.BillingManager;
import com.obmeren.obd.log.AppLog;
import com.obmeren.obd.prefs.AppSettings;

public class PurchaseActivity extends AppCompatActivity {

    private static final String TAG = PurchaseActivity.class.getName();

    // reference to the in-app billing manager
    private BillingManager billingManager;
    /**
     * Kept in a field so onResume can give the manager the same callback instance that onCreate
     * built.
     */
    private BillingManager.BillingCallback billingListener;

    private void setupListeners() {
        Button btnBuy = findViewById(R.id.btn_buy);
        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The flag is only written while it is still unset, so repeated taps leave it as
                // it is; the purchase flow itself starts on every tap.
                if (!AppSettings.getInstance(PurchaseActivity.this).isPurchaseRequested()) {
                    AppSettings.getInstance(getApplicationContext()).markPurchaseRequested();
                }

                launchPurchase();
            }
        });

        LinearLayout infoLayout = findViewById(R.id.ll_info);
        populateInfo(infoLayout);
    }

    private void launchPurchase() {
        AppLog.debug(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
        // The details the manager holds for this id are what the purchase flow is launched with.
        String sku = "full_app_version";
        SkuDetails skuDetails = billingManager.getSkuDetails(sku);
        billingManager.launchPurchaseFlow(this, skuDetails);
    }

    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        AppLog.debug(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Logs the raw message, then shows it with a prefix; for example "timeout" is shown as "Error:
     * timeout".
     */
    void showError(String message) {
        AppLog.error(TAG, "**** Diagnostician Error: " + message);
        showAlert("Error: " + message);
    }

    protected void populateInfo(LinearLayout infoLayout) {
        // Seven string resources, in this order, become seven rows appended to the given layout,
        // one row per string.
        String[] items = new String[]{getResources().getString(R.string.txt_buy_app_message_item_one),
                getResources().getString(R.string.txt_buy_app_message_item_two),
                getResources().getString(R.string.txt_buy_app_message_item_three),
                getResources().getString(R.string.txt_buy_app_message_item_four),
                getResources().getString(R.string.txt_buy_app_message_item_five),
                getResources().getString(R.string.txt_buy_app_message_item_six),
                getResources().getString(R.string.txt_buy_app_message_item_seven)};

        // get the custom adapter
        ItemInfoAdapter arrayAdapter = new ItemInfoAdapter(this, R.layout.item_infoms_purchase, infoLayout);

        // add custom rows to parent layout of list
        // this code add custom rows from the adapter to list parent layout

        for (String item : items) {
            View itemView = arrayAdapter.createView(item);
            // Each row goes into the layout the adapter was built with, so rows appear in the
            // order of the array.
            arrayAdapter.getParentLayout().addView(itemView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_sliding);
        billingManager = App.getInstance().getBillingManager();
        billingListener = new BillingManager.BillingCallback() {
            @Override
            public void onPremiumChanged(boolean bPremium) {
                // no-op
            }

            @Override
            public void onError(String response) {
                showError(response);
            }

            @Override
            public void onPurchaseComplete() {
                showAlert("Thank you for upgrading to full version!");
            }
        };
        // The callback must be set before the user can press buy, so errors and completions from
        // the first purchase reach this screen.
        billingManager.setCallback(billingListener);

        getLifecycle().a(billingManager);

        setupListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume, so billing events go to this activity again after it returns
        // to the foreground.
        billingManager.setCallback(billingListener);
    }
}
