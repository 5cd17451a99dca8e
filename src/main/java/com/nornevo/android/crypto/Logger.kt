package com.nornevo.android.crypto

/**
 * Logging hooks; every method is a no-op.
 */
class Logger {

    /**
     * Every method is empty, so calls produce no output, yet callers still build their argument
     * strings.
     */
    companion object {
        @JvmStatic
        fun debug(tag: String, string: String) {

        }

        @JvmStatic
        fun exception(tag: String, exception: Exception) {

        }

        @JvmStatic
        fun info(tag: String, string: String) {

        }

        @JvmStatic
        fun warning(tag: String, string: String) {

        }
    }
}
