/*
 * Serializable holder for one reviewed payment line, whose quantity defaults to 1.
 */
package com.nornevo.android.model

import java.io.Serializable

class PaymentReviewItem(
        var value: String? = null,
        var description: String? = null,
        var percent: String? = null,
        var quantity: Int? = 1
) : Serializable
