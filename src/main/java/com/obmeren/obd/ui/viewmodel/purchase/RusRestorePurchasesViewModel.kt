/*
 * Runs a restore-purchases screen as a small state machine. obtainEvent picks a reduce overload by
 * the current view state, so an event only has an effect in a state that handles it. Screen states
 * go through viewStateLiveData: choose email, ready, loading, then one of two success states.
 * One-shot actions such as error dialogs and closing the screen go through sideEffectLiveData. A
 * valid email is kept in the shared purchaseInfo model, and the restore request runs on the IO
 * dispatcher, saving the returned purchase ids through PaymentRepository before it reports
 * success.
 */
package com.obmeren.obd.ui.viewmodel.purchase

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obmeren.obd.R
import com.obmeren.obd.data.network.HttpResult
import com.obmeren.obd.data.repository.PaymentRepository
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesEvent
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesEvent.RestorePurchasesBtnClick
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesEvent.SelectedEmail
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesSideEffectEvent
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesSideEffectEvent.ChooseEmailBtnClick
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesSideEffectEvent.CloseScreen
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesSideEffectEvent.ShowErrorDialog
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesUiModel
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesViewState
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesViewState.ChooseEmailViewState
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesViewState.LoadingPurchasesScreenViewState
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesViewState.ReadyForRestoreViewState
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesViewState.SuccessNoPurchasesRestoredViewState
import com.obmeren.obd.ui.model.purchases.RusRestorePurchasesViewState.SuccessPurchasesRestoredViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RusRestorePurchasesViewModel(application: Application) : AndroidViewModel(application) {
    private val _viewStateLiveData = MutableLiveData<RusRestorePurchasesViewState>(
        RusRestorePurchasesViewState.ChooseEmailViewState(RusRestorePurchasesUiModel())
    )
    val viewStateLiveData: LiveData<RusRestorePurchasesViewState> = _viewStateLiveData

    /**
     * Starts as null. Each effect is set and then reset to null, so an observer that attaches
     * later sees null instead of an old effect.
     */
    private val _sideEffectLiveData = MutableLiveData<RusRestorePurchasesSideEffectEvent?>(null)
    val sideEffectLiveData: LiveData<RusRestorePurchasesSideEffectEvent?> = _sideEffectLiveData

    /**
     * One mutable instance is passed into every state, so later changes to email, title or
     * description show through the same object.
     */
    private var purchaseInfo = RusRestorePurchasesUiModel()

    private val repository = PaymentRepository()

    fun obtainEvent(event: RusRestorePurchasesEvent) {
        // A null value, or any state not listed below, drops the event.
        val state = _viewStateLiveData.value
        when (state) {
            is ChooseEmailViewState -> reduce(event, state)
            is ReadyForRestoreViewState -> reduce(event, state)
            is LoadingPurchasesScreenViewState -> reduce(event, state)
            is SuccessPurchasesRestoredViewState -> reduce(event, state)
            is SuccessNoPurchasesRestoredViewState -> reduce(event, state)
            else -> {}
        }
    }

    private fun reduce(event: RusRestorePurchasesEvent, state: ChooseEmailViewState) {
        when (event) {
            is ChooseEmailBtnClick -> {
                // One-shot side effect: reset right away so it is not redelivered
                _sideEffectLiveData.value = ChooseEmailBtnClick
                _sideEffectLiveData.value = null
            }
            is SelectedEmail -> maybeShowReadyForRestoreUi(event.email)

            else -> {}
        }
    }

    private fun reduce(event: RusRestorePurchasesEvent, state: ReadyForRestoreViewState) {
        when (event) {
            is RestorePurchasesBtnClick -> restorePurchases()
            else -> {}
        }
    }

    /**
     * Every event is ignored while loading, so repeated restore taps cannot start a second
     * request.
     */
    private fun reduce(event: RusRestorePurchasesEvent, state: LoadingPurchasesScreenViewState) {
    }

    private fun reduce(event: RusRestorePurchasesEvent, state: SuccessPurchasesRestoredViewState) {
        when (event) {
            is CloseScreen -> {
                // Both success states close the screen the same way, and they ignore every other
                // event.
                _sideEffectLiveData.value = CloseScreen
                _sideEffectLiveData.value = null
            }

            else -> {}
        }
    }

    private fun reduce(event: RusRestorePurchasesEvent, state: SuccessNoPurchasesRestoredViewState) {
        when (event) {
            is CloseScreen -> {
                _sideEffectLiveData.value = CloseScreen
                _sideEffectLiveData.value = null
            }

            else -> {}
        }
    }

    private fun maybeShowReadyForRestoreUi(email: String?) {
        // isValidEmail returns false for null, so the !! below cannot throw.
        if (email.isValidEmail()) {
            purchaseInfo.email = email!!
            _viewStateLiveData.value = ReadyForRestoreViewState(purchaseInfo)
        } else {
            _sideEffectLiveData.value =
                ShowErrorDialog(R.string.rus_pay_email_validation_error)
            _sideEffectLiveData.value = null
        }
    }

    private fun restorePurchases() {
        // Set on the calling thread before the coroutine starts, so loading is already the current
        // state when the next event arrives.
        _viewStateLiveData.value = LoadingPurchasesScreenViewState
        // This scope is not tied to the ViewModel. Results come back off the main thread, which is
        // why postValue is used below.
        CoroutineScope(Dispatchers.IO).launch {
            val response = repository.getPurchases("ARNY", purchaseInfo.email)
            if (response is HttpResult.Success) {
                // An empty id array leads to the no-purchases state and leaves the saved email and
                // purchases unchanged.
                if (response.data.isEmpty()) {
                    _viewStateLiveData.postValue(SuccessNoPurchasesRestoredViewState(purchaseInfo))
                } else {
                    // Each clear comes before its save, so this result replaces the previously
                    // stored email and purchase list.
                    repository.apply {
                        clearPurchaseEmail()
                        savePurchaseEmail(purchaseInfo.email)
                        clearSavedPurchases()
                        savePurchase(response.data)
                    }
                    populatePurchaseInfo(response.data)
                    _viewStateLiveData.postValue(SuccessPurchasesRestoredViewState(purchaseInfo))
                }
            } else {
                // Any non-Success result returns to the ready state without an error dialog, so
                // the user can tap restore again. The main context allows a direct setValue.
                withContext(Dispatchers.Main) {
                    _viewStateLiveData.value = ReadyForRestoreViewState(purchaseInfo)
                }
            }
        }
    }

    private fun populatePurchaseInfo(purchaseIdArray: Array<String>) {
        // Only the "full_app_version" id sets title and description; any other ids keep the
        // model's defaults.
        if (purchaseIdArray.contains("full_app_version")) {
            purchaseInfo.title = R.string.rus_pay_full_version_title
            purchaseInfo.description = R.string.rus_pay_full_version_description
        }
    }

    /**
     * Example: "" returns false without running the matcher. matches() requires the whole string
     * to fit the pattern.
     */
    private fun CharSequence?.isValidEmail(): Boolean =
        !isNullOrEmpty()
                && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}
