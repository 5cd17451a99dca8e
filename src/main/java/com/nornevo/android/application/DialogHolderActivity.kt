/*
 * Hosts one text-input dialog that edits one of two encrypted settings, chosen by the intent's
 * data string, and then finishes. When started, it either re-attaches itself as the button
 * callback of a dialog already registered under DIALOG_TAG or creates a new dialog holding the
 * decrypted current value. onStop clears that callback, and onStart attaches it again. onResult
 * writes the entered text back only for the positive button, and on every path it releases and
 * dismisses the dialog and finishes.
 */
package com.nornevo.android.application

import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity
import com.nornevo.android.R
import com.nornevo.android.crypto.CipherHelper

class DialogHolderActivity : FragmentActivity(), ManagedAlertDialog.ButtonCallback {

    override fun onStart() {
        super.onStart()

        try {
            val fragmentManager = supportFragmentManager

            // Looking the dialog up by tag lets a dialog that the fragment manager restored be
            // reused instead of a second one being shown.
            val dialog = fragmentManager.findFragmentByTag(DIALOG_TAG)

            if (dialog != null) {
                val dlg = dialog as ManagedAlertDialog
                dlg.setButtonCallback(this)
            } else {
                val pref = intent.dataString

                // Only these two keys open a dialog; any other data string, or none, leaves the
                // activity showing nothing.
                if (pref == "pref_api_key" || pref == "pref_username") {
                    val title: String

                    try {
                        // the label depends on which preference the intent asks for
                        val labelResId = if (pref == "pref_api_key") R.string.pref_api_key else R.string.pref_username
                        title = getString(labelResId)
                        // The stored value is decrypted through CipherHelper and becomes the
                        // dialog's initial text.
                        val message = CipherHelper.instance.readEncryptedSetting(this, pref)
                        val inputDialog = ManagedAlertDialog.factory.createInput(title, message)

                        inputDialog.setButtonCallback(this)
                        inputDialog.show(fragmentManager, DIALOG_TAG)

                    } catch (npe: NullPointerException) {
                        npe.printStackTrace()
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clearing the callback here pairs with re-attaching it in onStart, so button results are
     * delivered only while the activity is started.
     */
    override fun onStop() {
        super.onStop()
        try {
            val dialog = supportFragmentManager.findFragmentByTag(DIALOG_TAG)

            if (dialog != null) {
                val dlg = dialog as ManagedAlertDialog
                dlg.setButtonCallback(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onResult(dialog: ManagedAlertDialog, which: Int) {
        //Otherwise it was dismissed, there for was cancelled
        if (which != DialogInterface.BUTTON_POSITIVE) {
            dialog.setButtonCallback(null)
            // Dismiss is skipped when the dialog reports it was cancelled.
            if (!dialog.isCancelled) dialog.dismiss()
            finish()
            return
        }

        // The finally block runs the same cleanup and finish even if writing the encrypted setting
        // throws.
        try {
            val pref = this.intent.dataString
            if (pref == "pref_api_key" || pref == "pref_username") {
                CipherHelper.instance.writeEncryptedSetting(this, pref, dialog.inputText)
            }

        } finally {
            dialog.setButtonCallback(null)
            if (!dialog.isCancelled) dialog.dismiss()
            finish()
        }
    }

    companion object {
        /**
         * The same tag is used to show the dialog and to find it again in onStart and onStop.
         */
        private val DIALOG_TAG = "DialogHolderActivity.ContainedDialog"
    }
}
