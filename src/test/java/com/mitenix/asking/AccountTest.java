/*
 * Drives the Account and Settings tabs of a signed-in tabs activity through their list rows, and
 * checks each screen that opens, its rows and dialogs, and what the server replacement recorded.
 * Each test signs in a new phone and seeds balances, memberships or redeem items on the server. It
 * then taps rows by their shown text and waits with idleUntil for the expected fragment to be on
 * top. The static helpers read screens as text: a list row becomes its shown texts joined by " |
 * ", and a fragment or dialog becomes one text per line.
 */
package com.mitenix.asking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.Registration.AccInfoFragment;
import com.mitenix.asking.fragment.AboutFragment;
import com.mitenix.asking.fragment.BuyIabFragment;
import com.mitenix.asking.fragment.ContactBrowserFragment;
import com.mitenix.asking.fragment.ExpiringPointsFragment;
import com.mitenix.asking.fragment.FriendTypeFragment;
import com.mitenix.asking.fragment.LinkMoreFragment;
import com.mitenix.asking.fragment.MyMembershipFragment;
import com.mitenix.asking.fragment.MyRewardsFragment;
import com.mitenix.asking.fragment.RedeemFragment;
import com.mitenix.asking.fragment.RewardsHistoryFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import billing.Billing;

public class AccountTest extends AppTest {
    /**
     * Indexes in the tab layout: the third tab holds the Account list and the fourth holds
     * Settings.
     */
    static final int ACCOUNT = 2, SETTINGS = 3;

    @Test
    public void accountRowsOpenTheirScreens() {
        MyTabsActivity tabs = signIn("5551001", "Ann");
        // The phone in the form the app stored at sign-in, which the server uses as its key. It
        // need not match the digits typed, so all seeding goes through this value.
        String me = prefs().getString("mphone", null);
        server.addGiftPoints(me, 30, "Welcome", 10);
        server.addSurveyCoins(me, 7, "Gift");
        openTab(tabs, ACCOUNT);

        tap(tabs, R.string.my_profile);
        // The fragment can be on top before its view shows the loaded name, so both conditions are
        // waited for together.
        assertTrue(idleUntil(() -> top(tabs) instanceof AccInfoFragment && text(top(tabs)).contains("Ann")));
        // Opened from Account, the profile screen is not in registration mode.
        assertFalse(((AccInfoFragment) top(tabs)).registrationMode);
        // back waits until another fragment is on top, so the next tap finds the Account list
        // again.
        back(tabs);

        tap(tabs, R.string.member_status);
        assertTrue(idleUntil(() -> top(tabs) instanceof MyMembershipFragment));
        // A user with no membership set shows the free level.
        assertTrue(rows(top(tabs)).contains("Member status | Free member"));
        back(tabs);

        tap(tabs, R.string.gift_point_manager);
        assertTrue(idleUntil(() -> top(tabs) instanceof MyRewardsFragment));
        // The balance row comes first and shows the 30 points seeded above.
        assertEquals("Remaining points | 30", rows(top(tabs)).get(0));
        back(tabs);

        tap(tabs, R.string.survey_point_manager);
        assertTrue(idleUntil(() -> top(tabs) instanceof MyRewardsFragment));
        assertEquals("Remaining survey coins | 7", rows(top(tabs)).get(0));
        back(tabs);

        tap(tabs, R.string.invite_friends);
        assertTrue(idleUntil(() -> top(tabs) instanceof ContactBrowserFragment));
    }

