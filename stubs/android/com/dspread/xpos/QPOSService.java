package com.dspread.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Stand-in for the Bluetooth EMV card reader SDK, which no registry serves. It plays a reader
 * that a run hands cards to (presentChip, presentSwipe, presentBadSwipe, presentNoChipRead on the
 * reader last made by getInstance) and answers through the listener's callbacks, posted on the
 * Handler given to initListener. A chip goes: onDoTradeResult(ICC) → doEmvApp →
 * onRequestSetAmount() → setAmount → onRequestTime() → sendTime →
 * [onRequestSelectEmvApp(apps) → selectEmvApp] → onRequestSetPin() → sendPin →
 * onRequestOnlineProcess(tlv) → sendOnlineProcessResult → [onRequestBatchData(tlv)] →
 * onRequestTransactionResult. With noReader set,
 * connectBluetoothDevice answers onRequestNoQposDetected() instead of onRequestQposConnected().
 */
public class QPOSService {

    public enum TransactionType { GOODS }

    public enum CommunicationMode { BLUETOOTH }

    public enum CardTradeMode { ONLY_SWIPE_CARD }

    public enum EmvOption { START }

    public enum UpdateInformationResult {}

    public enum Error {
        CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR,
        COMM_ERROR, MAC_ERROR, CMD_TIMEOUT
    }

    public enum DoTradeResult { ICC, NOT_ICC, BAD_SWIPE, MCR, NONE, NO_RESPONSE }

