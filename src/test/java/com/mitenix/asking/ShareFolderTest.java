/*
 * Drives several users through the app's real screens on one Robolectric phone, sharing folders,
 * answering invitations, changing rights and receiving pushes. Each user's contacts come from a
 * ContentProvider answering the contacts authority from the static addressBook, which user()
 * refills before each sign-in after clearing the preferences. Helpers find list rows and alerts by
 * their visible text, tap or press them, and wait until the server's task log (server.calls) shows
 * the request an action sends. Marks are taken before each action, so since(mark) holds only that
 * action's tasks. Steps follow a fixed order: the inviter signs in, makes or opens the folder and
 * invites; then the invitee signs in and answers.
 */
package com.mitenix.asking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.database.PhoneDataHelper;
import com.mitenix.asking.database.ShareSurveyDbHelper;
import com.mitenix.asking.database.SurveyDatabaseHelper;
import com.google.firebase.messaging.RemoteMessage;
import com.mitenix.asking.fragment.ContactBrowserFragment;
import com.mitenix.asking.fragment.DisplaySysMsgFragment;
import com.mitenix.asking.fragment.LinkMoreFragment;
import com.mitenix.asking.fragment.OneSurveyFragment;
import com.mitenix.asking.fragment.SurveyDesignFragment;
import com.mitenix.asking.fragment.SendFriendFragment;
import com.mitenix.asking.fragment.ShareFolderFragment;
import com.mitenix.asking.fragment.ShareFolderFragment2;
import com.mitenix.asking.fragment.SurveyListFragment;
import com.mitenix.asking.server.AskingServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Share folders and the inbox, with two or more users registered through the app. */
public class ShareFolderTest extends AppTest {

    /** The address book the next user's phone holds: {first name, phone with "+"}. */
    static final List<String[]> addressBook = new ArrayList<>();

    /** The phone's address book (com.android.contacts) as the app reads it; its rows are test data. */
    public static class AddressBook extends ContentProvider {
        /**
         * Returning true lets the provider be created and registered.
         */
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Routes on the URI path: the contact list, one contact's phone, or a name lookup
            // chosen by its selection text.
            String path = uri.getPath();
            if (path.equals("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
                // Ids are list index plus one: addressBook [{Bob,+5551},{Cid,+5552}] gives rows
                // (1, Bob) and (2, Cid), each flagged as having a phone.
                for (int i = 0; i < addressBook.size(); i++) c.addRow(new Object[]{String.valueOf(i + 1), addressBook.get(i)[0], "1"});
                return c;
            }
            if (path.equals("/data/phones")) {
                MatrixCursor c = new MatrixCursor(new String[]{"contact_id", "data1", "data2"});
                // The first selection argument is a contact id from the list above and maps back
                // to index id - 1, so "2" gives Cid's "+5552"; an id that is not a number, or is
                // out of range, throws.
                int i = Integer.parseInt(args[0]) - 1;
                c.addRow(new Object[]{args[0], addressBook.get(i)[1], 2});
                return c;
            }
            // This branch reads selection, so it needs a non-null one; the given name comes from
            // the entry whose id is the first argument, with the other name parts null.
            if (selection.contains("item/name")) {
                MatrixCursor c = new MatrixCursor(new String[]{"data2", "data5", "data3"});
                c.addRow(new Object[]{addressBook.get(Integer.parseInt(args[0]) - 1)[0], null, null});
                return c;
            }
            // Every other query gets an empty cursor with only an _id column.
            return new MatrixCursor(new String[]{"_id"});
        }

