/*
 * Robolectric tests of the history list, driven end to end: a merchant signs in through Session,
 * sales are made through Fixture, and HistoryActivity is opened and fully loaded before its rows
 * are read back from the HistoryPagingAdapter. The tests cover paging and ordering, reuse of
 * cached pages after the activity is restarted, reloading from page 1, the view shown without the
 * history permission, and the authentication error dialog. Each test that starts from scratch
 * calls AppHost.install() before signing in, and calls Fixture.loadAll after the activity is
 * created, so that rows are counted only once every page has arrived.
 */
package com.nornevo.android.application.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.Session;
import com.nornevo.android.application.DialogHolderActivity;
import com.nornevo.android.application.payment.PaymentScreen;
import com.nornevo.android.application.payment.TransactionActivity;
import com.nornevo.gateway.GatewayStandIn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    @Test
    public void listsTheMerchantsTransactionsNewestFirstFortyAPage() throws Exception {
        AppHost.install();
        Session.signIn("solo", "Solo-pass-1", null);
        while (Fixture.mine("solo_cafe").size() < 41) Fixture.sale("1.25");
        GatewayStandIn.Txn newest = Fixture.sale("12.34");

        HistoryActivity history = Fixture.history().get();
        Fixture.loadAll(history, "solo_cafe");

        assertEquals("Solo Cafe", ((TextView) history.findViewById(R.id.business_name)).getText().toString());
        List<GatewayStandIn.Txn> mine = Fixture.mine("solo_cafe");
        HistoryPagingAdapter rows = Fixture.rows(history);
        // The adapter must hold every transaction of the merchant, in the same order that
        // Fixture.mine returns them, newest first.
        assertEquals(mine.size(), rows.getCount());
        for (int i = 0; i < mine.size(); i++) {
            assertEquals(mine.get(i).get("xid"), rows.getItem(i).getXid());
            // Rows are numbered by page of 40. For example, rows 0 to 39 give 0 / 40 + 1 = 1, and
            // rows 40 and 41 give 1 / 40 + 1 = 2.
            assertEquals(i / 40 + 1, rows.getItem(i).getPageNumber());
        }
        View row = Fixture.row(history, 0);
        // The timestamp is stored in seconds, so it is multiplied by 1000 for Date, and the
        // expected day is formatted in the default locale, as the row shows it.
        long seconds = (Long) newest.get("timestamp");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(seconds * 1000)), text(row, R.id.view_date));
        assertTrue(text(row, R.id.view_time).matches("\\d{1,2}:\\d\\d.*"));
        // A plain sale shows no transaction type label and no test-mode marker. Only the fields
        // compared below carry text.
        assertEquals(View.GONE, row.findViewById(R.id.view_tran_type).getVisibility());
        assertEquals("Auth code: " + newest.get("auth_code"), text(row, R.id.view_auth_code));
        assertEquals(View.GONE, row.findViewById(R.id.view_test_mode).getVisibility());
        assertEquals("$12.34", text(row, R.id.view_total));
        // The transaction id is shown followed by the platform line separator, so the match is
        // exact and includes that trailing separator.
        assertEquals(newest.get("xid") + System.lineSeparator(), text(row, R.id.view_xid));
        assertEquals("sale", text(row, R.id.view_history_description));
    }

    @Test
    public void backOnTheListOnlyThePageAfterTheCachedOnesIsAsked() throws Exception {
        ActivityController<HistoryActivity> controller = Fixture.pages();
        HistoryActivity history = controller.get();
        // The count of page requests made so far, so that only the requests sent after the restart
        // are compared below.
        int asked = AppHost.gateway().pages().size();

        // Back from another screen the list comes from the cache while no page is asked.
        controller.pause().stop().restart().resume();
        Fixture.loadAll(history, "solo_cafe");
        List<String> all = AppHost.gateway().pages();
        // This is the number of cached pages rounded up, plus one. With 42 transactions it is (42
        // + 39) / 40 + 1 = 2 + 1 = 3, so only page 3 may be requested.
        int next = (Fixture.mine("solo_cafe").size() + 39) / 40 + 1;
        // The requests sent after the restart must be exactly this one query, with no new request
        // for page 1 or page 2.
        assertEquals(List.of("page=" + next + "&per_page=40"), all.subList(asked, all.size()));
    }

    @Test
    public void rowShowsTheCustomerTypedOnThePaymentScreen() throws Exception {
        TransactionActivity screen = PaymentScreen.open();
        PaymentScreen.type(screen.findViewById(R.id.view_first_name), "Grace");
        PaymentScreen.type(screen.findViewById(R.id.view_last_name), "Hopper");
        // The amount is typed as the digits "1500". Only the customer name is checked afterwards.
        PaymentScreen.sell(screen, "1500", PaymentScreen.signatureOpened(screen));

        HistoryActivity history = Fixture.history().get();
        Fixture.loadAll(history, "solo_cafe");
        // Row 0 is the newest sale, and its customer field joins the first and last names with a
        // space.
        assertEquals("Grace Hopper", text(Fixture.row(history, 0), R.id.view_customer));
    }

    @Test
    public void pullToRefreshAndTheRefreshTextReloadFromPageOne() throws Exception {
        ActivityController<HistoryActivity> controller = Fixture.pages();
        HistoryActivity history = controller.get();

        GatewayStandIn.Txn later = Fixture.sale("2.50");
        // The pull gesture ends in an animation, after which SwipeRefreshLayout calls its listener;
        // Robolectric runs no view animations, so the test calls the listener.
        history.onRefresh();
        Fixture.loadAll(history, "solo_cafe");
        assertEquals(later.get("xid"), Fixture.rows(history).getItem(0).getXid());
        assertEquals(Fixture.mine("solo_cafe").size(), Fixture.rows(history).getCount());

        // Back from another screen the list comes from the cache and, scrolled to its end, asks for
        // the next page; while that request is in flight (the stand-in held busy), the refresh text
        // reloads page 1.
        GatewayStandIn.Txn latest = Fixture.sale("3.75");
        controller.pause().stop();
        // While this thread holds the gateway object's monitor, any code that synchronizes on the
        // same object waits until the block ends. That keeps the next-page request open while the
        // refresh text is clicked.
        synchronized (AppHost.gateway()) {
            controller.restart().resume();
            // More than 40 rows can only mean that more than one page came back from the cache.
            // Row 0 is still the older sale, which shows the cache has not yet seen the latest
            // one.
            AppHost.await(() -> Fixture.rows(history).getCount() > 40);
            assertEquals(later.get("xid"), Fixture.rows(history).getItem(0).getXid());
            Fixture.list(history).setSelection(Fixture.list(history).getCount() - 1);
            // The condition is already true, so this is only a settling step between the scroll
            // and the click.
            AppHost.await(() -> true);
            history.findViewById(R.id.list_refresh_text).performClick();
        }
        // After the monitor is released, every pending request finishes. The reload from page 1
        // must then put the latest sale first and leave the row count equal to the merchant's
        // total.
        Fixture.loadAll(history, "solo_cafe");
        assertEquals(latest.get("xid"), Fixture.rows(history).getItem(0).getXid());
        assertEquals(Fixture.mine("solo_cafe").size(), Fixture.rows(history).getCount());
    }

    @Test
    public void merchantWithoutHistoryPermissionSeesTheDisabledView() throws Exception {
        AppHost.install();
        // This account signs in with a business named as the third argument. Under that business,
        // history is expected to be disabled.
        Session.signIn("multi", "Multi-pass-2", "Market Stall");
        HistoryActivity history = Fixture.history().get();
        AppHost.await(() -> true);

        assertEquals("Market Stall", ((TextView) history.findViewById(R.id.business_name)).getText().toString());
        // The disabled content is visible, while the list container is GONE and its list stays
        // empty.
        assertTrue(history.findViewById(R.id.history_disabled_content).isShown());
        assertEquals(View.GONE, history.findViewById(R.id.history_content).getVisibility());
        assertEquals(0, Fixture.list(history).getCount());
    }

    @Test
    public void rejectedCredentialsShowTheAuthErrorWhoseOkSignsOut() throws Exception {
        AppHost.install();
        Session.signIn("solo", "Solo-pass-1", null);
        // The user changes the API key in the settings to a wrong one.
        DialogHolderActivity edit = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), DialogHolderActivity.class)
                .setData(Uri.parse("pref_api_key")));
        AppHost.await(() -> true);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.view_input)).setText("k1-wrong");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(edit::isFinishing);

        HistoryActivity history = Fixture.history().get();
        // The error dialog fragment is found under the tag "HistoryActivity". The test waits for
        // it to be added and then for its dialog to be shown.
        AppHost.await(() -> history.getSupportFragmentManager().findFragmentByTag("HistoryActivity") != null);
        DialogFragment error = (DialogFragment) history.getSupportFragmentManager().findFragmentByTag("HistoryActivity");
        AppHost.await(() -> error.getDialog() != null && error.getDialog().isShowing());
        AlertDialog dialog = (AlertDialog) error.getDialog();
        assertEquals(history.getString(R.string.error_authentication), shadowOf(dialog).getMessage().toString());
        // Pressing OK on the authentication error must close the activity and clear both the API
        // key and the user name from the default preferences, which signs the user out.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(history::isFinishing);

        assertNull(PreferenceManager.getDefaultSharedPreferences(history).getString("pref_api_key", null));
        assertNull(PreferenceManager.getDefaultSharedPreferences(history).getString("pref_username", null));
        assertFalse(dialog.isShowing());
    }

    /**
     * Reads the text of a TextView inside a list row. It is used for every field that the row
     * tests compare.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
