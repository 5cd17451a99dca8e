/*
 * Models one transaction record that Jackson can read from JSON and that Android components can
 * pass to each other as a Parcelable. Most fields are plain nullable values. The card expiry and
 * customer name setters build fallbacks from the card and name fields, so those fields must
 * already hold values when the setters run. Date and time text is built from the seconds-based
 * timestamp on first request and then cached, and the amount formatters turn any formatting
 * failure into an empty string. Equality and hashing rest on xid alone, and the Parcel constructor
 * must read fields in exactly the order writeToParcel writes them.
 */
package com.nornevo.android.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.format.DateUtils
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lets Jackson skip JSON properties that have no matching member instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
open class History : Parcelable {

    /**
     * Identity of the record: equals and hashCode compare only this value.
     */
    var xid: Long? = null
    /**
     * Counted in seconds, not milliseconds; every formatter multiplies it by
     * DateUtils.SECOND_IN_MILLIS before use.
     */
    var timestamp: Long? = null
    var parent_xid: Long? = null
    var child_xids: List<Long>? = null
    var auth_code: String? = null
    var action: String? = null

    var avs_category: String? = null
    var avs_response: String? = null

    var billing_address: String? = null
    var billing_city: String? = null
    var billing_state: String? = null
    var billing_postal_code: String? = null
    var billing_country: String? = null
    var billing_first_name: String? = null
    var billing_last_name: String? = null

    var card_last_four: String? = null
    var card_exp_month: String? = null
    var card_exp_year: String? = null
    var card_name: String? = null
    var customer_email: String? = null
    var customer_id: String? = null
    var customer_phone: String? = null
    var ip_address: String? = null

    var shipping_address: String? = null
    var shipping_city: String? = null
    var shipping_state: String? = null
    var shipping_postal_code: String? = null
    var shipping_country: String? = null
    var shipping_first_name: String? = null
    var shipping_last_name: String? = null
    var status: String? = null
    var transaction_data_source: String? = null
    var aid: String? = null
    var application_preferred_name: String? = null
    var application_label: String? = null
    var pin_statement: String? = null
    var cryptogram_type: String? = null
    var pan: String? = null
    var transaction_verification_result: String? = null
    var card_holder_verification_result: String? = null
    var issuer_application_data: String? = null
    var unpredictable_number: String? = null
    var swiped: Boolean? = null
    /**
     * Starts as false, unlike swiped, yet unparceling can set it back to null.
     */
    var voided: Boolean? = false
    var isTestMode: Boolean? = false


    var total: Double? = null
    var authorized_amount: Double? = null
    var balance: Double? = null
    var error_message: String? = null
    /**
     * These caches are filled by setFormattedDate and setFormattedTime, or on the first
     * formatDateTime or formatTime call, and both travel through the parcel.
     */
    private var formattedDate: String? = null
    private var formattedTime: String? = null

    // Without a given expiry, builds "month/year" from the card fields
    var formattedCardExpiry: String? = null
        set(value) {
            field = value
            // The fallback joins the two card fields with a slash, so month "05" and year "29"
            // give "05/29"; a non-empty value is kept as given.
            if (value.isNullOrEmpty() && !card_exp_month.isNullOrEmpty() && !card_exp_year.isNullOrEmpty()) {
                field = card_exp_month + "/" + card_exp_year
            }
            // After any set the field is never null: with no value and no complete card expiry it
            // holds an empty string.
            if (field.isNullOrEmpty()) {
                field = ""
            }
        }

    // Without a given name, falls back to the billing name, then the shipping name
    var customerName: String? = null
        set(value) {
            field = value
            if (value.isNullOrEmpty()) {
                // listOfNotNull drops a missing part, so billing_first_name "Ann" with no last
                // name gives "Ann" without a trailing space.
                field = listOfNotNull(billing_first_name, billing_last_name).joinToString(" ")
            }
            // This also covers billing names whose parts are both null, because joining an empty
            // list yields an empty string.
            if (field.isNullOrEmpty()) {
                field = listOfNotNull(shipping_first_name, shipping_last_name).joinToString(" ")
            }
            if (field.isNullOrEmpty()) {
                field = ""
            }
        }


    var line_items: List<HistoryLineItem>? = null


    /**
     * Stores preformatted text that formatDateTime then returns as it is, skipping its own
     * formatting.
     */
    fun setFormattedDate(formattedDate: String) {
        this.formattedDate = formattedDate
    }

    /**
     * Stores preformatted text that formatTime then returns as it is, skipping its own formatting.
     */
    fun setFormattedTime(formattedTime: String) {
        this.formattedTime = formattedTime
    }

    /**
     * Any exception from format, as when authorized_amount is null, yields an empty string instead
     * of propagating.
     */
    fun formatAuthorizedAmount(numberFormat: NumberFormat): String {
        return try {
            numberFormat.format(authorized_amount)
        } catch (e: Exception) {
            ""
        }

    }

