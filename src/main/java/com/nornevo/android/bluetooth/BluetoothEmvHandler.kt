/*
 * Runs a card payment on a Bluetooth reader and reports each stage to a PaymentCallback.
 * connectBluetooth links the reader, startTransaction begins a trade for the stored amount, and
 * the reader reports back through PosListener; the listener answers the reader's requests for
 * time, amount and online result, and passes other states on to the callback. When a chip read
 * fails, scheduleRetry starts the check again twice and then limits the reader to swipe-only. An
 * online request becomes a tag map that is saved as receipt data and submitted, and any issuer
 * script is sent back to the reader. A receiver shared through the companion object keeps the
 * reader's ACL link state in step with Bluetooth broadcasts.
 */
package com.nornevo.android.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import com.payneteasy.tlv.BerTlvParser
import com.payneteasy.tlv.BerTlvs
import com.payneteasy.tlv.HexUtil
import com.dspread.xpos.QPOSService
import com.nornevo.android.R
import com.nornevo.android.application.ApiSettings
import com.nornevo.android.crypto.Logger
import com.nornevo.android.crypto.PaymentCallback
import com.nornevo.android.crypto.PaymentUtils
import com.nornevo.android.model.SimcentMSRCard
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Hashtable
import java.util.Locale

/**
 * Bridges the card reader to PaymentCallback. It must be constructed on a thread that has a
 * Looper, because the listener's Handler is bound to the constructing thread's looper. Retry state
 * lives in retryCount, retryActive and swipeOnly, and is shared by scheduleRetry,
 * onDoTradeResult and onRequestWaitingUser.
 */
