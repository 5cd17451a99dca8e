/*
 * Robolectric tests of ReceiptActivity and of what history does with a tapped row. They check the
 * fields shown for keyed and chip sales, the message dialog shown for a failed row, refunds that
 * succeed or are refused, sharing a receipt by email, and the snackbars shown to a merchant
 * without the needed permissions. Receipts come from Fixture.receipt or from tapping a history
 * row. A refund goes through the confirm dialog returned by Fixture.refund and is then checked on
 * the gateway object from AppHost.gateway(), whose recorded transactions carry their action,
 * parent_xid, raw request and receipts.
 */
package com.nornevo.android.application.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.Session;
import com.nornevo.android.application.payment.PaymentScreen;
import com.nornevo.android.data.TransactionXmlBuilder;
import com.nornevo.android.model.PaymentReviewItem;
import com.nornevo.android.model.PaymentReviewResults;
import com.nornevo.gateway.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiptActivityTest {
    @Test
    public void tapOnARowShowsItsReceiptAndUpReturnsToHistory() throws Exception {
        AppHost.install();
        Session.signIn("solo", "Solo-pass-1", null);
        // A chip sale with tip and tax from the payment review.
        TransactionXmlBuilder builder = Fixture.chip("12.30", "6011000990139424", "A0000001523010", "Discover");
        PaymentReviewResults review = new PaymentReviewResults();
        review.getItems().add(new PaymentReviewItem("$10.00", "Coffee", null, 1));
        review.setTip(new PaymentReviewItem("$1.50", "Tip (15%)", "15", 1));
        review.setTax(new PaymentReviewItem("$0.80", "Tax (8%)", "8", 1));
        // The review has one item plus a tip and a tax line. The receipt must show them as the
        // item, tax and tip rows, and hide a second item row.
        builder.setOrderItems("10.00", "Coffee", null, null, review);
        Fixture.post(builder);
        GatewayStandIn.Txn sale = Fixture.last();

        ReceiptActivity receipt = Fixture.receipt(0);

        // Each pair is {expected text, view id name}, and assertShown resolves the view by that
        // name. The same $12.30 must appear both as the attempted and the authorized amount.
        String[][] shown = {{"Solo Cafe", "merchant"}, {"Ada Lovelace", "customer"}, {"Coffee", "description_value"},
                {"$10.00", "item_1_amount"}, {"Tax (8%)", "item_tax_description_value"}, {"$0.80", "item_tax_amount"},
                {"Tip (15%)", "item_tip_description_value"}, {"$1.50", "item_tip_amount"}, {"SALE", "transaction_type"},
                {String.valueOf(sale.get("auth_code")), "auth_code"}, {String.valueOf(sale.get("xid")), "tran_id"},
                {"Discover", "card_type"}, {"xxxx xxxx xxxx 9424", "card_last_4"}, {"12/2034", "card_exp"},
                {"ada@example.com", "email_value"}, {"97201", "postal_value"}, {"$12.30", "attempted"}, {"$12.30", "authorized"},
                {"A0000001523010", "tran_aid"}, {"ARQC", "cryptogram_type"}, {"0000008000", "tvr_id"}, {"1E0300", "cvr_id"},
                {"0105A04003220000", "iad_id"}, {"1A2B3C4D", "un_id"}};
        assertShown(receipt, shown);
        assertEquals(View.GONE, receipt.findViewById(R.id.item_2_description_value).getVisibility());
        assertEquals(View.GONE, receipt.findViewById(R.id.pan_table_row).getVisibility());
        // The refund button is visible for a signed-in merchant who has history, unlike in the
        // test without permissions below.
        assertTrue(receipt.findViewById(R.id.button_refund).isShown());

        // Up goes to the manifest's parent through the system, which Robolectric leaves out.
        assertTrue(shadowOf(receipt).clickMenuItem(android.R.id.home));
        assertEquals(HistoryActivity.class.getName(), NavUtils.getParentActivityIntent(receipt).getComponent().getClassName());
    }

    @Test
    public void visaChipReceiptShowsTheChipDetails() throws Exception {
        AppHost.install();
        Session.signIn("solo", "Solo-pass-1", null);
        Fixture.post(Fixture.chip("3.10", "4111111111111111", "A0000000031010", "VISA CREDIT"));

        ReceiptActivity receipt = Fixture.receipt(0);

        String[][] shown = {{"Visa", "card_type"}, {"CHIP", "tran_data_source"}, {"A0000000031010", "tran_aid"},
                {"xxxx xxxx xxxx 1111", "pan_id"}, {"ARQC", "cryptogram_type"}, {"0000008000", "tvr_id"},
                {"1E0300", "cvr_id"}, {"0105A04003220000", "iad_id"}, {"1A2B3C4D", "un_id"}};
        assertShown(receipt, shown);
    }

    @Test
    public void aRowWithAnErrorMessageShowsTheMessageInstead() throws Exception {
        AppHost.install();
        Session.signIn("solo", "Solo-pass-1", null);
        Fixture.post(Fixture.keyed("9.99", "4111111111111112"));
        Fixture.post(Fixture.keyed("9.98", "4111111111111112"));
        // The gateway may list a failed transaction under the action "error" too.
        Fixture.last().put("action", "error");

        HistoryActivity history = Fixture.history().get();
        Fixture.loadAll(history, "solo_cafe");
        for (int row = 1; row >= 0; row--) {
            assertEquals("Error", ((TextView) Fixture.row(history, row).findViewById(R.id.view_tran_type)).getText().toString());
        }
        Fixture.tap(history, 0);
        AppHost.await(() -> true);

        // Tapping a failed row starts no activity. Instead a message dialog appears under the tag
        // "HistoryActivity.MessageDialog".
        assertNull(shadowOf(history).getNextStartedActivity());
        DialogFragment message = (DialogFragment) history.getSupportFragmentManager().findFragmentByTag("HistoryActivity.MessageDialog");
        assertEquals("No auth code Transaction error: Invalid card number",
                shadowOf((android.app.AlertDialog) message.getDialog()).getMessage().toString());
    }

    @Test
    public void refundIsSentAndHistoryThenShowsTheCredit() throws Exception {
        AppHost.install();
        Session.signIn("solo", "Solo-pass-1", null);
        GatewayStandIn.Txn sale = Fixture.sale("7.25");
        ReceiptActivity receipt = Fixture.receipt(0);

        android.app.AlertDialog confirm = Fixture.refund(receipt);
        assertEquals("Refund this transaction?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for the success toast. By then the please-wait dialog must be gone.
        AppHost.await(() -> "Refund submitted successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pleaseWait());

        GatewayStandIn.Txn credit = Fixture.last();
        assertEquals("credit", credit.get("action"));
        assertEquals(sale.get("xid"), credit.get("parent_xid"));
        // The refund request has to name the sale's xid as its OperationXID, and the recorded
        // credit must point back to the sale through parent_xid.
        assertTrue(credit.request.contains("<TranRefundTransaction><OperationXID>" + sale.get("xid") + "</OperationXID>"));
        // The receipt in front took the completion broadcast: no notification.
        NotificationManager notifications = (NotificationManager) receipt.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // The receipt then goes up to history, which Android starts anew.
        HistoryActivity back = Fixture.history().get();
        Fixture.loadAll(back, "solo_cafe");
        View row = Fixture.row(back, 0);
        assertEquals(credit.get("xid"), Fixture.rows(back).getItem(0).getXid());
        assertEquals("Credit", ((TextView) row.findViewById(R.id.view_tran_type)).getText().toString());
        // The credit row shows the sale's full amount, so a refund is for the whole sale.
        assertEquals("$7.25", ((TextView) row.findViewById(R.id.view_total)).getText().toString());
        assertEquals("credit", ((TextView) row.findViewById(R.id.view_history_description)).getText().toString());
    }

    @Test
    public void refundTheGatewayRefusesClosesThePleaseWaitAndShowsItsMessage() throws Exception {
        AppHost.install();
        Session.signIn("solo", "Solo-pass-1", null);
        GatewayStandIn.Txn sale = Fixture.sale("5.60");
        ReceiptActivity receipt = Fixture.receipt(0);
        // The count is taken before refundElsewhere. Across that refund and the refused one, the
        // count must grow by exactly one.
        int recorded = AppHost.gateway().transactions().size();

        Fixture.refundElsewhere(sale);
        Fixture.refund(receipt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the please-wait dialog appear before it is checked, and
        // before the gateway's refusal closes it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pleaseWait());
        AppHost.await(() -> !pleaseWait());
        assertEquals(recorded + 1, AppHost.gateway().transactions().size());
        // The gateway's message must appear in a dialog.
        PaymentScreen.awaitDialog("Transaction already refunded");
    }

    @Test
    public void shareSendsTheReceiptAndHistoryReloadsItsRow() throws Exception {
        AppHost.install();
        Session.signIn("solo", "Solo-pass-1", null);
        GatewayStandIn.Txn sale = Fixture.sale("4.40");
        HistoryActivity history = Fixture.history().get();
        Fixture.loadAll(history, "solo_cafe");
        // The row object is kept so that its replacement can be detected by identity once history
        // reloads after sharing.
        Object shownRow = Fixture.rows(history).getItem(0);
        Fixture.tap(history, 0);
        ReceiptActivity receipt = AppHost.next(history);
        AppHost.await(() -> true);

        receipt.findViewById(R.id.button_share).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = find(dialog.getWindow().getDecorView(), EditText.class);
        // The share dialog's EditText is filled in with the customer's email and is then changed
        // to another address.
        assertEquals("ada@example.com", email.getText().toString());
        email.setText("grace@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> true);
        assertEquals(receipt.getString(R.string.toast_email_queued_for_delivery), ShadowToast.getTextOfLatestToast());
        // After the email is queued, the receipt closes itself.
        assertTrue(receipt.isFinishing());

        // The wait ends when row 0 is a new object, which shows that history rebuilt its row. The
        // sale then records only the new address as a receipt recipient.
        AppHost.await(() -> Fixture.rows(history).getItem(0) != shownRow);
        assertEquals(java.util.List.of("grace@example.com"), sale.receipts);
        assertEquals(sale.get("xid"), Fixture.rows(history).getItem(0).getXid());
    }

    @Test
    public void withoutThePermissionsShareAndRefundShowTheirSnackbars() throws Exception {
        AppHost.install();
        Session.signIn("multi", "Multi-pass-2", "Market Stall");
        // Fixture.post returns the stored row id, which is passed as the extra that opens this
        // receipt directly.
        long row = Fixture.post(Fixture.keyed("6.00", "4111111111111111"));
        int recorded = AppHost.gateway().transactions().size();
        // The merchant has no history: its receipt opens from the transaction-complete notification.
        ReceiptActivity receipt = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ReceiptActivity.class)
                .putExtra("com.nornevo.android.key.TRANSACTION_ROW_ID", row));
        TextView merchant = receipt.findViewById(R.id.merchant);
        // The merchant field is filled in after the receipt opens, so the test waits for text
        // instead of reading it at once.
        AppHost.await(() -> merchant.length() > 0);
        // The row was stored without a customer name.
        assertEquals("", ((TextView) receipt.findViewById(R.id.customer)).getText().toString());

        receipt.findViewById(R.id.button_share).performClick();
        AppHost.await(() -> true);
        assertEquals(receipt.getString(R.string.sending_receipts_disabled), snackbar(receipt));
        receipt.findViewById(R.id.button_refund).performClick();
        AppHost.await(() -> true);
        assertEquals(receipt.getString(R.string.void_reversal_disabled), snackbar(receipt));
        // Neither button reached the gateway: no new transaction was recorded and no receipt was
        // sent.
        assertEquals(recorded, AppHost.gateway().transactions().size());
        assertTrue(Fixture.last().receipts.isEmpty());
    }

    /** Each {text, view id name} pair: the receipt shows the text in that view. */
    private static void assertShown(ReceiptActivity receipt, String[][] shown) {
        for (String[] field : shown) {
            // The id name is looked up in the app package. It is also used as the assertion
            // message, so a failure names the field.
            TextView view = receipt.findViewById(receipt.getResources().getIdentifier(field[1], "id", receipt.getPackageName()));
            assertEquals(field[1], field[0], view.getText().toString());
            assertTrue(field[1], view.isShown());
        }
    }

    /** Whether the receipt's please-wait dialog shows. */
    private static boolean pleaseWait() {
        // Any ProgressDialog that is still showing counts. The refund tests use this to see
        // whether the please-wait dialog is open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    private static String snackbar(Activity activity) {
        // The snackbar text is looked up by the Material library's view id anywhere in the window.
        // The test finds it without holding a reference to the Snackbar itself.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    /**
     * A depth-first search that returns the first view of the given type, checking a view before
     * its children, or null if none matches. The share dialog's email field is found this way.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
