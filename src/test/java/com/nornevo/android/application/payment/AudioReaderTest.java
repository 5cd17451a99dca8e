/*
 * Tests the audio-jack card reader on the payment screen. Each test signs in with the
 * DEVICE_NORNEVO reader, plugs a headset with a microphone in through the ACTION_HEADSET_PLUG
 * broadcast, and feeds swipes through AudioMonitor.swipe. The checks cover the form fields a good
 * swipe fills, the track data sent to the gateway, the toast a bad swipe shows before and after a
 * first good read, and the microphone permission path. The screen field is set by plugInReader and
 * read by the text, swipe and badSwipe helpers, so plugInReader must run first; the @After step
 * unplugs the reader again.
 */
package com.nornevo.android.application.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.Session;
import com.nornevo.gateway.GatewayStandIn;

import java.util.List;

import magstripe.audio.reader.monitor.AudioMonitor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {
    /**
     * Characters 1 to 16 of this track are compared, by substring(1, 17), with the card number
     * field, and the gateway request must carry the whole string unchanged.
     */
    private static final String TRACK = ";4111111111111111=30121010000000000000?";
    private TransactionActivity screen;

    @Test
    public void swipedCardFillsTheFormAndIsSentAsTrackData() throws Exception {
        plugInReader();
        GatewayStandIn gateway = AppHost.gateway();
        // Number of transactions recorded before the swipe, so the sale made here is the one found
        // at that index.
        int earlier = gateway.transactions().size();
        swipe(TRACK);
        // The expiry fields are filled by the swipe alone: month 12 and year 2030, before anything
        // is typed.
        assertEquals(List.of("12", "2030"), List.of(text(R.id.view_exp_month), text(R.id.view_exp_year)));
        EditText amount = screen.findViewById(R.id.view_amount);
        // The amount is typed in cents, one key at a time: 2500 becomes the total 25.0 asserted
        // below.
        for (char c : "2500".toCharArray()) amount.append(String.valueOf(c));
        screen.findViewById(R.id.submit_button_view).performClick();
        // Submit first asks for confirmation; only the positive answer sends the sale.
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SignatureActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        GatewayStandIn.Txn sale = gateway.transactions().get(earlier);
        // The recorded sale is approved, marked as swiped, and totals 25.0.
        assertEquals(List.of("ok", true, 25.0), List.of(sale.get("status"), sale.get("swiped"), sale.get("total")));
        assertTrue(sale.request.contains("<CardAccount><TrackData>" + TRACK + "</TrackData></CardAccount>"));
    }

    @Test
    public void badSwipeCalibratesUntilACardWasReadThenIsAReadError() throws Exception {
        plugInReader();
        // Order matters: the same null swipe shows the calibrating toast while no card has been
        // read yet, and the read error once one has.
        badSwipe(R.string.label_device_calibrating);
        swipe(TRACK);
        badSwipe(R.string.label_error_reading_card);
    }

    @Test
    public void microphoneGrantedFromTheAppsDialogStartsTheReader() throws Exception {
        plugInReader();
        // Taking the microphone permission away and then bringing the screen back to the front
        // makes it show the app's own dialog with the use-microphone button.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AppHost.returnTo(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.useMicroPhoneButton).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The screen asks with request code 25, and the same code is passed back below.
        assertEquals(25, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // new int[n] is filled with zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        screen.onRequestPermissionsResult(25, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // Plugging in again and getting a swipe through shows that the reader started after the
        // grant.
        plug(1);
        swipe(TRACK);
    }

    @After
    public void unplugReader() throws InterruptedException {
        // Each test plugs a reader in; this broadcast unplugs it before the next test begins.
        plug(0);
        AppHost.await(() -> true);
    }

    /**
     * Signs in with the audio-jack reader and plugs it in. A reader that an earlier test's screen
     * was still starting when unplugged hears noise until it stops.
     */
    private void plugInReader() throws Exception {
        screen = Session.signIn(R.string.DEVICE_NORNEVO);
        // AudioMonitor.swipe returns whether the swipe was taken; waiting until a null swipe is
        // refused lets a reader left over from an earlier test stop first.
        AppHost.await(() -> !AudioMonitor.swipe(null));
        plug(1);
    }

    /** The phone broadcasts a headset with a microphone plugged in (1) or out (0). */
    private static void plug(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
    }

    private void swipe(String track) throws InterruptedException {
        // Retries until the swipe is taken, then waits until the card number field shows
        // characters 1 to 16 of the track.
        AppHost.await(() -> AudioMonitor.swipe(track));
        AppHost.await(() -> text(R.id.view_card_number).equals(track.substring(1, 17)));
    }

    private void badSwipe(int message) throws InterruptedException {
        // A null swipe is an unreadable one; the toast's text shows which case the screen chose.
        AppHost.await(() -> AudioMonitor.swipe(null));
        AppHost.await(() -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
