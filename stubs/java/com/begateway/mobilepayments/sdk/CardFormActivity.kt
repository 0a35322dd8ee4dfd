// Stand-in for the bePaid (BeGateway) mobile payments SDK 2.x: its card form screen, which here takes no card and ends at once.
package com.begateway.mobilepayments.sdk

import android.app.Activity
import android.os.Bundle

class CardFormActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reports cardFormStatus and closes at once; the SDK's card form waits for the user to
        // enter a card.
        PaymentSdk.current?.finishPayment(PaymentSdk.cardFormStatus)
        finish()
    }
}
