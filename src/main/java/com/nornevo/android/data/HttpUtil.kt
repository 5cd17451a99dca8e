/*
 * Sends an XML or EMV request body by HTTPS POST and turns the reply into an HttpResult, timing
 * the call with a Firebase Performance trace and an HTTP metric. sendEmv forwards to sendXml with
 * the EMV flag set. sendXml opens the connection and writes the body. On HTTP 200 it hands the
 * input stream to the caller's ResponseParser and builds the result from that parser's state. Its
 * return paths set Success and Error attributes on the trace and stop it, and the finally block
 * disconnects the connection.
 */
package com.nornevo.android.data

import android.content.Context
import android.net.ConnectivityManager
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.HttpMetric
import com.google.firebase.perf.metrics.Trace
import com.nornevo.android.crypto.CipherHelper
import com.nornevo.android.crypto.Logger
import com.nornevo.android.crypto.TlsSocketFactory
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.HttpsURLConnection

private const val TAG = "HttpUtil"

object HttpUtil {

    /**
     * Reads the stream one byte at a time until -1 and decodes the bytes with CipherHelper's
     * charset. On an IOException the exception message is returned in place of the body. The
     * stream is closed either way, and a failure to close is only logged.
     */
    private fun readStream(inputStream: BufferedInputStream): String {
        var response: String
        try {
            val buffer = ByteArrayOutputStream()
            var ch: Int = inputStream.read()
            while (ch != -1) {
                buffer.write(ch)
                ch = inputStream.read()
            }
            response = String(buffer.toByteArray(), CipherHelper.instance.charset)
            buffer.close()
        } catch (ex: IOException) {
            response = ex.message!!
        } finally {
            try {
                inputStream.close()
            } catch (e: IOException) {
                Logger.logException(TAG, e)
            }
        }
        return response
    }

    /**
     * The errorMessage property is set only when a non-null message is passed, so otherwise it
     * stays null. issuerScript is lateinit and assigned only when a map is passed, so reading it
     * on a result built without one throws UninitializedPropertyAccessException.
     */
    class HttpResult(val isSuccess: Boolean, errorMessage: String?, issuerScriptTagValue: Map<String, String>? = null) {
        var rowId: Long = 0
        var errorMessage: String? = null
        lateinit var issuerScript: Map<String, String>

        init {
            if (errorMessage != null) {
                this.errorMessage = errorMessage
            }
            if (issuerScriptTagValue != null) {
                this.issuerScript = issuerScriptTagValue
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Uses the same request path as sendXml, but the reply is read with parseEmvResponse.
     */
    fun sendEmv(url: URL, data: String, responseParser: ResponseParser): HttpResult {
        return sendXml(url, data, responseParser, true)
    }

    fun sendXml(url: URL, data: String, responseParser: ResponseParser, isEmv: Boolean = false): HttpResult {
        Logger.logDebug(TAG, "data $data")

        val trace: Trace = FirebasePerformance.getInstance().newTrace("sendXml")
        trace.start()
        trace.putAttribute("Url", url.toString())
        trace.putAttribute("isEmv", isEmv.toString())

        val connection: HttpsURLConnection
        try {
            connection = url.openConnection() as HttpsURLConnection
        } catch (e: IOException) {
            // A failure to open the connection returns before any HTTP metric is created.
            trace.putAttribute("Success", false.toString())
            trace.putAttribute("Error", e.message ?: "")
            trace.stop()
            return HttpResult(false, e.message)
        } // end catch

        Logger.logInfo(TAG, "connection opened to " + url.toString())
        connection.apply {
            try {
                val metric: HttpMetric = FirebasePerformance.getInstance().newHttpMetric(url.toString(), FirebasePerformance.HttpMethod.POST)
                metric.start()
                // Timeouts are in milliseconds: 30 s to connect and 60 s to read.
                connectTimeout = 30 * 1000
                readTimeout = 60 * 1000
                // A chunk length of 0 makes the connection use its default chunk size, so the body
                // streams without a Content-Length.
                setChunkedStreamingMode(0)
                doOutput = true
                // If the TLS factory can't be built, the error is only printed and the connection
                // keeps its default socket factory.
                try {
                    sslSocketFactory = TlsSocketFactory()
                } catch (ex: KeyManagementException) {
                    ex.printStackTrace()
                } catch (ex: NoSuchAlgorithmException) {
                    ex.printStackTrace()
                }
                addRequestProperty("Content-Type", "text/xml")
                // The body is encoded with the same CipherHelper charset that readStream uses to
                // decode.
                val out = BufferedOutputStream(outputStream)
                val dataByteArray = data.toByteArray(CipherHelper.instance.charset)
                out.write(dataByteArray)
                out.flush()
                metric.setRequestPayloadSize(dataByteArray.size.toLong())

                val `in`: BufferedInputStream
                try {
                    // getInputStream throws IOException for error statuses such as 4xx or 5xx.
                    // This catch then reads errorStream and returns its body as the error message.
                    `in` = BufferedInputStream(inputStream)
                } catch (ex: IOException) {
                    Logger.logDebug(TAG, "IOException(on input) : " + if (ex.message != null) ex.message
                    else ex.toString())
                    val errorBody = readStream(BufferedInputStream(errorStream))
                    trace.putAttribute("Success", false.toString())
                    trace.putAttribute("Error", errorBody)
                    trace.stop()
                    return HttpResult(false, errorBody)
                }

                val responseCode = responseCode
                metric.setHttpResponseCode(responseCode)
                metric.stop()
                Logger.logInfo(TAG, "responseCode : $responseCode")
                Logger.logInfo(TAG, "connectionResponseMessage : $responseMessage")
                // Only 200 is parsed. Any other status that got past the input-stream step, such
                // as 204, closes the stream and reports the server's response message.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (isEmv)
                        responseParser.parseEmvResponse(`in`)
                    else
                        responseParser.parseResponse(`in`)
                    Logger.logInfo(TAG, "Response object\n${responseParser.values()}")
                    // The result reads the parser state filled by the parse call just above.
                    return HttpResult(responseParser.isSuccessful(), responseParser.getErrorMessage(), responseParser.getIssuerScriptTagValue()).also {
                        trace.putAttribute("Success", it.isSuccess.toString())
                        trace.putAttribute("ResponseCode", responseCode.toString())
                        trace.putAttribute("Error", it.errorMessage ?: "")
                        trace.stop()
                    }
                } else {
                    `in`.close()
                    return HttpResult(false, responseMessage).also {
                        trace.putAttribute("Success", it.isSuccess.toString())
                        trace.putAttribute("ResponseCode", responseCode.toString())
                        trace.putAttribute("Error", it.errorMessage ?: "")
                        trace.stop()
                    }
                }
            } catch (e: Exception) {
                Logger.logException(TAG, e)
                trace.putAttribute("Success", false.toString())
                trace.putAttribute("Error", e.message ?: "")
                trace.stop()
                return HttpResult(false, e.message)
            } finally {
                // Runs after any return inside the try, so each path through this block
                // disconnects.
                disconnect()
            }
        }
    }
}