    /**
     * Uses the same empty-string fallback as formatAuthorizedAmount, applied to balance.
     */
    fun formatBalance(numberFormat: NumberFormat): String {
        return try {
            numberFormat.format(balance)
        } catch (e: Exception) {
            ""
        }

    }

    /**
     * Returns the cached date if it is non-empty. Otherwise it formats timestamp through DateUtils
     * with the date and year shown in the device locale, then caches the result. For example,
     * timestamp 90 becomes 90000 ms before formatting.
     */
    fun formatDateTime(context: Context?): String {
        if (formattedDate.isNullOrEmpty()) {
            // Without a timestamp or a context nothing is formatted. The empty string stored below
            // is retried on the next call, since an empty cache counts as unset.
            if (timestamp != null && context != null) {
                val flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
                formattedDate = DateUtils.formatDateTime(context, timestamp!! * DateUtils.SECOND_IN_MILLIS, flags)
            }
        }
        if (formattedDate.isNullOrEmpty()) {
            formattedDate = ""
        }
        return formattedDate.toString()
    }

    /**
     * Uses the yyyy-MM-dd pattern in the default locale, whatever formatDateTime or
     * setFormattedDate stored, and does not store the result.
     */
    fun formatDate(context: Context?): String {
        // Builds a new SimpleDateFormat on each call using the default time zone; the context only
        // gates formatting and is not otherwise read.
        var date = ""
        if (timestamp != null && context != null) {
            val simpleDateFormat= SimpleDateFormat("yyyy-MM-dd",Locale.getDefault())
            date = simpleDateFormat.format(Date(timestamp!! * DateUtils.SECOND_IN_MILLIS))
        }
        if (date.isNullOrEmpty()) {
            date = ""
        }
        return date
    }

    /**
     * Mirrors formatDateTime but shows only the time and caches into formattedTime.
     */
    fun formatTime(context: Context?): String {
        if (formattedTime.isNullOrEmpty()) {
            if (timestamp != null && context != null) {
                val flags = DateUtils.FORMAT_SHOW_TIME
                formattedTime = DateUtils.formatDateTime(context, timestamp!! * DateUtils.SECOND_IN_MILLIS, flags)
            }
        }
        if (formattedTime.isNullOrEmpty()) {
            formattedTime = ""
        }
        return formattedTime.toString()
    }

    /**
     * No-argument constructor for Jackson and plain construction; every field keeps its declared
     * default.
     */
    constructor()
    /**
     * Rebuilds a record from a Parcel. Each read must match writeToParcel in position and kind:
     * readValue for writeValue, readString for writeString and readList for writeList. Otherwise
     * every later field is read from the wrong bytes.
     */
    private constructor(`in`: Parcel) {
        xid = `in`.readValue(Long::class.java.classLoader) as Long?
        timestamp = `in`.readValue(Long::class.java.classLoader) as Long?
        parent_xid = `in`.readValue(Long::class.java.classLoader) as Long?
        child_xids = ArrayList()
        // Fills a fresh ArrayList, so child_xids is never null after unparceling.
        `in`.readList(child_xids!!, Long::class.java.classLoader)
        auth_code = `in`.readString()
        action = `in`.readString()
        avs_category = `in`.readString()
        avs_response = `in`.readString()
        billing_address = `in`.readString()
        billing_city = `in`.readString()
        billing_state = `in`.readString()
        billing_postal_code = `in`.readString()
        billing_country = `in`.readString()
        billing_first_name = `in`.readString()
        billing_last_name = `in`.readString()
        card_last_four = `in`.readString()
        card_exp_month = `in`.readString()
        card_exp_year = `in`.readString()
        card_name = `in`.readString()
        customer_email = `in`.readString()
        customer_id = `in`.readString()
        customer_phone = `in`.readString()
        ip_address = `in`.readString()
        shipping_address = `in`.readString()
        shipping_city = `in`.readString()
        shipping_state = `in`.readString()
        shipping_postal_code = `in`.readString()
        shipping_country = `in`.readString()
        shipping_first_name = `in`.readString()
        shipping_last_name = `in`.readString()
        status = `in`.readString()
        transaction_data_source = `in`.readString()
        aid = `in`.readString()
        application_preferred_name = `in`.readString()
        application_label = `in`.readString()
        pin_statement = `in`.readString()
        cryptogram_type = `in`.readString()
        pan = `in`.readString()
        transaction_verification_result = `in`.readString()
        card_holder_verification_result = `in`.readString()
        issuer_application_data = `in`.readString()
        unpredictable_number = `in`.readString()
        // The setters of formattedCardExpiry and customerName run during the reads below. They
        // come after the card and name fields, so their fallbacks can use those fields.
        swiped = `in`.readValue(Boolean::class.java.classLoader) as Boolean?
        voided = `in`.readValue(Boolean::class.java.classLoader) as Boolean?
        isTestMode = `in`.readValue(Boolean::class.java.classLoader) as Boolean?

        total = `in`.readValue(Double::class.java.classLoader) as Double?
        authorized_amount = `in`.readValue(Double::class.java.classLoader) as Double?
        balance = `in`.readValue(Double::class.java.classLoader) as Double?
        error_message = `in`.readValue(String::class.java.classLoader) as String?
        formattedDate = `in`.readValue(String::class.java.classLoader) as String?
        formattedTime = `in`.readValue(String::class.java.classLoader) as String?
        formattedCardExpiry = `in`.readValue(String::class.java.classLoader) as String?
        customerName = `in`.readValue(String::class.java.classLoader) as String?
        line_items = ArrayList()
        // line_items is likewise always a list after unparceling; HistoryLineItem's class loader
        // is passed so the list can restore its elements.
        `in`.readList(line_items!!, HistoryLineItem::class.java.classLoader)
    }

