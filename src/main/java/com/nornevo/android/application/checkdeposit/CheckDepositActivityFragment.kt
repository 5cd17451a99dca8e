/*
 * A fragment that empties its optional cache map whenever its view is destroyed; a null cache is
 * skipped.
 */
package com.nornevo.android.application.checkdeposit

import androidx.fragment.app.Fragment
import java.util.HashMap

class CheckDepositActivityFragment : Fragment() {
    private var cache: HashMap<*, *>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    fun clearCache() = cache?.clear()
}
