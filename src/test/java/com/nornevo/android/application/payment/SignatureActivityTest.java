/*
 * Runs a sale that needs a signature, then drives the SignatureActivity that the payment screen
 * starts for a result. AppHost.forResult hands the started activity to a callback, and idle then
 * lets the result reach the payment screen. The tests cover three cases: accepting a drawn
 * signature, which attaches it to the sale and opens the receipt prompt; cancelling, which shows a
 * notice and voids the sale; and a cancel made while the device reports no network.
 */
package com.nornevo.android.application.payment;

import static com.nornevo.android.application.payment.PaymentScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.application.ApiSettings;
import com.nornevo.gateway.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureActivityTest {
    @Test
    public void acceptedSignatureIsAddedToTheSaleThenTheReceiptIsOffered() throws Exception {
        TransactionActivity screen = open();
        // The keyed 2500 reads back as $25.00 on the signature screen, and sell returns once
        // signatureOpened holds.
        GatewayStandIn.Txn sale = sell(screen, "2500", signatureOpened(screen));

        AppHost.forResult(screen, signature -> {
            assertEquals("$25.00", text(signature.findViewById(R.id.amount_text_data)));
            assertEquals(signature.getString(R.string.label_approved), text(signature.findViewById(R.id.transactionStatus)));
            draw(signature.findViewById(R.id.signature_pad));
            signature.findViewById(R.id.accept_button).performClick();
            // Accepting finishes the activity, and waiting for that keeps the callback from
            // returning before the result is set.
            AppHost.await(signature::isFinishing);
        });
        // Runs the main looper so the payment screen handles the result and shows the receipt
        // prompt.
        idle();

        // The stored signature is a PNG image in data URL form.
        assertTrue(sale.signature.startsWith("data:image/png;base64,"));
        Dialog prompt = receiptPrompt();
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.signatureAccepted).getVisibility());
        assertEquals(screen.getString(R.string.label_signature_success_message), text(prompt.findViewById(R.id.signatureAccepted)));
        assertEquals(screen.getString(R.string.would_you_like_a_receipt), text(prompt.findViewById(R.id.wouldLikeReceipt)));
    }

    @Test
    public void cancelShowsTheNoticeAndVoidsTheSale() throws Exception {
        TransactionActivity screen = open();
        GatewayStandIn.Txn sale = sell(screen, "2500", signatureOpened(screen));

        AppHost.forResult(screen, signature -> {
            signature.findViewById(R.id.cancel_button_value).performClick();
            // Cancelling starts a notice activity for a result from the signature screen, so the
            // nested forResult drives that notice.
            AppHost.forResult(signature, notice -> {
                assertEquals(notice.getString(R.string.Transaction_was_not_completed), text(notice.findViewById(R.id.customTextOverlay)));
                // The void's result clears this flag; wait for it before closing the notice.
                AppHost.await(() -> !ApiSettings.FACTORY.getInstance().getVoidPending());
                notice.findViewById(R.id.cancelButton).performClick();
            });
            assertTrue(signature.isFinishing());
        });

        // The sale is flagged voided, and the newest Txn is the void itself. It is linked to the
        // sale by parent_xid and carries the EMV card removal reason code.
        assertEquals(true, sale.get("voided"));
        GatewayStandIn.Txn voided = last();
        assertEquals("void", voided.get("action"));
        assertEquals(sale.get("xid"), voided.get("parent_xid"));
        assertTrue(voided.request.contains("<ReasonCode>EMV_CARD_REMOVAL</ReasonCode>"));
    }

    @Test
    public void cancelWhileOfflineLeavesTheNextSignatureReported() throws Exception {
        TransactionActivity screen = open();
        sell(screen, "2500", signatureOpened(screen));
        // The current network info is kept so it can be put back once the cancel click has been
        // handled.
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        AppHost.forResult(screen, signature -> {
            // Connectivity is removed only around the cancel click and is restored before the
            // notice is closed.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            signature.findViewById(R.id.cancel_button_value).performClick();
            shadowOf(connectivity).setActiveNetworkInfo(online);
            AppHost.forResult(signature, notice -> notice.findViewById(R.id.cancelButton).performClick());
            assertTrue(signature.isFinishing());
        });
        idle();

        // A second sale, of 1500, must still go through the signature screen to a receipt prompt
        // that reports the signature as accepted.
        sell(screen, "1500", signatureOpened(screen));
        AppHost.forResult(screen, signature -> {
            draw(signature.findViewById(R.id.signature_pad));
            signature.findViewById(R.id.accept_button).performClick();
            AppHost.await(signature::isFinishing);
        });
        idle();
        assertEquals(View.VISIBLE, receiptPrompt().findViewById(R.id.signatureAccepted).getVisibility());
    }
}
