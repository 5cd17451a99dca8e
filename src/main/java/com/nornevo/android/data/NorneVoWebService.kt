/*
 * Android service that posts transaction XML to an environment-specific HTTPS gateway URL and
 * reports the parsed outcome. startTransaction records the listener, marks the service running and
 * starts itself with the XML in an Intent. onStartCommand then hands the request to a
 * TransactionRunner thread, which sends it with HttpUtil.sendXml and calls completeTransaction.
 * completeTransaction notifies the listener, sends a package-restricted ordered broadcast, clears
 * running and stops the service. executeTransaction instead runs sendTransaction through an
 * AsyncTask and blocks for its HttpResult.
 */
package com.nornevo.android.data

import android.app.Service
import android.content.Intent
import android.os.AsyncTask
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import com.nornevo.android.R
import com.nornevo.android.crypto.Logger
import com.nornevo.android.data.HttpUtil.HttpResult
import com.nornevo.android.crypto.PaymentUtils
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ExecutionException

// This class runs a background thread with the sole purpose of contacting the server
// and then returning values to the class that requested it

class NorneVoWebService : Service() {

    /**
     * listener receives the result, and setListener can swap it mid-transaction. fallbackListener
     * keeps the listener given at start, for when listener has been set to null.
     */
    private var listener: ResultListener? = null
    private var transactionXml: String? = null
    private var extraTransData: Bundle? = null
    private var result: HttpResult? = null

    /**
     * Set by startTransaction and cleared in completeTransaction on the worker thread; while true,
     * new transactions are refused.
     */
    @Volatile
    private var running: Boolean = false

    private var fallbackListener: ResultListener? = null

    interface ResultListener {
        fun onResult(success: Boolean, errorMessage: String?, rowId: Long)
    }

    /**
     * Synchronized with setListener and startTransaction, so a listener swap cannot interleave
     * with delivering the result.
     */
    @Synchronized private fun completeTransaction(response: HttpResult, rowId: Long) {
        if (listener != null) {
            listener!!.onResult(response.isSuccess, response.errorMessage, rowId)
        } else {
            fallbackListener!!.onResult(response.isSuccess, response.errorMessage,
                    rowId)
        }

        broadcastResult(response, rowId)
        running = false

        stopSelf()
    }

    /**
     * setPackage limits delivery to this app. The error message extra is added only on failure,
     * while rowId is always included and is -1 for a malformed URL.
     */
    private fun broadcastResult(response: HttpResult, rowId: Long) {
        val broadcastIntent = Intent(RESULT_BROADCAST_ACTION)
        try {
            broadcastIntent.setPackage(packageName)
            broadcastIntent.putExtra(TRANSACTION_SUCCEEDED,
                    response.isSuccess)
            if (!response.isSuccess) {
                broadcastIntent.putExtra(ERROR_MESSAGE,
                        response
                                .errorMessage)
            }
            broadcastIntent.putExtra(TRANS_ROW_ID, rowId)
            applicationContext.sendOrderedBroadcast(broadcastIntent, null)
        } catch (e: Exception) {

            e.printStackTrace()
        }

    }

    /**
     * Called from executeTransaction's AsyncTask and sends with HttpUtil.sendEmv. A generic error
     * label replaces a missing message on failure, and a missing result becomes a failed one.
     */
    private fun sendTransaction(xml: String?, requestData: Bundle?): HttpResult? {
        val url = PaymentUtils.buildEnvironmentUrl(this@NorneVoWebService, "https://",
                "/cgi-bin/rc4/xmltrans2.cgi")
        val parser = GatewayResponseParser(this@NorneVoWebService)
        if (requestData != null) {
            parser.setRequestData(requestData)
        }
        try {
            transactionXml = xml
            result = HttpUtil.sendEmv(URL(url), xml!!, parser)

            Logger.logInfo("NorneVoWebService", "URL Being Used: " + url)
            Logger.logDebug("NorneVoWebService", "Sending xml [ " + xml + " ]")
            Logger.logDebug("NorneVoWebService", "response success? [${result?.isSuccess}]")
            Logger.logDebug("NorneVoWebService", "response errorMessage? [${result?.errorMessage}]")
            if (result != null) {
                if (!result!!.isSuccess) {
                    if (result!!.errorMessage == null || result!!.errorMessage!!.isEmpty()) {
                        result!!.errorMessage = getString(R.string
                                .label_transaction_response_error)
                    }
                }
            } else {
                result = HttpResult(false, getString(R.string.label_transaction_response_error))
            }
            // The parser's rowId is copied into the returned result.
            result!!.rowId = parser.rowId
        } catch (e: MalformedURLException) {
            Logger.logException("NorneVoWebService", e)
            completeTransaction(HttpResult(false, e.message), -1)
        }

        return result
    }

    /**
     * Rejects null or empty XML and stores the request and listener in fields that BackgroundTask
     * reads. It then blocks the calling thread until the task finishes; get() rethrows
     * interruption or task failure.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun executeTransaction(xml: String?, extraTransData: Bundle,
                           aListener: ResultListener): HttpResult? {
        if (xml == null || xml.length == 0) {
            throw IllegalArgumentException()
        }

        transactionXml = xml
        this.extraTransData = extraTransData
        fallbackListener = aListener
        this.listener = aListener

        return BackgroundTask().execute().get()
    }

    /**
     * onBind hands this out so in-process clients can reach the service instance directly.
     */
    class LocalBinder(val service: NorneVoWebService) : Binder() {

    }

