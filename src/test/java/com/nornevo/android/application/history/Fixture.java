package com.nornevo.android.application.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.Session;
import com.nornevo.android.crypto.PaymentUtils;
import com.nornevo.android.data.GatewayResponseParser;
import com.nornevo.android.data.HttpUtil;
import com.nornevo.android.data.TransactionXmlBuilder;
import com.nornevo.gateway.GatewayStandIn;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the history tests: sales posted as the payment screen builds them, and the history screen. */
final class Fixture {
    private Fixture() {
    }

    static TransactionXmlBuilder keyed(String total, String card) {
        TransactionXmlBuilder builder = new TransactionXmlBuilder(RuntimeEnvironment.getApplication());
        builder.setCustomerData(null, "Ada", "Lovelace", null, null, null, null, "97201", null, null, "ada@example.com", false);
        builder.setTotalDescription(total, "Coffee");
        builder.setCardAccount(card, "12", "2034", "123");
        return builder;
    }

    /** A chip read of the card: the EMV tags the Bluetooth reader gives, with the application's AID and preferred name. */
    static TransactionXmlBuilder chip(String total, String card, String aid, String preferredName) {
        TransactionXmlBuilder builder = keyed(total, card);
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("5A", card);
        tags.put("4F", aid);
        tags.put("9F12", HexFormat.of().withUpperCase().formatHex(preferredName.getBytes(StandardCharsets.US_ASCII)));
        tags.put("9F27", "80");
        tags.put("9F10", "0105A04003220000");
        tags.put("95", "0000008000");
        tags.put("9F34", "1E0300");
        tags.put("9F37", "1A2B3C4D");
        builder.setEmvCardData(tags, "FALSE", ";" + card + "=34121010000000000000?");
        return builder;
    }

    /** Posts the request to the gateway as NorneVoWebService does; returns the row the app stored. */
    static long post(TransactionXmlBuilder builder) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        URL url = new URL(PaymentUtils.buildEnvironmentUrl(app, "https://", "/cgi-bin/rc4/xmltrans2.cgi"));
        GatewayResponseParser parser = new GatewayResponseParser(app);
        HttpUtil.INSTANCE.sendXml(url, builder.toString(), parser, false);
        return parser.getRowId();
    }

    /** Another device refunds the sale. */
    static void refundElsewhere(GatewayStandIn.Txn sale) throws Exception {
        TransactionXmlBuilder refund = new TransactionXmlBuilder(RuntimeEnvironment.getApplication());
        refund.setRefundOperation(String.valueOf(sale.get("xid")));
        post(refund);
    }

    /** The stand-in's latest record. */
    static GatewayStandIn.Txn last() throws Exception {
        List<GatewayStandIn.Txn> all = AppHost.gateway().transactions();
        return all.get(all.size() - 1);
    }

    static GatewayStandIn.Txn sale(String total) throws Exception {
        post(keyed(total, "4111111111111111"));
        return last();
    }

    /** The merchant's records at the stand-in, newest first. */
    static List<GatewayStandIn.Txn> mine(String merchant) {
        List<GatewayStandIn.Txn> mine = new ArrayList<>();
        try {
            for (GatewayStandIn.Txn t : AppHost.gateway().transactions()) {
                if (t.merchant.equals(merchant)) mine.add(0, t);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return mine;
    }

    /** Opens history as the bottom navigation does. */
    static ActivityController<HistoryActivity> history() {
        return open(HistoryActivity.class, new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
    }

    /** Signs in as solo, with more than a page of transactions, and opens history with each page loaded. */
    static ActivityController<HistoryActivity> pages() throws Exception {
        AppHost.install();
        Session.signIn("solo", "Solo-pass-1", null);
        while (mine("solo_cafe").size() < 41) sale("1.25");
        ActivityController<HistoryActivity> controller = history();
        loadAll(controller.get(), "solo_cafe");
        return controller;
    }

    /** Opens history and taps the row at the position; returns the receipt it opened. */
    static ReceiptActivity receipt(int position) throws Exception {
        HistoryActivity history = history().get();
        loadAll(history, "solo_cafe");
        tap(history, position);
        ReceiptActivity receipt = AppHost.next(history);
        AppHost.await(() -> true);
        return receipt;
    }

    /** The row at the position, scrolled to the top of the list. */
    static View row(HistoryActivity history, int position) throws Exception {
        ListView list = list(history);
        list.setSelection(position);
        AppHost.await(() -> list.getFirstVisiblePosition() == position);
        return list.getChildAt(0);
    }

    static void tap(HistoryActivity history, int position) throws Exception {
        list(history).performItemClick(row(history, position), position, position);
    }

    /** Presses Refund on the receipt; returns the confirmation dialog it shows. */
    static AlertDialog refund(ReceiptActivity receipt) throws Exception {
        receipt.findViewById(R.id.button_refund).performClick();
        AppHost.await(() -> true);
        return (AlertDialog) ((DialogFragment) receipt.getSupportFragmentManager()
                .findFragmentByTag("NorneVoActivityBase.ConfirmationDialog")).getDialog();
    }

    /** Opens the screen the intent names, keeping its lifecycle in the test's hands. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, AppHost.marshal(intent)).setup();
    }

    static ListView list(HistoryActivity history) {
        return history.findViewById(R.id.pull_to_refresh_listview);
    }

    static HistoryPagingAdapter rows(HistoryActivity history) {
        return (HistoryPagingAdapter) ((HeaderViewListAdapter) list(history).getAdapter()).getWrappedAdapter();
    }

    /** Scrolls to the end until the list holds each of the merchant's transactions and its last, blank footer. */
    static void loadAll(HistoryActivity history, String merchant) throws Exception {
        ListView list = list(history);
        AppHost.await(() -> {
            list.setSelection(list.getCount() - 1);
            return list.getAdapter().getView(list.getCount() - 1, null, list).getClass() == View.class
                    && rows(history).getCount() == mine(merchant).size();
        });
    }
}
