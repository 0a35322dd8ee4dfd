/*
 * Builds an email that attaches the command log file and describes the connection profile, then
 * opens a system chooser addressed to the developer. Callers first get the intent from
 * shareLogsByEmail, then pass it to sendEmailWithCallBack, which adds the recipient and a mailto
 * selector. On API 22 and above, the chooser reports the picked target to
 * SendEmailChooserBroadcastReceiver through a PendingIntent. On older versions the private
 * sendEmail does the same without that callback.
 */
package com.obmeren.obd.model.sharelogdeveloper

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.obmeren.obd.App
import com.obmeren.obd.R
import com.obmeren.obd.data.Settings
import com.obmeren.obd.model.profile.AutoProfile
import com.obmeren.obd.obdcommands.utils.CmdLogger

import java.io.File
import java.util.ArrayList

class ShareLogManager {
    fun shareLogsByEmail(context: Context,subject:String="",form : String): Intent {
        // The profile is built from the stored brand and profile settings; its enhanced name goes
        // into the body, or "No select profile" when it is null or empty.
        val profile = AutoProfile(Settings.getInstance(context).brand, Settings.getInstance(context).profile)
        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        emailIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            context.resources.getString(R.string.cause_contact_menu_subject_message, subject)
        )
        // ACTION_SEND_MULTIPLE expects EXTRA_STREAM as an ArrayList of URIs, so the single log
        // file is wrapped in a one-item list.
        val uris = ArrayList<Uri>().apply { add(getLogFileUri(context)) }
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        emailIntent.putExtra(
            Intent.EXTRA_TEXT,
            "App version: 157\nConnection profile: ${if (profile.enhancedProfileForBrandName.isNullOrEmpty()) "No select profile" else profile.enhancedProfileForBrandName}\n$form"
        )
        return emailIntent

    }

    fun sendEmailWithCallBack(context: Context, emailIntent: Intent): Boolean {
        // The result tells the caller whether a chooser callback will follow: true on API 22 and
        // above, false on older versions.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.developer_email)))
            val selectorIntent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
            }
            // The mailto selector limits the chooser to email apps, while the outer intent still
            // carries the subject, body and attachment.
            emailIntent.selector = selectorIntent

            // The receiver is notified which target the user picked in the chooser
            val intent =
                Intent(App.getInstance().applicationContext, SendEmailChooserBroadcastReceiver::class.java)
            intent.putExtra("check", "value received")
            val pIntent = PendingIntent.getBroadcast(
                App.getInstance().applicationContext,
                125,
                intent,
                // Mutable, so the chooser can add the picked target (EXTRA_CHOSEN_COMPONENT)
                PendingIntent.FLAG_MUTABLE
            )
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.share_logs), pIntent.intentSender))
            true
        } else {
            sendEmail(context, emailIntent)
            false
        }
    }

    private fun sendEmail(context: Context, emailIntent: Intent) {
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.developer_email)))
        val selectorIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
        }
        emailIntent.selector = selectorIntent

        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.share_logs)))


    }

    /**
     * Exposes the log file in internal storage as a content URI; getUriForFile throws if this
     * authority or path is not configured for the app's FileProvider.
     */
    private fun getLogFileUri(context: Context): Uri {
        return FileProvider.getUriForFile(
            context,
            "com.obmeren.obd.fileprovider", File(context.filesDir, CmdLogger.LOG_FILE_NAME)
        )
    }

}
