package com.nornevo.android.application

/**
 * One instance, from getInstance(); requestedAmount and approvedAmount start as a single space.
 */
class ApiSettings private constructor() {
    var apiKey = ""
    var username = ""
    var isTestMode = false
    var voidPending = false
    var requestedAmount = " "
    var approvedAmount = " "
    var tokenId = ""
    var cvmResults = ""
    var isReprocessing = false

    companion object Factory {
        @JvmField
        val FACTORY = this
        private val instance = ApiSettings()

        fun getInstance(): ApiSettings {
            return instance
        }
    }
}
