/*
 * A horizontal tip selector with preset buttons for 0, 15, 18 and 20 percent and an "other" button
 * that reveals a text field for a custom percentage. The presets write their value into that
 * field, and its TextWatcher reports each non-empty text to the registered TipPercentageListener
 * as a string. setOnChangeListener must be called before any tip is chosen, because notifying uses
 * !!. The saved state holds the field's text and the custom container's visibility, nested with
 * the parent's state in a Bundle.
 */
package com.nornevo.android.application.paymentreview

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.nornevo.android.R

class PaymentReviewTipSelectComponent : LinearLayout {
    private var zeroButton: Button? = null
    private var fifteenButton: Button? = null
    private var eighteenButton: Button? = null
    private var twentyButton: Button? = null
    private var otherButton: Button? = null
    private var otherContainer: LinearLayout? = null
    private var otherValueEdit: EditText? = null
    /**
     * The single listener, which the activity sets in onCreate.
     */
    private var onChangeListener: TipPercentageListener? = null
    private val superStateKey = "superState"
    private val valueKey = "lineItemValue"
    private val otherVisibilityKey = "lineItemOtherVisibility"
    /**
     * One watcher instance, attached once in initViews.
     */
    private val textWatcher = TipOtherTextWatcher()

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    /**
     * The current text of the percentage field, whether set by a preset or typed by the user.
     */
    private val itemValue: String
        get() = otherValueEdit?.text.toString()

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    private fun initViews() {
        val li = LayoutInflater.from(context)
        li.inflate(R.layout.listitem_line_tip_percents, this)
        zeroButton = findViewById(R.id.tip_percent_zero_button)
        fifteenButton = findViewById(R.id.tip_percent_fifteen_button)
        eighteenButton = findViewById(R.id.tip_percent_eighteen_button)
        twentyButton = findViewById(R.id.tip_percent_twenty_button)
        otherButton = findViewById(R.id.tip_percent_other_button)
        otherContainer = findViewById(R.id.tip_percent_other_container)
        otherValueEdit = findViewById(R.id.tip_percent_other_value)
        val onClickListener: OnClickListener = object : OnClickListener {
            override fun onClick(view: View) {
                when (view.id) {
                    R.id.tip_percent_eighteen_button -> {
                        setTipValue("18")
                    }
                    R.id.tip_percent_fifteen_button -> {
                        setTipValue("15")
                    }
                    R.id.tip_percent_other_button -> {
                        // This only reveals the field; the tip changes once text is entered there.
                        otherVisibility = VISIBLE
                    }
                    R.id.tip_percent_twenty_button -> {
                        setTipValue("20")
                    }
                    R.id.tip_percent_zero_button -> {
                        setTipValue("0")
                    }
                    else -> {
                    }
                }
            }
        }
        zeroButton!!.setOnClickListener(onClickListener)
        fifteenButton!!.setOnClickListener(onClickListener)
        eighteenButton!!.setOnClickListener(onClickListener)
        twentyButton!!.setOnClickListener(onClickListener)
        otherButton!!.setOnClickListener(onClickListener)
        otherValueEdit!!.addTextChangedListener(textWatcher)
        // The custom field starts hidden, and the presets never hide it again.
        otherVisibility = GONE
        orientation = HORIZONTAL
    }

    private var otherVisibility: Int
        get() = otherContainer!!.visibility
        set(visibility) {
            otherContainer!!.visibility = visibility
        }

    private fun setTipValue(tipValue: String) {
        // setText fires textWatcher, which reports tipValue to the listener, and the next line
        // then reports the same value directly.
        otherValueEdit!!.setText(tipValue)
        onChangeListener!!.onTipPercentageChanged(tipValue)
    }

    //region "Events
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            // Setting the text here fires the watcher like any other change, so a restored
            // non-empty value is reported to the listener, while an empty one shows the toast.
            otherValueEdit!!.setText(state.getString(valueKey))
            otherContainer!!.visibility = state.getInt(otherVisibilityKey)
            val superState = state.getParcelable<Parcelable>(superStateKey)
            super.onRestoreInstanceState(superState)
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val state = Bundle()
        state.putParcelable(superStateKey, super.onSaveInstanceState())
        state.putString(valueKey, itemValue)
        state.putInt(otherVisibilityKey, otherVisibility)
        return state
    }

    fun setOnChangeListener(listener: TipPercentageListener) {
        onChangeListener = listener
    }

    interface TipPercentageListener {
        fun onTipPercentageChanged(percentage: String)
    }

    //endregion
    inner class TipOtherTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // An empty field does not reset the rate. For example, after typing "15" and deleting
            // it back, "1" is reported, the empty text only shows the toast, and the tip stays at
            // 1%.
            if (s!!.isNotEmpty()) {
                // The text is passed on unchecked; the listener parses it.
                onChangeListener!!.onTipPercentageChanged(s.toString())
            } else {
                Toast.makeText(context, resources.getString(R.string.toast_enter_valid_percentage), Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Only the final text matters, so the other two callbacks are empty.
         */
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    }
}
