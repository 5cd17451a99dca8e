/*
 * Shows a dialog-styled screen saying the transaction was not completed. Its only button returns
 * RESULT_OK, which SignatureActivity handles by finishing itself.
 */
package com.nornevo.android.application.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.nornevo.android.R

class SignatureCancelDialogActivity : Activity() {
    private lateinit var customTextOverlay: TextView
    private lateinit var cancelButton: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature_cancel_dialog)
        // A touch outside does not close it; back still finishes with the default RESULT_CANCELED,
        // which SignatureActivity does not act on.
        this.setFinishOnTouchOutside(false)
        customTextOverlay = findViewById(R.id.customTextOverlay)
        cancelButton = findViewById(R.id.cancelButton)
        //Set label for why the transaction was canceled
        customTextOverlay.setText(R.string.Transaction_was_not_completed)
        cancelButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val returnIntent = Intent()
                        // The intent carries no extras; only the result code is read.
                        setResult(RESULT_OK, returnIntent)
                        finish()
                    }
                })
    }
}
