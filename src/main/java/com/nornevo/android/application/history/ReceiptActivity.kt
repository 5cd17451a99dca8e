/*
 * Shows the receipt for one stored transaction and lets the user email it or start a refund.
 * initViews binds the views and takes either a parcelled History or a row id from the intent.
 * onStart then either fills the screen at once through populateViews, or runs ReceiptLoadTask.
 * That task queries the row on a background thread, builds a History and its colours in
 * buildReceipt, and hands it to populateViews only while the loading flag, guarded by lock, is
 * still true. The share and refund buttons are gated by permissions. A confirmed refund builds
 * transaction XML and a bundle, starts the transaction, and keeps a please-wait dialog open until
 * onTransactionError or dismissWaitDialog closes it.
 */
package com.nornevo.android.application.history

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.NavUtils
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.nornevo.android.R
import com.nornevo.android.application.NorneVoActivityBase
import com.nornevo.android.application.NorneVoActivityBase.options
import com.nornevo.android.application.menu.BaseiTransactMenuActivity
import com.nornevo.android.auth.AuthenticationManagerImpl
import com.nornevo.android.crypto.Logger
import com.nornevo.android.data.BooleanFlags
import com.nornevo.android.data.BundleHolder
import com.nornevo.android.data.ReceiptSendWebService
import com.nornevo.android.data.TransactionDatabase
import com.nornevo.android.data.TransactionXmlBuilder
import com.nornevo.android.model.History
import com.nornevo.android.model.HistoryLineItem
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * Implements View.OnClickListener itself so onStart can register the activity on both buttons and
 * onStop can remove it again.
 */
class ReceiptActivity : NorneVoActivityBase(), View.OnClickListener {

  /**
   * Single-element selection argument that ReceiptLoadTask uses to pick the row by id.
   */
  private var selectionArgs: Array<String>? = null
  /**
   * True only between onStart starting a load and onStop. onPostExecute checks it under lock so
   * that a result arriving after the activity stopped is not applied.
   */
  @Volatile private var loading = false
  /**
   * Either the parcelled History from the intent or the one built by ReceiptLoadTask. While it
   * stays null, each onStart starts a new database load.
   */
  private var history: History? = null

  /**
   * buildReceipt reads these colour lists with !!, so initViews must set them before any
   * ReceiptLoadTask runs.
   */
  private var primaryTextColors: ColorStateList? = null
  private var errorColors: ColorStateList? = null

  /**
   * Recomputed at the start of every populateViews call. startRefund does nothing while it is
   * false.
   */
  private var refundable: Boolean = false
  /**
   * Shown in onConfirmed once a refund or capture starts, and dismissed by onTransactionError or
   * dismissWaitDialog.
   */
  private var progressDialog: ProgressDialog? = null
  /**
   * Read once from the default shared preferences in initViews and copied into the merchant and
   * address views by populateViews.
   */
  private var businessName: String? = null

  private var businessAddress: String? = null

  private var shareButton: Button? = null
  private var refundButton: Button? = null
  private var merchantView: TextView? = null
  private var addressView: TextView? = null
  private var customerView: TextView? = null
  private var descriptionView: TextView? = null
  private var item1AmountView: TextView? = null
  private var item2DescriptionView: TextView? = null
  private var item2AmountView: TextView? = null

  private var itemTaxDescriptionView: TextView? = null
  private var itemTaxAmountView: TextView? = null

  private var itemTipDescriptionView: TextView? = null
  private var itemTipAmountView: TextView? = null

  private var itemSurchargeDescriptionView: TextView? = null
  private var itemSurchargeAmountView: TextView? = null

  private var emailView: TextView? = null
  private var postalView: TextView? = null
  private var cardTypeView: TextView? = null
  private var cardImageView: ImageView? = null
  private var cardLast4View: TextView? = null
  private var cardExpView: TextView? = null
  private var tranDateView: TextView? = null
  private var tranTimeView: TextView? = null
  /**
   * lateinit, so styleTransactionType throws if it runs before bindViews has assigned it.
   */
  private lateinit var transactionType: TextView
  private var tranIdView: TextView? = null
  private var authCodeView: TextView? = null
  private var attemptedView: TextView? = null
  private var authorizedView: TextView? = null
  private var balanceView: TextView? = null

  /**
   * Value views for the chip-read rows. Each show...Layout method fills only the values its card
   * brand uses.
   */
  private var tranDataSourceView: TextView? = null
  private var tranAidView: TextView? = null
  private var appPreferredNameView: TextView? = null
  private  var appLabelView: TextView? = null
  private  var cryptogramTypeView: TextView? = null
  private  var panView: TextView? = null
  private  var tvrView: TextView? = null
  private  var cvrView: TextView? = null
  private  var iadView: TextView? = null
  private  var unIdView: TextView? = null

  /**
   * Rows wrapping those values. graphicRowsGone hides all ten for non-chip reads, and each layout
   * method sets its own subset.
   */
  private var appPrefTableRow: TableRow? = null
  private  var aidTableRow: TableRow? = null
  private  var tranDataSourceTableRow: TableRow? = null
  private  var appLabelTableRow: TableRow? = null
  private  var cryptogramTypeTableRow: TableRow? = null
  private  var panTableRow: TableRow? = null
  private  var tvrTableRow: TableRow? = null
  private  var cvrTableRow: TableRow? = null
  private  var iadTableRow: TableRow? = null
  private  var unIdTableRow: TableRow? = null

  /**
   * Guards the loading flag across onStart, onStop and onPostExecute.
   */
  private val lock = Any()

  /**
   * buildReceipt sets these through setAttemptedColor and setAuthorizedColor on the loader thread,
   * and populateViews applies them. A History passed in the intent keeps black.
   */
  private var attemptedColor: Int = Color.BLACK
  private var authorizedColor: Int = Color.BLACK

