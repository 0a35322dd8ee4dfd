// Stand-in for the bePaid (BeGateway) mobile payments SDK 2.x: PaymentSdk (no bePaid service; the card form ends unpaid).
package com.begateway.mobilepayments.sdk

import android.content.Context
import android.content.Intent
import com.begateway.mobilepayments.models.network.request.TokenCheckoutData
import com.begateway.mobilepayments.models.network.response.BeGatewayResponse
import com.begateway.mobilepayments.models.network.response.ResponseStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PaymentSdk internal constructor() {

    private val listeners = mutableListOf<OnResultListener>()

    fun addCallBackListener(listener: OnResultListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    /** Hands out a payment token on the main thread, as the SDK reports results there. */
    suspend fun getPaymentToken(checkoutData: TokenCheckoutData) {
        withContext(Dispatchers.Main) {
            // Hands every listener a fixed token with no network call; the SDK's own call asks the
            // bePaid server for one.
            listeners.toList().forEach { it.onTokenReady("stand-in-token") }
        }
    }

    internal fun finishPayment(status: ResponseStatus) {
        listeners.toList().forEach {
            it.onPaymentFinished(BeGatewayResponse(status, "stand-in card form"), null)
        }
    }

    companion object {
        /** The SDK built last; its listeners get the card form's result. */
        @JvmStatic
        var current: PaymentSdk? = null
            internal set

        /** How the card form ends: unpaid (CANCELED) unless a test's own call sets another status. */
        @JvmStatic
        var cardFormStatus: ResponseStatus = ResponseStatus.CANCELED

        @JvmStatic
        fun getCardFormIntent(context: Context): Intent = Intent(context, CardFormActivity::class.java)
    }
}
