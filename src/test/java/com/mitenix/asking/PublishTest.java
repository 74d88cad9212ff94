/*
 * Drives the app through Robolectric the way a user would, to publish surveys and manage them once
 * issued. issuedSurvey builds a survey in the editor and issues it, leaving its management page
 * (SurveyDesignFragment) on top. The other helpers read list text, tap rows, flip switches, pull
 * to refresh and answer dialogs, and rows forces the list to build its items before it is read.
 * The tests then check three things against each other: the fake server's state (status bits,
 * coins, lock holder, recorded calls), the local SurveyDatabase2 values and the shown text. Nearly
 * every wait goes through idleUntil, because the app's server calls finish on later main-looper
 * turns.
 */
package com.mitenix.asking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.fragment.OneSurveyFragment;
import com.mitenix.asking.fragment.SurveyDesignFragment;
import com.mitenix.asking.server.AskingServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PublishTest extends AppTest {

    // ------------------------------------------------------------ the way to an issued survey

    /**
     * Signs in, makes a survey from My Surveys (title "Publish poll" and that many text questions) and issues it from the
     * editor, to friends or, with requests > 0, to the public asking that many replies; the list beneath then shows it
     * as issued and opens its management page, with no pull or tap.
     */
    static SurveyDesignFragment issuedSurvey(String phone, int questions, int requests) {
        // signIn and server come from AppTest, and the signed-in phone is then read back from the
        // "mphone" preference.
        MyTabsActivity tabs = signIn(phone, "Pat");
        // Only public issuing spends coins, so friend surveys start without any.
        if (requests > 0) server.addSurveyCoins(prefs().getString("mphone", null), 10, "Gift");
        idleUntil(() -> tabs.currentFragment() != null && tabs.currentFragment().getView() != null);
        // Adding a survey goes through the fragment's menu handler directly, with a fake menu item
        // carrying the add_survey id.
        tabs.currentFragment().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.add_survey));
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment));
        ListView editor = list(top(tabs));
        tapRow(editor, tabs.getString(R.string.survey_title));
        // The title row opens a text dialog, and type fills its field and confirms it.
        type(dialog(), "Publish poll");
        for (int i = 0; i < questions; i++) addQuestion(tabs, R.string.text_input, "Question " + (i + 1));
        tapRow(editor, tabs.getString(R.string.start_survey));
        // The issue dialog's list has friends at position 0 and public at position 1. The view and
        // id arguments are not needed by the click.
        dialog().getListView().performItemClick(null, requests > 0 ? 1 : 0, 0);
        // Public issuing asks a second dialog for the number of replies to request.
        if (requests > 0) type(dialog(), String.valueOf(requests));
        // The page counts as loaded only once a row reading "Status" is shown, not as soon as the
        // fragment is on top.
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyDesignFragment && rows(list(top(tabs))).contains("Status")));
        String caption = tabs.getString(requests > 0 ? R.string.public_survey : R.string.friend_survey);
        // currentFragment is the tab's root list beneath the pushed pages, so this checks that the
        // new survey shows there with its kind caption.
        assertTrue(rows(list(tabs.currentFragment())).contains("Publish poll\n" + caption));
        return (SurveyDesignFragment) top(tabs);
    }

    /** Adds a question of that type with that description through the editor's add row, the type picker and Back. */
    static void addQuestion(MyTabsActivity tabs, int type, String description) {
        // The editor is kept so the end can check that Back returned to that same instance.
        Fragment editor = top(tabs);
        tapRow(list(editor), tabs.getString(R.string.add_question));
        idle();
        tapRow(list(top(tabs)), tabs.getString(type));
        idle();
        ListView question = list(top(tabs));
        // The call is made only to populate the question page's rows, so that its EditText exists
        // for find.
        rows(question);
        EditText text = find(question, EditText.class);
        // Some question types show no text field, and then the description is skipped rather than
        // failing.
        if (text != null) text.setText(description);
        tabs.onBackPressed();
        idle();
        assertSame(editor, top(tabs));
    }

    // ------------------------------------------------------------ helpers

    static void idle() {
        // Runs every task queued on the paused main looper, including posted fragment transactions
        // and server callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment top(MyTabsActivity tabs) {
        // Returns whatever fragment sits in the current tab's container. It is null once that
        // tab's stack has been popped empty, which tests wait for after Back.
        return tabs.currentFragmentManager().findFragmentById(tabs.currentContainerId());
    }

    static ListView list(Fragment fragment) {
        // Every page used here shows its rows in a view with the id listView, so a page without
        // one throws here.
        return fragment.getView().findViewById(R.id.listView);
    }

    static MyTabsActivity tabs(Fragment fragment) {
        return (MyTabsActivity) fragment.getActivity();
    }

    /** The text of every row the list shows, one TextView a line. */
    static String rows(ListView list) {
        // Robolectric does not lay out list rows by itself, so populateItems creates the child
        // views before they are read.
        shadowOf(list).populateItems();
        return text(list);
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Text is gathered depth first in child order, so labels of one row come out adjacent and
        // joined by newlines, as in "Status: Open\n" followed by the caption.
        collectText(view, out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        // Each TextView adds its text plus a newline, including empty TextViews, which then add
        // just a newline.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), out);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // The search is depth first and the view itself is checked before its children, so the
        // first match in layout order wins, and null means none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The first shown row of the list whose text holds the label. */
    static View row(ListView list, String label) {
        // Only created child views are searched, so a row scrolled out of the populated range is
        // not found.
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).contains(label)) return list.getChildAt(i);
        // fail throws, so the return after it is never reached.
        fail("no row " + label + " in\n" + text(list));
        return null;
    }

    static void tapRow(ListView list, String label) {
        View row = row(list, label);
        // The adapter position and item id are passed so the list's item-click listener receives
        // the same arguments as it would from a real tap.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** Flips the switch of the row as a finger does (the app reacts only to pressed switches). */
    static void flip(ListView list, String label) {
        SwitchCompat control = row(list, label).findViewById(R.id.switch_ctrl);
        control.setPressed(true);
        // performClick toggles the checked state and fires the change listener while the switch
        // reports itself pressed.
        control.performClick();
    }

    /** Pulls to refresh: runs the layout's refresh listener as the pull gesture does. */
    static void pull(SwipeRefreshLayout layout) {
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // Reflection errors are wrapped in an unchecked error, so callers need no throws
            // clause and the test fails at once.
            throw new AssertionError(e);
        }
    }

    static AlertDialog dialog() {
        // Always the most recently shown dialog, so a test must call this only after the action
        // that opens the dialog it means.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        // Reads the whole window, including the title, message, list and buttons.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Types into the dialog's field and presses its positive button. */
    static void type(AlertDialog dialog, String text) {
        // Fills the first EditText in the dialog. The idle afterwards lets the confirmation's
        // effects run before the caller continues.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static AskingServer.Survey serverSurvey() {
        String phone = prefs().getString("mphone", null);
        // Picks the first survey whose owner is the signed-in phone, in the order the map's values
        // come. It returns null when that phone owns none, which the callers do not check.
        for (AskingServer.Survey s : server.surveys.values()) if (phone.equals(s.owner)) return s;
        return null;
    }

    static Long stored(String key) {
        // Reads a numeric column of the locally stored survey, keyed by the id the server gave it.
        return SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).getSurveyLong(serverSurvey().id, key, true);
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void stopAndIssueAgainFromTheStatusSwitch() {
        SurveyDesignFragment page = issuedSurvey("5556101", 1, 0);
        ListView rows = list(page);
        flip(rows, "Status: Open");
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Closed")));
        // A user stop keeps the FRIEND bit and adds STOPPED.
        assertEquals(AskingServer.FRIEND | AskingServer.STOPPED, serverSurvey().status);

        flip(rows, "Status: Closed");
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Open")));
        assertEquals(AskingServer.FRIEND, serverSurvey().status);
        // After reissuing, the stored status has only FRIEND again, so the STOPPED bit was cleared
        // locally as well as on the server.
        assertEquals(Long.valueOf(AskingServer.FRIEND), stored("status"));
        assertTrue(rows(rows).contains(page.getString(R.string.friend_survey)));
    }

    /**
     * A public survey with one question and four requests: ten gifted coins minus four leave six.
     */
    @Test
    public void issueToThePublicAfterTheCoinConfirmation() {
        SurveyDesignFragment page = issuedSurvey("5556102", 1, 4);
        String phone = prefs().getString("mphone", null);
        assertEquals(6, server.user(phone).surveycoin);
        ListView rows = list(page);
        flip(rows, "Status: Open");
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Closed")));

        flip(rows, "Status: Closed");
        // The user stopped the survey with no replies, so reissuing charges the full quantity
        // again: 4 replies, 1 page, 4 coins.
        assertTrue(dialogText().contains(String.format(page.getString(R.string.requested_reply_quantity_confirms_coins_in_account_be_used), 4, 1, 4)));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Open")));
        assertEquals(AskingServer.PUBLIC, serverSurvey().status);
        // The six coins minus those four leave two.
        assertEquals(2, server.user(phone).surveycoin);
        assertTrue(rows(rows).contains(page.getString(R.string.public_survey)));
    }

    /** Stops the survey, then edits it: the editor adds a question of that type and Back uploads it. */
    static void stopAndAddQuestion(SurveyDesignFragment page, int type) {
        MyTabsActivity tabs = tabs(page);
        ListView rows = list(page);
        // Editing requires a stopped survey, so the helper stops it first.
        flip(rows, "Status: Open");
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Closed")));
        tapRow(rows, page.getString(R.string.edit_survey));
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment));
        addQuestion(tabs, type, "One more");
        // This second Back leaves the editor, and per this helper's comment that uploads the
        // changed survey. The wait then checks that the same page object is on top again.
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) == page));
    }

    /**
     * Fifteen questions fill the free limit, and the added question makes sixteen.
     */
    @Test
    public void friendIssueOverTheFreeQuestionLimitOffersPurchase() {
        SurveyDesignFragment page = issuedSurvey("5556112", 15, 0);
        stopAndAddQuestion(page, R.string.text_input);
        flip(list(page), "Status: Closed");
        // The issue is refused before reaching the server's status, so the survey stays FRIEND and
        // STOPPED.
        assertTrue(idleUntil(() -> dialogText().contains(String.format(page.getString(R.string.message_reach_limit_surveys_in_free_member), 15))));
        assertEquals(AskingServer.FRIEND | AskingServer.STOPPED, serverSurvey().status);
        // The neutral button of the limit dialog leads to the purchase page.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(idleUntil(() -> top(tabs(page)) instanceof com.mitenix.asking.fragment.BuyIabFragment));
    }

    /**
     * After the first issue 6 coins are left. The settings then raise the request to 10, so 10
     * coins are needed with one page of questions.
     */
    @Test
    public void publicIssueWithoutEnoughCoinsOffersPurchase() {
        SurveyDesignFragment page = issuedSurvey("5556113", 1, 4);
        stopAndAddQuestion(page, R.string.text_input);
        tapRow(list(page), page.getString(R.string.settings));
        assertTrue(idleUntil(() -> top(tabs(page)) instanceof com.mitenix.asking.fragment.SendPaidMarketFragment));
        ((EditText) top(tabs(page)).getView().findViewById(R.id.edit_text)).setText("10");
        top(tabs(page)).getView().findViewById(R.id.button).performClick();
        assertTrue(idleUntil(() -> top(tabs(page)) == page));

        flip(list(page), "Status: Closed");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The shortfall is 10 needed minus 6 held, so the message asks for at least 4 coins.
        assertTrue(idleUntil(() -> dialogText().contains(String.format(page.getString(R.string.please_purchase_at_least_survey_coins), 4))));
        // The refused issue leaves PUBLIC with STOPPED set on the server.
        assertEquals(AskingServer.PUBLIC | AskingServer.STOPPED, serverSurvey().status);
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(idleUntil(() -> top(tabs(page)) instanceof com.mitenix.asking.fragment.BuyIabFragment));
    }

    @Test
    public void publicSurveyWithAPersonalQuestionIsRefused() {
        SurveyDesignFragment page = issuedSurvey("5556114", 1, 4);
        stopAndAddQuestion(page, R.string.personal_info);
        // Clearing the recorded calls lets the last assertion prove that the flip never reached
        // the public issue endpoint.
        server.calls.clear();
        flip(list(page), "Status: Closed");
        assertTrue(dialogText().contains(page.getString(R.string.public_survey_can_not_be_issued_because_of_personal_question_warning)));
        // The refused flip must put the switch back to unchecked.
        assertTrue(idleUntil(() -> !((SwitchCompat) row(list(page), "Status: Closed").findViewById(R.id.switch_ctrl)).isChecked()));
        assertFalse(server.calls.contains("issuesurveypublic"));
    }

    @Test
    public void aRefusedIssueFromTheEditorLeavesTheSavedDraftInTheList() {
        // No coins are gifted here, so the public issue below cannot be paid for.
        MyTabsActivity tabs = signIn("5556116", "Pat");
        idleUntil(() -> tabs.currentFragment() != null && tabs.currentFragment().getView() != null);
        tabs.currentFragment().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.add_survey));
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment));
        ListView editor = list(top(tabs));
        tapRow(editor, tabs.getString(R.string.survey_title));
        type(dialog(), "Refused poll");
        addQuestion(tabs, R.string.text_input, "Question 1");
        tapRow(editor, tabs.getString(R.string.start_survey));
        // Position 1 picks public issuing, followed by the reply quantity.
        dialog().getListView().performItemClick(null, 1, 0);
        type(dialog(), "4"); // no coins: refused with 402
        assertTrue(idleUntil(() -> dialogText().contains(String.format(tabs.getString(R.string.please_purchase_at_least_survey_coins), 4))));
        dialog().dismiss();
        // Back from the editor after the refusal returns to My Surveys, where the survey saved
        // before issuing is listed as a draft.
        tabs.onBackPressed();
        ListView surveys = list(tabs.currentFragment());
        assertTrue(idleUntil(() -> top(tabs) == null && rows(surveys).contains("Refused poll\n" + tabs.getString(R.string.draft))));
    }

    @Test
    public void editInAShareFolderTakesTheLockFirst() {
        MyTabsActivity tabs = signIn("5556115", "Pat");
        // Marks the signed-in user as a member with the given level, which the share-folder menu
        // below relies on.
        server.setMember(prefs().getString("mphone", null), 1);
        idleUntil(() -> tabs.currentFragment() != null && tabs.currentFragment().getView() != null);
        tabs.currentFragment().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.add_share_folder));
        // The folder name dialog may appear a few looper turns later, hence waiting for it to
        // exist before its text is read.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(tabs.getString(R.string.new_folder_name))));
        type(dialog(), "Team");
        ListView surveys = list(tabs.currentFragment());
        assertTrue(idleUntil(() -> rows(surveys).contains("Team")));
        tapRow(surveys, "Team");
        assertTrue(idleUntil(() -> top(tabs) != null));
        Fragment folder = top(tabs);
        folder.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.add_survey_in_folder));
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment));
        ListView editor = list(top(tabs));
        tapRow(editor, tabs.getString(R.string.survey_title));
        type(dialog(), "Publish poll");
        tapRow(editor, tabs.getString(R.string.start_survey));
        // Position 0 issues to friends, so no coins or quantity are needed.
        dialog().getListView().performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyDesignFragment && rows(list(top(tabs))).contains("Status")));
        // The issued survey is listed in the folder's page, not in the tab's root list.
        assertTrue(rows(list(folder)).contains("Publish poll\n" + tabs.getString(R.string.friend_survey)));
        SurveyDesignFragment page = (SurveyDesignFragment) top(tabs);
        flip(list(page), "Status: Open");
        assertTrue(idleUntil(() -> rows(list(page)).contains("Status: Closed")));
        // Stopping alone does not take the edit lock.
        assertEquals(null, serverSurvey().lockHolder);

        server.calls.clear();
        tapRow(list(page), page.getString(R.string.edit_survey));
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment));
        // Opening the editor on a stopped folder survey makes exactly one server call, the lock
        // request, and the lock is then held by the signed-in phone.
        assertEquals("[getsharefoldersurveylock]", server.calls.toString());
        assertEquals(prefs().getString("mphone", null), serverSurvey().lockHolder);
    }

    @Test
    public void editOfASurveySomeoneElseIsEditingOffersItsPreview() {
        ShareFolderTest.newPhone();
        // Sets up a share folder for two users and returns their phones. Index 1 is the user who
        // edits first.
        String[] phones = ShareFolderTest.teamWithBob("5556121", "5556122", "Picnic crew");
        MyTabsActivity bob = ShareFolderTest.last;
        Fragment folder = ShareFolderTest.openFolder(bob, "Picnic crew");
        String sid = ShareFolderTest.friendSurvey(bob, folder, R.id.add_survey_in_folder, "Picnic plan");
        SurveyDesignFragment page = (SurveyDesignFragment) ShareFolderTest.openSurvey(bob, ShareFolderTest.openFolder(bob, "Picnic crew"), "Picnic plan");
        assertTrue(idleUntil(() -> rows(list(page)).contains("Status: Open")));
        flip(list(page), "Status: Open");
        assertTrue(idleUntil(() -> rows(list(page)).contains("Status: Closed")));
        tapRow(list(page), page.getString(R.string.edit_survey));
        assertTrue(idleUntil(() -> top(bob) instanceof OneSurveyFragment));
        // The first user's edit takes the lock on the server.
        assertEquals(phones[1], server.survey(sid).lockHolder);

        MyTabsActivity ann = ShareFolderTest.user("5556121", "Ann", "Bob", "+" + phones[1]);
        // The second user refreshes so the folder's survey, already stopped, shows on their
        // device.
        ShareFolderTest.pull(ann);
        SurveyDesignFragment annPage = (SurveyDesignFragment) ShareFolderTest.openSurvey(ann, ShareFolderTest.openFolder(ann, "Picnic crew"), "Picnic plan");
        assertTrue(idleUntil(() -> rows(list(annPage)).contains("Status: Closed")));
        tapRow(list(annPage), annPage.getString(R.string.edit_survey));
        // The dialog names the user holding the lock, and its text appears only after the lock
        // check returns, hence the wait.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains("Bob")));
        assertTrue(dialogText().contains(annPage.getString(R.string.survey_being_edited_by_another_user)));
        // Accepting the dialog opens the survey's preview in the in-app browser and leaves the
        // other user's lock as it was.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> top(ann) instanceof com.mitenix.asking.fragment.LinkMoreFragment));
        assertEquals(AppUtils.buildShareUrl(ann, sid),
                shadowOf((android.webkit.WebView) top(ann).getView().findViewById(R.id.webview1)).getLastLoadedUrl());
        assertEquals(phones[1], server.survey(sid).lockHolder);
    }

    @Test
    public void stopWhileSomeoneAnswersSaysSo() {
        SurveyDesignFragment page = issuedSurvey("5556103", 1, 0);
        // Someone answering makes the stop pass through the STOPPING state instead of going
        // straight to STOPPED.
        server.startAnswering(serverSurvey().id);
        ListView rows = list(page);
        flip(rows, "Status: Open");
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Stopping")));
        // A dialog explains why the survey is still stopping.
        assertTrue(dialogText().contains(page.getString(R.string.someone_still_answering_this_survey)));
        assertFalse(row(rows, "Status: Stopping").findViewById(R.id.switch_ctrl).isEnabled());
        assertEquals(AskingServer.FRIEND | AskingServer.STOPPING, serverSurvey().status);
    }

    @Test
    public void replyNotificationsSwitchOnlyWhenNotificationsAreEnabled() {
        SurveyDesignFragment page = issuedSurvey("5556104", 1, 0);
        ListView rows = list(page);
        android.app.NotificationManager manager = page.getContext().getSystemService(android.app.NotificationManager.class);
        // With app notifications turned off, turning on reply notifications is refused.
        shadowOf(manager).setNotificationsEnabled(false);
        flip(rows, "Notify me");
        assertTrue(dialogText().contains(page.getString(R.string.to_get_alerts_on_receiving_new_replies_turn_on_notifications)));
        // The switch returns to off, and the app never asks the server.
        assertTrue(idleUntil(() -> !notifySwitch(rows).isChecked()));
        assertFalse(server.calls.contains("setsurveynotify"));

        shadowOf(manager).setNotificationsEnabled(true);
        flip(rows, "Notify me");
        // The local notify value 1 is written only once the server accepts, so waiting on it
        // covers the server round trip.
        assertTrue(idleUntil(() -> Long.valueOf(1).equals(stored("notify"))));
        // The server keeps notification flags per user phone, and the signed-in user's entry is 1.
        assertEquals(Integer.valueOf(1), serverSurvey().notify.get(prefs().getString("mphone", null)));
        // flip left the switch pressed, so the app's refresh of the row must also clear that
        // state.
        assertTrue(idleUntil(() -> notifySwitch(rows).isChecked() && !notifySwitch(rows).isPressed()));
    }

    static SwitchCompat notifySwitch(ListView rows) {
        // Looked up afresh each time, because the list may rebuild its rows and replace the
        // switch.
        return row(rows, "Notify me").findViewById(R.id.switch_ctrl);
    }

    @Test
    public void pullToRefreshShowsTheStatus() {
        // Two requested replies, so two replies fill the request.
        SurveyDesignFragment page = issuedSurvey("5556105", 1, 2);
        MyTabsActivity tabs = tabs(page);
        AskingServer.Survey survey = serverSurvey();
        server.addReply(survey.id, new java.util.HashMap<>());
        server.addReply(survey.id, new java.util.HashMap<>()); // the replies asked for: the server stops the survey
        ListView rows = list(page);
        pull(page.getView().findViewById(R.id.swipe_refresh));
        // The first row then shows 2 and the status shows Closed, both read from the pull.
        assertTrue(idleUntil(() -> rows(rows).startsWith("2\n") && rows(rows).contains("Status: Closed")));
        // The pull also stores the survey's page address, built from the server base URL and the
        // survey id.
        assertEquals(server.baseUrl() + "survey/" + survey.id,
                SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).getSurveyValue(survey.id, "url", true));

        tapRow(rows, page.getString(R.string.analysis));
        assertTrue(idleUntil(() -> top(tabs) != page && top(tabs).getView() != null));
        java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM);
        String shown = screenText(tabs);
        // The analysis page shows the start time in medium date and time format, which must match
        // the server's started time for this assertion to pass.
        assertTrue(shown, shown.contains(page.getString(R.string.start) + "\n" + format.format(new java.util.Date(survey.started))));
        assertTrue(shown, shown.contains(page.getString(R.string.end) + "\n" + format.format(new java.util.Date(survey.stopped))));
    }

    @Test
    public void editAnIssuedSurvey() {
        SurveyDesignFragment page = issuedSurvey("5556106", 1, 0);
        MyTabsActivity tabs = tabs(page);
        ListView rows = list(page);
        tapRow(rows, page.getString(R.string.edit_survey));
        // An open survey cannot be edited, so only the stop warning is shown and the page stays on
        // top.
        assertTrue(dialogText().contains(page.getString(R.string.please_stop_survey_before_editing)));
        assertSame(page, top(tabs));

        flip(rows, "Status: Open");
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Closed")));
        server.addReply(serverSurvey().id, new java.util.HashMap<>());
        pull(page.getView().findViewById(R.id.swipe_refresh));
        assertTrue(idleUntil(() -> rows(rows).startsWith("1\n")));
        tapRow(rows, page.getString(R.string.edit_survey));
        // With at least one reply, editing warns that results exist, and the editor opens only
        // after confirming.
        assertTrue(dialogText().contains(page.getString(R.string.survey_results_have_been_generated_modification_warning)));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment));
    }

    @Test
    public void previewOpensTheSurveyPageInTheBrowser() {
        SurveyDesignFragment page = issuedSurvey("5556107", 1, 0);
        MyTabsActivity tabs = tabs(page);
        tapRow(list(page), page.getString(R.string.preview_and_testing));
        assertTrue(idleUntil(() -> top(tabs) instanceof com.mitenix.asking.fragment.LinkMoreFragment));
        Fragment browser = top(tabs);
        android.webkit.WebView web = browser.getView().findViewById(R.id.webview1);
        // The preview loads the same address buildShareUrl gives, which is the server's survey
        // page.
        assertEquals(server.baseUrl() + "survey/" + serverSurvey().id, shadowOf(web).getLastLoadedUrl());
        assertEquals(AppUtils.buildShareUrl(page.getContext(), serverSurvey().id), shadowOf(web).getLastLoadedUrl());

        // a link followed inside the page: previous goes back to the survey page, next forward again
        String next = server.baseUrl() + "survey/" + serverSurvey().id + "#2";
        // Fakes a browsing history of two pages with the current one last, so back is possible and
        // forward is not.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(next);
        // Runs the page-finished callbacks the fragment uses to update its previous and next menu
        // items.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(next);
        assertTrue(idleUntil(() -> shadowOf(tabs).getOptionsMenu().findItem(R.id.linkmore_previous).isEnabled()));
        android.view.Menu menu = shadowOf(tabs).getOptionsMenu();
        assertFalse(menu.findItem(R.id.linkmore_next).isEnabled());
        // The preview's menu has no save item.
        assertEquals(null, menu.findItem(R.id.linkmore_save));
        browser.onOptionsItemSelected(menu.findItem(R.id.linkmore_previous));
        assertEquals(server.baseUrl() + "survey/" + serverSurvey().id, web.getUrl());
        browser.onOptionsItemSelected(menu.findItem(R.id.linkmore_next));
        // Each menu item makes exactly one back or forward call on the WebView.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
    }

    @Test
    public void sendToFriends() throws Exception {
        SurveyDesignFragment page = issuedSurvey("5556108", 1, 0);
        MyTabsActivity tabs = tabs(page);
        String url = server.baseUrl() + "survey/" + serverSurvey().id;
        tapRow(list(page), page.getString(R.string.send_to_friends));
        assertTrue(idleUntil(() -> top(tabs) instanceof com.mitenix.asking.fragment.SendFriendFragment));
        Fragment send = top(tabs);
        // The send page shows the instruction text and the survey link in adjacent TextViews.
        assertTrue(text(send.getView()).contains(page.getString(R.string.please_send_following_survey_link_to_respondents) + "\n" + url));
        ListView channels = list(send);

        tapRow(channels, page.getString(R.string.copy_to_clipboard));
        android.content.ClipboardManager clipboard = page.getContext().getSystemService(android.content.ClipboardManager.class);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(dialogText().contains(page.getString(R.string.url_been_copied_to_clipboard)));

        // An app able to take mailto is made available, so the mail row starts an intent instead
        // of showing a dialog.
        installApp(new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")));
        tapRow(channels, page.getString(R.string.send_with_email));
        android.content.Intent mail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT).toString().contains(url));

        // No app is made available for this row, so a dialog says the device cannot send with it.
        tapRow(channels, page.getString(R.string.send_with_line));
        assertTrue(dialogText().contains(page.getString(R.string.this_device_not_able_to_send_with_line)));

        // The text is the survey title and link, URL-encoded as the app sends it in the messaging
        // app's send link.
        String text = java.net.URLEncoder.encode("Publish poll\n" + url, "utf-8");
        installApp(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("whatsapp://send?text=" + text)));
        tapRow(channels, page.getString(R.string.send_with_whatsapp));
        assertEquals("whatsapp://send?text=" + text, shadowOf(tabs).getNextStartedActivity().getDataString());

        // Pairs of row label and the dialog shown when no app can handle it, read two at a time.
        int[] noApp = {R.string.send_with_sms, R.string.this_device_not_able_to_send_sms,
                R.string.send_with_wechat, R.string.this_device_not_able_to_send_with_wechat,
                R.string.post_to_facebook, R.string.this_device_not_able_to_post_to_facebook,
                R.string.send_with_facebook_messenger, R.string.this_device_not_able_to_send_with_messenger};
        for (int i = 0; i < noApp.length; i += 2) {
            tapRow(channels, page.getString(noApp[i]));
            idle();
            assertTrue(page.getString(noApp[i]), dialogText().contains(page.getString(noApp[i + 1])));
        }
        tapRow(channels, page.getString(R.string.send_with_qq));
        idle();
        // This row's dialog text only has to mention QQ.
        assertTrue(dialogText().contains("QQ"));

        // the link opens the in-app browser, whose save menu copies the URL
        TextView link = send.getView().findViewById(R.id.textView2);
        ((android.text.Spanned) link.getText()).getSpans(0, link.length(), android.text.style.ClickableSpan.class)[0].onClick(link);
        assertTrue(idleUntil(() -> top(tabs) instanceof com.mitenix.asking.fragment.LinkMoreFragment));
        // Clearing the clipboard first proves that the URL found later was put there by the save
        // menu.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("text", ""));
        top(tabs).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.linkmore_save));
        // Item 1 of the save dialog copies the URL.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void qrCodeOfTheSurveyUrlMailedOrOpenedAfterTheStoragePermission() throws Exception {
        SurveyDesignFragment page = issuedSurvey("5556109", 1, 0);
        MyTabsActivity tabs = tabs(page);
        String url = server.baseUrl() + "survey/" + serverSurvey().id;
        tapRow(list(page), page.getString(R.string.create_qr_code));
        assertTrue(idleUntil(() -> top(tabs) instanceof com.mitenix.asking.fragment.QrCodeFragment));
        Fragment qr = top(tabs);
        android.widget.ImageView image = qr.getView().findViewById(R.id.imageView);
        // The shown QR image decodes to the survey's page address.
        assertEquals(url, decode(((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap()));

        // Answers, with a denial, the permission request already pending, so the next request read
        // is the storage one.
        answerPermission(tabs, false); // the contacts question My Surveys asked at the start
        installApp(new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")));
        qr.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_email));
        // Emailing the QR image first asks for the storage permission.
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(tabs).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(tabs, true);
        // Once the permission is granted, the mail intent starts without another tap.
        android.content.Intent mail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_SEND, mail.getAction());
        android.net.Uri png = mail.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        // The image is shared through the app's content provider under its downloads path.
        assertEquals("content://com.mitenix.asking.provider/downloads/qr_code.png", png.toString());
        java.io.File file = new java.io.File(page.getContext().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "qr_code.png");
        // The written file holds the same QR code as the screen.
        assertEquals(url, decode(android.graphics.BitmapFactory.decodeFile(file.getPath())));

        qr.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_open_in));
        android.content.Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, open.getAction());
        // Opening the image reuses the content uri of the file already written, typed as PNG.
        assertEquals(png, open.getData());
        assertEquals("image/png", open.getType());
    }

    static String decode(android.graphics.Bitmap bitmap) throws Exception {
        // Copies the bitmap's ARGB pixels row by row, with the stride equal to the width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        com.google.zxing.LuminanceSource source = new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // PURE_BARCODE tells the reader the image holds only the code, so it skips searching for
        // it in a larger picture.
        return new com.google.zxing.qrcode.QRCodeReader().decode(
                new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source)),
                java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void publicSurveySettingsSetTheRepliesTheNextIssueAsks() {
        SurveyDesignFragment page = issuedSurvey("5556110", 1, 4);
        MyTabsActivity tabs = tabs(page);
        ListView rows = list(page);
        flip(rows, "Status: Open");
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Closed")));
        tapRow(rows, page.getString(R.string.settings));
        assertTrue(idleUntil(() -> top(tabs) instanceof com.mitenix.asking.fragment.SendPaidMarketFragment));
        EditText replies = top(tabs).getView().findViewById(R.id.edit_text);
        // The settings page starts from the quantity requested when the survey was issued.
        assertEquals("4", replies.getText().toString());
        replies.setText("6");
        top(tabs).getView().findViewById(R.id.button).performClick();
        assertTrue(idleUntil(() -> top(tabs) == page));

        flip(rows, "Status: Closed");
        assertTrue(dialogText().contains(String.format(
                page.getString(R.string.requested_reply_quantity_confirms_coins_in_account_be_used), 6, 1, 6)));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Open")));
        assertEquals(6, serverSurvey().requestCount);
        // Six coins were left after the first issue, and the six-reply reissue spends them all.
        assertEquals(0, server.user(prefs().getString("mphone", null)).surveycoin);
    }

    @Test
    public void publicTabShowsItsInfoPageAndRefreshes() {
        MyTabsActivity tabs = signIn("5556111", "Pat");
        ((com.google.android.material.tabs.TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(1).select();
        assertTrue(idleUntil(() -> tabs.currentFragment() instanceof com.mitenix.asking.fragment.PublicSurveyFragment
                && tabs.currentFragment().getView() != null));
        Fragment tab = tabs.currentFragment();
        assertEquals(tabs.getString(R.string.fragment_public_survey), tabs.getSupportActionBar().getTitle());
        // The signed-in user has no public surveys, so the empty view shows.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.survey_folder_empty_view).getVisibility());

        SwipeRefreshLayout swipe = tab.getView().findViewById(R.id.swipe_refresh);
        // Refreshing is set first, so the wait below proves that the refresh's end turned it off.
        swipe.setRefreshing(true);
        pull(swipe);
        assertTrue(idleUntil(() -> !swipe.isRefreshing()));

        tab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.show_public_info));
        assertTrue(idleUntil(() -> top(tabs) instanceof com.mitenix.asking.fragment.LinkMoreFragment));
        android.webkit.WebView web = top(tabs).getView().findViewById(R.id.webview1);
        assertEquals(tabs.getString(R.string.public_info_url), shadowOf(web).getLastLoadedUrl());
    }

    /** Answers the permission dialog the app is showing, as the user does. */
    static void answerPermission(MyTabsActivity tabs, boolean grant) {
        android.content.Intent request = shadowOf(tabs).getNextStartedActivity();
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // The permission names are read from the request, so the answer covers exactly what was
        // asked.
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        // Granting also updates the application's permission state, so later permission checks in
        // the app pass too.
        if (grant) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(names);
        // Delivers the result to the activity, which then passes the grants or denials to the
        // requesting code.
        shadowOf(tabs).receiveResult(request, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    /** Lets an app on this device answer the intent. */
    static void installApp(android.content.Intent intent) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        // The package and class names are fixed filler that only let the package manager resolve
        // the intent.
        info.activityInfo.packageName = "com.example.mail";
        info.activityInfo.name = "Main";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
