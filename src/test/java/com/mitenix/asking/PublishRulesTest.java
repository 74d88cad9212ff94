/*
 * Tests the survey's status switch, the coin cost of public issuing and the send channels of
 * friend and public surveys. Every test starts from PublishTest.issuedSurvey, which leaves an
 * issued survey's management page on top. The tests then flip switches, pull to refresh and press
 * dialog buttons through PublishTest's helpers. After each action they wait for the list text to
 * change and compare it with the status the fake server holds and the status kept in the local
 * survey database.
 */
package com.mitenix.asking;

import static com.mitenix.asking.PublishTest.dialog;
import static com.mitenix.asking.PublishTest.dialogText;
import static com.mitenix.asking.PublishTest.flip;
import static com.mitenix.asking.PublishTest.issuedSurvey;
import static com.mitenix.asking.PublishTest.list;
import static com.mitenix.asking.PublishTest.pull;
import static com.mitenix.asking.PublishTest.row;
import static com.mitenix.asking.PublishTest.rows;
import static com.mitenix.asking.PublishTest.serverSurvey;
import static com.mitenix.asking.PublishTest.stored;
import static com.mitenix.asking.PublishTest.tabs;
import static com.mitenix.asking.PublishTest.tapRow;
import static com.mitenix.asking.PublishTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.fragment.QrCodeFragment;
import com.mitenix.asking.fragment.SendFriendFragment;
import com.mitenix.asking.fragment.SendPaidMarketFragment;
import com.mitenix.asking.fragment.SurveyDesignFragment;
import com.mitenix.asking.server.AskingServer;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashMap;

/**
 * The server, prefs and idleUntil used without a qualifier are inherited from AppTest, and the
 * rest of the helpers are the static imports from PublishTest.
 */
public class PublishRulesTest extends AppTest {

    /** Status bits: 0x400 public, 0x100 stopped, 0x200 stopping while someone answers; the row follows the stored bits. */
    @Test
    public void statusBitsAfterIssueAndStop() {
        // One question and four requested replies make a public survey, for which issuedSurvey
        // first gifts ten coins.
        SurveyDesignFragment page = issuedSurvey("5556201", 1, 4);
        ListView rows = list(page);
        assertEquals(Long.valueOf(AskingServer.PUBLIC), stored("status"));
        // The status row's text is followed directly by the caption TextView, so this checks both
        // the status and the survey kind in one row.
        assertTrue(rows(rows).contains("Status: Open\n" + page.getString(R.string.public_survey)));

        // With someone answering, the stop cannot finish at once, so the survey passes through the
        // stopping state.
        server.startAnswering(serverSurvey().id);
        flip(rows, "Status: Open");
        assertTrue(PublishTest.idleUntil(() -> rows(rows).contains("Status: Stopping")));
        assertEquals(Long.valueOf(AskingServer.PUBLIC | AskingServer.STOPPING), stored("status"));
        // While stopping, the switch is disabled, so the row cannot be flipped again until the
        // stop completes.
        assertFalse(row(rows, "Status: Stopping").findViewById(R.id.switch_ctrl).isEnabled());

        // The new reply and the pull let the app learn that the answering ended, and the stored
        // status moves from STOPPING to STOPPED while PUBLIC stays set.
        server.addReply(serverSurvey().id, new HashMap<>());
        pull(page.getView().findViewById(R.id.swipe_refresh));
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Closed")));
        assertEquals(Long.valueOf(AskingServer.PUBLIC | AskingServer.STOPPED), stored("status"));

        flip(rows, "Status: Closed");
        // Reissuing a public survey shows a coin confirmation first, and only its positive button
        // issues the survey.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Open")));
        assertEquals(Long.valueOf(AskingServer.PUBLIC), stored("status"));
        assertEquals(AskingServer.PUBLIC, serverSurvey().status);
    }

