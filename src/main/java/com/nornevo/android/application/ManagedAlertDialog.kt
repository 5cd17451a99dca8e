/*
 * Builds a DialogFragment that shows a plain message, a yes/cancel confirmation, a text input or
 * an indeterminate progress dialog, chosen by a mode string stored in the fragment's arguments.
 * The companion factory methods fill those arguments; create also stores a ViewRegistry and a
 * status TextView in companion fields that every instance shares. onCreateDialog reads the mode
 * and hands off to one of three builders, and button presses and cancellation are passed to an
 * optional ButtonCallback. On dismissal the shared registry may rebind its labels and a non-empty
 * status view is hidden, while input text is copied into the arguments on pause and restored on
 * resume.
 */
package com.nornevo.android.application

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.nornevo.android.R
import com.nornevo.android.auth.AuthManager
import com.nornevo.android.crypto.ViewRegistry

/**
 * The fragment is itself the click listener for each button the builders add, so every press
 * arrives in onClick.
 */
class ManagedAlertDialog : DialogFragment(), DialogInterface.OnClickListener {
    private var inputView: EditText? = null
    private var buttonCallback: ButtonCallback? = null
    /**
     * Set only by the single-button message dialog, so OK dismisses after the callback runs;
     * confirmation and input dialogs stay open unless the callback dismisses them.
     */
    private var dismissAfterClick = false
    private var cancelled = false
    /**
     * Decides where bindLabels runs: in onCancel when true, in onDismiss when false.
     */
    private var releaseOnClose = false

    private enum class Mode {
        MESSAGE, CONFIRMED_MESSAGE, INPUT, PROGRESS
    }

    interface ButtonCallback {
        fun onResult(dialog: ManagedAlertDialog, which: Int)
    }

    private var viewCache: HashMap<Any, Any>? = null

    fun clearViewCache() {
        if(viewCache != null) {
            viewCache!!.clear()
        }
    }

    companion object factory {
        /**
         * Companion fields, so the latest create call replaces them for every instance, including
         * dialogs that are already showing.
         */
        private var viewRegistry: ViewRegistry? = null
        private var statusView: TextView? = null

        private val MODE_KEY = "${ManagedAlertDialog::class.java.simpleName}.Mode"
        private val MESSAGE_KEY = "${ManagedAlertDialog::class.java.simpleName}.Message"
        private val INPUT_LABEL_KEY = "${ManagedAlertDialog::class.java.simpleName}.InputLabel"
        private val INPUT_VALUE_KEY = "${ManagedAlertDialog::class.java.simpleName}.InputValue"

        private class DismissCallback : ButtonCallback {
            override fun onResult(dialog: ManagedAlertDialog, which: Int) : Unit = dialog.dismiss()
        }

        /**
         * Dismisses first, then clears the session; with a null authManager it only dismisses.
         */
        private class AuthErrorCallback(private val authManager: AuthManager?) : ButtonCallback {
            override fun onResult(dialog: ManagedAlertDialog, which: Int) : Unit = dialog.run {
                        dismiss()
                        authManager?.clearSession()
                    }

        }

        /**
         * Leaves the shared viewRegistry and statusView as they are, so values from an earlier
         * create call still act when this dialog is dismissed.
         */
        fun createMessage(message: String, confirm: Boolean): ManagedAlertDialog {
            val args = Bundle()
            val modeType = if(confirm) Mode.CONFIRMED_MESSAGE.toString()
            else  Mode.MESSAGE.toString()

            args.putString(MODE_KEY, modeType)
            args.putString(MESSAGE_KEY, message)

            val dlg = ManagedAlertDialog()
            dlg.arguments = args
            return dlg
        }

        fun createSignatureDisabled(activity: Activity): ManagedAlertDialog {
            val msg: String = activity.getString(R.string.signature_disabled_alert)
            val dlg = createMessage(msg, false)
            dlg.setButtonCallback(DismissCallback())
            dlg.showsDialog = false
            return dlg
        }

        /**
         * Goes through create, which replaces the shared registry with a new one for this activity
         * and sets the shared statusView to null.
         */
        fun createAuthError(activity: Activity, authManager: AuthManager?): ManagedAlertDialog {
            val msg = activity.getString(R.string.error_authentication)
            val dlg = create(msg, false, ViewRegistry(activity), null)
            dlg.setButtonCallback(AuthErrorCallback(authManager))
            dlg.showsDialog = false
            return dlg
        }

        fun createProgress(message: String): ManagedAlertDialog {
            val args = Bundle()
            args.putString(MODE_KEY, Mode.PROGRESS.toString())
            args.putString(MESSAGE_KEY, message)
            val dlg = ManagedAlertDialog()
            dlg.arguments = args
            return dlg
        }

        /**
         * The initial text sits under INPUT_VALUE_KEY, the same key onPause overwrites with the
         * current text.
         */
        fun createInput(inputLabel: String, inputValue: CharSequence): ManagedAlertDialog {
            val args = Bundle()
            args.putString(MODE_KEY, Mode.INPUT.toString())
            args.putString(INPUT_LABEL_KEY, inputLabel)
            args.putCharSequence(INPUT_VALUE_KEY, inputValue)
            val dlg = ManagedAlertDialog()
            dlg.arguments = args
            return dlg
        }

        /**
         * releaseOnClose defaults to false, so bindLabels runs on dismiss rather than on cancel.
         */
        fun create(message: String,
                   confirmed: Boolean,
                   viewRegistry: ViewRegistry,
                   statusView: TextView?,
                   releaseOnClose: Boolean = false): ManagedAlertDialog {
            val args = Bundle()

            factory.viewRegistry = viewRegistry
            factory.statusView = statusView

            val modeType = if (confirmed) Mode.CONFIRMED_MESSAGE.toString()
            else Mode.MESSAGE.toString()

            args.putString(MODE_KEY, modeType)
            args.putString(MESSAGE_KEY, message)

            val dlg = ManagedAlertDialog()
            dlg.arguments = args
            dlg.releaseOnClose = releaseOnClose
            return dlg
        }
    }

