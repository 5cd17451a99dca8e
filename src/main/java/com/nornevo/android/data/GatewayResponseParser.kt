package com.nornevo.android.data

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.util.Xml
import com.nornevo.android.R
import com.nornevo.android.application.ApiSettings
import java.io.IOException
import java.io.InputStream
import java.util.TreeMap
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Reads one gateway XML response into a single set of ContentValues and inserts it as one
 * transaction row. The values are never cleared, so a second parse on the same instance would
 * carry fields over from the first.
 */
class GatewayResponseParser(
        // The context in which the parser is running.
        private val context: Context
) : ResponseParser {

    // The error category reported by the transaction, used as the error
    // message if the response does not supply one.
    private var errorCategory: String? = null
    // Contains the initial values for the transaction record, normally
    // the request data. The parser may choose to ignore some of the fields.
    private var requestData: Bundle? = null
    // The content values for the final transaction record. Also used to
    // hold the entries until they are put into the database.
    private val values = ContentValues()
    // The _id of the inserted row in the database, or -1 if the
    // transaction is not saved. Initialized to -1.
    var rowId: Long
    /**
     * Starts as an empty TreeMap, so keys come out in sorted order. setScripts replaces it with
     * the caller's map, which parseEmvResponse then writes into.
     */
    private var scripts: MutableMap<String, String>? = null

    init {
        rowId = -1L
        scripts = TreeMap()
    }


    /**
     * Reads the text of element from an XML parser that is positioned at a START_TAG event.
     *
     * @param parser the parser positioned at the start tag
     * @return the element text, or an empty string if the element has no text
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun readText(parser: XmlPullParser): String {
        var result = ""
        // An empty element makes next() return END_TAG at once. A text element needs nextTag() to
        // reach its END_TAG. Either way the parser ends on the END_TAG that the caller's loop
        // expects. Mixed content makes nextTag() throw XmlPullParserException.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.text
            parser.nextTag()
        }
        return result
    }

    /**
     * Extracts the final set of values from the content values and the request data
     * and uses them to add a transaction record to the database. Generates a
     * default error message if appropriate and selects the appropriate
     * "successful" flag value.
     *
     * @return the row ID of the new row in the database, or -1 if
     * the row was not inserted.
     */
    private fun saveTransaction(): Long {
        // Bail out if there is not enough information to store the
        // transaction.
        if (!(values.containsKey(TransactionDatabase.columns.xid) && values.containsKey(TransactionDatabase.columns.succeededColumn)
                        && values.containsKey(TransactionDatabase.columns.transTimeColumn))) {
            // Without an xid, a success flag and a time, nothing is stored. isSuccessful() then
            // reports false, and getErrorMessage() returns the response's message or the default.
            success = false
            rowId = -1L
            setDefaultError()
            return rowId
        }

        // Request fields are copied before initDefaults, so request amounts take the place of the
        // 0.0 defaults instead of being blocked by them.
        copyBundleFields()

        // Initializes fields that must be set prior to insertion in the database.

        initDefaults()

        // Read the success flag from the response values.

        success = (BooleanFlags.parseFlag(values.getAsString(TransactionDatabase.columns.succeededColumn)))

        // If the success flag value is false and there is no error message,
        // use the error category, or a generic message if it is null or empty.
        if (!success && !values.containsKey(TransactionDatabase.columns.errorColumn)) {
            // The category is used only when no ErrorMessage was given. The generic text covers a
            // null or empty category.
            if (!errorCategory.isNullOrEmpty()) {
                values.put(TransactionDatabase.columns.errorColumn, errorCategory)
            } else {
                values.put(TransactionDatabase.columns.errorColumn, context
                        .getString(R.string.label_transaction_failure_unknown))
            }
        }

        // Save the transaction data.
        val db = TransactionDatabase(context).writableDatabase
        // use() closes the database after the insert, even if the insert throws.
        db.use {
            // SQLiteDatabase.insert returns -1 when the row could not be inserted.
            rowId = db.insert(TransactionDatabase.columns.tableName,null, values)
        }

        // If the database insertion failed, update the
        // error message, but keep the success or failure flag.
        if (rowId == -1L) {
            // A result the gateway accepted but that could not be stored is reported as a failure.
            if (success) {
                success = false
                if (values.containsKey(TransactionDatabase.columns.errorColumn)) {
                    // If the response parser has already created an error message,
                    // append this message to it,
                    values.put(
                            TransactionDatabase.columns.errorColumn,
                            values.getAsString(TransactionDatabase.columns.errorColumn) + " "
                                    + context
                                    .getString(R.string.label_transaction_failure_plus_database_error))
                } else {
                    // Build a simple error message.
                    values.put(
                            TransactionDatabase.columns.errorColumn,
                            context
                                    .getString(R.string.label_transaction_success_database_error))
                }
            } else {
                // On failure the error column was always filled before the insert, so this append
                // never starts from a missing message. Example: "<gateway message> <database error
                // text>".
                values
                        .put(
                                TransactionDatabase.columns.errorColumn,
                                values.getAsString(TransactionDatabase.columns.errorColumn)
                                        + " "
                                        + context
                                        .getString(R.string.label_transaction_failure_plus_database_error))
            }
        }
        return rowId
    }


    /**
     * Skips from a START_TAG element to the matching END_TAG element in an XML parser.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun skipElement(parser: XmlPullParser) {
        // Depth starts at 0 on the start tag being skipped and stops on its own END_TAG. Example,
        // <A><B/></A> from A: B start gives 1, B end gives 0, A end gives -1.
        var depth = 0
        while (depth >= 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++

                XmlPullParser.END_TAG -> depth--
            }
        }
    }

    /**
     * Copies a set of fields from the Bundle to the ContentValues if they
     * are not already present. The fields are copied if they are present in the
     * request. Normally copied only if there is no value from the XML response.
     */
    private fun copyBundleFields() {
        // Nothing to copy if no request data was set.
        if (requestData != null) {
            // Copy the description if there is no description from the response.
            if (requestData!!.containsKey("Description")) {
                // Description and customer email keep the response value when there is one. The
                // fields below overwrite whatever the response set.
                if (!values.containsKey(TransactionDatabase.columns.descriptionColumn)) {
                    values.put(TransactionDatabase.columns.descriptionColumn,
                            requestData?.getString("Description"))
                }
            }
            // Add the customer email if it was present.
            if (requestData?.containsKey("CustomerEmail") == true) {
                if (!values.containsKey(TransactionDatabase.columns.customerEmailColumn)) {
                    values.put(TransactionDatabase.columns.customerEmailColumn,
                            requestData?.getString("CustomerEmail"))
                }
            }
            // Add the customer name if it was present.
            if (requestData?.containsKey("CustomerName") == true) {
                values.put(TransactionDatabase.columns.customerNameColumn,
                        requestData?.getString("CustomerName"))
            }
            // Add the postal code if it was present.
            if (requestData?.containsKey("PostalCode") == true) {
                values.put(TransactionDatabase.columns.postalCodeColumn,
                        requestData?.getString("PostalCode"))
            }
            // Add the card name if it was present. (The response _may_ contain one.)
            if (requestData?.containsKey("CardName") == true) {
                // A CardName in the request replaces the CardName read from the response.
                values.put(TransactionDatabase.columns.cardNameColumn,
                        requestData?.getString("CardName"))
            }
            // Add the last 4 of the card number if it was present.
            if (requestData?.containsKey("CardLast4") == true) {
                values.put(TransactionDatabase.columns.cardLast4Column,
                        requestData?.getString("CardLast4"))
            }
            // Add the card expiration date if it was present.
            if (requestData?.containsKey("ExpDate") == true) {
                values.put(TransactionDatabase.columns.cardExpDateColumn,
                        requestData?.getString("ExpDate"))
            }
            // If there is a second item amount, store it as the
            // second item in the invoice.
            if (requestData?.containsKey("Item2Amount") == true) {
                // A missing or empty Item2Description is stored as "Item2".
                var item2Description = requestData?.getString("Item2Description")
                if (item2Description == null || item2Description
                                .isEmpty()) {
                    item2Description = "Item2"
                }
                values.put(TransactionDatabase.columns.itemNameColumn, item2Description)
                // Bundle.getDouble gives 0.0 when the value is not a double.
                values.put(TransactionDatabase.columns.itemAmountColumn,
                        requestData?.getDouble("Item2Amount"))
            }
            // Record the invoice number.
            if (requestData?.containsKey("InvoiceNumber") == true) {
                values.put(TransactionDatabase.columns.invoiceNumberColumn,
                        requestData?.getString("InvoiceNumber"))
            }

            // Copy the request amounts only if the response supplied
            // neither an AuthAmount nor a Total.
            if (!(values.containsKey(TransactionDatabase.columns.authAmountColumn) || values.containsKey(TransactionDatabase.columns.total))) {
                // Both request amounts are copied only when the response had neither. If the
                // response gave just one, the other one falls to 0.0 in initDefaults.
                if (requestData?.containsKey("AuthAmount") == true) {
                    values.put(TransactionDatabase.columns.authAmountColumn,
                            requestData?.getDouble("AuthAmount"))
                }
                if (requestData?.containsKey("Total") == true) {
                    values.put(TransactionDatabase.columns.total,
                            requestData?.getDouble("Total"))
                }
            }
        }
    }

    /**
     * Sets up the initial default values for the transactions fields.
     * The data source is taken from the "CHIP" entry of the receipt preferences.
     */
    private fun initDefaults() {

        val sharedPref = context.getSharedPreferences("Transaction_Receipt_Ref", Context.MODE_PRIVATE)
        val prefEdit = sharedPref.edit()

        // Sets the transaction type to charge if the XML response does not
        // supply it.
        if (!values.containsKey(TransactionDatabase.columns.transType)) {
            values.put(TransactionDatabase.columns.transType,
                    TransactionDatabase.columns.chargeType)
        }
        // Sets the total amount to $0.00 if the XML response does not supply it.
        if (!values.containsKey(TransactionDatabase.columns.total)) {
            values.put(TransactionDatabase.columns.total, 0.0)
        }
        // Sets the authorization amount to $0.00 if the XML response does not supply it.
        if (!values.containsKey(TransactionDatabase.columns.authAmountColumn)) {
            values.put(TransactionDatabase.columns.authAmountColumn, 0.0)
        }
        // Sets the test mode flag to the default value F unless there is a value from the
        // XML response.
        if (!values.containsKey(TransactionDatabase.columns.testModeColumn)) {
            values.put(TransactionDatabase.columns.testModeColumn, "F")
        }

        // The "CHIP" entry is consumed: it is read once, then removed. A later transaction without
        // a new entry stores an empty string. It is removed only when it was used.
        if (!values.containsKey(TransactionDatabase.columns.transactionDataSource)) {
            values.put(
                    TransactionDatabase.columns.transactionDataSource, sharedPref.getString("CHIP",""))
            prefEdit.remove("CHIP")
            prefEdit.apply()
        }
    }

    /**
     * Puts a standard "unknown error" message in the content values
     * if there is no error message already there.
     */
    private fun setDefaultError() {
        // The first error message is kept, so a failure after ErrorMessage was read does not
        // replace the gateway's text.
        if (!values.containsKey(TransactionDatabase.columns.errorColumn)) {
            values
                    .put(
                            TransactionDatabase.columns.errorColumn,
                            context
                                    .getString(R.string.label_transaction_response_error))
        }
    }

    /**
     * Null until an error message has been recorded by parsing or saving.
     */
    override fun getErrorMessage(): String? {
        return when (values.containsKey(TransactionDatabase.columns.errorColumn)) {
            true -> values.getAsString(TransactionDatabase.columns.errorColumn)
            else -> null
        }
    }

    /**
     * Set only by saveTransaction, so it stays false before any parse and whenever the required
     * fields are missing.
     */
    private var success: Boolean = false

    override fun isSuccessful(): Boolean {
        return success
    }

    override fun getIssuerScriptTagValue(): MutableMap<String, String>? {
        return scripts
    }

    override fun parseResponse(input: InputStream) {
        // Every parse failure is caught below, and saveTransaction still runs afterwards. Fields
        // read before the failure are therefore saved if the xid, status and time columns were all
        // reached.
        try {

            // Creates an XMLPullParser and uses it
            // to parse the XML byte stream provided by the InputStream parameter.

            val parser = Xml.newPullParser()
            // With namespaces off, element names are matched exactly as written, including any
            // prefix.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(input, null)

            // Plain next() is used here rather than nextTag(), so no text, not even whitespace,
            // may sit between these three opening tags. Otherwise require() throws and only the
            // default error is recorded.
            parser.next()
            // Make sure the parser is at the opening tag of the
            // response. If not, throw an Exception.
            parser.require(XmlPullParser.START_TAG, null, "GatewayInterface")
            parser.next()
            parser.require(XmlPullParser.START_TAG, null,
                    "TransactionResponse")
            parser.next()
            parser.require(XmlPullParser.START_TAG, null, "TransactionResult")

            // Looks for the start and end tags for the XML entries
            // of interest and extracts the contents of each entry.

            var eventType = parser.nextTag()
            // Loops over the children of TransactionResult until its END_TAG. Each branch must
            // leave the parser on the child's END_TAG so that nextTag() lands on the next child or
            // on the closing tag. Nothing after TransactionResult is read.
            while (eventType != XmlPullParser.END_TAG) {
                // Detect the Status Element.

                when (parser.name) {
                    "Status" -> {
                        // Only the exact, case-sensitive text "ok" counts as success. Any other or
                        // empty status is stored as failure.
                        val text = readText(parser)
                        values.put(TransactionDatabase.columns.succeededColumn,
                                BooleanFlags.formatFlag(text == "ok"))
                    }

                // Detect the ErrorCategory element, which is saved for use
                // if there is a failed transaction and no user-readable error message.
                    "ErrorCategory" -> errorCategory = readText(parser)

                // Detect the ErrorMessage element for the error text of a failed transaction.

                    "ErrorMessage" -> {
                        val text = readText(parser)
                        // An empty ErrorMessage is ignored, so the category or generic fallback
                        // still applies in saveTransaction.
                        if (text.isNotEmpty()) {
                            values.put(TransactionDatabase.columns.errorColumn, text)
                        }
                    }

                // Detect the AuthCode element.
                    "AuthCode" -> values.put(
                            TransactionDatabase.columns.authCodeColumn, readText(parser))


                // Detect the CardName element.
                    "CardName" -> values.put(TransactionDatabase.columns.cardNameColumn,
                            readText(parser))

                // Detect the RefundTransactionType element.
                    "RefundTransactionType" -> {
                        val text = readText(parser)
                        if (text.isNotEmpty()) {
                            values.put(TransactionDatabase.columns.transType, text)
                        }
                    }

                // Detect the TimeStamp element.
                    "TimeStamp" -> values.put(
                            TransactionDatabase.columns.transTimeColumn, readText(parser))


                // Detect the TestMode element.
                    "TestMode" -> {
                        // Only the exact text "TRUE" sets the test mode flag.
                        val result = readText(parser)
                        values.put(TransactionDatabase.columns.testModeColumn,
                                BooleanFlags.formatFlag(result == "TRUE"))
                    }

                // Detect the AuthAmount element.
                    "AuthAmount" -> {
                        val text = readText(parser)
                        // Empty amounts are skipped. Non-numeric text throws
                        // NumberFormatException, which is caught below after the earlier fields
                        // have already been stored.
                        if (text.length > 0) {
                            values.put(TransactionDatabase.columns.authAmountColumn,
                                    java.lang.Double.parseDouble(text))
                        }
                    }

                // Detect the Balance element.
                    "Balance" -> {
                        val text = readText(parser)
                        if (text.length > 0) {
                            values.put(TransactionDatabase.columns.balanceColumn,
                                    java.lang.Double.parseDouble(text))
                        }
                    }
                // Detect the Total element.
                    "Total" -> {
                        val text = readText(parser)
                        if (text.length > 0) {
                            values.put(TransactionDatabase.columns.total,
                                    java.lang.Double.parseDouble(text))
                        }
                    }

                // Detect the XID element.
                    "XID" -> {
                        // The XID is written to preferences as soon as it is read, so it is kept
                        // even if the row is never inserted.
                        val xid = readText(parser)
                        values.put(TransactionDatabase.columns.xid, xid)
                        // Save the transaction ID in the application's shared
                        // preferences.
                        val transactionIdPreferences = context.getSharedPreferences(
                                "Transaction_ID_Pref", Context.MODE_PRIVATE)
                        val idsEditor = transactionIdPreferences.edit()
                        idsEditor.putString("XID", xid)
                        // A new XID retires the earlier chip post's auth_xid, which the e-mail receipt would prefer.
                        idsEditor.remove("auth_xid")
                        idsEditor.apply()
                    }

                // Ignore all other elements.
                    else -> skipElement(parser)
                }
                eventType = parser.nextTag()
            }
        } catch (xpe: XmlPullParserException) {
            // The XML was mangled. Set the default error message.
            setDefaultError()
        } catch (ie: IOException) {
            // An I/O exception prevented all the XML from being read.
            // Set the default error message.
            setDefaultError()
        } catch (nfe: NumberFormatException) {
            // A non-numeric value was supplied when a numeric one was
            // required. Set the default error message.
            setDefaultError()
        } finally {
            // The stream is closed on both the success and failure paths. A failure to close is
            // only printed and does not change the result.
            try {
                input.close()
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }

        }

        // Save the transaction to the database.
        saveTransaction()
    }

    /**
     * Must be called before parsing for request fields to be copied. The bundle is read only when
     * the transaction is saved.
     */
    fun setRequestData(requestData: Bundle) {
        this.requestData = requestData
    }

    fun setScripts(scripts: MutableMap<String, String>) {
        this.scripts = scripts
    }

    /**
     * The ContentValues rendered as a string, for inspection.
     */
    override fun values(): String {
        return values.toString()
    }

    /**
     * Walks every event in the document and matches names case-insensitively at any depth. text
     * holds the latest TEXT event since the last START_TAG, which clears it, and is applied at the
     * next matching END_TAG.
     */
    override fun parseEmvResponse(input: InputStream) {
        val transactionIdPreferences = context.getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE)

        try {
            val factory = XmlPullParserFactory.newInstance()
            // Namespace-aware, so names are local names without prefixes.
            factory.isNamespaceAware = true
            val xpp = factory.newPullParser()

            xpp.setInput(input, null)
            // The first event is START_DOCUMENT, whose name is null. tagName is used only under
            // START_TAG and END_TAG.
            var eventType = xpp.eventType
            var text: String? = null
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val tagName = xpp.name
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // An empty element then has no text, not the whitespace before it.
                        text = null
                        if (tagName.equals("GatewayInterface", ignoreCase = true)) {
                        } else if (tagName.equals("Tag", ignoreCase = true)) {
                            val tag: String = xpp.getAttributeValue(null, "identifier")
                        }
                    }
                    XmlPullParser.TEXT -> {
                        text = xpp.text
                    }
                    XmlPullParser.END_TAG -> {
                        // The text is cleared once a value has been stored from it.
                        if (tagName.equals("GatewayInterface", ignoreCase = true)) {

                        } else if (tagName.equals("AID", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(TransactionDatabase.columns.aidColumn, text)
                                text = null
                            }
                        } else if (tagName.equals("ApplicationLabel", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(TransactionDatabase.columns.applicationLabelColumn, text)
                                val editor = transactionIdPreferences.edit()
                                editor.putString("cardName", text)
                                editor.apply()
                                text = null
                            }
                        } else if (tagName
                                        .equals("ApplicationPreferredName", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(
                                        TransactionDatabase.columns.applicationPreferredNameColumn,
                                        text)
                                text = null
                            }
                        } else if (tagName.equals("CVMResults", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(
                                        TransactionDatabase.columns.cardHolderVerificationResultColumn,
                                        text)
                                text = null
                            }
                        } else if (tagName.equals("Cryptogram", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(
                                        TransactionDatabase.columns.cryptogramTypeColumn, text)
                                text = null
                            }
                        } else if (tagName.equals("IAD", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(
                                        TransactionDatabase.columns.issuerApplicationDataColumn,
                                        text)
                                text = null
                            }
                        } else if (tagName.equals("TVR", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(
                                        TransactionDatabase.columns.transactionVerificationResult,
                                        text)
                                text = null
                            }
                        } else if (tagName
                                        .equals("UnpredictableNumber", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(
                                        TransactionDatabase.columns.unpredictableNumber,
                                        text)
                                text = null
                            }
                        } else if (tagName.equals("Tag", ignoreCase = true)) {
                        } else if (tagName.equals("Status", ignoreCase = true)) {
                            // trans_status is written before the empty check, so a null or empty
                            // status is written as well.
                            val editor = transactionIdPreferences.edit()
                            editor.putString("trans_status", text)
                            editor.apply()
                            if (text != null && text.isNotEmpty()) {
                                values.put(TransactionDatabase.columns.succeededColumn,
                                        BooleanFlags.formatFlag("ok" == text))
                                text = null
                            }
                        } else if (tagName.equals("ErrorCategory", ignoreCase = true)) {
                        } else if (tagName.equals("ErrorMessage", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                val editor = transactionIdPreferences.edit()
                                editor.putString("trans_error_message", text)
                                editor.apply()
                                values.put(TransactionDatabase.columns.errorColumn,
                                        text)
                                text = null
                            }
                        } else if (tagName.equals("WarningMessage", ignoreCase = true)) {
                        } else if (tagName.equals("AuthAmount", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                // A non-numeric amount throws NumberFormatException, which is
                                // caught below.
                                values.put(TransactionDatabase.columns.authAmountColumn, text.toDouble())
                                ApiSettings.FACTORY.getInstance().approvedAmount = text.toDouble().toString()
                                text = null
                            }
                        } else if (tagName.equals("AuthCode", ignoreCase = true)) {
                            // Unlike the other fields, AuthCode is stored without checking for
                            // null or empty text.
                            values.put(TransactionDatabase.columns.authCodeColumn, text)
                            text = null
                        } else if (tagName.equals("AVSCategory", ignoreCase = true)) {
                        } else if (tagName.equals("AVSResponse", ignoreCase = true)) {
                        } else if (tagName.equals("Balance", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(TransactionDatabase.columns.balanceColumn, text.toDouble())
                                text = null
                            }
                        } else if (tagName.equals("CardLevel", ignoreCase = true)) {
                        } else if (tagName.equals("CardName", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(TransactionDatabase.columns.cardNameColumn, text)
                                text = null
                            }
                        } else if (tagName.equals("CVV2Response", ignoreCase = true)) {
                        } else if (tagName
                                        .equals("PurchaseCardLevel", ignoreCase = true)) {
                        } else if (tagName
                                        .equals("RefundTransactionType", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(TransactionDatabase.columns.transType, text)
                                text = null
                            }
                        } else if (tagName.equals("TimeStamp", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                println("TimeStamp$text")
                                values.put(TransactionDatabase.columns.transTimeColumn,
                                        text)
                                text = null
                            }
                        } else if (tagName.equals("TestMode", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(TransactionDatabase.columns.testModeColumn,
                                        BooleanFlags.formatFlag("TRUE" == text))
                                text = null
                            }
                        } else if (tagName.equals("Total", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(TransactionDatabase.columns.total, text.toDouble())
                                ApiSettings.FACTORY.getInstance().requestedAmount = text.toDouble().toString()
                                text = null
                            }
                        } else if (tagName.equals("XID", ignoreCase = true)) {
                            if (text != null && text.isNotEmpty()) {
                                values.put(TransactionDatabase.columns.xid, text)

                                val editor = transactionIdPreferences.edit()
                                editor.putString("XID", text)
                                editor.apply()
                                text = null
                            }
                        } else if (tagName.equals("ResponseScripts", ignoreCase = true)) {
                            // Only the last non-empty ResponseScripts value is kept under this
                            // key.
                            if (text != null && text.isNotEmpty()) {
                                // Save scripts
                                scripts!!.put("ResponseScripts", text)
                                text = null
                            }
                        }
                    }
                }
                eventType = xpp.next()
            }
        } catch (xpe: XmlPullParserException) {
            // The XML was mangled. Set the default error message.
            setDefaultError()
        } catch (ie: IOException) {
            // An I/O exception prevented all the XML from being read.
            // Set the default error message.
            setDefaultError()
        } catch (nfe: NumberFormatException) {
            // A non-numeric value was supplied when a numeric one was
            // required. Set the default error message.
            setDefaultError()
        } finally {
            try {
                input.close()
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }

        }

        // Save the transaction to the database.
        saveTransaction()
    }

}
