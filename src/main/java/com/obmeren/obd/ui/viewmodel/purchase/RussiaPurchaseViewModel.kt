/*
 * Runs a card-purchase screen as a small state machine: the current value of _viewStateLiveData
 * picks which reduce overload handles an incoming event, and any event that state does not expect
 * is dropped. The flow moves through four stages: loading, where the exchange rate is fetched and
 * prices come from the launch Bundle; choosing and validating an email; getting a tracking id from
 * the repository; and paying through BePaidClient, which reports back via
 * paymentSdkResultListener. One-shot actions such as dialogs and closing the screen go through
 * _sideEffectLiveData, which is set and then reset to null, so a new observer is not handed the
 * event again. productInfo is one mutable object that is filled in stage by stage and shared by
 * every state.
 */
package com.obmeren.obd.ui.viewmodel.purchase

import android.app.Application
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns

import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.begateway.mobilepayments.models.network.response.BeGatewayResponse
import com.begateway.mobilepayments.models.network.response.ResponseStatus
import com.begateway.mobilepayments.sdk.OnResultListener
import com.obmeren.obd.App
import com.obmeren.obd.R
import com.obmeren.obd.data.model.network.request.CheckoutData
import com.obmeren.obd.data.network.HttpResult
import com.obmeren.obd.data.repository.PaymentRepository
import com.obmeren.obd.ui.model.purchases.RussiaPurchaseProduct
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesEvent
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesEvent.CreateCurrentScreen
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesEvent.PayBtnClick
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesEvent.SelectedEmail
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesSideEffectEvent
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesSideEffectEvent.ChooseEmailBtnClick
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesSideEffectEvent.CloseScreen
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesSideEffectEvent.ShowBankCardDetailsInputForm
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesSideEffectEvent.ShowErrorDialog
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesViewState
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesViewState.ChooseEmailViewState
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesViewState.FirstScreenLoadingViewState
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesViewState.LoadingCardPaymentScreenViewState
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesViewState.ReadyForPaymentViewState
import com.obmeren.obd.ui.model.purchases.RussiaPurchasesViewState.SuccessPaymentViewState
import com.obmeren.obd.util.Log
import com.obmeren.obd.util.billing.bepaid.BePaidClient
import com.obmeren.obd.util.billing.bepaid.BePaidOrder

