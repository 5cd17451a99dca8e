/*
 * Offers attach and detach calls that each take an Android Context.
 */
package com.nornevo.android.data

import android.content.Context

internal object ContextGuard {
    fun attachContext(context: Context) {
    }

    fun detachContext(context: Context) {
    }
}
