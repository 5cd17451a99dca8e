/*
 * Assembles a signed gateway request for one card transaction from XML fragments that the caller
 * supplies through setter methods. Each setter builds its fragment, with XmlBuilder or a string
 * template, and stores it in a private field. toString() reads those fields, picks one transaction
 * element by the operation flags, signs that element and wraps it with credentials in a
 * GatewayInterface root. All setters must be called before toString(). Several setters write the
 * same field, so the last call wins: the operation setters, setTotalDescription and setOrderItems
 * all write referenceXml, and every card and EMV setter writes cardAccountXml.
 */
package com.nornevo.android.data

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.nornevo.android.crypto.CipherHelper
import com.nornevo.android.crypto.XmlBuilder
import com.nornevo.android.model.PaymentReviewResults

@Suppress("DEPRECATION")
class TransactionXmlBuilder(private val context: Context) {
    companion object {
        // Empty or missing descriptions fall back to "AUTHORIZATION"
        private fun defaultDescription(description: String?): String =
            if (description.isNullOrEmpty()) "AUTHORIZATION" else description
    }
    /**
     * Read once in init from the default shared preferences, with "" as the default when unset.
     * setCustomerData uses them only to decide whether to emit the Preauth element.
     */
    private val processingNetwork: String?
    private val industryType: String?
    
    private var customerXml: String? = null
    /**
     * Shared slot written by the five operation setters, setTotalDescription and setOrderItems.
     * toString() needs it non-empty in every branch, so a later call silently replaces the
     * reference an earlier one set.
     */
    private var referenceXml: String? = null
    /**
     * Set by setReasonCode. It is emitted only in the two VoidTransaction branches of toString().
     */
    private var reasonCodeXml: String? = null
    /**
     * Holds whichever account fragment was built last: keyed card, fallback card, track data, EMV
     * data or reversal EMV tags. toString() emits it only for the void-with-card and plain
     * authorization requests.
     */
    private var cardAccountXml: String? = null
    private var applicationDataXml: String? = null
    private var signatureXml: String? = null
    /**
     * toString() tests these flags in a fixed order: refund, post-auth, void, void with card, then
     * add signature. If none is set, it builds an AuthTransaction. If more than one is set, the
     * first in that order decides the element.
     */
    private var isRefund = false
    private var isPostAuth = false
    private var preauthFlag = false
    private var isVoid = false
    private var isVoidWithCard = false
    private var isAddSignature = false
    
    init {
        val settings = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        processingNetwork = settings.getString("cc_processing_network", "")
        industryType = settings.getString("cc_industry_type", "")
    }
    
    /**
     * Writes an AccountInfo/EMVInfo/Tags fragment with one Tag element per map entry. The key
     * becomes the identifier attribute and the value becomes the text. Tag order follows the map's
     * iteration order. The result replaces any card data already in cardAccountXml.
     */
    fun setReversalEmvTags(reversalEmvTags: Map<String, String>) {
        val xmlBuilder = XmlBuilder()
        xmlBuilder.startTag("AccountInfo")
        xmlBuilder.startTag("EMVInfo")
        xmlBuilder.startTag("Tags")
        
        for ((key, value) in reversalEmvTags) {
            xmlBuilder.startTag("Tag")
            xmlBuilder.addAttribute("identifier", key)
            xmlBuilder.addText(value)
            xmlBuilder.endTag("Tag")
        }
        
        xmlBuilder.endTag("Tags")
        xmlBuilder.endTag("EMVInfo")
        xmlBuilder.endTag("AccountInfo")
        
        this.cardAccountXml = xmlBuilder.toString()
        xmlBuilder.close()
    }
    
