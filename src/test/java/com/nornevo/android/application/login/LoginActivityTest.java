/*
 * Checks that the launcher intent opens LoginActivity with its sign-in fields, save option and
 * button visible, the version line built from the label and the app's version, and the progress
 * bar invisible before any attempt.
 */
package com.nornevo.android.application.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void launcherShowsTheSignInScreen() throws Exception {
        AppHost.install();
        Activity activity = AppHost.launch(AppHost.launcherIntent());

        assertTrue(activity instanceof LoginActivity);
        for (int id : new int[] {R.id.login_id_text, R.id.login_password_text, R.id.save_login, R.id.sign_in_button}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        TextView version = activity.findViewById(R.id.app_version);
        assertEquals(activity.getString(R.string.label_app_version) + " 5.4.0 (1613609941)", version.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sign_in_progressbar).getVisibility());
    }
}