import java.math.RoundingMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RussiaPurchaseViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Starts in the loading state, so CreateCurrentScreen is the only event that has any effect
     * until the rate arrives.
     */
    private val _viewStateLiveData: MutableLiveData<RussiaPurchasesViewState> = MutableLiveData(
        FirstScreenLoadingViewState)
    val viewStateLiveData: LiveData<RussiaPurchasesViewState>
        get() = _viewStateLiveData

    /**
     * Holds null between events, because every emission is followed at once by a reset, so
     * observers must ignore null.
     */
    private val _sideEffectLiveData: MutableLiveData<RussiaPurchasesSideEffectEvent?> =
        MutableLiveData(null)
    val sideEffectLiveData: LiveData<RussiaPurchasesSideEffectEvent?>
        get() = _sideEffectLiveData

    //Product details
    private var productId: String = ""
    /**
     * Filled in by onTokenReady when the payment SDK hands back a token.
     */
    private var transactionToken: String = ""
    /**
     * This same instance is mutated (priceRub, priceByn, email) and passed into each view state,
     * so the states share it rather than hold snapshots.
     */
    private var productInfo: RussiaPurchaseProduct = RussiaPurchaseProduct()

    val BEL_RUS_KURS = 26.0004f

    private val repository: PaymentRepository = PaymentRepository()
    /**
     * Cleared at the start of every pay() call, so a failed request never leaves an earlier
     * order's id in place.
     */
    private var trackingId: Long? = null

    /**
     * On SUCCESS the purchase and email are stored locally. On any other status the screen goes
     * back to the ready state so the user can retry, and the error dialog text is mapped from the
     * response status by BePaidClient.getErrorMessage.
     */
    private val paymentSdkResultListener = object : OnResultListener {
        override fun onPaymentFinished(beGatewayResponse: BeGatewayResponse, cardToken: String?) {
            Log.d("DEV_ROBIN", "Payment finished")
            if (beGatewayResponse.status == ResponseStatus.SUCCESS) {
                Log.d("DEV_ROBIN", "SUCCESS")
                _viewStateLiveData.value =
                    SuccessPaymentViewState(productInfo)
                // Clearing before saving leaves only the latest email and purchase stored.
                repository.clearPurchaseEmail()
                repository.savePurchaseEmail(productInfo.email)
                repository.clearSavedPurchases()
                repository.savePurchase(productId)
            } else {
                _viewStateLiveData.value =
                    ReadyForPaymentViewState(productInfo)
                val errorMessage = BePaidClient.getErrorMessage(beGatewayResponse.status)
                _sideEffectLiveData.value = ShowErrorDialog(errorMessage, null)
                _sideEffectLiveData.value = null
            }
        }

        // Moves out of the loading state set by pay() and asks the view to open the card-details
        // form.
        override fun onTokenReady(token: String) {
            this@RussiaPurchaseViewModel.transactionToken = token
            _viewStateLiveData.value =
                ReadyForPaymentViewState(productInfo)
            _sideEffectLiveData.value = ShowBankCardDetailsInputForm
            _sideEffectLiveData.value = null
        }
    }

    /**
     * Property initializers run in declaration order, so this must stay below
     * paymentSdkResultListener or the client would receive an uninitialized listener.
     */
    private val bePaidClient = BePaidClient(paymentSdkResultListener)

    /**
     * For example, PayBtnClick while in ChooseEmailViewState reaches that state's overload, falls
     * to its else branch and does nothing. The outer else covers a null value.
     */
    fun obtainEvent(event: RussiaPurchasesEvent) {
        when (val state = _viewStateLiveData.value) {
            is FirstScreenLoadingViewState -> reduce(event, state)
            is ChooseEmailViewState -> reduce(event, state)
            is ReadyForPaymentViewState -> reduce(event, state)
            is LoadingCardPaymentScreenViewState -> reduce(event, state)
            is SuccessPaymentViewState -> reduce(event, state)

            else -> {}
        }
    }

    private fun reduce(
        event: RussiaPurchasesEvent, state: FirstScreenLoadingViewState
    ) {
        when (event) {
            is CreateCurrentScreen -> createScreen(
                event.bundle
            )

            else -> {}
        }
    }

    /**
     * ChooseEmailBtnClick is matched here as an incoming event and forwarded unchanged as the side
     * effect.
     */
    private fun reduce(
        event: RussiaPurchasesEvent, state: ChooseEmailViewState
    ) {
        when (event) {
            is ChooseEmailBtnClick -> {
                _sideEffectLiveData.value = ChooseEmailBtnClick
                _sideEffectLiveData.value = null
            }

            is SelectedEmail -> {
                maybeShowReadyForPaymentUi(event.email)
            }

            else -> {}
        }
    }

    private fun reduce(
        event: RussiaPurchasesEvent, state: ReadyForPaymentViewState
    ) {
        when (event) {
            is PayBtnClick -> {
                pay()
            }

            else -> {}
        }
    }

    /**
     * Ignores every event while the tracking-id request or card form is pending, so repeated pay
     * taps cannot start a second order.
     */
    private fun reduce(
        event: RussiaPurchasesEvent, state: LoadingCardPaymentScreenViewState
    ) {
    }

    private fun reduce(
        event: RussiaPurchasesEvent, state: SuccessPaymentViewState
    ) {
        when (event) {
            is CloseScreen -> {
                _sideEffectLiveData.value = CloseScreen
                _sideEffectLiveData.value = null
            }

            else -> {}
        }
    }

    /**
     * A null bundle returns at once and leaves the screen loading with no error shown. The rate
     * request runs on IO, and every state change hops to Main because LiveData.value may only be
     * set on the main thread.
     */
    private fun createScreen(bundle: Bundle?) {
        bundle ?: return
        CoroutineScope(Dispatchers.IO).launch {
            val rate = repository.getRateBynRub()
            when (rate) {
                is HttpResult.Success -> {
                    withContext(Dispatchers.Main) {
                        productId = bundle.getString("product_id", "")
                        // The price arrives in millionths, so 149_990_000 becomes 149.99. A
                        // missing key gives 0.
                        productInfo.priceRub = bundle.getLong("price_rub_micro") / 1_000_000f
                        // Converts by dividing by the fetched rate and rounding to kopeck-style
                        // two places, e.g. 149.99 / 25.5 = 5.88196 becomes 5.88.
                        productInfo.priceByn = roundTo(productInfo.priceRub / rate.data, 2)
                        _viewStateLiveData.value = ChooseEmailViewState(productInfo)
                    }
                }

                is HttpResult.UnSuccess -> {
                    withContext(Dispatchers.Main) {
                        _sideEffectLiveData.value =
                            ShowErrorDialog(R.string.rus_pay_result_status_error, null)
                        _sideEffectLiveData.value = null
                    }
                }

                else -> {
                    withContext(Dispatchers.Main) {
                        _sideEffectLiveData.value =
                            ShowErrorDialog(R.string.rus_pay_result_status_error, null)
                        _sideEffectLiveData.value = null
                    }
                }
            }
        }
    }

    /**
     * A null or empty email fails validation. On success the email is written into the shared
     * productInfo before the state changes, so the ready state already carries it.
     */
    private fun maybeShowReadyForPaymentUi(email: String?) {
        if (isValidEmail(email)) {
            productInfo.email = email!!
            _viewStateLiveData.value =
                ReadyForPaymentViewState(productInfo)
        } else {
            _sideEffectLiveData.value = ShowErrorDialog(R.string.rus_pay_email_validation_error, null)
            _sideEffectLiveData.value = null
        }
    }

    /**
     * Sets the loading state before the request, so the reducer for that state swallows further
     * events. A tracking id is requested for the fixed code, the email and productId, and only on
     * success is the order handed to BePaidClient, whose outcome returns through the listener.
     */
    private fun pay() {
        _viewStateLiveData.value =
            LoadingCardPaymentScreenViewState
        CoroutineScope(Dispatchers.IO).launch {
            trackingId = null
            val response = repository.getTrackingId(
                CheckoutData(
                    "ARNY",
                    this@RussiaPurchaseViewModel.productInfo.email,
                    productId
                )
            )

            when (response) {
                is HttpResult.Success -> {
                    trackingId = response.data.trackingId
                    val trackId = this@RussiaPurchaseViewModel.trackingId
                    val price = productInfo.priceByn
                    // The order description joins the localized title and description strings with
                    // ". " between them.
                    this@RussiaPurchaseViewModel.bePaidClient.pay(
                        BePaidOrder(
                            trackId!!, price,
                            App.getInstance().getString(productInfo.title) + ". " +
                                    App.getInstance().getString(productInfo.description),
                            productId,
                            productInfo.email
                        )
                    )
                }

                is HttpResult.UnSuccess -> {
                    // 422: the purchase is already owned, keep it locally and close the screen
                    if (response.code == 422) {
                        repository.clearPurchaseEmail()
                        repository.savePurchaseEmail(productInfo.email)
                        repository.clearSavedPurchases()
                        repository.savePurchase(productId)

                        // Tapping the dialog button emits CloseScreen, so the screen closes only
                        // after the user has seen the message.
                        showNetworkErrorDialog(
                            R.string.rus_pay_result_purchase_already_owned
                        ) { _, _ ->
                            _sideEffectLiveData.value = CloseScreen
                        }
                    } else {
                        showNetworkErrorDialog(R.string.rus_pay_result_status_error, null)
                    }
                }

                else -> showNetworkErrorDialog(R.string.rus_pay_result_status_error, null)
            }
        }
    }

    /**
     * Always puts the screen back into ReadyForPaymentViewState before showing the dialog, which
     * lets the user press pay again. It switches to Main because it is called from the IO
     * coroutine in pay().
     */
    private suspend fun showNetworkErrorDialog(
        @StringRes errorMessage: Int, onClickListener: DialogInterface.OnClickListener?
    ) {
        withContext(Dispatchers.Main) {
            _viewStateLiveData.value =
                ReadyForPaymentViewState(productInfo)
            _sideEffectLiveData.value = ShowErrorDialog(
                errorMessage, onClickListener
            )
            _sideEffectLiveData.value = null
        }
    }

    /**
     * Float.toBigDecimal goes through the float's decimal string, so 5.885f scales HALF_UP to
     * 5.89. The result is turned back into a Float and may not be exact in binary.
     */
    private fun roundTo(price: Float, decimalPlace: Int): Float {
        return price.toBigDecimal().setScale(decimalPlace, RoundingMode.HALF_UP).toFloat()
    }

    /**
     * Null or empty input is rejected before the matcher runs, so the !! only ever sees non-null
     * text. The whole string must match Android's EMAIL_ADDRESS pattern.
     */
    private fun isValidEmail(target: CharSequence?): Boolean {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS
            .matcher(target!!).matches()
    }
}
