/*
 * Picks the edition label in a fixed order: when isRusFree is false the Russian full edition wins
 * before isFree is read; otherwise isFree chooses between free and full.
 */
package com.obmeren.obd.util

import android.content.Context
import com.obmeren.obd.R
import com.obmeren.obd.data.Settings

object AppEditionProvider {

    @JvmStatic
    fun getAppEdition(context: Context): String? {
        val settings = Settings.getInstance(context)
        val edition = when {
            !settings.isRusFree -> R.string.app_edition_rus_full
            settings.isFree -> R.string.app_edition_free
            else -> R.string.app_edition_full
        }
        return context.getString(edition)
    }
}
