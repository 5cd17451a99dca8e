/*
 * Drives the account wizard from sign-in onward against the in-process gateway, with logins that
 * yield one merchant, several merchants and none. Each test inspects the wizard's spinners,
 * buttons and stored preferences. It also checks the intents the wizard starts, which are read
 * from the shadow and not launched unless Session.choose opens them.
 */
package com.nornevo.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.Session;
import com.nornevo.android.application.login.LoginActivity;
import com.nornevo.android.application.payment.TransactionActivity;
import com.nornevo.android.crypto.CipherHelper;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginWizardActivityTest {
    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a fresh application, so permissions and service bindings are
        // set up again every time.
        AppHost.install();
    }

    @Test
    public void singleMerchantIsPreselectedAndNextSavesTheSession() throws Exception {
        Activity wizard = Session.signIn("solo", "Solo-pass-1");
        Spinner accounts = wizard.findViewById(R.id.account_spinner);
        // A single account means no placeholder entry, so the count is exactly one and that
        // account is already selected.
        assertEquals(1, accounts.getCount());
        assertEquals("Solo Cafe", accounts.getSelectedItem().toString());
        assertEquals("[Audio jack reader, Bluetooth chip reader]", devices(wizard));

        Activity payment = Session.choose(wizard, null);
        assertTrue(payment instanceof TransactionActivity);
        assertTrue(wizard.isFinishing());
        assertEquals("Solo Cafe", ((TextView) payment.findViewById(R.id.business_name)).getText().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(payment);
        // The raw preference must not hold the plain name; only CipherHelper's decryption yields
        // it, so the name is stored encrypted.
        assertNotEquals("solo_cafe", prefs.getString("pref_username", null));
        assertEquals("solo_cafe", CipherHelper.instance.readEncryptedSetting(payment, "pref_username"));
        assertEquals("k1-3f9a7c2e5b8d4e61", CipherHelper.instance.readEncryptedSetting(payment, "pref_api_key"));
        assertTrue(prefs.getBoolean("pref_view_transaction_history", false));
        // With no device picked, the first entry of the device list is the one saved.
        assertEquals("Audio jack reader", prefs.getString("pref_device", null));
    }

    @Test
    public void severalMerchantsStartWithThePlaceholderAndOfferDevicesByEmv() throws Exception {
        Activity wizard = Session.signIn("multi", "Multi-pass-2");
        Spinner accounts = wizard.findViewById(R.id.account_spinner);
        // Several accounts put a placeholder at position zero, and the device choice stays hidden
        // until a real account is picked.
        assertEquals("Select an account", accounts.getSelectedItem().toString());
        assertEquals(View.GONE, wizard.findViewById(R.id.select_device_layout).getVisibility());
        wizard.findViewById(R.id.nextButton).performClick();
        assertEquals("Select an account", ShadowToast.getTextOfLatestToast());
        // Next with the placeholder only warns by toast and starts nothing.
        assertNull(shadowOf(wizard).getNextStartedActivity());

        accounts.setSelection(1);
        // One looper pass lets the spinner deliver the selection, which fills the device list.
        AppHost.await(() -> true);
        assertEquals("[Audio jack reader, Bluetooth chip reader]", devices(wizard));
        Activity payment = Session.choose(wizard, "Mobile Repairs");
        // The device list follows the chosen account: picking Mobile Repairs shrinks it to the
        // audio jack reader.
        assertEquals("[Audio jack reader]", devices(wizard));
        assertEquals("Mobile Repairs", ((TextView) payment.findViewById(R.id.business_name)).getText().toString());
    }

    @Test
    public void aTurnedWizardKeepsItsAccounts() throws Exception {
        // rotate hands back the recreated instance, so the choice is made on it and the accounts
        // must have survived the restart.
        Activity wizard = AppHost.rotate(Session.signIn("multi", "Multi-pass-2"));
        Activity payment = Session.choose(wizard, "Mobile Repairs");
        assertEquals("Mobile Repairs", ((TextView) payment.findViewById(R.id.business_name)).getText().toString());
    }

    @Test
    public void backClearsTheSessionAndReturnsToSignIn() throws Exception {
        Activity wizard = Session.signIn("solo", "Solo-pass-1");
        PreferenceManager.getDefaultSharedPreferences(wizard).edit().putString("pref_api_key", "earlier").apply();
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
        // Back starts the sign-in screen again rather than only finishing.
        assertEquals(LoginActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(wizard).contains("pref_api_key"));
    }

    @Test
    public void loginWithoutAccountsShowsTheSupportButtonsWhichCallAndMail() throws Exception {
        Activity wizard = Session.signIn("newbie", "Newbie-pass-3");
        ViewGroup noAccounts = wizard.findViewById(R.id.empty_layout);
        assertTrue(noAccounts.isShown());
        assertEquals(View.GONE, wizard.findViewById(R.id.non_empty_layout).getVisibility());
        // Children one and two of the empty layout are the phone and mail buttons; each must open
        // a VIEW intent on its URI.
        assertEquals("tel:18005550100", open(wizard, noAccounts.getChildAt(1)));
        assertEquals("mailto:support@gateway.example", open(wizard, noAccounts.getChildAt(2)));
    }

    /**
     * Joins the spinner's labels in list order, for example [Audio jack reader] when one entry
     * remains.
     */
    private static String devices(Activity wizard) {
        Spinner devices = wizard.findViewById(R.id.select_device_spinner);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < devices.getCount(); i++) {
            names.add(devices.getItemAtPosition(i).toString());
        }
        return names.toString();
    }

    /**
     * Clicks the button, checks that it started a VIEW intent and returns that intent's data
     * string for comparison.
     */
    private static String open(Activity screen, View button) {
        button.performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
