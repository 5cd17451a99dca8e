package com.nornevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.nornevo.android.model.CachedMerchantAccount;

/** Signs in as a user would, through the sign-in screen and the account wizard, against the gateway stand-in. */
public final class Session {
    private Session() {
    }

    /** Signs in on a new sign-in screen; returns the screen it started (the wizard), or the sign-in screen when none. */
    public static Activity signIn(String login, String password) throws Exception {
        AppHost.gateway();
        Activity screen = AppHost.launch(AppHost.launcherIntent());
        ((EditText) screen.findViewById(R.id.login_id_text)).setText(login);
        ((EditText) screen.findViewById(R.id.login_password_text)).setText(password);
        screen.findViewById(R.id.sign_in_button).performClick();
        View progress = screen.findViewById(R.id.sign_in_progressbar);
        AppHost.await(() -> progress.getVisibility() != View.VISIBLE);
        Activity next = AppHost.next(screen);
        return next == null ? screen : next;
    }

    /** Picks the named merchant (null: the one preselected) in the wizard and presses Next; returns the screen Next opened. */
    public static Activity choose(Activity wizard, String merchant) throws Exception {
        pick(wizard, merchant);
        wizard.findViewById(R.id.nextButton).performClick();
        return AppHost.next(wizard);
    }

    /** Signs in and chooses the named merchant (null: the only one); the payment screen that Next starts stays unopened. */
    public static void signIn(String login, String password, String merchant) throws Exception {
        Activity wizard = signIn(login, password);
        pick(wizard, merchant);
        wizard.findViewById(R.id.nextButton).performClick();
        shadowOf(wizard).getNextStartedActivity();
    }

    private static void pick(Activity wizard, String merchant) throws Exception {
        if (merchant != null) {
            Spinner accounts = wizard.findViewById(R.id.account_spinner);
            for (int i = 0; i < accounts.getCount(); i++) {
                if (merchant.equals(((CachedMerchantAccount) accounts.getItemAtPosition(i)).getName())) {
                    accounts.setSelection(i);
                }
            }
            AppHost.await(() -> true);
        }
    }

    /** Signs in as `solo` (an EMV merchant), chooses the reader named by the string resource, opens the payment screen. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T signIn(int reader) throws Exception {
        AppHost.install();
        Activity wizard = signIn("solo", "Solo-pass-1");
        Spinner devices = wizard.findViewById(R.id.select_device_spinner);
        AppHost.await(() -> devices.getCount() == 2);
        devices.setSelection(wizard.getString(reader).equals(devices.getItemAtPosition(0)) ? 0 : 1);
        AppHost.await(() -> true);
        return (T) choose(wizard, null);
    }

    /** Signs in and opens the payment screen of the named merchant (null: the only one). */
    public static Activity open(String login, String password, String merchant) throws Exception {
        return choose(signIn(login, password), merchant);
    }
}
