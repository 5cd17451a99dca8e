/*
 * Opens SettingsActivity from a signed-in payment screen and edits two entries through the dialogs
 * they open. Tapping an entry starts a DialogHolderActivity whose intent data is the preference
 * key. That activity shows an input dialog and finishes when a button is pressed. edit and press
 * share the holder field, so press must follow edit. The tests check that OK stores a new API key
 * only in encrypted form and that Cancel leaves the username as stored.
 */
package com.nornevo.android.application.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.Session;
import com.nornevo.android.application.DialogHolderActivity;
import com.nornevo.android.crypto.CipherHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private PreferenceActivity settings;
    private Activity holder;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        Activity payment = Session.open("solo", "Solo-pass-1", null);
        settings = AppHost.launch(new Intent(payment, SettingsActivity.class));
        // prefs gives the raw stored values, so the tests can compare them with what CipherHelper
        // decrypts.
        prefs = PreferenceManager.getDefaultSharedPreferences(settings);
    }

    @Test
    public void okStoresTheNewApiKeyEncrypted() throws Exception {
        // These two entries must be present on the settings screen.
        assertNotNull(settings.findPreference("pref_terminal_number"));
        assertNotNull(settings.findPreference("pref_sample_rate"));
        AlertDialog dialog = edit("pref_api_key");
        EditText input = dialog.findViewById(R.id.view_input);
        // The dialog opens with the currently stored key, already decrypted, in the input.
        assertEquals("k1-3f9a7c2e5b8d4e61", input.getText().toString());
        input.setText("k9-new");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // The raw preference holds something other than the plain key, while reading it through
        // CipherHelper gives the new key back.
        assertNotEquals("k9-new", prefs.getString("pref_api_key", null));
        assertEquals("k9-new", CipherHelper.instance.readEncryptedSetting(settings, "pref_api_key"));
    }

    @Test
    public void cancelKeepsTheUsername() throws Exception {
        // The raw stored value is compared, so no decryption is needed.
        String stored = prefs.getString("pref_username", null);
        AlertDialog dialog = edit("pref_username");
        ((EditText) dialog.findViewById(R.id.view_input)).setText("someone_else");
        // Cancel must leave the stored value as it was, even after the input was changed.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);

        assertEquals(stored, prefs.getString("pref_username", null));
    }

    private void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // holder is the activity that edit found, and its finishing shows that the button's
        // handling is complete.
        AppHost.await(holder::isFinishing);
    }

    /** Taps the entry on the settings list; returns the input dialog of the screen it opened. */
    private AlertDialog edit(String key) throws Exception {
        ListView list = settings.getListView();
        // Clicks each list position whose preference key matches. If none matches, no activity
        // starts and the intent below is null.
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(settings).peekNextStartedActivity();
        // The started intent carries the key as its data string.
        assertEquals(key, intent.getDataString());
        // Starts the activity the click queued and keeps it for press.
        holder = AppHost.next(settings);
        assertTrue(holder instanceof DialogHolderActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the two keys used here are handled, so any key other than pref_api_key expects the
        // username title.
        assertEquals(settings.getString(key.equals("pref_api_key") ? R.string.pref_api_key : R.string.pref_username),
                shadowOf(dialog).getTitle().toString());
        return dialog;
    }
}