    /**
     * A public survey costs one coin a requested reply for each page of 15 questions; issued again, only the replies
     * still missing; once the replies reach the request, issuing asks for a new quantity instead.
     */
    @Test
    public void coinCostConfirmationArithmetic() {
        // Sixteen questions take two pages of 15, so each of the three requested replies costs two
        // coins.
        SurveyDesignFragment page = issuedSurvey("5556202", 16, 3);
        String phone = prefs().getString("mphone", null);
        // Ten gifted coins minus 3 replies times 2 coins leave 4.
        assertEquals(10 - 3 * 2, server.user(phone).surveycoin);
        ListView rows = list(page);
        flip(rows, "Status: Open");
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Closed")));
        server.addReply(serverSurvey().id, new HashMap<>());
        pull(page.getView().findViewById(R.id.swipe_refresh));
        // The first row's text is the reply count, so a list starting with "1\n" shows that the
        // reply arrived.
        assertTrue(idleUntil(() -> rows(rows).startsWith("1\n")));

        flip(rows, "Status: Closed");
        // Only the replies still missing are charged: 3 requested minus 1 received leaves 2, at 2
        // coins each, which is 4 coins.
        assertTrue(dialogText().contains(String.format(
                page.getString(R.string.number_of_replies_confirms_coins_in_account_be_used), 1, 2, 2, 4)));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Open")));
        // The four remaining coins pay exactly for those two replies, leaving none.
        assertEquals(0, server.user(phone).surveycoin);

        server.addReply(serverSurvey().id, new HashMap<>());
        server.addReply(serverSurvey().id, new HashMap<>());
        pull(page.getView().findViewById(R.id.swipe_refresh));
        // The third reply reaches the request, so the survey closes by itself.
        assertTrue(idleUntil(() -> rows(rows).startsWith("3\n") && rows(rows).contains("Status: Closed")));
        flip(rows, "Status: Closed");
        // With the request met, flipping the switch does not issue. It opens the paid-market page
        // instead, where a new quantity is asked.
        assertTrue(idleUntil(() -> top(tabs(page)) instanceof SendPaidMarketFragment));
    }

    /** A friend survey is sent through the channel list; a shared link's list begins with its QR code. */
    @Test
    public void friendSurveyChannels() throws Exception {
        SurveyDesignFragment page = issuedSurvey("5556203", 1, 0);
        MyTabsActivity tabs = tabs(page);
        // A friend survey has no settings row; publicSurveyChannels checks that a public one does.
        assertFalse(rows(list(page)).contains(page.getString(R.string.settings)));
        tapRow(list(page), page.getString(R.string.send_to_friends));
        assertTrue(idleUntil(() -> top(tabs) instanceof SendFriendFragment));
        // The send page's rows are exactly the send_friend array, in order, each followed by the
        // newline that rows adds.
        assertEquals(String.join("\n", page.getResources().getStringArray(R.array.list_send_friend)) + "\n", rows(list(top(tabs))));

        // Two Backs pop the send page and then the management page, emptying the tab's stack so
        // that the survey list is on top.
        tabs.onBackPressed();
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) == null));
        ListView surveys = list(tabs.currentFragment());
        // Checking the row in the multi-choice list starts the action mode that shareByLink then
        // drives.
        surveys.setItemChecked(surveys.getPositionForView(row(surveys, "Publish poll")), true);
        shareByLink(surveys);
        assertTrue(idleUntil(() -> top(tabs) instanceof SendFriendFragment));
        // Reaching the send page through a shared link uses the array variant that starts with the
        // QR code row.
        assertEquals(String.join("\n", tabs.getResources().getStringArray(R.array.list_send_friend_with_qrcode)) + "\n",
                rows(list(top(tabs))));
        tapRow(list(top(tabs)), tabs.getString(R.string.create_qr_code));
        assertTrue(idleUntil(() -> top(tabs) instanceof QrCodeFragment));
        android.widget.ImageView image = top(tabs).getView().findViewById(R.id.imageView);
        // Only the scheme and path start of the decoded QR text are checked, not the survey id
        // that follows.
        assertTrue(PublishTest.decode(((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap())
                .startsWith("asking://share/"));
    }

    /** A public survey has the settings row, and sending it to friends asks to duplicate it instead. */
    @Test
    public void publicSurveyChannels() {
        SurveyDesignFragment page = issuedSurvey("5556204", 1, 4);
        assertTrue(rows(list(page)).contains(page.getString(R.string.settings)));
        tapRow(list(page), page.getString(R.string.send_to_friends));
        // Sending a public survey to friends is blocked by this dialog, and the management page
        // stays on top.
        assertTrue(dialogText().contains(page.getString(R.string.since_this_survey_public_duplication_required)));
        PublishTest.idle();
        assertEquals(page, top(tabs(page)));
    }

    /** Taps "share by link" in the action mode the checked row started. */
    static void shareByLink(ListView surveys) throws Exception {
        // AbsListView keeps its action mode and multi-choice callback in private fields, so they
        // are read by reflection. The menu item is then delivered to the callback just as a tap in
        // the action bar would deliver it.
        java.lang.reflect.Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        java.lang.reflect.Field callback = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        mode.setAccessible(true);
        callback.setAccessible(true);
        ((ActionMode.Callback) callback.get(surveys)).onActionItemClicked((ActionMode) mode.get(surveys), new RoboMenuItem(R.id.share_by_link));
    }
}
