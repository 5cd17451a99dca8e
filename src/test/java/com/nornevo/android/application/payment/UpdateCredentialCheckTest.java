/*
 * Checks what the payment activity does when it is resumed with version_number set below the
 * installed version. setUp signs in, opens the payment activity and writes version 1. Each test
 * then returns to that activity and waits for the check, which writes 1613609941 as the version.
 * Accepted credentials and an unreachable gateway both keep the session, while a key the gateway
 * rejects signs out.
 */
package com.nornevo.android.application.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nornevo.android.AppHost;
import com.nornevo.android.Session;
import com.nornevo.android.application.login.LoginActivity;
import com.nornevo.android.crypto.CipherHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The payment screen coming back after an update: the stored version is older than the installed one. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCredentialCheckTest {
    private Activity payment;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        payment = Session.open("solo", "Solo-pass-1", null);
        prefs = PreferenceManager.getDefaultSharedPreferences(payment);
        // commit writes synchronously, so the older version is in place before any test returns to
        // the activity.
        prefs.edit().putInt("version_number", 1).commit();
    }

    @Test
    public void acceptedCredentialsKeepTheSession() throws Exception {
        returnAndKeepTheSession();
    }

    @Test
    public void aCheckThatCannotReachTheGatewayKeepsTheSession() throws Exception {
        // Being offline must not count as a rejection of the credentials.
        AppHost.offline();
        returnAndKeepTheSession();
    }

    private void returnAndKeepTheSession() throws Exception {
        AppHost.returnTo(payment);
        // The rewritten version marks that the check has run, and only after that do the session
        // assertions mean anything.
        AppHost.await(() -> prefs.getInt("version_number", 0) == 1613609941);
        assertFalse(payment.isFinishing());
        assertNull(shadowOf(payment).getNextStartedActivity());
        // The encrypted username is still readable after the check.
        assertEquals("solo_cafe", CipherHelper.instance.readEncryptedSetting(payment, "pref_username"));
    }

    @Test
    public void rejectedCredentialsSignOut() throws Exception {
        // Replaces the stored key with one the gateway rejects.
        CipherHelper.instance.writeEncryptedSetting(payment, "pref_api_key", "k1-revoked");
        AppHost.returnTo(payment);
        AppHost.await(payment::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
        // Signing out removes both the key and the username, while the version is still brought up
        // to date.
        assertFalse(prefs.contains("pref_api_key") || prefs.contains("pref_username"));
        assertEquals(1613609941, prefs.getInt("version_number", 0));
    }
}