class BluetoothEmvHandler(
    private val callback: PaymentCallback,
    private val context: Context
) {

    /**
     * Null before initDevice succeeds and after release. Every public method except
     * startTransaction and release dereferences it with !!, so none of them may be called after
     * release.
     */
    private var posDevice: QPOSService? = null
    /**
     * Set only by startTransaction and passed unchanged to every setAmount call. It is null until
     * the first transaction starts.
     */
    private var amount: String? = null
    /**
     * Counts failed chip reads within one wait for a card. It returns to 0 when a swipe delivers
     * data, on CMD_TIMEOUT, and on an onRequestWaitingUser call that neither retry flag
     * intercepts.
     */
    private var retryCount = 0
    private var retryActive = false
    /**
     * Armed by connectBluetooth and cleared by the first onRequestNoQposDetected.
     */
    private var connecting = false
    /**
     * The receiver acts only on ACL broadcasts whose device address equals this value.
     */
    private var readerAddress: String? = null
    private var swipeOnly = false

    private val listener = PosListener()
    private val currency = "840" // ISO 4217 numeric code for USD
    private val transactionType = QPOSService.TransactionType.GOODS
    /**
     * One instance is overwritten on each swipe, so every onCardSwiped call receives the same
     * object.
     */
    private val swipeCard = SimcentMSRCard()

    private enum class ConnectionType {
        BLUETOOTH, AUDIO, UART, USB, OTG, BLUETOOTH_BLE
    }

    private var connectionType: ConnectionType = ConnectionType.BLUETOOTH

    init {
        // The reader service is created for Bluetooth here, so constructing the handler also
        // registers the ACL receiver.
        initDevice(QPOSService.CommunicationMode.BLUETOOTH)
    }

    private fun initDevice(communicationMode: QPOSService.CommunicationMode) {
        try {
            posDevice = QPOSService.getInstance(communicationMode)
            posDevice!!.setContext(context.applicationContext)
            // The Handler takes the calling thread's looper, so listener callbacks run on the
            // constructing thread. If that thread has no looper, the !! throws and the catch below
            // swallows the error, which leaves posDevice set but no listener or receivers
            // attached.
            posDevice!!.initListener(Handler(Looper.myLooper()!!), listener)

            registerReceivers()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun registerReceivers() {
        val aclConnected = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED)
        val aclDisconnected = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)

        // aclReceiver lives in the companion object, so a receiver left by an earlier instance is
        // unregistered before a new one replaces it. The new receiver reads this instance's
        // readerAddress and posDevice.
        aclReceiver?.let { context.unregisterReceiver(it) }

        aclReceiver = createReceiver()
        // One receiver is registered under two filters, so it gets both the connect and the
        // disconnect actions.
        context.registerReceiver(aclReceiver, aclConnected)
        context.registerReceiver(aclReceiver, aclDisconnected)
    }

    /**
     * The body runs only while posDevice is non-null, so a second call does nothing. close runs
     * before the reference is dropped because close needs posDevice.
     */
    fun release() {
        posDevice?.let {
            close()
            context.unregisterReceiver(aclReceiver)
            aclReceiver = null
            posDevice = null
        }
    }

    fun setDeviceTimeout(timeout: Int) {
        posDevice!!.setDeviceTimeout(timeout)
    }

    /**
     * Both fields are set before the connect call, so ACL broadcasts and a not-found report that
     * arrive during the attempt already see this address and the armed flag.
     */
    fun connectBluetooth(address: String) {
        connecting = true
        readerAddress = address
        posDevice!!.connectBluetoothDevice(true, 25, address)
    }

    /**
     * Clears the flag that SELECT_APP_FAIL sets in onRequestTransactionResult, so the flag only
     * describes the transaction being started.
     */
    fun startTransaction(amount: String) {
        context.getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE)
            .edit()
            .remove("pref_select_app_fail_indicator")
            .apply()

        // The amount is stored before doTrade so that onRequestSetAmount, the retry paths and the
        // NONE restart can resend it.
        this.amount = amount
        // The safe call makes this a silent no-op after release.
        posDevice?.doTrade(30)
    }

    /**
     * This answers onRequestSelectEmvApp. cancelApplicationSelection below is the other way to
     * answer it.
     */
    fun selectApplication(position: Int) = posDevice!!.selectEmvApp(position)

    fun cancelApplicationSelection() = posDevice!!.cancelSelectEmvApp()

    fun cancelOperation() {
        posDevice!!.cancelTrade()
    }

    fun stopDevice() {
        posDevice!!.K0()
    }

    fun startTimeout() {
        posDevice!!.doCheckCard(30)
    }

    fun finishSession() {
        posDevice!!.b3()
        posDevice!!.I0()
    }

    private fun close() {
        Logger.logDebug("SimcentEmvImpl", "close")

        // With no reader instance there is nothing to close, so the method returns before the
        // transport switch.
        val device = posDevice ?: return

        when (connectionType) {
            ConnectionType.AUDIO -> device.closeAudio()
            ConnectionType.BLUETOOTH -> device.disconnectBT()
            ConnectionType.BLUETOOTH_BLE -> device.disconnectBLE()
            ConnectionType.UART -> device.closeUart()
            ConnectionType.USB -> device.closeUsb()
            ConnectionType.OTG -> device.closeUsb()
        }
    }

    //-----------------------------------------------------
    // Utils
    //-----------------------------------------------------

    private fun trimText(text: String?): String? =
        text?.replace("-", "")?.trim { it <= ' ' }

    /**
     * Reads two hex digits at a time and turns each value into one character, so "414243" gives
     * "ABC". An odd trailing digit is ignored: "41B" gives "A".
     */
    private fun hexToAscii(hex: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < hex.length - 1) {
            val output = hex.substring(i, i + 2).toInt(16)
            sb.append(output.toChar())
            i += 2
        }
        return sb.toString()
    }

    /**
     * Parses hex text as BER-TLV and maps each cleaned tag name to its value in hex. If a tag
     * repeats, the later value overwrites the earlier one. Malformed input throws, and callers
     * catch that exception.
     */
    fun parseTlv(value: String): Map<String, String> {

        val tagTable = HashMap<String, String>()

        val bytes = HexUtil.parseHex(value)

        val decodeList: BerTlvs = BerTlvParser()
            .parse(bytes, 0, bytes.size)

        for (tlv in decodeList.getList()) {
            val key = trimText(tlv.getTag().toString())
            tagTable[key!!] = tlv.getHexValue()
        }

        // toMap returns a read-only copy, so callers cannot change tagTable.
        return tagTable.toMap()
    }

    /**
     * Writes receipt fields to the Transaction_Receipt_Ref preferences. The application label is
     * stored as text; the other values stay as hex strings, or null when their tag is absent.
     */
    private fun saveReceipt(tags: Map<String, String?>?) {
        val preferences = context.getSharedPreferences(
            "Transaction_Receipt_Ref",
            Context.MODE_PRIVATE
        )
        val editor = preferences.edit()

        // A null or empty map returns before anything is written, so values from an earlier
        // receipt stay in place.
        if (tags.isNullOrEmpty()) return

        editor.putString("app_label", tags["9F12"]?.let { hexToAscii(it) })
            .apply()
        editor.putString("pan", tags["5A"]).commit()
        editor.putString("tvr", tags["95"]).commit()
        editor.putString("aid", tags["9F06"]).commit()
        editor.putString("iad", tags["9F10"]).commit()
        editor.putString("cryptogram_type", tags["9F26"]).commit()
        editor.putString("cvr", tags["9F34"]).commit()
        editor.putString("un", tags["9F37"]).commit()
        // Marks the stored receipt as a chip read.
        editor.putString("CHIP", "CHIP").commit()
    }

    private fun createReceiver(): BroadcastReceiver {

        return object : BroadcastReceiver() {

            /**
             * Neither filter restricts the device, so ACL events of any other Bluetooth device
             * than the reader are dropped here.
             */
            override fun onReceive(context: Context, intent: Intent) {

                val action = intent.action
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                // A broadcast with no device extra has a null address. Such a broadcast is dropped
                // only when readerAddress is set.
                if (device?.address != readerAddress) return

                if (BluetoothDevice.ACTION_ACL_CONNECTED == action)
                    posDevice!!.setAclConnected(true)

                if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
                    posDevice!!.setAclConnected(false)
                    // A disconnect also tells the reader service to drop its Bluetooth session. A
                    // connect only updates the flag.
                    posDevice!!.disconnectBT()
                }
            }
        }
    }

    // Retries the chip read twice, then falls back to swipe only.
    private fun scheduleRetry() {

        // This flag makes the next onRequestWaitingUser call consume only the flag, so
        // retryCount and the input state survive the restart.
        retryActive = true

        // Trace from 0: the first failure makes the count 1 and the second makes it 2, and each
        // reports a retryable failure and restarts the card check. The third failure makes it 3
        // and switches to swipe-only. A fourth or later failure repeats the swipe-only restart
        // with no callback.
        if (++retryCount < 3) {

            callback.onChipReadFailed(true, retryCount)

            posDevice!!.doCheckCard(30)

        } else if (retryCount == 3) {

            // onChipReadFailed(false, ...) fires only when the count is exactly 3.
            callback.onChipReadFailed(false, retryCount)

            posDevice!!.setAmount(
                amount,
                "",
                currency,
                transactionType
            )

            posDevice!!.setCardTradeMode(
                QPOSService.CardTradeMode.ONLY_SWIPE_CARD
            )

            posDevice!!.doTrade(30)

        } else {

            // After the count passes 3, the reader stays in swipe-only mode with no further
            // onChipReadFailed calls.
            posDevice!!.setAmount(
                amount,
                "",
                currency,
                transactionType
            )

            posDevice!!.setCardTradeMode(
                QPOSService.CardTradeMode.ONLY_SWIPE_CARD
            )

            posDevice!!.doTrade(30)
        }
    }

    //-----------------------------------------------------
    // SDK Listener
    //-----------------------------------------------------

    inner class PosListener : QPOSService.QPOSServiceListener {

        /**
         * This override restarts reading depending on the flag: true starts a fresh card check,
         * and false sends the amount again and starts a full trade.
         */
        override fun M(isConnected: Boolean) {

            if (isConnected)
                posDevice!!.doCheckCard(30)
            else {

                posDevice!!.setAmount(
                    amount,
                    "",
                    currency,
                    transactionType
                )

                posDevice!!.doTrade(30)
            }
        }

        override fun onRequestNoQposDetected() {

            // The flag limits onDeviceNotFound to one call per connectBluetooth.
            if (connecting) {
                connecting = false
                callback.onDeviceNotFound()
            }
        }

        override fun a(nfcLog: String) {}


        override fun X() {}


        override fun Z(qposId: String?) {}


        override fun c(pinKsn: String?) {}


        override fun o0(apdu: ByteArray) {}


        override fun r(cardRNum: String?) {}


        /**
         * Replies with local time as 14 digits in 24-hour form. Locale.US keeps the digits ASCII
         * whatever the device locale is.
         */
        override fun onRequestTime() {

            val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
            val cal = Calendar.getInstance()

            posDevice!!.sendTime(sdf.format(cal.time))
        }


        override fun o(status: String?) {}


        override fun P(capkList: String?) {}


        override fun U(random: String) {}


        override fun n0(pinEntryState: String) {}


        override fun O(isResuccess: Boolean, cardNo: String) {}


        override fun y(
            isSuccess: Boolean,
            ksn: String,
            pinKsn: Int
        ) {}


        override fun i0(isSuccess: Boolean) {}


        override fun m(getInfo: Hashtable<String, String>) {}


        override fun N(updateEmvRID_VerResult: Hashtable<String, String>?) {}


        override fun c0(msg: String) {}


        override fun w(updateEmvRIDResult: Hashtable<String, String>?) {}


        override fun e0(
            bank_card_number: Int,
            cardType: String,
            srandomID: String
        ) {}


        override fun s(XMLResult: HashMap<String, String>) {}


        override fun h(isSuccess: Boolean, cardNo: String) {}


        override fun q() {}

        override fun s0(bluetoothList: BluetoothDevice?) {}

        override fun A(isSuccess: Boolean) {}

        override fun f0(updateKeyResult: QPOSService.UpdateInformationResult) {}

        override fun d(isSuccess: Boolean) {}

        override fun b0() {}

        override fun G(isSuccess: Boolean) {}

        override fun I(b: QPOSService.UpdateInformationResult) {}

        /**
         * Each listed error becomes a fixed message or a device-reset callback. Errors not listed
         * fall through to the generic retry message.
         */
        override fun onError(error: QPOSService.Error) {

            when (error) {

                QPOSService.Error.CMD_NOT_AVAILABLE -> callback.onDeviceMessage("Cmd Not Available")

                QPOSService.Error.TIMEOUT -> callback.onDeviceMessage("Timeout")

                QPOSService.Error.DEVICE_RESET -> callback.onDeviceReset()

                QPOSService.Error.UNKNOWN -> callback.onDeviceMessage("Unknown")

                QPOSService.Error.DEVICE_BUSY -> callback.onDeviceMessage("Device Busy")

                QPOSService.Error.INPUT_OUT_OF_RANGE ->
                    callback.onDeviceMessage("Input Out of Range")

                QPOSService.Error.INPUT_INVALID_FORMAT ->
                    callback.onDeviceMessage("Input Invalid Format")

                QPOSService.Error.INPUT_ZERO_VALUES ->
                    callback.onDeviceMessage("Input Zero Values")

                QPOSService.Error.INPUT_INVALID ->
                    callback.onDeviceMessage("Input Invalid")

                QPOSService.Error.CASHBACK_NOT_SUPPORTED ->
                    callback.onDeviceMessage("CashBack Not Supported")

                QPOSService.Error.CRC_ERROR ->
                    callback.onDeviceMessage("Crc Error")

                QPOSService.Error.COMM_ERROR ->
                    callback.onDeviceMessage("Comm Error")

                QPOSService.Error.MAC_ERROR ->
                    callback.onDeviceMessage("Mac Error")

                QPOSService.Error.CMD_TIMEOUT -> {

                    // A command timeout clears the failure count, so the next chip failure counts
                    // as the first again.
                    retryCount = 0

                    callback.onDeviceMessage("Cmd TimeOut")
                }

                else ->
                    callback.onDeviceMessage("There was an error, please try again.")
            }
        }

        override fun W(isNfc: Boolean) {}


        override fun k(isSuccess: Boolean, trackData: String) {}


        /**
         * This handler runs synchronously on the listener's thread: it parses the card data, saves
         * the receipt, waits for callback.submitTransaction, then always answers the reader
         * through sendOnlineProcessResult, either here or in the catch.
         */
        override fun onRequestOnlineProcess(data: String?) {

            val issuerScripts = StringBuilder()

            // A null result produces no receipt, no submission, and no sendOnlineProcessResult
            // call.
            if (data == null) return

            try {

                // anlysEmvIccData must run before the getICCTag reads below, which query tags of
                // the card data this call parsed.
                val result = posDevice!!.anlysEmvIccData(data)

                val t5F20 = posDevice!!.getICCTag(0, 1, "5F20")
                val t9F06 = posDevice!!.getICCTag(0, 1, "9F06")
                val t9F12 = posDevice!!.getICCTag(0, 1, "9F12")
                val t5F34 = posDevice!!.getICCTag(0, 1, "5F34")
                val t8E = posDevice!!.getICCTag(0, 1, "8E")

                var encTrack2: String? = null

                // The ICC data and the application expiry field are joined as one hex string
                // before parsing. Masked PAN and expiry from the reader then replace tags 5A and
                // 5F24 in the map.
                val tagTable = if (!result.isNullOrEmpty()) {

                    encTrack2 = PaymentUtils.encodeTrack2(result["encTrack2"])

                    parseTlv(
                        result["iccdata"].toString() +
                                result["iccCardAppexpiryDate"]
                    ).toMutableMap<String, String?>().apply {

                        put("5A", result["maskedPAN"])

                        put("5F24", result["expiryDate"])
                    }

                } else null

                // The first 6 hex characters are dropped, which is the size of a two-byte tag plus
                // a one-byte length. The same rule applies to 5F34, 9F12 and 5F20 below.
                if (!t9F06.isNullOrEmpty() && t9F06["tlv"]!!.isNotEmpty()) {

                    tagTable!!["9F06"] =
                        t9F06["tlv"]!!.substring(6, t9F06["tlv"]!!.length)
                }

                // 8E has a one-byte tag, so only 4 header characters are dropped.
                if (!t8E.isNullOrEmpty() && t8E["tlv"]!!.isNotEmpty()) {

                    tagTable!!["8E"] =
                        t8E["tlv"]!!.substring(4, t8E["tlv"]!!.length)

                    // The same 8E value is also stored on the shared ApiSettings instance, where
                    // code outside this handler can read it.
                    ApiSettings.FACTORY.getInstance().cvmResults =
                        t8E["tlv"]!!.substring(4, t8E["tlv"]!!.length)
                }

                if (!t5F34.isNullOrEmpty() && t5F34["tlv"]!!.isNotEmpty()) {

                    tagTable!!["5F34"] =
                        t5F34["tlv"]!!.substring(6, t5F34["tlv"]!!.length)
                }

                if (!t9F12.isNullOrEmpty() && t9F12["tlv"]!!.isNotEmpty()) {

                    tagTable!!["9F12"] =
                        t9F12["tlv"]!!.substring(6, t9F12["tlv"]!!.length)
                }

                if (!t5F20.isNullOrEmpty() && t5F20["tlv"]!!.isNotEmpty()) {

                    tagTable!!["5F20"] =
                        t5F20["tlv"]!!.substring(6, t5F20["tlv"]!!.length)
                }

                // The receipt is saved before submission, so it exists even if submitTransaction
                // throws.
                saveReceipt(tagTable)

                val issuerResponse =
                    callback.submitTransaction(tagTable, encTrack2)

                val tagValues = issuerResponse?.issuerScriptTagValue

                // Script values are joined in the map's iteration order with no separator.
                tagValues?.forEach { entry ->
                    issuerScripts.append(entry.value)
                }

                // sendOnlineProcessResult receives null rather than an empty string when there are
                // no script values.
                if (issuerScripts.isNotEmpty())
                    posDevice!!.sendOnlineProcessResult(issuerScripts.toString())
                else
                    posDevice!!.sendOnlineProcessResult(null)

            } catch (e: Exception) {
                e.printStackTrace()
                // Like a post with no answer: the reader ends the transaction and
                // onRequestTransactionResult reports it.
                posDevice?.sendOnlineProcessResult(null)
            }
        }


        /**
         * Any exception thrown while handling a state is printed and swallowed, so the reader gets
         * no further command from that event.
         */
        override fun onDoTradeResult(
            state: QPOSService.DoTradeResult,
            data: Hashtable<String, String>?
        ) {

            try {

                when (state) {

                    QPOSService.DoTradeResult.ICC -> {

                        // A chip card goes into the EMV flow, which continues through
                        // onRequestSelectEmvApp, onRequestOnlineProcess and
                        // onRequestTransactionResult.
                        posDevice!!.doEmvApp(QPOSService.EmvOption.START)
                    }

                    // The same retry path is used when onRequestTransactionResult reports NOT_ICC,
                    // SELECT_APP_FAIL or FALLBACK.
                    QPOSService.DoTradeResult.NOT_ICC -> scheduleRetry()

                    QPOSService.DoTradeResult.BAD_SWIPE -> callback.onBadSwipe()

                    QPOSService.DoTradeResult.MCR -> {

                        // A swipe with no data does nothing and leaves retryCount unchanged.
                        if (data != null) {

                            // A good swipe ends the retry sequence, so the next chip failure
                            // counts from 1.
                            retryCount = 0

                            // Tracks 1 and 2 are encoded through PaymentUtils. Track 3, service
                            // code and expiry are stored exactly as the reader sent them.
                            swipeCard.setmEncryptedTrack1(
                                PaymentUtils.encodeTrack1(
                                    data["encTrack1"]
                                )
                            )

                            swipeCard.setmEncryptedTrack2(
                                PaymentUtils.encodeTrack2(
                                    data["encTrack2"]
                                )
                            )

                            swipeCard.setmEncryptedTrack3(
                                data["encTrack3"]
                            )

                            swipeCard.setmServiceCode(
                                data["serviceCode"]
                            )

                            swipeCard.setmExpridate(
                                data["expiryDate"]
                            )

                            callback.onCardSwiped(swipeCard)
                        }
                    }

                    QPOSService.DoTradeResult.NONE -> {

                        // Once three retries are used up, swipeOnly makes the next
                        // onRequestWaitingUser leave retryCount untouched. Below three, the form is
                        // reset and the read restarts without a swipe-only restriction.
                        if (retryCount >= 3) {

                            swipeOnly = true

                            posDevice!!.setAmount(
                                amount,
                                "",
                                currency,
                                transactionType
                            )

                            posDevice!!.setCardTradeMode(
                                QPOSService.CardTradeMode.ONLY_SWIPE_CARD
                            )

                            posDevice!!.doTrade(30)

                        } else {

                            // Below three failures the user is told no card was found, and the
                            // trade restarts with the same amount.
                            callback.onCardNotDetected()

                            posDevice!!.setAmount(
                                amount,
                                "",
                                currency,
                                transactionType
                            )

                            posDevice!!.doTrade(30)
                        }
                    }

                    // NO_RESPONSE is only logged. The else branch ignores the other states.
                    QPOSService.DoTradeResult.NO_RESPONSE ->
                        Logger.logDebug("check", "test$state")

                    else -> {}
                }

            } catch (e: Exception) {

                e.printStackTrace()
            }
        }


        override fun F(
            isSuccess: Boolean,
            param: Hashtable<String, Any>
        ) {}


        override fun d0(b: Boolean) {}


        override fun B(
            b: Boolean,
            addKeyResult: String,
            responseCode: Int
        ) {}


        override fun J(b: Boolean) {}


        override fun L(b: Boolean) {}


        override fun h0(b: Hashtable<String, String>?) {}


        override fun g(b: Hashtable<String, String>?) {}


        override fun g0(deviceIdInfoResult: Hashtable<String, String>) {}


        override fun D(b: Boolean) {}


        override fun R(
            b: Boolean,
            updateMasterKeyResult: Hashtable<String, String>
        ) {}


        override fun onRequestSetPin() {

            posDevice?.sendPin("")
        }


        override fun H(list: Hashtable<String, String>) {}


        /**
         * PLEASE_WAIT and PROCESSING both map to onProcessing. Other display prompts are ignored.
         */
        override fun onRequestDisplay(displayMsg: QPOSService.Display) {

            when (displayMsg) {

                QPOSService.Display.PLEASE_WAIT ->
                    callback.onProcessing()

                QPOSService.Display.PROCESSING ->
                    callback.onProcessing()

                QPOSService.Display.CARD_REMOVED ->
                    callback.onCardRemoved()

                else -> {}
            }
        }


        override fun Q(b: Boolean) {}


        /**
         * Null or empty batch data is skipped. A parse failure is printed and onReversalData is
         * not called.
         */
        override fun onRequestBatchData(data: String?) {

            try {

                if (data != null && data.isNotEmpty()) {

                    callback.onReversalData(parseTlv(data))
                }

            } catch (e: Exception) {

                e.printStackTrace()
            }
        }


        override fun E() {}


        override fun r0() {}


        /**
         * This override only forwards the event to onDeviceDisconnected; it does not clear any
         * state.
         */
        override fun z() {

            callback.onDeviceDisconnected()
        }


        override fun i(data: String?) {}


        override fun j(fileContent: String) {}


        override fun j0(b: Boolean) {}


        /**
         * Checks run in order: retryActive first, then swipeOnly. If both flags are set, one call
         * clears only retryActive, and the next call clears swipeOnly. Only a call with both flags
         * clear resets the count and tells the user to present a card.
         */
        override fun onRequestWaitingUser() {

            Logger.logDebug("SimcentEmvImpl", "waiting us")

            when {

                retryActive ->
                    retryActive = false

                swipeOnly ->
                    swipeOnly = false

                else -> {

                    retryCount = 0

                    callback.onWaitingForCard()
                }
            }
        }


        override fun b(isContinue: Boolean) {}


        override fun S(b: Boolean) {}


        override fun T(updateEmvRID_VerResult: Hashtable<String, String>?) {}


        override fun l0(
            b: Boolean,
            param1: String,
            param2: String,
            errorId: Int
        ) {}


        override fun q0(
            b: Boolean,
            param1: String,
            param2: String,
            code: Int
        ) {}


        override fun p(data: Boolean) {}


        /**
         * Only the callback is notified. connecting stays armed until onRequestNoQposDetected
         * clears it.
         */
        override fun onRequestQposConnected() {

            callback.onDeviceConnected()
        }


        /**
         * Sends the amount stored by startTransaction. The safe call skips the reply if the reader
         * instance is gone.
         */
        override fun onRequestSetAmount() {

            posDevice?.setAmount(
                amount,
                "",
                currency,
                transactionType
            )
        }


        override fun e(b: Boolean) {}


        override fun u(data: String) {}


        /**
         * Each result maps to exactly one callback or message, except NOT_ICC, SELECT_APP_FAIL and
         * FALLBACK, which start a retry instead.
         */
        override fun onRequestTransactionResult(result: QPOSService.TransactionResult) {

            val preferences =
                context.getSharedPreferences(
                    "Transaction_ID_Pref",
                    Context.MODE_PRIVATE
                )

            when (result) {

                QPOSService.TransactionResult.APPROVED -> {

                    // Both reads default to an empty string, so a missing trans_status leads to
                    // showMessage with the stored error text, which is also empty if missing.
                    val status =
                        preferences.getString(
                            "trans_status",
                            ""
                        )

                    // An approval reaches onTransactionApproved only when the stored trans_status is "ok";
                    // otherwise the stored error message is shown.
                    if (status == "ok")
                        callback.onTransactionApproved()
                    else
                        callback.showMessage(
                            preferences.getString(
                                "trans_error_message",
                                ""
                            )
                        )
                }

                QPOSService.TransactionResult.TERMINATED ->
                    callback.showMessage(
                        context.getString(
                            R.string.label_terminated
                        )
                    )

                QPOSService.TransactionResult.DECLINED ->
                    callback.onTransactionDeclined()

                QPOSService.TransactionResult.CANCEL ->
                    callback.showMessage(
                        context.getString(
                            R.string.label_cancel
                        )
                    )

                QPOSService.TransactionResult.CAPK_FAIL ->
                    callback.showMessage(
                        context.getString(
                            R.string.label_capk_failed
                        )
                    )

                QPOSService.TransactionResult.NOT_ICC ->
                    scheduleRetry()

                QPOSService.TransactionResult.SELECT_APP_FAIL -> {

                    val editor = preferences.edit()

                    editor.putBoolean(
                        "pref_select_app_fail_indicator",
                        true
                    )

                    // apply writes asynchronously. startTransaction removes the flag again at the
                    // start of the next transaction.
                    editor.apply()

                    scheduleRetry()
                }

                QPOSService.TransactionResult.DEVICE_ERROR ->
                    callback.showMessage(
                        context.getString(
                            R.string.label_device_error
                        )
                    )

                QPOSService.TransactionResult.CARD_NOT_SUPPORTED ->
                    callback.showMessage(
                        context.getString(
                            R.string.label_card_not_supported
                        )
                    )

                QPOSService.TransactionResult.MISSING_MANDATORY_DATA ->
                    callback.showMessage(
                        context.getString(
                            R.string.label_missing_mandatory_data
                        )
                    )

                QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS ->
                    callback.showMessage(
                        context.getString(
                            R.string.label_card_blocked
                        )
                    )

                QPOSService.TransactionResult.INVALID_ICC_DATA ->
                    callback.showMessage(
                        context.getString(
                            R.string.label_invalid_icc_data
                        )
                    )

                QPOSService.TransactionResult.FALLBACK ->
                    scheduleRetry()

                QPOSService.TransactionResult.NFC_TERMINATED ->
                    callback.showMessage(
                        context.getString(
                            R.string.label_nfc_terminated
                        )
                    )

                // CARD_REMOVED calls the same callback as the CARD_REMOVED display prompt.
                QPOSService.TransactionResult.CARD_REMOVED ->
                    callback.onCardRemoved()

                else ->
                    callback.showMessage(
                        context.getString(
                            R.string.label_card_not_accepted
                        )
                    )
            }
        }


        override fun t(updateEmvRID_VerResult: Hashtable<String, String>?) {}


        override fun n(data: Hashtable<String, String>?) {}


        /**
         * The list goes to the callback unchanged. The reader waits until selectApplication or
         * cancelApplicationSelection answers.
         */
        override fun onRequestSelectEmvApp(appList: ArrayList<String>) {

            callback.onSelectApplication(appList)
        }


        override fun v0(data: LinkedHashMap<Int, String>) {}


        override fun t0(data: Hashtable<String, String>?) {}


        override fun x(getPinResult: Hashtable<String, String>) {}
    }

    companion object {

        /**
         * Shared by every instance of the class: registerReceivers replaces it and release
         * unregisters it and sets it to null.
         */
        private var aclReceiver: BroadcastReceiver? = null
    }
}