    private fun createInputDialog(): Dialog {
        val result: Dialog

        // Requires creation through a factory method; a fragment without arguments throws here.
        val args: Bundle = arguments!!
        val activity: Activity = activity!!
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.iTBaseThemeDialogAlert)
        builder.setTitle(args.getString(INPUT_LABEL_KEY))

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.view_input, null)
        val inputView: EditText = view.findViewById(R.id.view_input)
        // Kept so inputText, onPause and onResume can reach the field; it stays null in the other
        // modes, so those hooks do nothing there.
        this.inputView = inputView
        // Plain single-line text with keyboard suggestions turned off.
        inputView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        inputView.setText(args.getCharSequence(INPUT_VALUE_KEY))
        builder.setView(view)
        builder.setPositiveButton(android.R.string.ok, this)
        builder.setNegativeButton(android.R.string.cancel, this)
        result = builder.create()
        // Back presses and outside touches no longer cancel, so onCancel does not fire from them.
        isCancelable = false

        return result
    }

    private fun createMessageDialog(isConfirmedMessage: Boolean): Dialog {
        val result: Dialog

        val args: Bundle = arguments!!
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.iTBaseThemeDialogAlert)
        builder.setMessage(args.getString(MESSAGE_KEY))

        if (isConfirmedMessage) {
            builder.setPositiveButton(android.R.string.yes, this)
            builder.setNegativeButton(android.R.string.cancel, this)
        } else {
            // Only the OK-only variant closes itself after the callback.
            dismissAfterClick = true
            builder.setPositiveButton(android.R.string.ok, this)
        }

        result = builder.create()
        isCancelable = false

        return result
    }

    private fun createProgressDialog(): Dialog {
        val result = ProgressDialog(activity)
        result.isIndeterminate = true
        val args = arguments!!
        result.setMessage(args.getString(MESSAGE_KEY))
        showsDialog = false
        return result
    }

    val inputText: Editable
        get(){
           // Falls back to an empty Editable, so a message or progress dialog reports "" instead
           // of null.
           val result: Editable? = inputView?.text
            return result ?: SpannableStringBuilder("")
        }

    val isCancelled: Boolean
        get() = cancelled

    fun setButtonCallback(buttonCallback: ButtonCallback?) {
        this.buttonCallback = buttonCallback
    }

    /**
     * A cancel reaches the callback as BUTTON_NEGATIVE, the same value as pressing Cancel; callers
     * tell the two apart through isCancelled.
     */
    override fun onCancel(dialog: DialogInterface) {
        cancelled = true

        if (releaseOnClose) {
            viewRegistry?.bindLabels()
        }

        buttonCallback?.onResult(this, DialogInterface.BUTTON_NEGATIVE)

        super.onCancel(dialog)
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        buttonCallback?.onResult(this, which)
        if (dismissAfterClick) {
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Exceptions from bindLabels or the status view are printed and swallowed, so dismissal
        // itself never fails.
        super.onDismiss(dialog)
        try {
            if (!releaseOnClose)
                viewRegistry?.bindLabels()
            statusView?.also { view ->
                view.run {
                    // A status view with text is hidden; an empty one keeps its current
                    // visibility.
                    if (length() != 0) {
                        visibility = View.GONE
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        inputView?.run {
            val args = arguments!!
            // Stores the current text so onResume can put it back after the fragment resumes.
            args.putCharSequence(INPUT_VALUE_KEY, inputText)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val result: Dialog
        val args: Bundle? = arguments

        // Missing arguments or a missing mode key fall back to MESSAGE; an unknown mode string
        // makes Mode.valueOf throw IllegalArgumentException.
        val modeValue: String = args?.getString(MODE_KEY) ?: Mode.MESSAGE.name
        when (Mode.valueOf(modeValue)) {
            Mode.CONFIRMED_MESSAGE -> result = createMessageDialog(true)
            Mode.INPUT -> result = createInputDialog()
            Mode.PROGRESS -> result = createProgressDialog()
            else -> result = createMessageDialog(false)
        }

        return result
    }

    override fun onResume() {
        super.onResume()
        inputView?.run {
            val args = arguments!!
            // Restores the text saved by onPause or, before any pause, the value given to
            // createInput.
            setText(args.getCharSequence(INPUT_VALUE_KEY))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
