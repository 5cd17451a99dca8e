/*
 * Declares the merchant session operations: saving, loading and clearing the cached account,
 * resolving the business name, and binding the sign-out dialog to a fragment manager.
 */
package com.nornevo.android.auth

import android.app.Activity

import androidx.fragment.app.FragmentManager

import com.nornevo.android.model.CachedMerchantAccount

interface AuthManager {

    fun saveAccount(merchantAccount: CachedMerchantAccount)

    fun clearSession()

    fun loadAccount(): CachedMerchantAccount

    fun resolveBusinessName(activity: Activity): String

    fun attachDialogListener(fragmentManager: FragmentManager)

    fun detachDialogListener(fragmentManager: FragmentManager)

    fun showSignOutDialog(fragmentManager: FragmentManager)

}
