/*
 * Exercises TransactionActivity, the keyed payment screen, from entry through the gateway and
 * back. Most tests key an amount and card with key and send with submit or a direct click on the
 * submit view. They then check the Txn the gateway records (last), the locally stored row for its
 * xid (stored), and what the screen shows as toasts, dialogs, notifications or a started activity.
 * The count from sent, compared before and after, proves that rejected input reaches no gateway.
 * The surcharge helper builds the confirmation that two tests answer in opposite ways.
 */
package com.nornevo.android.application.payment;

import static com.nornevo.android.application.payment.PaymentScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.application.history.HistoryActivity;
import com.nornevo.android.data.NorneVoWebService;
import com.nornevo.gateway.GatewayStandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransactionActivityTest {
    @Test
    public void keyedSaleIsApprovedStoredAndOpensTheSignatureScreen() throws Exception {
        TransactionActivity screen = open();
        // The amount is keyed in cents, so 1234 shows as $12.34. Month 12 and year 30 become the
        // expiry the gateway records as 2030.
        key(screen, "1234", VISA, "12", "30");
        assertEquals("$12.34", text(screen.findViewById(R.id.view_amount)));
        submit(screen);

        AppHost.await(signatureOpened(screen));
        GatewayStandIn.Txn sale = last();
        assertEquals("sale", sale.get("action"));
        assertEquals("ok", sale.get("status"));
        // The gateway total is the number 12.34, while the signature screen gets the same amount
        // as the string 12.34 without a dollar sign.
        assertEquals(12.34, sale.get("total"));
        assertEquals("1111", sale.get("card_last_four"));
        assertEquals("2030", sale.get("card_exp_year"));
        assertTrue(sale.request.contains("<CVVNumber>123</CVVNumber>"));
        // peek leaves the intent queued, so it can still be inspected afterwards.
        Intent signature = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(SignatureActivity.class.getName(), signature.getComponent().getClassName());
        assertEquals("12.34", signature.getStringExtra("Amount_Data"));
        // The local row keeps the outcome as T or F; the declined test checks the F side.
        ContentValues row = stored(screen, sale.get("xid"));
        assertEquals("T", row.getAsString("succeeded"));
        assertEquals(12.34, row.getAsDouble("total"), 0);
        // Once the ordered result broadcast is delivered, the screen in front has aborted it: no notification.
        AppHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> NorneVoWebService.RESULT_BROADCAST_ACTION.equals(i.getAction())));
        // Lets any pending notification work run before asserting that none was posted.
        idle();
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void authOnlySendsPreauth() throws Exception {
        TransactionActivity screen = open();
        // Tapping the right tab selects auth-only mode, shown by its parent view becoming
        // selected.
        screen.findViewById(R.id.right_text).performClick();
        assertTrue(screen.findViewById(R.id.right_parent).isSelected());

        GatewayStandIn.Txn auth = sell(screen, "500", signatureOpened(screen));

        // An auth-only request carries an empty Preauth element, and the gateway records the
        // action as auth.
        assertTrue(auth.request.contains("<Preauth />"));
        assertEquals("auth", auth.get("action"));
        assertEquals("ok", auth.get("status"));
    }

    @Test
    public void backOnThePaymentScreenAfterAnAuthOnlyASaleIsSentAsASale() throws Exception {
        TransactionActivity screen = open();
        screen.findViewById(R.id.right_text).performClick();
        sell(screen, "6150", signatureOpened(screen));
        // Finishing the signature screen without a signature brings the user back, and after idle
        // the left tab, sale, is selected again.
        AppHost.forResult(screen, signature -> signature.finish());
        idle();
        assertTrue(screen.findViewById(R.id.left_parent).isSelected());

        GatewayStandIn.Txn sale = sell(screen, "2500", signatureOpened(screen));
        assertEquals("sale", sale.get("action"));
        // Because of the mode reset, this request goes out as a sale with no Preauth element.
        assertFalse(sale.request.contains("<Preauth />"));
    }

    @Test
    public void saleFailingAfterTheScreenWasLeftIsNotifiedWithoutACrash() throws Exception {
        TransactionActivity screen = open();
        // This card number fails the Luhn check (the same digits ending in 1 pass), and the
        // gateway declines it with Invalid card number.
        key(screen, "1000", "4111111111111112", "12", "30");
        submit(screen);
        idle();
        // The screen is left before the decline arrives, so the failure must be reported as a
        // notification instead of a dialog.
        AppHost.leave(screen);

        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, and its content intent targets the history screen.
        AppHost.await(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification failed = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Transaction failed", shadowOf(failed).getContentTitle().toString());
        assertEquals(HistoryActivity.class.getName(), shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void emptyAmountAsksForOne() throws Exception {
        TransactionActivity screen = open();
        key(screen, "", VISA, "12", "30");
        // The submit view is clicked directly here; with no amount, the screen only toasts and
        // opens no dialog.
        screen.findViewById(R.id.submit_button_view).performClick();
        idle();

        assertEquals(screen.getString(R.string.label_insert_amount), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void monthOutsideOneToTwelveIsInvalidAndNothingIsSent() throws Exception {
        TransactionActivity screen = open();
        // sent is read before keying so the later comparison covers everything this test does.
        int before = sent();
        // Month 13 lies outside 1 to 12, so the data is refused with the invalid-data toast.
        key(screen, "1000", VISA, "13", "30");
        submit(screen);
        idle();

        assertTrue(ShadowToast.showedToast(screen.getString(R.string.label_invalid_transaction_data)));
        assertEquals(before, sent());
    }

    @Test
    public void shortCardNumberAsksForTheCardAndNothingIsSent() throws Exception {
        TransactionActivity screen = open();
        int before = sent();
        // A four-digit card number gets its own prompt for card details, not the invalid-data
        // toast, and nothing is sent.
        key(screen, "1000", "4111", "12", "30");
        submit(screen);
        idle();

        assertEquals(screen.getString(R.string.label_card_enter_information), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast(screen.getString(R.string.label_invalid_transaction_data)));
        assertEquals(before, sent());
    }

    @Test
    public void requiredFieldLeftEmptyIsMarked() throws Exception {
        // Makes first name required. Leaving it empty must mark the field with an error, make the
        // optional section visible and open no dialog.
        TransactionActivity screen = open("pref_first_name_required", true);
        key(screen, "1000", VISA, "12", "30");
        screen.findViewById(R.id.submit_button_view).performClick();
        idle();

        assertEquals(screen.getString(R.string.label_missing_required_fields), ShadowToast.getTextOfLatestToast());
        TextView firstName = screen.findViewById(R.id.view_first_name);
        assertEquals(screen.getString(R.string.label_field_is_required), String.valueOf(firstName.getError()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.optional_view).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void declinedCardShowsTheGatewayMessage() throws Exception {
        TransactionActivity screen = open();
        key(screen, "1000", "4111111111111112", "12", "30");
        submit(screen);

        // The gateway's message is shown as it is in a dialog, and the stored row records the
        // failure with that same text.
        awaitDialog("Invalid card number");
        GatewayStandIn.Txn declined = last();
        assertEquals("declined", declined.get("status"));
        ContentValues row = stored(screen, declined.get("xid"));
        assertEquals("F", row.getAsString("succeeded"));
        assertEquals("Invalid card number", row.getAsString("error"));
    }

    @Test
    public void acceptedSurchargeIsShownThenTheSaleIsSent() throws Exception {
        // Returns with the surcharge dialog showing, and a positive answer lets the sale go out.
        TransactionActivity screen = surchargeConfirmation();
        AlertDialog surcharge = ShadowAlertDialog.getLatestAlertDialog();
        surcharge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(signatureOpened(screen));

        assertEquals("ok", last().get("status"));
        // The recorded total is 10.0, the keyed 1000 in cents.
        assertEquals(10.0, last().get("total"));
    }

    @Test
    public void declinedSurchargeSendsNothing() throws Exception {
        // The count is taken before the helper runs, since the helper itself goes through the
        // review and confirm.
        int before = sent();
        TransactionActivity screen = surchargeConfirmation();
        // Declining the surcharge ends with a toast and no gateway call.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals(screen.getString(R.string.error_surcharge_not_accepted), ShadowToast.getTextOfLatestToast());
        assertEquals(before, sent());
    }

    /** With the surcharge on, Submit passes the payment review, then confirms the surcharge. */
    private static TransactionActivity surchargeConfirmation() throws Exception {
        TransactionActivity screen = open("pref_is_surcharge_enable", true);
        key(screen, "1000", VISA, "12", "30");
        // With the surcharge preference on, Submit first starts the payment review for a result,
        // and the await waits for that start.
        screen.findViewById(R.id.submit_button_view).performClick();
        AppHost.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        // The review is submitted as it stands, with its line items unchanged.
        AppHost.forResult(screen, review -> review.findViewById(R.id.line_item_submit).performClick());
        // Advances the main looper's clock by one second and runs every task that falls due before
        // confirm is called.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(1));
        confirm(screen);
        // The expected text is the surcharge string formatted with $2.15 for this 1000 sale.
        awaitDialog(screen.getString(R.string.surcharge_confirm_dialog_text, "$2.15"));
        return screen;
    }
}
