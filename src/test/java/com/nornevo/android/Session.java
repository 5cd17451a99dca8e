package com.nornevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

/** Signs in as `solo` (an EMV merchant) as a user would: LoginActivity, then the wizard. */
public final class Session {
    private Session() {
    }

    /** Chooses the reader named by the string resource in the wizard, taps Next; returns the payment screen. */
    public static <T extends Activity> T signIn(int reader) throws Exception {
        AppHost.install();
        AppHost.gateway();
        Activity login = AppHost.launch(AppHost.launcherIntent());
        ((TextView) login.findViewById(R.id.login_id_text)).setText("solo");
        ((TextView) login.findViewById(R.id.login_password_text)).setText("Solo-pass-1");
        login.findViewById(R.id.sign_in_button).performClick();
        AppHost.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity wizard = AppHost.next(login);
        Spinner devices = wizard.findViewById(R.id.select_device_spinner);
        AppHost.await(() -> devices.getCount() == 2);
        devices.setSelection(wizard.getString(reader).equals(devices.getItemAtPosition(0)) ? 0 : 1);
        AppHost.await(() -> true);
        wizard.findViewById(R.id.nextButton).performClick();
        return AppHost.next(wizard);
    }
}
