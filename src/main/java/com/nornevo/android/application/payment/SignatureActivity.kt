/*
 * Collects a signature on a pad and sends it for the transaction id stored in shared preferences,
 * or on cancel shows the cancel dialog and sends a void with a card-removal reason. Both requests
 * go through the base class's startTransaction, and their outcomes arrive in onTransactionResult
 * or onTransactionError. The voidPending flag on the shared ApiSettings instance tells the result
 * handler that a void is in flight: it is set before the void and cleared by either callback. A
 * signature result finishes with RESULT_OK and a message under digitalSignatureKey; an error
 * finishes with RESULT_CANCELED and a message under voidSignatureKey.
 */
package com.nornevo.android.application.payment

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.github.gcacace.signaturepad.views.SignaturePad
import com.nornevo.android.R
import com.nornevo.android.application.ApiSettings
import com.nornevo.android.application.NorneVoActivityBase
import com.nornevo.android.data.TransactionXmlBuilder
import java.io.ByteArrayOutputStream

class SignatureActivity : NorneVoActivityBase() {
    private lateinit var signaturePad: SignaturePad
    private lateinit var clearButton: Button
    private lateinit var acceptButton: Button
    private lateinit var  cancelButton: Button
    private lateinit var  signHereText: TextView
    private lateinit var amountText:TextView
    private lateinit var statusText:TextView
    private lateinit var progressBar: ProgressBar
    /**
     * These base-class hooks do nothing here; progress is shown by progressBar instead.
     */
    override fun dismissWaitDialog() { }
    override fun onConfirmed(result: Int) { }

    override fun onTransactionDone() {
    }

    override fun hideProgressIndicator() {
    }

