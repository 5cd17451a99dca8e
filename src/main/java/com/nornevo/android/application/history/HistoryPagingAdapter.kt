/*
 * Backs a list of paged transaction history with an ArrayAdapter that keeps at most one row per
 * xid and orders rows by descending xid. Every addition goes through add, which mirrors each item
 * into historyByXid. That map is a TreeMap sorted by the same descending rule as the list, and add
 * replaces an older item that carries the same xid. appendPage is the batch entry point: it adds a
 * page with change notifications off, re-sorts the list, then notifies once. The map also reports
 * which pages the newest and oldest entries came from, and getView renders each row through a
 * recycled ViewHolder.
 */
package com.nornevo.android.application.history

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.nornevo.android.R
import com.nornevo.android.model.PagedHistory
import org.springframework.util.StringUtils
import java.text.NumberFormat
import java.util.Locale
import java.util.TreeMap

class HistoryPagingAdapter(activity: Activity,
                           list: List<PagedHistory>,
                           pagesAppended: Int)
    : ArrayAdapter<PagedHistory>(activity, R.layout.view_history_item, list) {

    companion object {
        /**
         * Shared by all instances; totals are formatted as US dollars whatever the device locale.
         */
        private val currencyFormat = NumberFormat.getCurrencyInstance(Locale.US)
        private val xidOrder = XidComparator
        private val historyOrder = PagedHistoryXidComparator
    }

    private val activity: Activity = activity
    /**
     * Mirrors the adapter's rows, keyed by xid. Because the comparator is descending, firstKey is
     * the highest xid and lastKey the lowest. It must stay in step with the list, which is why
     * add, remove and clear update both.
     */
    private val historyByXid = TreeMap<Long, PagedHistory>(xidOrder)

    /**
     * Caches the row's child views so a recycled row needs no further findViewById calls; the
     * holder is stored as the row's tag.
     */
    class ViewHolder(view: View) {

        val dateView: TextView = view.findViewById(R.id.view_date)
        val timeView: TextView = view.findViewById(R.id.view_time)
        val transactionTypeView: TextView = view.findViewById(R.id.view_tran_type)
        val authCodeView: TextView = view.findViewById(R.id.view_auth_code)
        val testModeView: TextView = view.findViewById(R.id.view_test_mode)
        val totalView: TextView = view.findViewById(R.id.view_total)
        val xidView: TextView = view.findViewById(R.id.view_xid)
        val customerView: TextView = view.findViewById(R.id.view_customer)
        val descriptionView: TextView = view.findViewById(R.id.view_history_description)
        // Set from the item in getView: null for an ok status, otherwise the item's error_message.
        var errorMessage: String? = null
        // Read back from the rendered view, so it holds the label text plus the code, or the
        // no-code label, not the raw auth_code.
        val authCode: String
            get() = authCodeView.text.toString()

        // The xid is not kept by the holder
        fun setXid(xid: Long) {}

        // Colours only the date, time, type, auth code, test mode and total views; the xid,
        // customer and description views keep their layout colours.
        fun setAllTextColors(color: Int) {
            dateView.setTextColor(color)
            timeView.setTextColor(color)
            transactionTypeView.setTextColor(color)
            authCodeView.setTextColor(color)
            testModeView.setTextColor(color)
            totalView.setTextColor(color)
        }
    }

    /**
     * Sorts the list by the same descending-xid rule as the map, so list position and map order
     * agree.
     */
    private fun sortByXid() {
        super.sort(historyOrder)
    }
    /**
     * The index is ignored; the next sortByXid decides the item's place, and add handles
     * duplicates.
     */
    override fun insert(`object`: PagedHistory?, index: Int) {
        add(`object`)
    }

    /**
     * Requires a non-null item with a non-null xid. A new xid is recorded in the map and appended
     * to the list. A known xid first removes the stored item from both, then appends the new one,
     * so a refreshed page replaces stale rows instead of duplicating them. The new item sits at
     * the end until the list is sorted.
     */
    override fun add(`object`: PagedHistory?) {
        val objXid = `object`!!.xid
        if (!historyByXid.containsKey(objXid)) {
            historyByXid[`object`.xid!!] = `object`
            super.add(`object`)
        } else {
            remove(historyByXid[`object`.xid])
            super.add(`object`)
            historyByXid[`object`.xid!!] = `object`
        }
    }

    /**
     * Removes by the item's xid from the map and by equality from the list; both must change
     * together to keep the map a mirror.
     */
    override fun remove(`object`: PagedHistory?) {
        val objXid = `object`!!.xid
        historyByXid.remove(objXid)
        super.remove(`object`)
    }

    /**
     * Turns change notifications off and leaves them off, so the caller must call
     * notifyDataSetChanged, which appendPage does and which turns them back on. Each item goes
     * through add, so an item whose xid is already present replaces the stored one.
     */
    override fun addAll(vararg items: PagedHistory?) {
        setNotifyOnChange(false)
        for (item in items) {
            add(item)
        }
    }

    /**
     * Same as the vararg form, for collections.
     */
    override fun addAll(collection: Collection<PagedHistory>) {
        setNotifyOnChange(false)
        for (item in collection) {
            add(item)
        }
    }

    /**
     * Returns the net growth of the list. For example, with 3 rows, a page of 5 where 2 share an
     * xid with existing rows takes the count from 3 to 6, so 3 is returned. The sort must run
     * before notifyDataSetChanged so the view sees the final order.
     */
    fun appendPage(collection: List<PagedHistory>, pageNumber: Int?): Int {
        val previousCount = count
        addAll(collection)
        val countAdded = count - previousCount
        sortByXid()
        notifyDataSetChanged()
        return countAdded
    }

    /**
     * Clears the map as well, so it never holds items the list has dropped.
     */
    override fun clear() {
        historyByXid.clear()
        super.clear()
    }

    /**
     * Page number of the entry with the lowest xid, which is last in descending order; 1 when
     * nothing is loaded.
     */
    val lastPageNumber: Int get() {
        return if (historyByXid.isEmpty()) {
            1
        } else {
            historyByXid[historyByXid.lastKey()]!!.pageNumber
        }
    }

    /**
     * A new list of the entries in descending-xid order, separate from the adapter's own
     * collections.
     */
    val historyList: PagedHistory.List get() {
        val pagedHistoryList = PagedHistory.List()
        pagedHistoryList.transactions = ArrayList(historyByXid.values)
        return pagedHistoryList
    }

    /**
     * Null when the xid is not loaded; otherwise the page the stored item came from.
     */
    fun getPageNumberForXid(xid: Long): Int? {
        val historyAtXid = historyByXid.get(xid)
        return if (historyAtXid != null) {
            historyByXid.get(xid)!!.pageNumber
        } else {
            null
        }
    }

    /**
     * Page number of the entry with the highest xid, which is first in descending order; 1 when
     * nothing is loaded.
     */
    val firstPageNumber: Int get() {
        return if (historyByXid.isEmpty()) {
            1
        } else {
            historyByXid[historyByXid.firstKey()]!!.pageNumber
        }
    }

    /**
     * Rows are recycled, so every branch below sets each view's text, colour and visibility rather
     * than relying on what a previous item left behind.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val rowView: View
        val viewHolder: ViewHolder
        // A fresh row is inflated and gets a new holder as its tag; a recycled row reuses the
        // holder from its tag.
        if (convertView == null) {
            val layoutInflater = activity.layoutInflater
            rowView = layoutInflater.inflate(R.layout.view_history_item, parent, false)
            viewHolder = ViewHolder(rowView)
            rowView.tag = viewHolder
        } else {
            rowView = convertView
            viewHolder = rowView.tag as ViewHolder
        }

        val resources = activity.resources
        val historyItem = getItem(position)
        // Null or empty entries are hidden with INVISIBLE, so the row still takes up its space.
        if (historyItem == null || historyItem.isEmptyEntry) {
            rowView.visibility = View.INVISIBLE
        } else {
            rowView.visibility = View.VISIBLE
            // Only xids of zero or more are shown; a null xid or one of -1 or below shows the
            // unknown label.
            if (historyItem.xid != null && historyItem.xid!! > -1) {
                viewHolder.setXid(historyItem.xid!!)
                // %n appends the platform line separator after the number.
                viewHolder.xidView.text = "%d%n".format(historyItem.xid)

            } else {
                viewHolder.setXid(-1)
                viewHolder.xidView.text = resources.getString(R.string.label_unknown)
            }

            val itemStatus = historyItem.status
            val itemAction = historyItem.action
            var isSuccess = false

            // Only a status of ok, in any case, counts as success; null or any other value is a
            // failure.
            if ("ok".equals(itemStatus, ignoreCase = true)) {
                viewHolder.errorMessage = null
                isSuccess = true
            } else {
                viewHolder.errorMessage = historyItem.error_message
            }

            // A null voided flag counts as not voided.
            val isVoid = if (historyItem.voided != null) historyItem.voided else false

            // The voided flag alone is enough, so a voided sale still gets a red total.
            val isVoidOrCredit = (isVoid == true ||
                    "credit".equals(itemAction, ignoreCase = true) ||
                    "void".equals(itemAction, ignoreCase = true))

            val errorSuffix = if (isSuccess) "" else " - " + resources.getString(R.string.label_error)
            if (isSuccess) {
                rowView.setBackgroundResource(R.color.history_item_successful)
            } else {
                rowView.setBackgroundResource(R.color.history_item_failure)
            }
            // Branch order matters. A CREDIT or VOID action takes priority, and failure only adds
            // the error suffix. FAIL and ERROR show the error label. Any other action shows no
            // type on success and the error label otherwise. For example, a failed VOID shows the
            // void label plus the suffix in red.
            if ("CREDIT".equals(itemAction, ignoreCase = true)) {
                viewHolder.transactionTypeView.text = resources.getString(R.string.label_credit) + errorSuffix
                viewHolder.transactionTypeView.visibility = View.VISIBLE
                viewHolder.setAllTextColors(Color.BLUE)
            } else if ("VOID".equals(itemAction, ignoreCase = true)) {
                viewHolder.transactionTypeView.text = resources.getString(R.string.label_void) + errorSuffix
                viewHolder.transactionTypeView.visibility = View.VISIBLE
                viewHolder.setAllTextColors(Color.RED)
            } else if ("FAIL".equals(itemAction, ignoreCase = true) || "ERROR".equals(itemAction, ignoreCase = true)) {
                viewHolder.transactionTypeView.text = resources.getString(R.string.label_error)
                viewHolder.transactionTypeView.visibility = View.VISIBLE
                viewHolder.setAllTextColors(Color.GRAY)
            } else if (isSuccess) {
                viewHolder.transactionTypeView.text = ""
                viewHolder.transactionTypeView.visibility = View.GONE
                viewHolder.setAllTextColors(Color.BLACK)
            } else {
                viewHolder.transactionTypeView.text = resources.getString(R.string.label_error)
                viewHolder.transactionTypeView.visibility = View.VISIBLE
                viewHolder.setAllTextColors(Color.GRAY)
            }

            // total
            viewHolder.totalView.text = historyItem.formatTotal(currencyFormat)

            // Runs after setAllTextColors, so this total colour overrides the branch colour above;
            // for example, a successful CREDIT has blue text but a red total.
            if (isVoidOrCredit) {
                viewHolder.totalView.setTextColor(ContextCompat.getColor(context, R.color.red_text))
            } else {
                viewHolder.totalView.setTextColor(ContextCompat.getColor(context, android.R.color.black))
            }

            // hasText is false for null, empty or whitespace-only codes.
            if (StringUtils.hasText(historyItem.auth_code)) {
                viewHolder.authCodeView.text = resources.getString(R.string.label_auth_code) + historyItem.auth_code
            } else {
                viewHolder.authCodeView.text = resources.getString(R.string.label_no_auth_code)
            }

            // A null isTestMode throws here.
            if (historyItem.isTestMode!!) {
                viewHolder.testModeView.visibility = View.VISIBLE
                viewHolder.testModeView.text = resources.getString(R.string.label_test_mode)
            } else {
                viewHolder.testModeView.visibility = View.GONE
                viewHolder.testModeView.text = ""
            }

            viewHolder.dateView.text = historyItem.formatDate(activity)
            viewHolder.timeView.text = historyItem.formatTime(activity)

            // Card names are matched ignoring case; any other name, or null, gets the default icon
            // on the left of the total.
            if ("Discover".equals(historyItem.card_name, ignoreCase = true)) {
                viewHolder.totalView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card_discover, 0, 0, 0)
            } else if ("Mastercard".equals(historyItem.card_name, ignoreCase = true)) {
                viewHolder.totalView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card_mastercard, 0, 0, 0)
            } else if ("Visa".equals(historyItem.card_name, ignoreCase = true)) {
                viewHolder.totalView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card_visa, 0, 0, 0)
            } else if ("American Express".equals(historyItem.card_name, ignoreCase = true)) {
                viewHolder.totalView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card_amex, 0, 0, 0)
            } else {
                viewHolder.totalView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card_default, 0, 0, 0)
            }

            viewHolder.customerView.text = historyItem.customerName

            // Lastly, action/transaction type
            viewHolder.descriptionView.text = historyItem.action

        }
        return rowView
    }

    /**
     * Orders xids from highest to lowest. For compare(5, 3), b=3 is below a=5, so it returns -1
     * and 5 comes first. Null keys throw.
     */
    private object XidComparator : Comparator<Long> {
        override fun compare(a: Long?, b: Long?): Int {
            return if (b!! < a!!) -1 else if (b == a) 0 else 1
        }
    }

    /**
     * Applies the same descending order to the items' xids; a null item or xid throws, so every
     * listed item needs an xid before sorting.
     */
    private object PagedHistoryXidComparator : Comparator<PagedHistory> {
        override fun compare(a: PagedHistory?, b: PagedHistory?): Int {
            val xidB = b!!.xid!!
            val xidA = a!!.xid!!
            return if (xidB < xidA) -1 else if (xidB == xidA) 0 else 1
        }
    }



}
