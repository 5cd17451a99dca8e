/*
 * Sends a receipt request over HTTPS and reports the result by broadcast. onStartCommand stores
 * the application context in appContext and hands the xid and email extras to a SendReceiptTask.
 * The task reads the username and API key through appContext, so appContext must be set before the
 * thread starts. The task hashes "email=<email>&xid=<xid>" with the API key and posts both values
 * as JSON with an Authorization header. It then maps the status code to a "sendreceiveresponse" or
 * "SendReceiveErrorResponse" broadcast.
 */
package com.nornevo.android.data

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.nornevo.android.R
import com.nornevo.android.crypto.CipherHelper
import com.nornevo.android.crypto.PaymentUtils
import com.nornevo.android.crypto.TlsSocketFactory
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Started service that posts one receipt request per start command on its own worker thread,
 * reports the outcome by broadcast and stops itself after the latest start's task.
 */
internal class ReceiptSendWebService : Service() {
    override fun onBind(intent: Intent): IBinder {
        return LocalBinder(this)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // Thread.start comes after this write, so the worker sees the value. Each start command
        // overwrites it with the same application context.
        appContext = this.getApplicationContext()

        val xid = intent.getStringExtra("xid")
        val email = intent.getStringExtra("email")
        // A missing xid or email extra throws here on the main thread, before any thread starts,
        // so no broadcast of either kind is sent.
        val sendReceiptTask = SendReceiptTask(xid!!, email!!, startId)

        val thread = Thread(sendReceiptTask,"TransactionRunner")
        thread.start()

        // Not sticky, so a killed process does not bring the service back to finish a pending
        // receipt.
        return START_NOT_STICKY
    }
    private var appContext:Context? = null
    private inner class SendReceiptTask(private val xid:String, private val email:String, private val startId:Int):Runnable{
        private var authorization:String? = null
        // Set once the success broadcast is out, so a later failure sends no error broadcast.
        private var reported = false
        override fun run() {
            try{

                val username = loadUsername(appContext)

                val usernameB64 = CipherHelper.encodeBase64(username)

                // The hashed text joins the raw values with no escaping; for example, email E and
                // xid 42 give "email=E&xid=42".
                val preHash = "email="+email+"&"+"xid="+xid

                val bodyHash = encryptWithApiKey(appContext,preHash)

                val jsonData = JSONObject()

                jsonData.put("email",email)
                jsonData.put("xid",xid)

                // The header value is "<Base64 username>:<hash>". With no stored API key the hash
                // part is empty, which leaves "<Base64 username>:".
                authorization = String.format(Locale.US,"%s:%s",usernameB64,bodyHash)

                val url = URL(PaymentUtils.buildEnvironmentUrl(appContext,"https://","/h/merchant_api/send_receipt"))

                var httpsURLConnection: HttpsURLConnection? = null
                try {
                    // On IOException the connection stays null and the !! below throws, which the
                    // outer catch turns into an error broadcast.
                    httpsURLConnection = url.openConnection() as HttpsURLConnection
                } catch (e: IOException) {
                    e.printStackTrace()
                }


                httpsURLConnection!!.apply {

                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 60000
                    readTimeout = 60000

                    setRequestProperty("Content-Type","application/json; charset=UTF-8")
                    addRequestProperty("Authorization",authorization)

                    doInput = true
                    // If building TlsSocketFactory fails, the error is only logged and the request
                    // goes out with the connection's default socket factory.
                    try {
                        setSSLSocketFactory(TlsSocketFactory())
                    } catch (e: KeyManagementException) {
                        e.printStackTrace()
                    } catch (e: NoSuchAlgorithmException) {
                        e.printStackTrace()
                    }
                }
                try {
                    val os = BufferedOutputStream(httpsURLConnection.outputStream)
                    os.write(jsonData.toString().toByteArray(CipherHelper.charset))
                    os.flush()
                    val resp = StringBuilder()
                    // Reading the status code sends the buffered body and waits for the response,
                    // up to the 60-second read timeout.
                    val responseCode: Int = httpsURLConnection.responseCode

                    when(responseCode) {
                        // Success broadcasts the HTTP reason phrase rather than the body, together
                        // with the xid, and does so before the body is read.
                        HttpURLConnection.HTTP_OK ->{
                            val message = httpsURLConnection.responseMessage
                            val sendReceiveBroadcast = Intent("sendreceiveresponse")
                            sendReceiveBroadcast.putExtra("result", message)
                            sendReceiveBroadcast.putExtra("xid",xid)
                            this@ReceiptSendWebService.sendBroadcast(sendReceiveBroadcast)
                            reported = true
                            httpsURLConnection.inputStream.bufferedReader().use { reader -> resp.append(reader.readText()) }
                        }
                        // 201 and 202 are treated exactly like 200.
                        HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_ACCEPTED ->{
                            val message = httpsURLConnection.responseMessage
                            val sendReceiveBroadcast = Intent("sendreceiveresponse")
                            sendReceiveBroadcast.putExtra("result", message)
                            sendReceiveBroadcast.putExtra("xid",xid)
                            this@ReceiptSendWebService.sendBroadcast(sendReceiveBroadcast)
                            reported = true
                            httpsURLConnection.inputStream.bufferedReader().use { reader -> resp.append(reader.readText()) }
                        }
                        // The listed failure codes send fixed English text; any other code sends
                        // the server's reason phrase.
                        HttpURLConnection.HTTP_BAD_REQUEST ->{
                            sendErrorBroadcast("Invalid input params")
                        }
                        HttpURLConnection.HTTP_UNAUTHORIZED ->{
                            sendErrorBroadcast("Request authentication has failed")
                        }
                        HttpURLConnection.HTTP_UNSUPPORTED_TYPE ->{
                            sendErrorBroadcast("If an unSupported action is made against the endpoint")
                        }
                        HttpURLConnection.HTTP_INTERNAL_ERROR ->{
                            sendErrorBroadcast("Internal Errors")
                        }
                        else -> {
                            sendErrorBroadcast(httpsURLConnection.responseMessage)
                        }

                    }

                } finally {
                    // Runs on every path once the connection exists, including after a success
                    // broadcast.
                    httpsURLConnection.disconnect()
                }

            } catch (e: Exception) {
                // Any failure ends here; one before the success broadcast sends an error broadcast.
                e.printStackTrace()
                if (!reported) sendErrorBroadcast(getString(R.string.label_transaction_response_error))
            }
            // Stops the service unless a later start command came in meanwhile.
            stopSelf(startId)
        }

        /**
         * Returns CipherHelper.hmacBase64 of postParams keyed with the stored API key bytes. It
         * returns "" when postParams is null or empty or no non-empty key is stored.
         */
        private fun encryptWithApiKey(context:Context?,postParams: String?): String {
            var hash = ""
            if (postParams.isNullOrEmpty()) {
                return hash
            }
            var apiKeyBytes: ByteArray? = null
            try {
                // Throws if appContext is still null; the outer catch in run then sends the error
                // broadcast.
                apiKeyBytes = CipherHelper.readEncryptedBytes(context!!, "pref_api_key", true)
                if (apiKeyBytes != null && apiKeyBytes.isNotEmpty()) {
                    hash = CipherHelper.hmacBase64(postParams, apiKeyBytes)
                }
            } finally {
                // Zeroes the key array in every case, even if hashing throws; a null key is
                // replaced by an empty array so fill has a target.
                Arrays.fill(apiKeyBytes ?: ByteArray(0), 0.toByte())
            }
            return hash
        }

        private fun loadUsername(context: Context?):String {
            return CipherHelper.readEncryptedSetting(context!!, "pref_username")
        }


        private fun sendErrorBroadcast(errorMessage: String) {
            // Intent actions are case-sensitive, so receivers must register for this exact
            // spelling, which is distinct from "sendreceiveresponse".
            val broadcast = Intent("SendReceiveErrorResponse")
            broadcast.putExtra("errorMessage", errorMessage)
            sendBroadcast(broadcast)
        }
    }

    class LocalBinder internal constructor(service: ReceiptSendWebService) : Binder()

}
