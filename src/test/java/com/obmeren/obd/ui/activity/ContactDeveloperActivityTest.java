/*
 * Opens ContactDeveloperActivity through its start intent with a subject, fills the form and
 * presses send, then checks the intents the screen starts. A blank problem field is refused, with
 * an error on that field alone and nothing started. A full form starts a chooser wrapping a
 * send-multiple email that attaches obd_logs.txt from the app's files dir through the file
 * provider. The screen finishes only after the chooser's callback broadcast reports which app was
 * picked.
 */
package com.obmeren.obd.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;

import com.obmeren.obd.R;
import com.obmeren.obd.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactDeveloperActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ContactDeveloperActivity open(String subject) {
        return Robolectric.buildActivity(ContactDeveloperActivity.class,
                ContactDeveloperActivity.getStartIntent(app, subject)).setup().get();
    }

    /**
     * The problem text comes from the caller; the other four fields always get the same values.
     */
    private static void fill(ContactDeveloperActivity activity, String problem) {
        ((EditText) activity.findViewById(R.id.et_problem)).setText(problem);
        ((EditText) activity.findViewById(R.id.et_brand)).setText("Toyota");
        ((EditText) activity.findViewById(R.id.et_model)).setText("Corolla");
        ((EditText) activity.findViewById(R.id.et_year)).setText("2008");
        ((EditText) activity.findViewById(R.id.et_engine)).setText("1.6");
    }

    @Test
    public void emptyProblemFieldIsRefused() {
        ContactDeveloperActivity activity = open("");
        // A problem of spaces only is expected to count as empty, so the problem text is trimmed
        // before the check.
        fill(activity, "  ");
        activity.findViewById(R.id.btn_send_email).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.message_field_exception),
                ((EditText) activity.findViewById(R.id.et_problem)).getError().toString());
        // Only the problem field gets an error; the filled brand field stays clear.
        assertNull(((EditText) activity.findViewById(R.id.et_brand)).getError());
    }

    @Test
    public void sendingAttachesTheCommandLogAndTheChooserCallbackClosesTheScreen() throws Exception {
        File log = new File(app.getFilesDir(), "obd_logs.txt");
        // The log is written before the screen opens, under the file name the screen attaches.
        Files.write(log.toPath(), "010C\r\n41 0C 1A F8".getBytes(StandardCharsets.UTF_8));
        ContactDeveloperActivity activity = open("noise");
        fill(activity, "Engine stalls");
        activity.findViewById(R.id.btn_send_email).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        // The subject is expected to contain "][" followed by the subject passed to the start
        // intent.
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("][noise"));
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Engine stalls") && text.contains("Corolla") && text.contains("2008"));
        assertEquals(app.getString(R.string.developer_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        ArrayList<Uri> uris = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.obmeren.obd.fileprovider", uris.get(0).getAuthority());
        // Querying the URI resolves it through the file provider; a matching display name and size
        // show the attachment is the log written above.
        try (Cursor cursor = app.getContentResolver().query(uris.get(0), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("obd_logs.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(log.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }

        // The chooser tells the app's receiver which app the user picked.
        assertFalse(activity.isFinishing());
        ComponentName picked = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // The chooser carries an IntentSender; sending it with EXTRA_CHOSEN_COMPONENT does what
        // the system does once the user picks an app.
        IntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        callback.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, picked), null, null);
        // Idling delivers the broadcast to the app's receiver; only after that is the screen
        // finishing.
        TestSupport.idle();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(picked, broadcasts.get(broadcasts.size() - 1).getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT));
        assertTrue(activity.isFinishing());
    }
}