    private fun hasLocationPermission(): Boolean {
        // checkCallingOrSelfPermission also grants when the calling process holds the permission.
        // getLocation checks again with ContextCompat before it reads a location.
        val permissionCheck = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        return permissionCheck == android.content.pm.PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * The five operation setters differ only in the flag they raise. Each wraps the id unchanged
     * in an OperationXID element and overwrites referenceXml.
     */
    fun setRefundOperation(operationXid: String) {
        isRefund = true
        referenceXml = "<OperationXID>$operationXid</OperationXID>"
    }
    
    fun setPostAuthOperation(operationXid: String) {
        isPostAuth = true
        referenceXml = "<OperationXID>$operationXid</OperationXID>"
    }
    
    fun setVoidOperation(operationXid: String) {
        isVoid = true
        referenceXml = "<OperationXID>$operationXid</OperationXID>"
    }
    
    fun setVoidCardOperation(operationXid: String) {
        isVoidWithCard = true
        referenceXml = "<OperationXID>$operationXid</OperationXID>"
    }
    
    fun setSignatureOperation(operationXid: String) {
        isAddSignature = true
        referenceXml = "<OperationXID>$operationXid</OperationXID>"
    }
    
    fun setPreauthFlag(isPreauth: Boolean) {
        this.preauthFlag = isPreauth
    }
    
    fun setReasonCode(reasonCode: String) {
        reasonCodeXml = "<ReasonCode>$reasonCode</ReasonCode>"
    }
    
    /**
     * The caller passes bare base64 PNG data, and the data-URI prefix is added here. The fragment
     * is emitted only in the AddSignature branch of toString().
     */
    fun setSignatureImage(signatureData: String) {
        signatureXml = "<ImageData>data:image/png;base64,$signatureData</ImageData>"
    }
    
    fun setCustomerData(
        custId: String?, firstName: String?, lastName: String?,
        address1: String?, address2: String?, city: String?,
        state: String?, zipCode: String?, country: String?,
        phone: String?, email: String, includePreauth: Boolean
    ) {
        val xmlBuilder = XmlBuilder()
        
        // Add preauth tag unless the processor is vantiv with retail industry
        if (processingNetwork != "vantiv" || industryType != "retail") {
            if (includePreauth) {
                xmlBuilder.startTag("Preauth")
                xmlBuilder.endTag("Preauth")
            }
        }
        
        xmlBuilder.startTag("CustomerData")
        xmlBuilder.addElement("Email", email)
        
        // CustId and Address2 are omitted when null or empty. Every other billing field is always
        // written, with "" standing in for a null or empty value.
        if (!custId.isNullOrEmpty()) {
            xmlBuilder.addElement("CustId", custId)
        }
        
        xmlBuilder.startTag("BillingAddress")
        
        xmlBuilder.addElement("Address1", if (!address1.isNullOrEmpty()) address1 else "")
        
        if (!address2.isNullOrEmpty()) {
            xmlBuilder.addElement("Address2", address2)
        }
        
        xmlBuilder.addElement("FirstName", if (!firstName.isNullOrEmpty()) firstName else "")
        xmlBuilder.addElement("LastName", if (!lastName.isNullOrEmpty()) lastName else "")
        xmlBuilder.addElement("City", if (!city.isNullOrEmpty()) city else "")
        xmlBuilder.addElement("State", if (!state.isNullOrEmpty()) state else "")
        xmlBuilder.addElement("Zip", if (!zipCode.isNullOrEmpty()) zipCode else "")
        xmlBuilder.addElement("Country", if (!country.isNullOrEmpty()) country else "")
        xmlBuilder.addElement("Phone", if (!phone.isNullOrEmpty()) phone else "")
        
        xmlBuilder.endTag("BillingAddress")
        xmlBuilder.endTag("CustomerData")
        
        customerXml = xmlBuilder.toString()
        xmlBuilder.close()
    }
    
    fun setApplicationData(
        name: String, appVersion: String, buildNumber: String,
        platformName: String, platformVersion: String,
        terminalNumber: String, deviceId: String,
        deviceSerialNumber: String
    ) {
        val xmlBuilder = XmlBuilder()
        
        // The coordinates stay "0" when permission is missing or no last-known location exists.
        var latitude = "0"
        var longitude = "0"
        
        // Without permission, this call casts the context to Activity and asks the user for the
        // permission with request code 1. This request still goes out with zero coordinates,
        // because the permission result arrives asynchronously.
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(
                context as Activity, 
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 
                1
            )
        } else {
            val location = getLocation()
            if (location != null) {
                latitude = location.latitude.toString()
                longitude = location.longitude.toString()
            }
        }
        
        xmlBuilder.startTag("ApplicationData")
        xmlBuilder.addElement("Name", name)
        xmlBuilder.addElement("Version", appVersion)
        xmlBuilder.addElement("BuildNumber", buildNumber)
        xmlBuilder.addElement("PlatformName", platformName)
        xmlBuilder.addElement("PlatformVersion", platformVersion)
        xmlBuilder.addElement("TerminalNumber", terminalNumber)
        // The two values are joined without a separator. For example, manufacturer "Acme" and
        // model "X1" give "AcmeX1".
        xmlBuilder.addElement("ModelName", Build.MANUFACTURER + Build.MODEL)
        xmlBuilder.addElement("DeviceIdentifier", deviceId)
        xmlBuilder.addElement("DeviceSerialNumber", deviceSerialNumber)
        xmlBuilder.addElement("Latitude", latitude)
        xmlBuilder.addElement("Longitude", longitude)
        xmlBuilder.endTag("ApplicationData")
        
        applicationDataXml = xmlBuilder.toString()
        xmlBuilder.close()
    }
    
