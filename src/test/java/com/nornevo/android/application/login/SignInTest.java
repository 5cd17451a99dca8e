/*
 * Robolectric tests of signing in. A right password leads to LoginWizardActivity with the account
 * list and the saved login id. Wrong or empty credentials show the authentication toast. Three
 * logo taps switch the environment, and the forgot-password and agreement links open outside the
 * app. setUp installs AppHost before each test, and every test starts from the launcher intent or
 * from Session.signIn.
 */
package com.nornevo.android.application.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.Session;
import com.nornevo.android.application.LoginWizardActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void setUp() throws Exception {
        AppHost.install();
    }

    @Test
    public void rightPasswordOpensTheWizardAndSavedLoginIsFilledInNextTime() throws Exception {
        AppHost.gateway();
        Activity screen = AppHost.launch(AppHost.launcherIntent());
        ((EditText) screen.findViewById(R.id.login_id_text)).setText("multi");
        ((EditText) screen.findViewById(R.id.login_password_text)).setText("Multi-pass-2");
        screen.findViewById(R.id.save_login).performClick();
        screen.findViewById(R.id.sign_in_button).performClick();
        // The progress bar turns VISIBLE as soon as the button is clicked, before the answer
        // arrives.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sign_in_progressbar).getVisibility());
        AppHost.await(screen::isFinishing);

        Activity wizard = AppHost.next(screen);
        assertTrue(wizard instanceof LoginWizardActivity);
        Spinner accounts = wizard.findViewById(R.id.account_spinner);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < accounts.getCount(); i++) {
            names.add(accounts.getItemAtPosition(i).toString());
        }
        // The spinner starts with a prompt entry, followed by one entry per account of this login.
        assertEquals("[Select an account, North Books, Mobile Repairs, Market Stall]", names.toString());

        Activity again = AppHost.launch(AppHost.launcherIntent());
        // Because save_login was clicked, the next launch comes back with the user id filled in.
        assertEquals("multi", ((TextView) again.findViewById(R.id.login_id_text)).getText().toString());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsShowTheAuthenticationError() throws Exception {
        // The attempts are a wrong password, an empty user id, and an empty password. Each one
        // must end on the login screen with the same error.
        String[][] attempts = {{"solo", "Solo-pass-2"}, {"", "Solo-pass-1"}, {"solo", ""}};
        for (String[] attempt : attempts) {
            // Resetting the toasts makes each attempt check its own toast, not one left over from
            // the previous attempt.
            ShadowToast.reset();
            Activity screen = Session.signIn(attempt[0], attempt[1]);
            assertTrue(screen instanceof LoginActivity);
            assertEquals(screen.getString(R.string.error_authentication), ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.sign_in_progressbar).getVisibility());
        }
    }

    @Test
    public void threeTapsOnTheLogoSwitchTheNextSignInToStaging() throws Exception {
        Activity screen = AppHost.launch(AppHost.launcherIntent());
        View logo = screen.findViewById(R.id.logo);
        // Each tap is a down and an up event at the same instant. Three taps must open the
        // environment dialog.
        for (int i = 0; i < 3; i++) {
            long now = SystemClock.uptimeMillis();
            logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            logo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((Spinner) dialog.findViewById(R.id.select_environment_spinner)).setSelection(1);
        dialog.findViewById(R.id.okButton).performClick();
        // Choosing spinner position 1 and pressing OK stores 1 under pref_environment, where 0 is
        // the default read here.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(screen).getInt("pref_environment", 0));

        // Debug logging for the RestTemplate tag is turned on so that the logged request line can
        // show which host the sign-in was sent to.
        ShadowLog.setLoggable("RestTemplate", Log.DEBUG);
        assertTrue(Session.signIn("solo", "Solo-pass-1") instanceof LoginWizardActivity);
        assertTrue(ShadowLog.getLogsForTag("RestTemplate").stream().anyMatch(log ->
                log.msg.startsWith("POST request for \"https://staging.gateway.example/h/merchant_api/mobile_auth?iuuid=")));
    }

    @Test
    public void forgotPasswordAndAgreementOpenTheirPages() throws Exception {
        Activity screen = AppHost.launch(AppHost.launcherIntent());
        assertEquals("https://gateway.example/h/cp/password_resets/new", open(screen, R.string.forgot_password));
        assertEquals("http://gateway.example/downloads/user_agreement.pdf", open(screen, R.string.user_agreement));
    }

    /**
     * Clicks the first view whose text matches the label. The started intent must be an implicit
     * ACTION_VIEW with no component, and the method returns its data string.
     */
    private static String open(Activity screen, int label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertNull(intent.getComponent());
        return intent.getDataString();
    }
}
