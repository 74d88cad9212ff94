/*
 * Robolectric tests of the four-tab shell, MyTabsActivity: per-tab page stacks and back handling,
 * keeping the push token, push messages and tray clicks, share-link launches, and QR scan results.
 * Static helpers drive the activity, the push service and the scanner result, and the tests also
 * reuse RegistrationTest helpers. Most tests call signIn and then settled() so that startup
 * traffic is drained. They then note server.calls.size() and check the order of the calls made
 * after that index.
 */
package com.mitenix.asking;

import static com.mitenix.asking.RegistrationTest.callsSince;
import static com.mitenix.asking.RegistrationTest.click;
import static com.mitenix.asking.RegistrationTest.dialogMessage;
import static com.mitenix.asking.RegistrationTest.settled;
import static com.mitenix.asking.RegistrationTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.integration.android.IntentIntegrator;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.Registration.AccInfoFragment;
import com.mitenix.asking.fragment.AccountInfoFragment;
import com.mitenix.asking.fragment.DisplaySysMsgFragment;
import com.mitenix.asking.fragment.LinkMoreFragment;
import com.mitenix.asking.fragment.PublicSurveyFragment;
import com.mitenix.asking.fragment.SettingsFragment;
import com.mitenix.asking.fragment.SurveyListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class TabShellTest extends AppTest {

    /**
     * Selects the tab through the TabLayout, then waits until the shown fragment has a view. It
     * returns the same activity so calls can be chained.
     */
    static MyTabsActivity tab(MyTabsActivity tabs, int index) {
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(index).select();
        idleUntil(() -> tabs.currentFragment() != null && tabs.currentFragment().getView() != null);
        return tabs;
    }

    static void push(Bundle data) {
        // Builds a new service instance on each call and hands it the message directly, so no
        // messaging backend is involved.
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Reads the arguments as key, value pairs. For example, data("title", "x") gives one string
     * extra. An odd count makes kv[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    static Bundle data(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return b;
    }

    /** The My Surveys scan (scan_qrcode) answered by the scanner with this text. */
    static void scan(MyTabsActivity tabs, String contents) {
        // Index 0 is the My Surveys tab, whose root is SurveyListFragment (see roots below). Its
        // cached instance receives the menu tap.
        SurveyListFragment list = (SurveyListFragment) tabs.tabsAdapter.getCachedFragment(0);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.scan_qrcode));
        // Takes the scanner intent the tap started for a result and answers it with RESULT_OK and
        // the SCAN_RESULT extra, which the ZXing integration reads as the scanned text.
        Intent scanner = shadowOf(tabs).getNextStartedActivityForResult().intent;
        shadowOf(tabs).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    /** Whether a dialog with this message has been shown. */
    static boolean shown(String message) {
        // Looks at every dialog shown so far, not just the latest, so it still matches after later
        // dialogs open. The message text must match exactly.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (m != null && message.equals(String.valueOf(m.getText()))) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- jobs

    /** A page opened over another hides it and takes its taps: the SMS code page, and a page pushed in a tab. */
    @Test
    public void aPageOpenedOverAnotherCoversIt() {
        // The SMS code page covers the phone page inside BlankFirstActivity. In the tab shell, the
        // About page pushed in Settings covers the tab root.
        BlankFirstActivity first = RegistrationTest.phonePage();
        RegistrationTest.submitPhone(first, "7301701");
        assertTrue(idleUntil(() -> first.getSupportFragmentManager().findFragmentByTag("SMSRegFragment") != null));
        covers(first.getSupportFragmentManager().findFragmentByTag("SMSRegFragment"));
        MyTabsActivity tabs = signIn("7301702", "Max");
        AccountTest.openTab(tabs, AccountTest.SETTINGS);
        AccountTest.tap(tabs, R.string.about);
        assertTrue(idleUntil(() -> AccountTest.top(tabs) != null));
        covers(AccountTest.top(tabs));
    }

    /**
     * A clickable root takes the taps so they don't reach the page below, and an opaque background
     * keeps that page hidden.
     */
    static void covers(Fragment page) {
        assertTrue(page.getView().isClickable());
        assertEquals(android.graphics.PixelFormat.OPAQUE, page.getView().getBackground().getOpacity());
    }

    @Test
    public void eachTabKeepsItsOwnStackAndBackLeavesOnlyFromAnEmptyTab() {
        MyTabsActivity tabs = signIn("7301001", "Hal");
        TabLayout tabLayout = tabs.findViewById(R.id.tab_layout);
        assertEquals(4, tabLayout.getTabCount());
        Class<?>[] roots = {SurveyListFragment.class, PublicSurveyFragment.class, AccountInfoFragment.class, SettingsFragment.class};
        int[] containers = {R.id.container_fragment, R.id.container_fragment_public, R.id.container_fragment_account, R.id.container_fragment_settings};
        // Goes from the last tab to the first, so every select() moves away from the tab that was
        // shown before. At each tab root, the title matches the tab label and home-as-up is off.
        for (int i = 3; i >= 0; i--) {
            tab(tabs, i);
            assertEquals(i, ((ViewPager) tabs.findViewById(R.id.view_pager)).getCurrentItem());
            assertTrue(roots[i].isInstance(tabs.currentFragment()));
            assertEquals(containers[i], tabs.currentContainerId());
            assertEquals(tabLayout.getTabAt(i).getText().toString(), tabs.getSupportActionBar().getTitle().toString());
            assertEquals(0, tabs.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        }

        tab(tabs, 2);
        click(tabs.findViewById(R.id.listview_account_info), 0);
        idleUntil(() -> tabs.currentFragmentManager().findFragmentById(R.id.container_fragment_account) != null);
        assertTrue(tabs.currentFragmentManager().findFragmentById(R.id.container_fragment_account) instanceof AccInfoFragment);
        assertNull(tabs.tabsAdapter.getCachedFragment(0).getChildFragmentManager().findFragmentById(R.id.container_fragment));

        // The first back pops the pushed page and keeps the activity open. The second back, with
        // an empty stack, finishes it.
        tabs.onBackPressed();
        idleUntil(() -> tabs.currentFragmentManager().findFragmentById(R.id.container_fragment_account) == null);
        assertFalse(tabs.isFinishing());
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void thePushTokenIsKeptOnlyOnceTheServerHasIt() {
        // This is the token the app should upload. The server stores it for the user once signIn
        // completes.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        signIn("7301101", "Ida");
        idleUntil(() -> token.equals(App.fcmToken));
        // The server keys users as "1" followed by the sign-in phone, so "7301101" becomes
        // "17301101".
        assertEquals(token, server.user("17301101").fcmtoken);
        assertEquals(token, App.fcmToken);

        // Next start: the session has ended on the server, so the upload is refused and nothing is kept.
        App.fcmToken = null;
        server.expireAccessTokens("17301101");
        server.expireRefreshTokens("17301101");
        // With both tokens expired, the new shell sends the user back to BlankFirstActivity and
        // finishes itself.
        MyTabsActivity again = Robolectric.buildActivity(MyTabsActivity.class).setup().get();
        started(BlankFirstActivity.class);
        settled();
        assertNull(App.fcmToken);
        assertTrue(again.isFinishing());
    }

    @Test
    public void aReplyPushOrTrayClickOpensTheSurveysReplies() {
        MyTabsActivity tabs = signIn("7301201", "Jo");
        settled();
        // A push carrying ansf_sid shows an alert whose message is the push title. Its positive
        // button, View replies, must make getparentfolder the first server call.
        push(data("ansf_sid", "s-friend", "title", "A new reply"));
        idleUntil(() -> "A new reply".equals(dialogMessage()));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(tabs.getString(R.string.view_replies), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        int from = server.calls.size();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> callsSince(from).contains("getparentfolder"));
        assertEquals("getparentfolder", callsSince(from).get(0));
        settled();

        // A tray click goes through BlankFirstActivity, which forwards the extras to
        // MyTabsActivity. That activity shows the title and marks its extras with used.
        Intent tray = new Intent(tabs, BlankFirstActivity.class).putExtras(data("custom_action", "CLICK_TRAY", "ansp_sid", "s-public", "title", "Public reply"));
        Robolectric.buildActivity(BlankFirstActivity.class, tray).setup();
        MyTabsActivity fromTray = Robolectric.buildActivity(MyTabsActivity.class, started(MyTabsActivity.class)).setup().get();
        idleUntil(() -> "Public reply".equals(dialogMessage()));
        assertEquals("Public reply", dialogMessage());
        assertTrue(fromTray.getIntent().getExtras().getBoolean("used"));
    }

    @Test
    public void aPushWithoutASurveyListsTheInboxAndHandsOnEachItem() {
        MyTabsActivity tabs = signIn("7301301", "Kim");
        // settled() returns the call count, so the calls after this point belong to the push.
        int from = settled();
        server.queueMessage("17301301", "Maintenance tonight");
        // The queueid value isn't checked here. The inbox is fetched with listunrecv, then
        // confirmrecvqueue, then recvqueue, and the queued text appears in DisplaySysMsgFragment.
        push(data("queueid", "any"));
        idleUntil(() -> tabs.currentFragmentManager().findFragmentById(R.id.container_fragment) instanceof DisplaySysMsgFragment);
        Fragment shown = tabs.currentFragmentManager().findFragmentById(R.id.container_fragment);
        assertTrue(shown instanceof DisplaySysMsgFragment);
        assertEquals("Maintenance tonight", ((TextView) shown.getView().findViewById(R.id.text_view_detail)).getText().toString());
        assertEquals(List.of("listunrecv", "confirmrecvqueue", "recvqueue"), callsSince(from).subList(0, 3));
    }

    @Test
    public void aShareLinkLaunchIsReadByMySurveys() {
        signIn("7301401", "Lou");
        // The link names nothing the server knows, so the expired-or-missing dialog is the
        // expected outcome.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("asking://share/no-such-link"));
        Robolectric.buildActivity(BlankFirstActivity.class, link).setup();
        Intent next = started(MyTabsActivity.class);
        assertEquals(Uri.parse("asking://share/no-such-link"), next.getData());
        int from = server.calls.size();
        MyTabsActivity tabs = Robolectric.buildActivity(MyTabsActivity.class, next).setup().get();
        assertTrue(idleUntil(() -> shown(tabs.getString(R.string.link_expired_or_not_exist))));
        List<String> calls = callsSince(from);
        assertTrue(calls.contains("neweditsurvey"));
        // My Surveys loads its own data with neweditsurvey before it looks up the link.
        // App.deepLinkUri is cleared once the link has been read.
        assertTrue(calls.indexOf("neweditsurvey") < calls.indexOf("getsharelinkinfo"));
        assertNull(App.deepLinkUri);
    }

    @Test
    public void aScannedWebLoginAsksThenLogsIn() {
        MyTabsActivity tabs = signIn("7301501", "Max");
        settled();
        // The server issues a web-login id. Scanning it asks for confirmation, and confirming
        // binds the id to this user's phone.
        String alid = server.newWebLogin();
        scan(tabs, "asking://userwebapplogin/" + alid);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(tabs.getString(R.string.enable_login_to_web_page), dialogMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> tabs.getString(R.string.enabled_web_login_success).equals(dialogMessage()));
        assertEquals("17301501", server.webLoginPhone(alid));

        // An unknown id still asks for confirmation first, and the failure dialog appears only
        // after the user confirms.
        scan(tabs, "asking://userwebapplogin/unknown");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shown(tabs.getString(R.string.error_web_login_failure)));
        assertTrue(shown(tabs.getString(R.string.error_web_login_failure)));
    }

    @Test
    public void aScannedWebLinkOpensTheInAppBrowser() {
        MyTabsActivity tabs = signIn("7301601", "Ned");
        settled();
        // A plain web address opens LinkMoreFragment in the My Surveys container, and its WebView
        // loads exactly the scanned URL.
        scan(tabs, "https://example.com/page");
        idleUntil(() -> tabs.currentFragmentManager().findFragmentById(R.id.container_fragment) instanceof LinkMoreFragment);
        Fragment browser = tabs.currentFragmentManager().findFragmentById(R.id.container_fragment);
        assertTrue(browser instanceof LinkMoreFragment);
        assertEquals("https://example.com/page", shadowOf((WebView) browser.getView().findViewById(R.id.webview1)).getLastLoadedUrl());
    }
}
