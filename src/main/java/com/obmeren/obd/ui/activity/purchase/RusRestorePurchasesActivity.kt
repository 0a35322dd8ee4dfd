/*
 * Drives the purchase-restore-by-email screen through a view model. The activity draws whatever
 * view state the model publishes and carries out one-off side effects. Every button press goes
 * back to the model as an event through obtainEvent. The choose-email and close buttons also pass
 * side-effect events to obtainEvent, and the activity acts on them only when they arrive on
 * sideEffectLiveData. The account picker's result is sent back to the model as SelectedEmail, so
 * the model decides every step.
 */
package com.obmeren.obd.ui.activity.purchase

import android.accounts.AccountManager
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.ContentLoadingProgressBar
import com.obmeren.obd.R
import com.obmeren.obd.ui.activity.BaseAdActivity
import com.obmeren.obd.ui.activity.MainActivity
import com.obmeren.obd.ui.dialog.DialogHelper
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesEvent
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesSideEffectEvent
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesUiModel
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesViewState
import com.obmeren.obd.ui.viewmodel.purchase.RusRestorePurchasesViewModel

/**
 * Restores the Russian (bePaid) purchases by email: choose the account's email, look its purchases
 * up, show the result. Its callers finish themselves, so closing it opens the main screen again.
 */
class RusRestorePurchasesActivity : BaseAdActivity() {

    private val TAG = "RusRestorePurchasesActivity"

    private val restoreViewModel by viewModels<RusRestorePurchasesViewModel>()

    private val tvTitle by lazy { findViewById<AppCompatTextView>(R.id.tv_restore_title) }
    private val tvDescription by lazy { findViewById<AppCompatTextView>(R.id.tv_restore_description) }
    private val tvEmail by lazy { findViewById<AppCompatTextView>(R.id.tv_email) }
    private val btnAction by lazy { findViewById<AppCompatButton>(R.id.btn_action) }
    private val progressBar by lazy { findViewById<ContentLoadingProgressBar>(R.id.progress_bar) }

