/*
 * Provides static debug, info, warning and exception logging hooks that Java can call as
 * Logger.logX(...).
 */
package com.nornevo.android.crypto

/**
 * Logging hooks; every method is a no-op.
 */
class Logger {

    companion object {
        @JvmStatic
        fun logDebug(tag: String, string: String) {

        }

        @JvmStatic
        fun logException(tag: String, exception: Exception) {

        }

        @JvmStatic
        fun logInfo(tag: String, string: String) {

        }

        @JvmStatic
        fun logWarning(tag: String, string: String) {

        }
    }
}
