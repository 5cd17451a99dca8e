/*
 * Shows the selected business's transaction history as a paged list with pull-to-refresh, and
 * opens a receipt when a row is tapped. onResume chooses among a full refresh, a cache-first load,
 * or a cache read that rejects entries older than a minute. A null cache result falls back to a
 * network request. Network pages go through HistoryRequestListener, which appends them to
 * HistoryPagingAdapter, writes the whole list back to the cache and picks a footer. The footer
 * state and requestPending together decide when scrolling asks for the next page. A
 * "sendreceiveresponse" broadcast carrying an xid reloads the page holding that transaction.
 */
package com.nornevo.android.application.history

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.octo.android.robospice.SpiceManager
import com.octo.android.robospice.persistence.DurationInMillis

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.nornevo.android.R
import com.nornevo.android.application.ManagedAlertDialog
import com.nornevo.android.application.menu.BaseiTransactMenuActivity
import com.nornevo.android.auth.AuthenticationManagerImpl
import com.nornevo.android.data.ContextGuard
import com.nornevo.android.model.History
import com.nornevo.android.model.PagedHistory
import com.nornevo.android.robospice.requests.HistoryRequest
import com.nornevo.android.robospice.services.Jackson2SpringAndroidSpiceService

import org.springframework.util.StringUtils

/**
 * Handles its own row clicks and swipe refreshes; the fields below track the saved page window,
 * whether a page request is in flight, and which single footer view is attached.
 */
