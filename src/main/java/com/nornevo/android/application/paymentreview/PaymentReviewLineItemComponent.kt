/*
 * A horizontal row of two text views, a description and a value, inflated from a layout by every
 * constructor. The activity uses it for both item rows and summary rows, writing and reading the
 * texts through the get and set methods, which handle plain strings with no parsing. Saving wraps
 * the parent's state in a Bundle together with both texts, and restoring unwraps the same keys.
 */
package com.nornevo.android.application.paymentreview

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.nornevo.android.R

class PaymentReviewLineItemComponent : LinearLayout {
    //region "Private Members"
    private var descriptionView: TextView? = null
    private var valueView: TextView? = null
    /**
     * These keys are shared by onSaveInstanceState and onRestoreInstanceState, so changing one
     * without the other loses the restored text.
     */
    private val superStateKey = "superState"
    private val descriptionKey = "lineItemDescription"
    private val valueKey = "lineItemValue"
    //endregion
    //region initializer"
    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    /**
     * All three constructors call this, so the views exist before any setter runs.
     */
    private fun initViews() {
        val li = LayoutInflater.from(context)
        li.inflate(R.layout.listitem_line_details, this)
        this.descriptionView = findViewById(R.id.line_item_one_label)
        this.valueView = findViewById(R.id.line_item_one_value)
        orientation = HORIZONTAL
    }
    //endregion
    //region "Functions"
    fun boldLabels() {
        // Keeps the current typeface and only adds bold.
        valueView!!.setTypeface(valueView!!.typeface, Typeface.BOLD)
        descriptionView!!.setTypeface(descriptionView!!.typeface, Typeface.BOLD)
    }

    //endregion
    //region "Properties"
    fun getmItemDescriptionString(): String {
        return descriptionView?.text.toString()
    }

    fun setmItemDescriptionString(mItemDescriptionString: String) {
        descriptionView!!.text = mItemDescriptionString
    }

    fun getmItemValueString(): String {
        return valueView?.text.toString()
    }

    fun setmItemValueString(mItemValueString: String) {
        valueView!!.text = mItemValueString
    }

    //endregion

    //region "Events
    override fun onRestoreInstanceState(state: Parcelable?) {
        // Only a Bundle built by onSaveInstanceState is unpacked; any other state goes straight to
        // the parent.
        if (state is Bundle) {
            descriptionView!!.text = state.getString(descriptionKey)
            valueView!!.text = state.getString(valueKey)
            val superState = state.getParcelable<Parcelable>(superStateKey)
            // The parent is given its own nested state, not the Bundle.
            super.onRestoreInstanceState(superState)
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val state = Bundle()
        state.putParcelable(superStateKey, super.onSaveInstanceState())
        state.putString(descriptionKey, getmItemDescriptionString())
        state.putString(valueKey, getmItemValueString())
        return state
    }
    //endregion
}
