// Stand-in for the bePaid (BeGateway) mobile payments SDK 2.x: PaymentSdkBuilder.
package com.begateway.mobilepayments.sdk

class PaymentSdkBuilder {
    /**
     * These setters ignore their argument and only return the builder; the SDK's builder applies
     * each setting.
     */
    fun setDebugMode(debugMode: Boolean) = this
    fun setPublicKey(publicKey: String) = this
    fun setCardNumberFieldVisibility(visible: Boolean) = this
    fun setCardCVCFieldVisibility(visible: Boolean) = this
    fun setCardDateFieldVisibility(visible: Boolean) = this
    fun setCardHolderFieldVisibility(visible: Boolean) = this
    fun setEndpoint(endpoint: String) = this

    fun build(): PaymentSdk = PaymentSdk().also { PaymentSdk.current = it }
}
