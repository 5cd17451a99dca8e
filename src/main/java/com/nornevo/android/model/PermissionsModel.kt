/*
 * Holds five permission flags, each true unless something loads other values. They are filled
 * either from default shared preferences or from a CachedMerchantAccount. Each load overwrites all
 * five flags, so the later call wins.
 */
package com.nornevo.android.model

import android.content.Context
import android.preference.PreferenceManager
import java.io.Serializable

data class PermissionsModel(
        var isRunningTransaction: Boolean = true,
        var isViewingTransactionHistory: Boolean = true,
        var isResendingReceipts: Boolean = true,
        var isVoidingTransactions: Boolean = true,
        var isRefundingTransactions: Boolean = true
) : Serializable {
    /**
     * A key missing from the preferences reads as true, so an empty store grants every permission.
     */
    fun loadPreferences(context: Context) {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)

        isResendingReceipts = settings.getBoolean("pref_resending_receipts", true)
        isRunningTransaction = settings.getBoolean("pref_running_transaction", true)
        isViewingTransactionHistory = settings.getBoolean("pref_view_transaction_history", true)
        isRefundingTransactions = settings.getBoolean("pref_resending_transactions", true)
        isVoidingTransactions = settings.getBoolean("pref_voiding_transactions", true)
    }

    /**
     * Copies the account's flags one to one, replacing any values loaded from preferences.
     */
    fun loadFromAccount(account: CachedMerchantAccount) {
        isRunningTransaction = account.is_running_transaction
        isViewingTransactionHistory = account.is_viewing_transaction_history
        isResendingReceipts = account.is_resending_receipts
        isVoidingTransactions = account.is_voiding_transactions
        isRefundingTransactions = account.is_refunding_transactions
    }
}
