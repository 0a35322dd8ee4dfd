/*
 * Forwards each broadcast intent to one callback held in the companion object and shared by all
 * instances; with no callback set, broadcasts are dropped.
 */
package com.obmeren.obd.model.sharelogdeveloper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Told by the email chooser which target the user picked; hands the intent on to the callback.
 */
class SendEmailChooserBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private var receiverCallBack: ReceiverCallBack? = null

        @JvmStatic
        fun setReceiverCallBack(callBack: ReceiverCallBack?) {
            // Pass null to stop forwarding; a later call replaces the earlier callback.
            receiverCallBack = callBack
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        receiverCallBack?.onReceive(intent)
    }
}
