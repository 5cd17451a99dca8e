/*
 * Logs in with a login and password and returns the merchant accounts as a
 * CachedMerchantAccount.List. The init block Base64-encodes both credentials, joins them into an
 * Authorization token and builds a URL that carries the installation id. loadDataFromNetwork later
 * POSTs that header with no body, using an Apache HTTP client inside a Spring RestTemplate. It
 * then calls encryptApiKey and encryptApiUsername on each merchant, passing the Context kept from
 * construction, before returning the list.
 */
package com.nornevo.android.robospice.requests

import android.content.Context

import com.octo.android.robospice.exception.NetworkException
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest
import com.octo.android.robospice.retry.DefaultRetryPolicy

import com.nornevo.android.crypto.CipherHelper
import com.nornevo.android.crypto.InstallationId
import com.nornevo.android.crypto.PaymentUtils
import com.nornevo.android.crypto.HttpClientTlsSocketFactory
import com.nornevo.android.model.CachedMerchantAccount

import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.util.StringUtils
import org.springframework.web.client.RestTemplate

import java.security.KeyStore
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
 * Get the connection up and down.  Hit the url, bring back the list of merchants.
 * Returns in CachedMerchantAccount.List type
 */
class MerchantsRequest(
    login: String,
    password: String,
    context: Context
) : SpringAndroidSpiceRequest<CachedMerchantAccount.List>(
    CachedMerchantAccount.List::class.java
) {
    /**
     * Kept only so loadDataFromNetwork can apply the per-account encryption calls. It is assigned
     * last in init.
     */
    private val context: Context
    /**
     * Null when the matching constructor argument is blank. The request method checks these two
     * fields, not authToken, before sending.
     */
    private var loginEncoded: String? = null
    private var passwordEncoded: String? = null
    /**
     * A blank credential leaves its encoded field null, which %s renders as the text null, as in
     * "null:p64". Such a request is refused before it is sent.
     */
    private val authToken: String
    private val url: String

    /**
     * Same construction as in HistoryRequest: a TLS socket factory on 443, plain sockets on 80,
     * HTTP/1.1 and UTF-8. It falls back to a default DefaultHttpClient on any exception.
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

    @Throws(NetworkException::class)
    override fun loadDataFromNetwork(): CachedMerchantAccount.List? {
        // This sets a process-wide system property, so it affects every later connection that
        // reads http.keepAlive, not just this request. Together with the Connection: Close header,
        // it asks for the connection to be closed after each response.
        System.setProperty("http.keepAlive", "false")
        val template = RestTemplate()
        val headers = HttpHeaders()
        headers.set(HEADER_AUTHORIZATION, authToken)
        headers.add("Connection", "Close")
        template.setRequestFactory(HttpComponentsClientHttpRequestFactory(getNewHttpClient()))

        val converter = MappingJackson2HttpMessageConverter()
        val messageConverters = template.getMessageConverters()
        messageConverters.add(converter)
        template.setMessageConverters(messageConverters)

        val requestEntity = HttpEntity<Any>(headers)

        // Both credentials must have text. Otherwise the 401 below is thrown without any network
        // call.
        if (StringUtils.hasText(loginEncoded) && StringUtils.hasText(passwordEncoded)) {
            // On a 4xx or 5xx reply, RestTemplate's default error handler throws instead of
            // returning a response.
            val responseEntity = template.exchange(
                url, HttpMethod.POST, requestEntity,
                CachedMerchantAccount.List::class.java
            )
            val result = responseEntity.getBody()
            if (null != result) {
                // The merchants list must be non-null whenever a body is returned, or the !!
                // operator throws. Each account has encryptApiKey and encryptApiUsername applied
                // with the stored Context before the list is returned.
                for (account: CachedMerchantAccount in result.merchants!!) {
                    account.encryptApiKey(this.context)
                    account.encryptApiUsername(this.context)
                }
            }
            return result
        } else {
            throw NetworkException("401 Unauthorized")
        }
    } // loadDataFromNetwork

    companion object {
        val TAG: String = MerchantsRequest::class.java.getSimpleName()

        val MERCHANT_LIST_CACHE_KEY: String = "merchantCache"

        /**
         * The HTTP header carrying the authentication token.
         */
        val HEADER_AUTHORIZATION: String = "Authorization"

        /**
         * The URL protocol.
         */
        private val URL_PROTOCOL = "https://"

        /**
         * Filled with the installation id in init.
         */
        private val URL_PARAMS = "/h/merchant_api/mobile_auth?iuuid=%s"
    }

    /**
     * Defining a new Request with a specific return type.
     */
    init {
        if (StringUtils.hasText(login)) this.loginEncoded = CipherHelper.instance
            .encodeBase64(login)
        if (StringUtils.hasText(password)) this.passwordEncoded = CipherHelper.instance
            .encodeBase64(password)

        // Set up the URL.
        val iuuid = InstallationId.getInstallationId(context)
        this.authToken = String.format(Locale.US, "%s:%s", this.loginEncoded, this.passwordEncoded)

        // Unlike in HistoryRequest, nothing in this init block is caught. A failure in
        // getInstallationId or buildEnvironmentUrl therefore propagates out of the constructor.
        val loginUrl = PaymentUtils.buildEnvironmentUrl(context, URL_PROTOCOL, URL_PARAMS)
        this.url = String.format(Locale.US, loginUrl, iuuid)
        // Zero retries mean a rejected login is not sent again.
        setRetryPolicy(DefaultRetryPolicy(0, 0L, 1.0f))
        this.context = context
    }
}
