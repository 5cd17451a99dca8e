package com.nornevo.android.application.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.Session;
import com.nornevo.gateway.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** TransactionCompleteBroadcastReceiver: a refund confirmed on a receipt that the user then leaves. */
@RunWith(RobolectricTestRunner.class)
public class TransactionCompleteNotificationTest {
    @Test
    public void successNotifiesAndOpensTheReceiptStoredOnTheDevice() throws Exception {
        GatewayStandIn.Txn sale = refundAndLeave(false);
        Notification notification = await("Transaction complete");
        GatewayStandIn.Txn credit = Fixture.last();
        assertEquals(sale.get("xid"), credit.get("parent_xid"));

        ReceiptActivity receipt = Fixture.open(ReceiptActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).get();
        AppHost.await(() -> text(receipt, R.id.tran_id).length() > 0);
        assertEquals(String.valueOf(credit.get("xid")), text(receipt, R.id.tran_id));
        assertEquals("CREDIT", text(receipt, R.id.transaction_type));
        assertEquals("Auth code: " + credit.get("auth_code"), text(receipt, R.id.auth_code));
        assertEquals("Refund for " + sale.get("auth_code"), text(receipt, R.id.description_value));
        assertEquals("$8.10", text(receipt, R.id.attempted));
        assertEquals("Visa", text(receipt, R.id.card_type));
        assertEquals("1111", text(receipt, R.id.card_last_4));
        assertEquals("ada@example.com", text(receipt, R.id.email_value));
    }

    @Test
    public void failureNotifiesAndOpensHistoryShowingTheMessageOnce() throws Exception {
        refundAndLeave(true);
        Notification notification = await("Transaction failed");

        ActivityController<HistoryActivity> controller = Fixture.open(HistoryActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        HistoryActivity history = controller.get();
        AppHost.await(() -> true);
        DialogFragment message = (DialogFragment) history.getSupportFragmentManager().findFragmentByTag("HistoryActivity.MessageDialog");
        AlertDialog dialog = (AlertDialog) message.getDialog();
        assertEquals("Transaction failed: Transaction already refunded", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> true);

        controller.pause().stop().restart().resume();
        AppHost.await(() -> true);
        assertNull(history.getSupportFragmentManager().findFragmentByTag("HistoryActivity.MessageDialog"));
    }

    /** Confirms a refund of a new sale on its receipt and leaves the receipt before the gateway answers. */
    private static GatewayStandIn.Txn refundAndLeave(boolean refundedElsewhere) throws Exception {
        AppHost.install();
        Session.signIn("solo", "Solo-pass-1", null);
        GatewayStandIn.Txn sale = Fixture.sale("8.10");
        HistoryActivity history = Fixture.history().get();
        Fixture.loadAll(history, "solo_cafe");
        Fixture.tap(history, 0);
        ActivityController<ReceiptActivity> receipt = Fixture.open(ReceiptActivity.class, shadowOf(history).getNextStartedActivity());
        AppHost.await(() -> true);
        if (refundedElsewhere) Fixture.refundElsewhere(sale);
        Fixture.refund(receipt.get()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        receipt.pause().stop();
        return sale;
    }

    private static Notification await(String title) throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(title, shadowOf(notification).getContentTitle().toString());
        return notification;
    }

    private static String text(ReceiptActivity receipt, int id) {
        return ((TextView) receipt.findViewById(id)).getText().toString();
    }
}
