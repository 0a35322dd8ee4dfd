/*
 * Supplies the store public key that bePaid payments are made with.
 */
package com.obmeren.obd.data.network

/**
 * The shop's bePaid public key, issued with the merchant account (the sources carry none).
 */
class BePaidPaymentCredentialsProvider {
    val storePublicKey: String = ""
}
