/*
 * Screen states of the purchase flow. The two loading states are objects with no data; the others
 * carry the product, so the view can render title, prices and email from the state alone.
 */
package com.obmeren.obd.ui.model.purchases

sealed class RussiaPurchasesViewState {
    object FirstScreenLoadingViewState : RussiaPurchasesViewState()
    class ChooseEmailViewState(val product: RussiaPurchaseProduct) : RussiaPurchasesViewState()
    class ReadyForPaymentViewState(val product: RussiaPurchaseProduct) : RussiaPurchasesViewState()
    object LoadingCardPaymentScreenViewState : RussiaPurchasesViewState()
    class SuccessPaymentViewState(val product: RussiaPurchaseProduct) : RussiaPurchasesViewState()
}
