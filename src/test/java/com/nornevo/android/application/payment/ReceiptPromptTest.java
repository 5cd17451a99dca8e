/*
 * Drives a sale through the payment screen with pref_is_visa_signature_required passed as false,
 * so the receipt prompt dialog appears with no signature step, and then exercises that dialog.
 * Each test starts from sellWithoutSignature, which fills the three fields the tests share. The
 * PaymentScreen helpers open the screen and run the sale, and AppHost waits for the asynchronous
 * results. Outcomes are checked both on the dialog's views and on the Txn record's receipts list.
 */
package com.nornevo.android.application.payment;

import static com.nornevo.android.application.payment.PaymentScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.data.ReceiptSendWebService;
import com.nornevo.gateway.GatewayStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The receipt prompt after a sale whose card brand (Visa here) needs no signature. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPromptTest {
    private TransactionActivity screen;
    private GatewayStandIn.Txn sale;
    private Dialog prompt;

    private void sellWithoutSignature() throws Exception {
        screen = open("pref_is_visa_signature_required", false);
        // The third argument is the condition sell waits for, here the receipt prompt being shown.
        sale = sell(screen, "1500", () -> receiptPrompt() != null);
        prompt = receiptPrompt();
        // No signature was taken, so the dialog's signature-accepted line must stay hidden;
        // SignatureActivityTest checks the opposite case.
        assertEquals(View.GONE, prompt.findViewById(R.id.signatureAccepted).getVisibility());
    }

    @Test
    public void emailedReceiptIsSentThenThanksAndTheRatePrompt() throws Exception {
        sellWithoutSignature();
        emailReceipt(prompt, "pat@example.com");
        // Sending happens asynchronously, and the no-thanks text switching to the thanks label
        // marks that the send finished.
        AppHost.await(() -> text(prompt.findViewById(R.id.noThanksId)).equals(screen.getString(R.string.label_thanks)));

        assertEquals(List.of("pat@example.com"), sale.receipts);
        // Pressing OK on the prompt leads to the rating dialog, whose title is checked once the
        // looper has run.
        prompt.findViewById(R.id.okButton).performClick();
        idle();
        assertEquals(screen.getString(R.string.how_did_we_do), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void receiptThatCantReachTheGatewayShowsTheFailure() throws Exception {
        sellWithoutSignature();
        // The flag is reset in the finally block so that a failed await does not leave the gateway
        // unreachable for anything that runs afterwards.
        AppHost.gateway().unreachable = true;
        try {
            emailReceipt(prompt, "pat@example.com");
            AppHost.await(() -> text(prompt.findViewById(R.id.noThanksId)).equals(screen.getString(R.string.label_transaction_response_error)));
        } finally {
            AppHost.gateway().unreachable = false;
        }
        assertTrue(sale.receipts.isEmpty());
    }

    @Test
    public void invalidEmailIsRefusedAndNothingIsSent() throws Exception {
        sellWithoutSignature();
        // The address has no dot after the @, so it must be refused before any service is started.
        emailReceipt(prompt, "pat@example");

        assertEquals("Please enter valid email id", ShadowToast.getTextOfLatestToast());
        Intent started;
        // Drains every queued started service, since getNextStartedService removes each one it
        // returns, and checks that none of them is the receipt sender.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertNotEquals(ReceiptSendWebService.class.getName(), started.getComponent().getClassName());
        }
        assertTrue(sale.receipts.isEmpty());
    }

    @Test
    public void noThanksShowsItsText() throws Exception {
        sellWithoutSignature();
        // Declining hides the confirmation row and shows the message row with the thanks text, and
        // no send is involved.
        prompt.findViewById(R.id.noThankYouButton).performClick();

        assertEquals(View.GONE, prompt.findViewById(R.id.confirmationLinearLayout).getVisibility());
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.noThankYouLayoutMessage).getVisibility());
        assertEquals(screen.getString(R.string.label_thanks), text(prompt.findViewById(R.id.noThanksId)));
    }
}
