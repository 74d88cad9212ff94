/*
 * Drives the account screens through the app's UI against the in-test server object, checking the
 * rules seen by the user. Redeem offers quantities limited by both the balance and the item's
 * maximum, and sends nothing when points fall short. A server refusal is also reported as not
 * enough. History pages end on a short or empty page. The membership screen's rows follow the
 * member level and expiry. Navigation helpers come from AccountTest, and the small helpers at the
 * end read the list footer and dialog entries.
 */
package com.mitenix.asking;

import static com.mitenix.asking.AccountTest.ACCOUNT;
import static com.mitenix.asking.AccountTest.back;
import static com.mitenix.asking.AccountTest.dialog;
import static com.mitenix.asking.AccountTest.dialogText;
import static com.mitenix.asking.AccountTest.find;
import static com.mitenix.asking.AccountTest.openTab;
import static com.mitenix.asking.AccountTest.press;
import static com.mitenix.asking.AccountTest.rows;
import static com.mitenix.asking.AccountTest.tap;
import static com.mitenix.asking.AccountTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.fragment.MyMembershipFragment;
import com.mitenix.asking.fragment.MyRewardsFragment;
import com.mitenix.asking.fragment.RedeemFragment;
import com.mitenix.asking.fragment.RewardsHistoryFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AccountRulesTest extends AppTest {

    @Test
    public void redeemOffersWhatTheBalanceAndTheItemAllow() {
        MyTabsActivity tabs = signIn("5552001", "Jo");
        // The signed-in phone number stored in prefs is the key the server uses for this user.
        String me = prefs().getString("mphone", null);
        server.addGiftPoints(me, 120, "Welcome", 1);
        // Arguments are name, description, price in points and maximum quantity, as the cases
        // below show: Mug costs 50 with at most 5.
        server.addRedeemItem("Mug", "A mug", 50, 5);
        server.addRedeemItem("Cap", "A cap", 10, 3);
        server.addRedeemItem("Bag", "A bag", 100, 5);
        server.addRedeemItem("Hat", "A hat", 121, 5);
        openTab(tabs, ACCOUNT);
        tap(tabs, R.string.gift_point_manager);
        tap(tabs, R.string.redeem);
        // Hat is the last item added, so its row means the whole list has loaded.
        assertTrue(idleUntil(() -> top(tabs) instanceof RedeemFragment && rows(top(tabs)).contains("Hat | 121points | A hat")));
        String quantity = tabs.getString(R.string.quantity);

        // The balance caps the quantity below the item's maximum: 120 / 50 = 2.
        tap(tabs, "Mug");
        assertTrue(idleUntil(() -> dialogText().contains(quantity)));
        assertEquals(Arrays.asList("1", "2"), choices());
        press(AlertDialog.BUTTON_NEGATIVE);

        // The item's maximum caps it below what the balance buys: 120 / 10 = 12, at most 3.
        tap(tabs, "Cap");
        assertTrue(idleUntil(() -> dialogText().contains(quantity) && dialog() != null));
        assertEquals(Arrays.asList("1", "2", "3"), choices());
        press(AlertDialog.BUTTON_NEGATIVE);

        // One affordable unit skips the quantity step.
        tap(tabs, "Bag");
        assertTrue(idleUntil(() -> dialogText().contains("Redeem 100points?")));
        press(AlertDialog.BUTTON_NEGATIVE);

        // One point short is not enough, and nothing is sent.
        int redeems = Collections.frequency(server.calls, "redeemitem");
        tap(tabs, "Hat");
        assertTrue(idleUntil(() -> dialogText().contains(tabs.getString(R.string.sorry_gift_points_not_enough))));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(redeems, Collections.frequency(server.calls, "redeemitem"));

        // After a redeem the balance left (20) no longer buys a mug.
        tap(tabs, "Bag");
        assertTrue(idleUntil(() -> dialogText().contains("Redeem 100points?")));
        // Confirming spends 100 of 120, leaving 20; 20 / 50 = 0 mugs, hence the refusal below.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> dialogText().contains(tabs.getString(R.string.redeem_successfully))));
        press(AlertDialog.BUTTON_POSITIVE);
        tap(tabs, "Mug");
        assertTrue(idleUntil(() -> dialogText().contains(tabs.getString(R.string.sorry_gift_points_not_enough))));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(20, server.giftPoints(me));
        // Only the Bag redeem reached the server; the cancelled dialogs and the refused taps added
        // nothing.
        assertEquals(1, server.user(me).redemptions.size());
    }

    @Test
    public void redeemRefusedByTheServerSaysNotEnough() {
        MyTabsActivity tabs = signIn("5552002", "Kim");
        String me = prefs().getString("mphone", null);
        server.addGiftPoints(me, 60, "Welcome", 1);
        server.addRedeemItem("Pin", "A pin", 60, 1);
        openTab(tabs, ACCOUNT);
        tap(tabs, R.string.gift_point_manager);
        tap(tabs, R.string.redeem);
        // The points expire on the server while the screen still holds the old balance.
        server.advanceMillis(24 * 3600 * 1000L + 60000);
        try {
            tap(tabs, "Pin");
            assertTrue(idleUntil(() -> dialogText().contains("Redeem 60points?")));
            press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(idleUntil(() -> dialogText().contains(tabs.getString(R.string.sorry_gift_points_not_enough))));
            // The server refused, so no redemption was recorded.
            assertTrue(server.user(me).redemptions.isEmpty());
        } finally {
            // Rewinds the clock by the same amount in finally, so later tests keep the usual time
            // even when an assertion fails.
            server.advanceMillis(-(24 * 3600 * 1000L + 60000));
        }
    }

    @Test
    public void historyPagesEndWithAShortPage() {
        MyTabsActivity tabs = signIn("5552003", "Lee");
        String me = prefs().getString("mphone", null);
        // Grants of 1 to 25 points; row 0 shows grant 25, so the newest grant comes first.
        for (int i = 1; i <= 25; i++) server.addGiftPoints(me, i, "grant " + i, 30);
        for (int i = 1; i <= 20; i++) server.addSurveyCoins(me, i, "coins " + i);
        openTab(tabs, ACCOUNT);

        // 25 rows: a full page of 20 offers earlier history, whose 5 rows end it.
        tap(tabs, R.string.gift_point_manager);
        tap(tabs, R.string.history);
        assertTrue(idleUntil(() -> top(tabs) instanceof RewardsHistoryFragment && rows(top(tabs)).size() == 20));
        assertTrue(rows(top(tabs)).get(0).startsWith("+25 points  [grant 25]"));
        more(tabs).performClick();
        assertTrue(idleUntil(() -> rows(top(tabs)).size() == 25));
        assertTrue(rows(top(tabs)).get(24).startsWith("+1 points  [grant 1]"));
        // No footer after the short page, so more returns null.
        assertNull(more(tabs));
        // Two backs leave history and then the gift point manager, which returns to the account
        // list.
        back(tabs);
        back(tabs);

        // Exactly 20 rows: the full page still offers more, and the empty page that follows ends it.
        tap(tabs, R.string.survey_point_manager);
        tap(tabs, R.string.history);
        assertTrue(idleUntil(() -> top(tabs) instanceof RewardsHistoryFragment && rows(top(tabs)).size() == 20));
        int calls = Collections.frequency(server.calls, "getmytokenlog");
        more(tabs).performClick();
        // The click must cost exactly one more getmytokenlog call, after which the footer goes
        // while the row count stays 20.
        assertTrue(idleUntil(() -> Collections.frequency(server.calls, "getmytokenlog") == calls + 1 && more(tabs) == null));
        assertEquals(20, rows(top(tabs)).size());
    }

    @Test
    public void memberLevelPicksTheRows() {
        MyTabsActivity tabs = signIn("5552004", "Max");
        String me = prefs().getString("mphone", null);
        openTab(tabs, ACCOUNT);
        // Ten days ahead, formatted with the device's date format as the expiration row shows it.
        long expire = System.currentTimeMillis() + 10 * 24 * 3600 * 1000L;
        String date = android.text.format.DateFormat.getDateFormat(tabs).format(new java.util.Date(expire));

        // A free member has no expiration row.
        assertEquals(Arrays.asList("Member status | Free member", "Upgrade", "Purchase history"), memberRows(tabs));
        server.setMember(me, 1, expire);
        assertEquals(Arrays.asList("Member status | Pro member", "Expiration date | " + date, "Upgrade", "Purchase history"),
                memberRows(tabs));
        // At level 2 the Upgrade row is gone.
        server.setMember(me, 2, expire);
        assertEquals(Arrays.asList("Member status | Prime member", "Expiration date | " + date, "Purchase history"),
                memberRows(tabs));
        assertEquals(expire, prefs().getLong("member_expiretime", 0));
        // An expired membership is free again, and the stored expiry goes.
        server.setMember(me, 2, System.currentTimeMillis() - 1000);
        assertEquals(Arrays.asList("Member status | Free member", "Upgrade", "Purchase history"), memberRows(tabs));
        assertFalse(prefs().contains("member_expiretime"));
    }

    static List<String> memberRows(MyTabsActivity tabs) {
        // The screen is opened afresh on each call, so every check reads the rows after the latest
        // setMember.
        tap(tabs, R.string.member_status);
        assertTrue(idleUntil(() -> top(tabs) instanceof MyMembershipFragment));
        List<String> rows = rows(top(tabs));
        back(tabs);
        return rows;
    }

    /** The history's "earlier history" button, while the list shows it. */
    static Button more(MyTabsActivity tabs) {
        android.widget.ListView list = find(top(tabs).getView(), android.widget.ListView.class);
        // With no footer there are no earlier pages to load.
        if (list.getFooterViewsCount() == 0) return null;
        // Scrolls to the end so the footer is laid out and its button can be found.
        list.setSelection(list.getCount() - 1);
        Button[] button = new Button[1];
        // idleUntil's result is ignored, so null comes back if no button ever appears.
        idleUntil(() -> (button[0] = find(list, Button.class)) != null);
        return button[0];
    }

    /** The entries of the latest dialog's list. */
    static List<String> choices() {
        // Reads the latest dialog's list adapter and turns each item into text with
        // String.valueOf.
        ListAdapter adapter = ((AlertDialog) dialog()).getListView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) out.add(String.valueOf(adapter.getItem(i)));
        return out;
    }
}
