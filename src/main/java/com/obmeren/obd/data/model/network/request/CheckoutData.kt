package com.obmeren.obd.data.model.network.request

/**
 * The backend's checkout request: which app, for which buyer email and product.
 */
data class CheckoutData(
    val app: String,
    val email: String,
    val productId: String
)