  private var sharedPreferences: SharedPreferences? = null

  /**
   * Order matters: bindViews must run after setContentView, and the colour lists and preferences
   * must be ready before onStart can launch the loader that reads them.
   */
  override fun initViews() {
    setContentView(R.layout.activity_receipt)
    bindViews()
    actionBar?.setDisplayHomeAsUpEnabled(true)

    // When the intent carries a History, onStart shows it directly and the row id below goes
    // unused.
    history = intent.getParcelableExtra(History.EXTRA_HISTORY)
    intent.getStringExtra("emailId")

    // The id is turned into a string because SQLite selection arguments are strings. An absent
    // extra gives -1.
    selectionArgs = arrayOf(
      intent.getLongExtra("com.nornevo.android.key.TRANSACTION_ROW_ID", -1).toString()
    )

    primaryTextColors = ColorStateList.valueOf(
      ContextCompat.getColor(this, android.R.color.primary_text_light)
    )

    errorColors = ColorStateList.valueOf(
      ContextCompat.getColor(this, R.color.primary_error_color)
    )

    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
    businessName = sharedPreferences!!.getString("pref_business_name", "")
    businessAddress = sharedPreferences!!.getString("pref_business_address", "")

    // The navigator's dialog listener is attached in onStart and detached in onStop.
    navigator = AuthenticationManagerImpl(findViewById<ViewGroup>(R.id.main_view), this)
  }

  /**
   * Looks up every view once so later methods can use the fields with !!. Any id missing from the
   * layout leaves its field null, and those uses then throw.
   */
  private fun bindViews() {
    shareButton = findViewById(R.id.button_share)
    refundButton = findViewById(R.id.button_refund)
    merchantView = findViewById(R.id.merchant)
    addressView = findViewById(R.id.address_1)
    customerView = findViewById(R.id.customer)
    descriptionView = findViewById(R.id.description_value)
    item1AmountView = findViewById(R.id.item_1_amount)
    item2DescriptionView =
      findViewById(R.id.item_2_description_value)
    item2AmountView = findViewById(R.id.item_2_amount)
    // Tax
    itemTaxAmountView = findViewById(R.id.item_tax_amount)
    itemTaxDescriptionView =
        findViewById(R.id.item_tax_description_value)
    // Tip
    itemTipAmountView = findViewById(R.id.item_tip_amount)
    itemTipDescriptionView =
        findViewById(R.id.item_tip_description_value)
    // Surcharge
    itemSurchargeAmountView = findViewById(R.id.item_surcharge_amount)
    itemSurchargeDescriptionView =
        findViewById(R.id.item_surcharge_description_value)

    emailView = findViewById(R.id.email_value)
    postalView = findViewById(R.id.postal_value)
    cardTypeView = findViewById(R.id.card_type)
    cardImageView = findViewById(R.id.card_image)
    cardLast4View = findViewById(R.id.card_last_4)
    cardExpView = findViewById(R.id.card_exp)
    tranDateView = findViewById(R.id.tran_date)
    tranTimeView = findViewById(R.id.tran_time)
    transactionType = findViewById(R.id.transaction_type)
    tranIdView = findViewById(R.id.tran_id)
    authCodeView = findViewById(R.id.auth_code)
    attemptedView = findViewById(R.id.attempted)
    authorizedView = findViewById(R.id.authorized)
    balanceView = findViewById(R.id.balance)

    tranDataSourceView = findViewById(R.id.tran_data_source)
    tranAidView = findViewById(R.id.tran_aid)
    appPreferredNameView = findViewById(R.id.app_preferred_name)
    appLabelView = findViewById(R.id.app_label)
    cryptogramTypeView = findViewById(R.id.cryptogram_type)
    panView = findViewById(R.id.pan_id)
    tvrView = findViewById(R.id.tvr_id)
    cvrView = findViewById(R.id.cvr_id)
    iadView = findViewById(R.id.iad_id)
    unIdView = findViewById(R.id.un_id)

    appPrefTableRow = findViewById(R.id.app_pref_table_row)
    aidTableRow = findViewById(R.id.aid_table_row)
    tranDataSourceTableRow = findViewById(R.id.tran_data_source_table_row)
    appLabelTableRow = findViewById(R.id.app_label_table_row)
    cryptogramTypeTableRow = findViewById(R.id.cryptogram_type_table_row)
    panTableRow = findViewById(R.id.pan_table_row)
    tvrTableRow = findViewById(R.id.tvr_table_row)
    cvrTableRow = findViewById(R.id.cvr_table_row)
    iadTableRow = findViewById(R.id.iad_table_row)
    unIdTableRow = findViewById(R.id.un_id_table_row)
  }

  /**
   * Used for non-chip reads, where none of the chip rows apply.
   */
  private fun graphicRowsGone() {
    iadTableRow!!.visibility = View.GONE
    unIdTableRow!!.visibility = View.GONE
    tvrTableRow!!.visibility = View.GONE
    cvrTableRow!!.visibility = View.GONE
    panTableRow!!.visibility = View.GONE
    appLabelTableRow!!.visibility = View.GONE
    aidTableRow!!.visibility = View.GONE
    appPrefTableRow!!.visibility = View.GONE
    tranDataSourceTableRow!!.visibility = View.GONE
    cryptogramTypeTableRow!!.visibility = View.GONE
  }