    /**
     * The launcher is registered as a property initializer because AndroidX requires result
     * launchers to be registered before the activity is started; launching it later from the
     * side-effect handler is then allowed. Any result other than RESULT_OK, such as a cancelled
     * picker, sends nothing, so the screen stays at choosing an email. A missing account name is
     * passed on as null.
     */
    private val getEmailResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                val name = it.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                restoreViewModel.obtainEvent(RusRestorePurchasesEvent.SelectedEmail(name))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rus_restore_purchases)
        supportActionBar?.title = getString(R.string.rus_restore_screen_title)
        // LiveData hands its current value to a new observer, so after a rotation the re-created
        // activity redraws the same step from the retained view model.
        restoreViewModel.viewStateLiveData.observe(this) {
            observeState(it)
        }
        // Null values are skipped. A non-null value still held by the LiveData is delivered again
        // to each new observer, just as the state is.
        restoreViewModel.sideEffectLiveData.observe(this) {
            it?.let(::observeSideEffectEvents)
        }
    }

    /**
     * Each show function sets every view it touches, since any state can follow any other. Loading
     * is the exception: it keeps the texts and email of the previous state, adds the spinner and
     * disables the button.
     */
    private fun observeState(viewState: RusRestorePurchasesViewState) {
        when (viewState) {
            is RusRestorePurchasesViewState.ChooseEmailViewState -> showChooseEmailUi()
            is RusRestorePurchasesViewState.ReadyForRestoreViewState ->
                showReadyForRestoreUi(viewState.model)
            is RusRestorePurchasesViewState.LoadingPurchasesScreenViewState -> showLoadingUi()
            is RusRestorePurchasesViewState.SuccessPurchasesRestoredViewState ->
                showRestoredUi(viewState.model)
            is RusRestorePurchasesViewState.SuccessNoPurchasesRestoredViewState ->
                showNoPurchasesUi(viewState.model)
        }
    }

    private fun observeSideEffectEvents(sideEffectEvent: RusRestorePurchasesSideEffectEvent) {
        when (sideEffectEvent) {
            is RusRestorePurchasesSideEffectEvent.ChooseEmailBtnClick -> showAccountChooser()
            is RusRestorePurchasesSideEffectEvent.ShowErrorDialog -> DialogHelper.showOkDialog(
                supportFragmentManager,
                getString(R.string.rus_pay_error_dialog_title),
                getString(sideEffectEvent.message),
                sideEffectEvent.onClickListener
            )
            is RusRestorePurchasesSideEffectEvent.CloseScreen -> {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    private fun showChooseEmailUi() {
        progressBar.isGone = true
        tvTitle.setText(R.string.rus_restore_screen_title)
        tvDescription.setText(R.string.rus_restore_choose_email_description)
        // No email exists yet in this state, so an email line left over from a later state is
        // hidden.
        tvEmail.isGone = true
        showActionButton(R.string.rus_pay_btn_choose_email,
            RusRestorePurchasesSideEffectEvent.ChooseEmailBtnClick)
    }

    private fun showReadyForRestoreUi(model: RusRestorePurchasesUiModel) {
        progressBar.isGone = true
        tvTitle.setText(R.string.rus_restore_screen_title)
        tvDescription.setText(R.string.rus_restore_ready_description)
        showEmail(model)
        showActionButton(R.string.rus_pay_btn_restore,
            RusRestorePurchasesEvent.RestorePurchasesBtnClick)
    }

    /**
     * Disabling the button blocks a second restore click while the request runs. The next state
     * re-enables it through showActionButton.
     */
    private fun showLoadingUi() {
        progressBar.isVisible = true
        btnAction.isEnabled = false
    }

    private fun showRestoredUi(model: RusRestorePurchasesUiModel) {
        progressBar.isGone = true
        // title and description name the restored product when it is a known one
        if (model.title != 0) {
            tvTitle.setText(model.title)
            tvDescription.setText(model.description)
        } else {
            // When title is 0, the model has no product text. The generic success title is shown
            // and the description is emptied instead of keeping the ready-state text.
            tvTitle.setText(R.string.rus_restore_success_title)
            tvDescription.text = ""
        }
        showEmail(model)
        showActionButton(R.string.rus_pay_btn_close, RusRestorePurchasesSideEffectEvent.CloseScreen)
    }

    private fun showNoPurchasesUi(model: RusRestorePurchasesUiModel) {
        progressBar.isGone = true
        tvTitle.setText(R.string.rus_restore_none_title)
        tvDescription.setText(R.string.rus_restore_none_description)
        showEmail(model)
        showActionButton(R.string.rus_pay_btn_close, RusRestorePurchasesSideEffectEvent.CloseScreen)
    }

    private fun showEmail(model: RusRestorePurchasesUiModel) {
        tvEmail.isVisible = true
        tvEmail.text = getString(R.string.rus_pay_email, model.email)
    }

    /**
     * One button serves every state. Each call replaces its click listener, so a click always
     * sends the event of the state shown last. Each call also re-enables the button that
     * showLoadingUi disabled.
     */
    private fun showActionButton(textRes: Int, event: RusRestorePurchasesEvent) {
        btnAction.apply {
            isEnabled = true
            setText(textRes)
            setOnClickListener { restoreViewModel.obtainEvent(event) }
        }
    }

    private fun showAccountChooser() {
        try {
            // The seven-argument chooser needs API 23 (M). Older versions use the eight-argument
            // form, whose fourth argument, true, always shows the chooser even when there is only
            // one account. All nulls mean any account type and no preselected account.
            val googlePicker = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null)
            } else {
                AccountManager.newChooseAccountIntent(null, null, null, true, null, null, null, null)
            }
            getEmailResultLauncher.launch(googlePicker)
        } catch (e: ActivityNotFoundException) {
            // When no activity can show the chooser, only a toast reports it and the state stays
            // unchanged.
            Toast.makeText(this, R.string.rus_pay_choose_email_tech_error, Toast.LENGTH_LONG).show()
        }
    }
}