class HistoryActivity : BaseiTransactMenuActivity(), AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Created once by initViews during onCreate; every later `!!` on it relies on that having
     * happened.
     */
    private var historyAdapter: HistoryPagingAdapter? = null
    /**
     * Set by finishLoading; onResume does a cache-first load from restored state only while this
     * is still false.
     */
    private var initialLoadDone = false
    /**
     * startPage and endPage stay 0 until restored or saved; onResume treats both being at least 1
     * as a restored page window.
     */
    private var startPage = 0
    private var endPage = 0
    private val spiceManager = SpiceManager(Jackson2SpringAndroidSpiceService::class.java)

    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var loadingProgress: ProgressBar
    lateinit var loadMoreButton: Button
    private lateinit var emptyLabel: TextView
    private lateinit var businessTextView: TextView
    private lateinit var refreshButton: TextView

    /**
     * Starts as Clear with no footer attached, so a first setFooterState(Clear) adds nothing
     * because equal states return early.
     */
    private var footerState: FooterState = FooterState.Clear

    private lateinit var emptyView: View
    private lateinit var listView: ListView
    /**
     * True from the moment a load begins until finishLoading; checkLoadMore asks for no page while
     * it is set.
     */
    private var requestPending = false
    private val responseReceiver = ResponseReceiver()

    /**
     * Replaced by each load; getHistoryPageTrace throws if it is read before any load has started
     * one.
     */
    private lateinit var historyPageTrace: Trace

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)


        // layout
        setContentView(R.layout.activity_history)
        businessTextView = findViewById(R.id.business_name)
        refreshButton = findViewById(R.id.list_refresh_text)
        bottomNavigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Highlights the History item in the shared bottom navigation.
        bottomNavigation!!.menu.findItem(R.id.action_history).isChecked = true // mark current active menu item

        // set up list and footer views
        initViews()

        // auth
        navigator = AuthenticationManagerImpl(findViewById<ViewGroup>(R.id.main_view), this)

        // receiver
        val filter = IntentFilter("sendreceiveresponse")
        // Not exported, so other apps cannot deliver this action; it is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, responseReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Pages below 1 are clamped, so page 0 becomes page 1 with key "page1". A given dataSourceHash
     * replaces the page-based key.
     */
    private fun buildRequest(page: Int, pageSize: Int, dataSourceHash: String? = null): HistoryRequest {
        val p = if (page < 1) 1 else page
        // One request key a page: RoboSpice joins pending requests that share a key.
        return HistoryRequest(p, pageSize, dataSourceHash ?: "page$p", this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        unregisterReceiver(responseReceiver)
    }

    /**
     * Rows whose view holder carries an error message show it with the auth code. Other rows open
     * ReceiptActivity with the History extra and log its xid, or an empty string when the xid is
     * null. Clicks on views without a HistoryPagingAdapter.ViewHolder tag do nothing. Exceptions
     * are printed and dropped.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        try {
            val tag = view.tag
            if (tag is HistoryPagingAdapter.ViewHolder) {
                val errorMessage = tag.errorMessage
                if (StringUtils.hasText(errorMessage)) {
                    showMessage(tag.authCode + " " + getString(R.string.label_transaction_error) + ": " + errorMessage
                    )
                } else {
                    val history = parent.getItemAtPosition(position) as History
                    val receiptActivityIntent = Intent(this, ReceiptActivity::class.java)
                    receiptActivityIntent.putExtra(History.EXTRA_HISTORY, history)
                    startActivity(receiptActivityIntent)

                    val params = Bundle()
                    params.putString("txnId",if(history.xid==null) "" else history.xid.toString())
                    firebaseAnalytics.logEvent("history_details", params)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        try {
            // Missing keys give -1, which fails onResume's at-least-1 check and leads to a load
            // that rejects stale cache entries.
            startPage = savedInstanceState.getInt("startPage", -1)
            endPage = savedInstanceState.getInt("endPage", -1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onResume() {
        super.onResume()

        // set name if business changed
        val businessName = businessTextView.text.toString()
        val selectedBusinessName = navigator!!.resolveBusinessName(this)
        businessTextView.text = selectedBusinessName
        // Without the permission, the disabled panel is shown, the refresh control is made inert,
        // and the method returns before any load starts.
        if (!BaseiTransactMenuActivity.currentPermissions.isViewingTransactionHistory) {
            findViewById<RelativeLayout>(R.id.history_disabled_content).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.history_content).visibility = View.GONE
            refreshButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            refreshButton.isClickable = false
            return
        } else {
            findViewById<RelativeLayout>(R.id.history_disabled_content).visibility = View.GONE
            findViewById<LinearLayout>(R.id.history_content).visibility = View.VISIBLE
            refreshButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_refresh), null)
            refreshButton.isClickable = true

        }
        // events
        requestPending = false
        // A swipe refresh still showing from before is dropped and the loader footer takes its
        // place.
        if (swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = false
            setFooterState(FooterState.Loader)
        } else {
            // Re-applies the current state; because equal states return early in setFooterState,
            // this normally changes nothing.
            setFooterState(footerState)
        }
        checkLoadMore()

        // load page
        if (selectedBusinessName != null) {
            val businessChanged = selectedBusinessName != businessName
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID,"History Load")
            params.putString(FirebaseAnalytics.Param.ITEM_NAME,"HistoryActivity")
            params.putString(FirebaseAnalytics.Param.VALUE,"success")
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)

            val intent = getIntent()
            if (intent != null) {
                try {
                    val errorMessage = intent.getStringExtra("com.nornevo.android.key.ERROR_MESSAGE")
                    if (errorMessage != null && errorMessage.length > 0) {
                        showMessage(getString(R.string.title_notification_transaction_failed) + ": " + errorMessage
                        )
                        // Removed after it is shown, so later resumes of the same intent do not
                        // show it again.
                        intent.removeExtra("com.nornevo.android.key.ERROR_MESSAGE")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // Business changed: full network refresh. Restored window (for example startPage 2,
            // endPage 3) and not yet loaded: cached list accepted at any age. Otherwise the cached
            // list is used only if younger than one minute.
            if (businessChanged) {
                refreshHistory()
            } else if (startPage >= 1 && endPage >= 1) {
                if (!initialLoadDone) {
                    loadFirstPage(true)
                }
            } else {
                loadFirstPage(false)
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (historyAdapter != null) {
            try {
                // Copies the adapter's loaded page range so that a restore sees which pages were
                // shown.
                startPage = historyAdapter!!.firstPageNumber
                endPage = historyAdapter!!.lastPageNumber
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        outState.putInt("startPage", startPage)
        outState.putInt("endPage", endPage)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs before onResume, so the SpiceManager is started before any load that onResume begins.
     */
    override fun onStart() {
        super.onStart()

        listView.onItemClickListener = this

        swipeRefreshLayout.setOnRefreshListener(this)

        // auth
        navigator!!.attachDialogListener(supportFragmentManager)

        // service
        spiceManager.start(this)

        ContextGuard.attachContext(this)
    }

    override fun onStop() {
        listView.onItemClickListener = null

        navigator!!.detachDialogListener(supportFragmentManager)

        // Mirrors spiceManager.start in onStart; requests are only issued while the activity is
        // started.
        spiceManager.shouldStop()

        ContextGuard.detachContext(this)

        super.onStop()
    }

    /**
     * The View parameter lets this serve as a click handler; it is ignored and a full refresh is
     * done.
     */
    fun refreshCache(v: View) {
        refreshHistory()
    }

    /**
     * Guarded by the null check, so the later call from onRequestSuccess changes nothing once the
     * adapter exists. The footer views built here are only attached later by setFooterState.
     */
    private fun initViews() {
        val viewHolderCount = 5
        if (historyAdapter == null) {
            historyAdapter = HistoryPagingAdapter(this, ArrayList(), viewHolderCount)

            listView = findViewById<ListView>(R.id.pull_to_refresh_listview).apply {
                this.adapter = historyAdapter
            }

            initialLoadDone = false

            swipeRefreshLayout = findViewById(R.id.activity_main_swipe_refresh_layout)

            ProgressBar(this).apply {
                isIndeterminate = true
                minimumWidth = resources.getDimensionPixelSize(R.dimen.indeterminate_progress_size)
            }.also { progress ->
                loadingProgress = progress
            }

            // Shown as the Error footer; a click switches to the loader before requesting the next
            // page.
            Button(this).apply {
                setBackgroundColor(Color.WHITE)
                text = getString(R.string.label_load_more)
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        setFooterState(FooterState.Loader)
                        loadNextPage()
                    }
                })
            }.also { button ->
                loadMoreButton = button
            }

            TextView(this).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                text = getString(R.string.label_history_is_empty)
                isEnabled = false
                setTextColor(resources.getColor(R.color.darker_gray))
            }.also { label ->
                emptyLabel = label
            }

            // Blank footer used for the Clear state.
            emptyView = View(this)

            // Every scroll callback re-checks whether the end of the list is visible and another
            // page should be fetched.
            listView.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                    checkLoadMore()
                }

                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

                }
            })
        }
    }

    private fun loadFirstPage(useCache: Boolean) {
        // new trace for this page load
        historyPageTrace = FirebasePerformance.getInstance().newTrace("getHistoryPageTrace")
        historyPageTrace.start()

        // Pending from here, so the scroll callbacks of the emptied list ask for no page meanwhile.
        requestPending = true
        resetList()

        val pageSize = 40
        // Not executed here; it is handed to the listener and sent to the network only if the
        // cache read returns null.
        val request = buildRequest(1, pageSize, null)
        // With useCache any cached age is accepted; without it, cached lists older than one minute
        // are rejected.
        val cacheExpire: Long = if (useCache) {
            DurationInMillis.ALWAYS_RETURNED
        } else {
            DurationInMillis.ONE_MINUTE // dismiss caches after 60sec
        }
        // The listener has cacheResult false, so a list read from the cache is not written back.
        spiceManager.getFromCache(PagedHistory.List::class.java, HistoryRequest.HISTORY_LIST_CACHE_KEY, cacheExpire,
            HistoryRequestListener(request, null, false)
        )
    }

    /**
     * A null request only ends loading. ALWAYS_EXPIRED forces a network fetch. The listener gets
     * no fallback request, so a null result ends loading instead of retrying. It gets the page
     * number for appendPage and cacheResult true.
     */
    private fun loadHistory(request: HistoryRequest?) {
        if (request != null) {
            requestPending = true

            // new trace for this page load
            historyPageTrace = FirebasePerformance.getInstance().newTrace("getHistoryPageTrace")
            historyPageTrace.start()

            try {
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID,"History Load")
                params.putString(FirebaseAnalytics.Param.ITEM_NAME,"HistoryActivity")
                params.putString(FirebaseAnalytics.Param.VALUE,"success")
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
                spiceManager.execute(request, request.cacheKey, DurationInMillis.ALWAYS_EXPIRED, HistoryRequestListener(null, request.page, true))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            finishLoading()
        }
    }

    private fun loadNextPage() {
        // With pages 1 to 3 loaded this requests page 4 under key "page4".
        loadHistory(buildRequest(historyAdapter!!.lastPageNumber + 1, 40))
    }

    private fun checkLoadMore() {
        // -1 means nothing is laid out yet. Otherwise the footer follows the adapter rows, so with
        // 40 rows (positions 0 to 39) a last visible position of 40 means the footer is on screen.
        val fullyVisible = listView.lastVisiblePosition == -1 || listView.lastVisiblePosition == historyAdapter!!.count
        // Only the Loader footer allows paging, so the Empty, Clear and Error states stop
        // automatic loads.
        if (fullyVisible && footerState == FooterState.Loader && !requestPending) {
            loadNextPage()
        }
    }

    /**
     * Clears the rows, drops the cached list, then fetches page 1 from the network so the new
     * result replaces the cache.
     */
    fun refreshHistory() {
        resetList()
        spiceManager.removeDataFromCache(PagedHistory.List::class.java, HistoryRequest.HISTORY_LIST_CACHE_KEY)
        loadHistory(buildRequest(1, 40))
    }

    private fun finishLoading() {
        requestPending = false
        initialLoadDone = true
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * While a swipe refresh is showing, the footer is left as it is.
     */
    private fun resetList() {
        historyAdapter!!.clear()

        if (!swipeRefreshLayout.isRefreshing) {
            setFooterState(FooterState.Loader)
        }
    }

    private fun showMessage(message: String) {
        ManagedAlertDialog.createMessage(message, false).show(supportFragmentManager, "HistoryActivity.MessageDialog")
    }

    override fun onRefresh() {
        // Clear is set first, so resetList keeps the footer blank while the swipe indicator shows
        // progress.
        setFooterState(FooterState.Clear)
        refreshHistory()
    }

    /**
     * request is the network fallback for an empty cache read, page is passed to appendPage, and
     * cacheResult says whether to store the adapter's full list afterwards.
     */
    private inner class HistoryRequestListener internal constructor(private val request: HistoryRequest?, private val page: Int?, private val cacheResult: Boolean) : com.octo.android.robospice.request.listener.RequestListener<PagedHistory.List> {

        override fun onRequestFailure(spiceException: com.octo.android.robospice.persistence.exception.SpiceException) {
            // Status codes are found by a substring search of the cause's message. A missing
            // message falls through to the general error.
            val message: String? = spiceException.cause?.message

            finishLoading()

            if (spiceException is com.octo.android.robospice.exception.NetworkException) {
                if (message != null && message.contains("401")) {
                    ManagedAlertDialog
                            .createAuthError(this@HistoryActivity, navigator)
                            .show(supportFragmentManager, "HistoryActivity")
                } else if (message != null && message.contains("403")) {
                    // Server Forbidden
                    Toast.makeText(this@HistoryActivity, R.string.error_server,
                            Toast.LENGTH_SHORT
                    ).show()
                } else if (message != null && message.contains("500")) {
                    // Server error
                    Toast.makeText(this@HistoryActivity, R.string.error_server,
                            Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(this@HistoryActivity, R.string.error_general,
                            Toast.LENGTH_SHORT
                    ).show()
                }
            } else if (spiceException is com.octo.android.robospice.exception.NoNetworkException) {
                // No Connectivity
                Toast.makeText(this@HistoryActivity, R.string.error_connectivity,
                        Toast.LENGTH_SHORT
                ).show()
            } else if (spiceException is com.octo.android.robospice.persistence.exception.CacheLoadingException || spiceException is com.octo.android.robospice.persistence.exception.CacheSavingException) {
                // Cache Errors
                Toast.makeText(this@HistoryActivity, R.string.error_cache, Toast.LENGTH_SHORT).show()
            } else if (spiceException !is com.octo.android.robospice.exception.RequestCancelledException) {
                // Cancelled requests show no toast but still reach the Error footer below.
                Toast.makeText(this@HistoryActivity, R.string.error_general,
                        Toast.LENGTH_SHORT
                ).show()
            }

            // Puts up the load-more button so the user can retry the next page.
            setFooterState(FooterState.Error)
            getHistoryPageTrace().stop()
        }

        override fun onRequestSuccess(result: PagedHistory.List?) {
            // A null result from the cache read, which has a request, falls back to the network. A
            // null network result just ends loading.
            if (result == null) {
                if (request != null) {
                    loadHistory(request)
                } else {
                    finishLoading()
                }
            } else {
                initViews()
                finishLoading()

                try {
                    val transactionlist = result.transactions
                    if (transactionlist != null) {
                        // An empty page ends paging. The footer shows the empty label if no rows
                        // exist at all, and is cleared otherwise.
                        if (transactionlist.isEmpty()) {
                            // no more history
                            setFooterState(if (historyAdapter!!.count == 0) FooterState.Empty else FooterState.Clear)
                        } else {
                            val params = Bundle()
                            params.putString(FirebaseAnalytics.Param.ITEM_ID,"History Load")
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME,"HistoryActivity")
                            params.putString(FirebaseAnalytics.Param.VALUE,"success")
                            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
                            // put items into the list
                            historyAdapter!!.appendPage(transactionlist, page)
                            if (cacheResult) {
                                // Stores every loaded page under the shared key, so a later
                                // cache-first load restores the whole list.
                                spiceManager.putInCache(
                                    PagedHistory.List::class.java, HistoryRequest.HISTORY_LIST_CACHE_KEY, historyAdapter!!.historyList)
                            }
                            // The loader footer lets checkLoadMore fetch the following page once
                            // the end is scrolled into view.
                            setFooterState(FooterState.Loader)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                getHistoryPageTrace().stop()
            }
        }
    }

    /**
     * Reloads the page holding a transaction named by the broadcast. A missing or non-numeric xid,
     * or an xid the adapter cannot place, is ignored. For example, an xid on page 3 gives
     * buildRequest(3, 40) with key "page3".
     */
    private inner class ResponseReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action;
            if(action !=null) {
                if (action.equals("sendreceiveresponse", ignoreCase = true)) {
                    val xid = intent.getStringExtra("xid")?.toLongOrNull()
                    if (xid != null) {
                        val pageNumber = historyAdapter!!.getPageNumberForXid(xid)
                        if (pageNumber != null) {
                            loadHistory(buildRequest(pageNumber, 40))
                        }
                    }
                }
            }
        }
    }

    /**
     * Error shows the load-more button, Loader shows the spinner, Empty shows the empty label and
     * Clear shows a blank view.
     */
    enum class FooterState {
        Error, Loader, Empty, Clear
    }

    fun getHistoryPageTrace(): Trace {
        return historyPageTrace
    }

    /**
     * All four footers are removed before one is added, so at most one is ever attached. Removing
     * a view that is not attached leaves the list unchanged.
     */
    fun setFooterState(state: FooterState) {
        if (footerState == state) {
            return
        } else {
            listView.removeFooterView(emptyView)
            listView.removeFooterView(loadingProgress)
            listView.removeFooterView(emptyLabel)
            listView.removeFooterView(loadMoreButton)
            if (state == FooterState.Error) {
                listView.addFooterView(loadMoreButton)
            } else if (state == FooterState.Loader) {
                listView.addFooterView(loadingProgress)
            } else if (state == FooterState.Empty) {
                listView.addFooterView(emptyLabel)
            } else if (state == FooterState.Clear) {
                listView.addFooterView(emptyView)
            }
            footerState = state
        }
    }
}
