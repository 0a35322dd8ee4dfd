package com.obmeren.obd.ui.model.purchases

import androidx.annotation.StringRes

/**
 * The restore screen's data: the chosen email and, once restored, the found product's title and
 * description (string resource ids, 0 while no known product was found).
 */
class RusRestorePurchasesUiModel(
    var email: String = "",
    @StringRes var title: Int = 0,
    @StringRes var description: Int = 0
)
