/*
 * Runs a card-payment purchase screen. It draws whatever view state the purchase view model
 * publishes, carries out the one-shot side effects it emits, and sends button clicks and the
 * picked account name back to it as events. onCreate registers both observers before it sends
 * CreateCurrentScreen with the intent extras, so the first state reaches an active observer. Each
 * show method sets the visibility of the shared views and rebinds the single action button, so
 * what that button does depends on the last state drawn. Card entry is handed to the payment SDK's
 * card form, and email choice to the system account chooser.
 */
package com.obmeren.obd.ui.activity.purchase

import android.accounts.AccountManager
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.cardview.widget.CardView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.ContentLoadingProgressBar
import com.begateway.mobilepayments.sdk.PaymentSdk
import com.obmeren.obd.R
import com.obmeren.obd.ui.activity.BaseAdActivity
import com.obmeren.obd.ui.dialog.DialogHelper
import com.obmeren.obd.ui.model.purchases.RussiaPurchaseProduct
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesEvent
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesSideEffectEvent
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesViewState
import com.obmeren.obd.ui.viewmodel.purchase.RussiaPurchaseViewModel
import com.obmeren.obd.util.Log

class RussiaPurchaseActivity : BaseAdActivity() {

    /**
     * Extra keys this class never reads itself, because onCreate passes intent.extras whole to the
     * view model.
     */
    companion object {
        const val PRICE_RUB_MICRO = "price_rub_micro"
        const val PRODUCT_ID = "product_id"
    }

    private val TAG = "RussiaPurchaseActivity"

    /**
     * Scoped to this activity through viewModels, so the same instance and its live data survive
     * configuration changes.
     */
    private val purchaseViewModel by viewModels<RussiaPurchaseViewModel>()