    /**
     * Same as setCardAccount, but a FallbackFlag element carrying fallBackValue comes before
     * CardAccount inside AccountInfo.
     */
    fun setFallbackCardAccount(
        accountNumber: String, expMonth: String, expYear: String,
        cvv: String?, fallBackValue: String
    ) {
        val xmlBuilder = XmlBuilder()
        xmlBuilder.startTag("AccountInfo")
        
        xmlBuilder.startTag("FallbackFlag")
        xmlBuilder.addText(fallBackValue)
        xmlBuilder.endTag("FallbackFlag")
        
        xmlBuilder.startTag("CardAccount")
        xmlBuilder.addElement("AccountNumber", accountNumber)
        xmlBuilder.addElement("ExpirationMonth", expMonth)
        xmlBuilder.addElement("ExpirationYear", expYear)
        
        // CVVNumber is written only when a non-empty CVV is given. A null or "" CVV leaves the
        // element out entirely.
        if (!cvv.isNullOrEmpty()) {
            xmlBuilder.addElement("CVVNumber", cvv)
        }
        
        xmlBuilder.endTag("CardAccount")
        xmlBuilder.endTag("AccountInfo")
        
        cardAccountXml = xmlBuilder.toString()
        xmlBuilder.close()
    }
    
    fun setCardAccount(
        accountNumber: String, expMonth: String, expYear: String, cvv: String?
    ) {
        val xmlBuilder = XmlBuilder()
        xmlBuilder.startTag("AccountInfo")
        xmlBuilder.startTag("CardAccount")
        
        xmlBuilder.addElement("AccountNumber", accountNumber)
        xmlBuilder.addElement("ExpirationMonth", expMonth)
        xmlBuilder.addElement("ExpirationYear", expYear)
        
        if (!cvv.isNullOrEmpty()) {
            xmlBuilder.addElement("CVVNumber", cvv)
        }
        
        xmlBuilder.endTag("CardAccount")
        xmlBuilder.endTag("AccountInfo")
        
        cardAccountXml = xmlBuilder.toString()
        xmlBuilder.close()
    }
    
    fun setFallbackTrackData(cardTrackInfo: String, fallBackValue: String) {
        val xmlBuilder = XmlBuilder()
        xmlBuilder.startTag("AccountInfo")
        
        xmlBuilder.startTag("FallbackFlag")
        xmlBuilder.addText(fallBackValue)
        xmlBuilder.endTag("FallbackFlag")
        
        xmlBuilder.startTag("CardAccount")
        xmlBuilder.addElement("TrackData", cardTrackInfo)
        xmlBuilder.endTag("CardAccount")
        xmlBuilder.endTag("AccountInfo")
        
        cardAccountXml = xmlBuilder.toString()
        xmlBuilder.close()
    }
    
    fun setTotalDescription(total: String, description: String) {
        // Only this description is HTML-encoded. An empty description becomes "AUTHORIZATION"
        // before encoding, so "Tea & Cake" becomes "Tea &amp; Cake". The total is inserted as
        // given.
        referenceXml = "<Total>$total</Total><Description>${TextUtils.htmlEncode(defaultDescription(description))}</Description>"
    }
    