    @Test
    public void membershipShowsLevelExpiryHistoryAndUpgrade() {
        MyTabsActivity tabs = signIn("5551002", "Ben");
        String me = prefs().getString("mphone", null);
        // Twenty days ahead: 20 * 24 * 3600 * 1000 = 1,728,000,000 ms, computed in long arithmetic
        // because of the long literal.
        long expire = System.currentTimeMillis() + 20 * 24 * 3600 * 1000L;
        // Level 1, which the screen shows as Pro member.
        server.setMember(me, 1, expire);
        openTab(tabs, ACCOUNT);

        tap(tabs, R.string.member_status);
        assertTrue(idleUntil(() -> top(tabs) instanceof MyMembershipFragment));
        // The expected date uses the device's short date format, which the screen must also use.
        String date = android.text.format.DateFormat.getDateFormat(tabs).format(new Date(expire));
        assertEquals(Arrays.asList("Member status | Pro member", "Expiration date | " + date, "Upgrade", "Purchase history"),
                rows(top(tabs)));
        // Opening the screen also stores the expiry from the server's reply in preferences.
        assertEquals(expire, prefs().getLong("member_expiretime", 0));

        tap(tabs, R.string.member_purchase_history);
        assertTrue(idleUntil(() -> top(tabs) instanceof RewardsHistoryFragment && rows(top(tabs)).size() == 1));
        // The history holds one entry after setMember; the text of its row ends with the level
        // followed by two spaces.
        assertTrue(rows(top(tabs)).get(0).endsWith("member 1  "));
        back(tabs);

        tap(tabs, R.string.upgrade_program);
        // The upgrade screen offers a Prime member product.
        assertTrue(idleUntil(() -> top(tabs) instanceof BuyIabFragment && text(top(tabs)).contains("Prime member")));
        back(tabs);

        // Back on the membership screen, the Member status row itself opens the in-app page with
        // the membership info.
        tap(tabs, R.string.member_status);
        assertTrue(idleUntil(() -> top(tabs) instanceof LinkMoreFragment));
        // find returns the first WebView in the fragment's view tree, and Robolectric records the
        // last URL that view loaded.
        assertEquals(tabs.getString(R.string.member_info_url),
                shadowOf(find(top(tabs).getView(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void giftPointsShowBalanceHistoryAndExpiring() {
        MyTabsActivity tabs = signIn("5551003", "Cat");
        String me = prefs().getString("mphone", null);
        // Two grants, 30 + 20, make the 50 shown below.
        server.addGiftPoints(me, 30, "Welcome", 10);
        server.addGiftPoints(me, 20, "Answered", 40);
        openTab(tabs, ACCOUNT);
        tap(tabs, R.string.gift_point_manager);
        assertTrue(idleUntil(() -> top(tabs) instanceof MyRewardsFragment));
        assertEquals("Remaining points | 50", rows(top(tabs)).get(0));

        tap(tabs, R.string.history);
        assertTrue(idleUntil(() -> top(tabs) instanceof RewardsHistoryFragment && rows(top(tabs)).size() == 2));
        // History lists the newest grant first, so the 20-point grant added second comes before
        // the 30.
        assertTrue(rows(top(tabs)).get(0).startsWith("+20 points  [Answered] | "));
        assertTrue(rows(top(tabs)).get(1).startsWith("+30 points  [Welcome] | "));
        back(tabs);

        tap(tabs, R.string.expiring_points);
        assertTrue(idleUntil(() -> top(tabs) instanceof ExpiringPointsFragment && rows(top(tabs)).size() == 2));
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(tabs);
        // The server's grant records: element 1 of each is the expiry the screen formats. The rows
        // follow the grants' order, with the earlier grant first.
        List<long[]> grants = server.user(me).giftGrants;
        assertEquals(format.format(new Date(grants.get(0)[1])) + " | 30 points", rows(top(tabs)).get(0));
        assertEquals(format.format(new Date(grants.get(1)[1])) + " | 20 points", rows(top(tabs)).get(1));
    }

    @Test
    public void redeemSpendsGiftPoints() {
        MyTabsActivity tabs = signIn("5551004", "Dan");
        String me = prefs().getString("mphone", null);
        // 120 points against an item that costs 50 and asks for one input labelled Address.
        server.addGiftPoints(me, 120, "Welcome", 10);
        server.addRedeemItem("Coffee", "A cup of coffee", 50, 5, "Address");
        openTab(tabs, ACCOUNT);
        tap(tabs, R.string.gift_point_manager);
        assertTrue(idleUntil(() -> top(tabs) instanceof MyRewardsFragment));
        // Kept so the test can later check that this screen reloads its balance after the
        // redemption.
        Fragment rewards = top(tabs);
        tap(tabs, R.string.redeem);
        assertTrue(idleUntil(() -> top(tabs) instanceof RedeemFragment && rows(top(tabs)).contains("Coffee | 50points | A cup of coffee")));

        tap(tabs, "Coffee");
        // Tapping the item first asks for the item's input, in a dialog with an edit text.
        assertTrue(idleUntil(() -> dialogText().contains("Address")));
        ((EditText) dialog().findViewById(R.id.edit_text)).setText("1 Main St");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> dialogText().contains(tabs.getString(R.string.quantity))));
        // Entry 1 of the quantity list is quantity 2, as the stored redemption shows: 2 × 50 = 100
        // points.
        choose(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> dialogText().contains("Redeem 100points?")));
        // The confirmation repeats each input as its label and its value on two lines.
        assertTrue(dialogText().contains("Address\n1 Main St"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> dialogText().contains(tabs.getString(R.string.redeem_successfully))));

        // 120 − 100 = 20 points left on the server.
        assertEquals(20, server.giftPoints(me));
        Map<String, Object> done = server.user(me).redemptions.get(0);
        // The server's map may hold the quantity as any Number type, so it is compared as a
        // double.
        assertEquals(2.0, ((Number) done.get("quantity")).doubleValue(), 0);
        assertEquals("1 Main St", done.get("input0"));
        // The rewards screen kept earlier shows the new balance once it reloads.
        assertTrue(idleUntil(() -> rows(rewards).get(0).equals("Remaining points | 20")));
    }

    @Test
    public void redeemWithoutEnoughPointsSaysSo() {
        MyTabsActivity tabs = signIn("5551005", "Eve");
        String me = prefs().getString("mphone", null);
        server.addGiftPoints(me, 40, "Welcome", 10);
        // The item costs 45 points and the user holds 40.
        server.addRedeemItem("Tea", "A pot of tea", 45, 3);
        openTab(tabs, ACCOUNT);
        tap(tabs, R.string.gift_point_manager);
        tap(tabs, R.string.redeem);
        // Counts the redeem calls so far. The same count after the tap shows the app refused
        // before asking the server.
        int redeems = java.util.Collections.frequency(server.calls, "redeemitem");
        tap(tabs, "Tea");
        assertTrue(idleUntil(() -> dialogText().contains(tabs.getString(R.string.sorry_gift_points_not_enough))));
        assertEquals(redeems, java.util.Collections.frequency(server.calls, "redeemitem"));
    }

    @Test
    public void unpaidPurchaseChangesNothing() {
        MyTabsActivity tabs = signIn("5551006", "Fay");
        String me = prefs().getString("mphone", null);
        openTab(tabs, ACCOUNT);
        tap(tabs, R.string.survey_point_manager);
        tap(tabs, R.string.purchase);
        // Two products in the store list. rows reads them from the adapter, so both count whether
        // they are on screen or not.
        assertTrue(idleUntil(() -> top(tabs) instanceof BuyIabFragment && rows(top(tabs)).size() == 2));
        assertEquals("100 survey coins | US$0.99 | 100 coins for public surveys", rows(top(tabs)).get(0));

        tap(tabs, "100 survey coins");
        // AppTest leaves billing unpaid, so the purchase ends in this dialog and the store screen
        // stays on top.
        assertTrue(idleUntil(() -> dialogText().contains(tabs.getString(R.string.purchase_not_completed))));
        assertTrue(top(tabs) instanceof BuyIabFragment);
        // No receipt from this user reached the server, and the user's coin balance is unchanged.
        assertTrue(server.receipts.isEmpty() || server.receipts.stream().noneMatch(r -> me.equals(r.get("mphone"))));
        assertEquals(0, server.user(me).surveycoin);
    }

    @Test
    public void paidPurchaseSendsReceiptAndReloadsBalances() {
        MyTabsActivity tabs = signIn("5551007", "Gus");
        String me = prefs().getString("mphone", null);
        openTab(tabs, ACCOUNT);
        tap(tabs, R.string.survey_point_manager);
        assertTrue(idleUntil(() -> top(tabs) instanceof MyRewardsFragment));
        // Kept because the purchase flow must return to this exact screen, compared by identity.
        Fragment coins = top(tabs);
        assertEquals("Remaining survey coins | 0", rows(coins).get(0));
        tap(tabs, R.string.purchase);
        assertTrue(idleUntil(() -> top(tabs) instanceof BuyIabFragment && rows(top(tabs)).size() == 2));

        // From here on, the billing layer reports payments as completed.
        Billing.setPaid(true);
        // The server replacement is credited directly, so the balance the app reloads after
        // sending the receipt reads 500.
        server.addSurveyCoins(me, 500, "Store purchase");
        tap(tabs, "500 survey coins");
        // Waits both for the return to the coins screen and for its reloaded balance.
        assertTrue(idleUntil(() -> top(tabs) == coins && rows(coins).get(0).equals("Remaining survey coins | 500")));
        // The receipt map sent for this user; get() throws when none was sent.
        Map<?, ?> receipt = (Map<?, ?>) server.receipts.stream().filter(r -> me.equals(r.get("mphone"))).findFirst().get().get("receipt");
        assertEquals("surveycoin_500", receipt.get("productid"));
    }

    @Test
    public void settingsRowsWork() {
        MyTabsActivity tabs = signIn("5551008", "Hal");
        openTab(tabs, SETTINGS);
        assertTrue(rows(top(tabs)).contains("App version | 1.2.10"));

        tap(tabs, R.string.send_feedback);
        // No activity handles the mail intent yet, so the app shows this dialog instead of
        // starting one.
        assertTrue(idleUntil(() -> dialogText().contains(tabs.getString(R.string.this_device_not_able_to_send_email))));
        press(AlertDialog.BUTTON_POSITIVE);

        // A mail app that answers ACTION_SENDTO with a mailto: URI. With it registered, the
        // package manager resolves the feedback intent and the app starts it.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        tap(tabs, R.string.send_feedback);
        // getNextStartedActivity removes and returns the oldest intent not yet read, so each check
        // reads the intent its own tap started.
        Intent feedback = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:", feedback.getDataString());
        assertEquals("support@product-site.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Telling friends uses the same mail intent, with its own subject.
        tap(tabs, R.string.tell_friends_about_asking);
        Intent tell = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, tell.getAction());
        assertEquals(tabs.getString(R.string.check_out_asking), tell.getStringExtra(Intent.EXTRA_SUBJECT));

        tap(tabs, R.string.friends_manager);
        assertTrue(idleUntil(() -> top(tabs) instanceof FriendTypeFragment));
        back(tabs);
        tap(tabs, R.string.about);
        assertTrue(idleUntil(() -> top(tabs) instanceof AboutFragment));
        back(tabs);
        // The web site row opens the site in the in-app page.
        tap(tabs, R.string.asking_web_site);
        assertTrue(idleUntil(() -> top(tabs) instanceof LinkMoreFragment));
        assertEquals("https://www.product-site.example/home.shtml",
                shadowOf(find(top(tabs).getView(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsNameCopyrightAndRights() {
        MyTabsActivity tabs = signIn("5551009", "Ida");
        openTab(tabs, SETTINGS);
        tap(tabs, R.string.about);
        assertTrue(idleUntil(() -> top(tabs) instanceof AboutFragment));
        // text() ends every line with a newline, the last line included, hence the trailing one
        // here.
        assertEquals("Asking\n" + tabs.getString(R.string.copyright) + "\n" + tabs.getString(R.string.all_rights_reserved) + "\n",
                text(top(tabs)));
    }

    // ---------------------------------------------------------------- helpers (also used by AccountRulesTest)

    static void openTab(MyTabsActivity tabs, int index) {
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(index).select();
        // The tab's root fragment is attached only after the looper runs, so the wait lasts until
        // it exists and has a view.
        idleUntil(() -> tabs.currentFragment() != null && tabs.currentFragment().getView() != null);
    }

    /** The screen on top in the current tab: the last one added to its container, or the tab's root. */
    static Fragment top(MyTabsActivity tabs) {
        // Screens pushed in a tab go into its container. When the container holds none, the tab
        // shows its root fragment.
        Fragment f = tabs.currentFragmentManager().findFragmentById(tabs.currentContainerId());
        return f != null ? f : tabs.currentFragment();
    }

    static void back(MyTabsActivity tabs) {
        // Compared by identity: once another fragment is on top, the back step has taken effect.
        Fragment was = top(tabs);
        tabs.onBackPressed();
        idleUntil(() -> top(tabs) != was);
    }

    static void tap(MyTabsActivity tabs, int label) {
        tap(tabs, tabs.getString(label));
    }

    /** Taps the row of the top screen's list that shows this text, once it is shown. */
    static void tap(MyTabsActivity tabs, String text) {
        // One-element arrays let the lambda pass the list and row out to the code that runs after
        // the wait.
        ListView[] list = new ListView[1];
        View[] row = new View[1];
        // The text doubles as the failure message. Each try re-reads the top screen, which may
        // still be loading. A row found off screen is scrolled to by one try and returned by the
        // next.
        assertTrue(text, idleUntil(() -> {
            list[0] = top(tabs).getView() == null ? null : find(top(tabs).getView(), ListView.class);
            row[0] = list[0] == null ? null : rowWith(list[0], text);
            return row[0] != null;
        }));
        // The position is taken from the shown child, which accounts for header rows and
        // scrolling.
        int position = list[0].getPositionForView(row[0]);
        list[0].performItemClick(row[0], position, list[0].getItemIdAtPosition(position));
        // Runs what the click posted, such as a fragment transaction.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The shown row with this text; a row further down is scrolled to first, as a user does. */
    static View rowWith(ListView list, String text) {
        // Only laid-out children qualify, because the click needs a real row view.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        ListAdapter adapter = list.getAdapter();
        // An item view type below zero marks header and footer rows, which are never targets.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // setSelection scrolls the match into view, and the next layout makes it a child. When
            // several rows match, the last one wins.
            if (adapter.getItemViewType(i) >= 0 && texts(adapter.getView(i, null, list)).contains(text)) list.setSelection(i);
        }
        // Always null on this path: the caller's wait runs the looper and then calls again.
        return null;
    }

    /** Each row of the screen's list as its shown texts joined by " | " (headers and empty rows left out). */
    static List<String> rows(Fragment screen) {
        // The first ListView in the screen, in depth-first order.
        ListView list = find(screen.getView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        if (adapter == null) return rows;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) < 0) continue; // section headers and the list's footer
            // Builds a fresh view for each position, so rows off screen are read too and the shown
            // children are left as they are.
            List<String> t = texts(adapter.getView(i, null, list));
            // Rows with no shown text are dropped. A label and value row reads, for example,
            // "Remaining points | 50".
            if (!t.isEmpty()) rows.add(String.join(" | ", t));
        }
        return rows;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collectTexts(v, out);
        return out;
    }

    private static void collectTexts(View v, List<String> out) {
        // A hidden or gone view hides its whole subtree, so its children are skipped as well.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped. Texts are taken in tree order, each parent before its children.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The shown texts of a screen, one a line. */
    static String text(Fragment screen) {
        StringBuilder b = new StringBuilder();
        for (String t : texts(screen.getView())) b.append(t).append('\n');
        return b.toString();
    }

    static Dialog dialog() {
        // The most recently created dialog, even one already dismissed; dialogText checks which it
        // is.
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the latest shown dialog, one a line, or "" when none is showing. */
    static String dialogText() {
        Dialog d = dialog();
        // An empty result while no dialog shows lets a contains check keep waiting instead of
        // failing on null.
        if (d == null || !d.isShowing()) return "";
        StringBuilder b = new StringBuilder();
        // Reads the whole window: title, message, list entries and buttons.
        for (String t : texts(d.getWindow().getDecorView())) b.append(t).append('\n');
        return b.toString();
    }

    /**
     * Clicks the button of the latest dialog, which must be an AppCompat AlertDialog, then runs
     * what the click posted.
     */
    static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Checks an entry of the latest dialog's list. */
    static void choose(int position) {
        ListView list = ((AlertDialog) dialog()).getListView();
        // Children are indexed from the first visible position, so the entry must be on screen.
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        // No looper run here; the press that follows runs it.
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first, each parent before its children: returns the first match, or null when the
        // tree has none.
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
