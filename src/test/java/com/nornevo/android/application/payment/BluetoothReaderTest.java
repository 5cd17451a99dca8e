/*
 * Tests the Bluetooth card reader on the payment screen under Robolectric. pickReader signs in
 * with DEVICE_SIMCENT, pairs a reader through the Bluetooth shadows and picks it from the device
 * list. connect then accepts the connected dialog, and startSale types an amount and submits,
 * which opens the reader's overlay dialog. Card events come from static hooks on QPOSService: chip
 * tags built here with tlv and hex, swipes as track2 tables, bad swipes and failed chip reads.
 * Results are read from the overlay texts, the activity started next and the gateway transactions
 * recorded since the reader was picked, so pickReader must run before sent() or startSale.
 */
package com.nornevo.android.application.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.Session;
import com.nornevo.android.data.NorneVoWebService;
import com.nornevo.gateway.GatewayStandIn;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {
    /**
     * CVM codes placed in tag 8E by chipTags. A SIGN card leads to the signature screen; a PIN
     * card leads to the receipt prompt.
     */
    private static final String SIGN = "1E03", PIN = "4203";
    private TransactionActivity screen;
    private GatewayStandIn gateway;
    /**
     * Gateway transaction count at the moment the reader was picked. sent() lists only the entries
     * after it, so index 0 is this test's first transaction.
     */
    private int earlier;

    @After
    public void switchReaderBackOnAndCloseTheScreen() {
        // noReader is static and outlives the test, so it is reset here for the next one.
        QPOSService.noReader = false;
        AppHost.close(screen);
    }

    @Test
    public void choosingThePairedReaderConnectsIt() throws Exception {
        connect();
        // After the connected dialog's OK, the command line asks for an amount to start a chip
        // sale.
        assertEquals(screen.getString(R.string.label_enter_amount_to_start_emv), text(R.id.commandMessage));
    }

    @Test
    public void readerChosenAgainAfterItWasSwitchedAwayConnectsAndIsReleasedAgain() throws Exception {
        connect();
        // Switching away and back again means the list picks the reader a second time, on the same
        // screen.
        switchTo(R.string.DEVICE_NORNEVO);
        switchTo(R.string.DEVICE_SIMCENT);
        screen.findViewById(R.id.image_emv).performClick();
        // The device list activity's content holds the ListView as its first child; clicking row 0
        // picks the paired reader.
        AppHost.forResult(screen, list -> ((ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0));
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Exactly one receiver for ACL_CONNECTED exists after the second connection, not one per
        // connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)).size());
        switchTo(R.string.DEVICE_NORNEVO);
    }

    @Test
    public void noAdapterIsReported() throws Exception {
        // The platform then reports no Bluetooth adapter, so tapping image_emv only shows a toast
        // and never opens the list.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        screen = Session.signIn(R.string.DEVICE_SIMCENT);
        screen.findViewById(R.id.image_emv).performClick();
        assertEquals(screen.getString(R.string.no_bluetooth_adapter), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readerNotSwitchedOnIsReported() throws Exception {
        // With noReader set, picking the reader leads to the not-switched-on dialog instead of a
        // connection.
        QPOSService.noReader = true;
        pickReader();
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.label_simcent_device_not_swith_on),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void okOnReaderNotSwitchedOnPicksItAgainAndConnects() throws Exception {
        QPOSService.noReader = true;
        pickReader();
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
        // Cleared before OK, so the second pick, started by OK, can connect.
        QPOSService.noReader = false;
        // OK on this dialog opens the device list again for a result, and that is what the next
        // line waits for.
        off.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        assertFalse(off.isShowing());
        AppHost.forResult(screen, list -> ((ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0));
        // A dialog other than the not-switched-on one shows that the second pick produced its own
        // answer.
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != off);
        assertEquals(screen.getString(R.string.label_simcent_device_connected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void keyedCardAfterAChipSaleIsConfirmedAndSubmitStaysUsable() throws Exception {
        keyedAfterAChipSale();
        screen.findViewById(R.id.submit_button_view).performClick();
        // Submitting the keyed card brings up the normal confirmation and not an overlay left from
        // the chip sale.
        PaymentScreen.awaitDialog(screen.getString(R.string.label_confirm_post_transaction));
        assertTrue(screen.findViewById(R.id.submit_button_view).isEnabled());
        assertEquals(screen.getString(R.string.label_enter_amount_to_start_emv), text(R.id.commandMessage));
    }

    @Test
    public void chipAnswerWithEmptyElementsIsStoredWithoutThem() throws Exception {
        chipSaleWithoutSignature();
        // The row is looked up by the gateway's xid. stored returns empty values when no row
        // matches, so then every field would read null and the first check would fail.
        ContentValues row = PaymentScreen.stored(screen, sent().get(0).get("xid"));
        // startSale("1000") gives the total 10.0; the null error and balance show the empty
        // elements were not stored.
        assertEquals(Arrays.asList("T", 10.0, null, null),
                Arrays.asList(row.getAsString("succeeded"), row.getAsDouble("total"), row.getAsString("error"), row.getAsDouble("balance")));
    }

    @Test
    public void chipSaleChoosesTheApplicationGoesOnlineAndAsksForSignature() throws Exception {
        connect();
        startSale("2500");
        // Before any card is presented, the overlay asks the customer to insert or swipe.
        assertEquals(screen.getString(R.string.label_insert_swipe_card), overlay());
        // Two application names make the card multi-application, so the reader asks which
        // application to use.
        presentChip("4761739001010010", SIGN, false, "VISA CREDIT", "VISA DEBIT");
        AppHost.await(() -> shown(R.id.appList) != null);
        ListView apps = shown(R.id.appList).findViewById(R.id.appList);
        assertEquals(2, apps.getCount());
        // Picks row 1, the second of the two applications.
        apps.performItemClick(null, 1, 1);
        awaitOverlay(R.string.label_transaction_approval);
        GatewayStandIn.Txn sale = sent().get(0);
        // The PAN is masked as presentTags builds it: 4761739001010010 becomes 476173******0010.
        assertEquals(List.of("ok", 25.0, "CHIP", "476173******0010"),
                List.of(sale.get("status"), sale.get("total"), sale.get("transaction_data_source"), sale.get("pan")));
        // The track from presentTags, pan D30122011143804400000F, is sent with the D turned into =
        // and the F dropped, inside ; and ?.
        assertTrue(sale.request.contains("<TrackData>;4761739001010010=30122011143804400000?</TrackData>"));
        // Tag 5F20 goes online as built by chipTags: the hex of the ASCII name.
        assertTrue(sale.request.contains("<Tag identifier=\"5F20\">" + hex("LEE/PAT") + "</Tag>"));
        // The approval overlay's cancel button moves on to the signature step.
        shown(R.id.customTextOverlay).findViewById(R.id.cancelButton).performClick();
        awaitSignatureScreen();
    }

    @Test
    public void chipCardWithoutSignatureCvmGoesToTheReceiptPrompt() throws Exception {
        Dialog prompt = chipSaleWithoutSignature();
        assertEquals(screen.getString(R.string.would_you_like_a_receipt),
                ((TextView) prompt.findViewById(R.id.wouldLikeReceipt)).getText().toString());
    }

    @Test
    public void keyedSaleAfterAChipSaleEmailsItsOwnReceipt() throws Exception {
        // The prompt returned from the chip sale is reused after the keyed sale.
        Dialog prompt = keyedAfterAChipSale();
        PaymentScreen.submit(screen);
        // The signature screen is opened for a result, so its start is found among the starts made
        // for a result.
        AppHost.await(PaymentScreen.signatureOpened(screen));
        AppHost.forResult(screen, signature -> {
            PaymentScreen.draw(signature.findViewById(R.id.signature_pad));
            signature.findViewById(R.id.accept_button).performClick();
            AppHost.await(signature::isFinishing);
        });
        // Runs the main looper's pending work, so the screen handles the signature result before
        // the receipt prompt is used.
        PaymentScreen.idle();
        PaymentScreen.emailReceipt(prompt, "pat@example.com");
        AppHost.await(() -> !sent().get(1).receipts.isEmpty());
        // Only the keyed sale gets the address; the chip sale before it has no receipts.
        assertEquals(List.of(List.of(), List.of("pat@example.com")), List.of(sent().get(0).receipts, sent().get(1).receipts));
    }

    @Test
    public void partialApprovalShowsTheRemainderAndItsCancelVoids() throws Exception {
        connect();
        startSale("2500");
        // With this card number the sale is approved for $20.00 of the $25.00 asked for.
        presentChip("4761739001010119", SIGN, false);
        AppHost.await(() -> overlay().startsWith("Approved: "));
        Dialog dialog = shown(R.id.customTextOverlay);
        // The $5.00 remainder is put back into the amount field, and the overlay's continue button
        // is labelled Cancel.
        assertEquals(List.of("Approved: $20.00", "Remaining: $5.00", "$5.00", screen.getString(R.string.label_cancel)),
                List.of(overlay(), dialogText(R.id.customTexData), text(R.id.view_amount), dialogText(R.id.continueButton)));
        // Cancelling the remainder ends the sale as not completed and voids the partial approval.
        dialog.findViewById(R.id.continueButton).performClick();
        assertEquals(screen.getString(R.string.Transaction_was_not_completed), overlay());
        assertVoided("EMV_CARD_REMOVAL");
    }

    @Test
    public void declinedCardIsNotAccepted() throws Exception {
        connect();
        startSale("2500");
        presentChip("4761739001010043", SIGN, false);
        awaitOverlay(R.string.label_transaction_not_accepted);
        // The gateway declines this card number, and its error message is kept on the transaction.
        assertEquals("Insufficient funds", sent().get(0).get("error_message"));
    }

    @Test
    public void cardDecliningAfterApprovalIsReversed() throws Exception {
        connect();
        startSale("2500");
        // declineAfterApproval makes the card refuse after the gateway approved, so the sale must
        // be reversed with a void.
        presentChip("4761739001010010", SIGN, true);
        awaitOverlay(R.string.label_transaction_not_accepted);
        assertVoided("EMV_CHIP_DECLINED_AFTER_APPROVAL");
    }

    @Test
    public void swipedChipCardIsToldToInsertTheChipAndABadSwipeToSwipeAgain() throws Exception {
        connect();
        startSale("2500");
        // A swipe with service code 201 is told to insert the chip and is not sent.
        QPOSService.presentSwipe(swipe("4761739001010010", "201"));
        awaitOverlay(R.string.label_inform_emv_card);
        assertEquals(screen.getString(R.string.label_insert_emv_card), dialogText(R.id.customTextViewData));
        // A bad swipe after that only asks for another swipe; the next assertion shows nothing
        // reached the gateway.
        QPOSService.presentBadSwipe();
        awaitOverlay(R.string.label_swipe_card_error);
        assertTrue(sent().isEmpty());
    }

    @Test
    public void aGoodSwipeAfterABadSwipeCompletesTheSale() throws Exception {
        connect();
        startSale("2500");
        QPOSService.presentBadSwipe();
        awaitOverlay(R.string.label_swipe_card_error);
        QPOSService.presentSwipe(swipe("4111111111111111", "101"));
        AppHost.await(() -> !sent().isEmpty());
        assertEquals("ok", sent().get(0).get("status"));
        awaitSignatureScreen();
    }

    @Test
    public void swipeOnlyCardIsSentAsTrackData() throws Exception {
        connect();
        startSale("2500");
        QPOSService.presentSwipe(swipe("4111111111111111", "101"));
        AppHost.await(() -> !sent().isEmpty());
        GatewayStandIn.Txn sale = sent().get(0);
        assertEquals(List.of("ok", true, "1111"), List.of(sale.get("status"), sale.get("swiped"), sale.get("card_last_four")));
        assertTrue(sale.request.contains("<FallbackFlag>FALSE</FallbackFlag><CardAccount><TrackData>;4111111111111111=30121011143804400000?</TrackData>"));
        awaitSignatureScreen();
    }

    @Test
    public void threeFailedChipReadsOfferTheSwipeFallback() throws Exception {
        connect();
        startSale("2500");
        // Each of the three failed reads shows the not-read overlay; only after the third does the
        // overlay offer swiping instead.
        for (int i = 0; i < 3; i++) {
            QPOSService.presentNoChipRead();
            awaitOverlay(R.string.label_emv_chip_not_read);
        }
        AppHost.await(() -> dialogText(R.id.customTextViewData).equals(screen.getString(R.string.label_swipe_card_instead)));
        QPOSService.presentSwipe(swipe("4761739001010010", "201"));
        AppHost.await(() -> !sent().isEmpty());
        // The swipe after the fallback offer is flagged, unlike a plain swipe, which is sent with
        // FallbackFlag FALSE.
        assertTrue(sent().get(0).request.contains("<FallbackFlag>TRUE</FallbackFlag><CardAccount><TrackData>;4761739001010010="));
        awaitSignatureScreen();
    }

    @Test
    public void chipCardWithoutAnApplicationLabelGoesOnline() throws Exception {
        connect();
        startSale("2500");
        // The 9F12 element is removed by rebuilding it with tlv and replacing it with nothing, so
        // the card is otherwise unchanged.
        presentTags(chipTags("4761739001010010", SIGN).replace(tlv("9F12", hex("VISA CREDIT")), ""), "4761739001010010", false);
        awaitOverlay(R.string.label_transaction_approval);
        assertEquals("ok", sent().get(0).get("status"));
    }

    @Test
    public void swipeWhoseTrack2HasNoPaddingIsSent() throws Exception {
        connect();
        startSale("2500");
        Hashtable<String, String> even = swipe("4111111111111111", "101");
        // The same track without the trailing F; it is sent whole, between ; and ?, with the D
        // turned into =.
        even.put("encTrack2", "4111111111111111D3012101114380440000");
        QPOSService.presentSwipe(even);
        AppHost.await(() -> !sent().isEmpty());
        assertTrue(sent().get(0).request.contains("<TrackData>;4111111111111111=3012101114380440000?</TrackData>"));
    }

    @Test
    public void anotherDeviceDisconnectingLeavesTheReaderConnected() throws Exception {
        connect();
        // A device with a different address from the paired reader disconnects; the sale after it
        // must still reach approval.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:CC:DD");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        startSale("2500");
        presentChip("4761739001010010", SIGN, false);
        awaitOverlay(R.string.label_transaction_approval);
    }

    /** A chip sale whose card asks for no signature, up to its receipt prompt. */
    private Dialog chipSaleWithoutSignature() throws Exception {
        connect();
        // 1000 cents gives a $10.00 sale.
        startSale("1000");
        presentChip("4761739001010010", PIN, false);
        awaitOverlay(R.string.label_transaction_approval);
        // With a PIN card, cancelling the approval overlay opens the receipt prompt rather than
        // the signature screen.
        shown(R.id.customTextOverlay).findViewById(R.id.cancelButton).performClick();
        return shown(R.id.wouldLikeReceipt);
    }

    /** A chip sale whose receipt was declined, then a card keyed for the next sale; returns the receipt prompt. */
    private Dialog keyedAfterAChipSale() throws Exception {
        Dialog prompt = chipSaleWithoutSignature();
        // Declining the receipt and pressing OK closes the prompt, so the screen is ready for the
        // next sale.
        prompt.findViewById(R.id.noThankYouButton).performClick();
        prompt.findViewById(R.id.okButton).performClick();
        // Robolectric lists plain starts among those for a result too; drop the sign-in's own.
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
        }
        PaymentScreen.key(screen, "2500", PaymentScreen.VISA, "12", "30");
        return prompt;
    }

    /** The reader is chosen in the settings; the payment screen comes back to the front. */
    private void switchTo(int reader) {
        // commit() writes at once, so the screen sees the new reader as soon as it comes back to
        // the front.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("pref_device", screen.getString(reader)).commit();
        AppHost.returnTo(screen);
    }

    /** Signs in with the Bluetooth reader, pairs it with the phone and taps image_emv, then picks it from the list. */
    private void pickReader() throws Exception {
        screen = Session.signIn(R.string.DEVICE_SIMCENT);
        gateway = AppHost.gateway();
        // Taken right after sign-in, before any sale, so sent() covers everything this test sends.
        earlier = sent().size();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(reader).setName("MPOS-reader123");
        // The reader is paired and the adapter switched on, so the device list has one entry to
        // pick.
        shadowOf(adapter).setBondedDevices(Set.of(reader));
        shadowOf(adapter).setEnabled(true);
        screen.findViewById(R.id.image_emv).performClick();
        AppHost.forResult(screen, list -> {
            ListView devices = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
            // Each list row shows the device name, a newline, then its address.
            assertEquals("MPOS-reader123\n00:11:22:33:AA:BB", devices.getItemAtPosition(0));
            devices.performItemClick(null, 0, 0);
        });
    }

    private void connect() throws Exception {
        pickReader();
        // Waits for a dialog because picking the reader answers asynchronously.
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog connected = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.label_simcent_device_connected), shadowOf(connected).getMessage());
        // Accepting the connected dialog leaves the screen ready for an amount.
        connected.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void startSale(String cents) throws Exception {
        EditText amount = screen.findViewById(R.id.view_amount);
        // Digits are typed one at a time as cents: "2500" becomes a $25.00 sale.
        for (char c : cents.toCharArray()) amount.append(String.valueOf(c));
        screen.findViewById(R.id.submit_button_view).performClick();
        // Submit with a connected reader opens the overlay dialog, not the confirmation used for
        // keyed cards.
        AppHost.await(() -> shown(R.id.customTextOverlay) != null);
    }

    /** A Visa chip card with its cardholder verification (CVM) rule; several names make it a multi-application card. */
    private static void presentChip(String pan, String cvm, boolean declineAfterApproval, String... apps) {
        // With no app names, the reader chooses the application itself and goes online.
        presentTags(chipTags(pan, cvm), pan, declineAfterApproval, apps);
    }

    private static String chipTags(String pan, String cvm) {
        // Concatenated TLV elements; the 8E value places the cvm code between fixed leading and
        // trailing bytes.
        return tlv("5A", pan) + tlv("5F24", "301231") + tlv("5F20", hex("LEE/PAT")) + tlv("9F06", "A0000000031010")
                + tlv("9F12", hex("VISA CREDIT")) + tlv("5F34", "01") + tlv("8E", "0000000000000000" + cvm + "1F00")
                + tlv("9F27", "80") + tlv("95", "0000008000") + tlv("9F26", "1122334455667788") + tlv("9F37", "0A0B0C0D");
    }

    /** A chip card whose online request holds the tags. */
    private static void presentTags(String tags, String pan, boolean declineAfterApproval, String... apps) {
        // The masked PAN keeps the first six and the last four digits; "3012" is the expiry, and
        // the last string is the chip's track2.
        QPOSService.presentChip(tags, pan.substring(0, 6) + "******" + pan.substring(12), "3012", pan + "D30122011143804400000F",
                declineAfterApproval, apps);
    }

    private static Hashtable<String, String> swipe(String pan, String serviceCode) {
        Hashtable<String, String> data = new Hashtable<>();
        // For 4111111111111111 with service code 101, this gives the track sent as
        // ;4111111111111111=30121011143804400000?.
        data.put("encTrack2", pan + "D3012" + serviceCode + "1143804400000F");
        data.put("serviceCode", serviceCode);
        data.put("expiryDate", "3012");
        return data;
    }

    private void awaitSignatureScreen() throws InterruptedException {
        // The signature screen is a plain start, so it is read with peek and then consumed.
        AppHost.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SignatureActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The void's answer is back when the service has broadcast it. */
    private void assertVoided(String reason) throws InterruptedException {
        // The void's answer counts as in only once the service's result broadcast has been sent.
        AppHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> NorneVoWebService.RESULT_BROADCAST_ACTION.equals(i.getAction())));
        List<GatewayStandIn.Txn> txns = sent();
        // The original sale is marked voided, and the transaction after it is the void, carrying
        // the reason.
        assertEquals(true, txns.get(0).get("voided"));
        assertEquals("void", txns.get(1).get("action"));
        assertTrue(txns.get(1).request.contains("<ReasonCode>" + reason + "</ReasonCode>"));
    }

    private static String tlv(String tag, String value) {
        // The length is the value's byte count as two hex digits: tlv("9F37", "0A0B0C0D") gives
        // 9F37040A0B0C0D. The value must be hex of at most 255 bytes.
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    private static String hex(String ascii) {
        StringBuilder hex = new StringBuilder();
        // Each character becomes its code in two uppercase hex digits, so "AB" gives 4142.
        for (char c : ascii.toCharArray()) hex.append(String.format("%02X", (int) c));
        return hex.toString();
    }

    /** The last dialog on screen that holds the view. */
    private static Dialog shown(int id) {
        // Searches from the newest dialog back, so when several dialogs hold the view, the latest
        // one that is showing wins; null when none does.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) return dialogs.get(i);
        }
        return null;
    }

    /** A text of the reader's dialog (custom_dialog). */
    private static String dialogText(int id) {
        // The text views are looked up in whichever showing dialog holds customTextOverlay.
        return ((TextView) shown(R.id.customTextOverlay).findViewById(id)).getText().toString();
    }

    private static String overlay() {
        // The overlay's main message is the customTextOverlay view itself.
        return dialogText(R.id.customTextOverlay);
    }

    private void awaitOverlay(int message) throws InterruptedException {
        // Polls because the overlay text changes as the reader and the gateway answer.
        AppHost.await(() -> overlay().equals(screen.getString(message)));
    }

    /** What the gateway recorded in this test. */
    private List<GatewayStandIn.Txn> sent() {
        // The sublist reads the list afresh on each call, so waits that call sent() again see new
        // entries.
        List<GatewayStandIn.Txn> all = gateway.transactions();
        return all.subList(earlier, all.size());
    }

    private String text(int id) {
        // Reads views on the payment screen itself, not in a dialog.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