    fun setOrderItems(
        amount1: String, amount1Description: String,
        amount2: String?, amount2Description: String?,
        paymentReview: PaymentReviewResults?
    ) {
        val xmlBuilder = XmlBuilder()
        xmlBuilder.startTag("OrderItems")
        
        // With a review, items, tip and tax must be non-null, or the !! assertions throw. Each
        // item's value must also be non-null. A "$" is stripped from costs, so "$4.50" becomes
        // "4.50". Tip and tax each add an Item only when their value is non-null.
        if (paymentReview != null) {
            // Add regular items
            for (item in paymentReview.items!!) {
                xmlBuilder.startTag("Item")
                xmlBuilder.addElement("Description", defaultDescription(item.description))
                xmlBuilder.addElement("Cost", item.value!!.replace("$", ""))
                xmlBuilder.addElement("Qty", item.quantity.toString())
                xmlBuilder.endTag("Item")
            }
            
            // Add tip if present
            val tip = paymentReview.tip
            if (tip!!.value != null) {
                xmlBuilder.startTag("Item")
                xmlBuilder.addElement("Description", defaultDescription(paymentReview.tip!!.description))
                xmlBuilder.addElement("Cost", paymentReview.tip!!.value!!.replace("$", ""))
                xmlBuilder.addElement("Qty", paymentReview.tip!!.quantity.toString())
                xmlBuilder.endTag("Item")
            }
            
            // Add tax if present
            val tax = paymentReview.tax
            if (tax!!.value != null) {
                xmlBuilder.startTag("Item")
                xmlBuilder.addElement("Description", defaultDescription(paymentReview.tax!!.description))
                xmlBuilder.addElement("Cost", paymentReview.tax!!.value!!.replace("$", ""))
                xmlBuilder.addElement("Qty", paymentReview.tax!!.quantity.toString())
                xmlBuilder.endTag("Item")
            }
        } else {
            // Add main item
            xmlBuilder.startTag("Item")
            xmlBuilder.addElement("Description", defaultDescription(amount1Description))
            xmlBuilder.addElement("Cost", amount1)
            xmlBuilder.addElement("Qty", "1")
            xmlBuilder.endTag("Item")
            
            // Add second item if both amount and description are given
            if (amount2Description != null && amount2 != null) {
                xmlBuilder.startTag("Item")
                xmlBuilder.addElement("Description", amount2Description)
                xmlBuilder.addElement("Cost", amount2)
                xmlBuilder.addElement("Qty", "1")
                xmlBuilder.endTag("Item")
            }
        }
        
        xmlBuilder.endTag("OrderItems")
        // The order items replace whatever referenceXml held, including a Total/Description pair
        // from setTotalDescription.
        referenceXml = xmlBuilder.toString()
        xmlBuilder.close()
    }
    
    /**
     * The element order here is CardAccount (track data), then FallbackFlag, then EMVInfo. The
     * fallback setters instead put FallbackFlag before CardAccount.
     */
    fun setEmvCardData(
        sppEmvTags: Map<String, String>,
        fallBackValue: String,
        emvTrack2Data: String
    ) {
        val xmlBuilder = XmlBuilder()
        xmlBuilder.startTag("AccountInfo")
        xmlBuilder.startTag("CardAccount")
        xmlBuilder.addElement("TrackData", emvTrack2Data)
        xmlBuilder.endTag("CardAccount")
        
        xmlBuilder.startTag("FallbackFlag")
        xmlBuilder.addText(fallBackValue)
        xmlBuilder.endTag("FallbackFlag")
        
        xmlBuilder.startTag("EMVInfo")
        xmlBuilder.startTag("Tags")
        
        for ((key, value) in sppEmvTags) {
            xmlBuilder.startTag("Tag")
            xmlBuilder.addAttribute("identifier", key)
            xmlBuilder.addText(value)
            xmlBuilder.endTag("Tag")
        }
        
        xmlBuilder.endTag("Tags")
        xmlBuilder.endTag("EMVInfo")
        xmlBuilder.endTag("AccountInfo")
        
        cardAccountXml = xmlBuilder.toString()
        xmlBuilder.close()
    }
    
    fun setCardTrackData(cardTrackInfo: String) {
        val xmlBuilder = XmlBuilder()
        xmlBuilder.startTag("AccountInfo")
        xmlBuilder.startTag("CardAccount")
        xmlBuilder.addElement("TrackData", cardTrackInfo)
        xmlBuilder.endTag("CardAccount")
        xmlBuilder.endTag("AccountInfo")
        
        cardAccountXml = xmlBuilder.toString()
        xmlBuilder.close()
    }
    
    private fun buildTransactionControlXml(): String {
        val xmlBuilder = XmlBuilder()
        xmlBuilder.startTag("TransactionControl")
        xmlBuilder.addElement("TransactionSource", "MOBILE")
        xmlBuilder.endTag("TransactionControl")
        
        val result = xmlBuilder.toString()
        xmlBuilder.close()
        return result
    }
    
