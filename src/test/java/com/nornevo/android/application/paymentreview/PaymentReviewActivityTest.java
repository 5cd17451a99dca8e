/*
 * Drives the payment review screen that Submit opens when tax and tip are enabled. The review
 * helper sets tax to 8.25 percent with tips on, keys a 10.00 sale and runs the given callback
 * inside the review activity. line reads one line item as its label and value. The tests check the
 * totals arithmetic, the line items the gateway receives, how the other-tip entry handles an empty
 * value, and that a rotation keeps the entered tip.
 */
package com.nornevo.android.application.paymentreview;

import static com.nornevo.android.application.payment.PaymentScreen.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.nornevo.android.AppHost;
import com.nornevo.android.R;
import com.nornevo.android.application.payment.TransactionActivity;
import com.nornevo.gateway.GatewayStandIn;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentReviewActivityTest {
    private static TransactionActivity review(AppHost.Use<Activity> user) throws Exception {
        // Preferences are passed as key and value pairs: tax on at 8.25 percent and tips on.
        TransactionActivity screen = open("pref_tax_enabled", true, "pref_tax_percent", "8.25", "pref_tip_enabled", true);
        key(screen, "1000", VISA, "12", "30");
        screen.findViewById(R.id.submit_button_view).performClick();
        AppHost.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        AppHost.forResult(screen, user);
        return screen;
    }

    /**
     * Reads the label and the value of the line item nested in the container with this id, joined
     * by one space, for example Total $10.83.
     */
    private static String line(Activity review, int id) {
        TextView label = review.findViewById(id).findViewById(R.id.line_item_one_label);
        return label.getText() + " " + text(review.findViewById(id).findViewById(R.id.line_item_one_value));
    }

    @Test
    public void taxAndTipAreTotalledAndSentAsOrderItems() throws Exception {
        TransactionActivity screen = review(review -> {
            assertEquals("Item 1 $10.00", line(review, R.id.line_item_list_container));
            assertEquals("Subtotal $10.00", line(review, R.id.line_item_subtotal_container));
            // 8.25 percent of $10.00 is $0.825, which shows as $0.83, giving a total of $10.83.
            assertEquals("Tax (8.25%) $0.83", line(review, R.id.line_item_tax_container));
            assertEquals("Total $10.83", line(review, R.id.line_item_total_container));
            review.findViewById(R.id.tip_percent_fifteen_button).performClick();
            // The tip is taken from the taxed total: 15 percent of $10.83 is $1.6245, shown as
            // $1.62. The total becomes $10.83 plus $1.62, which is $12.45.
            assertEquals("Tip (15%) $1.62", line(review, R.id.line_item_tip_container));
            assertEquals("Total $12.45", line(review, R.id.line_item_total_container));
            review.findViewById(R.id.line_item_submit).performClick();
        });
        // Runs the main looper tasks that fall due within a second after the review returns,
        // before confirm.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(1));
        confirm(screen);
        AppHost.await(signatureOpened(screen));

        GatewayStandIn.Txn sale = last();
        assertEquals(12.45, sale.get("total"));
        List<?> items = (List<?>) sale.get("line_items");
        // Line items reach the gateway in the order item, tip, tax, with costs as plain numbers.
        assertEquals(List.of("Item 1 10.0", "Tip (15%) 1.62", "Tax (8.25%) 0.83"),
                items.stream().map(i -> ((Map<?, ?>) i).get("description") + " " + ((Map<?, ?>) i).get("cost")).toList());
        // The signature screen gets the tipped total, 12.45.
        assertEquals("12.45", shadowOf(screen).peekNextStartedActivityForResult().intent.getStringExtra("Amount_Data"));
    }

    @Test
    public void emptyOtherTipAsksForAPercentage() throws Exception {
        review(review -> {
            review.findViewById(R.id.tip_percent_other_button).performClick();
            TextView other = review.findViewById(R.id.tip_percent_other_value);
            type(other, "5");
            // 5 percent of $10.83 is $0.5415, shown as $0.54.
            assertEquals("Tip (5%) $0.54", line(review, R.id.line_item_tip_container));
            // An empty entry is refused with a toast, and the last valid tip of 5 percent stays in
            // place.
            other.setText("");
            assertEquals(review.getString(R.string.toast_enter_valid_percentage), ShadowToast.getTextOfLatestToast());
            assertEquals("Tip (5%) $0.54", line(review, R.id.line_item_tip_container));
            review.findViewById(R.id.line_item_cancel).performClick();
        });
    }

    @Test
    public void turningTheScreenKeepsTheTipEntryOpenWithItsTip() throws Exception {
        review(review -> {
            review.findViewById(R.id.tip_percent_other_button).performClick();
            type(review.findViewById(R.id.tip_percent_other_value), "5");
            // rotate returns the recreated activity, so the checks that follow use it, not the old
            // instance.
            Activity turned = AppHost.rotate(review);
            assertEquals(View.VISIBLE, turned.findViewById(R.id.tip_percent_other_container).getVisibility());
            assertEquals("Tip (5%) $0.54", line(turned, R.id.line_item_tip_container));
            // The restored tip still counts: $10.83 plus $0.54 is $11.37.
            assertEquals("Total $11.37", line(turned, R.id.line_item_total_container));
            turned.findViewById(R.id.line_item_cancel).performClick();
        });
    }
}