    /**
     * With replaceIfRunning, the listener changes only while a transaction is running. For
     * example, calling (x, true) while idle returns false and leaves listener unchanged. Without
     * the flag, the change always succeeds.
     */
    @Synchronized fun setListener(newListener: ResultListener?, replaceIfRunning: Boolean): Boolean {
        val succeeded: Boolean
        if (replaceIfRunning) {
            if (running) {
                listener = newListener
                succeeded = true
            } else {
                succeeded = false
            }
        } else {
            listener = newListener
            succeeded = true
        }
        return succeeded
    }

    override fun onBind(intent: Intent): IBinder? {
        return LocalBinder(this)
    }

    /**
     * Each start spawns its own thread. START_NOT_STICKY means the system does not restart the
     * service after killing it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val xml = intent.getStringExtra(NorneVoWebService.TRANSACTION_XML)
        val transData = intent.getBundleExtra(NorneVoWebService.EXTRA_TRANS_DATA)
        val runner = TransactionRunner(xml, transData)
        val thread = Thread(runner, "TransactionRunner")
        thread.start()
        return Service.START_NOT_STICKY
    }

    /**
     * Returns false without changing state if a transaction is already running. running is set
     * before startService, so a second call made before the runner starts is refused.
     */
    @Synchronized fun startTransaction(xml: String?, extraTransData: Bundle?,
                                       aListener: ResultListener): Boolean {
        if (xml == null || xml.length == 0) {
            throw IllegalArgumentException()
        }

        var accepted = false

        if (!running) {
            fallbackListener = aListener
            this.listener = aListener

            val intent = Intent(this, NorneVoWebService::class.java)
            intent.putExtra(NorneVoWebService.TRANSACTION_XML, xml)
            if (extraTransData != null) {
                intent.putExtra(NorneVoWebService.EXTRA_TRANS_DATA, extraTransData)
            }

            running = true
            startService(intent)
            accepted = true
        }

        return accepted
    }

    private inner class BackgroundTask : AsyncTask<String, Void, HttpResult?>() {

        override fun doInBackground(vararg params: String?): HttpResult? {
            // Reads the XML and bundle fields that executeTransaction set just before calling
            // execute.
            return sendTransaction(transactionXml, extraTransData)
        }

    }

    /**
     * Resolves the URL and checks xml at construction, on the calling thread, so empty input
     * throws from onStartCommand rather than on the worker.
     */
    private inner class TransactionRunner(private val xml: String?, private val extraData: Bundle?) : Runnable {
        private val serverUrl: String

        init {
            serverUrl = PaymentUtils.buildEnvironmentUrl(this@NorneVoWebService, "https://",
                    "/cgi-bin/rc4/xmltrans2.cgi")

            if (xml == null || xml.length == 0) {
                throw IllegalArgumentException()
            }
        }

        override fun run() {
            try {
                val parser = GatewayResponseParser(this@NorneVoWebService)
                if (extraData != null) {
                    parser.setRequestData(extraData)
                }

                val response = HttpUtil.sendXml(URL(serverUrl), xml!!, parser)

                Logger.logInfo("NorneVoWebService", "URL Being Used: " + serverUrl)

                Logger.logDebug("NorneVoWebService", "Sending xml [ " + xml + " ]")
                Logger.logDebug("NorneVoWebService", "response success? [${response.isSuccess}]")
                Logger.logDebug("NorneVoWebService", "response errorMessage? [${response.errorMessage}]")
                // A failed response with a null or empty message gets the generic error label, so
                // the listener and broadcast receive text.
                if (!response.isSuccess && (response.errorMessage == null || response
                        .errorMessage!!.isEmpty())
                        ) {
                    response.errorMessage = getString(R.string
                            .label_transaction_response_error)
                }
                completeTransaction(response, parser.rowId)
            } catch (e: MalformedURLException) {
                Logger.logDebug("NorneVoWebService", "Request Exception [ " + e + " ]")
                // Passes -1 as rowId because no parsed row exists.
                completeTransaction(HttpResult(false, e.message), -1)
            }

        }

    }

    companion object {
        /**
         * Only this class puts and reads the bundle, so this key is private; the public keys name
         * the broadcast action and its extras.
         */
        private const val EXTRA_TRANS_DATA = "com.nornevo.android.key.EXTRA_TRANS_DATA"

        const val TRANSACTION_XML = "com.nornevo.android.key.TRANSACTION_XML"

        const val RESULT_BROADCAST_ACTION = "com.nornevo.android.action.TRANSACTION_COMPLETE"
        const val TRANSACTION_SUCCEEDED = "com.nornevo.android.key.TRANSACTION_SUCCEEDED"
        const val ERROR_MESSAGE = "com.nornevo.android.key.ERROR_MESSAGE"
        const val TRANS_ROW_ID = "com.nornevo.android.key.TRANSACTION_ROW_ID"
    }

}
