// Stand-in for the bePaid (BeGateway) mobile payments SDK 2.x: AdditionalFields, the custom-field base of request models.
package com.begateway.mobilepayments.models.network

open class AdditionalFields {
    val customFields = linkedMapOf<String, String>()

    fun addCustomField(name: String, value: String) {
        customFields[name] = value
    }
}
