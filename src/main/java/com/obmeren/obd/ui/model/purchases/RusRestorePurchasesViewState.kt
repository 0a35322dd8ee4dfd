/*
 * States the restore screen draws: choosing an email, ready to restore, loading, and a result with
 * or without found purchases. Every state except loading carries the model, so the view can redraw
 * from the state alone.
 */
package com.obmeren.obd.ui.model.purchases

sealed class RusRestorePurchasesViewState {
    class ChooseEmailViewState(val model: RusRestorePurchasesUiModel) : RusRestorePurchasesViewState()
    class ReadyForRestoreViewState(val model: RusRestorePurchasesUiModel) : RusRestorePurchasesViewState()
    object LoadingPurchasesScreenViewState : RusRestorePurchasesViewState()
    class SuccessPurchasesRestoredViewState(val model: RusRestorePurchasesUiModel) : RusRestorePurchasesViewState()
    class SuccessNoPurchasesRestoredViewState(val model: RusRestorePurchasesUiModel) : RusRestorePurchasesViewState()
}
