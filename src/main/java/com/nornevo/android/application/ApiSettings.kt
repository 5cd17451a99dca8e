package com.nornevo.android.application

/**
 * Instances come only from create(); currencyCode and merchantId start as a single space.
 */
class ApiSettings private constructor() {
    var apiKey = ""
    var username = ""
    var isTestMode = false
    var isDebugEnabled = false
    var currencyCode = " "
    var merchantId = " "

    companion object Factory {
        fun create(): ApiSettings {
            return ApiSettings()
        }
    }
}
