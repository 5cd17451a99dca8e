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
 * reader last made by s1) and answers through the listener's callbacks, posted on the Handler
 * given to C1. A chip goes: l(ICC) → g1 → C() → h3 → f() → g3 → [w0(apps) → selectEmvApp] →
 * Y() → f3 → v(tlv) → e3 → [K(tlv)] → p0. With noReader set, R0 answers u0() instead of m0().
 */
public class b_2 {

    public enum m2 { GOODS }

    public enum b2 { BLUETOOTH }

    public enum a2 { ONLY_SWIPE_CARD }

    public enum h2 { START }

    public enum n2 {}

    public enum i2 {
        CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR,
        COMM_ERROR, MAC_ERROR, CMD_TIMEOUT
    }

    public enum f2 { ICC, NOT_ICC, BAD_SWIPE, MCR, NONE, NO_RESPONSE }

    public enum d2 { PLEASE_WAIT, PROCESSING, CARD_REMOVED }

    public enum l2 {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR,
        CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA,
        FALLBACK, NFC_TERMINATED, CARD_REMOVED
    }

    public interface k2 {
        void M(boolean isConnected);
        void u0();
        void a(String nfcLog);
        void X();
        void Z(String qposId);
        void c(String pinKsn);
        void o0(byte[] apdu);
        void r(String cardRNum);
        void f();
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
        void f0(n2 updateKeyResult);
        void d(boolean isSuccess);
        void b0();
        void G(boolean isSuccess);
        void I(n2 b);
        void V(i2 error);
        void W(boolean isNfc);
        void k(boolean isSuccess, String trackData);
        void v(String data);
        void l(f2 state, Hashtable<String,String> data);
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
        void Y();
        void H(Hashtable<String,String> list);
        void a0(d2 displayMsg);
        void Q(boolean b);
        void K(String data);
        void E();
        void r0();
        void z();
        void i(String data);
        void j(String fileContent);
        void j0(boolean b);
        void k0();
        void b(boolean isContinue);
        void S(boolean b);
        void T(Hashtable<String,String> updateEmvRID_VerResult);
        void l0(boolean b, String param1, String param2, int errorId);
        void q0(boolean b, String param1, String param2, int code);
        void p(boolean data);
        void m0();
        void C();
        void e(boolean b);
        void u(String data);
        void p0(l2 result);
        void t(Hashtable<String,String> updateEmvRID_VerResult);
        void n(Hashtable<String,String> data);
        void w0(ArrayList<String> appList);
        void v0(LinkedHashMap<Integer,String> data);
        void t0(Hashtable<String,String> data);
        void x(Hashtable<String,String> getPinResult);
    }

    /** When set, no reader answers a connect. */
    public static boolean noReader;

    private static b_2 last;

    private Handler handler;
    private k2 listener;
    private boolean connected;
    private a2 mode;
    private boolean swipeOnly;
    // 0 idle, 1 waiting for a card, then the chip steps 2-7 in the order of the class comment.
    private int stage;
    private f2 shown;
    private Hashtable<String, String> shownData;
    private String tlv;
    private Hashtable<String, String> chip;
    private ArrayList<String> apps;
    private boolean decline;

    public static b_2 s1(b2 type) {
        return last = new b_2();
    }

    /** A chip card with its online-request TLV; several apps make the reader ask for a choice. */
    public static void presentChip(String tlv, String maskedPAN, String expiryDate, String encTrack2,
                                   boolean declineAfterApproval, String... apps) {
        b_2 d = last;
        d.tlv = tlv;
        d.chip = new Hashtable<>();
        String[] keys = {"maskedPAN", "expiryDate", "encTrack2"};
        String[] values = {maskedPAN, expiryDate, encTrack2};
        for (int i = 0; i < 3; i++) {
            if (values[i] != null) d.chip.put(keys[i], values[i]);
        }
        d.apps = new ArrayList<>(Arrays.asList(apps));
        d.decline = declineAfterApproval;
        d.present(f2.ICC, null);
    }

    /** A swipe; data holds what the reader decoded (encTrack1-3, serviceCode, expiryDate). */
    public static void presentSwipe(Hashtable<String, String> data) {
        last.present(f2.MCR, data);
    }

    public static void presentBadSwipe() {
        last.present(f2.BAD_SWIPE, null);
    }

    public static void presentNoChipRead() {
        last.present(f2.NOT_ICC, null);
    }

    private void present(f2 state, Hashtable<String, String> data) {
        shown = state;
        shownData = data;
        if (stage == 1) detect();
    }

    private void detect() {
        f2 s = shown;
        Hashtable<String, String> d = shownData;
        shown = null;
        if (s == null || s == f2.ICC && swipeOnly) return;
        // A bad swipe leaves the card read open for the next card.
        stage = s == f2.ICC ? 2 : s == f2.BAD_SWIPE ? 1 : 0;
        post(() -> listener.l(s, d));
    }

    private void post(Runnable r) {
        if (handler != null && listener != null) handler.post(r);
    }

    public void j3(Context context) {}

    public void C1(Handler handler, k2 listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void d3(int timeout) {}

    public void R0(boolean b, int timeout, String address) {
        connected = !noReader;
        post(connected ? () -> listener.m0() : () -> listener.u0());
    }

    public void m3(boolean aclConnected) {}

    public void i3(a2 mode) {
        this.mode = mode;
    }

    public void i1(int timeout) {
        if (!connected) return;
        swipeOnly = mode == a2.ONLY_SWIPE_CARD;
        mode = null;
        stage = 1;
        post(() -> listener.k0());
        detect();
    }

    public void D1(int timeout) {
        i1(timeout);
    }

    public void w0() {
        stage = 0;
    }

    public void K0() {
        stage = 0;
    }

    public void b3() {}

    public void I0() {}

    public void f1() {
        connected = false;
        stage = 0;
    }

    public void J0() {}

    public void e1() {}

    public void L0() {}

    public void M0() {}

    public void g1(h2 action) {
        if (stage == 2) go(3, () -> listener.C());
    }

    public void h3(String amount, String cashback, String currency, m2 type) {
        if (stage == 3) go(4, () -> listener.f());
    }

    public void g3(String time) {
        if (stage != 4) return;
        if (apps.size() > 1) go(5, () -> listener.w0(apps));
        else go(6, () -> listener.Y());
    }

    /** The cardholder's choice of application after w0(apps). */
    public void selectEmvApp(int position) {
        if (stage == 5) go(6, () -> listener.Y());
    }

    public void cancelSelectEmvApp() {
        if (stage == 5) result(l2.CANCEL);
    }

    public void f3(String input) {
        if (stage == 6) go(7, () -> listener.v(tlv));
    }

    /** The card approves only what the issuer approved (authorisation response code 8A "00"). */
    public void e3(String issuerScripts) {
        if (stage != 7) return;
        boolean issuerApproved = issuerScripts != null && find(issuerScripts, "8A").equalsIgnoreCase("8A023030");
        if (issuerApproved && decline) post(() -> listener.K(tlv));
        result(issuerApproved && !decline ? l2.APPROVED : l2.DECLINED);
    }

    private void go(int step, Runnable callback) {
        stage = step;
        post(callback);
    }

    private void result(l2 r) {
        stage = 0;
        post(() -> listener.p0(r));
    }

    public Hashtable<String, String> G(String data) {
        Hashtable<String, String> h = new Hashtable<>();
        if (chip == null) return h;
        h.putAll(chip);
        h.put("iccdata", data);
        h.put("iccCardAppexpiryDate", find(data, "5F24"));
        return h;
    }

    public Hashtable<String, String> r1(int a, int b, String tags) {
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
