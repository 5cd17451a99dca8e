/*
 * Runs the payment-entry screen. It collects an amount, optional customer and item fields and card
 * data, then sends a sale or auth-only request built by TransactionXmlBuilder through the base
 * activity's startTransaction or postTransaction. Card data comes from typed fields, from an audio
 * magstripe reader whose samples AudioMonitorHandler decodes into CardSwipeData, or from a
 * Bluetooth EMV reader driven by BluetoothEmvHandler. That reader calls back through the
 * PaymentCallback methods such as submitTransaction, onCardSwiped and onChipReadFailed. Host
 * answers arrive through base-class hooks (onTransactionResult, onPostTransactionSuccess,
 * onTransactionError and others) and lead to approval, partial approval, decline, cancel, void or
 * reversal, then signature capture and the receipt dialog. These steps share many boolean fields
 * plus the XID kept in the "Transaction_ID_Pref" preferences, so the branch a callback takes
 * depends on what earlier callbacks set.
 */
package com.nornevo.android.application.payment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.nornevo.android.R;
import com.nornevo.android.application.ApiSettings;
import com.nornevo.android.application.NorneVoActivityBase;
import com.nornevo.android.application.ManagedAlertDialog;
import com.nornevo.android.application.menu.BaseiTransactMenuActivity;
import com.nornevo.android.application.paymentreview.PaymentReviewActivity;
import com.nornevo.android.auth.AuthManager;
import com.nornevo.android.auth.AuthenticationManagerImpl;
import com.nornevo.android.bluetooth.BluetoothEmvHandler;
import com.nornevo.android.bluetooth.DeviceListActivity;
import com.nornevo.android.card.CardBrand;
import com.nornevo.android.card.CardReadException;
import com.nornevo.android.card.CardSwipeData;
import com.nornevo.android.card.CardValidator;
import com.nornevo.android.card.InvalidCardException;
import com.nornevo.android.card.TrackDataParser;
import com.nornevo.android.crypto.AppSettings;
import com.nornevo.android.crypto.CipherHelper;
import com.nornevo.android.crypto.CreditMagParser;
import com.nornevo.android.crypto.HeadsetPlugReceiver;
import com.nornevo.android.crypto.Logger;
import com.nornevo.android.crypto.PaymentCallback;
import com.nornevo.android.crypto.PaymentUtils;
import com.nornevo.android.crypto.ViewRegistry;
import com.nornevo.android.crypto.VoidSettings;
import com.nornevo.android.data.HttpUtil;
import com.nornevo.android.data.ReceiptSendWebService;
import com.nornevo.android.data.TransactionXmlBuilder;
import com.nornevo.android.model.CardTypeSignatureRequired;
import com.nornevo.android.model.PaymentReviewResults;
import com.nornevo.android.model.SimcentIssuerResponse;
import com.nornevo.android.model.SimcentMSRCard;

import magstripe.audio.reader.monitor.AudioMonitor;
import magstripe.audio.reader.monitor.MonitorListener;
import magstripe.audio.reader.monitor.MonitorMessageType;
import magstripe.audio.reader.monitor.decode.DecodeResult;
import magstripe.audio.reader.monitor.decode.DecoderBuilder;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class extends from {@link NorneVoActivityBase} and contains code specific to the sending of a web transaction.
 */
