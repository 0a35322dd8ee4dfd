/*
 * Talks to the payment backend over HttpURLConnection and keeps the purchase state in Settings.
 * Every backend call goes through request, which runs on Dispatchers.IO and builds the URL from
 * baseUrl plus a path. request turns the reply into Success, UnSuccess or Error, so callers only
 * supply the path, an optional JSON body and a parser. The local methods store the buyer email and
 * switch the app between free and full.
 */
package com.obmeren.obd.data.repository

import android.preference.PreferenceManager
import com.obmeren.obd.App
import com.obmeren.obd.data.Settings
import com.obmeren.obd.data.model.network.request.CheckoutData
import com.obmeren.obd.data.model.network.response.TrackingIdResponse
import com.obmeren.obd.data.network.HttpResult
import com.obmeren.obd.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The app maker's payment backend (HTTP + JSON) and the locally saved Russian purchases.
 * The backend's base address is the default preference [BACKEND_URL_KEY].
 */
class PaymentRepository {

    companion object {
        const val BACKEND_URL_KEY = "pref_payments_backend_url"
        const val DEFAULT_BACKEND_URL = "https://payments-backend.example/dev/"
        private const val TAG = "PaymentRepository"
        private const val FULL_APP_VERSION = "full_app_version"
        private const val TIMEOUT_MS = 15000
    }

    private val settings: Settings
        get() = Settings.getInstance(App.getInstance())

    /** RUB for one BYN. */
    suspend fun getRateBynRub(): HttpResult<Float> =
        request("rate", null) { JSONObject(it).getDouble("rate").toFloat() }

    suspend fun getTrackingId(checkoutData: CheckoutData): HttpResult<TrackingIdResponse> {
        val body = JSONObject()
            .put("app", checkoutData.app)
            .put("email", checkoutData.email)
            .put("product_id", checkoutData.productId)
        // The JSON keys are product_id and tracking_id, not the Kotlin property names.
        return request("checkout", body) { TrackingIdResponse(JSONObject(it).getLong("tracking_id")) }
    }

    /** The product ids bought with this email. */
    suspend fun getPurchases(app: String, email: String): HttpResult<Array<String>> =
        request("purchases?app=${encode(app)}&email=${encode(email)}", null) {
            val purchases = JSONObject(it).getJSONArray("purchases")
            Array(purchases.length()) { i -> purchases.getString(i) }
        }

    fun clearPurchaseEmail() {
        settings.setRusPurchasesEmail("")
    }

    fun savePurchaseEmail(email: String) {
        settings.setRusPurchasesEmail(email)
    }

    fun clearSavedPurchases() {
        // Clearing means marking the app free again; the stored email is left to
        // clearPurchaseEmail.
        settings.setIsRusAppFree(true)
    }

    fun savePurchase(productId: String) {
        // Only the full-version product changes state; any other id is ignored, and nothing here
        // turns the app free again.
        if (productId == FULL_APP_VERSION) {
            settings.setIsRusAppFree(false)
        }
    }

    fun savePurchase(productIds: Array<String>) {
        productIds.forEach { savePurchase(it) }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun baseUrl(): String {
        val url = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
            .getString(BACKEND_URL_KEY, DEFAULT_BACKEND_URL) ?: DEFAULT_BACKEND_URL
        // Adds a missing trailing slash, so a stored …/dev gives …/dev/rate instead of …/devrate.
        return if (url.endsWith("/")) url else "$url/"
    }

    /**
     * GET, or POST when there is a body; a 2xx body goes through [parse].
     */
    private suspend fun <T> request(
        path: String, body: JSONObject?, parse: (String) -> T
    ): HttpResult<T> = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(baseUrl() + path).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status, bounded by the 15 s
            // timeouts.
            val code = connection.responseCode
            if (code in 200..299) {
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // If the parser throws, for example a JSONException on a missing key, the catch
                // below turns it into Error, not Success.
                HttpResult.Success(parse(text))
            } else {
                // errorStream can be null when the reply has no body, so the message may be null.
                val text = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                Log.w(TAG, "$path: HTTP $code $text")
                HttpResult.UnSuccess(code, text)
            }
        } catch (e: Exception) {
            Log.e(TAG, "$path: ${e.message}", e)
            HttpResult.Error(e)
        } finally {
            // Runs on every outcome and releases the connection.
            connection?.disconnect()
        }
    }
}