  /**
   * Default chip layout. It shows every chip row except app preferred name and app label, whose
   * row visibility it leaves as it was.
   */
  private fun showVisaLayout() {
    // Each layout method runs after populateViews has picked the brand from card_name, so this
    // text replaces that choice.
    cardTypeView!!.setText(R.string.card_visa)
    tranDataSourceTableRow!!.visibility = View.VISIBLE
    aidTableRow!!.visibility = View.VISIBLE
    panTableRow!!.visibility = View.VISIBLE
    tvrTableRow!!.visibility = View.VISIBLE
    cvrTableRow!!.visibility = View.VISIBLE
    iadTableRow!!.visibility = View.VISIBLE
    unIdTableRow!!.visibility = View.VISIBLE
    cryptogramTypeTableRow!!.visibility = View.VISIBLE
    // String templates turn a null field into the text "null" instead of leaving the view empty.
    tranDataSourceView!!.text = "${history!!.transaction_data_source}"
    tranAidView!!.text = "${history!!.aid}"
    appPreferredNameView!!.text = "${history!!.application_preferred_name}"
    appLabelView!!.text = "${history!!.application_label}"
    // A PAN shorter than the card_last_four pattern requires makes mask throw, and populateViews'
    // catch absorbs it.
    panView!!.text = mask("${history!!.pan}", getString(R.string.card_last_four))
    tvrView!!.text = history!!.transaction_verification_result
    cvrView!!.text = "${history!!.card_holder_verification_result}"
    iadView!!.text = "${history!!.issuer_application_data}"
    unIdView!!.text = "${history!!.unpredictable_number}"
    cryptogramTypeView!!.text = "${history!!.cryptogram_type}"
  }

  /**
   * Of the chip rows, shows only the AID row. It still sets the preferred name and label texts,
   * though it leaves their rows' visibility as it was.
   */
  private fun showVisaCreditoLayout() {
    cardTypeView!!.setText(R.string.card_visa)
    tranDataSourceTableRow!!.visibility = View.GONE
    aidTableRow!!.visibility = View.VISIBLE
    panTableRow!!.visibility = View.GONE
    tvrTableRow!!.visibility = View.GONE
    cvrTableRow!!.visibility = View.GONE
    iadTableRow!!.visibility = View.GONE
    unIdTableRow!!.visibility = View.GONE
    cryptogramTypeTableRow!!.visibility = View.GONE
    tranAidView!!.text = "${history!!.aid}"
    appPreferredNameView!!.text = "${history!!.application_preferred_name}"
    appLabelView!!.text = "${history!!.application_label}"
  }

  /**
   * Hides the verification and data source rows and shows AID, PAN, preferred name and label. It
   * sets the cryptogram text but leaves that row's visibility unchanged.
   */
  private fun showMastercardLayout() {
    cardTypeView!!.setText(R.string.card_mastercard)
    tvrTableRow!!.visibility = View.GONE
    cvrTableRow!!.visibility = View.GONE
    iadTableRow!!.visibility = View.GONE
    unIdTableRow!!.visibility = View.GONE
    tranDataSourceTableRow!!.visibility = View.GONE
    aidTableRow!!.visibility = View.VISIBLE
    panTableRow!!.visibility = View.VISIBLE
    appPrefTableRow!!.visibility = View.VISIBLE
    appLabelTableRow!!.visibility = View.VISIBLE
    cryptogramTypeView!!.text = "${history!!.cryptogram_type}"
    tranAidView!!.text = "${history!!.aid}"
    appPreferredNameView!!.text = "${history!!.application_preferred_name}"
    appLabelView!!.text = "${history!!.application_label}"
    val pan: String = "${history!!.pan}"
    panView!!.text = mask(pan,getString(R.string.card_last_four))
  }

  /**
   * Shows AID plus the verification and cryptogram rows, and hides PAN, label, preferred name and
   * data source.
   */
  private fun showDiscoverLayout() {
    cardTypeView!!.setText(R.string.card_discover)
    panTableRow!!.visibility = View.GONE
    appLabelTableRow!!.visibility = View.GONE
    aidTableRow!!.visibility = View.VISIBLE
    appPrefTableRow!!.visibility = View.GONE
    tranDataSourceTableRow!!.visibility = View.GONE
    tvrTableRow!!.visibility = View.VISIBLE
    cvrTableRow!!.visibility = View.VISIBLE
    iadTableRow!!.visibility = View.VISIBLE
    unIdTableRow!!.visibility = View.VISIBLE
    cryptogramTypeTableRow!!.visibility = View.VISIBLE
    tranAidView!!.text = "${history!!.aid}"
    cryptogramTypeView!!.text = "${history!!.cryptogram_type}"
    tvrView!!.text = history!!.transaction_verification_result
    cvrView!!.text = "${history!!.card_holder_verification_result}"

    iadView!!.text = "${history!!.issuer_application_data}"
    unIdView!!.text = "${history!!.unpredictable_number}"
  }

  /**
   * Shows the data source, AID, preferred name, label and cryptogram rows, and hides PAN and the
   * verification rows.
   */
  private fun showAmexLayout(){
    cardTypeView!!.setText(R.string.card_american_express)
    panTableRow!!.visibility = View.GONE
    tvrTableRow!!.visibility = View.GONE
    cvrTableRow!!.visibility = View.GONE
    iadTableRow!!.visibility = View.GONE
    unIdTableRow!!.visibility = View.GONE
    tranDataSourceTableRow!!.visibility = View.VISIBLE
    aidTableRow!!.visibility = View.VISIBLE
    appPrefTableRow!!.visibility = View.VISIBLE
    cryptogramTypeTableRow!!.visibility = View.VISIBLE
    appLabelTableRow!!.visibility = View.VISIBLE
    tranDataSourceView!!.text = "${history!!.transaction_data_source}"
    tranAidView!!.text = "${history!!.aid}"
    appPreferredNameView!!.text = "${history!!.application_preferred_name}"
    appLabelView!!.text = "${history!!.application_label}"
    cryptogramTypeView!!.text = "${history!!.cryptogram_type}"
  }

