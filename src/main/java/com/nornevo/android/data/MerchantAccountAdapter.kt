/*
 * Array adapter that shows CachedMerchantAccount items in the platform's simple spinner item
 * layout.
 */
package com.nornevo.android.data

import android.app.Activity
import android.widget.ArrayAdapter
import com.nornevo.android.model.CachedMerchantAccount

class MerchantAccountAdapter(context: Activity, list: MutableList<CachedMerchantAccount>) : ArrayAdapter<CachedMerchantAccount>(context, android.R.layout.simple_spinner_item, list) {

    /**
     * Copies the varargs into a list and delegates to the collection overload.
     */
    override fun addAll(vararg items: CachedMerchantAccount) {
        val set = mutableListOf<CachedMerchantAccount>()
        for (obj in items) {
            set.add(obj)
        }
        addAll(set)
    }

    /**
     * Per-item notification is turned off while adding, so listeners get one notifyDataSetChanged
     * at the end, which also turns notification back on.
     */
    override fun addAll(collection: Collection<CachedMerchantAccount>) {
        setNotifyOnChange(false)
        for (listItem in collection) {
            add(listItem)
        }
        notifyDataSetChanged()
    }
}
