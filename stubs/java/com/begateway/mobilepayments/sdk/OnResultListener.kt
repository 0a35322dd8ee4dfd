// Stand-in for the bePaid (BeGateway) mobile payments SDK 2.x: OnResultListener, the payment result callback.
package com.begateway.mobilepayments.sdk

import com.begateway.mobilepayments.models.network.response.BeGatewayResponse

interface OnResultListener {
    fun onPaymentFinished(beGatewayResponse: BeGatewayResponse, cardToken: String?)
    fun onTokenReady(token: String)
}