    /**
     * Two records are equal when they have the same runtime class and the same xid. Two records
     * that both lack an xid count as equal, and a subclass instance never equals a plain History.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other == null)
            return false
        if (javaClass != other.javaClass)
            return false
        val other = other as History?
        if (xid == null) {
            if (other!!.xid != null)
                return false
        } else if (xid != other!!.xid)
            return false
        return true
    }

    fun formatTotal(numberFormat: NumberFormat): String {
        return try {
            numberFormat.format(total)
        } catch (e: Exception) {
            ""
        }

    }

    /**
     * Hashes only xid to stay consistent with equals: a null xid gives 31, and xid 5 gives 31 + 5
     * = 36.
     */
    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        result = prime * result + if (xid == null) 0 else xid!!.hashCode()
        return result
    }

    /**
     * The order here defines the parcel layout that the private constructor reads back; a new
     * field must go at the same position in both.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(xid)
        dest.writeValue(timestamp)
        dest.writeValue(parent_xid)
        dest.writeList(child_xids)
        dest.writeString(auth_code)
        dest.writeString(action)
        dest.writeString(avs_category)
        dest.writeString(avs_response)
        dest.writeString(billing_address)
        dest.writeString(billing_city)
        dest.writeString(billing_state)
        dest.writeString(billing_postal_code)
        dest.writeString(billing_country)
        dest.writeString(billing_first_name)
        dest.writeString(billing_last_name)
        dest.writeString(card_last_four)
        dest.writeString(card_exp_month)
        dest.writeString(card_exp_year)
        dest.writeString(card_name)
        dest.writeString(customer_email)
        dest.writeString(customer_id)
        dest.writeString(customer_phone)
        dest.writeString(ip_address)
        dest.writeString(shipping_address)
        dest.writeString(shipping_city)
        dest.writeString(shipping_state)
        dest.writeString(shipping_postal_code)
        dest.writeString(shipping_country)
        dest.writeString(shipping_first_name)
        dest.writeString(shipping_last_name)
        dest.writeString(status)
        dest.writeString(transaction_data_source)
        dest.writeString(aid)
        dest.writeString(application_preferred_name)
        dest.writeString(application_label)
        dest.writeString(pin_statement)
        dest.writeString(cryptogram_type)
        dest.writeString(pan)
        dest.writeString(transaction_verification_result)
        dest.writeString(card_holder_verification_result)
        dest.writeString(issuer_application_data)
        dest.writeString(unpredictable_number)
        dest.writeValue(swiped)
        dest.writeValue(voided)
        dest.writeValue(isTestMode)

        dest.writeValue(total)
        dest.writeValue(authorized_amount)
        dest.writeValue(balance)
        // The last string fields use writeValue rather than writeString, matching readValue on the
        // reading side.
        dest.writeValue(error_message)
        dest.writeValue(formattedDate)
        dest.writeValue(formattedTime)
        dest.writeValue(formattedCardExpiry)
        dest.writeValue(customerName)
        dest.writeList(line_items)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {

        /**
         * Compile-time constant, so Kotlin inlines the string at each use site.
         */
        const val EXTRA_HISTORY = "com.nornevo.android.extra.History"

        @JvmField
        val CREATOR: Parcelable.Creator<History> = object : Parcelable.Creator<History> {

            override fun createFromParcel(`in`: Parcel): History {
                // Delegates to the private Parcel constructor, which only this creator can reach
                // from outside the class.
                return History(`in`)
            }

            override fun newArray(size: Int): Array<History?> {
                // Returns an array of nulls for the caller to fill.
                return arrayOfNulls(size)
            }

        }
    }

}
