/*
 * Contract for sendXml: one parse method fills the parser from the response stream, and the
 * getters then report success, error text, issuer script tags and a loggable summary.
 */
package com.nornevo.android.data

import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException

interface ResponseParser {
    fun isSuccessful(): Boolean
    fun getErrorMessage(): String?
    fun getIssuerScriptTagValue(): Map<String, String>?
    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun parseResponse(input: InputStream)
    @Throws(IOException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun parseEmvResponse(input: InputStream)
    fun values(): String
}
