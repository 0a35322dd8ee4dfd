/*
 * Callback that receives the intent a broadcast receiver was given.
 */
package com.obmeren.obd.model.sharelogdeveloper

import android.content.Intent

interface ReceiverCallBack {
    fun onReceive(intent: Intent)
}
