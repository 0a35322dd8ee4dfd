/*
 * Events the restore screen sends its view model: the address from the account chooser, which is
 * null when none was picked, and the restore button. The side-effect classes extend this sealed
 * class, so a when over RusRestorePurchasesEvent must cover them as well.
 */
package com.obmeren.obd.ui.model.purchases

import android.content.DialogInterface
import androidx.annotation.StringRes

sealed class RusRestorePurchasesEvent {
    class SelectedEmail(val email: String?) : RusRestorePurchasesEvent()
    object RestorePurchasesBtnClick : RusRestorePurchasesEvent()
}

/**
 * One-shot effects for the restore screen; the screen sends the button clicks back as events.
 */
sealed class RusRestorePurchasesSideEffectEvent : RusRestorePurchasesEvent() {
    object ChooseEmailBtnClick : RusRestorePurchasesSideEffectEvent()
    object CloseScreen : RusRestorePurchasesSideEffectEvent()
    class ShowErrorDialog(
        @StringRes val message: Int,
        listener: DialogInterface.OnClickListener? = null
    ) : RusRestorePurchasesSideEffectEvent() {
        // without a listener the OK button only closes the dialog
        val onClickListener: DialogInterface.OnClickListener =
            listener ?: DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
    }
}
