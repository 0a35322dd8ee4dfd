package com.obmeren.obd.ui.model.purchases

import androidx.annotation.StringRes
import com.obmeren.obd.R

/**
 * The product shown on the Russian purchase screen. Prices are filled from the launching extras
 * (RUB) and the backend's BYN/RUB rate; the email comes from the account chooser.
 */
class RussiaPurchaseProduct(
    @StringRes var title: Int = R.string.rus_pay_full_version_title,
    @StringRes var description: Int = R.string.rus_pay_full_version_description,
    var priceByn: Float = 0f,
    var priceRub: Float = 0f,
    var email: String = ""
)
