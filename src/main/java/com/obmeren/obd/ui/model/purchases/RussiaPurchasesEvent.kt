/*
 * Events the purchase screen sends its view model: creation with a bundle that may be null, the
 * account the chooser returned (null when none was picked), and the pay button. The side-effect
 * classes extend this sealed class, so a when over RussiaPurchasesEvent must cover them as well.
 */
package com.obmeren.obd.ui.model.purchases

import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes

sealed class RussiaPurchasesEvent {
    class CreateCurrentScreen(val bundle: Bundle?) : RussiaPurchasesEvent()
    class SelectedEmail(val email: String?) : RussiaPurchasesEvent()
    object PayBtnClick : RussiaPurchasesEvent()
}

/**
 * One-shot effects for the screen. They are events too, because the screen sends some of them
 * (the button clicks) back through the view model.
 */
sealed class RussiaPurchasesSideEffectEvent : RussiaPurchasesEvent() {
    object ChooseEmailBtnClick : RussiaPurchasesSideEffectEvent()
    object ShowBankCardDetailsInputForm : RussiaPurchasesSideEffectEvent()
    object CloseScreen : RussiaPurchasesSideEffectEvent()
    class ShowErrorDialog(
        @StringRes val message: Int,
        listener: DialogInterface.OnClickListener? = null
    ) : RussiaPurchasesSideEffectEvent() {
        // without a listener the OK button only closes the dialog
        val onClickListener: DialogInterface.OnClickListener =
            listener ?: DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
    }
}
