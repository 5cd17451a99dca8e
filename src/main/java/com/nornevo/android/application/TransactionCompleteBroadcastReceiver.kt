/*
 * Turns a transaction-result broadcast into a notification. On success the notification opens the
 * receipt screen for the transaction row. On failure it opens the history screen with the row id
 * and error message attached. Each case has its own title, detail text and sound.
 */
package com.nornevo.android.application

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.nornevo.android.R
import com.nornevo.android.application.history.HistoryActivity
import com.nornevo.android.application.history.ReceiptActivity
import com.nornevo.android.application.notifications.NewMessageNotifier

class TransactionCompleteBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // A missing extra counts as failure, so the failure notification is shown.
            val transactionSucceeded = intent.getBooleanExtra("com.nornevo.android.key.TRANSACTION_SUCCEEDED", false)
            if (transactionSucceeded) {
                val receiptIntent = Intent(context, ReceiptActivity::class.java)
                // The row id defaults to -1 when the extra is absent and is forwarded unchanged.
                receiptIntent.putExtra("com.nornevo.android.key.TRANSACTION_ROW_ID",
                        intent.getLongExtra("com.nornevo.android.key.TRANSACTION_ROW_ID", -1))
                // Only the success path passes an extra text and the happy sound; the failure path
                // passes null in that position.
                NewMessageNotifier.instance.showNotification(
                        context,
                        context.getString(R.string.title_notification_transaction_complete),
                        context.getString(R.string.label_notification_transaction_complete_detail),
                        "Share the Love!",
                        1,
                        receiptIntent,
                        R.raw.sound_happy_ending
                )
            } else {
                // May be null when the broadcast carries no error text; it is forwarded as is.
                val errorMessage = intent.getStringExtra("com.nornevo.android.key.ERROR_MESSAGE")
                val historyIntent = Intent(context, HistoryActivity::class.java)
                historyIntent.putExtra("com.nornevo.android.key.TRANSACTION_ROW_ID",
                        intent.getLongExtra("com.nornevo.android.key.TRANSACTION_ROW_ID", -1))
                historyIntent.putExtra("com.nornevo.android.key.ERROR_MESSAGE", errorMessage)
                NewMessageNotifier.instance.showNotification(
                        context,
                        context.getString(R.string.title_notification_transaction_failed),
                        context.getString(R.string.label_notification_transaction_failed_detail),
                        null,
                        1,
                        historyIntent,
                        R.raw.sound_notify
                )
            }
        } catch (e: Exception) {
            // Any exception, including a failed notification, is printed and swallowed so the
            // receiver returns normally.
            e.printStackTrace()
        }
    }
}