        /**
         * Writes and type lookups change nothing; the rows come only from addressBook.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void phone() {
        // Every test starts from an empty address book, with the provider registered and the
        // permission granted.
        newPhone();
    }

    /** A fresh device whose address book the next user fills, with the contacts permission granted. */
    static void newPhone() {
        // Cleared here so no entries from the previous test remain before user() fills it again.
        addressBook.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.contacts";
        // Registered under the contacts authority, so the app's contact queries reach AddressBook.
        Robolectric.buildContentProvider(AddressBook.class).create(info);
        // Granted up front, so the app can read contacts without asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** The tabs of the user signed in last. */
    static MyTabsActivity last;

    /** Signs in as another user on the same phone, whose address book holds these {name, phone}s. */
    static MyTabsActivity user(String phone, String name, String... contacts) {
        // Clearing the preferences drops the previous user's stored phone, so signIn registers
        // this user on the same phone.
        prefs().edit().clear().commit();
        addressBook.clear();
        // Contacts come in name, phone pairs: ("Bob", "+5551", "Cid", "+5552") gives two entries;
        // an odd count throws on the last pair.
        for (int i = 0; i < contacts.length; i += 2) addressBook.add(new String[]{contacts[i], contacts[i + 1]});
        int calls = server.calls.size();
        MyTabsActivity tabs = last = signIn(phone, name);
        // Only a user with contacts waits for checkcontactstatus, the request that sends the
        // address book to the server; then every user waits until no progress dialog shows.
        if (contacts.length > 0) idleUntil(() -> since(calls).contains("checkcontactstatus"));
        idleUntil(() -> false == busy());
        return tabs;
    }

    /** A progress dialog is up: a request or an import is running. */
    static boolean busy() {
        // Only a showing ProgressDialog counts; alerts and other dialogs do not make the phone
        // busy.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    /**
     * The cast needs the shown tab's current fragment to be the survey list.
     */
    static SurveyListFragment root(MyTabsActivity tabs) { return (SurveyListFragment) tabs.currentFragment(); }

    static ListView list(MyTabsActivity tabs) { return root(tabs).getView().findViewById(R.id.listView); }

    /** The fragment on top of the shown tab. */
    static Fragment top(MyTabsActivity tabs) { return tabs.currentFragmentManager().findFragmentById(tabs.currentContainerId()); }

    static ListView list(Fragment f) {
        View v = f.getView().findViewById(R.id.listview);
        // Pages use either id for their list; the lowercase one is tried first.
        return v != null ? (ListView) v : f.getView().findViewById(R.id.listView);
    }

    static String text(View v) {
        // Depth-first in child order, each TextView adds its text and "\n", so a row with "Bob"
        // and "Can edit" reads "Bob\nCan edit\n"; views that are neither add nothing.
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The text of every row of the list. */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Each row view is built fresh from the adapter with no view to reuse, so every row is
        // read, including rows not on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(text(list.getAdapter().getView(i, null, list)));
        return sb.toString();
    }

    /** The first text field in the view. */
    static EditText edit(View v) {
        // Depth-first: the first EditText met in child order wins.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** Taps the row of the list that shows this text. */
    static void tap(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // The first row whose text contains the label wins, so "Bob" also matches an earlier
            // "Bobby" row.
            if (text(v).contains(label)) {
                list.performItemClick(v, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // No matching row fails the test at once instead of tapping nothing.
        throw new AssertionError("no row " + label);
    }

    static String dialogs() {
        StringBuilder sb = new StringBuilder();
        // One entry per shown dialog: class name, whether it is showing, its text, then "|"; used
        // as a failure message.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) sb.append(d.getClass().getSimpleName()).append(d.isShowing()).append(":").append(text(d.getWindow().getDecorView())).append("|");
        return sb.toString();
    }

    /** The alert on top, or null while none is. */
    static AlertDialog dialog() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog back, skipping closed ones, so the latest alert still
        // showing wins.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        return null;
    }

    /**
     * Needs an alert to be showing: with none, dialog() gives null.
     */
    static void press(int button) { dialog().getButton(button).performClick(); }

    /** Long-presses the row at this list position and taps the item of the menu that opens. */
    static void contextItem(ListView list, int position, int itemId) {
        // Checking a row starts the list's choice action mode, which is read from AbsListView's
        // private field; the list must be in modal multi-choice mode for that field to be set.
        list.setItemChecked(position, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(itemId, 0);
    }

    /**
     * The phone the last sign-in stored; null once the preferences are cleared and before the next
     * sign-in.
     */
    static String myPhone() { return prefs().getString("mphone", null); }

    /** The tasks the server got since the mark (a copy: the server's threads add to the list). */
    static List<String> since(int mark) {
        return RegistrationTest.callsSince(mark);
    }

    /** Runs the looper until the server has answered this task since the mark. */
    static void waitFor(int mark, String task) {
        // Waits both for the task and for any progress dialog to close; on failure the message
        // lists the tasks seen since the mark.
        assertTrue(task + since(mark), idleUntil(() -> since(mark).contains(task) && !busy()));
        // Idling further lets work queued after the answer, such as a list reload, finish.
        settle();
    }

    /** Idles a few steps. */
    static void settle() { for (int i = 0; i < 20; i++) idleUntil(() -> true); }

    /** The position in the list of the row showing this text. */
    static int position(ListView list, String label) {
        // Matches rows the same way tap does, so the first row containing the label gives the
        // position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (text(list.getAdapter().getView(i, null, list)).contains(label)) return i;
        throw new AssertionError("no row " + label);
    }

    /** As a pro member, makes a share folder through the My Surveys menu. */
    static void newShareFolder(MyTabsActivity tabs, String name) {
        // Level 1 is set on the server before the menu is used, so the app lets this user make a
        // share folder.
        server.setMember(myPhone(), 1);
        // The fragment's options handler is called directly with a menu item carrying the
        // add-share-folder id.
        root(tabs).onOptionsItemSelected(new RoboMenuItem(R.id.add_share_folder));
        // Waits for the naming alert's text field, which appears some time after the menu call.
        idleUntil(() -> dialog() != null && dialog().findViewById(R.id.editText3) != null);
        ((EditText) dialog().findViewById(R.id.editText3)).setText(name);
        int mark = server.calls.size();
        press(DialogInterface.BUTTON_POSITIVE);
        // Creating the folder leads to a listmysurvey reload; the folder's row can show only after
        // that.
        waitFor(mark, "listmysurvey");
        assertTrue(idleUntil(() -> rows(list(tabs)).contains(name)));
    }

    /** Pulls My Surveys down to refresh it from the server (this phone's lists may show another user's folders). */
    static void pull(MyTabsActivity tabs) {
        int mark = server.calls.size();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = root(tabs).getView().findViewById(R.id.swipe_refresh);
        // The listener is read from SwipeRefreshLayout's private field and called, as a pull
        // gesture would.
        ReflectionHelpers.<androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(mark, "listmysurvey");
    }

    /** Opens the settings of the share folder with this name from My Surveys. */
    static void settings(MyTabsActivity tabs, String folder) {
        ListView list = list(tabs);
        // The context menu is opened only once the folder's row is listed.
        assertTrue(idleUntil(() -> rows(list).contains(folder)));
        contextItem(list, position(list, folder), R.id.shared_folder_settings);
        // "(me)" appears only once the members list has loaded, so its presence shows the settings
        // page is filled in.
        assertTrue(idleUntil(() -> top(tabs) != null && top(tabs).getView() != null && screenText(tabs).contains("(me)") && !busy()));
    }

    /** From the settings page: invites this contact with the rights row at this index (0 can edit, 1 read only). */
    static void invite(MyTabsActivity tabs, String contact, int rights) {
        tap(list(top(tabs)), tabs.getString(R.string.invite_people_to_collaborate));
        pick(tabs, contact, rights);
    }

    /** In the contact picker: picks the contact, then the rights, and waits for the "sent" dialog. */
    static void pick(MyTabsActivity tabs, String contact, int rights) {
        assertTrue(idleUntil(() -> top(tabs) instanceof ContactBrowserFragment && top(tabs).getView() != null));
        tap(list(top(tabs)), contact);
        // Picking a contact opens the rights list alert; the index picks the row, and the invite
        // request follows.
        idleUntil(() -> dialog() != null);
        int mark = server.calls.size();
        dialog().getListView().performItemClick(null, rights, rights);
        waitFor(mark, "inviteusertosharefolder");
        // The "sent" alert is left open for the caller to press.
        assertTrue(idleUntil(() -> dialog() != null));
    }

    /** Accepts (or refuses) the invitation the inbox shows on the tabs' start, and waits for My Surveys to reload. */
    static String answerInvite(boolean join) {
        // On failure, the message shows every dialog and all server tasks.
        assertTrue(dialogs() + server.calls, idleUntil(() -> dialog() != null && text(dialog().getWindow().getDecorView()).contains("Invitation")));
        String shown = text(dialog().getWindow().getDecorView());
        int mark = server.calls.size();
        press(join ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        // Joining and refusing both send joinsharefolder; only joining is followed by a My Surveys
        // reload to wait for.
        waitFor(mark, "joinsharefolder");
        if (join) waitFor(mark, "listmysurvey");
        return shown;
    }

    /** Bob, then Ann with Bob in her address book, who makes the share folder a share folder of that name and invites Bob (can edit); Bob joins. */
    static String[] teamWithBob(String annPhone, String bobPhone, String team) {
        // Bob signs in first so his phone exists when Ann's address book is filled.
        user(bobPhone, "Bob");
        String bob = myPhone();
        MyTabsActivity ann = user(annPhone, "Ann", "Bob", "+" + bob);
        String annP = myPhone();
        newShareFolder(ann, team);
        settings(ann, team);
        invite(ann, "Bob", 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        // Bob signs in again to find the invitation; `last` is then Bob's tabs, and the return
        // value holds Ann's and Bob's phones.
        user(bobPhone, "Bob");
        answerInvite(true);
        return new String[]{annP, bob};
    }

    static AskingServer.Folder folder(String name) {
        AskingServer.Folder found = null;
        // The last folder with that name wins; null when none has it.
        for (AskingServer.Folder f : server.folders.values()) if (name.equals(f.name)) found = f;
        return found;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void settingsListTheMembersWithRightsAndMe() {
        MyTabsActivity ann = user("5558101", "Ann");
        newShareFolder(ann, "Club");
        int mark = server.calls.size();
        settings(ann, "Club");
        // Opening settings lists the folder's users from the server.
        assertTrue(since(mark).contains("listuseronsharefolder"));
        String shown = rows(list(top(ann)));
        assertTrue(shown, shown.contains("Ann (me)\nOwner"));
        assertTrue(shown, shown.contains(ann.getString(R.string.invite_people_to_collaborate)) && shown.contains(ann.getString(R.string.unshare)));
    }

    @Test
    public void ownerInvitesACollaboratorAndSendsAReminder() {
        user("5558111", "Bob");
        String bob = myPhone();
        MyTabsActivity ann = user("5558112", "Ann", "Bob", "+" + bob);
        newShareFolder(ann, "Crew");
        settings(ann, "Crew");
        invite(ann, "Bob", 1);
        assertTrue(text(dialog().getWindow().getDecorView()).contains(ann.getString(R.string.invitation_has_been_sent)));
        // The server keeps the rights chosen for the pending invite, here 1 for read only.
        assertEquals(Integer.valueOf(1), folder("Crew").invites.values().iterator().next());
        // The positive button on the "sent" alert opens the reminder page with the invitation
        // text.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> top(ann) instanceof SendFriendFragment && top(ann).getView() != null));
        assertTrue(screenText(ann).contains("Ann invites you to share a survey folder"));
    }

    @Test
    public void invitedUserJoinsFromTheInboxAndSeesTheFolder() {
        user("5558121", "Bob");
        String bob = myPhone();
        MyTabsActivity ann = user("5558122", "Ann", "Bob", "+" + bob);
        newShareFolder(ann, "Band");
        ListView list = list(ann);
        // Invites from My Surveys' context menu instead of from the settings page.
        contextItem(list, position(list, "Band"), R.id.invite_people_to_collaborate);
        pick(ann, "Bob", 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        MyTabsActivity b = user("5558121", "Bob");
        assertTrue(answerInvite(true).contains("Ann invites you to share the folder Band."));
        // The folder's members map holds Bob's phone with edit rights once he has joined.
        assertEquals(Integer.valueOf(AskingServer.EDIT), folder("Band").members.get(bob));
        assertTrue(screenText(b).contains("Band"));
        settings(b, "Band");
        assertTrue(rows(list(top(b))).contains("Bob (me)\nCan edit"));
    }

    /** Taps a row of the page on top and waits for the request it sends, if any, and the list that reloads. */
    static void tapAndWait(MyTabsActivity tabs, String row, String task) {
        int mark = server.calls.size();
        tap(list(top(tabs)), row);
        // A null task means the tap sends no request, so nothing is waited for.
        if (task != null) waitFor(mark, task);
    }

    /** Opens one member's page from the settings page. */
    static void member(MyTabsActivity tabs, String name) {
        tap(list(top(tabs)), name);
        // Bob's member page is a ShareFolderFragment, unlike the settings page.
        assertTrue(idleUntil(() -> top(tabs) instanceof ShareFolderFragment && top(tabs).getView() != null));
    }

    /** Confirms the dialog on top and waits for its request and the settings page's reload. */
    static void confirm(MyTabsActivity tabs, String task) {
        int mark = server.calls.size();
        // Confirmations that show a list take its second item; the rest take the positive button.
        if (dialog().getListView() != null) dialog().getListView().performItemClick(null, 1, 1);
        else press(DialogInterface.BUTTON_POSITIVE);
        waitFor(mark, task);
        // Every confirmation here reloads the member list and returns to the settings page.
        waitFor(mark, "listuseronsharefolder");
        assertTrue(idleUntil(() -> top(tabs) instanceof ShareFolderFragment2));
    }

    @Test
    public void ownerChangesRightsThenMakesAnotherOwner() {
        String[] p = teamWithBob("5558131", "5558132", "Staff");
        MyTabsActivity ann = user("5558131", "Ann");
        settings(ann, "Staff");
        member(ann, "Bob");
        tap(list(top(ann)), ann.getString(R.string.modify_rights));
        confirm(ann, "modifyuserrights");
        // After the change Bob's row reads Read only, as the server's members map shows.
        assertTrue(rows(list(top(ann))).contains("Bob\nRead only"));
        assertEquals(Integer.valueOf(AskingServer.READ), folder("Staff").members.get(p[1]));
        member(ann, "Bob");
        tap(list(top(ann)), ann.getString(R.string.make_owner));
        assertTrue(text(dialog().getWindow().getDecorView()).contains("Bob"));
        confirm(ann, "makeuserownerofsharefolder");
        String shown = rows(list(top(ann)));
        // Making Bob owner leaves Ann with edit rights, so her page offers Leave and no longer
        // offers Invite.
        assertTrue(shown, shown.contains("Ann (me)\nCan edit") && shown.contains("Bob\nOwner"));
        assertTrue(shown, shown.contains(ann.getString(R.string.leave_shared_folder)) && !shown.contains(ann.getString(R.string.invite_people_to_collaborate)));
    }

    @Test
    public void ownerAddsAMemberToContactsAndRemovesThem() {
        // Ann's phone knew Bob before he registered, so her contacts hold him as unregistered.
        MyTabsActivity ann = user("5558141", "Ann", "Bob", "+15558142");
        newShareFolder(ann, "Cast");
        user("5558142", "Bob");
        // Ann signs in again after Bob registered, while her contacts still hold him as
        // unregistered.
        ann = user("5558141", "Ann");
        settings(ann, "Cast");
        invite(ann, "Bob", 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        user("5558142", "Bob");
        answerInvite(true);
        MyTabsActivity a = user("5558141", "Ann");
        // as before the inbox told Ann's phone that Bob has registered
        App.contactStore.saveContactValue("15558142", "REGISTERED", "0");
        settings(a, "Cast");
        member(a, "Bob");
        int mark = server.calls.size();
        tap(list(top(a)), a.getString(R.string.add_to_contacts));
        // Add to contacts sends checkcontactstatus and goes back to the settings page.
        waitFor(mark, "checkcontactstatus");
        assertTrue(idleUntil(() -> top(a) instanceof ShareFolderFragment2));
        member(a, "Bob");
        String shown = rows(list(top(a)));
        // Once Bob is in her contacts, his member page no longer offers Add to contacts.
        assertTrue(shown, !shown.contains(a.getString(R.string.add_to_contacts)));
        tap(list(top(a)), a.getString(R.string.remove_from_folder));
        assertTrue(text(dialog().getWindow().getDecorView()).contains("Bob"));
        confirm(a, "removeuserfromsharefolder");
        assertTrue(!rows(list(top(a))).contains("Bob"));
        // Only Ann is left in the folder.
        assertEquals(1, folder("Cast").members.size());
    }

    @Test
    public void memberLeavesAndOwnerUnshares() {
        teamWithBob("5558151", "5558152", "Guild");
        // teamWithBob signs Bob in last, so `last` is Bob's tabs.
        MyTabsActivity bob = last;
        settings(bob, "Guild");
        tap(list(top(bob)), bob.getString(R.string.leave_shared_folder));
        int mark = server.calls.size();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(mark, "leavesharefolder");
        waitFor(mark, "listmysurvey");
        // A null top means no page sits above My Surveys, so leaving closed the settings page too.
        assertTrue(idleUntil(() -> top(bob) == null && !rows(list(bob)).contains("Guild")));
        assertEquals(1, folder("Guild").members.size());
        MyTabsActivity ann = user("5558151", "Ann");
        // Ann pulls to refresh since the lists on this phone were last loaded for Bob.
        pull(ann);
        settings(ann, "Guild");
        tap(list(top(ann)), ann.getString(R.string.unshare));
        mark = server.calls.size();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(mark, "unsharesurveyfolder");
        waitFor(mark, "listmysurvey");
        String folders = ann.getString(R.string.folders);
        // After unsharing, the row comes after the Folders heading, so it is listed among plain
        // folders.
        assertTrue(idleUntil(() -> top(ann) == null && rows(list(ann)).indexOf("Guild") > rows(list(ann)).indexOf(folders)));
        assertTrue(!folder("Guild").share);
    }

    /** A push arrives at the phone, as the push service hands it on. */
    static void push(android.os.Bundle data) {
        // A new service is built for each push and given the bundle as the message's data, as the
        // push service would deliver it.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void systemMessageArrivesByPushAndOpens() {
        MyTabsActivity bob = user("5558161", "Bob");
        server.queueMessage(myPhone(), "Service pause tonight");
        push(new android.os.Bundle());
        // An empty push makes the app fetch the queued message and open it in a page.
        assertTrue(idleUntil(() -> top(bob) instanceof DisplaySysMsgFragment && top(bob).getView() != null));
        assertTrue(screenText(bob).contains("Service pause tonight"));
    }

    /** Makes a survey with one text question in the list shown, issues it to friends through the editor and goes back from the page that opens. */
    static String friendSurvey(MyTabsActivity tabs, Fragment list, int menuItem, String title) {
        list.onOptionsItemSelected(new RoboMenuItem(menuItem));
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment && top(tabs).getView() != null));
        Fragment editor = top(tabs);
        // The title row opens an alert whose first text field takes the title.
        tap(list(editor), tabs.getString(R.string.survey_title));
        assertTrue(idleUntil(() -> dialog() != null));
        edit(dialog().getWindow().getDecorView()).setText(title);
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        tap(list(editor), tabs.getString(R.string.add_question));
        settle();
        // The add-question page lists question types; text_input adds the question, and Back
        // returns to the editor.
        tap(list(top(tabs)), tabs.getString(R.string.text_input));
        settle();
        tabs.onBackPressed();
        settle();
        // The editor must be on top again, or the next taps would go to another page.
        assertTrue(top(tabs) == editor);
        tap(list(editor), tabs.getString(R.string.start_survey));
        int mark = server.calls.size();
        // Item 0 of the start alert issues the survey to friends.
        dialog().getListView().performItemClick(null, 0, 0);
        waitFor(mark, "issuesurveyforfriend");
        // The survey page is ready once its list shows a Status row.
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyDesignFragment && PublishTest.rows(list(top(tabs))).contains("Status")));
        tabs.onBackPressed();
        settle();
        // The id is looked up by title among the server's surveys; if none matches, the test fails
        // with the tasks seen.
        for (AskingServer.Survey s : server.surveys.values()) if (title.equals(s.title)) return s.id;
        throw new AssertionError(since(mark).toString());
    }

    @Test
    public void replyPushOpensTheSurveysPageAfterSyncing() {
        MyTabsActivity ann = user("5558171", "Ann");
        String sid = friendSurvey(ann, root(ann), R.id.add_survey, "Lunch poll");
        server.addReply(sid, new java.util.HashMap<>());
        android.os.Bundle data = new android.os.Bundle();
        // A push carrying a survey id and a title shows an alert with that title.
        data.putString("ansf_sid", sid);
        data.putString("title", "A new reply came in");
        push(data);
        assertTrue(idleUntil(() -> dialog() != null && text(dialog().getWindow().getDecorView()).contains("A new reply came in")));
        int mark = server.calls.size();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> top(ann) instanceof SurveyDesignFragment && top(ann).getView() != null));
        List<String> calls = since(mark);
        // Pressing OK first finds the parent folder, then checks update times, then fetches friend
        // status, in that order.
        assertTrue(calls.toString(), calls.indexOf("getparentfolder") < calls.indexOf("getmysurveyupdatetime")
                && calls.indexOf("getmysurveyupdatetime") < calls.indexOf("getfriendsurveystatus"));
        assertTrue(screenText(ann).contains("Lunch poll"));
    }

    /** Opens the share folder from My Surveys and pulls its list to refresh. */
    static Fragment openFolder(MyTabsActivity tabs, String name) {
        assertTrue(idleUntil(() -> rows(list(tabs)).contains(name)));
        tap(list(tabs), name);
        // The folder opens as another SurveyListFragment on top; its list is then refreshed by
        // calling the pull listener.
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyListFragment && top(tabs).getView() != null && !busy()));
        Fragment folder = top(tabs);
        int mark = server.calls.size();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = folder.getView().findViewById(R.id.swipe_refresh);
        ReflectionHelpers.<androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(mark, "browsesharefolder");
        return folder;
    }

    /** Taps the survey in the open folder and returns the page that opens on top. */
    static Fragment openSurvey(MyTabsActivity tabs, Fragment folder, String title) {
        assertTrue(idleUntil(() -> rows(list(folder)).contains(title)));
        tap(list(folder), title);
        // Any page other than the folder counts, since which page opens depends on the user's
        // rights.
        assertTrue(idleUntil(() -> top(tabs) != folder && top(tabs).getView() != null && !busy()));
        return top(tabs);
    }

    @Test
    public void rightsInEffectReadOnlyPreviewsEditTakesTheLockOwnerBoth() {
        user("5558181", "Bob");
        String bob = myPhone();
        user("5558183", "Cid");
        String cid = myPhone();
        MyTabsActivity ann = user("5558182", "Ann", "Bob", "+" + bob, "Cid", "+" + cid);
        newShareFolder(ann, "Board");
        Fragment folder = openFolder(ann, "Board");
        folder.onOptionsItemSelected(new RoboMenuItem(R.id.add_survey_in_folder));
        assertTrue(idleUntil(() -> top(ann) instanceof OneSurveyFragment && top(ann).getView() != null));
        tap(list(top(ann)), ann.getString(R.string.survey_title));
        assertTrue(idleUntil(() -> dialog() != null));
        edit(dialog().getWindow().getDecorView()).setText("Plan");
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        int mark = server.calls.size();
        ann.onBackPressed();
        // Leaving the editor releases the survey's lock on the server.
        waitFor(mark, "relsharefoldersurveylock");
        ann.onBackPressed();
        settle();
        settings(ann, "Board");
        invite(ann, "Bob", 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        invite(ann, "Cid", 1);
        press(DialogInterface.BUTTON_NEGATIVE);

        MyTabsActivity b = user("5558181", "Bob");
        answerInvite(true);
        mark = server.calls.size();
        // Bob, who can edit, gets the editor and asks for the lock, which the server gives to his
        // phone.
        assertTrue(openSurvey(b, openFolder(b, "Board"), "Plan") instanceof OneSurveyFragment);
        assertTrue(since(mark).contains("getsharefoldersurveylock"));
        String sid = null;
        for (AskingServer.Survey s : server.surveys.values()) if ("Plan".equals(s.title)) sid = s.id;
        assertEquals(bob, server.survey(sid).lockHolder);
        mark = server.calls.size();
        b.onBackPressed();
        // Going back releases Bob's lock so the owner can take it later.
        waitFor(mark, "relsharefoldersurveylock");

        MyTabsActivity c = user("5558183", "Cid");
        answerInvite(true);
        mark = server.calls.size();
        // Cid, read only, gets the LinkMoreFragment preview and sends no lock request.
        assertTrue(openSurvey(c, openFolder(c, "Board"), "Plan") instanceof LinkMoreFragment);
        assertTrue(!since(mark).contains("getsharefoldersurveylock"));

        MyTabsActivity a = user("5558182", "Ann");
        pull(a);
        // Ann, as owner, gets the editor, and the server gives the lock to her phone.
        assertTrue(openSurvey(a, openFolder(a, "Board"), "Plan") instanceof OneSurveyFragment);
        assertEquals(myPhone(), server.survey(sid).lockHolder);
    }
}