public class TransactionActivity extends NorneVoActivityBase
        implements MonitorListener, View.OnClickListener, PaymentCallback {

    private static final String TAG = "TransactionActivity";
    /**
     * Static, so the rule of one pending recording start holds across every instance of this
     * activity, not per instance; startMonitorTask sets it and MonitorStartTask clears it.
     */
    protected static final AtomicBoolean monitorStarted = new AtomicBoolean(false);
    /**
     * Static so the static AudioMonitorHandler can read it. It is set true when the monitor
     * reports data or a recording error and cleared by onCardRead. While it is true and the reader
     * is connected, other monitor messages leave the decode dialog open.
     */
    private static boolean dataReceived;
    /**
     * Static copy of the last state passed to onReaderConnectionChanged; only
     * AudioMonitorHandler.handleMessage reads it, paired with dataReceived.
     */
    private static boolean readerConnected;

    /**
     * Static, refreshed from getNavigator in onStart and, when still null, in onResume. onResume,
     * updateTransactionTypeState and showWebError use it without a null check, so it must be set
     * before they run.
     */
    private static AuthManager authManager;
    /**
     * Static so the static showDecodingDialog and dismissDecodeDialog can reach it from
     * AudioMonitorHandler. initViews assigns it, so it points at the fragment manager of the last
     * instance that ran initViews.
     */
    static FragmentManager fragmentManager;

    private LinearLayout saleParent, authOnlyParent;
    private TextView saleText, authOnlyText;
    private View cardDataContainer;
    private View selectDeviceContainer;
    private View disabledContainer;
    private ImageView emvImage, itImage;
    /**
     * Finds the input fields by resource id once initViews has registered them, and saves and
     * restores their contents in onSaveInstanceState and restoreState.
     */
    private ViewRegistry fieldViews;
    private TextView submitText, commandMessage;
    private LinearLayout confirmationLayout, emailLayout, noThankYouMessage;
    private TextView noThanksText;
    private TextView receiptQuestionText;
    /**
     * The session's approved amount in dollars, set in onTransactionApproved.
     */
    public double approvedAmount = 0;
    /**
     * Last value written by formatAmountField. An entry over the limit does not update it, so the
     * field is reset to the previous formatted amount.
     */
    private String formattedAmount;
    /**
     * Mirrors the audio reader connection. onReaderConnectionChanged writes it. startMonitorTask
     * starts recording only while it is true, and onTransactionError reads it to pick its error
     * branch.
     */
    protected volatile boolean readerReady = false;
    /**
     * Whether a decode has succeeded at the saved silence level. startAudioMonitor loads it from
     * "pref_silence_level_succeeded" and onCardRead sets it. While it is false, processSamples
     * raises the silence level after each failed swipe and onCardRead shows a calibrating toast
     * instead of a read error.
     */
    protected volatile boolean silenceLevelSucceeded = false;
    private EditText emailInput;
    private RelativeLayout submitButtonView;
    private RelativeLayout customView;
    private RelativeLayout additionalInputView;
    private TextView overlayText;
    private TextView customTextViewData;
    private TextView customTextData;
    private TextView microphoneTextData;
    private TextView deviceTextData;
    private TextView useDifferentText;
    private ProgressBar progressBar;

    /**
     * Receives the results of ReceiptSendWebService; registered for both actions in onResume and
     * removed in onPause.
     */
    private final ResponseReceiver responseReceiver = new ResponseReceiver();
    /**
     * Always prints two decimals, e.g. 7.5 becomes "7.50"; used for on-screen amounts and for the
     * cents conversions before parseInt.
     */
    private final DecimalFormat amountFormat = new DecimalFormat("0.00");

    private Button cancelButton;
    private Button continueButton;
    private TextView partialApprovalText;
    private TextView partialApprovalTitle;
    private TextView partialApprovalMessage;
    private TextView removalMessage;
    private TextView signatureAcceptedText;
    /**
     * Set when the partial-approval continue button is pressed. While it is set, the cancel button
     * skips its partial-approval branch. showInsertCardPrompt clears it.
     */
    private boolean continueChosen = false;
    /**
     * Amount plus second item, rebuilt by each create*TransactionXml call. Zero makes the request
     * a preauth, and showProgressIndicator and startSignatureActivity show it with tip and tax
     * added.
     */
    private double cartTotal = 0;
    private double attemptedAmount = 0;
    /**
     * Amount still owed after a partial approval, computed in onTransactionApproved as attempted
     * minus approved. A value above zero is what the rest of the class treats as an open partial
     * approval; error and result handlers reset it to zero.
     */
    private double remainingAmount = 0;
    private View redIndicator = null;
    private View primaryIndicator = null;

    /**
     * Set by every onPostTransactionSuccess. The next onCardRemoved sends a void of the stored XID
     * and clears it.
     */
    private boolean voidRequested = false;
    /**
     * Both come from the Bluetooth reader's swipe in onCardSwiped. addSwipedTrackData reads them,
     * so they must be set before createMsrTransactionXml runs.
     */
    protected String encryptedTrack1;
    protected String encryptedTrack2;
    /**
     * Set after a decline or error for the two card names checked in onTransactionDeclined and
     * showMessage. The cancel button then shows the receipt dialog with the transaction-report
     * question, and showMessage skips its close-button branch.
     */
    private boolean retryAfterDecline = false;

    /**
     * Tracks decoded from the audio reader, set by AudioMonitorHandler.tryDecode.
     * createManualTransactionXml sends its raw track data instead of the typed card when number
     * and expiry match. clearInputFields drops it, and the instance-state bundle carries it across
     * recreation.
     */
    private CreditMagParser trackData;
    /**
     * Consulted for the holder name only when the first-name view is not registered.
     */
    private TrackDataParser customerNameProvider;
    /**
     * Brand of the card in the current transaction, from parseCardData or addSwipedTrackData; null
     * when the number did not validate. It decides whether a signature is waived.
     */
    private CardBrand cardBrand;
    /**
     * Set when the user cancels while a request is still outstanding, or by a full reset in the
     * cancel listener. onTransactionApproved and onPostTransactionSuccess turn it into a void of
     * the stored XID once the response arrives.
     */
    private boolean cancelUserRequested = false;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * EMV tags of the current chip transaction, stored by submitTransaction.
     * createEmvTransactionXml sends them, and voidTransaction adds the declined tags into this
     * same map.
     */
    private Map<String, String> emvTags;
    /**
     * Tags from onReversalData. When the map is non-empty, voidTransaction sends a reversal
     * instead of a plain void.
     */
    private Map<String, String> declinedEmvTags = null;

    /**
     * Set by the partial-approval continue button and cleared whenever the receipt flow ends.
     * While it is set, onTransactionResult does not start a cancel void and the insert-card prompt
     * shows no collecting amount.
     */
    private boolean receiptRequested = false;

    /**
     * Set by onReversalData and consumed by onTransactionDeclined.
     */
    private boolean reversalPending = false;
    /**
     * Set when a chip cannot be retried or a swipe is taken as fallback. While it is set,
     * onConfirmed sends no manual request and showProgressIndicator hides the do-not-remove text.
     * Cancels and dismissWaitDialog clear it.
     */
    private boolean emvFallback = false;
    /**
     * Set while a void started by onTransactionResult is outstanding, so onTransactionError does
     * not open a second cancel prompt; a successful result clears it.
     */
    private boolean voidInProgress = false;
    /**
     * Set by cardNumberWatcher when a number is typed while readerMode is on. It makes the submit
     * button take the manual path in onClick.
     */
    private boolean submitPending = false;
    /**
     * Set when the receipt email could not be sent for lack of a connection. It keeps the cancel
     * button's partial-approval branch from running.
     */
    private boolean emailRequested = false;
    /**
     * Set by onCardSwiped and consumed by createMsrTransactionXml, which adds customer and
     * application data only while it is set. cardNumberWatcher ignores text changes while it is
     * set.
     */
    private boolean swipeEntry = false;
    private boolean transactionRunning = false;
    /**
     * Set when dismissProgressDialog fails; onResume then removes the dialog fragment with a
     * fragment transaction.
     */
    private boolean dismissFailed = false;
    private ImageButton clearButton;

    private LinearLayout authSaleLayout;
    private TextView authSaleDisclaimer;

    /* these are initialized in bindDialogViews */
    private Button useMicrophoneButton, decideLaterButton;
    /**
     * Plain please-wait dialog created in initViews. It is used while the receipt email is sent,
     * while a cancel waits for the host, and while the payment review result is applied.
     */
    private ProgressDialog progressDialog;

    /**
     * Main status dialog for reader and host progress. bindDialogViews creates it and finds the
     * overlay texts, buttons and progress bar inside it.
     */
    private Dialog mainProgressDialog = null;
    private Dialog appSelectDialog = null;
    private Dialog receiptDialog = null;
    /**
     * Shared by the record-audio, Bluetooth and location permission checks; each rewrites its
     * texts before showing it.
     */
    private Dialog micPermissionDialog = null;
    /**
     * Default shared preferences, set in initViews; onActivityResult fetches them again if still
     * null.
     */
    SharedPreferences prefs;
    /**
     * Amount with the currency pattern removed, set by submitAmount, startReaderTransaction,
     * createEmvTransactionXml and createManualTransactionXml. putItem1, putItem2 and
     * createMsrTransactionXml read it without setting it, so one of those must have run first.
     */
    private String amountText;
    /**
     * Tip, tax and total chosen in PaymentReviewActivity, set from request code 4 and cleared on
     * each submit click; null means no review was done.
     */
    public PaymentReviewResults paymentReview;
    /**
     * Marks that an EMV answer or a void is still outstanding. While it is set, the insert-card
     * prompt, device messages and the progress indicator are suppressed, and an approval that
     * arrives is voided rather than accepted.
     */
    private boolean emvResponsePending = false;
    /**
     * Auth-only choice passed through setCustomerData; onResume and updateTransactionTypeState
     * reset it to sale.
     */
    private boolean authOnlySelected = false;
    /**
     * Set when the user cancels the device-not-found dialog. It lets the audio reader image
     * register a new headset receiver even though one exists.
     */
    private boolean deviceDeclined = false;
    /**
     * approvedFlag and declinedFlag record the last host outcome. The cancel button moves an
     * approval on to signature or receipt only while approvedFlag is set and finishedFlag is not.
     */
    private boolean approvedFlag = false;
    private boolean declinedFlag = false;
    /**
     * Holds "TRUE" after onChipReadFailed and "FALSE" otherwise. onCardSwiped uses it to accept
     * fallback swipes, and the request builders pass it with the track or card data.
     */
    private String msrFallbackFlag = "FALSE";
    private boolean cancelRequested = false;
    /**
     * Set when a result has been turned into a void or cancel, so the cancel button does not move
     * it on to signature or receipt.
     */
    private boolean finishedFlag = false;
    /**
     * Set by onDeviceConnected when the Bluetooth reader reports a connection. resetDeviceState or
     * the audio path in onStart clears it.
     */
    private boolean readerMode = false;
    /**
     * Set by submitTransaction and flipped after use in createEmvTransactionXml. It picks the
     * device identifier for the first setApplicationData call there.
     */
    private boolean simcentDevice = false;
    /**
     * True while the saved device is the audio reader, set in onStart. It keeps auth only
     * available and changes the path that startPaymentFlow and submitAmount take.
     */
    private boolean nornevoDevice = false;
    /**
     * Set with readerMode in onDeviceConnected. It lets a manual request go out without typed card
     * data and helps select onTransactionError's branch.
     */
    private boolean readerEntryAllowed = false;
    /**
     * Set when a web error is shown in manual mode. While it is set, the cancel button cancels at
     * once instead of deferring to the pending response.
     */
    private boolean webRequestPending = false;
    /**
     * Set when an error turns into a cancel prompt. The next showInsertCardPrompt consumes it
     * instead of showing the prompt, and onTransactionResult clears it.
     */
    private boolean skipNextCardPrompt = false;
    /**
     * Second item's label; onPause saves its text as "Item2Name" and initViews puts it back.
     */
    private TextView item2NameLabel;
    /**
     * The amount string handed to bluetoothController.startTransaction, built in
     * startReaderTransaction and by the receipt OK button.
     */
    private String requestedAmount = "";
    private boolean ignoreNextCardNotDetected = false;
    /**
     * Set by onPostTransactionError so the showMessage that follows does not overwrite its
     * message; startReaderTransaction clears it.
     */
    private boolean ignoreNextResult = false;
    private boolean ignoreNextResume = false;
    /**
     * Set when onTransactionApproved voids an approval. The next onDeviceMessage is then skipped,
     * and onTransactionResult does not start a cancel void. submitTransaction clears it.
     */
    private boolean ignoreNextStatus = false;
    /**
     * Cleared by the host callbacks; onConfirmed sends a manual request only while it is false.
     */
    private boolean busy = false;
    /**
     * Raised by the base-class progress and done hooks once a host request has been made, and
     * lowered by prompts and voids. The cancel button does a full input reset only while it is
     * false.
     */
    private boolean requestPending = false;
    /**
     * Registered on the audio reader path in onStart, updateDeviceSelection or
     * onRequestPermissionsResult, and unregistered in onStop. While it is non-null,
     * onDeviceDisconnected ignores Bluetooth disconnects.
     */
    private HeadsetPlugReceiver headsetReceiver;
    private AudioMonitorHandler monitorHandler;
    private AudioMonitor audioMonitor;

    /**
     * Created by connectBluetoothDevice and dropped on disconnect or when onStart takes the audio
     * path; connectSelectedDevice does nothing while it is null.
     */
    private BluetoothEmvHandler bluetoothController = null;

    /**
     * Switches the submit button between starting a reader transaction and posting a typed card.
     */
    private final TextWatcher cardNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // The reader keeps the start-transaction label when the field is empty, when
                // readerMode is off, or when the text came from a swipe. Only typing a number
                // while readerMode is on switches to the plain submit label, dims the EMV image
                // and sets submitPending.
                if (s.toString().length() == 0 || !readerMode || swipeEntry) {
                    if (readerMode) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                emvImage.setAlpha(1F);
                                submitText.setText(getString(R.string.label_submit_start_transaction));
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            submitPending = true;
                            busy = false;
                            submitText.setText(getString(R.string.label_submit));
                            emvImage.setAlpha(0.5F);
                            enableSubmitButton();
                        }
                    });
                }
            } catch (NullPointerException e) {
                Logger.logException("TextChange", e);
            }
        }
    };

    private final TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button appears whenever the amount has text; watchKeyboardVisibility hides
            // it when the keyboard closes.
            if (s.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reformats the amount as dollars and cents after every edit.
            formatAmountField(this, s, R.id.view_amount);
        }
    };

    private final TextWatcher item2Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The second item gets the same cents formatting as the amount.
            formatAmountField(this, s, R.id.view_item_2);
        }
    };
    /**
     * Encrypted track 2 handed over with the EMV tags in submitTransaction and passed to
     * setEmvCardData.
     */
    private String emvTrack2Data = null;
    /**
     * Chip attempt count from onChipReadFailed. onCardSwiped accepts a fallback swipe only when it
     * is 3. startSwipeTransaction and a direct cancel reset it.
     */
    private int fallbackAttempts = 0;


    /**
     * Puts the card-processing texts in the main dialog without showing the dialog; callers use it
     * just before sending a void.
     */
    private void showCardProcessingPrompt() {
        progressBar.setVisibility(View.GONE);
        customTextData.setVisibility(View.VISIBLE);
        overlayText.setVisibility(View.VISIBLE);
        customTextViewData.setVisibility(View.VISIBLE);
        overlayText.setText(getString(R.string.label_card_processing_perform));
        customTextViewData.setText(getString(R.string.label_need_card_processing_perform));
        customTextData.setText(getString(R.string.label_insert_swipe_card));
    }

    /**
     * Sends either a reversal or a void for the given XID. If declinedEmvTags holds tags from
     * onReversalData, they are merged into emvTags, overwriting matching keys, and a reversal is
     * built with reason EMV_CHIP_DECLINED_AFTER_APPROVAL. Otherwise a void with reason
     * EMV_CARD_REMOVAL is built. A null or empty XID leaves the XID unset on the builder.
     */
    private void voidTransaction(String xid) {
        TransactionXmlBuilder builder = new TransactionXmlBuilder(this);
        // The loop needs emvTags to be non-null, which holds once submitTransaction has stored the
        // chip tags. A tag present in both maps ends up with the declined value.
        if (declinedEmvTags != null && declinedEmvTags.size() > 0) {
            for (String emvTag : declinedEmvTags.keySet()) {
                emvTags.put(emvTag, declinedEmvTags.get(emvTag));
            }
            // An empty XID, the default when none was saved, sends the request with no XID set.
            if (xid != null && xid.length() != 0) {
                builder.setVoidCardOperation(xid);
            }
            builder.setReasonCode("EMV_CHIP_DECLINED_AFTER_APPROVAL");
            builder.setReversalEmvTags(emvTags);
        } else {
            if (xid != null && xid.length() != 0) {
                builder.setVoidOperation(xid);
            }
            builder.setReasonCode("EMV_CARD_REMOVAL");
        }
        // All three checks must pass; otherwise only the no-connection text is shown and nothing
        // is sent.
        if (checkApiSettings(true) && checkWebConnection(true) && checkWebService(true)) {
            Bundle requestBundle = new Bundle();
            try {
                String request = builder.toString();
                if (!request.equals("")) {
                    startTransaction(request, requestBundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showConnectionError(1);
        }
    }

    /**
     * Unlike showCardProcessingPrompt, this also shows the dialog and restarts the reader timeout,
     * so bluetoothController must be non-null.
     */
    private void showCancelProcessingPrompt() {
        mainProgressDialog.show();
        overlayText.setVisibility(View.VISIBLE);
        customTextViewData.setVisibility(View.VISIBLE);
        customTextData.setVisibility(View.VISIBLE);
        overlayText.setText(getString(R.string.label_cancel_processing_perform));
        customTextViewData.setText(getString(R.string.label_need_card_processing_perform));
        customTextData.setText(getString(R.string.label_insert_swipe_card));
        bluetoothController.startTimeout();
    }

    /**
     * Each call resets the dialog to the yes/no receipt question, hiding the email form and the
     * thanks message left over from the last receipt.
     */
    private void showReceiptPrompt() {
        receiptDialog.show();
        receiptQuestionText.setText(getString(R.string.would_you_like_a_receipt));
        confirmationLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.GONE);
        noThankYouMessage.setVisibility(View.GONE);
    }

    /**
     * Treats what is left after removing the parseint_replaceall_dollar pattern as a count of
     * cents. If that leaves "1234", the field becomes "$12.34"; "5" becomes "$0.05".
     */
    private void formatAmountField(@NonNull TextWatcher watcher, @NonNull Editable s, int fieldId) {
        // The field may not exist in the current layout; the edit then stays as typed.
        if (findViewById(fieldId) == null) {
            return;
        }
        String initialString = s.toString();

        // Transform initialString
        if (initialString.length() > 0) {
            // stop listening. multiple afterTextChanged() events will wreak havoc
            ((EditText) findViewById(fieldId)).removeTextChangedListener(watcher);

            // The remainder must be plain digits for parseInt; an empty remainder counts as zero
            // cents.
            String amountString = initialString.replaceAll(getString(R.string.parseint_replaceall_dollar), "");
            int amountVal;
            if (amountString.length() == 0) {
                amountVal = 0;
            } else {
                amountVal = Integer.parseInt(amountString);
            }

            // 99999999 cents is $999,999.99. A larger value shows a toast, and the field is reset
            // to formattedAmount from the previous edit.
            if (amountVal <= 99999999) {
                // divide with a rounding mode keeps the dividend's scale of 2, so 1234 becomes
                // 1234.00 / 100 = 12.34.
                formattedAmount = "$" + new BigDecimal(amountVal).setScale(2, BigDecimal.ROUND_FLOOR).divide(
                        new BigDecimal(100), BigDecimal.ROUND_FLOOR).toString();
            } else {
                Toast.makeText(this, R.string.error_enter_below, Toast.LENGTH_SHORT).show();
            }

            // setText would call this watcher again, which is why it was removed above. The cursor
            // goes to the end, so further typing keeps appending cents.
            fieldViews.getEditText(fieldId).setText(formattedAmount);
            fieldViews.getEditText(fieldId).setSelection(formattedAmount.length());
            ((EditText) findViewById(fieldId)).addTextChangedListener(watcher);
        }
    }

    /**
     * Whole-string match against the regex_email_pattern resource; the caller trims the text
     * first.
     */
    private boolean isValidEmail(@NonNull String emailText) {

        final Pattern emailPattern = Pattern.compile(getString(R.string.regex_email_pattern));
        Matcher matcher = emailPattern.matcher(emailText);
        return matcher.matches();
    }

    /**
     * Posted to the UI thread so reader and host callbacks on other threads can call it.
     */
    private void enableSubmitButton() {
        runOnUiThread(new Runnable() {
            public void run() {
                submitButtonView.setBackgroundResource(R.drawable.button_background_primary);
                submitButtonView.setEnabled(true);
            }
        });
    }

    /**
     * Detaches the handler before stopping, so any message still queued finds no monitor or
     * activity. Both references end up null, and startAudioMonitor builds new ones.
     */
    private void stopAudioMonitor() {
        if (monitorHandler != null) {
            monitorHandler.setMonitor(null);
            monitorHandler.setActivity(null);
            monitorHandler = null;
        }

        if (audioMonitor != null) {
            Logger.logInfo(TAG, "Stopping recording");
            if (audioMonitor.isRecording()) {
                audioMonitor.stopRecording();
            }

            audioMonitor = null;
        }
    }

    /**
     * Removes every match of the replace_dollar resource pattern and trims. Callers parse the
     * result with Double.parseDouble or compare it with "0.00".
     */
    private String stripCurrencySymbol(final String amountToStrip) {
        return amountToStrip.replaceAll(getString(R.string.replace_dollar), "").trim();
    }

    /**
     * The decline path only warns and rebinds the field labels; nothing is sent.
     */
    private View.OnClickListener createSurchargeDeclineListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(TransactionActivity.this, R.string.error_surcharge_not_accepted, Toast.LENGTH_LONG).show();
                fieldViews.bindLabels();
            }
        };
    }

    /**
     * Runs proceedListener at once when the surcharge preference is off. When it is on, the
     * proceed step waits for the confirmation dialog, so callers must not rely on the request
     * having been built by the time this returns.
     */
    private void runAfterSurchargeCheck(@NonNull Context context, @NonNull Bundle bundle, @NonNull View.OnClickListener proceedListener, @NonNull View.OnClickListener declineListener) {
        boolean isSurchargeEnabled = prefs.getBoolean("pref_is_surcharge_enable", false);

        if (isSurchargeEnabled) {
            // The preference and a fixed notice are written back here, so the confirmation always
            // shows the same notice text.
            prefs.edit().putBoolean("pref_is_surcharge_enable", true).apply();
            prefs.edit().putString("pref_surcharge_notice", "Test Server Surcharge Notice").apply();

            final BigDecimal surcharge = new BigDecimal("2.15");

            // confirm the surcharge is okay with the user.
            PaymentUtils.showSurchargeConfirm(context, surcharge, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The surcharge reaches the request only through this bundle key.
                    // proceedListener is called with a null view, which every caller ignores.
                    bundle.putString("SurchargeAmount", surcharge.toString());
                    proceedListener.onClick(null);
                }
            }, declineListener);
        } else {
            proceedListener.onClick(null);
        }
    }

    /**
     * Starts from the passed total and adds tip and tax with "$" removed. For example, 10.00 with
     * tip "$1.50" and tax "$0.83" gives 12.33. A null review or a missing value adds nothing; a
     * value that is not numeric throws NumberFormatException.
     */
    private double addTipAndTax(double cartTotal, PaymentReviewResults paymentReview) {
        if (paymentReview == null) return cartTotal;
        if (paymentReview.getTip() != null) {
            if (paymentReview.getTip().getValue() != null) {
                cartTotal += Double.valueOf(paymentReview.getTip().getValue().replace("$", ""));
            }
        }
        if (paymentReview.getTax() != null) {
            if (paymentReview.getTax().getValue() != null) {
                cartTotal += Double.valueOf(paymentReview.getTax().getValue().replace("$", ""));
            }
        }
        return cartTotal;
    }

    /**
     * Static so AudioMonitorHandler and onCardRead can close the decode dialog through the shared
     * fragmentManager; any failure is printed and ignored.
     */
    static void dismissDecodeDialog() {
        try {
            final Fragment dialogFragment = fragmentManager.findFragmentByTag(
                    "NorneVoActivityBase.DecodeProgressDialog");

            if (dialogFragment != null) {
                ((DialogFragment) dialogFragment).dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With no focused view, requireNonNull throws and the catch turns the call into a no-op.
     */
    private static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.
                            getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    Objects.requireNonNull(activity.getCurrentFocus()).getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard using the amount field's window token, which works even when nothing has
     * focus.
     */
    private void hideKeyboardFromAmount() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(findViewById(R.id.view_amount).getWindowToken(), 0);
    }

    /**
     * Runs on every layout pass. The keyboard height is root height minus the bottom of the
     * visible frame, and 15% of the screen or less counts as closed. With a 2000 px root, a frame
     * bottom of 1900 gives 100 ≤ 300, so the clear button hides; a bottom of 1200 gives 800 and
     * nothing changes.
     */
    private void watchKeyboardVisibility() {
        final RelativeLayout mainView = findViewById(R.id.main_view);
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mainView.getWindowVisibleDisplayFrame(r);
                int screenHeight = mainView.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight <= screenHeight * 0.15) {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds the handler and monitor and links them both ways, then applies sample rate and
     * silence level from default preferences, both stored as strings and parsed base 10. Recording
     * does not start here; startMonitorTask starts it once the reader connects.
     */
    private void startAudioMonitor() {
        monitorHandler = new AudioMonitorHandler(); // to read audio data from monitor
        monitorHandler.setContext(this);
        audioMonitor = new AudioMonitor(monitorHandler);
        monitorHandler.setMonitor(audioMonitor);
        monitorHandler.setActivity(this);

        // initialize the settings
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

            int rate = Integer.parseInt(settings.getString("pref_sample_rate",
                    getString(R.string.val_sample_rate_default)));
            int silenceLevel = Integer.parseInt(settings.getString("pref_silence_level",
                    getString(R.string.val_silence_level_default)), 10);

            silenceLevelSucceeded = settings.getBoolean("pref_silence_level_succeeded", false);

            Logger.logWarning(TAG, "initial silenceLevel for monitor: " + silenceLevel);

            audioMonitor.setSampleRate(rate);
            audioMonitor.setSilenceLevel(silenceLevel);
        } catch (Exception e) {
            // If either stored value does not parse, the failure is printed and neither setting is
            // applied.
            e.printStackTrace();
        }
    }

    /**
     * Replaces bluetoothController with a new handler on every call, then takes one of three
     * outcomes. With no adapter it shows a toast and resets. A disabled adapter is asked to enable
     * with request code 881, and onActivityResult calls back here on success. Otherwise, when both
     * permission checks pass, DeviceListActivity opens with request code 2.
     */
    private void connectBluetoothDevice() {
        bluetoothController = new BluetoothEmvHandler(this, this);
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            Logger.logDebug(TAG, "This device does not have a Bluetooth adapter");
            Toast.makeText(this, R.string.no_bluetooth_adapter, Toast.LENGTH_SHORT).show();
            resetDeviceState();
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 881);
            resetDeviceState();
        } else if (!checkBluetoothPermission() && !checkBluetoothAdminPermission()) {
            // Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            // Each check returns true, and may show the permission dialog, when transactions are
            // not allowed or the permission is missing. The admin check runs only if the first one
            // passes.
            startActivityForResult(serverIntent, 2);
            deviceDeclined = false;
            emvImage.setVisibility(View.VISIBLE);
            itImage.setVisibility(View.GONE);
            updateTransactionTypeState();
            resetAmountFields();
        }
    }

    /**
     * Creates the main, permission and receipt dialogs and binds the views and buttons inside
     * them. initViews calls it before anything else touches those views.
     */
    private void bindDialogViews() {
        mainProgressDialog = PaymentUtils.createCustomDialog(this);
        findViewById(R.id.view_amount).requestFocusFromTouch();
        micPermissionDialog = PaymentUtils.createPermissionDialog(this);
        receiptDialog = PaymentUtils.createPaymentDialog(this);
        redIndicator = findViewById(R.id.red_indicator);
        primaryIndicator = findViewById(R.id.primary_indicator);
        overlayText = mainProgressDialog.findViewById(R.id.customTextOverlay);
        customTextViewData = mainProgressDialog.findViewById(R.id.customTextViewData);
        customTextData = mainProgressDialog.findViewById(R.id.customTexData);
        partialApprovalTitle = mainProgressDialog.findViewById(R.id.partialApprovalTitle);
        partialApprovalText = mainProgressDialog.findViewById(R.id.partialApproval);
        partialApprovalMessage = mainProgressDialog.findViewById(R.id.pritialApprovalMessage);
        removalMessage = mainProgressDialog.findViewById(R.id.removalMessage);
        continueButton = mainProgressDialog.findViewById(R.id.continueButton);
        submitButtonView = findViewById(R.id.submit_button_view);
        Button emailButton = receiptDialog.findViewById(R.id.emailButton);
        Button noThanksButton = receiptDialog.findViewById(R.id.noThankYouButton);
        confirmationLayout = receiptDialog.findViewById(R.id.confirmationLinearLayout);
        noThankYouMessage = receiptDialog.findViewById(R.id.noThankYouLayoutMessage);
        noThanksText = receiptDialog.findViewById(R.id.noThanksId);
        signatureAcceptedText = receiptDialog.findViewById(R.id.signatureAccepted);
        receiptQuestionText = receiptDialog.findViewById(R.id.wouldLikeReceipt);
        final Button okButton = receiptDialog.findViewById(R.id.okButton);
        emailLayout = receiptDialog.findViewById(R.id.emailLinearLayout);
        confirmationLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.GONE);
        noThankYouMessage.setVisibility(View.GONE);
        emailInput = receiptDialog.findViewById(R.id.emailEditText);
        final TextView sendButton = receiptDialog.findViewById(R.id.sendEmailButton);
        TextView cancelEmailButton = receiptDialog.findViewById(R.id.cancelButton);
        customView = findViewById(R.id.customView);
        additionalInputView = findViewById(R.id.additional_input_view);
        customView.setVisibility(View.GONE);
        cancelButton = mainProgressDialog.findViewById(R.id.cancelButton);
        // The cancel listener needs cancelButton, so it is attached only after the lookup above.
        setCancelButtonListener();
        progressBar = mainProgressDialog.findViewById(R.id.loadProgress);
        useMicrophoneButton = micPermissionDialog.findViewById(R.id.useMicroPhoneButton);
        decideLaterButton = micPermissionDialog.findViewById(R.id.decideLaterMicroPhoneButton);
        useDifferentText = micPermissionDialog.findViewById(R.id.useDifferentText);
        deviceTextData = micPermissionDialog.findViewById(R.id.deviceTextData);
        microphoneTextData = micPermissionDialog.findViewById(R.id.microPhoneTexData);
        // Leaving the email form ends the receipt flow with the thanks message.
        cancelEmailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideSoftKeyboard(TransactionActivity.this);
                emailInput.setText("");
                showReceiptThanks();
            }
        });

        // OK either continues a partial approval on the reader or closes the receipt flow.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // With money still owed, the remainder goes back to the reader. 7.5
                            // formats as "7.50"; the parseint pattern is then removed and the rest
                            // must parse as an int, the same conversion startReaderTransaction
                            // uses.
                            if (remainingAmount > 0) {
                                String remainingText = amountFormat.format(remainingAmount);
                                int remainingCents = Integer.parseInt(remainingText.replaceAll(getString(R.string.parseint_replaceall_dollar), ""));
                                requestedAmount = String.valueOf(remainingCents);
                                bluetoothController.startTransaction(requestedAmount);
                                receiptDialog.dismiss();
                            } else {
                                receiptDialog.dismiss();
                                getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                findViewById(R.id.view_amount).requestFocus();

                                // The review prompt is offered only when the dialog ended on one
                                // of the two thanks texts, that is after no-thanks, cancel or a
                                // sent email.
                                if (noThanksText != null) {
                                    if (noThanksText.getText().equals(getString(
                                            R.string.label_thanks_partial)) ||
                                            noThanksText.getText().equals(getString(
                                                    R.string.label_thanks))) {
                                        promptForReview();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Switches the dialog from the question to the email form with an empty address.
        emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                confirmationLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                emailInput.setText("");
            }
        });

        noThanksButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showReceiptThanks();
            }
        });

        // An address that fails isValidEmail sends nothing; a toast asks again.
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isValidEmail(emailInput.getText().toString().trim())) {
                    hideSoftKeyboard(TransactionActivity.this);
                    receiptRequested = false;
                    progressDialog.show();
                    Intent intent;
                    SharedPreferences settings =
                            getSharedPreferences(
                                    "Transaction_ID_Pref", Context.MODE_PRIVATE);
                    // Prefers "auth_xid", which submitTransaction copies after an EMV post, and
                    // falls back to "XID". An empty XID is still sent.
                    String xid = settings.getString("auth_xid",
                            settings.getString("XID", ""));

                    if (checkApiSettings(true) && checkWebConnection(true) && checkWebService(true)) {
                        intent = new Intent(TransactionActivity.this, ReceiptSendWebService.class);
                        intent.putExtra("xid", xid);
                        intent.putExtra("email", emailInput.getText().toString().trim());
                        // ReceiptSendWebService answers with broadcasts that ResponseReceiver
                        // handles; that also dismisses the progress dialog shown above.
                        startService(intent);
                    } else {
                        // Without a connection the main dialog shows the error, and emailRequested
                        // keeps the cancel button off its partial-approval branch.
                        emailRequested = true;
                        showConnectionError(2);
                    }
                } else {
                    Toast.makeText(TransactionActivity.this, "Please enter valid email id", Toast.LENGTH_LONG).show();
                }
            }
        });

        // During a partial approval, onTransactionApproved labels this button cancel. Pressing it
        // gives up the remainder, resets the dialog to a not-completed message with a close
        // button, and voids the stored XID.
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // receiptRequested stops onTransactionResult's cancel branch from starting a
                // second void when the answer to this one arrives.
                continueChosen = true;
                receiptRequested = true;
                partialApprovalTitle.setVisibility(View.GONE);
                partialApprovalText.setVisibility(View.GONE);
                partialApprovalMessage.setVisibility(View.GONE);
                removalMessage.setVisibility(View.GONE);
                commandMessage.setVisibility(View.GONE);
                customTextData.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                customTextData.setVisibility(View.GONE);
                customTextViewData.setVisibility(View.GONE);
                fieldViews.getEditText(R.id.view_amount).setText("");
                overlayText.setText(getString(R.string.Transaction_was_not_completed));
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(getString(R.string.label_close_device));
                SharedPreferences settings = getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE);
                String xid = settings.getString("XID", "");
                voidTransaction(xid);
            }
        });
    }

    /**
     * Shows the image of the device saved in "pref_device", or neither when unset, and wires each
     * image to switch to its device.
     */
    private void updateDeviceSelection() {
        Logger.logInfo(TAG, "select the device");
        if (getString(R.string.label_simcent_name).equals(prefs.getString("pref_device", ""))) {
            emvImage.setVisibility(View.VISIBLE);
            itImage.setVisibility(View.GONE);
        } else if (getString(R.string.label_nornevo_name).equals(prefs.getString("pref_device", ""))) {
            emvImage.setVisibility(View.GONE);
            itImage.setVisibility(View.VISIBLE);
        }

        emvImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The EMV image saves the choice and starts the Bluetooth connection.
                prefs.edit().putString("pref_device", getString(R.string.label_simcent_name)).apply();
                AppSettings.saveString(TransactionActivity.this, getString(R.string.label_simcent_name));
                connectBluetoothDevice();
            }
        });

        itImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The audio reader is set up only when the record-audio check passes by returning
                // false; otherwise that check has shown the permission dialog. An existing
                // receiver is replaced only after the user declined the Bluetooth device.
                if (!checkRecordAudioPermission()) {
                    if (headsetReceiver == null || deviceDeclined) {
                        // A receiver and monitor set up earlier are released before being replaced.
                        if (headsetReceiver != null) {
                            unregisterReceiver(headsetReceiver);
                        }
                        stopAudioMonitor();
                        // The red indicator stays until onReaderConnectionChanged reports a
                        // connection.
                        redIndicator.setVisibility(View.VISIBLE);
                        headsetReceiver = new HeadsetPlugReceiver(TransactionActivity.this);
                        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                        registerReceiver(headsetReceiver, headsetFilter);
                        startAudioMonitor();
                        prefs.edit().putString("pref_device", getString(R.string.label_nornevo_name)).apply();
                        AppSettings.saveString(TransactionActivity.this, getString(R.string.label_nornevo_name));
                        emvImage.setVisibility(View.GONE);
                        updateTransactionTypeState();
                    }
                }
            }
        });

    }

    /**
     * Returns true, meaning the reader cannot be used, when the current permissions do not allow
     * running transactions (no dialog then) or when RECORD_AUDIO is not granted. On API 23 and
     * later, the missing permission also shows the dialog with record-audio texts.
     */
    private boolean checkRecordAudioPermission() {
        boolean transactionsDisabled = !BaseiTransactMenuActivity.Companion.getCurrentPermissions().isRunningTransaction();
        if (transactionsDisabled) {
            return true;
        }
        boolean permissionNotGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionNotGranted) {
                useDifferentText.setText(getString(R.string.label_use_device));
                deviceTextData.setText(getString(R.string.label_device_message));
                microphoneTextData.setText(getString(R.string.label_device_text_data));
                useMicrophoneButton.setText(getString(R.string.label_use_device_message));
                micPermissionDialog.show();
            }
        }
        return permissionNotGranted;
    }

    /**
     * Same contract as checkRecordAudioPermission for BLUETOOTH_ADMIN, with the Bluetooth texts in
     * the dialog.
     */
    private boolean checkBluetoothAdminPermission() {
        boolean transactionsDisabled = !BaseiTransactMenuActivity.Companion.getCurrentPermissions().isRunningTransaction();
        if (transactionsDisabled) {
            return true;
        }
        boolean permissionNotGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionNotGranted) {
                useDifferentText.setText(getString(R.string.label_use_iMagPay_device));
                deviceTextData.setText(getString(R.string.label_device_iMagPay_message));
                microphoneTextData.setText(getString(R.string.label_device_iMagPay_text_data));
                useMicrophoneButton.setText(getString(R.string.label_use_device_iMagPay_message));
                micPermissionDialog.show();
            }
        }
        return permissionNotGranted;
    }

    /**
     * Same contract for BLUETOOTH; connectBluetoothDevice runs it first.
     */
    private boolean checkBluetoothPermission() {
        boolean transactionsDisabled = !BaseiTransactMenuActivity.Companion.getCurrentPermissions().isRunningTransaction();
        if (transactionsDisabled) {
            return true;
        }
        boolean permissionNotGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionNotGranted) {
                useDifferentText.setText(getString(R.string.label_use_iMagPay_device));
                deviceTextData.setText(getString(R.string.label_device_iMagPay_message));
                microphoneTextData.setText(getString(R.string.label_device_iMagPay_text_data));
                useMicrophoneButton.setText(getString(R.string.label_use_device_iMagPay_message));
                micPermissionDialog.show();
            }
        }
        return permissionNotGranted;
    }

    /**
     * Same contract for any permission passed in, with the location texts. onStart calls it for
     * ACCESS_FINE_LOCATION only to show the dialog and ignores the result.
     */
    private boolean checkLocationPermission(Context context, String permission) {
        boolean transactionsDisabled = !BaseiTransactMenuActivity.Companion.getCurrentPermissions().isRunningTransaction();
        if (transactionsDisabled)
            return true;
        boolean permissionNotGranted =
                ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionNotGranted) {
                useDifferentText.setText(getString(R.string.label_use_location_device));
                deviceTextData.setText(getString(R.string.label_device_location_message));
                microphoneTextData.setText(getString(R.string.label_device_iMagPay_text_data));
                useMicrophoneButton.setText(getString(R.string.label_use_device_location_message));
                micPermissionDialog.show();
            }
        }
        return permissionNotGranted;
    }

    /**
     * One receiver is registered under two filters; the single unregisterReceiver in onPause
     * removes both registrations.
     */
    private void registerResponseReceivers() {
        IntentFilter responseFilter = new IntentFilter("sendreceiveresponse");
        IntentFilter errorFilter = new IntentFilter("SendReceiveErrorResponse");
        registerReceiver(responseReceiver, responseFilter);
        registerReceiver(responseReceiver, errorFilter);
    }

    /**
     * Removes the processing dialog fragment through a fragment transaction. onResume uses it
     * after a direct dismiss failed; failures here are ignored.
     */
    private void dismissTransactionProgressDialog() {
        try {
            final FragmentManager fragManager = getSupportFragmentManager();
            final Fragment dialogFragment = fragManager.findFragmentByTag(
                    "NorneVoActivityBase.TransactionProgressDialog");

            if (dialogFragment == null) {
                return;
            }

            FragmentTransaction transaction =
                    fragManager.beginTransaction();

            transaction.remove(dialogFragment);
            transaction.commit();
        } catch (Exception e) {
            // ignore for now;
        }
    }

    /**
     * Clears every input field, including the amount, and drops the audio track data so a later
     * typed card cannot match an old swipe. amountText is left as it was.
     */
    private void clearInputFields() {
        fieldViews.getTextView(R.id.view_description).setText("");
        fieldViews.getTextView(R.id.view_item_2_label).setText("");
        fieldViews.getEditText(R.id.view_item_2).setText("");
        fieldViews.getTextView(R.id.view_card_number).setText("");
        fieldViews.getTextView(R.id.view_exp_month).setText("");
        fieldViews.getTextView(R.id.view_exp_year).setText("");
        fieldViews.getTextView(R.id.view_cvv).setText("");
        fieldViews.getTextView(R.id.view_first_name).setText("");
        fieldViews.getTextView(R.id.view_last_name).setText("");
        fieldViews.getTextView(R.id.view_zip).setText("");
        fieldViews.getTextView(R.id.view_email).setText("");
        fieldViews.getTextView(R.id.merchant_address).setText("");
        fieldViews.getEditText(R.id.view_amount).setText("");
        commandMessage.setVisibility(View.GONE);
        trackData = null;
    }

    /**
     * Copies account number and expiry from an audio-reader decode into the card fields and
     * empties the CVV.
     */
    private void fillCardFields(CardSwipeData card) {
        fieldViews.getTextView(R.id.view_card_number).setText(card.getAccountNumber());
        fieldViews.getTextView(R.id.view_exp_month).setText(card.getExpiryMonth());
        fieldViews.getTextView(R.id.view_exp_year).setText(card.getExpiryYear());
        fieldViews.getTextView(R.id.view_cvv).setText("");
    }

    /**
     * An invalid or unrecognised number leaves cardBrand null, and isSignatureWaived then receives
     * null.
     */
    private void parseCardData(String cardNumber) {
        try {
            // lets javac accept the catch below; the call may throw it without declaring it
            if (false) {
                throw (InvalidCardException) null;
            }
            cardBrand = CardValidator.getCardBrand(cardNumber);
        } catch (InvalidCardException e) {
            cardBrand = null;
        }
    }

    /**
     * Only changes the selected look of the two options; callers set authOnlySelected themselves.
     * Any other id is logged and ignored.
     */
    private void setTransactionTypeSelection(int viewId) {

        switch (viewId) {
            case R.id.left_text:
                saleParent.setSelected(true);
                authOnlyParent.setSelected(false);
                break;

            case R.id.right_text:
                saleParent.setSelected(false);
                authOnlyParent.setSelected(true);
                break;

            default:
                Logger.logDebug(TAG, "TransactionActivity.java - Please specify which view to select when using setTransactionTypeDisplay.");
                break;
        }

    }

    /**
     * Large centered toast; the text style differs on API 26 and later.
     */
    private void showCenteredToast(final String message,
                                   final int toastDuration) {
        final Spannable spannable = new SpannableStringBuilder(message);
        spannable.setSpan(
                new TextAppearanceSpan(this, (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.O)? android.R.style.TextAppearance_Large : android.R.style.TextAppearance_Large_Inverse), 0,
                spannable.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        Toast toast = Toast.makeText(this, spannable, toastDuration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Same as showCenteredToast, for a string resource.
     */
    private void showCenteredToastResource(int msgId,
                                           final int toastDuration) {
        final Spannable spannable = new SpannableStringBuilder(getString(msgId));
        spannable.setSpan(
                new TextAppearanceSpan(this, (Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.O)? android.R.style.TextAppearance_Large : android.R.style.TextAppearance_Large_Inverse), 0,
                spannable.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        Toast toast = Toast.makeText(this, spannable, toastDuration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Static so AudioMonitorHandler can call it. The tag lookup keeps repeated monitor messages
     * from stacking dialogs, and context only supplies the message text.
     */
    static void showDecodingDialog(final Context context) {

        try {
            Fragment frag = fragmentManager.findFragmentByTag(
                    "NorneVoActivityBase.DecodeProgressDialog");

            if (frag == null) {
                final ManagedAlertDialog dialog = ManagedAlertDialog.factory
                        .createProgress(context.getString(R.string.label_decoding_message));
                dialog.show(fragmentManager,
                        "NorneVoActivityBase.DecodeProgressDialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showWebError(String message) {
        // After onSaveInstanceState no dialog can be shown; the failure notification carries it.
        if (getSupportFragmentManager().isStateSaved()) {
            return;
        }
        // This exact message, compared without case, opens the authentication error dialog; any
        // other message becomes a plain message dialog.
        if ("Invalid login credentials".equalsIgnoreCase(message)) {
            ManagedAlertDialog.factory.createAuthError(this, authManager).show(
                    getSupportFragmentManager(), TAG);
        } else {
            showMessageDialog(message, fieldViews);
        }
    }

    /**
     * Dismisses the processing dialog by its tag. When dismiss throws, dismissFailed makes
     * onResume remove the fragment instead.
     */
    private void dismissProgressDialog() {
        try {
            Fragment frag = getSupportFragmentManager().findFragmentByTag("NorneVoActivityBase.TransactionProgressDialog");
            if (frag != null) {
                ((DialogFragment) frag).dismiss();
            }
        } catch (Exception e) {
            dismissFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Toggles the optional fields panel, choosing the animation from the state before the toggle.
     */
    private void toggleOptionalFields() {
        LinearLayout view = findViewById(R.id.optional_view);
        int visibility = view.getVisibility();

        final Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in);
        final Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out);
        view.startAnimation(visibility == View.VISIBLE ? in : out);
        view.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * The cancel button has three meanings, chosen by its label and the state. With the continue
     * label it follows a result. During an open partial approval it gives up the remainder.
     * Otherwise it cancels the running transaction.
     */
    private void setCancelButtonListener() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This branch runs when the label reads label_continue_transaction. onTransactionApproved,
                // onTransactionDeclined, showMessage, onPostTransactionError and onTransactionError set
                // that label after a result.
                if (cancelButton.getText() != null &&
                        cancelButton.getText().equals(getString(
                                R.string.label_continue_transaction))) {
                    Logger.logInfo(TAG, "Cancel transaction button");

                    // The reader operation is cancelled and the per-transaction flags are reset
                    // before deciding where an approval goes next.
                    bluetoothController.cancelOperation();
                    transactionRunning = false;
                    cancelRequested = true;
                    emvResponsePending = false;
                    submitPending = false;
                    emvFallback = false;
                    declinedFlag = false;
                    msrFallbackFlag = "FALSE";

                    // cancelRequested was just set and declinedFlag cleared, so this reduces to an
                    // approval that no void has finished.
                    if (approvedFlag && cancelRequested && !finishedFlag && !declinedFlag) {
                        cancelRequested = false;
                        approvedFlag = false;
                        String cvmResults = ApiSettings.FACTORY.getInstance().getCvmResults();
                        // The signature screen opens when isSignatureWaived is false and the stored CVM
                        // results contain either marker. Otherwise the receipt prompt is shown
                        // directly.
                        if (!(CardTypeSignatureRequired.Companion.isSignatureWaived(cardBrand, BaseiTransactMenuActivity.Companion.getCurrentCardTypeSignatureRequired())) && (cvmResults.contains("5E0") || cvmResults.contains("1E0"))) {
                            startSignatureActivity();
                            ApiSettings.FACTORY.getInstance().setCvmResults("");
                        } else {
                            // During a partial approval, the approved amount is turned from its
                            // "0.00" form into an int once the pattern is removed, then goes back
                            // into the amount field, where amountWatcher reformats it.
                            if (remainingAmount > 0) {
                                String approvedText = amountFormat.format(approvedAmount);
                                int approvedCents = Integer.parseInt(approvedText
                                        .replaceAll(getString(R.string.parseint_replaceall_dollar), ""));
                                fieldViews.getEditText(R.id.view_amount).setText(String.valueOf(approvedCents));
                            } else {
                                fieldViews.getEditText(R.id.view_amount).setText("");
                            }

                            signatureAcceptedText.setVisibility(View.GONE);
                            showReceiptPrompt();
                        }
                    } else if (retryAfterDecline) {
                        // After a decline for one of the two retried card names, the receipt
                        // dialog asks the transaction-report question instead.
                        retryAfterDecline = false;
                        fieldViews.getEditText(R.id.view_amount).setText("");
                        receiptDialog.show();
                        signatureAcceptedText.setVisibility(View.GONE);
                        confirmationLayout.setVisibility(View.VISIBLE);
                        receiptQuestionText.setText(getString(R.string.label_transaction_report));
                        emailLayout.setVisibility(View.GONE);
                        noThankYouMessage.setVisibility(View.GONE);
                    }
                    // Both dialogs close on every continue press.
                    progressBar.setVisibility(View.GONE);
                    overlayText.setTextColor(ContextCompat.getColor(TransactionActivity.this, R.color.black));
                    overlayText.setVisibility(View.GONE);
                    customTextViewData.setVisibility(View.GONE);
                    customTextData.setVisibility(View.GONE);
                    progressDialog.dismiss();
                    mainProgressDialog.dismiss();
                    // The inputs are fully reset only when no request is pending and the dialog's
                    // second line shows something other than please-wait.
                    if (!requestPending && !customTextViewData.getText().toString().isEmpty() && !customTextViewData.getText().toString().equals(getString(R.string.label_please_wait))) {
                        requestPending = false;
                        cancelUserRequested = true;
                        fieldViews.getEditText(R.id.view_amount).setText("");
                        enableSubmitButton();
                        clearInputFields();
                    }
                    Logger.logInfo(TAG, "Hit the cancel button. 1");
                } else if (remainingAmount != 0 && !continueChosen &&
                        !emailRequested) {
                    // An open partial approval with neither continue nor email chosen: cancel
                    // means giving up the remainder, so the stored XID is voided.
                    if (!continueChosen && !emailRequested) {
                        fieldViews.getEditText(R.id.view_amount).setText("");
                        partialApprovalText.setVisibility(View.GONE);
                        overlayText.setText(getString(R.string.label_transaction_history_review));
                        cancelButton.setVisibility(View.VISIBLE);
                        cancelButton.setText(getString(R.string.label_close_device));
                        Logger.logInfo(TAG, "Hit the cancel button. 3");
                        SharedPreferences settings = getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE);
                        String xid = settings.getString("XID", "");
                        voidTransaction(xid);
                    }
                } else {
                    cancelRequested = true;
                    // A request may still be waiting, shown by please-wait or processing text,
                    // with no web error pending. In that case the cancel is not sent now.
                    // cancelUserRequested makes onTransactionApproved or onPostTransactionSuccess void the
                    // transaction once the response arrives.
                    if ((customTextViewData.getText().toString().equals(
                            getString(R.string.label_please_wait)) && !webRequestPending) ||
                            (overlayText.getText().toString().equals(
                                    getString(R.string.label_processing_message)) && !webRequestPending)) {

                        cancelUserRequested = true;

                        progressDialog.setCanceledOnTouchOutside(true);

                        progressDialog.setCancelable(true);
                        progressDialog.show();
                    } else {
                        // Nothing is pending, so the reader is cancelled now and every
                        // per-transaction flag, including the fallback count, is reset.
                        bluetoothController.cancelOperation();
                        webRequestPending = false;
                        transactionRunning = false;
                        emailRequested = false;
                        emvResponsePending = false;
                        submitPending = false;
                        emvFallback = false;
                        declinedFlag = false;
                        msrFallbackFlag = "FALSE";
                        fallbackAttempts = 0;
                        progressBar.setVisibility(View.GONE);
                        fieldViews.getEditText(R.id.view_amount).setText("");
                        overlayText.setTextColor(getResources().getColor(R.color.black));
                        overlayText.setVisibility(View.GONE);
                        customTextViewData.setVisibility(View.GONE);
                        customTextData.setVisibility(View.GONE);
                        progressDialog.dismiss();
                    }
                    // Runs for both the deferred and the immediate cancel.
                    mainProgressDialog.dismiss();
                    Logger.logInfo(TAG, "Hit the cancel button. 2");
                }
            }
        });
    }

    /**
     * Offers the rating prompt at most once a week, and never again after the user answers great.
     */
    private void promptForReview() {
        if (PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean("pref_review_prompt", false)) {
            return;
        }

        long lastShowTime = PreferenceManager.getDefaultSharedPreferences(this).
                getLong("pref_review_last_show_time", 0L);

        long now = new Date().getTime();
        // 1000*60*60*24*7 = 604,800,000 ms, which fits in an int. Only a not-so-good answer
        // records the time, so a dialog dismissed without an answer can appear again on the next
        // eligible receipt.
        if (now < (lastShowTime + (1000 * 60 * 60 * 24 * 7))) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.how_did_we_do);
        // Not so good stores the time and then offers a call to the number in the brandPhone
        // resource.
        builder.setNegativeButton(R.string.not_so_good,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        PreferenceManager.getDefaultSharedPreferences(
                                TransactionActivity.this).edit().putLong(
                                "pref_review_last_show_time", now).
                                apply();
                        dismissAppSelectDialog();

                        AlertDialog.Builder supportBuilder = new AlertDialog.Builder(
                                TransactionActivity.this);
                        supportBuilder.setTitle(R.string.thanks_for_your_honesty);
                        supportBuilder.setMessage(R.string.have_some_ideas);
                        supportBuilder.setNegativeButton(R.string.nevermind,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dismissAppSelectDialog();
                                    }
                                });
                        supportBuilder.setPositiveButton(R.string.call_support,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // ACTION_VIEW with a tel: URI opens the dialer with the
                                        // number filled in; it does not place the call.
                                        Intent dialIntent = new Intent(
                                                Intent.ACTION_VIEW).
                                                setData(Uri.parse(
                                                        "tel:" + getString(
                                                                R.string.brandPhone)));
                                        startActivity(dialIntent);
                                        dismissAppSelectDialog();
                                    }
                                });

                        final AlertDialog alert = supportBuilder.create();
                        alert.show();
                    }
                });

        builder.setPositiveButton(R.string.great,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dismissAppSelectDialog();

                        AlertDialog.Builder ratingBuilder = new AlertDialog.Builder(
                                TransactionActivity.this);

                        // The never-again flag is stored before the rating question is answered.
                        PreferenceManager.getDefaultSharedPreferences(
                                TransactionActivity.this).edit().
                                putBoolean("pref_review_prompt", true).
                                apply();

                        ratingBuilder.setTitle(R.string.would_you_rate_us);
                        ratingBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dismissAppSelectDialog();
                            }
                        });
                        ratingBuilder.setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW).setData(
                                                Uri.parse(
                                                        "market://details?id=" +
                                                                getPackageName()));

                                        Intent browserIntent = new Intent(
                                                Intent.ACTION_VIEW).setData(
                                                Uri.parse(
                                                        "http://play.google" +
                                                                ".com/store" +
                                                                "/apps" +
                                                                "/details?id=" +
                                                                getPackageName()));

                                        // The market: link needs a store app; without one,
                                        // ActivityNotFoundException falls back to the web page.
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            startActivity(browserIntent);
                                        }
                                        dismissAppSelectDialog();
                                    }
                                });

                        final AlertDialog alert = ratingBuilder.create();
                        alert.show();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the connected message. OK asks for the keyboard on the amount field and closes the
     * dialog from a new thread.
     */
    private void showDeviceConnectedDialog(String dialogMessage) {
        try {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.iTBaseThemeDialogAlert);
            alertDialogBuilder.setMessage(dialogMessage);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int buttonId) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputMethodManager imm = (InputMethodManager)
                                        getSystemService(Context.INPUT_METHOD_SERVICE);

                                imm.showSoftInput(findViewById(R.id.view_amount), InputMethodManager.SHOW_IMPLICIT);
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            });
            final AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retail merchants, and setups without the audio reader, are held to the sale transaction
     * type. Auth only is disabled and deselected, and retail also shows the disclaimer.
     */
    private void updateTransactionTypeState() {
        try {
            String industryType = authManager.loadAccount().getCc_industry_type();
            // Compared exactly with "retail"; an empty type counts as not retail.
            boolean isRetailTransaction = !industryType.isEmpty() && industryType.equals("retail");
            if (isRetailTransaction || !nornevoDevice) {
                saleParent.setSelected(true);
                authOnlyParent.setSelected(false);
                authOnlyParent.setEnabled(false);
                authOnlyText.setEnabled(false);
                authSaleLayout.setAlpha(0.5F);
                authOnlySelected = false;
                if (isRetailTransaction) {
                    authSaleDisclaimer.setVisibility(View.VISIBLE);
                }
            } else {
                authOnlyParent.setEnabled(true);
                authOnlyText.setEnabled(true);
                authSaleLayout.setAlpha(1F);
                authSaleDisclaimer.setVisibility(View.GONE);
            }
        } catch (Error ignored) {
        }
    }

    /**
     * receiptRequested is cleared first, so the test below only asks whether money is still owed.
     * With a remainder, the partial thanks text is shown, which the OK button also checks.
     */
    private void showReceiptThanks() {
        receiptRequested = false;
        confirmationLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        noThankYouMessage.setVisibility(View.VISIBLE);
        if (remainingAmount > 0 && !receiptRequested) {
            noThanksText.setText(getString(R.string.label_thanks_partial));
        } else {
            noThanksText.setText(getString(R.string.label_thanks));
        }
    }

    /**
     * Like resetAmountFields, but it also closes the main dialog and re-applies the
     * transaction-type rules; the connection indicators are left alone.
     */
    private void resetAmountAndCard() {
        fieldViews.getEditText(R.id.view_amount).setText("");
        fieldViews.getEditText(R.id.view_amount).setHint(getString(R.string.label_amount_text));
        enableSubmitButton();
        mainProgressDialog.dismiss();
        updateTransactionTypeState();
        commandMessage.setVisibility(View.GONE);
        fieldViews.getTextView(R.id.view_card_number).setHint(getString(R.string.label_start_card_number));
        submitText.setText(getString(R.string.label_submit_start_transaction));
    }

    /**
     * The tag is the one that dismissProgressDialog and dismissTransactionProgressDialog look for.
     */
    private void showProcessingDialog() {
        // Show the progress dialog.
        final ManagedAlertDialog dialog =
                ManagedAlertDialog.factory.createProgress(
                        getString(R.string.label_processing_transaction));

        dialog.show(getSupportFragmentManager(), "NorneVoActivityBase.TransactionProgressDialog");
    }

    /**
     * Builds the chip request from the stored EMV tags plus the screen's fields; submitTransaction
     * calls it after storing the tags.
     */
    private String createEmvTransactionXml(final Bundle bundle) {
        Trace trace = FirebasePerformance.getInstance().newTrace("createEmvTransactionXml");
        TransactionXmlBuilder builder = new TransactionXmlBuilder(this);

        String terminalNumber = prefs.getString(
                                        "pref_terminal_number", "0001");
        // amountText is refreshed here from the amount field; putItem1 and putItem2 below read it.
        amountText = stripCurrencySymbol(
                fieldViews.getEditText(R.id.view_amount).getText().toString());

        String invoiceNumber = (null != fieldViews.getTextView(R.id.view_invoice_number)) ?
                fieldViews.getTextView(R.id.view_invoice_number).getText().toString() : null;

        putInvoiceNumber(bundle, invoiceNumber);
        String firstName = (null != fieldViews.getTextView(R.id.view_first_name)) ?
                fieldViews.getTextView(R.id.view_first_name).getText().toString() : null;
        String lastName = (null != fieldViews.getTextView(R.id.view_last_name)) ?
                fieldViews.getTextView(R.id.view_last_name).getText().toString() : null;
        String customerName;
        // A non-empty last name gives "first last"; otherwise the first name is used alone.
        if (lastName != null && lastName.length() > 0) {
            customerName = firstName + " " + lastName;
        } else {
            customerName = firstName;
        }

        bundle.putString("CustomerName", customerName);
        putCustomerEmail(bundle);
        putPostalCode(bundle);

        String deviceId;
        // submitTransaction sets simcentDevice just before this call, so the identifier resource
        // in the else branch is normally chosen.
        if (!simcentDevice) {
            deviceId = getString(R.string.label_idTech_device_identifier);
        } else {
            deviceId = getString(R.string.label_simcent_mpos_device_identifier);
        }

        String appName = getString(R.string.app_name);
        String appVersion = String.valueOf(1613609941);
        String platform = getString(R.string.app_platform);
        String osVersion = Build.VERSION.RELEASE;

        builder.setApplicationData(appName,
                "5.4.0", appVersion, platform, osVersion, terminalNumber, deviceId, ApiSettings.FACTORY.getInstance().getTokenId());

        String postalCode = bundle.getString("PostalCode");
        String customerEmail = bundle.getString("CustomerEmail");
        // putCustomerEmail always stores a string, possibly empty, so this check passes.
        Objects.requireNonNull(customerEmail);
        builder.setCustomerData(invoiceNumber, firstName, lastName, null, null,
                null, null, postalCode, null, null, customerEmail, authOnlySelected);

        // After use reverse the flag
        simcentDevice = !simcentDevice;

        String itemOne = null == fieldViews.getTextView(R.id.view_description) ? "" :
                fieldViews.getTextView(R.id.view_description).getText().toString();

        // cartTotal is the amount plus the second item, e.g. "12.34" and 5.0 give 17.34.
        // parseDouble throws if amountText is empty.
        cartTotal = 0;
        cartTotal += Double.parseDouble(amountText);

        // Create item description
        putItem1(bundle, itemOne);

        putItem2(bundle, builder, itemOne);

        // With no second item, getDouble returns 0.0, so this string is "0.0"; an amount of 5
        // gives "5.0".
        String itemTwoAmountString = Double.toString(bundle.getDouble("Item2Amount"));
        String itemTwoDesc = bundle.getString("Item2Description");
        cartTotal += bundle.getDouble("Item2Amount");

        // Add item tags if populated
        if ((itemTwoAmountString != null) && (itemTwoAmountString.length() > 0)) {
            builder.setOrderItems(
                    amountText, itemOne, itemTwoAmountString, itemTwoDesc, paymentReview);
        } else {
            builder.setTotalDescription(amountText, itemOne);
        }

        // A zero total is left out of the bundle and, below, marks the request as preauth.
        if (cartTotal > 0.0d) {
            bundle.putDouble("Total", cartTotal);
        }

        // BigDecimal compares the value, so 0.0 counts as zero; the XML test-mode preference also
        // forces preauth.
        boolean isPreauth = (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(cartTotal)) == 0);

        if (this.emvTags != null) {
            // EMV tag 5A carries the application account number; parsing it sets cardBrand for the
            // signature decision.
            String cardNumber = this.emvTags.get("5A");
            parseCardData(cardNumber);
            String messageCheckFallbackFlag = getString(R.string.label_icc_fallback_flag);
            builder.setEmvCardData(this.emvTags, messageCheckFallbackFlag, emvTrack2Data);
        }
        // Application data is set again, this time always with the else-branch identifier
        // resource, whatever simcentDevice was.
        builder.setApplicationData(getString(R.string.app_name), "5.4.0", String.valueOf(1613609941),
            getString(R.string.app_platform), osVersion, terminalNumber,
                getString(R.string.label_simcent_mpos_device_identifier), ApiSettings.FACTORY.getInstance().getTokenId());

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            if (isPreauth || settings.getBoolean("pref_xml_test_mode", false)) {
                builder.setPreauthFlag(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        trace.stop();

        return builder.toString();
    }

    /**
     * Does nothing until connectBluetoothDevice has created the controller. onResume passes the
     * saved device name. Its last three characters are dropped before it is stored
     * ("READER123" → "READER"), so it needs at least three characters. deviceAddress is the saved
     * address handed to connect.
     */
    private void connectSelectedDevice(String deviceName, String deviceAddress) {
        if (bluetoothController == null) {
            return;
        }
        if (!deviceName.isEmpty()) {
            ApiSettings.FACTORY.getInstance().setTokenId(deviceName.substring(0, (deviceName.length() - 3)));
        }

        // An empty address, onResume's default, is not null and is still handed to
        // connectBluetooth.
        if (deviceAddress != null) {
            bluetoothController.connectBluetooth(deviceAddress);
        }
    }

    /**
     * Builds the request for a fallback swipe from the Bluetooth reader. It does not read the
     * amount field and relies on amountText having been set before the swipe.
     */
    private String createMsrTransactionXml(final Bundle bundle) {
        Trace trace = FirebasePerformance.getInstance().newTrace("createMSRTransactionXml");
        TransactionXmlBuilder builder = new TransactionXmlBuilder(this);

        String invoiceNumber = (null != fieldViews.getTextView(R.id.view_invoice_number)) ?
                fieldViews.getTextView(R.id.view_invoice_number).getText().toString() : null;

        putInvoiceNumber(bundle, invoiceNumber);
        String terminalNumber = prefs.getString(
                                        "pref_terminal_number", "0001");

        String firstName = (null != fieldViews.getTextView(R.id.view_first_name)) ?
                fieldViews.getTextView(R.id.view_first_name).getText().toString() :
                (customerNameProvider.getHolderName());
        String lastName = (null != fieldViews.getTextView(R.id.view_last_name)) ?
                fieldViews.getTextView(R.id.view_last_name).getText().toString() : null;

        putCustomerName(bundle, firstName, lastName);
        putCustomerEmail(bundle);
        putPostalCode(bundle);

        // Customer and application data are added only for a swipe that onCardSwiped flagged; the
        // flag is consumed here.
        if (swipeEntry) {
            swipeEntry = false;
            String postalCode = bundle.getString("PostalCode");
            String customerEmail = bundle.getString("CustomerEmail");
            builder.setCustomerData(invoiceNumber, firstName, lastName, null, null,
                    null, null, postalCode, null, null, Objects.requireNonNull(
                            customerEmail), authOnlySelected);
            builder.setApplicationData(getString(R.string.app_name), "5.4.0", String.valueOf(1613609941),
                getString(R.string.app_platform), Build.VERSION.RELEASE, terminalNumber,
                    getString(R.string.label_simcent_mpos_device_identifier), ApiSettings.FACTORY.getInstance().getTokenId());
        }
        String itemOne = null == fieldViews.getTextView(R.id.view_description) ? "" :
                fieldViews.getTextView(R.id.view_description).getText().toString();

        // Same total rule as the chip request: amount plus second item.
        cartTotal = 0;
        cartTotal += Double.parseDouble(amountText);

        putItem1(bundle, itemOne);

        putItem2(bundle, builder, itemOne);

        String itemTwoAmountString = Double.toString(bundle.getDouble("Item2Amount"));
        String itemTwoDesc = bundle.getString("Item2Description");
        cartTotal += bundle.getDouble("Item2Amount");
        // Add item tags if populated
        if ((itemTwoAmountString != null) && (itemTwoAmountString.length() > 0)) {
            builder.setOrderItems(
                    amountText, itemOne, itemTwoAmountString, itemTwoDesc, paymentReview);
        } else {
            builder.setTotalDescription(amountText, itemOne);
        }

        if (cartTotal > 0.0d) {
            bundle.putDouble("Total", cartTotal);
        }
        // addSwipedTrackData needs encryptedTrack2 to be non-null. It sends track 2 unless that is
        // empty, and track 1 otherwise.
        addSwipedTrackData(builder);
        boolean isPreauth = (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(cartTotal)) == 0);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (isPreauth || settings.getBoolean("pref_xml_test_mode", false)) {
            builder.setPreauthFlag(true);
        }
        trace.stop();

        return builder.toString();
    }

    /**
     * Called on the UI thread from onCardSwiped for a fallback swipe. It resets the fallback
     * count, then checks the connection and surcharge before building and sending.
     */
    private void startSwipeTransaction() {
        fallbackAttempts = 0;

        if (checkApiSettings(true) && checkWebConnection(true) && checkWebService(true)) {
            final Bundle requestBundle = new Bundle();
            runAfterSurchargeCheck(this, requestBundle, new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        String request = createMsrTransactionXml(requestBundle);

                        if (!request.equals("")) {
                            startTransaction(request, requestBundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, createSurchargeDeclineListener());
        } else {
            // Without a connection only the no-connection text is shown.
            showConnectionError(1);
        }
    }

    /**
     * Builds the request for a typed card. After a toast it returns null when the year is empty,
     * negative or not a number, or when card data is incomplete and reader entry is not allowed.
     * onConfirmed sends nothing in that case.
     */
    @SuppressWarnings("ConstantConditions")
    private String createManualTransactionXml(final Bundle bundle) {
        Trace trace = FirebasePerformance.getInstance().newTrace("createTransactionXml");

        amountText = stripCurrencySymbol(
                fieldViews.getEditText(R.id.view_amount).getText().toString());
        // Card number, month and year come from the fields; the year is normalised before use.
        CharSequence cardNumber = fieldViews.getTextView(R.id.view_card_number).getText();
        CharSequence expMon = fieldViews.getTextView(R.id.view_exp_month).getText();
        CharSequence expYr = fieldViews.getTextView(R.id.view_exp_year).getText();
        fieldViews.getTextView(R.id.view_zip).getText();
        String terminalNumber = prefs.getString(
                                        "pref_terminal_number", "0001");
        // An empty year goes straight to the invalid-data toast at the end.
        if (!TextUtils.isEmpty(expYr)) {
            try {
                int yearValue = Integer.parseInt(expYr.toString());

                // Years up to 999 are taken as offsets from 2000 and written back, so "25" becomes
                // "2025"; "2031" is kept. A negative or non-numeric year stops here with a toast.
                if (yearValue < 0) {
                    showToast(R.string.label_invalid_transaction_data, Toast.LENGTH_LONG);
                    return null;
                } else if (yearValue <= 999) {
                    yearValue += 2000;
                    expYr = Integer.toString(yearValue);
                    fieldViews.getTextView(R.id.view_exp_year).setText(expYr);
                }
            } catch (NumberFormatException e) {
                showToast(R.string.label_invalid_transaction_data, Toast.LENGTH_LONG);
                return null;
            }
            // Incomplete card data is accepted only when reader entry is allowed; the request then
            // goes out without card fields.
            if (!hasCompleteCardData(cardNumber, expMon, expYr) && !readerEntryAllowed) {
                showCenteredToast(getString(R.string.label_card_enter_information), Toast.LENGTH_LONG);
                return null;
            }

            if (hasCompleteCardData(cardNumber, expMon, expYr)) {
                // hasCompleteCardData guarantees more than four characters, so the last four
                // exist: "4111111111111111" gives "1111". ExpDate is month/year, e.g. "07/2025".
                bundle.putString("CardLast4", cardNumber.subSequence(
                        cardNumber.length() - 4, cardNumber.length()).toString());
                bundle.putString("ExpDate", expMon + "/" + expYr);
                parseCardData(cardNumber.toString());
            }

            TransactionXmlBuilder builder = new TransactionXmlBuilder(this);
            String invoiceNumber = null;

            if (null != fieldViews.getTextView(R.id.view_invoice_number)) {
                invoiceNumber = fieldViews.getTextView(R.id.view_invoice_number).getText().toString();
            }

            String firstName = (null != fieldViews.getTextView(R.id.view_first_name)) ?
                    fieldViews.getTextView(R.id.view_first_name).getText().toString() :
                    customerNameProvider.getHolderName();
            String lastName = (null != fieldViews.getTextView(R.id.view_last_name)) ?
                    fieldViews.getTextView(R.id.view_last_name).getText().toString() : "";

            putInvoiceNumber(bundle, invoiceNumber);
            putCustomerName(bundle, firstName, lastName);
            putCustomerEmail(bundle);
            putPostalCode(bundle);

            String postalCode = bundle.getString("PostalCode");
            String customerEmail = bundle.getString("CustomerEmail");

            // putPostalCode and putCustomerEmail always store a string, possibly empty, so these
            // checks pass.
            builder.setCustomerData(invoiceNumber, firstName, lastName, null, null,
                    null, null, Objects.requireNonNull(postalCode),
                    null, null, Objects.requireNonNull(customerEmail),
                    authOnlySelected);
            builder.setApplicationData(getString(R.string.app_name), "5.4.0", String.valueOf(1613609941),
                getString(R.string.app_platform), Build.VERSION.RELEASE, terminalNumber,
                    getString(R.string.label_simcent_mpos_device_identifier), ApiSettings.FACTORY.getInstance().getTokenId());
            String itemOne = (null != fieldViews.getTextView(R.id.view_description)) ?
                    fieldViews.getTextView(R.id.view_description).getText().toString() : "";

            cartTotal = 0;
            cartTotal += Double.parseDouble(amountText);

            putItem1(bundle, itemOne);

            putItem2(bundle, builder, itemOne);

            String itemTwoAmountString = Double.toString(bundle.getDouble("Item2Amount"));
            String itemTwoDesc = bundle.getString("Item2Description");
            cartTotal += bundle.getDouble("Item2Amount");
            builder.setOrderItems(
                    amountText, itemOne, itemTwoAmountString, itemTwoDesc, paymentReview);

            if (cartTotal > 0.0d) {
                bundle.putDouble("Total", cartTotal);
            }

            boolean isPreauth = (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(cartTotal)) == 0);

            CreditMagParser swipedTrack = trackData;
            CipherHelper comparer;

            // When the typed number, month and year all equal the audio reader's tracks, the raw
            // track data is sent instead of the typed fields.
            if ((swipedTrack != null) &&
                    (comparer = CipherHelper.instance).equalsChars(cardNumber,
                            swipedTrack.cardNumber) &&
                    comparer.equalsChars(expMon,
                            trackData.expMonth) &&
                    comparer.equalsChars(expYr,
                            trackData.expYear)) {

                /*
                 * In the case where a user has swiped and scanned a card then this will
                 * append the track data into and XML sringbuilder
                 * and send it along with the transaction.
                 */

                builder.setCardTrackData(trackData.trackData.toString());
            } else if (hasCompleteCardData(cardNumber, expMon, expYr)) {
                // When msrFallbackFlag equals the label_msr_fallback_flag resource, the typed card
                // goes out as a fallback account; otherwise it goes out as a normal account. Both
                // include the CVV field.
                if (msrFallbackFlag.equals(getString(R.string.label_msr_fallback_flag))) {
                    builder.setFallbackCardAccount(cardNumber.toString(), expMon.toString(),
                            expYr.toString(),
                            fieldViews.getTextView(R.id.view_cvv).getText().toString(),
                            getString(R.string.label_msr_fallback_flag));

                } else {
                    builder.setCardAccount(cardNumber.toString(), expMon.toString(),
                            expYr.toString(),
                            fieldViews.getTextView(R.id.view_cvv).getText().toString());

                }
            }

            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                if (isPreauth || settings.getBoolean("pref_xml_test_mode", false)) {
                    builder.setPreauthFlag(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            trace.stop();

            return builder.toString();
        } else {
            // An empty year ends here.
            showToast(R.string.label_invalid_transaction_data, Toast.LENGTH_LONG);
            return null;
        }
    }

    /**
     * Only one start is queued at a time: getAndSet returns the old value, so a call while a start
     * is pending does nothing. MonitorStartTask clears the flag after startRecording returns or
     * throws.
     */
    private void startMonitorTask() {
        // Without a connected audio reader nothing starts.
        if (readerReady) {
            Logger.logInfo(TAG, "startMonitor dongleReady");
            if (!monitorStarted.getAndSet(true)) {
                Logger.logInfo(TAG, "startMonitor monitor ready");
                try {
                    // execute runs doInBackground on a worker thread; AsyncTask expects execute
                    // itself to be called on the UI thread.
                    new MonitorStartTask().execute(audioMonitor);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Returns the amount and card hints to their start-up state and hides both connection
     * indicators.
     */
    private void resetAmountFields() {
        primaryIndicator.setVisibility(View.GONE);
        redIndicator.setVisibility(View.GONE);
        fieldViews.getEditText(R.id.view_amount).setText("");
        fieldViews.getEditText(R.id.view_amount).setHint(getString(R.string.label_amount_text));
        enableSubmitButton();
        fieldViews.getTextView(R.id.view_card_number).setHint(getString(R.string.label_start_card_number));
        submitText.setText(getString(R.string.label_submit_start_transaction));
        commandMessage.setVisibility(View.GONE);
    }

    private void setDecideLaterListener() {
        decideLaterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                micPermissionDialog.dismiss();
            }
        });
    }

    private void unregisterResponseReceivers() {
        unregisterReceiver(responseReceiver);
    }

    /**
     * One button serves every permission dialog. It requests all six permissions with code 25, and
     * onRequestPermissionsResult acts only on RECORD_AUDIO from that request.
     */
    private void setUseMicrophoneListener() {
        useMicrophoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                micPermissionDialog.dismiss();
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};

                ActivityCompat.requestPermissions(TransactionActivity.this, permissions, 25);
            }
        });
    }

    /**
     * Checks the four fields that preferences can make required. Every field is checked, so each
     * missing one gets its error mark and satisfied ones lose theirs. On failure it shows a toast
     * and opens the optional panel if it is hidden.
     */
    private boolean validateRequiredFields() {
        boolean valid = true;
        TextView invoiceEditText =
                fieldViews.getTextView(R.id.view_invoice_number);
        TextView itemNameEditText =
                fieldViews.getTextView(R.id.view_description);
        TextView firstNameEditText =
                fieldViews.getTextView(R.id.view_first_name);
        TextView lastNameEditText = fieldViews.getTextView(
                R.id.view_last_name);

        String invoiceNumber = invoiceEditText.getText().toString();
        String itemName = itemNameEditText.getText().toString();
        String firstName = firstNameEditText.getText().toString();
        String lastName = lastNameEditText.getText().toString();
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(this);

        final boolean optionInvoiceNumberRequired = settings.getBoolean(
                "pref_invoice_number_required", false);
        final boolean optionItemNameRequired =
                settings.getBoolean("pref_description_required", false);
        final boolean optionFirstNameRequired =
                settings.getBoolean("pref_first_name_required", false);
        final boolean optionLastNameRequired =
                settings.getBoolean("pref_last_name_required", false);

        if (optionInvoiceNumberRequired && (invoiceNumber.isEmpty())) {
            invoiceEditText.setError(
                    getText(R.string.label_field_is_required));
            valid = false;
        } else {
            invoiceEditText.setError(null);
        }

        if (optionItemNameRequired && (itemName.isEmpty())) {
            itemNameEditText.setError(
                    getText(R.string.label_field_is_required));
            valid = false;
        } else {
            itemNameEditText.setError(null);
        }

        if (optionFirstNameRequired && (firstName.isEmpty())) {
            firstNameEditText.setError(
                    getText(R.string.label_field_is_required));
            valid = false;
        } else {
            firstNameEditText.setError(null);
        }

        if (optionLastNameRequired && (lastName.isEmpty())) {
            lastNameEditText.setError(
                    getText(R.string.label_field_is_required));
            valid = false;
        } else {
            lastNameEditText.setError(null);
        }

        if (!valid) {
            showToast(R.string.label_missing_required_fields, Toast.LENGTH_LONG);
            if (findViewById(R.id.optional_view).getVisibility() != View.VISIBLE) {
                toggleOptionalFields();
            }
        }

        return valid;
    }

    /**
     * During a partial approval, the signature screen gets the approved amount and
     * Transaction_Status true. Otherwise it gets the total with tip and tax, e.g. 17.34 plus a
     * 2.00 tip gives "19.34", and the amount field is cleared. The result comes back as request
     * code 3.
     */
    private void startSignatureActivity() {
        final Intent intent = new Intent(this, SignatureActivity.class);

        if (remainingAmount > 0) {
            intent.putExtra("Amount_Data", amountFormat.format(approvedAmount));
            intent.putExtra("Transaction_Status", true);
        } else {
            intent.putExtra("Amount_Data", String.format("%.2f", addTipAndTax(cartTotal, paymentReview)));
            fieldViews.getEditText(R.id.view_amount).setText("");
        }
        startActivityForResult(intent, 3);
    }

    /**
     * Accepts 1 to 12 after parseInt, so "07" passes. "13", "0" or text shows the invalid-data
     * toast and fails.
     */
    private boolean isValidExpMonth(@NonNull CharSequence expMonthVal) {
        try {
            int expMonthInt = Integer.parseInt(expMonthVal.toString());
            if (expMonthInt < 1 || expMonthInt > 12) {
                showToast(R.string.label_invalid_transaction_data,
                        Toast.LENGTH_LONG);
                return false;
            }
        } catch (NumberFormatException e) {
            showToast(R.string.label_invalid_transaction_data,
                    Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }

    /**
     * Handles the two broadcasts from ReceiptSendWebService; both close the progress dialog.
     */
    private class ResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.logInfo(TAG, "data received");
            String action = intent.getAction();

            if (action != null) {
                if (action.equalsIgnoreCase("sendreceiveresponse")) {
                    String responseMessage = intent.getStringExtra("result");
                    progressDialog.dismiss();
                    if (responseMessage != null) {
                        // A non-empty result ends the receipt flow with the thanks message.
                        if (responseMessage.length() > 0) {
                            showReceiptThanks();
                        }
                    }
                } else if (action.equalsIgnoreCase("SendReceiveErrorResponse")) {
                    String responseMessage = intent.getStringExtra("errorMessage");
                    progressDialog.dismiss();
                    // The error message replaces the thanks text, so the OK button will not offer
                    // the review prompt.
                    if (!(responseMessage.isEmpty())) {
                        emailLayout.setVisibility(View.GONE);
                        noThankYouMessage.setVisibility(View.VISIBLE);
                        noThanksText.setText(responseMessage);
                    }
                }
            }
        }
    }

    /**
     * An empty amount, or one that strips to "0.00", shows the insert-amount toast and re-enables
     * submit. Otherwise a new thread posts the tax, tip and surcharge check to the UI thread.
     */
    private void submitAmount() {
        if (!validateRequiredFields()) {
            return;
        }
        if (String.valueOf(fieldViews.getEditText(R.id.view_amount).getText()) == null
                || String.valueOf(fieldViews.getEditText(R.id.view_amount).getText()).equals("") ||
                stripCurrencySymbol(String.valueOf(
                        fieldViews.getEditText(R.id.view_amount).getText())).
                        equals("0.00")) {
            showCenteredToast(getString(R.string.label_insert_amount), Toast.LENGTH_LONG);
            enableSubmitButton();
        } else {
            amountText = stripCurrencySymbol(
                    String.valueOf(fieldViews.getEditText(R.id.view_amount).getText()));
            // Without the audio reader, the button stays disabled until startPaymentFlow
            // re-enables it once its connection checks pass.
            if (!nornevoDevice) {
                submitButtonView.setBackgroundResource(R.drawable.button_background_gray);
                submitButtonView.setEnabled(false);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1);
                        // The check shows dialogs and changes views, so it runs on the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                checkTaxAndTip();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Utility method for determining whether or not the user has provided sufficient card data for
     * transaction submission or whether or not to show the card entry view.
     *
     * @param number the card number
     * @param month  the card expiration month
     * @param year   the card expiration year
     * @return true if and only if EditTexts for the card number, expiration month, expiration year
     * all have text
     */
    private boolean hasCompleteCardData(final CharSequence number, final CharSequence month, final CharSequence year) {
        // Besides non-empty text, the number must be longer than four characters and the month
        // must pass isValidExpMonth, which shows a toast on failure. "1234" fails; "12345" passes.
        return
                ((number != null
                        && number.length() != 0
                        && number.length() > 4)
                        && (month != null && month.length() != 0)
                        && (year != null && year.length() != 0)
                        && (isValidExpMonth(month)));
    }

    /**
     * Mode 1 only puts the no-connection text on the overlay. Mode 2 shows the main dialog, hides
     * the partial-approval views, zeroes remainingAmount and labels the button cancel-transaction,
     * so its next press takes the cancel listener's last branch. Other modes do nothing.
     */
    private void showConnectionError(final int errorMode) {
        switch (errorMode) {
            case 1:
                overlayText.setVisibility(View.VISIBLE);
                overlayText.setText(getString(R.string.label_no_web_connection));
                break;
            case 2:
                mainProgressDialog.show();
                overlayText.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                partialApprovalText.setVisibility(View.GONE);
                partialApprovalTitle.setVisibility(View.GONE);
                partialApprovalMessage.setVisibility(View.GONE);
                removalMessage.setVisibility(View.GONE);
                remainingAmount = 0;
                overlayText.setText(getString(R.string.label_no_web_connection));
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setBackgroundResource(R.drawable.bg_gray_rectangle);
                cancelButton.setText(getString(R.string.label_cancel_transaction));
                progressDialog.dismiss();
                receiptDialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // The base state is restored first; field contents and audio track data follow.
        super.restoreState(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }

        if (fieldViews != null) {
            fieldViews.restoreState(savedInstanceState);
        }

        // restore the credit card data read by the headset
        if (savedInstanceState.containsKey("CreditMagParser.TrackData")) {
            trackData = CreditMagParser.fromBundle(savedInstanceState);
        }
    }

    /**
     * Handles an approval from the host. If the user cancelled while waiting, or another EMV
     * answer or void is outstanding, the approval is voided at once. Otherwise it is shown as a
     * full or partial approval.
     */
    @Override
    public void onTransactionApproved() {
        if (cancelUserRequested || emvResponsePending) {

            cancelUserRequested = false;
            // The next device message is skipped so it does not cover the cancel prompt.
            ignoreNextStatus = true;

            progressBar.setVisibility(View.GONE);

            progressDialog.dismiss();
            showCancelProcessingPrompt();

            try {
                SharedPreferences settings = getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE);
                String xid = settings.getString("XID", "");
                transactionRunning = false;
                requestPending = false;
                emvResponsePending = true;
                voidTransaction(xid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            PaymentUtils.playSound(this, R.raw.sound_happy_ending);
            Bundle params = new Bundle();
            params.putString("result", "success");
            firebaseAnalytics.logEvent("stop_payment", params);

            ApiSettings session = ApiSettings.FACTORY.getInstance();
            String requestedText = session.getRequestedAmount();

            // Empty or single-space amounts count as zero.
            if ((session.getRequestedAmount().isEmpty()) || (session.getRequestedAmount().equals(" "))) {
                requestedText = "0";
            }

            String approvedText = session.getApprovedAmount();

            if ((session.getApprovedAmount().isEmpty()) || (session.getApprovedAmount().equals(" "))) {
                approvedText = "0";
            }

            // attemptedAmount takes the session's requested amount and approvedAmount takes its
            // approved amount; the partial-approval test below depends on this pairing.
            attemptedAmount = Double.valueOf(requestedText);
            approvedAmount = Double.valueOf(approvedText);

            // Partial when the approved amount is positive and below the attempted one. Attempted
            // 20.00 and approved 12.50 give remainingAmount 7.50, shown as Approved $12.50,
            // Attempted $20.00 and Remaining $7.50, with 7.50 left in the amount field. Any other
            // pair takes the full-approval branch.
            if (Double.compare(attemptedAmount, approvedAmount) > 0 &&
                    (approvedAmount != 0)) {
                approvedFlag = true;
                remainingAmount = attemptedAmount - approvedAmount;
                declinedFlag = false;
                finishedFlag = false;

                runOnUiThread(new Runnable() {
                    public void run() {
                        partialApprovalTitle.setVisibility(View.VISIBLE);
                        partialApprovalText.setVisibility(View.VISIBLE);
                        partialApprovalMessage.setVisibility(View.VISIBLE);
                        removalMessage.setVisibility(View.VISIBLE);
                        continueButton.setVisibility(View.VISIBLE);
                        continueButton.setText(getString(R.string.label_cancel));
                        progressBar.setVisibility(View.GONE);
                        customTextData.setVisibility(View.VISIBLE);
                        partialApprovalText.setText(getString(R.string.label_partial_approval_message));
                        fieldViews.getEditText(R.id.view_amount).setText(
                                amountFormat.format(remainingAmount));
                        fieldViews.getEditText(R.id.view_item_2).setText("");
                        customTextViewData.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        // The continue label sends the next press to the cancel listener's first
                        // branch, which moves on to signature or receipt.
                        cancelButton.setText(getString(R.string.label_continue_transaction));
                        overlayText.setText(String.format(
                                "Approved: $%s",
                                amountFormat.format(approvedAmount)));
                        customTextViewData.setText(String.format(
                                "Attempted: $%s",
                                amountFormat.format(Double.valueOf(ApiSettings.FACTORY.getInstance().getRequestedAmount()))));
                        customTextData.setText(String.format(
                                "Remaining: $%s", amountFormat.format(remainingAmount)));
                        customTextData.setTextColor(
                                ContextCompat.getColor(TransactionActivity.this,
                                R.color.primary_error_color));
                        removalMessage.setText(getString(R.string.label_remove_card));
                    }
                });
            } else {
                approvedFlag = true;
                declinedFlag = false;
                remainingAmount = 0;
                finishedFlag = false;

                runOnUiThread(new Runnable() {
                    public void run() {
                        // A full approval clears the inputs and frees the submit button at once.
                        clearInputFields();
                        progressBar.setVisibility(View.GONE);
                        customTextData.setVisibility(View.GONE);
                        customTextViewData.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        cancelButton.setText(getString(R.string.label_continue_transaction));
                        overlayText.setText(getString(R.string.label_transaction_approval));
                        overlayText.setTextColor(ContextCompat.getColor(TransactionActivity.this,
                                R.color.reader_green));
                        customTextViewData.setText(getString(R.string.label_remove_card));
                        enableSubmitButton();
                    }
                });
            }
        }
    }

    /**
     * Hides the cancel button while the host processes, keeping its layout space.
     */
    @Override
    public void onProcessing() {
        runOnUiThread(new Runnable() {
            public void run() {
                partialApprovalText.setVisibility(View.GONE);
                customTextViewData.setVisibility(View.GONE);
                overlayText.setVisibility(View.VISIBLE);
                overlayText.setText(getString(R.string.label_processing_message));
                cancelButton.setVisibility(View.INVISIBLE);
                customTextData.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Each removal restarts the reader for requestedAmount in reprocessing mode, which
     * showInsertCardPrompt consumes. When voidRequested is set, the reprocessing mark is dropped
     * and the stored XID is voided instead.
     */
    @Override
    public void onCardRemoved() {
        runOnUiThread(new Runnable() {
            public void run() {

                ApiSettings.FACTORY.getInstance().setReprocessing(true);
                bluetoothController.startTransaction(requestedAmount);
                if (voidRequested) {

                    try {
                        ApiSettings.FACTORY.getInstance().setReprocessing(false);
                        showCardProcessingPrompt();
                        VoidSettings.setVoidString(TransactionActivity.this, "void");
                        voidRequested = false;
                        SharedPreferences settings = getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE);
                        String xid = settings.getString("XID", "");
                        transactionRunning = false;
                        requestPending = false;
                        emvResponsePending = true;
                        voidTransaction(xid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onCardNotDetected() {
        runOnUiThread(new Runnable() {
            public void run() {
                ignoreNextCardNotDetected = true;
                customTextData.setVisibility(View.GONE);
                overlayText.setVisibility(View.VISIBLE);
                customTextViewData.setVisibility(View.VISIBLE);
                overlayText.setText(getString(R.string.label_card_not_detected));
                customTextViewData.setText(getString(R.string.label_card_perform_transaction));
            }
        });
    }

    /**
     * Ignored while the audio reader's headset receiver is registered. Otherwise the controller is
     * dropped, every dialog closes and the screen returns to its idle state.
     */
    @Override
    public void onDeviceDisconnected() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (headsetReceiver == null) {
                    bluetoothController = null;
                    customView.setVisibility(View.GONE);
                    progressDialog.dismiss();
                    micPermissionDialog.dismiss();
                    mainProgressDialog.dismiss();
                    receiptDialog.dismiss();
                    resetDeviceState();
                    resetAmountAndCard();
                    hideKeyboardFromAmount();
                }
            }
        });
    }

    /**
     * Firebase App Indexing view action for this screen; onStart starts it and onStop ends it.
     */
    public com.google.firebase.appindexing.Action getAnalyticsScreen() {
        return com.google.firebase.appindexing.builders.Actions.newView("Transaction Page", "http://");
    }

    /**
     * Called by AudioMonitorHandler after each swipe. A decode marks calibration as done
     * (persisted), fills the card fields and logs success. A failure before calibration shows a
     * calibrating toast and logs no value; after calibration it shows a read error. In every case
     * the decode dialog closes and startMonitorTask restarts recording, which the handler stopped.
     */
    public void onCardRead(boolean isDecoded, @Nullable CardSwipeData card) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", "Swipe");
            if (isDecoded) {
                silenceLevelSucceeded = true;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(TransactionActivity.this).edit();
                editor.putBoolean("pref_silence_level_succeeded", true);
                editor.apply();
                fillCardFields(card);
                bundle.putString("value", "success");
            } else {
                if (!silenceLevelSucceeded) {
                    showCenteredToastResource(R.string.label_device_calibrating, Toast.LENGTH_SHORT);
                } else {
                    bundle.putString("value", "failed");
                    showCenteredToastResource(R.string.label_error_reading_card, Toast.LENGTH_SHORT);
                }
            }

            dismissDecodeDialog();
            dataReceived = false;
            startMonitorTask();
            firebaseAnalytics.logEvent("add_payment_info", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onStop detaches both click listeners; onStart attaches them again.
     */
    protected void clearSubmitListeners() {
        submitButtonView.setOnClickListener(null);
        additionalInputView.setOnClickListener(null);
    }

    /**
     * Reads and removes the stored card name, so each name applies to one decline. The two retried
     * names get a continue button and retryAfterDecline; any other decline shows red text and a
     * close button.
     */
    @Override
    public void onTransactionDeclined() {
        SharedPreferences settings = getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        final String cardName = settings.getString("cardName", "");
        editor.remove("cardName");
        editor.apply();
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                overlayText.setText(getString(R.string.label_transaction_not_accepted));
                overlayText.setVisibility(View.VISIBLE);
                customTextViewData.setVisibility(View.GONE);
                customTextData.setVisibility(View.GONE);

                if ((cardName.equalsIgnoreCase("MasterCard")) || (cardName.equalsIgnoreCase("AMERICAN EXPRESS"))) {
                    retryAfterDecline = true;

                    cancelButton.setText(getString(R.string.label_continue_transaction));
                } else {
                    declinedFlag = true;
                    overlayText.setTextColor(
                            ContextCompat.getColor(TransactionActivity.this,
                                    // color of red text.
                                    R.color.red_text));
                    cancelButton.setText(getString(R.string.label_close_device));
                }
                clearInputFields();
            }
        });
        // reversalPending is set by onReversalData. After a decline, a reversal of the stored XID is
        // sent; it is skipped when no XID is saved.
        if (reversalPending) {
            reversalPending = false;
            String xid = settings.getString("XID", "");
            if (xid.length() > 0) {
                voidTransaction(xid);
            }
        }
    }

    /**
     * Drops both reader modes and refreshes the type and device views. It is called when Bluetooth
     * is unavailable, disconnected or declined, and from onDestroy.
     */
    public void resetDeviceState() {
        nornevoDevice = false;
        readerEntryAllowed = false;
        readerMode = false;
        nornevoDevice = false;
        updateTransactionTypeState();
        updateDeviceSelection();
    }

    /**
     * Shows the swipe error in the main dialog, opening it if needed.
     */
    @Override
    public void onBadSwipe() {
        runOnUiThread(new Runnable() {
            public void run() {
                commandMessage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                mainProgressDialog.show();
                overlayText.setVisibility(View.VISIBLE);
                overlayText.setText(getString(R.string.label_swipe_card_error));
                overlayText.setTextColor(ContextCompat.getColor(TransactionActivity.this, R.color.black));
                customTextViewData.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Retrieve the Customer's email address for inclusion in the NorneVoXML.
     */
    protected Bundle putCustomerEmail(@NonNull Bundle bundle) {
        // Stores "" when the email view is not registered, so the key is always present.
        String customerEmail = (null != fieldViews.getTextView(R.id.view_email)) ?
                fieldViews.getTextView(R.id.view_email).getText().toString() : "";

        bundle.putString("CustomerEmail", customerEmail);
        return bundle;
    }

    /**************************************Transaction information********************************************/
    protected Bundle putCustomerName(@NonNull Bundle bundle, String firstName, String lastName) {
        // The key is set only when a name exists: "Ann" and "Lee" give "Ann Lee", "" and "Lee"
        // give "Lee", and two empty names leave it unset.
        String customerName;

        if (firstName != null && firstName.length() > 0) {
            if (lastName != null && lastName.length() > 0) {
                customerName = firstName + " " + lastName;
                bundle.putString("CustomerName", customerName);
            } else {
                customerName = firstName;
                bundle.putString("CustomerName", customerName);
            }
        } else if (lastName != null) {
            if (lastName.length() > 0) {
                customerName = lastName;
                bundle.putString("CustomerName", customerName);
            }
        }
        return bundle;
    }

    protected Bundle putPostalCode(@NonNull Bundle bundle) {
        // The zip view is registered in initViews, so the key is always present, possibly empty.
        String postalCode = fieldViews.getTextView(R.id.view_zip).getText().toString();

        bundle.putString("PostalCode", postalCode);
        return bundle;
    }


    protected TransactionXmlBuilder addSwipedTrackData(TransactionXmlBuilder builder) {
        // A CardBrand.DISCOVER card, with the app-selection failure indicator set in
        // "Transaction_ID_Pref", is sent with the fallback flag forced to "FALSE".
        SharedPreferences settings = getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE);
        boolean isFailIndicator = settings.getBoolean("pref_select_app_fail_indicator", false);
        cardBrand = new TrackDataParser(encryptedTrack1, encryptedTrack2).getBrand();
        if (isFailIndicator && cardBrand == CardBrand.DISCOVER) {
            msrFallbackFlag = "FALSE";
        }
        if (!(encryptedTrack2.isEmpty())) {
            builder.setFallbackTrackData(encryptedTrack2, msrFallbackFlag);
        } else {
            builder.setFallbackTrackData(encryptedTrack1, msrFallbackFlag);
        }
        return builder;
    }

    /**
     * Called with the chip tags when the Bluetooth reader needs an online answer. It posts the EMV
     * request and returns the issuer script from the response. When the surcharge dialog is shown,
     * the post waits for it, so the returned object is filled in after this method has already
     * returned.
     */
    @Override
    public SimcentIssuerResponse submitTransaction(Map<String, String> emvTags, String encTrack2) {
        emvTrack2Data = encTrack2;
        this.emvTags = emvTags;
        simcentDevice = true;
        ignoreNextStatus = false;

        final SimcentIssuerResponse simcentResult = new SimcentIssuerResponse();

        // Null tags return an empty response without posting.
        if (emvTags != null) {

            // The post also needs readerMode, set while the Bluetooth reader is connected.
            if (checkApiSettings(true) && checkWebConnection(true) && checkWebService(true) && readerMode) {
                final Bundle requestBundle = new Bundle();
                runAfterSurchargeCheck(this, requestBundle, new View.OnClickListener() {
                    public void onClick(View v) {

                        String request = createEmvTransactionXml(requestBundle);

                        if (request.length() != 0) {
                            requestPending = true;
                            HttpUtil.HttpResult result =
                                    postTransaction(request, requestBundle, true);

                            // A null result or a row id of 0 leaves the response empty and stores
                            // nothing.
                            if ((result != null) && (result.getRowId() != 0)) {
                                long responseRowId = result.getRowId();

                                SharedPreferences settings = getSharedPreferences("Transaction_rowID_Pref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor writer = settings.edit();
                                writer.putString("XROWID", String.valueOf(responseRowId));
                                writer.apply();
                                simcentResult.setIssuerScriptTagValue(result.getIssuerScript());
                                SharedPreferences idSettings = getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor idEditor = idSettings.edit();
                                // auth_xid keeps this authorization's XID for the receipt email;
                                // commit writes it synchronously before the callback returns.
                                idEditor.putString("auth_xid", idSettings.getString("XID", null));
                                idEditor.commit();
                            }
                        }
                    }
                }, createSurchargeDeclineListener());
            } else {
                showConnectionError(1);
            }
        }
        return simcentResult;
    }

    /**
     * Only a non-empty invoice number is stored.
     */
    protected Bundle putInvoiceNumber(@NonNull Bundle bundle, String invoiceNumber) {
        if (invoiceNumber != null && !invoiceNumber.isEmpty()) {
            bundle.putString("InvoiceNumber", invoiceNumber);
        }

        return bundle;
    }

    /**
     * Keeps the tags of a chip decline that followed an approval. voidTransaction sends them in a
     * reversal, and reversalPending makes onTransactionDeclined trigger it.
     */
    @Override
    public void onReversalData(Map<String, String> declinedEmvTags) {
        emvResponsePending = true;
        reversalPending = true;
        this.declinedEmvTags = declinedEmvTags;
    }

    /**
     * An empty description defaults to "Item1". The item keys are set only for a positive amount;
     * amountText "12.34" stores 12.34 under Item1Amount.
     */
    protected Bundle putItem1(@NonNull Bundle bundle, String itemDesc) {
        double item1Amount;
        if ((null == itemDesc) || (itemDesc.length() == 0)) {
            itemDesc = "Item1";
        }

        if ((null != amountText) && (amountText.length() > 0)) {
            item1Amount = Double.parseDouble(amountText);
            if (item1Amount > 0) {
                bundle.putString("Item1Description", itemDesc);
                bundle.putString("Description", itemDesc);
                bundle.putDouble("Item1Amount", item1Amount);
            }
        }
        return bundle;
    }

    /**
     * Reads the second item, strips the currency pattern, and tells the builder either both order
     * items or just the total description. Non-numeric text throws NumberFormatException; zero or
     * empty means no second item.
     */
    protected Bundle putItem2(@NonNull Bundle bundle, TransactionXmlBuilder builder, String itemOne) {
        double item2Amount;
        String itemTwo = (fieldViews.getEditText(R.id.view_item_2) != null) ?
                stripCurrencySymbol(fieldViews.getEditText(R.id.view_item_2).getText().toString()) : null;

        if ((itemTwo != null) && (itemTwo.length() > 0)) {
            item2Amount = Double.parseDouble(itemTwo);
            if (item2Amount > 0) {
                String itemTwoDesc;
                if (null != fieldViews.getTextView(R.id.view_item_2_label)) {
                    itemTwoDesc = fieldViews.getTextView(R.id.view_item_2_label).getText().toString();
                } else {
                    itemTwoDesc = null;
                }

                // An unlabelled second item is called "Item2".
                if ((null == itemTwoDesc) || (itemTwoDesc.length() == 0)) {
                    itemTwoDesc = "Item2";
                }

                bundle.putString("Item2Description", itemTwoDesc);
                bundle.putDouble("Item2Amount", item2Amount);
                builder.setOrderItems(amountText, itemOne, itemTwo, itemTwoDesc, paymentReview);
            } else {
                builder.setTotalDescription(amountText, itemOne);
            }
        } else {
            builder.setTotalDescription(amountText, itemOne);
        }
        return bundle;
    }

    /**
     * Starts a chip transaction on the Bluetooth reader for the amount in cents. Each amount field
     * has the currency pattern and then the parseint pattern removed and is parsed as an int, and
     * the two are added; a payment review total replaces that sum.
     */
    public void startReaderTransaction() {
        if (!validateRequiredFields()) {
            return;
        }
        ignoreNextResult = false;
        amountText = stripCurrencySymbol(String.valueOf(fieldViews.getEditText(R.id.view_amount).getText()));
        String secondAmountText = stripCurrencySymbol(fieldViews.getEditText(R.id.view_item_2).getText().toString());
        int secondAmount = 0;
        deviceDeclined = false;
        // An empty amount shows the enter-amount message instead of starting.
        if ((amountText == null) || (Objects.equals(amountText, "")) || (amountText.length() == 0)) {
            requestPending = false;
            commandMessage.setVisibility(View.VISIBLE);
            commandMessage.setText(getString(R.string.label_enter_amount_to_start_emv));
        } else {
            try {
                int firstAmount = Integer.parseInt(amountText.
                                                   replaceAll(getString(R.string.parseint_replaceall_dollar), ""));
                if (!(secondAmountText.isEmpty())) {
                    secondAmount = Integer.parseInt(secondAmountText.
                                                      replaceAll(getString(R.string.parseint_replaceall_dollar), ""));
                }
                // If the review has no total, the NullPointerException is logged and
                // requestedAmount keeps its previous value.
                if (paymentReview != null) {
                    try {
                        requestedAmount = String.valueOf(Integer.parseInt(paymentReview.getTotal().
                                getValue().replaceAll(getString(R.string.parseint_replaceall_dollar), "")));
                    } catch (NullPointerException ne) {
                        Logger.logException(TAG, ne);
                    }
                } else {
                    requestedAmount = String.valueOf(firstAmount + secondAmount);
                }
                final Bundle bundle = new Bundle();
                bundle.putString("deviceType", "Simcent");
                firebaseAnalytics.logEvent("start_payment", bundle);
                bluetoothController.startTransaction(requestedAmount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ignoreNextCardNotDetected, set by onCardNotDetected, suppresses exactly one insert prompt after a
     * card-not-detected message.
     */
    @Override
    public void onWaitingForCard() {
        if (!ignoreNextCardNotDetected) {
            if (!ignoreNextResume) {
                showInsertCardPrompt();
            } else {
                ignoreNextResume = false;
            }
        } else {
            ignoreNextCardNotDetected = false;
        }
    }

    /**
     * Shows a reader or host message after a failure. && binds before ||, so the first branch
     * needs one of the two retried card names and no ignore flag. Other cards get a close button.
     * An ignore flag or a pending retry only consumes ignoreNextResult.
     */
    @Override
    public void showMessage(String message) {
        SharedPreferences settings = getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The card name is removed once read, so it applies to one message.
        final String cardName = settings.getString("cardName", "");
        editor.remove("cardName");
        editor.apply();
        PaymentUtils.playSound(this, R.raw.sound_notify);
        Bundle bundle = new Bundle();
        bundle.putString("result", "failed");
        firebaseAnalytics.logEvent("stop_payment", bundle);
        runOnUiThread(new Runnable() {
            public void run() {
                if ((cardName.equalsIgnoreCase("MasterCard")) && (!ignoreNextResult) ||
                        (cardName.equalsIgnoreCase("AMERICAN EXPRESS")) && (!ignoreNextResult)) {
                    retryAfterDecline = true;
                    progressBar.setVisibility(View.GONE);
                    customTextData.setVisibility(View.GONE);
                    customTextViewData.setVisibility(View.GONE);
                    overlayText.setVisibility(View.VISIBLE);
                    overlayText.setText(message);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText(getString(R.string.label_continue_transaction));
                } else if (!retryAfterDecline && !ignoreNextResult) {
                    progressBar.setVisibility(View.GONE);
                    customTextData.setVisibility(View.GONE);
                    customTextViewData.setVisibility(View.GONE);
                    overlayText.setVisibility(View.VISIBLE);
                    overlayText.setText(message);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setBackgroundResource(R.drawable.bg_gray_rectangle);
                    cancelButton.setText(getString(R.string.label_close_device));
                } else {
                    // Consumes the single message that onPostTransactionError asked to skip.
                    ignoreNextResult = false;
                }
            }
        });
    }

    /**
     * If tax, tip or surcharge is enabled, the user goes to the review screen first (request code
     * 4); otherwise the payment starts straight away.
     */
    protected void checkTaxAndTip() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isTaxEnable = settings.getBoolean("pref_tax_enabled", false);
        boolean isTipEnable = settings.getBoolean("pref_tip_enabled", false);
        boolean isSurchargeEnable = settings.getBoolean("pref_is_surcharge_enable", false);
        if (!isTaxEnable && !isTipEnable && !isSurchargeEnable) {
            startPaymentFlow();
        } else {
            openPaymentReview();
        }
    }

    /**
     * Opens the base confirmation dialog for posting; its answer arrives in onConfirmed. Without
     * the audio reader, it also shows the start-EMV prompt when reader entry is allowed and
     * re-enables the submit button.
     */
    protected void startPaymentFlow() {
        if (checkApiSettings(true) && checkWebConnection(true) && checkWebService(true) && !nornevoDevice) {
            showConfirmationDialogInRegistry(NorneVoActivityBase.options.getPostTransactionOption(), fieldViews, true);
            if (readerEntryAllowed) {
                commandMessage.setVisibility(View.VISIBLE);
                commandMessage.setText(getString(R.string.label_enter_amount_to_start_emv));
            }
            enableSubmitButton();
        } else if (checkApiSettings(true) && checkWebConnection(true) &&
                checkWebService(true) && nornevoDevice) {
            showConfirmationDialogInRegistry(NorneVoActivityBase.options.getPostTransactionOption(), fieldViews, true);
        }
    }

    @Override
    public void onDeviceReset() {
        if (requestedAmount != null) {
            bluetoothController.startTimeout();
        }
    }

    /**
     * Marks a request as made and, after a fallback swipe, closes the main dialog; the inputs are
     * cleared either way.
     */
    @Override
    protected void dismissWaitDialog() {
        requestPending = true;
        busy = false;
        if (emvFallback) {
            mainProgressDialog.dismiss();
            emvFallback = false;
            customView.setVisibility(View.GONE);
            customTextData.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
        clearInputFields();
    }

    /**
     * Shows the insert-card prompt unless a chip card was just swiped (the EMVInfo marker from
     * onCardSwiped), an EMV answer is pending, or skipNextCardPrompt is set. In those cases the
     * marker and skip flag are consumed and the fallback flag is reset.
     */
    protected void showInsertCardPrompt() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (getSharedPreferences("EMVCardInfo", Context.MODE_PRIVATE).getString("EMVInfo", null) == null
                        && !emvResponsePending && !skipNextCardPrompt) {
                    cancelRequested = false;
                    requestPending = false;
                    partialApprovalTitle.setVisibility(View.GONE);
                    partialApprovalText.setVisibility(View.GONE);
                    partialApprovalMessage.setVisibility(View.GONE);
                    removalMessage.setVisibility(View.GONE);
                    commandMessage.setVisibility(View.GONE);
                    customTextData.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    continueButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText(getString(R.string.label_cancel_transaction));
                    mainProgressDialog.show();
                    overlayText.setVisibility(View.VISIBLE);
                    // The reprocessing mark set by onCardRemoved switches to the processing texts
                    // once.
                    if (ApiSettings.FACTORY.getInstance().isReprocessing()) {
                        ApiSettings.FACTORY.getInstance().setReprocessing(false);
                        customTextViewData.setVisibility(View.VISIBLE);
                        customTextData.setVisibility(View.VISIBLE);
                        overlayText.setText(getString(R.string.label_card_processing_perform));
                        customTextViewData.setText(getString(R.string.label_need_card_processing_perform));
                        customTextData.setText(getString(R.string.label_insert_swipe_card));
                    } else {
                        // During a partial approval the prompt also shows the amount already
                        // approved.
                        if (remainingAmount > 0 && !receiptRequested) {
                            partialApprovalText.setVisibility(View.VISIBLE);
                            partialApprovalText.setText(String.format("Collecting $%s",
                                    amountFormat.format(approvedAmount)));
                        }
                        continueChosen = false;
                        overlayText.setText(getString(R.string.label_insert_swipe_card));
                        customTextViewData.setVisibility(View.GONE);
                    }
                    overlayText.setTextColor(ContextCompat.getColor(TransactionActivity.this, R.color.black));
                } else {
                    msrFallbackFlag = "FALSE";
                    skipNextCardPrompt = false;
                    SharedPreferences.Editor editor = getSharedPreferences("EMVCardInfo", Context.MODE_PRIVATE).edit();
                    editor.remove("EMVInfo");
                    editor.apply();
                }
            }
        });
    }

    /**
     * Request codes: 2 is DeviceListActivity, 3 SignatureActivity, 4 PaymentReviewActivity, and
     * 881 the enable-Bluetooth request; 88 is handled together with 881.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String deviceName = extras.getString(DeviceListActivity.Companion.getDeviceNameKey());
                    String deviceAddress = extras.getString(DeviceListActivity.Companion.getDeviceAddressKey());
                    if (prefs == null) {
                        prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    }
                    // The choice is only stored here; onResume sees the selected flag and
                    // connects.
                    prefs.edit().putString(DeviceListActivity.Companion.getDeviceNameKey(), deviceName).apply();
                    prefs.edit().putString(DeviceListActivity.Companion.getDeviceAddressKey(), deviceAddress).apply();
                    prefs.edit().putBoolean(DeviceListActivity.Companion.getDeviceSelectedKey(), true).apply();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                resetDeviceState();
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK intent from the signature screen must carry extras.
                String result = data.getExtras().getString(SignatureActivity.Companion.getDigitalSignatureKey());
                // Only the success message opens the receipt prompt with the signature-accepted
                // line.
                if (result != null
                        && result.equalsIgnoreCase(getString(R.string.label_signature_success_message))) {
                    PaymentUtils.playSound(this, R.raw.sound_happy_ending);
                    Bundle bundle = new Bundle();
                    bundle.putString("result", "success");
                    firebaseAnalytics.logEvent("stop_payment", bundle);
                    signatureAcceptedText.setVisibility(View.VISIBLE);
                    showReceiptPrompt();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                clearInputFields();
                if (data != null && data.getExtras() != null) {
                    String error = data.getExtras().getString(SignatureActivity.Companion.getVoidSignatureKey());
                    ManagedAlertDialog dialog = ManagedAlertDialog.factory.createMessage(error == null ? "" : error, false);
                    dialog.setButtonCallback(new ManagedAlertDialog.ButtonCallback() {
                        @Override
                        public void onResult(ManagedAlertDialog dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), null);
                }
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                // The review result must carry the payment_review_bundle extra.
                paymentReview = (PaymentReviewResults) data.getBundleExtra("payment_review_bundle")
                        .getSerializable("payment_review_results");
                progressDialog.setMessage("Preparing payment");
                progressDialog.show();
                // After a one-second delay, readerMode starts the chip flow; otherwise the manual
                // confirmation opens.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (readerMode) {
                            startReaderTransaction();
                        } else {
                            startPaymentFlow();
                        }
                        progressDialog.hide();
                    }
                }, 1000L);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                clearInputFields();
                enableSubmitButton();
            }
        } else if (requestCode == 88 || requestCode == 881) {
            if (requestCode == 88) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, "The user decided to deny bluetooth access", Toast.LENGTH_LONG).show();
                } else {
                    Logger.logInfo(TAG, "User allowed bluetooth access");
                }
            }
            // the bluetooth access result continues into the enable-bluetooth handling
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, "The user decided to allow enabling bluetooth", Toast.LENGTH_LONG).show();
            } else {
                Logger.logInfo(TAG, "User allowed enabling bluetooth");
                // Any result other than cancel tries the connection again.
                connectBluetoothDevice();
            }
        }
    }

    /**
     * Submit runs submitAmount when typing is the entry mode: manual entry with nothing pending,
     * or a number typed while readerMode is on. Any other submit falls through; in reader mode it
     * reaches the last branch, which opens the review or starts the reader.
     */
    @Override
    public void onClick(View view) {
        if (view == submitButtonView) {
            if (!readerMode && !submitPending || readerMode && submitPending) {
                paymentReview = null;
                cancelRequested = false;
                submitAmount();
                hideSoftKeyboard(this);
                return;
            }
        }
        if (view == additionalInputView) {
            toggleOptionalFields();
        } else if (view.getId() == R.id.left_text && view.isEnabled()) {
            setTransactionTypeSelection(R.id.left_text);
            authOnlySelected = false;
        } else if (view.getId() == R.id.right_text && view.isEnabled()) {
            setTransactionTypeSelection(R.id.right_text);
            authOnlySelected = true;
        } else {
            paymentReview = null;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isTaxEnable = settings.getBoolean("pref_tax_enabled", false);
            boolean isTipEnable = settings.getBoolean("pref_tip_enabled", false);
            boolean isSurchargeEnable = settings.getBoolean("pref_is_surcharge_enable", false);
            if (!isTaxEnable && !isTipEnable && !isSurchargeEnable) {
                if (view == submitButtonView && readerMode) {
                    startReaderTransaction();
                }
            } else {
                openPaymentReview();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is released after super; the device state reset also updates views.
        super.onDestroy();
        if (bluetoothController != null) {
            bluetoothController.release();
        }
        resetDeviceState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent.
        setIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.logInfo(TAG, "check the permission for Bluetooth");
        // Codes other than 23 and 25 are ignored. Code 25 starts the headset receiver and the
        // audio monitor when RECORD_AUDIO is among the results and granted.
        if (requestCode != 23) {
            // indexOf returns -1 when RECORD_AUDIO was not in the request.
            int audioIndex = Arrays.asList(permissions).indexOf(Manifest.permission.RECORD_AUDIO);
            if (requestCode == 25 && audioIndex >= 0 && grantResults[audioIndex] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // A receiver that is already registered is kept; the monitor is rebuilt either
                    // way.
                    if (headsetReceiver == null) {
                        headsetReceiver = new HeadsetPlugReceiver(this);
                        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                        registerReceiver(headsetReceiver, headsetFilter);
                        emvImage.setVisibility(View.GONE);
                        itImage.setVisibility(View.VISIBLE);
                        updateTransactionTypeState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                redIndicator.setVisibility(View.VISIBLE);
                startAudioMonitor();
            }
            return;
        }
        // Code 23 connects only when exactly one permission result came back granted.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            connectBluetoothDevice();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Field contents and audio track data go into the bundle that restoreState reads back.
        super.onSaveInstanceState(outState);
        if (fieldViews != null) {
            fieldViews.saveState(outState);
        }
        if (trackData != null) {
            trackData.saveToBundle(outState);
        }
    }

    /**
     * Sets up the saved device. The Bluetooth choice stops the audio monitor. The audio choice
     * drops the Bluetooth controller and, if record-audio is allowed, registers the headset
     * receiver and builds the monitor.
     */
    @Override
    protected void onStart() {
        super.onStart();
        authManager = getNavigator();
        if (authManager != null) {
            authManager.attachDialogListener(getSupportFragmentManager());
        }
        // Called only to show the location dialog; the result is ignored.
        checkLocationPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        String device = prefs.getString("pref_device", "");
        updateDeviceSelection();
        if (!device.isEmpty() && device.equals(getString(R.string.DEVICE_SIMCENT))) {
            nornevoDevice = false;
            stopAudioMonitor();
        } else if (!device.isEmpty() && device.equals(getString(R.string.DEVICE_NORNEVO))) {
            nornevoDevice = true;
            readerEntryAllowed = false;
            readerMode = false;
            if (bluetoothController != null) {
                bluetoothController.release();
                bluetoothController = null;
            }
            if (!checkRecordAudioPermission()) {
                try {
                    deviceDeclined = false;
                    headsetReceiver = new HeadsetPlugReceiver(this);
                    IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                    registerReceiver(headsetReceiver, headsetFilter);
                    emvImage.setVisibility(View.GONE);
                    itImage.setVisibility(View.VISIBLE);
                    updateTransactionTypeState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                redIndicator.setVisibility(View.VISIBLE);
                startAudioMonitor();
            }
        }
        // Attached on every start because onStop removes them.
        submitButtonView.setOnClickListener(this);
        additionalInputView.setOnClickListener(this);
        com.google.firebase.appindexing.FirebaseUserActions.getInstance().start(getAnalyticsScreen());
    }

    @Override
    protected void onStop() {
        // Undoes onStart: the indexing action, submit listeners, headset receiver, auth dialog
        // listener and audio monitor are released.
        com.google.firebase.appindexing.FirebaseUserActions.getInstance().end(getAnalyticsScreen());
        clearSubmitListeners();
        if (headsetReceiver != null) {
            try {
                unregisterReceiver(headsetReceiver);
                headsetReceiver = null;
            } catch (IllegalArgumentException e) {
                Logger.logException("UNREGISTER_RECEIVER", e);
            }
        }
        if (authManager != null) {
            authManager.detachDialogListener(getSupportFragmentManager());
        }
        stopAudioMonitor();
        super.onStop();
    }

    /**
     * Lists the applications the chip offers. A tap sends its position to the reader, and cancel
     * tells the reader to stop the selection.
     */
    @Override
    public void onSelectApplication(ArrayList<String> applications) {
        appSelectDialog = new Dialog(this);
        appSelectDialog.setContentView(R.layout.emv_app_dialog);
        appSelectDialog.setTitle(R.string.label_select_app);
        int size = applications.size();
        String[] applicationNames = new String[size];
        for (int i = 0; i < size; i++) {
            applicationNames[i] = applications.get(i);
        }
        ListView appList = appSelectDialog.findViewById(R.id.appList);
        appList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, applicationNames));
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bluetoothController.selectApplication(position);
                dismissAppSelectDialog();
            }
        });
        appSelectDialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bluetoothController.cancelApplicationSelection();
                dismissAppSelectDialog();
            }
        });
        appSelectDialog.show();
    }

    /**
     * Runs after the host answers an EMV post. voidRequested is set here for onCardRemoved to act
     * on. A cancel that arrived while the transaction was running becomes a void of the stored
     * XID. finishedFlag marks that this approval must not reach the signature or receipt steps.
     */
    @Override
    protected void onPostTransactionSuccess(final boolean success, final long responseRowId) {
        Logger.logInfo(TAG, "Web Api EMV Response :" + success + " RowId :" + responseRowId);
        Logger.logDebug(TAG, "SUCCESS" + success);
        declinedFlag = false;
        voidRequested = true;
        emvResponsePending = false;
        busy = false;
        if ((transactionRunning) && (requestPending) && (cancelRequested)) {
            VoidSettings.setVoidString(this, "void");
            showCardProcessingPrompt();
            try {
                SharedPreferences settings = getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE);
                String xid = settings.getString("XID", "");
                transactionRunning = false;
                requestPending = false;
                finishedFlag = true;
                emvResponsePending = true;
                voidTransaction(xid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestPending && cancelRequested && cancelUserRequested) {
            // The deferred cancel from the cancel button: the answer has arrived, so the stored
            // XID is voided now.
            cancelUserRequested = false;
            cancelRequested = false;
            finishedFlag = true;
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setCancelable(true);
            progressBar.setVisibility(View.GONE);
            VoidSettings.setVoidString(this, "void");
            showCancelProcessingPrompt();
            try {
                SharedPreferences settings = getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE);
                String xid = settings.getString("XID", "");
                transactionRunning = false;
                requestPending = false;
                emvResponsePending = true;
                voidTransaction(xid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // No cancel is pending, so the deferred-cancel mark is dropped.
            cancelUserRequested = false;
        }
        progressBar.setVisibility(View.GONE);
        progressDialog.dismiss();
    }

    /**
     * Only flags: a request has been made and no EMV answer is awaited.
     */
    @Override
    protected void hideProgressIndicator() {
        requestPending = true;
        emvResponsePending = false;
        busy = false;
    }

    /**
     * attempts is kept for onCardSwiped, which accepts a fallback swipe only when the count equals
     * 3. When the chip cannot be retried, emvFallback is set; this also blocks the manual submit
     * in onConfirmed.
     */
    @Override
    public void onChipReadFailed(boolean canRetryChip, int attempts) {
        // Posted to the UI thread because it changes the dialog texts.
        runOnUiThread(new Runnable() {
            public void run() {
                // "TRUE" lets onCardSwiped treat the next swipe as a fallback.
                msrFallbackFlag = "TRUE";
                fallbackAttempts = attempts;
                emvResponsePending = false;
                customTextViewData.setVisibility(View.VISIBLE);
                overlayText.setText(getString(R.string.label_emv_chip_not_read));
                if (canRetryChip) {
                    customTextViewData.setText(getString(R.string.label_card_perform_transaction));
                } else {
                    emvFallback = true;
                    customTextViewData.setText(getString(R.string.label_swipe_card_instead));
                }
            }
        });
    }

    /**
     * Handles a failed EMV post. A cancel sent straight to the reader becomes a void of the stored
     * XID. Otherwise the message is shown, and ignoreNextResult makes the following showMessage
     * skip its own message.
     */
    @Override
    protected void onPostTransactionError(String message) {
        Logger.logDebug(TAG, "onEMV response");
        Logger.logInfo(TAG, "EMV Response :" + message);
        PaymentUtils.playSound(this, R.raw.sound_notify);
        Bundle bundle = new Bundle();
        bundle.putString("result", "failed");
        firebaseAnalytics.logEvent("stop_payment", bundle);
        declinedFlag = false;
        msrFallbackFlag = "FALSE";
        busy = false;
        if (transactionRunning && requestPending && !cancelRequested) {
            VoidSettings.setVoidString(this, "void");
            progressBar.setVisibility(View.GONE);
            showCardProcessingPrompt();
            String xid = getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE).getString("XID", "");
            transactionRunning = false;
            requestPending = false;
            emvResponsePending = true;
            voidTransaction(xid);
        } else if (requestPending && cancelRequested && !cancelUserRequested) {
            // A cancel sent to the reader directly, with no deferred mark, becomes a void of the
            // stored XID.
            cancelUserRequested = false;
            cancelRequested = false;
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
            finishedFlag = true;
            VoidSettings.setVoidString(this, "void");
            progressBar.setVisibility(View.GONE);
            showCancelProcessingPrompt();
            try {
                String xid = getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE).getString("XID", "");
                transactionRunning = false;
                requestPending = false;
                emvResponsePending = true;
                voidTransaction(xid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The app label stored in "Transaction_Receipt_Ref" decides whether this is one of the
            // two retried card names.
            SharedPreferences settings = getSharedPreferences("Transaction_Receipt_Ref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            String appLabel = settings.getString("app_label", "");
            editor.remove("cardName");
            editor.apply();
            if (appLabel.equalsIgnoreCase("MasterCard") || appLabel.equalsIgnoreCase("AMERICAN EXPRESS")) {
                retryAfterDecline = true;
                ignoreNextResult = true;
                progressBar.setVisibility(View.GONE);
                customTextData.setVisibility(View.GONE);
                customTextViewData.setVisibility(View.GONE);
                overlayText.setVisibility(View.VISIBLE);
                overlayText.setText(message);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(getString(R.string.label_continue_transaction));
            } else {
                ignoreNextResult = true;
                emvResponsePending = false;
                customTextData.setVisibility(View.GONE);
                fieldViews.getEditText(R.id.view_amount).setText("");
                customTextViewData.setVisibility(View.VISIBLE);
                overlayText.setVisibility(View.VISIBLE);
                customTextViewData.setText(getString(R.string.label_remove_card));
                overlayText.setText(message);
                msrFallbackFlag = "FALSE";
                progressBar.setVisibility(View.GONE);
                customView.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(getString(R.string.label_cancel));
            }
        }
    }

    /**
     * Shows a reader message with a close button. A skipped message, an empty one, or one arriving
     * while an EMV answer is pending takes the else branch, which also clears ignoreNextStatus.
     */
    @Override
    public void onDeviceMessage(String message) {
        if (!ignoreNextStatus && message != null && message.length() > 0 && !emvResponsePending) {
            progressBar.setVisibility(View.GONE);
            customTextData.setVisibility(View.GONE);
            overlayText.setVisibility(View.VISIBLE);
            customTextViewData.setVisibility(View.GONE);
            overlayText.setText(message);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(getString(R.string.label_close_device));
        } else {
            ignoreNextStatus = false;
        }
    }

    /**
     * Marks the request as done and clears the void marker kept in VoidSettings.
     */
    @Override
    protected void onTransactionDone() {
        requestPending = true;
        busy = false;
        try {
            if (VoidSettings.getVoidString(this) != null && VoidSettings.getVoidString(this).equals("void")) {
                VoidSettings.clearVoidString(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a host error. The path depends on whether a void is outstanding, whether a partial
     * approval is open, and which entry mode is active. VoidSettings holds "void" while a void is
     * outstanding, and onTransactionDone clears it.
     */
    @Override
    protected void onTransactionError(String message) {
        Logger.logInfo(TAG, "web Api Response :" + message);
        PaymentUtils.playSound(this, R.raw.sound_notify);
        Bundle bundle = new Bundle();
        bundle.putString("result", "failed");
        firebaseAnalytics.logEvent("stop_payment", bundle);
        requestPending = false;
        busy = false;
        // && binds before ||: a pending void marker or EMV answer with nothing owed turns the
        // error into a cancel prompt, and the void marker is set again.
        if (VoidSettings.getVoidString(this) != null && VoidSettings.getVoidString(this).equals("void")
                && remainingAmount == 0 || emvResponsePending && remainingAmount == 0) {
            emvResponsePending = false;
            VoidSettings.clearVoidString(this);
            // skipNextCardPrompt keeps the next insert-card prompt from covering the cancel
            // prompt.
            skipNextCardPrompt = true;
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
            finishedFlag = true;
            transactionRunning = false;
            requestPending = false;
            VoidSettings.setVoidString(this, "void");
            progressBar.setVisibility(View.GONE);
            showCancelProcessingPrompt();
            cancelRequested = false;
        } else if (remainingAmount == 0) {
            if (!cancelRequested) {
                // && binds first: a number typed while reader entry is allowed, or a ready audio
                // reader, gets the error dialog only.
                if (submitPending && readerEntryAllowed || readerReady) {
                    submitPending = false;
                    emvResponsePending = false;
                    dismissProgressDialog();
                    showWebError(message);
                    customTextData.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    mainProgressDialog.dismiss();
                    progressDialog.dismiss();
                } else if (!submitPending && !readerEntryAllowed && !readerReady) {
                    // Plain manual entry also shows the message in the main dialog with a close
                    // button, and webRequestPending lets the next cancel act at once.
                    submitPending = false;
                    emvResponsePending = false;
                    webRequestPending = true;
                    dismissProgressDialog();
                    showWebError(message);
                    customTextData.setVisibility(View.GONE);
                    fieldViews.getEditText(R.id.view_amount).setText("");
                    customTextViewData.setVisibility(View.GONE);
                    overlayText.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText(getString(R.string.label_close_device));
                    overlayText.setText(message);
                    msrFallbackFlag = "FALSE";
                    progressBar.setVisibility(View.GONE);
                    customView.setVisibility(View.GONE);
                } else {
                    // Otherwise the chip flow shows the message with the remove-card text; the two
                    // retried card names also set retryAfterDecline.
                    SharedPreferences settings = getSharedPreferences("Transaction_Receipt_Ref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    String appLabel = settings.getString("app_label", "");
                    editor.remove("cardName");
                    editor.apply();
                    if (appLabel.equalsIgnoreCase("MasterCard") || appLabel.equalsIgnoreCase("MasterCardCredit")
                            || appLabel.equalsIgnoreCase("AMERICAN EXPRESS")) {
                        cancelButton.setVisibility(View.VISIBLE);
                        cancelButton.setText(getString(R.string.label_continue_transaction));
                        retryAfterDecline = true;
                    }
                    emvResponsePending = false;
                    customTextData.setVisibility(View.GONE);
                    fieldViews.getEditText(R.id.view_amount).setText("");
                    customTextViewData.setVisibility(View.VISIBLE);
                    overlayText.setVisibility(View.VISIBLE);
                    customTextViewData.setText(getString(R.string.label_remove_card));
                    overlayText.setText(message);
                    msrFallbackFlag = "FALSE";
                    progressBar.setVisibility(View.GONE);
                    customView.setVisibility(View.GONE);
                    cancelButton.setText(getString(R.string.label_cancel));
                    cancelButton.setVisibility(View.VISIBLE);
                }
            } else if (!voidInProgress) {
                // A cancel was requested and no void from onTransactionResult is outstanding, so
                // the same cancel prompt as in the first branch opens.
                emvResponsePending = true;
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.setCancelable(true);
                progressDialog.dismiss();
                finishedFlag = true;
                transactionRunning = false;
                requestPending = false;
                skipNextCardPrompt = true;
                VoidSettings.setVoidString(this, "void");
                progressBar.setVisibility(View.GONE);
                showCancelProcessingPrompt();
                cancelRequested = false;
            }
        } else {
            // An error during an open partial approval closes it.
            remainingAmount = 0;
        }
    }

    /**
     * Passes both line items to the review screen, with the currency pattern removed from the
     * amounts; the result returns as request code 4.
     */
    protected void openPaymentReview() {
        EditText amountField = findViewById(R.id.view_amount);
        Intent intent = new Intent(this, PaymentReviewActivity.class);
        intent.putExtra("LINE_ITEM_ONE_DESCRIPTION",
                fieldViews.getTextView(R.id.view_description).getText().toString());
        intent.putExtra("LINE_ITEM_ONE_VALUE", stripCurrencySymbol(amountField.getText().toString()));
        intent.putExtra("LINE_ITEM_TWO_DESCRIPTION",
                fieldViews.getTextView(R.id.view_item_2_label).getText().toString());
        intent.putExtra("LINE_ITEM_TWO_VALUE", stripCurrencySymbol(fieldViews.getEditText(R.id.view_item_2).getText().toString()));
        startActivityForResult(intent, 4);
    }

    /**
     * The Bluetooth reader connected: readerMode and reader entry are turned on, the card field
     * hint changes and the user is told to enter an amount.
     */
    @Override
    public void onDeviceConnected() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    readerMode = true;
                    readerEntryAllowed = true;
                    primaryIndicator.setVisibility(View.GONE);
                    redIndicator.setVisibility(View.GONE);
                    itImage.setVisibility(View.GONE);
                    fieldViews.getTextView(R.id.view_card_number)
                            .setHint(getString(R.string.label_card_number_reader));
                    submitText.setText(getString(R.string.label_submit_start_transaction));
                    showDeviceConnectedDialog(getString(R.string.label_simcent_device_connected));
                    commandMessage.setVisibility(View.VISIBLE);
                    commandMessage.setText(getString(R.string.label_enter_amount_to_start_emv));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Tracks the audio reader's connection, also kept in the static readerConnected for the
     * handler. Connecting starts recording; disconnecting stops it without clearing
     * monitorStarted.
     */
    @Override
    public void onReaderConnectionChanged(boolean connected) {
        try {
            readerReady = connected;
            cancelRequested = false;
            readerConnected = connected;
            if (connected) {
                primaryIndicator.setVisibility(View.VISIBLE);
                redIndicator.setVisibility(View.GONE);
                fieldViews.getTextView(R.id.view_card_number)
                        .setHint(getString(R.string.label_card_number_reader));
                startMonitorTask();
            } else {
                primaryIndicator.setVisibility(View.GONE);
                redIndicator.setVisibility(View.VISIBLE);
                fieldViews.getTextView(R.id.view_card_number)
                        .setHint(getString(R.string.label_start_card_number));
                if (audioMonitor != null) {
                    audioMonitor.stopRecording();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The post option sends a manual request unless busy or a fallback swipe is running, and the
     * surcharge check may delay it. A null request from failed validation sends nothing.
     */
    @Override
    protected void onConfirmed(int actionId) {
        if (actionId == NorneVoActivityBase.options.getPostTransactionOption() && !busy && !emvFallback) {
            Bundle bundle = new Bundle();
            bundle.putString("deviceType", "Manual");
            firebaseAnalytics.logEvent("start_payment", bundle);
            final Bundle requestBundle = new Bundle();
            runAfterSurchargeCheck(this, requestBundle, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        String request = createManualTransactionXml(requestBundle);
                        // Field labels are rebound before sending, even when validation failed.
                        fieldViews.bindLabels();
                        if (request != null && !request.equals("")) {
                            showProcessingDialog();
                            startTransaction(request, requestBundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, createSurchargeDeclineListener());
        } else if (actionId == NorneVoActivityBase.options.getExitOption()) {
            finish();
        } else if (actionId == NorneVoActivityBase.options.getFillTestDataOption()) {
            // Test data fills the card fields, and fills the optional fields only when the
            // description view exists.
            fieldViews.getEditText(R.id.view_amount).setText(R.string.test_data_view_amount);
            fieldViews.getTextView(R.id.view_card_number).setText(R.string.test_data_card_number);
            fieldViews.getTextView(R.id.view_exp_month).setText(R.string.test_data_exp_month);
            fieldViews.getTextView(R.id.view_exp_year).setText(R.string.test_data_exp_year);
            if (findViewById(R.id.view_description) != null) {
                fieldViews.getTextView(R.id.view_description).setText(R.string.test_data_description);
                fieldViews.getTextView(R.id.view_cvv).setText(R.string.test_data_cvv);
                fieldViews.getTextView(R.id.view_first_name).setText(R.string.test_data_first_name);
                fieldViews.getTextView(R.id.view_last_name).setText(R.string.test_data_last_name);
                fieldViews.getTextView(R.id.view_zip).setText(R.string.test_data_zip);
                fieldViews.getTextView(R.id.view_email).setText(R.string.test_data_email);
            }
        }
    }

    @Override
    protected int getTransactionPriority() {
        return 5;
    }

    /**
     * Back does nothing on this screen; super is not called, so back does not finish the activity.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Refreshes the screen each time it returns: account details, transaction permissions, sale as
     * the default type, and a pending device choice from DeviceListActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (authManager == null) {
            authManager = getNavigator();
        }
        // Retries the dialog removal that failed in dismissProgressDialog.
        if (dismissFailed) {
            dismissFailed = false;
            dismissTransactionProgressDialog();
        }
        String businessName = authManager.resolveBusinessName(this);
        boolean runningTransaction = BaseiTransactMenuActivity.Companion.getCurrentPermissions().isRunningTransaction();
        // Without permission to run transactions, the card and device sections hide and the
        // disabled notice shows.
        cardDataContainer.setVisibility(runningTransaction ? View.VISIBLE : View.GONE);
        selectDeviceContainer.setVisibility(runningTransaction ? View.VISIBLE : View.GONE);
        disabledContainer.setVisibility(!runningTransaction ? View.VISIBLE : View.GONE);
        TextView businessNameView = findViewById(R.id.business_name);
        updateTransactionTypeState();
        if (businessNameView != null) {
            businessNameView.setText(businessName);
        }
        // Merchant name and address, on two lines.
        String merchantAddress = authManager.loadAccount().getName() + "\n" + authManager.loadAccount().getAddress();
        fieldViews.getTextView(R.id.merchant_address).setText(merchantAddress);
        setTransactionTypeSelection(R.id.left_text);
        authOnlySelected = false;
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "View Home");
        bundle.putString("item_name", "TransactionActivity");
        bundle.putString("value", "success");
        firebaseAnalytics.logEvent("view_item", bundle);
        // The selected flag is cleared before connecting, so each device choice connects once.
        if (prefs.getBoolean(DeviceListActivity.Companion.getDeviceSelectedKey(), false)) {
            prefs.edit().putBoolean(DeviceListActivity.Companion.getDeviceSelectedKey(), false).apply();
            connectSelectedDevice(prefs.getString(DeviceListActivity.Companion.getDeviceNameKey(), ""),
                    prefs.getString(DeviceListActivity.Companion.getDeviceAddressKey(), ""));
        }
        // Paired with the unregister in onPause.
        registerResponseReceivers();
    }

    @Override
    protected void onPause() {
        // Pairs with registerResponseReceivers in onResume; the second item's label is then saved
        // for initViews to restore.
        unregisterResponseReceivers();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        try {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("Item2Name", item2NameLabel.getText().toString())
                    .apply();
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the screen once: it fixes the default locale, applies preference defaults, binds
     * fields and dialogs, and installs the navigator and listeners. fragmentManager,
     * progressDialog and the dialog views are set here before any callback that uses them.
     */
    @Override
    protected void initViews() {
        // With the US default locale, String.format prints amounts with a dot.
        Locale.setDefault(Locale.US);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Defaults are written without overwriting stored values; with readAgain false the XML is
        // not applied again after the first time.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        PreferenceManager.setDefaultValues(this, R.xml.preferences_development, false);

        setContentView(R.layout.activity_transaction);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        fragmentManager = getSupportFragmentManager();
        final EditText amountField = findViewById(R.id.view_amount);
        amountField.addTextChangedListener(amountWatcher);

        final EditText item2Field = findViewById(R.id.view_item_2);
        item2Field.addTextChangedListener(item2Watcher);

        final EditText cardField = findViewById(R.id.view_card_number);
        cardField.addTextChangedListener(cardNumberWatcher);

        clearButton = findViewById(R.id.clearButton);
        clearButton.setVisibility(View.GONE);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.label_please_wait));
        // The registry covers each field id that the rest of the class reads through fieldViews.
        fieldViews = new ViewRegistry(this);
        fieldViews.registerEditText(R.id.view_amount);
        fieldViews.registerTextView(R.id.view_card_number);
        fieldViews.registerTextView(R.id.view_exp_month);
        fieldViews.registerTextView(R.id.view_exp_year);
        emvImage = findViewById(R.id.image_emv);
        itImage = findViewById(R.id.image_it);
        fieldViews.registerTextView(R.id.view_invoice_number);
        fieldViews.registerTextView(R.id.view_description);
        fieldViews.registerTextView(R.id.view_item_2_label);
        fieldViews.registerEditText(R.id.view_item_2);
        fieldViews.registerTextView(R.id.view_cvv);
        fieldViews.registerTextView(R.id.view_first_name);
        fieldViews.registerTextView(R.id.view_last_name);
        fieldViews.registerTextView(R.id.view_zip);
        fieldViews.registerTextView(R.id.view_email);
        fieldViews.registerTextView(R.id.merchant_address);
        submitText = findViewById(R.id.submit_text1);
        commandMessage = findViewById(R.id.commandMessage);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        item2NameLabel = fieldViews.getTextView(R.id.view_item_2_label);
        String item2NameText = prefs.getString("Item2Name", "");
        item2NameLabel.setText(item2NameText);

        redIndicator = findViewById(R.id.red_indicator);
        primaryIndicator = findViewById(R.id.primary_indicator);
        fieldViews.getEditText(R.id.view_amount).setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        fieldViews.getEditText(R.id.view_item_2).setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // The dialog views must exist before the microphone and decide-later buttons get their
        // listeners below.
        bindDialogViews();

        setUseMicrophoneListener();
        setDecideLaterListener();
        fieldViews.getEditText(R.id.view_amount).setGravity(Gravity.CENTER);
        setNavigator(new AuthenticationManagerImpl(findViewById(R.id.main_view), this));
        setBottomNavigation(findViewById(R.id.bottom_navigation));
        getBottomNavigation().getMenu().findItem(R.id.action_home).setChecked(true);

        saleParent = findViewById(R.id.left_parent);
        authOnlyParent = findViewById(R.id.right_parent);

        authSaleLayout = findViewById(R.id.auth_sale_layout);
        authSaleDisclaimer = findViewById(R.id.auth_sale_layout_disclaimer);

        saleText = findViewById(R.id.left_text);
        authOnlyText = findViewById(R.id.right_text);
        saleText.setOnClickListener(this);
        saleParent.setOnClickListener(this);
        authOnlyText.setOnClickListener(this);
        authOnlyParent.setOnClickListener(this);

        // An empty listener on the overlay consumes taps so they do not reach the views behind it.
        customView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((EditText) findViewById(R.id.view_amount)).setText("");
            }
        });

        Logger.logInfo(TAG, "App Version :" + getString(R.string.label_app_version));

        watchKeyboardVisibility();

        cardDataContainer = findViewById(R.id.card_data_container);
        selectDeviceContainer = findViewById(R.id.select_device_container);
        disabledContainer = findViewById(R.id.disabled_container);
        // Loads which card types need a signature; isSignatureWaived reads it.
        BaseiTransactMenuActivity.Companion.getCurrentCardTypeSignatureRequired().loadFromPreferences(this);
    }

    /**
     * Static, so the task holds no reference to the activity; it starts recording off the UI
     * thread and clears monitorStarted afterwards.
     */
    private static class MonitorStartTask extends AsyncTask<AudioMonitor, Void, String> {

        @NonNull
        @Override
        protected String doInBackground(AudioMonitor... monitors) {
            try {
                AudioMonitor monitor = monitors[0];
                if (monitor != null)
                    monitor.startRecording();
                monitorStarted.set(false);
                return "";
            } catch (Exception e) {
                e.printStackTrace();
                // A failed start must not block the next one either.
                monitorStarted.set(false);
                return "";
            }
        }
    }

    /**
     * Receives AudioMonitor messages and decodes swipe samples into card data, reporting to the
     * activity through a weak reference. msg.what is the ordinal of a MonitorMessageType.
     */
    private static class AudioMonitorHandler extends Handler {
        /**
         * Cached once, because values() builds a new array on every call.
         */
        private static final MonitorMessageType[] messageTypes = MonitorMessageType.values();

        /**
         * Used only for the decode dialog's message text.
         */
        private Context context;
        private AudioMonitor monitor;
        private WeakReference<TransactionActivity> activityRef;

        /**
         * Runs one decode with the three tuning values.
         */
        @NonNull
        private DecodeResult decode(List<Integer> samples,
                                    Integer silenceLevel,
                                    Double smoothing,
                                    Double minLevelCoeff) {
            final DecoderBuilder decoderBuilder = new DecoderBuilder();
            decoderBuilder.setSilenceLevel(silenceLevel);
            decoderBuilder.setSmoothing(smoothing);
            decoderBuilder.setMinLevelCoeff(minLevelCoeff);

            return decoderBuilder.decode(samples);
        }

        /**
         * Returns a card only when the samples decode and the track parses. A good decode with a
         * bad track still updates the activity's trackData, and thresholds are saved only after a
         * card parses.
         */
        @Nullable
        private CardSwipeData tryDecode(List<Integer> samples,
                                        Integer silenceLevel,
                                        Double smoothing,
                                        Double minLevelCoeff) {
            TransactionActivity activity = activityRef.get();
            final DecodeResult decodeResult = decode(samples,
                    silenceLevel, smoothing, minLevelCoeff);

            Logger.logDebug(TAG, "Attempting to decode with silenceLevel:" + silenceLevel +
                    ", smoothing:" + smoothing + ", minLevelCoeff:" + minLevelCoeff);

            CardSwipeData swipedCard = null;
            if (!decodeResult.isFailed()) {
                Logger.logDebug(TAG, "Successfully decoded" + decodeResult.data +
                        " with silenceLevel:" + silenceLevel +
                        ", smoothing:" + smoothing + ", minLevelCoeff:" + minLevelCoeff);

                try {
                    swipedCard = CardSwipeData.decode(decodeResult);

                } catch (CardReadException e) {
                    Logger.logDebug(TAG,
                            "[AudioMonitorHandler.decodeSamples] Good read but invalid track2 format");
                }

                //  update the tracks data in the activity.
                if (activity != null) {
                    activity.trackData = new CreditMagParser(decodeResult);
                }

                if (swipedCard != null) {
                    saveThresholds(smoothing, minLevelCoeff);
                }
            }

            return swipedCard;
        }

        /**
         * Tries the saved settings first, then the sweep, and reports the outcome to onCardRead.
         * Until calibration has succeeded, each miss raises the silence level by 20%.
         */
        private void processSamples(final boolean isSuccess, final List<Integer> samples) {
            TransactionActivity activity = activityRef.get();

            if ((activity != null) && (samples != null)) {
                CardSwipeData swipedCard = null;
                InvalidCardException cardTypeException;

                // A card-type error keeps the card from being reported. Any other failure is
                // logged, turned into an InvalidCardException, and also ends in onCardRead(false,
                // null).
                try {
                    // lets javac accept the catch below; the calls may throw it without declaring it
                    if (false) {
                        throw (InvalidCardException) null;
                    }
                    swipedCard = decodeWithSavedSettings(samples);

                    if (swipedCard == null) {
                        swipedCard = decodeWithSweep(samples);
                    }
                    cardTypeException = null;
                } catch (InvalidCardException e) {
                    cardTypeException = e;
                    Logger.logException(TAG, cardTypeException);
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                    cardTypeException = null;
                    try {
                        cardTypeException = new InvalidCardException(
                                "Error processing data.");
                        throw cardTypeException;
                    } catch (InvalidCardException e1) {
                        Logger.logException("CardTypeException", e1);
                    }
                }

                // A current level of 500 gives a new level of 600. If that is above the maximum
                // resource value, the default resource level is stored and the success flag
                // cleared instead.
                if ((swipedCard == null) && !activity.silenceLevelSucceeded) {
                    final int max = Integer.parseInt(activity.getString(
                            R.string.val_silence_level_maximum));
                    int silenceLevel = Integer.parseInt(activity.getString(
                            R.string.val_silence_level_default));
                    final double origValue = activity.audioMonitor.getSilenceLevel();
                    final double granularity = 0.2;

                    int raisedLevel = (int) (origValue + (origValue * granularity));

                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();

                    if (raisedLevel > max) {
                        editor.putBoolean("pref_silence_level_succeeded", false);
                    } else {
                        silenceLevel = raisedLevel;
                    }

                    // Stored as a base-10 string, the form that startAudioMonitor and
                    // decodeWithSavedSettings parse.
                    editor.putString("pref_silence_level", Integer.toString(silenceLevel, 10));
                    editor.apply();
                    Logger.logWarning(TAG, "increasing the minimum silenceLevel to: " + silenceLevel);
                    activity.audioMonitor.setSilenceLevel(silenceLevel);
                }

                // isSuccess is true for DATA messages and false for recording errors.
                if (cardTypeException == null && swipedCard != null) {
                    activity.onCardRead(isSuccess, swipedCard);
                } else {
                    activity.onCardRead(false, null);
                }
            } else {
                if (activity != null) {
                    activity.onCardRead(false, null);
                }
            }
        }

        /**
         * Writes to the activity's private preferences, not the default ones that hold the silence
         * level.
         */
        private void saveThresholds(Double smoothPct, Double thresholdPct) {
            // Saved successful thresholds to the preferences
            Activity activity = activityRef.get();
            if (activity != null) {
                try {
                    SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putFloat("pref_smoothing_percent", smoothPct.floatValue());
                    editor.putFloat("pref_threshold_percent", thresholdPct.floatValue());
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void setContext(Context context) {
            this.context = context;
        }

        /**
         * Tries up to ten combinations at a fixed silence level of 500: smoothing 0.1, then 0.3,
         * each with minimum level 0.1 through 0.5. The first parsed card wins.
         */
        @Nullable
        CardSwipeData decodeWithSweep(List<Integer> samples) {
            final List<Double> smoothingValues = Arrays.asList(0.1d, 0.3d);
            final List<Double> minLevelValues = Arrays.asList(0.1d, 0.2d, 0.3d, 0.4d, 0.5d);

            CardSwipeData swipedCard;

            try {
                Integer silenceLevel = 500;

                for (Double smoothing : smoothingValues) {
                    for (Double minLevelCoeff : minLevelValues) {
                        swipedCard = tryDecode(samples, silenceLevel, smoothing, minLevelCoeff);

                        if (swipedCard != null) {
                            return swipedCard;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Uses the silence level from default preferences and the smoothing and threshold from the
         * activity's preferences, both defaulting to 0.1f widened to double. Without an activity,
         * the values are 500, 0.1 and 0.1.
         */
        @Nullable
        CardSwipeData decodeWithSavedSettings(List<Integer> samples) {
            Integer silenceLevel = 500;
            Double smoothing = (double) 0.1f;
            Double minLevelCoeff;

            Activity activity = activityRef.get();

            if (activity != null) {
                // Recover the native value types from the preferences
                final SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
                silenceLevel = Integer.parseInt(
                        PreferenceManager.getDefaultSharedPreferences(activity).
                                         getString("pref_silence_level", activity.getString(
                           R.string.val_silence_level_default)), 10);
                Double savedSmoothing = (double) preferences.getFloat("pref_smoothing_percent", smoothing.floatValue());
                minLevelCoeff = (double) preferences.getFloat("pref_threshold_percent", smoothing.floatValue());
                smoothing = savedSmoothing;
            } else {
                minLevelCoeff = smoothing;
            }

            return tryDecode(samples, silenceLevel, smoothing, minLevelCoeff);
        }

        public void setActivity(TransactionActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * DATA_PRESENT shows the decode dialog. DATA and RECORDING_ERROR stop recording before
         * processing. Other messages close the dialog unless data arrived while the reader is
         * connected. A what value with no matching type throws and is printed.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(@NonNull Message msg) {
            try {
                switch (messageTypes[msg.what]) {
                    case DATA_PRESENT:
                        showDecodingDialog(context);
                        dataReceived = true;
                        break;
                    case DATA:
                        showDecodingDialog(context);
                        dataReceived = true;
                        monitor.stopRecording();
                        processSamples(true, (List<Integer>) msg.obj);
                        break;
                    case RECORDING_ERROR:
                        showDecodingDialog(context);
                        dataReceived = true;
                        monitor.stopRecording();
                        processSamples(false, null);
                        break;
                    default:
                        if (!(dataReceived && readerConnected)) {
                            dismissDecodeDialog();
                        }
                        break;
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        void setMonitor(AudioMonitor value) {
            monitor = value;
        }

    }

    /**
     * Handles a magnetic swipe on the Bluetooth reader. The service code's first digit and the
     * fallback state choose between asking for the chip, sending the swipe, and doing nothing.
     */
    @Override
    public void onCardSwiped(SimcentMSRCard msrCard) {
        swipeEntry = true;
        if (msrCard != null) {
            encryptedTrack1 = msrCard.getmEncryptedTrack1();
            encryptedTrack2 = msrCard.getmEncryptedTrack2();

            String serviceCode = msrCard.getmServiceCode();

            // With msrFallbackFlag "FALSE", a code of "201" or "601" asks for the chip, "101" is
            // sent as a swipe, and "301" matches neither branch. With "TRUE" and fallbackAttempts
            // 2, any code asks for the chip again unless emvFallback is set; at attempt 3 the
            // swipe is sent.
            if (serviceCode != null && (serviceCode.startsWith("2") && msrFallbackFlag.equals("FALSE") ||
                    (serviceCode.startsWith("6") && msrFallbackFlag.equals("FALSE"))) ||
                    (msrFallbackFlag.equals("TRUE") && fallbackAttempts != 3 && !emvFallback)) {
                try {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            swipeEntry = false;
                            requestPending = false;
                            // The EMVInfo marker makes the next showInsertCardPrompt stand down,
                            // leaving this insert-chip message in place.
                            SharedPreferences.Editor editor = getSharedPreferences("EMVCardInfo", Context.MODE_PRIVATE).edit();
                            editor.putString("EMVInfo", "EMVCARD");
                            editor.apply();
                            customTextViewData.setVisibility(View.VISIBLE);
                            customTextData.setVisibility(View.GONE);
                            overlayText.setText(getString(R.string.label_inform_emv_card));
                            customTextViewData.setText(getString(R.string.label_insert_emv_card));
                            bluetoothController.startTransaction(requestedAmount);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ((serviceCode != null && ((serviceCode.startsWith("1") || serviceCode.startsWith("5")) ||
                    (serviceCode.startsWith("7"))) ||
                    (msrFallbackFlag.equals("TRUE") && fallbackAttempts == 3))) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // clearInputFields empties the amount field but leaves amountText, which
                        // createMsrTransactionXml uses as the amount.
                        clearInputFields();
                        emvFallback = true;
                        // swipeEntry is set again after the clear, so createMsrTransactionXml adds
                        // customer and application data.
                        swipeEntry = true;
                        try {
                            if (checkApiSettings(true) && checkWebConnection(true) && checkWebService(true)) {
                                customTextViewData.setVisibility(View.VISIBLE);
                                overlayText.setText("$" + amountText);
                                customTextViewData.setText(getString(R.string.label_please_wait));
                                startSwipeTransaction();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * The first branch saves the row id and moves on to signature or receipt. It runs when success
     * is true, no cancel or EMV decline is pending, and no partial approval is open.
     */
    @Override
    protected void onTransactionResult(final boolean success, final long responseRowId) {
        Logger.logInfo(TAG, "web Api Response :" + success + " RowID :" + responseRowId);
        skipNextCardPrompt = false;
        if (success && !cancelRequested && !emvResponsePending && (remainingAmount == 0)) {
            voidInProgress = false;
            emvResponsePending = false;
            cancelRequested = false;
            dismissProgressDialog();
            SharedPreferences.Editor editor =
                    getSharedPreferences("Transaction_rowID_Pref", Context.MODE_PRIVATE).edit();
            editor.putString("XROWID", String.valueOf(responseRowId));
            editor.apply();
            // When isSignatureWaived is true no signature is collected and the receipt prompt is shown
            // directly. Otherwise SignatureActivity starts with request code 3.
            if (CardTypeSignatureRequired.Companion.isSignatureWaived(cardBrand, BaseiTransactMenuActivity.Companion.getCurrentCardTypeSignatureRequired())) {
                signatureAcceptedText.setVisibility(View.GONE);
                PaymentUtils.playSound(this, R.raw.sound_happy_ending);
                final Bundle bundle = new Bundle();
                bundle.putString("result", "success");
                firebaseAnalytics.logEvent("stop_payment", bundle);

                showReceiptPrompt();
            } else {
                startSignatureActivity();
            }
            enableSubmitButton();
        } else if (cancelRequested && !ignoreNextStatus && !receiptRequested) {
            // A cancel not swallowed by ignoreNextStatus, and not part of a receipt flow, voids
            // the transaction. voidInProgress stops onTransactionError from opening a second cancel
            // prompt for the same void.
            cancelRequested = false;
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
            finishedFlag = true;
            VoidSettings.setVoidString(this, "void");
            mainProgressDialog.show();
            overlayText.setVisibility(View.VISIBLE);
            customTextData.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            customTextViewData.setVisibility(View.VISIBLE);
            overlayText.setText(getString(R.string.label_cancel_processing_perform));
            customTextViewData.setText(getString(R.string.label_need_card_processing_perform));
            customTextData.setText(getString(R.string.label_insert_swipe_card));
            // The reader is restarted for requestedAmount while the void is sent.
            bluetoothController.startTransaction(requestedAmount);
            try {
                SharedPreferences settings = getSharedPreferences("Transaction_ID_Pref", Context.MODE_PRIVATE);
                String xid = settings.getString("XID", "");
                transactionRunning = false;
                requestPending = false;
                emvResponsePending = true;
                voidInProgress = true;
                voidTransaction(xid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Any other result, including an answer during a partial approval, closes the partial
            // approval.
            remainingAmount = 0;
        }
    }

    /**
     * Shown when the Bluetooth reader is not found: OK tries to connect again, and cancel returns
     * to device selection.
     */
    @Override
    public void onDeviceNotFound() {
        try {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.iTBaseThemeDialogAlert);
            alertDialogBuilder.setMessage(getString(R.string.label_simcent_device_not_swith_on));
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int buttonId) {
                    // The reconnect shows toasts, changes views and needs this thread's looper.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                connectBluetoothDevice();
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // deviceDeclined lets the audio reader image register a headset receiver again,
                    // replacing one that already exists.
                    deviceDeclined = true;
                    updateDeviceSelection();
                    dialog.dismiss();
                    resetDeviceState();
                }
            });
            final AlertDialog alert = alertDialogBuilder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void showProgressIndicator() {
        // Skipped while an EMV answer is pending or a partial approval is open.
        if (!emvResponsePending && (remainingAmount == 0)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                    customTextData.setVisibility(View.VISIBLE);
                    customTextViewData.setVisibility(View.VISIBLE);
                    // The overlay shows the total with tip and tax; cartTotal 17.34 with a $2.00
                    // tip shows "19.34".
                    overlayText.setText(String.format(
                            "%.2f", addTipAndTax(cartTotal, paymentReview)));
                    customTextViewData.setText(getString(R.string.label_please_wait));
                    if (!emvFallback) {
                        customTextData.setText(getString(R.string.label_do_not_remove_card));
                    } else {
                        customTextData.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Dismiss the AppSelect Dialog, if it is active.
     */
    public void dismissAppSelectDialog() {
        if (appSelectDialog != null) {
            appSelectDialog.dismiss();
            appSelectDialog = null;
        }
    }

}