    /**
     * Each view is looked up on first access and then cached. Any access must come after
     * setContentView in onCreate, which holds because only observer callbacks and listeners touch
     * these views.
     */
    private val tvSafetyDescription
            by lazy { findViewById<AppCompatTextView>(R.id.tv_safety_description) }
    private val ivSafetyLock
            by lazy { findViewById<AppCompatImageView>(R.id.iv_safety_lock) }
    private val cardProductInfo by lazy { findViewById<CardView>(R.id.card_product) }
    private val tvProductTitle
            by lazy { findViewById<AppCompatTextView>(R.id.tv_product_title) }
    private val tvProductDescription
            by lazy { findViewById<AppCompatTextView>(R.id.tv_product_description) }
    private val tvProductPriceMain
            by lazy { findViewById<AppCompatTextView>(R.id.tv_price_main) }
    private val tvProductPriceSecondary
            by lazy { findViewById<AppCompatTextView>(R.id.tv_price_secondary) }
    private val tvEmail
            by lazy { findViewById<AppCompatTextView>(R.id.tv_email) }
    private val tvStepTitle
            by lazy { findViewById<AppCompatTextView>(R.id.tv_step_title) }
    private val tvStepDescription
            by lazy { findViewById<AppCompatTextView>(R.id.tv_step_description) }
    private val tvPublicOfferTitle
            by lazy { findViewById<AppCompatTextView>(R.id.tv_public_offer_title) }
    private val tvPublicOfferDescription
            by lazy { findViewById<AppCompatTextView>(R.id.tv_public_offer_description) }
    private val ivBePaidLogos
            by lazy { findViewById<AppCompatImageView>(R.id.iv_bepaid_logos) }
    private val btnAction
            by lazy { findViewById<AppCompatButton>(R.id.btn_action) }
    private val btnRestorePurchase
            by lazy { findViewById<AppCompatButton>(R.id.btn_restore_rus_purchase) }
    private val lockView
            by lazy { findViewById<View>(R.id.lock_view) }
    private val progressBar
            by lazy { findViewById<ContentLoadingProgressBar>(R.id.progress_bar) }

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * before the activity starts. Only RESULT_OK is forwarded, so a cancelled chooser changes
     * nothing. If the result has no data or no account name, SelectedEmail is sent with null.
     */
    private val getEmailResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                val extData = it.data
                val name = extData?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                purchaseViewModel.obtainEvent(RussiaPurchasesEvent.SelectedEmail(name))
                Log.d("DEV_NORA", "ACCOUNT: name=$name")
            }
        }

    /**
     * The observers are attached before the first event so that the state produced by
     * CreateCurrentScreen is drawn. LiveData also redelivers the latest state after recreation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_russia_purchase)
        supportActionBar?.title = getString(R.string.payment_screen_title)
        purchaseViewModel.viewStateLiveData.observe(this) {
            observeState(it)
        }
        // Side-effect values can be null, and nulls are dropped here instead of being dispatched.
        purchaseViewModel.sideEffectLiveData.observe(this) {
            it?.let(::observeSideEffectEvents)
        }
        purchaseViewModel.obtainEvent(RussiaPurchasesEvent.CreateCurrentScreen(intent.extras))
    }

    /**
     * Maps each state to one renderer. Each renderer sets only the views it touches, so views left
     * alone keep whatever the previous state gave them.
     */
    private fun observeState(viewState: RussiaPurchasesViewState) {
        when (viewState) {
            is RussiaPurchasesViewState.FirstScreenLoadingViewState -> firstScreenLoading()
            is RussiaPurchasesViewState.ChooseEmailViewState ->
                showChooseEmailUi(viewState.product)
            is RussiaPurchasesViewState.ReadyForPaymentViewState ->
                showReadyForPaymentUi(viewState.product)
            is RussiaPurchasesViewState.LoadingCardPaymentScreenViewState ->
                loadingCardDetailsScreenUi()
            is RussiaPurchasesViewState.SuccessPaymentViewState ->
                showSuccessPaymentScreen(viewState.product)
        }
    }

    /**
     * One-shot actions that change no view state. CloseScreen finishes the activity directly,
     * without another state.
     */
    private fun observeSideEffectEvents(sideEffectEvent: RussiaPurchasesSideEffectEvent) {
        when (sideEffectEvent) {
            is RussiaPurchasesSideEffectEvent.ChooseEmailBtnClick -> showAccountChooser()
            is RussiaPurchasesSideEffectEvent.ShowErrorDialog -> showErrorDialog(
                errorMessage = sideEffectEvent.message,
                onClickListener = sideEffectEvent.onClickListener
            )
            is RussiaPurchasesSideEffectEvent.ShowBankCardDetailsInputForm ->
                showCardDetailsScreen()
            is RussiaPurchasesSideEffectEvent.CloseScreen -> finish()
        }
    }

    /**
     * Hides all content and shows the lock overlay and spinner. The restore button's visibility is
     * not changed here.
     */
    private fun firstScreenLoading() {
        tvSafetyDescription.isGone = true
        ivSafetyLock.isGone = true
        cardProductInfo.isGone = true
        tvStepTitle.isGone = true
        tvStepDescription.isGone = true
        btnAction.isGone = true
        lockView.isVisible = true
        progressBar.isVisible = true
        tvPublicOfferTitle.isGone = true
        tvPublicOfferDescription.isGone = true
        ivBePaidLogos.isGone = true
    }

    /**
     * Step one. The click is sent to the view model instead of opening the chooser directly. The
     * chooser opens only when the view model emits ChooseEmailBtnClick as a side effect.
     */
    private fun showChooseEmailUi(productInfo: RussiaPurchaseProduct) {
        showProductCard(productInfo)
        lockView.isGone = true
        progressBar.isGone = true
        tvStepTitle.isVisible = true
        tvStepDescription.isVisible = true
        btnAction.apply {
            isVisible = true
            setText(R.string.rus_pay_btn_choose_email)
            setOnClickListener { purchaseViewModel.obtainEvent(RussiaPurchasesSideEffectEvent.ChooseEmailBtnClick) }
        }
        // The restore listener is bound only in this state, so it does nothing until the
        // choose-email state has been drawn once.
        btnRestorePurchase.setOnClickListener {
            showRusRestorePurchasesActivity()
        }
        tvSafetyDescription.isVisible = true
        ivSafetyLock.isVisible = true
        tvPublicOfferTitle.isVisible = true
        tvPublicOfferDescription.isVisible = true
        ivBePaidLogos.isVisible = true
        tvStepTitle.setText(R.string.rus_pay_step_1)
        tvStepDescription.setText(R.string.rus_pay_choose_email_description)

        tvPublicOfferTitle.setOnClickListener {
            showWebPage("https://scanner-app.example/ru/oferta_bepaid/")
        }
        tvSafetyDescription.setOnClickListener {
            showWebPage("https://bepaid.by")
        }
        ivSafetyLock.setOnClickListener {
            showWebPage("https://bepaid.by")
        }
    }

    /**
     * Opens the URL in a Custom Tab with the page title shown, keeping the user inside this task
     * instead of switching to a separate browser.
     */
    private fun showWebPage(url: String) {
        val builder = CustomTabsIntent.Builder()
        builder.setShowTitle(true)
        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(this, Uri.parse(url))
    }

    /**
     * Prices are shown as two lines, BYN as the main one and RUB as the secondary one, each
     * formatted through its own string resource. The email line is filled in every state,
     * including the one where no email has been chosen yet.
     */
    private fun showProductCard(productInfo: RussiaPurchaseProduct) {
        cardProductInfo.isVisible = true
        tvProductTitle.setText(productInfo.title)
        tvProductDescription.setText(productInfo.description)
        tvProductPriceMain.text = getString(R.string.rus_pay_price_byn, productInfo.priceByn)
        tvProductPriceSecondary.text = getString(R.string.rus_pay_price_rub, productInfo.priceRub)
        tvEmail.text = getString(R.string.rus_pay_email, productInfo.email)
    }

    /**
     * Step two. It has the same layout as step one, but the action button now sends PayBtnClick,
     * which replaces the choose-email listener.
     */
    private fun showReadyForPaymentUi(productInfo: RussiaPurchaseProduct) {
        showProductCard(productInfo)
        lockView.isGone = true
        progressBar.isGone = true
        tvStepTitle.isVisible = true
        tvStepDescription.isVisible = true
        btnAction.apply {
            isVisible = true
            setText(R.string.rus_pay_btn_pay)
            setOnClickListener { purchaseViewModel.obtainEvent(RussiaPurchasesEvent.PayBtnClick) }
        }
        tvSafetyDescription.isVisible = true
        ivSafetyLock.isVisible = true
        tvPublicOfferTitle.isVisible = true
        tvPublicOfferDescription.isVisible = true
        ivBePaidLogos.isVisible = true
        tvStepTitle.setText(R.string.rus_pay_step_2)
        tvStepDescription.setText(R.string.rus_pay_step_2_description)
    }

    /**
     * After payment the action button sends CloseScreen to the view model. The screen closes only
     * when the view model echoes it back as a side effect.
     */
    private fun showSuccessPaymentScreen(productInfo: RussiaPurchaseProduct) {
        showProductCard(productInfo)
        lockView.isGone = true
        progressBar.isGone = true
        tvStepTitle.isVisible = true
        tvStepDescription.isVisible = true
        btnAction.apply {
            isVisible = true
            setText(R.string.rus_pay_btn_close)
            setOnClickListener { purchaseViewModel.obtainEvent(RussiaPurchasesSideEffectEvent.CloseScreen) }
        }
        tvSafetyDescription.isVisible = true
        ivSafetyLock.isVisible = true
        tvPublicOfferTitle.isVisible = true
        tvPublicOfferDescription.isVisible = true
        ivBePaidLogos.isVisible = true
        tvStepTitle.setText(R.string.rus_pay_success_payment_title)
        tvStepDescription.setText(R.string.rus_pay_success_payment_message)
    }

    /**
     * All filters are null, so accounts of every type are offered. From API 23 the seven-argument
     * overload is used. Older versions use the eight-argument form with alwaysPromptForAccount set
     * to true, so the chooser appears even when only one account exists.
     */
    private fun showAccountChooser() {
        try {
            val googlePicker = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AccountManager.newChooseAccountIntent(
                    null, null, null,
                    null, null, null, null
                )
            } else {
                AccountManager.newChooseAccountIntent(
                    null, null, null, true,
                    null, null, null, null
                )
            }
            getEmailResultLauncher.launch(googlePicker)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this, R.string.rus_pay_choose_email_tech_error,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Only overlays the lock view and spinner. The content of the previous state stays underneath,
     * and the action button is covered rather than hidden.
     */
    private fun loadingCardDetailsScreenUi() {
        lockView.isVisible = true
        progressBar.isVisible = true
    }

    /**
     * The overlay is cleared first so that this screen is usable again when the user returns. The
     * card form is started with startActivity, not for a result, so its outcome does not come back
     * through this activity.
     */
    private fun showCardDetailsScreen() {
        lockView.isGone = true
        progressBar.isGone = true
        startActivity(PaymentSdk.getCardFormIntent(this))
    }

    /**
     * The message arrives as a string resource id from the side effect. The view model's listener
     * is passed to the OK dialog unchanged.
     */
    private fun showErrorDialog(
        @StringRes errorMessage: Int,
        onClickListener: DialogInterface.OnClickListener
    ) {
        DialogHelper.showOkDialog(
            supportFragmentManager,
            getString(R.string.rus_pay_error_dialog_title),
            getString(errorMessage),
            onClickListener
        )
    }

    /**
     * Finishing after the start replaces this screen, so pressing back from the restore screen
     * does not return here.
     */
    private fun showRusRestorePurchasesActivity() {
        startActivity(Intent(this, RusRestorePurchasesActivity::class.java))
        finish()
    }

}