    public enum Display { PLEASE_WAIT, PROCESSING, CARD_REMOVED }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR,
        CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA,
        FALLBACK, NFC_TERMINATED, CARD_REMOVED
    }

    public interface QPOSServiceListener {
        void M(boolean isConnected);
        void onRequestNoQposDetected();
        void a(String nfcLog);
        void X();
        void Z(String qposId);
        void c(String pinKsn);
        void o0(byte[] apdu);
        void r(String cardRNum);
        void onRequestTime();
        void o(String status);
        void P(String capkList);
        void U(String random);
        void n0(String pinEntryState);
        void O(boolean isResuccess, String cardNo);
        void y(boolean isSuccess, String ksn, int pinKsn);
        void i0(boolean isSuccess);
        void m(Hashtable<String,String> getInfo);
        void N(Hashtable<String,String> updateEmvRID_VerResult);
        void c0(String msg);
        void w(Hashtable<String,String> updateEmvRIDResult);
        void e0(int bank_card_number, String cardType, String srandomID);
        void s(HashMap<String,String> XMLResult);
        void h(boolean isSuccess, String cardNo);
        void q();
        void s0(BluetoothDevice bluetoothList);
        void A(boolean isSuccess);
        void f0(UpdateInformationResult updateKeyResult);
        void d(boolean isSuccess);
        void b0();
        void G(boolean isSuccess);
        void I(UpdateInformationResult b);
        void onError(Error error);
        void W(boolean isNfc);
        void k(boolean isSuccess, String trackData);
        void onRequestOnlineProcess(String tlv);
        void onDoTradeResult(DoTradeResult state, Hashtable<String,String> data);
        void F(boolean isSuccess, Hashtable<String,Object> param);
        void d0(boolean b);
        void B(boolean b, String addKeyResult, int responseCode);
        void J(boolean b);
        void L(boolean b);
        void h0(Hashtable<String,String> b);
        void g(Hashtable<String,String> b);
        void g0(Hashtable<String,String> deviceIdInfoResult);
        void D(boolean b);
        void R(boolean b, Hashtable<String,String> updateMasterKeyResult);
        void onRequestSetPin();
        void H(Hashtable<String,String> list);
        void onRequestDisplay(Display displayMsg);
        void Q(boolean b);
        void onRequestBatchData(String tlv);
        void E();
        void r0();
        void z();
        void i(String data);
        void j(String fileContent);
        void j0(boolean b);
        void onRequestWaitingUser();
        void b(boolean isContinue);
        void S(boolean b);
        void T(Hashtable<String,String> updateEmvRID_VerResult);
        void l0(boolean b, String param1, String param2, int errorId);
        void q0(boolean b, String param1, String param2, int code);
        void p(boolean data);
        void onRequestQposConnected();
        void onRequestSetAmount();
        void e(boolean b);
        void u(String data);
        void onRequestTransactionResult(TransactionResult result);
        void t(Hashtable<String,String> updateEmvRID_VerResult);
        void n(Hashtable<String,String> data);
        void onRequestSelectEmvApp(ArrayList<String> appList);
        void v0(LinkedHashMap<Integer,String> data);
        void t0(Hashtable<String,String> data);
        void x(Hashtable<String,String> getPinResult);
    }

    /** When set, no reader answers a connect. */
    public static boolean noReader;

    private static QPOSService last;

    private Handler handler;
    private QPOSServiceListener listener;
    private boolean connected;
    private CardTradeMode mode;
    private boolean swipeOnly;
    // 0 idle, 1 waiting for a card, then the chip steps 2-7 in the order of the class comment.
    private int stage;
    private DoTradeResult shown;
    private Hashtable<String, String> shownData;
    private String tlv;
    private Hashtable<String, String> chip;
    private ArrayList<String> apps;
    private boolean decline;

    /**
     * The mode is ignored and no link to a reader is opened, whereas the SDK picks its transport
     * from it; each call makes a fresh reader, and the present methods always act on the newest
     * one.
     */
    public static QPOSService getInstance(CommunicationMode mode) {
        return last = new QPOSService();
    }

    /** A chip card with its online-request TLV; several apps make the reader ask for a choice. */
    public static void presentChip(String tlv, String maskedPAN, String expiryDate, String encTrack2,
                                   boolean declineAfterApproval, String... apps) {
        QPOSService d = last;
        d.tlv = tlv;
        d.chip = new Hashtable<>();
        String[] keys = {"maskedPAN", "expiryDate", "encTrack2"};
        String[] values = {maskedPAN, expiryDate, encTrack2};
        for (int i = 0; i < 3; i++) {
            if (values[i] != null) d.chip.put(keys[i], values[i]);
        }
        d.apps = new ArrayList<>(Arrays.asList(apps));
        d.decline = declineAfterApproval;
        d.present(DoTradeResult.ICC, null);
    }

    /** A swipe; data holds what the reader decoded (encTrack1-3, serviceCode, expiryDate). */
    public static void presentSwipe(Hashtable<String, String> data) {
        last.present(DoTradeResult.MCR, data);
    }

    public static void presentBadSwipe() {
        last.present(DoTradeResult.BAD_SWIPE, null);
    }

    public static void presentNoChipRead() {
        last.present(DoTradeResult.NOT_ICC, null);
    }

    private void present(DoTradeResult state, Hashtable<String, String> data) {
        shown = state;
        shownData = data;
        if (stage == 1) detect();
    }

    private void detect() {
        DoTradeResult s = shown;
        Hashtable<String, String> d = shownData;
        shown = null;
        if (s == null || s == DoTradeResult.ICC && swipeOnly) return;
        // A bad swipe leaves the card read open for the next card.
        stage = s == DoTradeResult.ICC ? 2 : s == DoTradeResult.BAD_SWIPE ? 1 : 0;
        post(() -> listener.onDoTradeResult(s, d));
    }

    private void post(Runnable r) {
        if (handler != null && listener != null) handler.post(r);
    }

    public void setContext(Context context) {}

    public void initListener(Handler handler, QPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void setDeviceTimeout(int timeout) {}

    /**
     * The address and autoConnect arguments are ignored: no Bluetooth link is opened, and the
     * connect succeeds at once unless noReader is set, whereas the SDK connects to the device at
     * that address.
     */
    public void connectBluetoothDevice(boolean autoConnect, int timeout, String address) {
        connected = !noReader;
        post(connected ? () -> listener.onRequestQposConnected() : () -> listener.onRequestNoQposDetected());
    }

    public void setAclConnected(boolean aclConnected) {}

    public void setCardTradeMode(CardTradeMode mode) {
        this.mode = mode;
    }

    /**
     * The timeout is ignored, so a trade here waits for a present call with no time limit instead
     * of ending when the reader's wait runs out.
     */
    public void doTrade(int timeout) {
        if (!connected) return;
        swipeOnly = mode == CardTradeMode.ONLY_SWIPE_CARD;
        mode = null;
        stage = 1;
        post(() -> listener.onRequestWaitingUser());
        detect();
    }

    public void doCheckCard(int timeout) {
        doTrade(timeout);
    }

    public void cancelTrade() {
        stage = 0;
    }

    public void K0() {
        stage = 0;
    }

    public void b3() {}

    public void I0() {}

    public void disconnectBT() {
        connected = false;
        stage = 0;
    }

    public void closeAudio() {}

    public void disconnectBLE() {}

    public void closeUart() {}

    public void closeUsb() {}

    public void doEmvApp(EmvOption action) {
        if (stage == 2) go(3, () -> listener.onRequestSetAmount());
    }

    public void setAmount(String amount, String cashback, String currency, TransactionType type) {
        if (stage == 3) go(4, () -> listener.onRequestTime());
    }

    public void sendTime(String time) {
        if (stage != 4) return;
        if (apps.size() > 1) go(5, () -> listener.onRequestSelectEmvApp(apps));
        else go(6, () -> listener.onRequestSetPin());
    }

    /** The cardholder's choice of application after onRequestSelectEmvApp(apps). */
    public void selectEmvApp(int position) {
        if (stage == 5) go(6, () -> listener.onRequestSetPin());
    }

    public void cancelSelectEmvApp() {
        if (stage == 5) result(TransactionResult.CANCEL);
    }

    public void sendPin(String pin) {
        if (stage == 6) go(7, () -> listener.onRequestOnlineProcess(tlv));
    }

    /** The card approves only what the issuer approved (authorisation response code 8A "00"). */
    public void sendOnlineProcessResult(String issuerScripts) {
        if (stage != 7) return;
        boolean issuerApproved = issuerScripts != null && find(issuerScripts, "8A").equalsIgnoreCase("8A023030");
        if (issuerApproved && decline) post(() -> listener.onRequestBatchData(tlv));
        result(issuerApproved && !decline ? TransactionResult.APPROVED : TransactionResult.DECLINED);
    }

    private void go(int step, Runnable callback) {
        stage = step;
        post(callback);
    }

    private void result(TransactionResult r) {
        stage = 0;
        post(() -> listener.onRequestTransactionResult(r));
    }

    /**
     * Nothing in data is parsed except its 5F24 element: the result repeats the values handed to
     * presentChip, adds data itself, and is empty when no chip was presented, whereas the SDK
     * reads these fields out of the ICC data.
     */
    public Hashtable<String, String> anlysEmvIccData(String data) {
        Hashtable<String, String> h = new Hashtable<>();
        if (chip == null) return h;
        h.putAll(chip);
        h.put("iccdata", data);
        h.put("iccCardAppexpiryDate", find(data, "5F24"));
        return h;
    }

    /**
     * The cardType and tagCount arguments are ignored, and the tags are looked up in the TLV given
     * to presentChip rather than read from a card.
     */
    public Hashtable<String, String> getICCTag(int cardType, int tagCount, String tags) {
        Hashtable<String, String> h = new Hashtable<>();
        if (tlv != null) h.put("tlv", find(tlv, tags));
        return h;
    }

    // Tag, length and value of each of tags in the BER-TLV hex data, looking inside templates.
    private static String find(String data, String tags) {
        StringBuilder out = new StringBuilder();
        for (int t = 0; t < tags.length(); ) {
            int te = tagEnd(tags, t);
            for (int i = 0; i < data.length(); ) {
                int l = tagEnd(data, i), v = l + 2, n = hex(data, l);
                if (n > 0x80) {
                    v += (n - 0x80) * 2;
                    n = Integer.parseInt(data.substring(l + 2, v), 16);
                }
                if (data.substring(i, l).equalsIgnoreCase(tags.substring(t, te))) {
                    out.append(data, i, v + n * 2);
                    break;
                }
                i = (hex(data, i) & 0x20) != 0 ? v : v + n * 2;
            }
            t = te;
        }
        return out.toString();
    }

    private static int tagEnd(String s, int i) {
        if ((hex(s, i) & 0x1F) == 0x1F) {
            do i += 2; while ((hex(s, i) & 0x80) != 0);
        }
        return i + 2;
    }

    private static int hex(String s, int i) {
        return Integer.parseInt(s.substring(i, i + 2), 16);
    }
}
