/*
 * Base activity that binds to NorneVoWebService while visible and forwards transaction results to
 * abstract hooks that subclasses implement. startTransaction hands work to the service
 * asynchronously and sets waitingForService, and the service later calls onResult(success,
 * errorMessage, rowId). postTransaction instead blocks on executeTransaction and dispatches to
 * onPostTransactionSuccess or onPostTransactionError itself. Confirmation dialogs carry their
 * option id in their arguments, and this activity is attached as their button callback in onStart
 * and detached in onStop. The service reference and the transaction receiver exist only between a
 * completed connection and onStop.
 */
package com.nornevo.android.application

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.view.Gravity
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.nornevo.android.R
import com.nornevo.android.application.menu.BaseiTransactMenuActivity
import com.nornevo.android.crypto.AbortBroadcastReceiver
import com.nornevo.android.crypto.Logger
import com.nornevo.android.crypto.ViewRegistry
import com.nornevo.android.data.ContextGuard
import com.nornevo.android.data.HttpUtil
import com.nornevo.android.data.NorneVoWebService

/**
 * Description:
 * Abstract base class with common norneVo functionality.
 * Handles transaction hookup to the web service.
 */

abstract class NorneVoActivityBase : BaseiTransactMenuActivity(), ManagedAlertDialog.ButtonCallback,
    NorneVoWebService.ResultListener {

    private @Volatile var webService: NorneVoWebService? = null
    /**
     * Created only in onServiceConnected and unregistered and cleared in onStop.
     */
    private var transactionReceiver: AbortBroadcastReceiver? = null
    /**
     * True from a successful startTransaction until onResult. It is saved in onSaveInstanceState
     * so a recreated activity can re-register as the service listener on reconnect.
     */
    private var waitingForService = false
    /**
     * Holds the return value of bindService; onStop unbinds only when it is true.
     */
    private var serviceBound = false

    /**
     * Option ids 0 to 5 select the confirmation message. The id is stored in the dialog arguments
     * under getOptionIdKey and later passed back through onConfirmed.
     */
    companion object options {
        fun getPostTransactionOption(): Int { return 0 }
        fun getPostRefundOption(): Int { return 1 }
        fun getFillTestDataOption(): Int { return 2 }
        fun getExitOption(): Int { return 3 }
        fun getDecodingMessageOption(): Int { return 4 }
        fun getPostCaptureOption(): Int { return 5 }
        fun getOptionIdKey(): String { return "NorneVoActivityBase.OptionId" }
    }

    protected abstract fun onTransactionResult(success: Boolean, rowId: Long)
    protected abstract fun onPostTransactionSuccess(success: Boolean, rowId: Long)
    protected abstract fun onTransactionError(message: String)
    protected abstract fun onPostTransactionError(message: String)
    protected abstract fun onConfirmed(optionId: Int)
    protected abstract fun onTransactionDone()
    protected abstract fun dismissWaitDialog()
    protected abstract fun showProgressIndicator()
    protected abstract fun hideProgressIndicator()
    protected abstract fun initViews()
    /**
     * Used as the priority of the TRANSACTION_COMPLETE intent filter registered once the service
     * connects.
     */
    protected abstract fun getTransactionPriority(): Int

    //Establish connection to web service
    private val serviceConnection = object : ServiceConnection {
        // For example, if the activity is recreated during a transaction, restoreState sets
        // waitingForService, onResume binds, and setListener(this, true) here re-attaches. If
        // setListener returns false, the wait ends and the progress dialog is dismissed.
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            webService = (binder as NorneVoWebService.LocalBinder).service
            Logger.logInfo("norneVoActivtyBase", "Starting the norneVoWebService\n$webService")
            if (waitingForService) {
                if (webService!!.setListener(this@NorneVoActivityBase, true)) {
                    //success
                } else {
                    waitingForService = false
                    dismissProgressDialog()
                }
            }
            transactionReceiver = AbortBroadcastReceiver()
            val filter = IntentFilter("com.nornevo.android.action.TRANSACTION_COMPLETE")
            filter.priority = getTransactionPriority()
            registerReceiver(transactionReceiver, filter)
        }

        // Android calls this only when the connection is lost unexpectedly, not after
        // unbindService. It detaches the listener and drops the reference, so checkWebService then
        // fails.
        override fun onServiceDisconnected(className: ComponentName) {
            webService!!.setListener(null, false)
            webService = null
        }
    }

    /**
     * Open so subclasses can restore extra state. A null bundle means a fresh start, leaving
     * waitingForService false.
     */
    protected open fun restoreState(savedInstance: Bundle?) {
        if (savedInstance == null) {
            return
        }
        waitingForService = savedInstance.getBoolean("IsWaitingForService")
    }

    protected fun setWebService(service: NorneVoWebService?) {
        this.webService = service
    }

    protected fun showToast(messageId: Int, duration: Int) {
        val toast = Toast.makeText(this, messageId, duration)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Unknown option ids return without showing anything. The dialog is tagged so that onStart and
     * onStop can find it again after recreation and reattach or clear this activity as its
     * callback.
     */
    protected fun showConfirmationDialog(optionId: Int) {
        val messageId: Int
        if (optionId == options.getPostTransactionOption()) {
            messageId = R.string.label_confirm_post_transaction
        } else if (optionId == options.getPostRefundOption()) {
            messageId = R.string.label_confirm_post_refund
        } else if (optionId == options.getFillTestDataOption()) {
            messageId = R.string.label_confirm_fill_test_data
        } else if (optionId == options.getExitOption()) {
            messageId = R.string.label_confirm_exit
        } else if (optionId == options.getDecodingMessageOption()) {
            messageId = R.string.label_decoding_message
        } else if(optionId == options.getPostCaptureOption()) {
            messageId = R.string.label_confirm_post_capture
        } else {
            return
        }
        val message = getString(messageId)
        val dialog: ManagedAlertDialog = ManagedAlertDialog.factory.createMessage(message, true)
        // Relies on the factory having set an arguments bundle; a null bundle would throw here.
        dialog.arguments!!.putInt(options.getOptionIdKey(), optionId)
        dialog.setButtonCallback(this)
        dialog.show(supportFragmentManager, "NorneVoActivityBase.ConfirmationDialog")
    }

    /**
     * Uses the same id-to-message mapping as showConfirmationDialog, but builds the dialog through
     * the view registry and passes releaseOnClose through to it.
     */
    protected fun showConfirmationDialogInRegistry(
        optionId: Int,
        viewRegistry: ViewRegistry,
        releaseOnClose: Boolean
    ) {
        val messageId: Int
        if (optionId == options.getPostTransactionOption()) {
            messageId = R.string.label_confirm_post_transaction
        } else if (optionId == options.getPostRefundOption()) {
            messageId = R.string.label_confirm_post_refund
        } else if (optionId == options.getFillTestDataOption()) {
            messageId = R.string.label_confirm_fill_test_data
        } else if (optionId == options.getExitOption()) {
            messageId = R.string.label_confirm_exit
        } else if (optionId == options.getDecodingMessageOption()) {
            messageId = R.string.label_decoding_message
        } else if(optionId == options.getPostCaptureOption()) {
            messageId = R.string.label_confirm_post_capture
        } else {
            return
        }
        val message = getString(messageId)
        val dialog = ManagedAlertDialog.factory.create(
            message,
            true,
            viewRegistry,
            null,
            releaseOnClose
        )
        dialog.arguments!!.putInt(options.getOptionIdKey(), optionId)
        dialog.setButtonCallback(this)
        dialog.show(supportFragmentManager, "NorneVoActivityBase.ConfirmationDialog")
    }

    /**
     * Only Error is caught; an Exception from showing the dialog still propagates.
     */
    protected fun showPlainMessage(message: String) {
        try {
            showMessageDialog(message, null)
        } catch (e: Error) {
        }
    }

    /**
     * A null viewRegistry selects the plain createMessage dialog; otherwise the dialog is built
     * with the registry.
     */
    protected fun showMessageDialog(message: String, viewRegistry: ViewRegistry?) {
        var dialog: ManagedAlertDialog? = null
        if (viewRegistry != null) {
            dialog = ManagedAlertDialog.factory.create(
                message,
                false,
                viewRegistry,
                null
            )
        } else {
            dialog = ManagedAlertDialog.factory.createMessage(message, false)
        }
        // After onSaveInstanceState no dialog can be shown; the failure notification carries it.
        if (dialog != null && !supportFragmentManager.isStateSaved) {
            dialog.show(supportFragmentManager, "NorneVoActivityBase.MessageDialog")
        }
    }

    // displays an alert if there is no web service connection and returns
    // true or false
    protected fun checkWebConnection(showError: Boolean): Boolean {
        // Shows a centred toast rather than a dialog. It is posted with runOnUiThread, so the
        // check can be called from any thread.
        if (!HttpUtil.isNetworkAvailable(this)) {
            if (showError) {
                runOnUiThread {
                    showToast(
                        R.string.label_no_web_connection,
                        Toast.LENGTH_SHORT
                    )
                }
            }
            return false
        }
        return true
    }

    /**
     * Both pref_api_key and pref_username must be present and non-empty. A missing preference
     * counts the same as an empty one.
     */
    protected fun checkApiSettings(showError: Boolean): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val apiKey = sharedPreferences.getString("pref_api_key", null)
        val username = sharedPreferences.getString("pref_username", null)
        if (apiKey == null || apiKey.isEmpty() || username == null || username.isEmpty()) {
            //not configured
            if (showError) {
                runOnUiThread {
                    val message = getString(R.string.label_missing_api_settings)
                    showPlainMessage(message)
                }
            }
            return false
        }
        return true
    }

    /**
     * The service calls this when a transaction started by startTransaction finishes. The wait
     * flag and listener are cleared first, and an exception there, for example when webService is
     * null after onStop, is only printed. On success the wait dialog closes before
     * onTransactionResult and onTransactionDone run. A failure with a null message calls no hook.
     */
    override fun onResult(success: Boolean, errorMessage: String?, rowId: Long) {
        waitingForService = false
        try {
            webService!!.setListener(null, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        runOnUiThread {
            if (success) {
                dismissWaitDialog()
                onTransactionResult(success, rowId)
                onTransactionDone()
            } else if (errorMessage != null) {
                onTransactionError(errorMessage)
            }
        }
    }

    protected fun getWebService(): NorneVoWebService? {
        return webService
    }

    /**
     * webService is null before the asynchronous bind completes and again after onStop or a lost
     * connection.
     */
    protected fun checkWebService(showError: Boolean): Boolean {
        if (webService == null) {
            if (showError) {
                runOnUiThread {
                    showToast(
                        R.string.label_cant_process_request, Toast.LENGTH_SHORT
                    )
                }
            }
            return false
        }
        return true
    }

    /**
     * initViews runs before restoreState, so a subclass override of restoreState finds its views
     * already set up.
     */
    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        initViews()
        restoreState(savedInstance)
    }

    /**
     * Binding is asynchronous, and webService stays null until onServiceConnected runs.
     * BIND_AUTO_CREATE creates the service if it is not already running.
     */
    override fun onResume() {
        super.onResume()
        serviceBound = bindService(
            Intent(this, NorneVoWebService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onSaveInstanceState(savedInstance: Bundle) {
        super.onSaveInstanceState(savedInstance)
        savedInstance.putBoolean("IsWaitingForService", waitingForService)
    }

    /**
     * A confirmation dialog restored by the fragment manager has no callback, so this activity
     * attaches itself again here. onStop clears it so the dialog does not hold a stopped activity.
     */
    override fun onStart() {
        super.onStart()
        supportFragmentManager.findFragmentByTag("NorneVoActivityBase.ConfirmationDialog")?.apply {
            (this as ManagedAlertDialog).setButtonCallback(this@NorneVoActivityBase)
        }
        //Attach Console Context
        ContextGuard.attachContext(this)
    }

    /**
     * The listener is detached before unbinding, so results arriving while the activity is stopped
     * are not delivered to it. Only the saved waitingForService flag lets the next connection
     * re-register.
     */
    override fun onStop() {
        super.onStop()
        transactionReceiver?.let {
            unregisterReceiver(transactionReceiver)
            transactionReceiver = null
        }
        if (serviceBound) {
            webService?.setListener(null, false)
            unbindService(serviceConnection)
            webService = null
            serviceBound = false
        }
        supportFragmentManager.findFragmentByTag("NorneVoActivityBase.ConfirmationDialog")?.apply {
            (this as ManagedAlertDialog).setButtonCallback(null)
        }
        //Dismiss Console Context
        ContextGuard.detachContext(this)
    }

    // here to get the button press event from the confirmation dialog
    override fun onResult(dialog: ManagedAlertDialog, which: Int) {
        // The callback is cleared first so that a second button event cannot call onConfirmed
        // again. Only the positive button triggers onConfirmed, and a cancelled dialog is not
        // dismissed a second time.
        dialog.setButtonCallback(null)
        if (which == DialogInterface.BUTTON_POSITIVE) {
            onConfirmed(dialog.arguments!!.getInt(options.getOptionIdKey()))
        }

        if (!dialog.isCancelled) {
            dialog.dismiss()
        }
    }

    /**
     * Finds the dialog by tag. Any exception from dismissing, such as dismissing after the state
     * is saved, is printed and ignored.
     */
    private fun dismissProgressDialog() {
        try {
            supportFragmentManager.findFragmentByTag("NorneVoActivityBase.TransactionProgressDialog")?.let {
                (it as DialogFragment).dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs synchronously: executeTransaction blocks until the result is available, and the result
     * is also returned to the caller. It returns null when args is null or empty, or on any
     * exception, including a null webService or a null result caught by the non-null assertions.
     * The progress indicator is hidden only on success.
     */
    protected fun postTransaction(
        args: String?, extraFields: Bundle,
        showProgress: Boolean
    ): HttpUtil.HttpResult? {
        if (args != null && args.isNotEmpty()) {
            try {
                if (showProgress) {
                    showProgressIndicator()
                }
                val result = webService!!.executeTransaction(args, extraFields, this)!!
                val success = result.isSuccess
                val rowId = result.rowId
                // A null error message becomes an empty string before it reaches
                // onPostTransactionError.
                val error = result.errorMessage ?: ""
                runOnUiThread {
                    if (success) {
                        hideProgressIndicator()
                        onPostTransactionSuccess(true, rowId)
                    } else {
                        onPostTransactionError(error)
                    }
                }
                return result
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * @param args     the transaction arguments
     * @param extraFields a bundle containing extra key-value pairs to be sent
     * in the transaction
     */
    protected fun startTransaction(args: String?, extraFields: Bundle) {
        // Runs asynchronously. When the service returns true, waitingForService is set and the
        // outcome arrives later through onResult. When it returns false, a transaction is already
        // running and a toast says so. Exceptions, such as a null webService before the connection
        // completes, are only printed and give the user no feedback.
        if (args != null && args.isNotEmpty()) {
            try {
                if (webService!!.startTransaction(args, extraFields, this)) {
                    waitingForService = true
                    showProgressIndicator()
                } else {
                    showToast(
                        R.string.label_transaction_already_running, Toast.LENGTH_LONG
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