  /**
   * Maps the action, ignoring case, to CREDIT, VOID or SALE; any other value falls back to SALE.
   * For example, "Void" becomes a red VOID. The span covers the whole label. The plain text is
   * returned, though populateViews ignores it.
   */
  private fun styleTransactionType(action: String): String {
    var typeText: Spannable
    typeText = if ("credit".equals(action, true)) {
      SpannableString("CREDIT")
    } else if ("void".equals(action, true)) {
      SpannableString("VOID")
    } else {
      SpannableString("SALE")
    }
    // Colours are chosen from the normalised label, so each of the three labels always gets
    // exactly one span.
    when (typeText.toString()) {
      "CREDIT" -> typeText.setSpan(
        ForegroundColorSpan(Color.BLUE),
        0,
        typeText.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      "VOID" -> typeText.setSpan(
        ForegroundColorSpan(Color.RED),
        0,
        typeText.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      "SALE" -> typeText.setSpan(
        ForegroundColorSpan(Color.BLACK),
        0,
        typeText.length,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      )
    }
    transactionType.text = typeText
    return typeText.toString()
  }

  /**
   * Each of these helpers toggles a description and its amount together, so a row never shows only
   * half of its pair.
   */
  private fun setSurchargeVisibility(visibility: Int) {
    itemSurchargeDescriptionView!!.visibility = visibility
    itemSurchargeAmountView!!.visibility = visibility
  }

  private fun setTaxVisibility(visibility: Int) {
    itemTaxDescriptionView!!.visibility = visibility
    itemTaxAmountView!!.visibility = visibility
  }

  private fun setTipVisibility(visibility: Int) {
    itemTipDescriptionView!!.visibility = visibility
    itemTipAmountView!!.visibility = visibility
  }

  /**
   * Called from buildReceipt on the loader thread. populateViews later applies the stored value to
   * attemptedView.
   */
  fun setAttemptedColor(attemptedColor: Int) {
    this.attemptedColor = attemptedColor
  }

  fun setAuthorizedColor(authorizedColor: Int) {
    this.authorizedColor = authorizedColor
  }

  fun setSecondaryColor(secondaryColor: Int) {

  }

  /**
   * Fills every receipt view from history, which must be non-null. All the work sits in one try,
   * so an exception stops the filling where it occurs and leaves the later views as they were.
   */
  private fun populateViews() {
    val history = history!!
    val action = history.action
    // Refundable only when the transaction is not voided and its action is neither credit nor
    // void, so a null action also counts. For example, action "sale" with voided false shows the
    // refund button.
    refundable = false
    try{
        val voided = history.voided == true
        if (!voided && !"credit".equals(action, ignoreCase = true) && !"void".equals(action, ignoreCase = true)) {
          refundable = true
        }
        if (refundable) {
          refundButton!!.visibility = View.VISIBLE
        } else {
          refundButton!!.visibility = View.INVISIBLE
        }
        // Invalidates the options menu after refundable has been recomputed.
        ActivityCompat.invalidateOptionsMenu(this)

      merchantView!!.text = businessName
      addressView!!.text = businessAddress
      customerView!!.text = history.customerName

      // A null lineItems list counts as empty.
      if (history.line_items.orEmpty().isNotEmpty()) {
        // The !! holds because the list was just checked to be non-empty. Item 0 is the
        // description/other-costs item that buildReceipt adds first, when it adds one.
        val lineItemOne = history.line_items!![0]
        descriptionView!!.text = lineItemOne.description
        item1AmountView!!.text = lineItemOne.formatTotal(currencyFormatter)
      } else {
        descriptionView!!.text = ""
        item1AmountView!!.text = ""
      }

      if (history.line_items.orEmpty().size > 1) {
        val lineItemTwo = history.line_items!![1]
        val description = lineItemTwo.description
        // The second item is hidden when it looks like tax, tip or surcharge. This check is
        // case-sensitive and matches anywhere in the text, unlike the startsWith checks in the
        // loop below.
        if (!description.contains("Tip (") && !description.contains("Tax (") && !description.contains(
            "surcharge"
          )
        ) {
          item2DescriptionView!!.text = lineItemTwo.description
          item2AmountView!!.text = lineItemTwo.formatTotal(currencyFormatter)
        } else {
          item2DescriptionView!!.visibility = View.GONE
          item2AmountView!!.visibility = View.GONE
        }
      } else {
        item2DescriptionView!!.text = ""
        item2AmountView!!.text = ""
      }

      // All three extra rows start hidden, and the loop shows each kind again when it finds one.
      // With two tax items, the later one's text is what remains.
      setTaxVisibility(View.GONE)
      setTipVisibility(View.GONE)
      setSurchargeVisibility(View.GONE)

      // Goes over every item, including the first two, so a tax, tip or surcharge item also fills
      // its own row.
      for (lineItem in history.line_items.orEmpty()) {
        val description = lineItem.description
        val isTaxLI = description.startsWith("Tax (", ignoreCase = true)
        if (isTaxLI) {
          setTaxVisibility(View.VISIBLE)
          itemTaxDescriptionView!!.text = lineItem.description
          // Extra amounts use a fixed dollar pattern on cost, so 1.5 shows as $1.50. The item rows
          // go through currencyFormatter instead.
          itemTaxAmountView!!.text = String.format("$%.2f", lineItem.cost)
        }

        val isTipLI = description.startsWith("Tip (", ignoreCase = true)
        if (isTipLI) {
          setTipVisibility(View.VISIBLE)
          itemTipDescriptionView!!.text = lineItem.description
          itemTipAmountView!!.text = String.format("$%.2f", lineItem.cost)
        }

        val isSurchargeLI = description.startsWith("surcharge", ignoreCase = true)
        if (isSurchargeLI) {
          setSurchargeVisibility(View.VISIBLE)
          itemSurchargeDescriptionView!!.text = lineItem.description
          itemSurchargeAmountView!!.text = String.format("$%.2f", lineItem.cost)
        }

        if (!isTaxLI && !isTipLI) {
          Logger.logInfo("ReceiptActivity", "Not implemented yet.")
        }
      }

      emailView!!.text = history.customer_email
      postalView!!.text = history.billing_postal_code
      cardLast4View!!.text = history.card_last_four
      cardExpView!!.text = history.formattedCardExpiry
      tranDateView!!.text = history.formatDateTime(this)
      tranTimeView!!.text = history.formatTime(this)
      // xid!! throws when the History has no xid, and the catch then ends populateViews here.
      tranIdView!!.text = history.xid!!.toString()
      authCodeView!!.text = history.auth_code

      // Picks the brand label and icon from card_name, ignoring case. Any other name, or a null
      // one, gets the default card.
      val cardName = history.card_name
      if ("Discover".equals(cardName, ignoreCase = true)) {
        cardTypeView!!.setText(R.string.card_discover)
        cardImageView!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_card_discover))
      } else if ("Mastercard".equals(cardName, ignoreCase = true)) {
        cardTypeView!!.setText(R.string.card_mastercard)
        cardImageView!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_card_mastercard))
      } else if ("Visa".equals(cardName, ignoreCase = true)) {
        cardTypeView!!.setText(R.string.card_visa)
        cardImageView!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_card_visa))
      } else if ("American Express".equals(cardName, ignoreCase = true)) {
        cardTypeView!!.setText(R.string.card_american_express)
        cardImageView!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_card_amex))
      } else {
        cardTypeView!!.setText(R.string.card_default)
        cardImageView!!.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_card_default))
      }

      // Only chip reads show the chip rows. A null source becomes "null" in the template and so
      // takes the non-chip branch.
      val readMode: String = "${history.transaction_data_source}"
      if ("CHIP".equals(readMode, true)) {
        val pan: String = "${history.pan}"
        // For chip reads, the last-four view shows the masked PAN instead of card_last_four.
        cardLast4View!!.text = mask(pan,getString(R.string.card_last_four))
        val preferredName: String = "${history.application_preferred_name}"

        // The chip layout follows application_preferred_name, not card_name. Any unmatched name,
        // including a null one, uses the Visa layout.
        when {
          "American Express".equals(preferredName, ignoreCase = true) -> showAmexLayout()

          "Discover".equals(preferredName, ignoreCase = true) -> showDiscoverLayout()

          "Mastercard".equals(preferredName, ignoreCase = true) -> showMastercardLayout()

          "CREDITO DE VISA".equals(preferredName, ignoreCase = true) -> showVisaCreditoLayout()
          else -> showVisaLayout()
        }

      } else {
        graphicRowsGone()
      }

      // These lines run after the chip block, so an exception there leaves the amounts and
      // transaction type unset.
      attemptedView!!.text = history.formatTotal(currencyFormatter)
      attemptedView!!.setTextColor(attemptedColor)
      authorizedView!!.text = history.formatAuthorizedAmount(currencyFormatter)
      authorizedView!!.setTextColor(authorizedColor)
      balanceView!!.text = history.formatBalance(currencyFormatter)
      // A null action becomes empty here and is styled as SALE.
      styleTransactionType(history.action.orEmpty())
    }catch (e: Exception) {
      e.printStackTrace()
    }

  }

  /**
   * Without a History, the load starts under lock with loading set first, so onPostExecute cannot
   * check the flag before it is raised. Otherwise the views are filled straight away.
   */
  override fun onStart() {
    super.onStart()

    if (history == null) {
      synchronized(lock) {
        loading = true
        ReceiptLoadTask().execute()
      }
    } else {
      populateViews()
    }

    shareButton!!.setOnClickListener(this)
    refundButton!!.setOnClickListener(this)
    navigator!!.attachDialogListener(supportFragmentManager)
    // Assigned here, before onResume logs with it.
    firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
  }

  /**
   * Clearing loading under lock makes any ReceiptLoadTask still running discard its result. The
   * next onStart starts a fresh load if history is still null.
   */
  override fun onStop() {
    shareButton!!.setOnClickListener(null)
    refundButton!!.setOnClickListener(null)
    navigator!!.detachDialogListener(supportFragmentManager)
    synchronized(lock) {
      loading = false
    }
    super.onStop()
  }

  override fun hideProgressIndicator() {

  }

  /**
   * Each button is gated by the current permissions in BaseiTransactMenuActivity. Without the
   * permission, a snackbar is shown instead of the action.
   */
  override fun onClick(view: View) {
    if (view == shareButton) {
      if (!BaseiTransactMenuActivity.currentPermissions.isResendingReceipts) {
        Snackbar.make(view, R.string.sending_receipts_disabled, Snackbar.LENGTH_SHORT).show()
      } else {
        showEmailReceiptDialog()
      }
    } else if (view === refundButton) {
      if (!BaseiTransactMenuActivity.currentPermissions.isRefundingTransactions) {
        Snackbar.make(view, R.string.void_reversal_disabled, Snackbar.LENGTH_SHORT).show()
      } else {
        startRefund()
      }
    }
  }

  /**
   * Closes the please-wait dialog, if one exists, before showing the message.
   */
  override fun onTransactionError(errorMessage: String) {
    progressDialog?.dismiss()
    showPlainMessage(errorMessage)
  }

  override fun onPostTransactionError(errorMessage: String) {

  }

  override fun onTransactionDone() {

  }

  override fun onTransactionResult(success: Boolean, rowId: Long) {

  }

  override fun onPostTransactionSuccess(success: Boolean, rowId: Long) {

  }

  /**
   * Wraps the EditText in a FrameLayout so FrameLayout.LayoutParams can give it side margins
   * inside the dialog. The field starts with the stored customer email and can be edited before
   * sending.
   */
  private fun showEmailReceiptDialog() {
    val container = FrameLayout(this)
    val emailEditText = EditText(this)
    emailEditText.setSingleLine()

    val params = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )
    params.leftMargin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin_large)
    params.rightMargin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin_large)
    emailEditText.layoutParams = params

    container.addView(emailEditText)

    emailEditText.hint = getString(R.string.email)
    emailEditText.setText(history!!.customer_email)

    val emailDialog = AlertDialog.Builder(this).create()
    emailDialog.setTitle(getString(R.string.alert_email_receipt))
    emailDialog.setMessage(getString(R.string.alert_send_email_disclaimer))
    emailDialog.setView(container)
    emailDialog.setButton(
      DialogInterface.BUTTON_POSITIVE,
      getString(R.string.send),
      object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
          try {
            // The send is handed to ReceiptSendWebService with the transaction xid and whatever
            // email the field holds when the button is tapped.
            val intent = Intent(this@ReceiptActivity, ReceiptSendWebService::class.java)
            intent.putExtra("xid", history!!.xid!!.toString())
            intent.putExtra("email", emailEditText.text.toString())
            startService(intent)

            Toast.makeText(
              this@ReceiptActivity,
              R.string.toast_email_queued_for_delivery,
              Toast.LENGTH_SHORT
            ).show()
            firebaseAnalytics.logEvent("resend_email", Bundle().apply {
              putString("txnId", history?.xid?.toString())
            })
            // finish runs before dialog.dismiss, so the dialog is dismissed while the activity is
            // finishing.
            finish()
          }catch (e: Error) {
            Log.e("ReceiptActivity", "There seems to have been an error", e)
          }

          dialog.dismiss()
        }
      }
    )
    // The neutral button only cancels the dialog, through the shared CancelClickListener.
    emailDialog.setButton(
      DialogInterface.BUTTON_NEUTRAL,
      getString(R.string.cancel),
      CancelClickListener
    )
    emailDialog.show()
  }

  /**
   * The conditions are checked left to right and stop at the first false one, so canRefund's toast
   * appears only after the settings, connection and service checks pass. onConfirmed handles the
   * refund option id.
   */
  private fun startRefund() {
    if (refundable &&
      checkApiSettings(true) &&
      checkWebConnection(true) &&
      checkWebService(true) &&
      canRefund()
    ) {
      showConfirmationDialog(options.getPostRefundOption())
    }
  }

  /**
   * Returns true when history is null. Otherwise it requires a positive xid; a row stored without
   * one reads as 0.
   */
  private fun canRefund(): Boolean {
    val history = history
    if (history != null) {
      // For example, an xid of 0, which buildReceipt stores when the column is null, fails here
      // and shows the internal-error toast.
      if (history.xid != null && history.xid!! > 0) {
        return true
      }
      showToast(R.string.label_cant_refund_internal_error, Toast.LENGTH_LONG)
      return false
    }
    return true
  }

  override fun showProgressIndicator() {

  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        // Respond to the action bar's Up/Home button
        NavUtils.navigateUpFromSameTask(this)
        return true
      }
      else -> {
        return super.onOptionsItemSelected(item)
      }
    }
  }

  /**
   * Builds the transaction XML for the chosen option, refund or post-capture, from the stored xid.
   * Only a refund logs an analytics event. An option id matching neither leaves the builder
   * unchanged.
   */
  override fun onConfirmed(optionId: Int) {
    val xmlBuilder = TransactionXmlBuilder(this)
    when (optionId) {
      options.getPostRefundOption() -> {
        xmlBuilder.setRefundOperation(history!!.xid!!.toString())
        firebaseAnalytics.logEvent("txn_refund", Bundle().apply {
          putString("txnId", history?.xid?.toString())
        })
      }
      options.getPostCaptureOption() -> xmlBuilder.setPostAuthOperation(history!!.xid!!.toString())
    }

    val transactionXml = xmlBuilder.toString()
    // The description joins the refund label and the stored auth code text, which already carries
    // its own label from buildReceipt.
    val bundleHolder = BundleHolder()

    try {
      bundleHolder.putString("CustomerName", history!!.customerName)
      val description =
        getString(R.string.label_refund_for) + " " + history!!.auth_code
      bundleHolder.putString("Description", description)
      bundleHolder.putString("CustomerEmail", history!!.customer_email)
      bundleHolder.putString("PostalCode", history!!.billing_postal_code)
      bundleHolder.putString("CardName", history!!.card_name)
      bundleHolder.putString("CardLast4", history!!.card_last_four)
      bundleHolder.putString("ExpDate", history!!.formattedCardExpiry)
      // AuthAmount and Total both get the authorized amount, for example 25.0 for each. When that
      // amount is null, no transaction starts and no dialog appears.
      val authAmount = history!!.authorized_amount
      if (authAmount != null) {
        bundleHolder.putDouble("AuthAmount", authAmount)
        bundleHolder.putDouble("Total", authAmount)

        startTransaction(transactionXml, bundleHolder.bundle)
        // Not cancelable, so it stays open until onTransactionError or dismissWaitDialog dismisses
        // it.
        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage(getString(R.string.label_please_wait))
        progressDialog.setCancelable(false)
        progressDialog.show()
        this.progressDialog = progressDialog
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  override fun getTransactionPriority(): Int {
    return 7
  }

  /**
   * Closes the please-wait dialog, shows the success toast and goes up to the parent screen.
   */
  override fun dismissWaitDialog() {
    progressDialog?.dismiss()
    Toast.makeText(this, "Refund submitted successfully", Toast.LENGTH_SHORT).show()
    NavUtils.navigateUpFromSameTask(this)
  }

  override fun onResume() {
    super.onResume()
    // Logged on every resume. firebaseAnalytics is set in onStart, which runs before this.
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, Bundle().apply {
      putString(FirebaseAnalytics.Param.ITEM_ID, "View Receipt")
      putString(FirebaseAnalytics.Param.VALUE, "success")
    })
  }

  /**
   * Loads the receipt row off the main thread. As an inner class it reads selectionArgs and the
   * colour lists, and writes its colour choices back through the activity's setters.
   */
  private inner class ReceiptLoadTask : AsyncTask<Void, Void, History?>() {
    /**
     * Always returns a History, even when reading fails partway. In that case, the fields after
     * the failing read stay unset.
     */
    private fun buildReceipt(
      cursor: Cursor,
      resources: Resources
    ): History? {
      val history = History()

      try {

        val columns = TransactionDatabase.columns

        // A null xid is read as "0", which canRefund refuses. A non-numeric value
        // throws NumberFormatException, which the catch below absorbs, leaving every later field
        // unset.
        history.xid = (columns.readString(cursor, columns.xid) ?: "0").toLong()
        history.customer_email = columns.readString(cursor, columns.customerEmailColumn)
        history.customerName = columns.readString(cursor, columns.customerNameColumn)

        val testMode = columns.readString(cursor, columns.testModeColumn)
        history.isTestMode = BooleanFlags.parseFlag(testMode)

        // The list is attached to history before it is filled, so the items added below show
        // through history.line_items.
        val lineItems = mutableListOf<HistoryLineItem>()
        history.line_items = lineItems

        val total = columns.readDouble(cursor, columns.total)
        val authAmount = columns.readDouble(cursor, columns.authAmountColumn)
        val amount = columns.readDouble(cursor, columns.itemAmountColumn)

        val doubleTotal: Double = total ?: 0.0
        val doubleAuthAmount: Double = authAmount ?: 0.0
        val doubleAmount: Double = amount ?: 0.0
        // Other costs are what the total holds beyond the item amount: total 12.50 with item
        // amount 10.00 gives 2.50. Missing values count as 0.0.
        val otherCosts = doubleTotal - doubleAmount

        history.total = total
        history.authorized_amount = authAmount

        val description = columns.readString(cursor, columns.descriptionColumn)
        // hasText needs a non-null string with a non-whitespace character. This item is added
        // first, so it becomes index 0, which populateViews shows in the description row. If it is
        // skipped, the item-name item takes index 0.
        if (org.springframework.util.StringUtils.hasText(description) || otherCosts > 0) {
          val item = HistoryLineItem()
          item.description = description
          item.total = otherCosts
          lineItems.add(item)
        }

        val itemName = columns.readString(cursor, columns.itemNameColumn)
        // Same rule for the item name with its amount. When both items are added, this one is
        // index 1 and shows in the second item row.
        if (org.springframework.util.StringUtils.hasText(itemName) || doubleAmount > 0) {
          val item = HistoryLineItem()
          item.description = itemName
          item.total = doubleAmount
          lineItems.add(item)
        }

        history.billing_postal_code = columns.readString(cursor, columns.postalCodeColumn)

        history.card_name = columns.readString(cursor, columns.cardNameColumn)
        history.card_last_four = columns.readString(cursor, columns.cardLast4Column)
        history.formattedCardExpiry = columns.readString(cursor, columns.cardExpDateColumn)

        val dateFormat = DateFormat.getDateInstance(DateFormat.LONG)
        // parseTransTime is called once per format. A null result or null first element throws,
        // and the catch leaves the remaining fields unset.
        history.setFormattedDate(columns.parseTransTime(cursor, dateFormat)!![0]!!)

        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        history.setFormattedTime(columns.parseTransTime(cursor, timeFormat)!![0]!!)

        val type = columns.readString(cursor, columns.transType)

        // Compares doubles exactly. Total 20.0 with authorized 20.0 gives green, and authorized
        // 15.0 gives the error colour. Two missing values both read as 0.0 and also give green.
        var authorizedAmountColor = if (doubleTotal == doubleAuthAmount) {
          ColorStateList.valueOf(
            ContextCompat.getColor(applicationContext, R.color.reader_green))
        } else {
          errorColors
        }
        var secondaryColor = primaryTextColors

        // A type matching none of the three leaves action null and the attempted colour unchanged.
        // populateViews then shows it as a sale.
        if (type == columns.creditType) {
          history.action = "credit"
          authorizedAmountColor = errorColors
          secondaryColor = errorColors
          setAttemptedColor(errorColors!!.defaultColor)
        } else if (type == columns.voidType) {
          history.action = "void"
          authorizedAmountColor = errorColors
          secondaryColor = errorColors
          setAttemptedColor(errorColors!!.defaultColor)
        } else if (type == columns.chargeType) {
          history.action = "sale"
          setAttemptedColor(
            ContextCompat.getColor(applicationContext, R.color.reader_green)
          )
        }

        // Stores plain colour ints on the activity, which populateViews applies after
        // onPostExecute.
        setAuthorizedColor(authorizedAmountColor!!.defaultColor)
        setSecondaryColor(secondaryColor!!.defaultColor)

        val succeeded = columns.readString(cursor, columns.succeededColumn)
        // status is "ok" only when the succeeded flag parses as true; otherwise it is "error".
        if (BooleanFlags.parseFlag(succeeded)) {
          history.status = "ok"
        } else {
          history.status = "error"
        }

        val rawAuthCode = columns.readString(cursor, columns.authCodeColumn)
        val authCode: String
        if (org.springframework.util.StringUtils.hasText(rawAuthCode)) {
          // The stored text is the auth-code label followed by the code. A blank column gives the
          // no-auth-code label instead.
          authCode = resources.getString(R.string.label_auth_code) + rawAuthCode!!
        } else {
          authCode = resources.getString(R.string.label_no_auth_code)
        }

        history.auth_code = authCode

        history.balance = columns.readDouble(cursor, columns.balanceColumn)

        // The chip fields are copied as they are; the layout methods in populateViews decide which
        // of them to show.
        history.aid = columns.readString(cursor, columns.aidColumn)
        history.application_label = columns.readString(cursor, columns.applicationLabelColumn)
        history.application_preferred_name = columns.readString(cursor, columns.applicationPreferredNameColumn)
        history.pan = columns.readString(cursor,columns.panColumn)
        history.issuer_application_data = columns.readString(cursor,columns.issuerApplicationDataColumn)
        history.card_holder_verification_result = columns.readString(cursor, columns.cardHolderVerificationResultColumn)
        history.cryptogram_type = columns.readString(cursor, columns.cryptogramTypeColumn)
        history.transaction_data_source = columns.readString(cursor,columns.transactionDataSource)
        history.transaction_verification_result = columns.readString(cursor,columns.transactionVerificationResult)
        history.unpredictable_number = columns.readString(cursor, columns.unpredictableNumber)

      }catch (e: Exception) {
        e.printStackTrace()
      }
      return history
    }

    /**
     * Queries the row whose id matches selectionArgs, using the companion projection, and reads
     * only the first row. It returns null when no row matches, so onPostExecute leaves the screen
     * unchanged.
     */
    override fun doInBackground(vararg voids: Void?): History? {
      val db = TransactionDatabase(this@ReceiptActivity).readableDatabase

      var cursor: Cursor? = null
      try {
        cursor = db.query(
          TransactionDatabase.columns.tableName, // String table,
          projection, // String[] columns,
          TransactionDatabase.columns.idColumn + " = ?", // String selection,
          selectionArgs, // String[] selectionArgs,
          null, // String groupBy,
          null, // String having,
          null
        ) // String orderBy

        if (cursor!!.moveToFirst()) {
          return buildReceipt(cursor, resources)
        } else {
          return null
        }
      } finally {
        // Closing in finally releases the cursor and the database on every path, including the
        // null return.
        cursor?.close()
        db.close()
      }
    }

    /**
     * Runs on the main thread. The result is applied only if a row was found and the activity has
     * not stopped since the load began.
     */
    override fun onPostExecute(history: History?) {

      super.onPostExecute(history)

      synchronized(lock) {

        if (loading && history != null) {

          // Stored before populating because populateViews reads the field, and later onStart
          // calls then reuse it instead of querying again.
          this@ReceiptActivity.history = history

          this@ReceiptActivity.populateViews()
        }
      }
    }
  }

  companion object {

    // Each '*' takes the next account digit; 'x' is kept as is but also skips a digit.
    fun mask(accountNumber: String, mask: String): String {
      // Any other symbol is copied without moving through the account number. For example, mask
      // "xx-**" on "1234" gives "xx-34". The account number needs at least as many characters as
      // the mask has '*' and 'x' marks, or indexing throws StringIndexOutOfBoundsException.
      val result = StringBuilder()
      run loop@{
        var i = 0
        for (pos in mask.indices) {
          val symbol = mask[pos]
          when {
            ('*' == symbol) -> {
              result.append(accountNumber[i])
              i++
            }
            ('x' == symbol) -> {
              result.append(symbol)
              i++
            }
            else -> result.append(symbol)
          }
        }
      }
      return result.toString()
    }

    /**
     * US locale, so 12.5 formats as $12.50 whatever the device locale is.
     */
    private val currencyFormatter = NumberFormat.getCurrencyInstance(Locale.US)

    /**
     * Columns fetched by doInBackground; buildReceipt reads each value by the same column names
     * through TransactionDatabase.columns.
     */
    private val projection = arrayOf(
      TransactionDatabase.columns.xid,
      TransactionDatabase.columns.authCodeColumn,
      TransactionDatabase.columns.transType,
      TransactionDatabase.columns.transTimeColumn,
      TransactionDatabase.columns.testModeColumn,
      TransactionDatabase.columns.total,
      TransactionDatabase.columns.authAmountColumn,
      TransactionDatabase.columns.balanceColumn,
      TransactionDatabase.columns.cardNameColumn,
      TransactionDatabase.columns.descriptionColumn,
      TransactionDatabase.columns.customerEmailColumn,
      TransactionDatabase.columns.itemNameColumn,
      TransactionDatabase.columns.itemAmountColumn,
      TransactionDatabase.columns.customerNameColumn,
      TransactionDatabase.columns.postalCodeColumn,
      TransactionDatabase.columns.cardLast4Column,
      TransactionDatabase.columns.cardExpDateColumn,
      TransactionDatabase.columns.aidColumn,
      TransactionDatabase.columns.applicationLabelColumn,
      TransactionDatabase.columns.applicationPreferredNameColumn,
      TransactionDatabase.columns.cardHolderVerificationResultColumn,
      TransactionDatabase.columns.cryptogramTypeColumn,
      TransactionDatabase.columns.issuerApplicationDataColumn,
      TransactionDatabase.columns.panColumn,
      TransactionDatabase.columns.pinStatementColumn,
      TransactionDatabase.columns.transactionDataSource,
      TransactionDatabase.columns.transactionVerificationResult,
      TransactionDatabase.columns.unpredictableNumber
    )
  }
}
