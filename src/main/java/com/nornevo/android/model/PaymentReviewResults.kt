/*
 * Serializable summary of a payment review: a list of item lines that starts empty, plus optional
 * subtotal, tax, tip and total entries.
 */
package com.nornevo.android.model

import java.io.Serializable

class PaymentReviewResults(
        var items: java.util.ArrayList<PaymentReviewItem>? = arrayListOf(),
        var subtotal: PaymentReviewItem? = null,
        var tax: PaymentReviewItem? = null,
        var tip: PaymentReviewItem? = null,
        var total: PaymentReviewItem? = null
) : Serializable