    /**
     * JPEG quality 10 on the 0 to 100 scale trades fidelity for a small payload; NO_WRAP gives a
     * single Base64 line with no newlines, and a null bitmap gives "".
     */
    private fun encodeBitmap(bitmap: Bitmap?) :String{
        val outputStream = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 10, outputStream)
        return if (bitmap != null) Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP) else ""
    }

    private fun sendSignatureResult(signatureImage : String? , signatureOperation: String?) {
        // Build the input to the transaction
        val transactionBuilder = TransactionXmlBuilder(this)

        // A null or empty value leaves that field off the request, and the XML is still built.
        if( signatureOperation != null && signatureOperation.isNotEmpty() ) {
            transactionBuilder.setSignatureOperation(signatureOperation)
        }
        if (signatureImage != null && signatureImage.isNotEmpty()) {
            transactionBuilder.setSignatureImage(signatureImage)
        }

        // No card data is passed for signature or void requests.
        val cardData = Bundle()


        // An exception from building or starting is printed and not rethrown.
        try{
            val xmlData = transactionBuilder.toString()
            // Empty XML starts no transaction.
            if( xmlData != "" ) {
                startTransaction(xmlData, cardData)
            }
        }
        catch (ex: Exception){
            ex.printStackTrace()
        }
    }

    private fun sendCardRemovalResult(transactionId: String?) {
        // Build the input to the transaction
        val transactionBuilder = TransactionXmlBuilder(this)

        // Without an id only the reason code is set on the request.
        if( transactionId != null && transactionId.isNotEmpty() ) {
            transactionBuilder.setVoidOperation(transactionId)
        }
        transactionBuilder.setReasonCode("EMV_CARD_REMOVAL")

        val cardData = Bundle()

        try{
            val xmlData = transactionBuilder.toString()
            if( xmlData != "" ) {
                startTransaction(xmlData, cardData)
            }
        }
        catch (ex: Exception){
            ex.printStackTrace()
        }
    }

    override fun getTransactionPriority(): Int {
        return 0
    }

    companion object{
        /**
         * Matches the cancel dialog started from cancelButton; onActivityResult finishes this
         * screen when that dialog returns RESULT_OK.
         */
        private const val REQUEST_CODE_CANCEL = 1
        /**
         * Set in initViews and cleared in onDestroy. The click handlers read shared preferences
         * through it.
         */
        private var activityContext : Context? = null
        /**
         * Compared by exact text in onTransactionError, where a match is replaced by a localized
         * message.
         */
        private const val ERROR_NO_PARENT_TRANSACTION = "System could not load transaction data for parent transaction"
        /**
         * Extra keys in the result intent: the success message goes under the first and any error
         * message under the second.
         */
        val digitalSignatureKey: String
            get() {
                return "digital_signature"
            }
        val voidSignatureKey: String
            get() {
                return "void_signature"
            }
    }
    override fun onDestroy() {
        // The companion's reference would otherwise keep this finished screen in memory.
        if (activityContext === this) {
            activityContext = null
        }
        super.onDestroy()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CANCEL && resultCode == RESULT_OK) {
            finish()
        }
    }
    override fun showProgressIndicator() {
    }

    override fun initViews() {
        activityContext = this
        setContentView(R.layout.activity_signature)
        signaturePad = findViewById(R.id.signature_pad)
        clearButton = findViewById(R.id.clear_button)
        acceptButton = findViewById(R.id.accept_button)
        cancelButton = findViewById(R.id.cancel_button_value)
        signHereText = findViewById(R.id.tvSignHere)
        statusText = findViewById(R.id.transactionStatus)
        amountText = findViewById(R.id.amount_text_data)
        progressBar = findViewById(R.id.loadProgress)
        // For an Amount_Data of "12.50" this shows "$12.50".
        val amountString = String.format("$%s", intent.getStringExtra("Amount_Data"))
        amountText.text = amountString
        // Transaction_Status true shows label_transaction_status; when it is false or missing,
        // label_approved is shown.
        statusText.setText( getString( if (intent.getBooleanExtra("Transaction_Status", false)) R.string.label_transaction_status else R.string.label_approved ) )
        // Both stay disabled until onSigned fires, and onClear disables them again.
        acceptButton.isEnabled = false
        clearButton.isEnabled = false
        signaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onSigned() {
                acceptButton.isEnabled = true
                clearButton.isEnabled = true
            }

            override fun onClear() {
                acceptButton.isEnabled = false
                clearButton.isEnabled = false
                signHereText.visibility = View.VISIBLE
            }

            override fun onStartSigning() {
                signHereText.visibility = View.GONE
            }


        })
        clearButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                signaturePad.clear()
            }
        })
        acceptButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Both buttons are disabled before sending so a second tap cannot send again; this
                // class does not re-enable them, and the screen finishes when the result arrives.
                acceptButton.isEnabled = false
                cancelButton.isEnabled = false
                progressBar.visibility = View.VISIBLE
                val signatureBitmap: Bitmap? = signaturePad.signatureBitmap

                if (signatureBitmap != null) {
                    // The checks short-circuit, so a failure skips the later ones, and the screen
                    // finishes without setting a result.
                    if( !checkWebConnection(true) || !checkApiSettings(true) || !checkWebService(true) ) {
                        finish()
                    }
                    else {
                        val signatureString = encodeBitmap(signatureBitmap)

                        // A missing XID reads as "", so sendSignatureResult leaves the operation
                        // off the request.
                        val transactionIDPreferences = activityContext!!.getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE)
                        val xid = transactionIDPreferences.getString("XID", "")
                        sendSignatureResult(signatureString, xid)
                    }
                }
            }
        })
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val transactionIDPreferences = activityContext!!.getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE)
                val xid = transactionIDPreferences.getString("XID", "")

                // Without a stored id, cancel does nothing.
                if( xid != null && xid.isNotEmpty() ) {
                    val newIntent = Intent(activityContext, SignatureCancelDialogActivity::class.java)
                    // The dialog opens first, and the void is sent while it is shown.
                    startActivityForResult(newIntent, REQUEST_CODE_CANCEL)

                    if( !checkWebConnection(true) || !checkApiSettings(true) || !checkWebService(true) ) {
                        finish()
                    }
                    else{
                        // Flag the void so its result does not report a signature
                        ApiSettings.FACTORY.getInstance().voidPending = true
                        sendCardRemovalResult(xid)
                    }

                }
            }
        })
    }

    override fun onPostTransactionSuccess(success: Boolean, rowId: Long) {
        //do nothing
    }

    override fun onPostTransactionError(errorMessage: String) {
        //do nothing
    }

    override fun onTransactionError(errorMessage: String) {
        val onSignatureResults = Intent()
        var message = errorMessage
        if(ERROR_NO_PARENT_TRANSACTION == message){
            message = getString(R.string.error_issue_loading_parent_transaction)
        }
        // Errors from both the signature request and the void are reported here with
        // RESULT_CANCELED. A failed void's flag is cleared, as its result would have cleared it.
        ApiSettings.FACTORY.getInstance().voidPending = false
        // Errors from the signature request and from the void both use voidSignatureKey.
        onSignatureResults.putExtra(voidSignatureKey, message)
        setResult(RESULT_CANCELED, onSignatureResults)
        progressBar.visibility = View.GONE
        finish()
    }

    override fun onTransactionResult(success: Boolean, rowId: Long) {
        val onSignatureResults = Intent()
        // The flag is false here only when the completed request was a signature; success and
        // rowId are not read, so any such result finishes with RESULT_OK.
        if( !ApiSettings.FACTORY.getInstance().voidPending) {
            onSignatureResults.putExtra(digitalSignatureKey, getString(R.string.label_signature_success_message))
            setResult(RESULT_OK, onSignatureResults)
            progressBar.visibility = View.GONE
            finish()
        }
        else{
            // A flagged void only clears the flag
            ApiSettings.FACTORY.getInstance().voidPending = false
        }
    }
}
