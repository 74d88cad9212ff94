/*
 * Checks the limits on share folders and the inbox by driving the app through the static helpers
 * of ShareFolderTest, on a fresh phone for each test. Users sign in one after another on that
 * phone, and the tests read the server's task log (server.calls) from a mark taken before each
 * step. Member levels 0, 1 and 2, set on the server for Ann's phone, decide what tapping the
 * invite row gives. The inbox test checks both the exact order of the server tasks one push causes
 * and that a second push receives nothing again.
 */
package com.mitenix.asking;

import static com.mitenix.asking.ShareFolderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.fragment.ContactBrowserFragment;
import com.mitenix.asking.fragment.DisplaySysMsgFragment;
import com.mitenix.asking.fragment.ShareFolderFragment;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The rules share folders and the inbox rest on: member limits, rights bits, the inbox queue's walk. */
public class ShareFolderRulesTest extends AppTest {

    @Before
    public void phone() {
        // Clears the address book, registers it as the contacts provider and grants the contacts
        // permission before every test.
        newPhone();
    }

    /** Bob and Cid register; Ann, who has both in her address book, shares a folder of that name with Bob (can edit) and Cid (read only); both join. */
    static String[] teamOfThree(String ann, String bob, String cid, String team) {
        user(bob, "Bob");
        // Read right after sign-in, from the "mphone" preference the sign-in stored, so it is the
        // phone of the user who just signed in.
        String b = myPhone();
        user(cid, "Cid");
        String c = myPhone();
        // Ann signs in last with contacts, so her address book holds Bob as id 1 and Cid as id 2.
        MyTabsActivity a = user(ann, "Ann", "Bob", "+" + b, "Cid", "+" + c);
        String annPhone = myPhone();
        // newShareFolder sets Ann to member level 1 on the server before making the folder, so the
        // invites below are allowed.
        newShareFolder(a, team);
        settings(a, team);
        invite(a, "Bob", 0);
        // The negative button closes the "sent" alert without opening the reminder page that the
        // positive button opens.
        press(DialogInterface.BUTTON_NEGATIVE);
        invite(a, "Cid", 1);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Each invitee signs in again so the invitation shows in that user's inbox when the tabs
        // start.
        user(bob, "Bob");
        answerInvite(true);
        user(cid, "Cid");
        answerInvite(true);
        // Phones in the order Ann, Bob, Cid; since Cid signed in last, `last` is left pointing at
        // Cid's tabs.
        return new String[]{annPhone, b, c};
    }

    /** The alert that tapping the invite row gives, or null when the contact picker opened. */
    static String inviteAnswer(MyTabsActivity tabs) {
        // The mark comes before the tap, so waitFor sees only the getmymember request this tap
        // sends.
        int mark = server.calls.size();
        tap(list(top(tabs)), tabs.getString(R.string.invite_people_to_collaborate));
        waitFor(mark, "getmymember");
        // The contact picker on top means the level allowed inviting and no alert was shown.
        if (top(tabs) instanceof ContactBrowserFragment) return null;
        // The alert's text is read before pressing, because the press closes it.
        String shown = text(dialog().getWindow().getDecorView());
        press(DialogInterface.BUTTON_POSITIVE);
        return shown;
    }

    @Test
    public void memberLimitFreeRefusedProAtMostThreePrimeAny() {
        String[] p = teamOfThree("5558201", "5558202", "5558203", "Trio");
        // Ann signs in again after Cid and pulls to refresh, since this phone's lists may still
        // show Cid's folders.
        MyTabsActivity ann = user("5558201", "Ann");
        pull(ann);
        settings(ann, "Trio");
        // Level 0 is refused with the free-member message; level 1 gets the pro message with a
        // limit of 3, while the folder already holds Ann, Bob and Cid; level 2 opens the picker.
        server.setMember(p[0], 0);
        assertTrue(inviteAnswer(ann).contains(ann.getString(R.string.free_member_cannot_use_the_feature)));
        server.setMember(p[0], 1);
        assertTrue(inviteAnswer(ann).contains(String.format(ann.getString(R.string.message_collaborators_limit_in_pro_member), 3)));
        server.setMember(p[0], 2);
        assertEquals(null, inviteAnswer(ann));
    }

    @Test
    public void rightsBitsReadOnlyMemberSeesLabelsAndManagesNothing() {
        teamOfThree("5558211", "5558212", "5558213", "Triad");
        // teamOfThree signs Cid in last, so `last` is Cid's tabs.
        MyTabsActivity cid = last;
        settings(cid, "Triad");
        String shown = rows(list(top(cid)));
        // text() ends each TextView with "\n", so "Bob\nCan edit" matches a name and its rights
        // label shown one after the other in the same row.
        assertTrue(shown, shown.contains("Owner") && shown.contains("Bob\nCan edit") && shown.contains("Cid (me)\nRead only"));
        // A read-only member is offered Leave but not Invite.
        assertTrue(shown, !shown.contains(cid.getString(R.string.invite_people_to_collaborate)) && shown.contains(cid.getString(R.string.leave_shared_folder)));
        tap(list(top(cid)), "Bob");
        assertTrue(idleUntil(() -> top(cid) instanceof ShareFolderFragment && top(cid).getView() != null));
        shown = rows(list(top(cid)));
        // Bob's member page, opened by Cid, offers neither Modify rights nor Remove.
        assertTrue(shown, !shown.contains(cid.getString(R.string.modify_rights)) && !shown.contains(cid.getString(R.string.remove_from_folder)));
    }

    @Test
    public void inboxReceivesEachItemOnceConfirmsThenHandlesThemInTurn() {
        MyTabsActivity bob = user("5558221", "Bob");
        // Both messages are queued for Bob's phone before any push, so one push must bring both.
        server.queueMessage(myPhone(), "First notice");
        server.queueMessage(myPhone(), "Second notice");
        int mark = server.calls.size();
        push(new Bundle());
        // Counts every DisplaySysMsgFragment in the fragment manager, not only the one on top, so
        // both messages must have opened a page.
        assertTrue(idleUntil(() -> bob.currentFragmentManager().getFragments().stream().filter(f -> f instanceof DisplaySysMsgFragment).count() == 2));
        List<String> calls = since(mark);
        // One list call, one confirmation for the whole batch, then one recvqueue per item, in
        // that order.
        assertEquals("[listunrecv, confirmrecvqueue, recvqueue, recvqueue]", calls.toString());
        String shown = screenText(bob);
        assertTrue(shown, shown.contains("First notice") && shown.contains("Second notice"));
        // After the walk the local invite queue is empty, so nothing is left to handle.
        assertEquals(null, App.mySurveyDatabase.getFirstInviteQueueId());
        mark = server.calls.size();
        push(new Bundle());
        // A second push lists again; since the server sent nothing new, only listunrecv follows
        // and no third page opens.
        waitFor(mark, "listunrecv");
        assertEquals("[listunrecv]", since(mark).toString());
        assertEquals(2, bob.currentFragmentManager().getFragments().stream().filter(f -> f instanceof DisplaySysMsgFragment).count());
    }
}
