/*
 * Shows a payment review screen listing one or two items passed in the launching intent, followed
 * by subtotal, tax, tip and total rows, and returns the reviewed figures to the caller as an
 * activity result. onCreate reads the tax settings from the default shared preferences, builds the
 * item rows, finds the summary rows, wires the buttons and the tip selector, and then labels and
 * totals the rows. Totals are always recomputed from the text shown in the item rows, and taxRate
 * and tipRate are the only numeric state. A tip selection arrives through onTipPercentageChanged
 * and triggers a recalculation. Submit copies every row's displayed strings into a serializable
 * result and finishes with RESULT_OK; cancel finishes with RESULT_CANCELED.
 */
package com.nornevo.android.application.paymentreview

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.nornevo.android.R
import com.nornevo.android.application.menu.BaseiTransactMenuActivity
import com.nornevo.android.application.payment.TransactionActivity
import com.nornevo.android.model.PaymentReviewItem
import com.nornevo.android.model.PaymentReviewResults
import java.math.BigDecimal

class PaymentReviewActivity : BaseiTransactMenuActivity(), PaymentReviewTipSelectComponent.TipPercentageListener {
    /**
     * A percentage, not a fraction: 8 means 8%. It is set from preferences in onCreate and divided
     * by 100 where it is applied.
     */
    private var taxRate = BigDecimal.ZERO

    /**
     * Tip percentage. It starts at zero and is replaced each time the tip selector reports a
     * value.
     */
    private var tipRate = BigDecimal.ZERO
    /**
     * Item rows in display order. recalculateTotals sums them and returnResults copies them out,
     * so only rows added through addLineItem are counted.
     */
    private val lineItems = ArrayList<PaymentReviewLineItemComponent>()
    /**
     * The summary rows come from the layout in onCreate, and every method that uses them expects
     * onCreate to have assigned them already.
     */
    private var subtotalLine: PaymentReviewLineItemComponent? = null
    private var taxLine: PaymentReviewLineItemComponent? = null
    private var tipLine: PaymentReviewLineItemComponent? = null
    private var tipSelect: PaymentReviewTipSelectComponent? = null
    private var totalLine: PaymentReviewLineItemComponent? = null
    private var submitButton: Button? = null
    private var cancelButton: Button? = null
    private var lineItemContainer: LinearLayout? = null

    /**
     * Add a line item component to the list container.
     */
    private fun addLineItem(description: String, value: String, id: String) {
        var description = description
        // The fallback label is numbered from the current row count, so a second row added with a
        // blank description becomes "Item 2".
        val defaultDescription = String.format("Item %d", lineItems.size + 1)
        if (description.isBlank()) {
            description = defaultDescription
        }
        val newLine = PaymentReviewLineItemComponent(this@PaymentReviewActivity)
        newLine.setmItemDescriptionString(description)
        // The value is shown with a leading "$", which recalculateTotals strips again, so value
        // must be a plain decimal string such as "12.50" or the sum throws NumberFormatException.
        newLine.setmItemValueString(String.format("$%s", value))
        newLine.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        lineItems.add(newLine)
        // Requires lineItemContainer to be set, which onCreate does before its first call.
        lineItemContainer!!.addView(newLine)
    }

    /**
     * Recalculates the subtotal, tax, tip and total from the displayed line item values.
     */
    private fun recalculateTotals() {
        // request the values of each of the line item components currently displayed
        var subTotalValue = BigDecimal("0.00")
        for (i in lineItems.indices) {
            val item = lineItems[i]
            // Turns the displayed text back into a number by trimming it and removing the dollar
            // sign. With no rows the subtotal stays 0.00.
            subTotalValue = subTotalValue.add(BigDecimal(item.getmItemValueString().trim().replace("$", "")))
        }
        // Tax applies to the subtotal only. For example, a subtotal of 10.00 at 8% gives 10.00 ×
        // 0.08 = 0.80.
        val taxValue = subTotalValue.multiply(taxRate.divide(BigDecimal("100")))

        // the tip is calculated on the subtotal plus tax
        val preTip = subTotalValue.add(taxValue)
        // Continuing the example, a 15% tip on 10.80 gives 1.62, and the total is 12.42.
        val tipValue = preTip.multiply(tipRate.divide(BigDecimal("100")))
        val grandTotalValue = preTip.add(tipValue)

        // set the new values for all the fields
        subtotalLine!!.setmItemValueString(String.format("$%.2f", subTotalValue))
        // Amounts are kept unrounded until they are formatted here to two places, and these
        // formatted strings are what returnResults later copies.
        taxLine!!.setmItemValueString(String.format("$%.2f", taxValue))
        tipLine!!.setmItemValueString(String.format("$%.2f", tipValue))
        totalLine!!.setmItemValueString(String.format("$%.2f", grandTotalValue))
    }

