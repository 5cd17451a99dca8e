package com.nornevo.android.application.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.Session;
import com.nornevo.android.data.TransactionDatabase;
import com.nornevo.gateway.GatewayStandIn;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Steps on the payment screen shared by its tests, signed in as the stand-in's solo merchant. */
public final class PaymentScreen {
    public static final String VISA = "4111111111111111";

    private PaymentScreen() {
    }

    /** Applies the settings (key, value pairs), then signs in; returns the payment screen. */
    public static TransactionActivity open(Object... settings) throws Exception {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else {
                editor.putString((String) settings[i], (String) settings[i + 1]);
            }
        }
        editor.commit();
        AppHost.install();
        TransactionActivity screen = (TransactionActivity) Session.open("solo", "Solo-pass-1", null);
        // Robolectric lists plain starts among those for a result too; drop the sign-in's own.
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
        }
        return screen;
    }

    /** Types the text one key at a time. */
    public static void type(View field, String text) {
        for (char c : text.toCharArray()) {
            ((TextView) field).append(String.valueOf(c));
        }
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Types an amount in cents and a card, with CVV and zip. */
    public static void key(TransactionActivity screen, String cents, String number, String month, String year) {
        type(screen.findViewById(R.id.view_amount), cents);
        type(screen.findViewById(R.id.view_card_number), number);
        type(screen.findViewById(R.id.view_exp_month), month);
        type(screen.findViewById(R.id.view_exp_year), year);
        type(screen.findViewById(R.id.view_cvv), "123");
        type(screen.findViewById(R.id.view_zip), "97201");
    }

    /** Presses Submit and answers Yes on the confirmation. */
    public static void submit(TransactionActivity screen) throws Exception {
        screen.findViewById(R.id.submit_button_view).performClick();
        confirm(screen);
    }

    public static void confirm(Context context) throws Exception {
        awaitDialog(context.getString(R.string.label_confirm_post_transaction)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Keys a card, submits and confirms, then waits until the screen shows the result. */
    public static GatewayStandIn.Txn sell(TransactionActivity screen, String cents, BooleanSupplier shown) throws Exception {
        key(screen, cents, VISA, "12", "30");
        submit(screen);
        AppHost.await(shown);
        return last();
    }

    public static BooleanSupplier signatureOpened(TransactionActivity screen) {
        return () -> shadowOf(screen).peekNextStartedActivityForResult() != null;
    }

    public static AlertDialog awaitDialog(String message) throws Exception {
        AppHost.await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The receipt prompt (custom_payment_dialog) while it shows, else null. */
    public static Dialog receiptPrompt() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.wouldLikeReceipt) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** On the receipt prompt: e-mail, the address, send. */
    public static void emailReceipt(Dialog prompt, String address) {
        prompt.findViewById(R.id.emailButton).performClick();
        type(prompt.findViewById(R.id.emailEditText), address);
        prompt.findViewById(R.id.sendEmailButton).performClick();
    }

    /** Draws a stroke across the view. */
    public static void draw(View pad) {
        long t = SystemClock.uptimeMillis();
        int[][] points = {{MotionEvent.ACTION_DOWN, 20, 20}, {MotionEvent.ACTION_MOVE, 80, 60}, {MotionEvent.ACTION_UP, 140, 30}};
        for (int[] p : points) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, p[0], p[1], p[2], 0));
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int sent() throws Exception {
        return AppHost.gateway().transactions().size();
    }

    public static GatewayStandIn.Txn last() throws Exception {
        List<GatewayStandIn.Txn> all = AppHost.gateway().transactions();
        return all.get(all.size() - 1);
    }

    /** The stored row of the transaction with this XID. */
    public static ContentValues stored(Context context, Object xid) {
        try (Cursor c = new TransactionDatabase(context).getReadableDatabase().query(TransactionDatabase.tableName,
                null, "xid = ?", new String[] {String.valueOf(xid)}, null, null, null)) {
            ContentValues row = new ContentValues();
            if (c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, row);
            }
            return row;
        }
    }
}
