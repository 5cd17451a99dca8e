/*
 * Fetches one page of transaction history as a PagedHistory.List, using an Apache HTTP client
 * wrapped in a Spring RestTemplate. The init block does all setup once. It reads the stored
 * username, signs the page query with the stored API key, and keeps the resulting token and the
 * formatted URL in two fields. loadDataFromNetwork, called later by RoboSpice, only reads those
 * fields. It sends a GET with the token as the Authorization header and stamps each returned
 * transaction with the page number.
 */
package com.nornevo.android.robospice.requests

import android.content.Context

import com.octo.android.robospice.exception.NetworkException
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest
import com.octo.android.robospice.retry.DefaultRetryPolicy

import com.nornevo.android.crypto.CipherHelper
import com.nornevo.android.crypto.PaymentUtils
import com.nornevo.android.crypto.HttpClientTlsSocketFactory
import com.nornevo.android.model.PagedHistory

import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.util.StringUtils
import org.springframework.web.client.RestTemplate

import java.security.KeyStore
import java.util.Arrays
import java.util.Locale

import org.apache.http.HttpVersion
import org.apache.http.client.HttpClient
import org.apache.http.conn.scheme.PlainSocketFactory
import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.scheme.SchemeRegistry
import org.apache.http.conn.ssl.SSLSocketFactory
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.HttpProtocolParams
import org.apache.http.protocol.HTTP

/**
 * Get the connection up and down.  Hit the url, bring back a page of transaction history.
 * Returns in PagedHistory.List type
 */
class HistoryRequest(
    val page: Int,
    perPage: Int,
    val cacheKey: String,
    context: Context,
) : SpringAndroidSpiceRequest<PagedHistory.List>(
    PagedHistory.List::class.java
) {
    /**
     * Both fields stay null until the init block below assigns them. Kotlin runs initializers in
     * declaration order, so these null initializers run first and are then overwritten. If init
     * throws, both fields remain null.
     */
    private var authToken: String? = null
    private var url: String? = null

    /**
     * Builds a client that speaks HTTP/1.1 with UTF-8 content. The https scheme on port 443 uses
     * HttpClientTlsSocketFactory over a default-type key store loaded with no data, and plain http
     * uses port 80. Any exception during setup returns a default DefaultHttpClient instead.
     */
    private fun getNewHttpClient(): HttpClient {
        return try {
            val trustStore = KeyStore.getInstance(KeyStore.getDefaultType())
            trustStore.load(null, null)

            val sf = HttpClientTlsSocketFactory(trustStore)
            sf.hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
            val params = BasicHttpParams()
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1)
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8)
            val registry = SchemeRegistry()
            registry.register(Scheme("http", PlainSocketFactory.getSocketFactory(), 80))
            registry.register(Scheme("https", sf, 443))
            val ccm =
                ThreadSafeClientConnManager(params, registry)
            DefaultHttpClient(ccm, params)
        } catch (e: Exception) {
            DefaultHttpClient()
        }
    }

    private fun getUsername(context: Context): String? {
        return CipherHelper.instance.readEncryptedSetting(context, "pref_username")
    }

    @Throws(NetworkException::class)
    override fun loadDataFromNetwork(): PagedHistory.List? {
        // auth
        val headers = HttpHeaders()

        val template = RestTemplate()
        headers.set(HEADER_AUTHORIZATION, authToken)
        template.setRequestFactory(HttpComponentsClientHttpRequestFactory(getNewHttpClient()))

        val converter = MappingJackson2HttpMessageConverter()
        // Jackson is appended to the template's existing converter list rather than replacing it,
        // so it is tried after the default converters.
        val messageConverters = template.getMessageConverters()
        messageConverters.add(converter)
        template.setMessageConverters(messageConverters)

        val requestEntity = HttpEntity<Any>(headers)

        // ":" means neither the username nor the signature is present
        if (":" == authToken) {
            // Thrown before any connection is made. An empty encoded username and an empty
            // signature give exactly ":". A token missing only one part, such as "u64:", is still
            // sent.
            throw NetworkException("401 Unauthorized")
        } else {
            val responseEntity = template.exchange(url, HttpMethod.GET, requestEntity, PagedHistory.List::class.java)
            val result = responseEntity.getBody()
            if (result != null) {
                // Every transaction is stamped with the page it came from, so requesting page 3
                // marks each entry of this response with 3.
                for (pagedHistory: PagedHistory in result.transactions) {
                    pagedHistory.setPageNumber(page)
                }
            }
            return result
        }
    } // loadDataFromNetwork

    /**
     * Returns the Base64 HMAC of data keyed by the stored API key. It returns an empty string when
     * data has no text or when no non-empty key is stored. The key bytes are zeroed in the finally
     * block whether or not signing throws.
     */
    private fun generateSignature(context: Context, data: String?): String {
        if (!StringUtils.hasText(data)) return ""
        val instance = CipherHelper.instance
        var apiKey = instance.readEncryptedBytes(context, "pref_api_key", true)
        var apiSignature = ""

        try {
            if (apiKey != null && apiKey.isNotEmpty()) {
                apiSignature = instance.hmacBase64(data!!, apiKey)
            }
        } finally {
            // wipe the key from memory
            if (apiKey != null) Arrays.fill(apiKey, 0.toByte())
        }

        return apiSignature
    }

    companion object {

        val TAG: String = HistoryRequest::class.java.getSimpleName()

        val HISTORY_LIST_CACHE_KEY: String = "historyCache"

        /**
         * The HTTP header carrying the authentication token.
         */
        val HEADER_AUTHORIZATION: String = "Authorization"

        /**
         * The URL protocol.
         */
        private val URL_PROTOCOL = "https://"

        /**
         * The two placeholders take page and then perPage, in that order, when init formats the
         * URL.
         */
        private val URL_PARAMS = "/h/merchant_api/transactions?page=%s&per_page=%s"
    }

    /**
     * Defining a new Request with a specific return type.
     */
    init {
        try {
            // Set up the auth token and the URL.
            val username = getUsername(context)
            // The !! operator throws when no username is stored, and the catch at the end of init
            // then leaves authToken and url null.
            val username64 = CipherHelper.instance.encodeBase64(username!!)
            // The signed text must match the query that is sent. For example, page 2 with perPage
            // 20 signs "page=2&per_page=20" and requests "...?page=2&per_page=20".
            val apiSignData = String.format(
                Locale.US,
                "page=%s&per_page=%s",
                page,
                perPage
            )
            val apiSignature = generateSignature(context, apiSignData)

            authToken = String.format(Locale.US, "%s:%s", username64, apiSignature)

            val historyUrl = PaymentUtils.buildEnvironmentUrl(context, URL_PROTOCOL, URL_PARAMS)
            url = String.format(Locale.US, historyUrl, page, perPage)
            // Zero retries, zero delay and a multiplier of 1 mean a failed fetch is not repeated.
            setRetryPolicy(DefaultRetryPolicy(0, 0L, 1.0f))
        } catch (e: Exception) {
            // Exceptions are printed and swallowed, so constructing the request does not throw
            // from this block.
            e.printStackTrace()
        }
    }
}
