package com.obmeren.obd.util.billing.bepaid

/**
 * One payment as BePaidClient sends it to bePaid.
 */
data class BePaidOrder(
    val trackingId: Long,
    val priceByn: Float,
    val description: String,
    val productId: String,
    val email: String
)