    private fun cancelReview() {
        // Finishes without an intent, so the caller gets RESULT_CANCELED and no data.
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun updateLabels() {
        subtotalLine!!.setmItemDescriptionString(getString(R.string.label_subtotal))
        // The rate is shown as stored, e.g. "Tax (8.25%)"; the %% produces a literal percent sign.
        taxLine!!.setmItemDescriptionString(String.format("%s (%s%%)", getString(R.string.label_tax), taxRate))
        tipLine!!.setmItemDescriptionString(String.format("%s (%s%%)", getString(R.string.label_tip), tipRate))
        totalLine!!.setmItemDescriptionString(getString(R.string.label_total))
    }

    /**
     * Collect up all values from each of the displayed values and return them as a bundle
     */
    private fun returnResults() {
        val results = PaymentReviewResults()
        for (i in lineItems.indices) {
            // build new instance of line item, get values from each at this index
            val item = lineItems[i]
            // Copies the displayed strings, including the "$" prefix, rather than numbers.
            val newItem = PaymentReviewItem(item.getmItemValueString(), item.getmItemDescriptionString())
            // push on to return bundle
            results.items!!.add(newItem)
        }
        results.subtotal = PaymentReviewItem(subtotalLine!!.getmItemValueString(), subtotalLine!!.getmItemDescriptionString())
        // The tax and tip items also carry their rate as a string.
        results.tax = PaymentReviewItem(taxLine!!.getmItemValueString(), taxLine!!.getmItemDescriptionString(), taxRate.toString())
        results.tip = PaymentReviewItem(tipLine!!.getmItemValueString(), tipLine!!.getmItemDescriptionString(), tipRate.toString())
        results.total = PaymentReviewItem(totalLine!!.getmItemValueString(), totalLine!!.getmItemDescriptionString())
        val resultsBundle = Bundle().apply {
            putSerializable("payment_review_results", results)
        }

        // bundle up the updated values for returning to the calling activity
        val returnIntent = Intent(this@PaymentReviewActivity, TransactionActivity::class.java)
        // The caller finds the results in the "payment_review_bundle" extra, under the
        // "payment_review_results" key.
        returnIntent.putExtra("payment_review_bundle", resultsBundle)
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    override fun onTipPercentageChanged(percentage: String) {
        // Stores the new rate, relabels the tip row with the text as received, and then recomputes
        // every amount.
        tipRate = BigDecimal(percentage)
        tipLine!!.setmItemDescriptionString(String.format("%s (%s%%)", getString(R.string.label_tip), percentage))
        recalculateTotals()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_review)
        val settings = PreferenceManager.getDefaultSharedPreferences(this@PaymentReviewActivity)
        val isTaxEnabled = settings.getBoolean("pref_tax_enabled", false)
        // Tax is applied only when it is enabled, and in that case the stored percent string is
        // parsed as a decimal.
        taxRate = if (isTaxEnabled) {
            BigDecimal(settings.getString("pref_tax_percent", null))
        } else {
            BigDecimal.ZERO
        }
        tipRate = BigDecimal.ZERO

        // basic item(s) must be provided in the bundle
        lineItemContainer = findViewById(R.id.line_item_list_container)
        // lineItemContainer is found before this point because addLineItem needs it.
        var itemValue = intent.getStringExtra("LINE_ITEM_ONE_VALUE")
        var itemDescription = intent.getStringExtra("LINE_ITEM_ONE_DESCRIPTION")
        addLineItem(itemDescription!!, itemValue!!, "line_item_1")
        itemValue = intent.getStringExtra("LINE_ITEM_TWO_VALUE")
        itemDescription = intent.getStringExtra("LINE_ITEM_TWO_DESCRIPTION")
        // The second item is added only when its value is non-empty, and its description is then
        // required as well.
        if (itemValue?.isNotEmpty()!!) {
            addLineItem(itemDescription!!, itemValue!!, "line_item_2")
        }
        subtotalLine = findViewById(R.id.line_item_subtotal_container)
        taxLine = findViewById(R.id.line_item_tax_container)
        tipLine = findViewById(R.id.line_item_tip_container)
        tipSelect = findViewById(R.id.line_item_tip_select_container)
        totalLine = findViewById(R.id.line_item_total_container)
        submitButton = findViewById(R.id.line_item_submit)
        cancelButton = findViewById(R.id.line_item_cancel)
        subtotalLine!!.boldLabels()
        totalLine!!.boldLabels()
        // Rows for disabled features are set to GONE rather than removed, so their amounts are
        // still computed (as 0.00 while the rate is zero) and still returned.
        taxLine!!.setVisibility(if (settings.getBoolean("pref_tax_enabled", false)) View.VISIBLE else View.GONE)
        tipLine!!.setVisibility(if (settings.getBoolean("pref_tip_enabled", false)) View.VISIBLE else View.GONE)
        tipSelect!!.setVisibility(if (settings.getBoolean("pref_tip_enabled", false)) View.VISIBLE else View.GONE)
        val buttonOnClickListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                when (view.id) {
                    R.id.line_item_cancel -> {
                        cancelReview()
                    }
                    R.id.line_item_submit -> {
                        returnResults()
                    }
                    else -> {
                    }
                }
            }
        }
        submitButton!!.setOnClickListener(buttonOnClickListener)
        cancelButton!!.setOnClickListener(buttonOnClickListener)
        // Tip changes reach onTipPercentageChanged from here on. The selector needs this listener
        // before any tip is chosen.
        tipSelect!!.setOnChangeListener(this)
        // When surcharging is enabled, the stored notice text is shown, or an empty notice if the
        // preference is unset.
        if (settings.getBoolean("pref_is_surcharge_enable", false)) {
            var strSurchargeNotice = settings.getString("pref_surcharge_notice", "")
            if (null == strSurchargeNotice) {
                strSurchargeNotice = ""
            }
            val surchargeNotice = findViewById<TextView>(R.id.surcharge_notice)
            surchargeNotice.visibility = View.VISIBLE
            surchargeNotice.text = strSurchargeNotice
        }
        // Labels and totals are set last, once every summary row has been found.
        updateLabels()
        recalculateTotals()
    }
}
