/*
 * Drives the bottom navigation menu on the payment and history screens under Robolectric. Each
 * menu item is checked by the class of the activity its click starts, and logout by its
 * confirmation dialog and the sign-in keys left in the default preferences. setUp signs in, which
 * yields the payment screen, then launches the history screen from it; the tests and closeHistory
 * all use these two fields. The tap and answerLogout helpers wrap a click together with the check
 * that follows it.
 */
package com.nornevo.android.application.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.Session;
import com.nornevo.android.application.history.HistoryActivity;
import com.nornevo.android.application.login.LoginActivity;
import com.nornevo.android.application.payment.TransactionActivity;
import com.nornevo.android.application.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BottomNavigationTest {
    private Activity payment;
    private Activity history;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        // Signing in returns the payment screen, so it serves as the starting point for the
        // history screen too.
        payment = Session.open("solo", "Solo-pass-1", null);
        history = AppHost.launch(new Intent(payment, HistoryActivity.class));
    }

    /** History's page requests may still be running: closing it stops them before the next test starts. */
    @After
    public void closeHistory() {
        AppHost.close(history);
    }

    @Test
    public void historyHomeAndSettingsOpenTheirScreens() {
        // Tapping History while already on History still starts a new HistoryActivity.
        assertEquals(HistoryActivity.class.getName(), tap(history, R.id.action_history));
        assertEquals(TransactionActivity.class.getName(), tap(history, R.id.action_home));
        assertEquals(SettingsActivity.class.getName(), tap(history, R.id.action_settings));
    }

    @Test
    public void thePaymentScreenShowsTheMenuWithHomeCheckedAndItsItemsWork() throws Exception {
        BottomNavigationView menu = payment.findViewById(R.id.bottom_navigation);
        // Home is the checked item on the payment screen as soon as it opens.
        assertTrue(menu.getMenu().findItem(R.id.action_home).isChecked());
        assertEquals(HistoryActivity.class.getName(), tap(payment, R.id.action_history));
        assertEquals(SettingsActivity.class.getName(), tap(payment, R.id.action_settings));
        payment.findViewById(R.id.action_logout).performClick();
        // Logout opens its dialog asynchronously, so the message is read only once a dialog
        // exists.
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(payment.getString(R.string.label_prompt_sign_out), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndReturnsToSignIn() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(history);
        // Answering No must leave the screen open and the stored API key in place.
        answerLogout(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(history.isFinishing());
        assertTrue(prefs.contains("pref_api_key"));

        answerLogout(DialogInterface.BUTTON_POSITIVE);
        assertTrue(history.isFinishing());
        // Answering Yes removes both keys: the || makes the assertion fail if either one remains.
        assertFalse(prefs.contains("pref_api_key") || prefs.contains("pref_username"));
        // Bringing the payment screen back to the front is what makes it start sign-in once the
        // session is gone.
        AppHost.returnTo(payment);
        assertEquals(LoginActivity.class.getName(), shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
    }

    private static String tap(Activity screen, int item) {
        screen.findViewById(item).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap reads only the
        // activity its own click started.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private void answerLogout(int button) throws Exception {
        history.findViewById(R.id.action_logout).performClick();
        // Requiring isShowing skips a dialog left dismissed by an earlier call, so the second
        // answer goes to a fresh dialog.
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(history.getString(R.string.label_prompt_sign_out), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Waits until the dialog has closed, so the checks that follow see the result of the
        // answer.
        AppHost.await(() -> !dialog.isShowing());
    }
}
