// Stand-in for the bePaid (BeGateway) mobile payments SDK 2.x: the checkout request models.
package com.begateway.mobilepayments.models.network.request

import com.begateway.mobilepayments.models.network.AdditionalFields

enum class TransactionType { PAYMENT }

/**
 * Only RUSSIAN is defined here, while the SDK's Language enum also offers other languages such as
 * English.
 */
enum class Language { RUSSIAN }

class SaveCardPolicy(val enabled: Boolean)

class AdditionalData : AdditionalFields()

class Customer(val email: String? = null)

class Order(
    val amount: Long,
    val currency: String,
    val description: String,
    val trackingId: String? = null,
    val additionalData: AdditionalData? = null
)

class Settings(
    val returnUrl: String? = null,
    val autoReturn: Int = 0,
    val language: Language? = null,
    val saveCardPolicy: SaveCardPolicy? = null,
    val notificationUrl: String? = null
)

class Checkout(
    val test: Boolean = false,
    val transactionType: TransactionType,
    val order: Order,
    val settings: Settings,
    val customer: Customer? = null
)

class TokenCheckoutData(val checkout: Checkout)
