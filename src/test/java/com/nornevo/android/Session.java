package com.nornevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import com.nornevo.android.model.CachedMerchantAccount;

/** Signs in as a user would: LoginActivity, then the account (by name, or the only one) and Next on LoginWizardActivity. */
public final class Session {
    private Session() {
    }

    public static void signIn(String login, String password, String merchant) throws Exception {
        AppHost.gateway();
        Activity screen = AppHost.launch(AppHost.launcherIntent());
        ((TextView) screen.findViewById(R.id.login_id_text)).setText(login);
        ((TextView) screen.findViewById(R.id.login_password_text)).setText(password);
        screen.findViewById(R.id.sign_in_button).performClick();
        AppHost.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Activity wizard = AppHost.next(screen);
        Spinner accounts = wizard.findViewById(R.id.account_spinner);
        for (int i = 0; merchant != null && i < accounts.getCount(); i++) {
            if (merchant.equals(((CachedMerchantAccount) accounts.getItemAtPosition(i)).getName())) {
                accounts.setSelection(i);
            }
        }
        AppHost.await(() -> true);
        wizard.findViewById(R.id.nextButton).performClick();
        shadowOf(wizard).getNextStartedActivity(); // the payment screen that Next opens stays unopened
    }
}