    /**
     * An empty signature yields "". toString() treats an empty credentials fragment as failure and
     * returns "" for the whole request.
     */
    private fun buildApiCredentialsXml(payloadSignature: String?): String {
        if (payloadSignature.isNullOrEmpty()) {
            return ""
        }
        
        val xmlBuilder = XmlBuilder()
        xmlBuilder.startTag("APICredentials")
        
        // The username comes from encrypted settings through CipherHelper, and the signature sits
        // beside it in APICredentials.
        xmlBuilder.addElement("Username", CipherHelper.readEncryptedSetting(context, "pref_username"))
        xmlBuilder.addElement("PayloadSignature", payloadSignature)
        
        xmlBuilder.endTag("APICredentials")
        
        val result = xmlBuilder.toString()
        xmlBuilder.close()
        
        return result
    }
    
    // Signs the payload with the stored API key and wipes the key afterwards
    private fun signPayload(payload: String?): String {
        if (payload.isNullOrEmpty()) {
            return ""
        }
        // Passing the key through try/finally zero-fills the key bytes even when hashing throws.
        val secret = CipherHelper.readEncryptedBytes(context, "pref_api_key", true)
        return try {
            CipherHelper.hmacBase64(payload, secret!!)
        } finally {
            secret!!.fill(0)
        }
    }
    
    // Get Location
    private fun getLocation(): Location? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Passing false to getBestProvider lets it return a disabled provider too. The method then
        // returns that provider's last known location, which may be null, and never requests a
        // fresh fix.
        val bestProvider = locationManager.getBestProvider(Criteria(), false)
        
        return if (bestProvider != null && bestProvider != "" && 
                   ContextCompat.checkSelfPermission(context, 
                                  android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            locationManager.getLastKnownLocation(bestProvider)
        } else {
            null
        }
    }
    
    override fun toString(): String {
        // Build transaction control
        val transactionControlXml = buildTransactionControlXml()
        // The control fragment is built fresh on every call. It always holds TransactionSource
        // MOBILE.
        if (transactionControlXml.isEmpty()) return ""
        
        val transactionXml: String
        
        // Every branch requires referenceXml. The authorization branch also requires customer and
        // card fragments. A missing required fragment makes the whole result "" rather than a
        // partial request.
        if (isRefund) {
            if (referenceXml.isNullOrEmpty()) return ""
            transactionXml = "<TranRefundTransaction>" + referenceXml +
                                             "$transactionControlXml$applicationDataXml" +
                                              "</TranRefundTransaction>"
        } else if (isPostAuth) {
            if (referenceXml.isNullOrEmpty()) return ""
            transactionXml = "<PostAuthTransaction>" + referenceXml +
                                             "$transactionControlXml" +
                                             "$applicationDataXml</PostAuthTransaction>"
        } else if (isVoid) {
            if (referenceXml.isNullOrEmpty()) return ""
            transactionXml = "<VoidTransaction>" + referenceXml +
                                             "$reasonCodeXml$transactionControlXml" +
                                              "$applicationDataXml</VoidTransaction>"
        } else if (isVoidWithCard) {
            if (referenceXml.isNullOrEmpty()) return ""
            transactionXml = "<VoidTransaction>" + referenceXml +
                                             "$reasonCodeXml$cardAccountXml$transactionControlXml" +
                                              "$applicationDataXml</VoidTransaction>"
        } else if (isAddSignature) {
            if (referenceXml.isNullOrEmpty()) return ""
            transactionXml = "<AddSignature>" + referenceXml +
                                             "$signatureXml$transactionControlXml" +
                                              "$applicationDataXml</AddSignature>"
        } else {
            if (customerXml.isNullOrEmpty()) return ""
            if (referenceXml.isNullOrEmpty()) return ""
            if (cardAccountXml.isNullOrEmpty()) return ""
            
            transactionXml = "<AuthTransaction>$customerXml$referenceXml$cardAccountXml" +
                                             "$transactionControlXml$applicationDataXml</AuthTransaction>"
        }
        
        // Create authentication data
        val payloadSignature = signPayload(transactionXml)
        val apiCredentialsXml = buildApiCredentialsXml(payloadSignature)
        
        if (transactionXml.isEmpty() || apiCredentialsXml.isEmpty()) {
            return ""
        }
        
        // Build final XML
        val headerXml = XmlBuilder(true)
        val header = headerXml.toString()
        headerXml.close()
        
        return "$header<GatewayInterface>$apiCredentialsXml${transactionXml}</GatewayInterface>"
    }
}
