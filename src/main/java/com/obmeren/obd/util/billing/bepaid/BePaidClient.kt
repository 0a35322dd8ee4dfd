/*
 * Starts a bePaid card payment for one order through the begateway mobile payments SDK. Each pay
 * call builds a fresh PaymentSdk with the store public key, the checkout endpoint and all four
 * card fields visible. It then registers the constructor's OnResultListener on that SDK and
 * requests a payment token for a checkout built from the order. The payment result arrives only
 * through that listener. getErrorMessage maps the non-successful response statuses to string
 * resources for display.
 */
package com.obmeren.obd.util.billing.bepaid

import com.begateway.mobilepayments.models.network.request.AdditionalData
import com.begateway.mobilepayments.models.network.request.Checkout
import com.begateway.mobilepayments.models.network.request.Customer
import com.begateway.mobilepayments.models.network.request.Language
import com.begateway.mobilepayments.models.network.request.Order
import com.begateway.mobilepayments.models.network.request.SaveCardPolicy
import com.begateway.mobilepayments.models.network.request.Settings
import com.begateway.mobilepayments.models.network.request.TokenCheckoutData
import com.begateway.mobilepayments.models.network.request.TransactionType
import com.begateway.mobilepayments.models.network.response.ResponseStatus
import com.begateway.mobilepayments.sdk.OnResultListener
import com.begateway.mobilepayments.sdk.PaymentSdk
import com.begateway.mobilepayments.sdk.PaymentSdkBuilder
import com.obmeren.obd.R
import com.obmeren.obd.data.network.BePaidPaymentCredentialsProvider

class BePaidClient(private val resultCallback: OnResultListener) {

    companion object {
        /**
         * Drives both the SDK debug mode and the checkout test flag, so this one value switches
         * both.
         */
        val IS_TEST_PAYMENTS = false

        /**
         * Only the five listed statuses map to messages; any other status throws
         * IllegalArgumentException, so callers must filter those statuses out first.
         */
        fun getErrorMessage(status: ResponseStatus): Int {
            return when (status) {
                ResponseStatus.TIME_OUT -> R.string.rus_pay_result_status_timeout
                ResponseStatus.INCOMPLETE -> R.string.rus_pay_result_status_incomplete
                ResponseStatus.CANCELED -> R.string.rus_pay_result_status_canceled
                ResponseStatus.FAILED -> R.string.rus_pay_result_status_failed
                ResponseStatus.ERROR -> R.string.rus_pay_result_status_error
                else -> throw IllegalArgumentException()
            }
        }
    }

    /**
     * Replaced on each pay call and holds the most recently built SDK.
     */
    private var sdk: PaymentSdk? = null
    private val PAYMENT_ENDPOINT = "https://checkout.bepaid.by/ctp/api/"
    private val BE_NOTIFICATION_ENDPOINT = "https://payments-backend.example/dev/notification"

    /**
     * Read once, when each client instance is constructed.
     */
    private val STORE_PUBLIC_KEY =
        BePaidPaymentCredentialsProvider().storePublicKey

    /**
     * Builds a new SDK on every call rather than reusing the stored one, and the resultCallback
     * listener is attached to each SDK it builds.
     */
    private fun initPaymentSdk(): PaymentSdk {
        val builder = PaymentSdkBuilder()
        builder.setDebugMode(IS_TEST_PAYMENTS)
        builder.setPublicKey(STORE_PUBLIC_KEY)
        builder.setCardNumberFieldVisibility(true)
        builder.setCardCVCFieldVisibility(true)
        builder.setCardDateFieldVisibility(true)
        builder.setCardHolderFieldVisibility(true)
        builder.setEndpoint(PAYMENT_ENDPOINT)
        val sdk = builder.build()
        sdk.addCallBackListener(resultCallback)
        this.sdk = sdk
        return sdk
    }

    suspend fun pay(order: BePaidOrder) {
        // Payment cost
        val amountCoins = Math.round(order.priceByn * 100.0)
        val sdk = initPaymentSdk()

        val checkout = Checkout(
            test = IS_TEST_PAYMENTS,
            transactionType = TransactionType.PAYMENT,
            order = Order(
                amount = amountCoins,
                currency = "BYN",
                description = order.description,
                trackingId = "${order.trackingId}",
                additionalData = AdditionalData().apply {
                    // Attaches productId to the order's additional data, so it is sent along with
                    // the payment request.
                    addCustomField("product_id", order.productId)
                }
            ),
            settings = Settings(
                returnUrl = "http://stuburl.com",
                autoReturn = 0,
                language = Language.RUSSIAN,
                saveCardPolicy = SaveCardPolicy(false),
                notificationUrl = BE_NOTIFICATION_ENDPOINT
            ),
            customer = Customer(email = order.email)
        )

        val checkoutData = TokenCheckoutData(checkout)
        // Returns without the payment outcome; success or failure is reported later through
        // resultCallback.
        sdk.getPaymentToken(checkoutData)
    }
}
