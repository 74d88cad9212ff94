/*
 * Drives the My Surveys screens of MyTabsActivity under Robolectric against the fake AskingServer
 * held in server. The helpers find the top fragment of the current tab, read list rows as "text1 |
 * text2", tap rows, long-press them into the action mode, pull to refresh and answer AlertDialogs.
 * Each helper waits with idleUntil until no ProgressDialog is up. The tests sign in, make folders,
 * share folders and surveys through menu items, then check both the rows shown and the server's
 * folders, surveys, files, locks and recorded calls. newSurvey and useTemplate always end back on
 * the list, so a test can keep chaining steps.
 */
package com.mitenix.asking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;

import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.database.ShareSurveyDbHelper;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.database.SurveyDatabaseHelper;
import com.mitenix.asking.fragment.BuyIabFragment;

import com.mitenix.asking.fragment.FolderSelectFragment;

import com.mitenix.asking.fragment.OneSurveyFragment;
import com.mitenix.asking.fragment.QrCodeFragment;
import com.mitenix.asking.fragment.SendFriendFragment;
import com.mitenix.asking.fragment.SurveyDesignFragment;
import com.mitenix.asking.fragment.SurveyFolderFragment;
import com.mitenix.asking.fragment.SurveyListFragment;
import com.mitenix.asking.server.AskingServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My Surveys: the list, folders, share folders, sync, new surveys, templates and links, from the signed-in tabs. */
public class MySurveysTest extends AppTest {

    // ---------------------------------------------------------------- driving the screens

    /** Signs in and pulls the list once, so it holds what the server has for this user. */
    static MyTabsActivity start(String phone) {
        // Pulling runs the same sync a finger would, so the list starts from whatever the server
        // holds for this phone.
        MyTabsActivity tabs = signIn(phone, "User " + phone);
        pull(tabs);
        return tabs;
    }

    /**
     * The signed-in phone number, read from preferences; tests use it as the owner key when they
     * look up server folders and surveys.
     */
    static String mphone() { return prefs().getString("mphone", null); }

    static Fragment top(MyTabsActivity tabs) {
        // A tab's root page may not sit in the container, so when the container holds nothing the
        // tab's current fragment is used instead.
        Fragment f = tabs.currentFragmentManager().findFragmentById(tabs.currentContainerId());
        return f != null ? f : tabs.currentFragment();
    }

    static String title(MyTabsActivity tabs) { return String.valueOf(tabs.getSupportActionBar().getTitle()); }

    static void menu(MyTabsActivity tabs, int id) {
        // Calls onOptionsItemSelected on the fragment directly, so the item need not be visible in
        // the action bar. The always-true condition makes idleUntil return at its first check.
        top(tabs).onOptionsItemSelected(new RoboMenuItem(id));
        idleUntil(() -> true);
    }

    static boolean busy() {
        // Any ProgressDialog still showing counts as the app doing network work; every wait in
        // this class keys on this.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it is an AlertDialog still showing; a
        // dismissed dialog or a progress dialog gives null.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    static String dialogText(AlertDialog d) { return screenTextOf(d.getWindow().getDecorView()); }

    static String screenTextOf(View v) {
        StringBuilder out = new StringBuilder();
        // This check comes before the recursion, so a hidden view hides the text of its whole
        // subtree.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(screenTextOf(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /**
     * Returns the first EditText in depth-first order, or null; answer() dereferences the result,
     * so passing text to a dialog with no field throws.
     */
    static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Waits for a shown dialog, types into its field (when it has one) and presses its positive button. */
    static void answer(String text) {
        // Fails the test if no dialog appears within idleUntil's limit.
        assertTrue(idleUntil(() -> dialog() != null));
        AlertDialog d = dialog();
        // A null text only presses the button; ok() relies on this.
        if (text != null) editText(d.getWindow().getDecorView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Runs the app until no progress dialog has been up for a while. */
    static void settle() {
        int[] quiet = {0};
        // quiet[0] counts consecutive polls with no progress dialog and resets to 0 whenever one
        // shows, so a dialog flashing up between steps restarts the count. The wait ends on the
        // 21st quiet poll in a row. The one-element array lets the lambda change the count.
        // idleUntil's result is ignored, so a screen that never goes quiet does not fail here.
        idleUntil(() -> (quiet[0] = busy() ? 0 : quiet[0] + 1) > 20);
    }

    /** Presses the positive button of the dialog shown now. */
    static void ok() { answer(null); }

    static ListView list(MyTabsActivity tabs) { return top(tabs).getView().findViewById(R.id.listView); }

    /** The rows of the shown list as the adapter draws them: "text1 | text2" (headers left out). */
    static List<String> rows(MyTabsActivity tabs) {
        ListView list = list(tabs);
        List<String> rows = new ArrayList<>();
        // getView(i, null, list) builds each row fresh from the adapter, so rows scrolled off
        // screen count too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t2 = v.findViewById(android.R.id.text2);
            // Rows with no text2 view, such as headers, are left out.
            if (t2 != null) rows.add(((TextView) v.findViewById(android.R.id.text1)).getText() + " | " + t2.getText());
        }
        return rows;
    }

    static int position(ListView list, String text) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list);
            TextView t = v.findViewById(android.R.id.text1), t2 = v.findViewById(android.R.id.text2);
            // A query containing " | " is compared with both texts, and any other query with text1
            // alone. So "Trips" matches a Trips row whatever its caption, while "Trips | 0
            // surveys" matches only with that caption.
            String shown = t == null ? null : text.contains(" | ") && t2 != null ? t.getText() + " | " + t2.getText() : t.getText().toString();
            // Rows whose adapter item is null never match.
            if (a.getItem(i) != null && text.equals(shown)) return i;
        }
        return -1;
    }

    /** Waits for the shown list to have this row, and gives its position. */
    static int row(MyTabsActivity tabs, String text) {
        // The wait's own result is ignored; the check that follows turns a miss into an
        // AssertionError that lists the current rows.
        idleUntil(() -> !busy() && position(list(tabs), text) >= 0);
        int pos = position(list(tabs), text);
        if (pos < 0) throw new AssertionError("no row " + text + " in " + rows(tabs));
        return pos;
    }

    /** Taps the row whose name or title is this text. */
    static void tap(MyTabsActivity tabs, String text) {
        int pos = row(tabs, text);
        ListView list = list(tabs);
        // The freshly built row view is passed, and the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idleUntil(() -> true);
    }

    /** Long-presses the row (the list's selection mode) and picks an item of its context menu. */
    static void context(MyTabsActivity tabs, String text, int itemId) {
        int pos = row(tabs, text);
        ListView list = list(tabs);
        // Checking a row starts the list's multi-choice action mode. ListView exposes no getter
        // for that mode, so it is read from the private mChoiceActionMode field.
        list.setItemChecked(pos, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Asserting the item exists makes a menu that lacks it for this row fail here, rather than
        // the tap quietly doing nothing.
        assertNotNull(mode.getMenu().findItem(itemId));
        mode.getMenu().performIdentifierAction(itemId, 0);
        idleUntil(() -> true);
    }

    /** Pulls the shown list down far enough to refresh, as a finger does, and waits for the refresh to end. */
    static void pull(MyTabsActivity tabs) {
        SwipeRefreshLayout srl = top(tabs).getView().findViewById(R.id.swipe_refresh);
        long t = SystemClock.uptimeMillis();
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves in steps of 60 px from y 30 to y 870, with each event's time offset by its y in
        // milliseconds, then lifts at y 900.
        for (int y = 30; y <= 900; y += 60) srl.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        // Proves the drag went past the refresh distance before the listener is invoked.
        assertTrue(srl.isRefreshing());
        // The spinner calls its listener when its animation ends, in frames Robolectric never draws.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
        settle();
        // Only the app's own refresh completion stops the spinner, so this shows the sync
        // finished.
        assertFalse(srl.isRefreshing());
    }

    /** A new survey through add_survey (or add_survey_in_folder) and the editor, titled there and uploaded on leaving it. */
    static String newSurvey(MyTabsActivity tabs, int menuId, String title) {
        menu(tabs, menuId);
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment && top(tabs).getView() != null));
        // Kept so the id can still be read after back leaves the editor; its arguments outlive its
        // place on top.
        OneSurveyFragment editor = (OneSurveyFragment) top(tabs);
        // The editor's row labelled survey_title opens the title dialog that answer fills in.
        tap(tabs, string(R.string.survey_title));
        answer(title);
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyListFragment && !busy()));
        // The title typed in the editor reaches the list only after this sync.
        pull(tabs);
        return sid(editor);
    }

    static String newSurvey(MyTabsActivity tabs, String title) { return newSurvey(tabs, R.id.add_survey, title); }

    /** The survey a shown editor or management page is about. */
    static String sid(Fragment f) {
        // Returns the "surveyid" of the first Map found among the argument values, or null when
        // there is none.
        for (String key : f.getArguments().keySet()) {
            Object item = f.getArguments().getSerializable(key);
            if (item instanceof java.util.Map) return (String) ((java.util.Map) item).get("surveyid");
        }
        return null;
    }

    /**
     * Parses into Gson's generic maps and lists, so two files compare by content whatever their
     * whitespace or key order.
     */
    static Object json(byte[] b) { return new Gson().fromJson(new String(b, StandardCharsets.UTF_8), Object.class); }

    static String string(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    static String folderName(long id) { return server.folder(id).name; }

    static long folderId(String owner, String name) {
        // Matches both name and owner, so folders of other users with the same name are ignored;
        // throws when nothing matches.
        for (AskingServer.Folder f : server.folders.values()) if (name.equals(f.name) && owner.equals(f.owner)) return f.id;
        throw new AssertionError("no folder " + name);
    }

    static List<AskingServer.Survey> surveysOf(String phone) {
        List<AskingServer.Survey> l = new ArrayList<>();
        for (AskingServer.Survey s : server.surveys.values()) if (phone.equals(s.owner)) l.add(s);
        return l;
    }

    /** Waits for the list to settle on these rows. */
    static void assertRows(MyTabsActivity tabs, String... expected) {
        // Waits first, then asserts, so a mismatch prints both the expected and the actual rows.
        idleUntil(() -> !busy() && rows(tabs).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), rows(tabs));
    }

    /** What a new install of the app starts from: no preferences, no local surveys, folders or files. */
    static void reinstall() {
        // Preferences are cleared and the six listed tables are emptied in both database files,
        // keeping their schema; the server is left untouched.
        prefs().edit().clear().commit();
        for (String db : new String[]{SurveyDatabaseHelper.dbPath, ShareSurveyDbHelper.dbPath}) {
            SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, 0);
            for (String table : new String[]{"sid_data_design", "sid_data_public", "folders", "share_folders", "unrecvqueue", "invitedsharefolders_queue"})
                d.delete(table, null, null);
            d.close();
        }
        deleteTree(new File(StoragePaths.getDesignedDir(RuntimeEnvironment.getApplication())));
        deleteTree(new File(StoragePaths.getShareCacheDir(RuntimeEnvironment.getApplication())));
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        // Children are deleted first because File.delete fails on a non-empty directory; any
        // failure is ignored.
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    // ---------------------------------------------------------------- jobs

    /** Share folders, folders and surveys with their icons and captions; the empty view; the title. */
    @Test
    public void listShowsShareFoldersFoldersAndSurveys() {
        MyTabsActivity tabs = start("5554101");
        assertEquals(string(R.string.fragment_my_survey), title(tabs));
        // A new user has no rows, so the empty view shows.
        assertEquals(View.VISIBLE, top(tabs).getView().findViewById(R.id.survey_folder_empty_view).getVisibility());

        // Share folders need membership; shareFoldersForMembers shows a free member being refused.
        server.setMember(mphone(), 1);
        menu(tabs, R.id.add_share_folder);
        answer("Team");
        menu(tabs, R.id.add_folder);
        answer("Trips");
        newSurvey(tabs, "Picnic vote");

        // Expected order is share folders, then folders, then surveys, each with its own caption.
        assertRows(tabs, "Team | " + string(R.string.share_folders), "Trips | 0 " + string(R.string.surveys),
                "Picnic vote | " + string(R.string.draft));
        ListView list = list(tabs);
        for (String name : new String[]{"Team", "Trips", "Picnic vote"}) {
            ImageView icon = list.getAdapter().getView(row(tabs, name), null, list).findViewById(android.R.id.icon);
            assertNotNull(icon.getDrawable());
        }
        assertEquals(View.GONE, top(tabs).getView().findViewById(R.id.survey_folder_empty_view).getVisibility());

        tap(tabs, "Trips");
        // Opening a folder sets its name as the title and shows the empty view for its contents.
        assertTrue(idleUntil(() -> "Trips".equals(title(tabs))
                && top(tabs).getView().findViewById(R.id.survey_folder_empty_view).getVisibility() == View.VISIBLE));
    }

    /**
     * Pulling syncs with the server (folders, then each survey's file tag and main.json), a refresh that
     * fails leaves no dialog up, surveys the server no longer lists are dropped, and the first-run check restores all.
     */
    @Test
    public void refreshSyncsWithTheServer() {
        MyTabsActivity tabs = start("5554201");
        server.setMember(mphone(), 1);
        menu(tabs, R.id.add_share_folder);
        answer("Team");
        menu(tabs, R.id.add_folder);
        answer("Trips");
        // A template survey, so the restore at the end also has a logo.png to bring back.
        String sid = useTemplate(tabs, R.id.add_survey_from_template, "Restaurant feedback");

        // A survey left unedited is an empty survey on the server: its sync downloads it without an error.
        menu(tabs, R.id.add_survey);
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment));
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyListFragment));
        // Clearing the calls first makes the assertion below cover this pull only.
        server.calls.clear();
        pull(tabs);
        assertTrue(server.calls.containsAll(Arrays.asList("listmysurveyfolder", "listmysurvey", "getmysurveyfiletag")));
        assertFalse(busy());
        assertEquals(null, dialog());
        // A survey that was never titled is listed under the not_edit text.
        assertTrue(rows(tabs).contains(string(R.string.not_edit) + " | " + string(R.string.draft)));

        // Moved into the share folder, it is no longer one of My Surveys: the refresh after the move drops it.
        context(tabs, string(R.string.not_edit), R.id.move);
        assertTrue(idleUntil(() -> top(tabs) instanceof FolderSelectFragment));
        tap(tabs, "Team");
        // The picker has opened Team once its title loads and no progress dialog is up.
        assertTrue(idleUntil(() -> top(tabs) instanceof FolderSelectFragment && !busy()));
        menu(tabs, R.id.folder_select_move_survey);
        assertRows(tabs, "Team | " + string(R.string.share_folders), "Trips | 0 " + string(R.string.surveys),
                "Restaurant feedback | " + string(R.string.draft));

        // A new install: the first-run check (contacts permission denied) brings everything back from the server.
        reinstall();
        MyTabsActivity again = signIn("5554201", "Ann");
        // Straight after sign-in, before any sync, the reinstalled app lists nothing.
        assertEquals(new ArrayList<String>(), rows(again));
        server.calls.clear();
        // The first-run check asks for the contacts permission; the test answers that request by
        // hand below.
        ShadowActivity.PermissionsRequest request = shadowOf(again).getLastRequestedPermission();
        // A download that can't be written is reported and puts nothing in place of main.json; the next refresh brings it.
        File folder = new File(AppUtils.getSurveyFolder(again, sid, SurveyType.SurveyMySurvey));
        // A non-empty directory at the temp file's path makes writing the download there fail.
        File blocked = new File(folder, "sfstmpfile.tmp/in the way");
        assertTrue(blocked.mkdirs());
        again.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(idleUntil(() -> server.calls.contains("getmysurveyfile") && dialog() != null));
        assertTrue(dialogText(dialog()).contains(string(R.string.error)));
        assertFalse(new File(folder, "main.json").exists());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removes the child and then the temp directory, so the next download can write.
        assertTrue(blocked.delete() && blocked.getParentFile().delete());
        server.calls.clear();
        pull(again);
        assertRows(again, "Team | " + string(R.string.share_folders), "Trips | 0 " + string(R.string.surveys),
                "Restaurant feedback | " + string(R.string.draft));
        // The pull fetches the file tag and then the file that is still missing.
        assertTrue(server.calls.containsAll(Arrays.asList("getmysurveyfiletag", "getmysurveyfile")));
        assertTrue(new File(folder, "main.json").isFile());
        assertTrue(new File(folder, "logo.png").exists());
    }

    /** Folders are created, renamed, opened and deleted; one that holds surveys is refused. */
    @Test
    public void foldersCreateRenameOpenDelete() {
        MyTabsActivity tabs = start("5554301");
        menu(tabs, R.id.add_folder);
        answer("Trips");
        assertRows(tabs, "Trips | 0 " + string(R.string.surveys));

        context(tabs, "Trips", R.id.rename_survey_folder);
        // The rename dialog opens filled with the current name.
        assertEquals("Trips", editText(dialog().getWindow().getDecorView()).getText().toString());
        answer("Travel");
        assertRows(tabs, "Travel | 0 " + string(R.string.surveys));
        assertEquals("Travel", folderName(folderId(mphone(), "Travel")));

        tap(tabs, "Travel");
        assertTrue(idleUntil(() -> "Travel".equals(title(tabs))));
        newSurvey(tabs, R.id.add_survey_in_folder, "Beach day");
        assertRows(tabs, "Beach day | " + string(R.string.draft));
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) == tabs.currentFragment()));
        // The folder's survey count updates only after this sync.
        pull(tabs);
        assertRows(tabs, "Travel | 1 " + string(R.string.surveys));

        context(tabs, "Travel", R.id.delete_survey_folder);
        ok();
        // Confirming the delete of a folder that holds a survey shows this refusal, and the folder
        // and its row stay.
        assertTrue(idleUntil(() -> dialog() != null && dialogText(dialog()).contains(string(R.string.survey_folder_still_has_surveys_within))));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Travel | 1 " + string(R.string.surveys)), rows(tabs));

        menu(tabs, R.id.add_folder);
        answer("Empty");
        assertRows(tabs, "Empty | 0 " + string(R.string.surveys), "Travel | 1 " + string(R.string.surveys));
        long empty = folderId(mphone(), "Empty");
        context(tabs, "Empty", R.id.delete_survey_folder);
        ok();
        assertRows(tabs, "Travel | 1 " + string(R.string.surveys));
        // server.folder gives null once the folder has been deleted on the server.
        assertEquals(null, server.folder(empty));
    }

    /** The folder picker drills into folders, adds one, and "move here" puts the survey there. */
    @Test
    public void moveSurveyToAFolder() {
        MyTabsActivity tabs = start("5554501");
        menu(tabs, R.id.add_folder);
        answer("Trips");
        String sid = newSurvey(tabs, "Picnic vote");

        context(tabs, "Picnic vote", R.id.move);
        assertTrue(idleUntil(() -> top(tabs) instanceof FolderSelectFragment));
        // Waits for the picker to list its folders before adding one there.
        row(tabs, "Trips");
        menu(tabs, R.id.folder_select_add_folder);
        answer("Archive");
        tap(tabs, "Archive");
        assertTrue(idleUntil(() -> "Archive".equals(title(tabs))));
        menu(tabs, R.id.folder_select_move_survey);
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyListFragment));
        assertRows(tabs, "Archive | 1 " + string(R.string.surveys), "Trips | 0 " + string(R.string.surveys));
        // The survey's parent on the server is the new folder's id.
        assertEquals(folderId(mphone(), "Archive"), server.survey(sid).parent);

        tap(tabs, "Archive");
        assertTrue(idleUntil(() -> "Archive".equals(title(tabs))));
        assertRows(tabs, "Picnic vote | " + string(R.string.draft));
    }

    /** A new survey opens in the editor; a free member past the slots gets the limit dialog, whose Purchase opens the shop. */
    @Test
    public void newSurveyOpensTheEditorUntilTheSlotLimit() {
        MyTabsActivity tabs = start("5554701");
        // Ten surveys are made by the menu; each is created on the server when the editor opens,
        // with no title or sync needed.
        for (int i = 0; i < 10; i++) {
            menu(tabs, R.id.add_survey);
            assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment && top(tabs).getView() != null));
            String sid = sid(top(tabs));
            assertEquals(mphone(), server.survey(sid).owner);
            tabs.onBackPressed();
            assertTrue(idleUntil(() -> top(tabs) instanceof SurveyListFragment));
        }
        assertEquals(10, surveysOf(mphone()).size());

        menu(tabs, R.id.add_survey);
        assertTrue(idleUntil(() -> dialog() != null));
        // The message is the limit text formatted with 10, and no eleventh survey has reached the
        // server.
        assertTrue(dialogText(dialog()).contains(String.format(string(R.string.message_reach_limit_surveyslot_in_free_member), 10)));
        assertEquals(10, surveysOf(mphone()).size());
        // The neutral button is this dialog's Purchase.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(idleUntil(() -> top(tabs) instanceof BuyIabFragment));
    }

    /** The template groups, their surveys on expanding, Preview and Use; Use makes a survey of the template's files. */
    @Test
    public void newSurveyFromATemplate() {
        MyTabsActivity tabs = start("5554801");
        menu(tabs, R.id.add_survey_from_template);
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyFolderFragment && top(tabs).getView() != null));
        ExpandableListView groups = top(tabs).getView().findViewById(R.id.expandable_list_view);
        // Waits until both of the server's template groups are loaded.
        assertTrue(idleUntil(() -> !busy() && groups.getExpandableListAdapter().getGroupCount() == 2));
        assertEquals("Feedback", texts(groups, 0).get(0));
        assertEquals("Events", texts(groups, 1).get(0));

        expand(groups, 0);
        expand(groups, 1);
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(Arrays.asList("Event sign-up", string(R.string.template)), childTexts(groups, 1, 0));

        // A survey of the first group, while the second is the one expanded last.
        int restaurant = childTexts(groups, 0, 0).get(0).equals("Restaurant feedback") ? 0 : 1;
        groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, restaurant)), restaurant);
        AlertDialog choice = dialog();
        assertEquals(string(R.string.preview), choice.getListView().getAdapter().getItem(0));
        assertEquals(string(R.string.use), choice.getListView().getAdapter().getItem(1));
        // Item 1 of the choice dialog is Use.
        choice.getListView().performItemClick(null, 1, 1);
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyListFragment));
        settle();
        assertRows(tabs, "Restaurant feedback | " + string(R.string.draft));

        AskingServer.Survey made = surveysOf(mphone()).get(0);
        AskingServer.Survey template = null;
        for (AskingServer.Survey t : server.surveys.values()) if (t.template && "Restaurant feedback".equals(t.title)) template = t;
        // Same file names, identical logo bytes and equal main.json content.
        assertEquals(template.files.keySet(), made.files.keySet());
        assertTrue(Arrays.equals(template.files.get("logo.png"), made.files.get("logo.png")));
        assertEquals(json(template.files.get("main.json")), json(made.files.get("main.json")));
        assertTrue(new File(AppUtils.getSurveyFolder(tabs, made.id, SurveyType.SurveyMySurvey), "logo.png").exists());
    }

    /** Share by link asks the server once for the link, then reuses it while it is valid; the page shows it, its QR code and expiry. */
    @Test
    public void shareByLink() {
        MyTabsActivity tabs = start("5554901");
        newSurvey(tabs, "Picnic vote");
        server.calls.clear();
        context(tabs, "Picnic vote", R.id.share_by_link);
        assertTrue(idleUntil(() -> top(tabs) instanceof SendFriendFragment && top(tabs).getView() != null));
        String link = ((TextView) top(tabs).getView().findViewById(R.id.textView2)).getText().toString();
        // The link is the assertion message, so a failure prints it.
        assertTrue(link, link.startsWith("asking://share/"));
        assertTrue(((TextView) top(tabs).getView().findViewById(R.id.textView3)).getText().toString().startsWith(string(R.string.link_expire_time)));
        // Opening the share page made exactly one server call.
        assertEquals(Arrays.asList("getsharesurveylink"), server.calls);

        ListView items = list(tabs);
        // Row 1 of the share page's list opens the QR code page.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        assertTrue(idleUntil(() -> top(tabs) instanceof QrCodeFragment && top(tabs).getView() != null));
        assertNotNull(((ImageView) top(tabs).getView().findViewById(R.id.imageView)).getDrawable());
        tabs.onBackPressed();
        // Two backs: one leaves the QR page and one leaves the share page.
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyListFragment));

        context(tabs, "Picnic vote", R.id.share_by_link);
        assertTrue(idleUntil(() -> top(tabs) instanceof SendFriendFragment && top(tabs).getView() != null));
        assertEquals(link, ((TextView) top(tabs).getView().findViewById(R.id.textView2)).getText().toString());
        // Still one call: the second opening reused the stored link.
        assertEquals(Arrays.asList("getsharesurveylink"), server.calls);
    }

    static List<String> texts(View v, List<String> out) {
        // Collects the text of every TextView in depth-first order.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<String> texts(ExpandableListView list, int group) {
        return texts(list.getExpandableListAdapter().getGroupView(group, false, null, list), new ArrayList<>());
    }

    static List<String> childTexts(ExpandableListView list, int group, int child) {
        return texts(list.getExpandableListAdapter().getChildView(group, child, false, null, list), new ArrayList<>());
    }

    /** Taps a group row, which opens it; waits for its surveys to load. */
    static void expand(ExpandableListView list, int group) {
        // Clicking the group's flat position toggles it, so calling this on a group that is
        // already open would close it.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        // A group with no surveys never passes this wait, and the test fails.
        assertTrue(idleUntil(() -> !busy() && list.getExpandableListAdapter().getChildrenCount(group) > 0));
    }

    /** A new survey from the template of this title (menu add_survey_from_template or its in-folder twin); returns its id. */
    static String useTemplate(MyTabsActivity tabs, int menuId, String title) {
        List<String> before = new ArrayList<>();
        // Ids recorded beforehand, so the survey made from the template is the one id missing from
        // this list.
        for (AskingServer.Survey s : server.surveys.values()) before.add(s.id);
        menu(tabs, menuId);
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyFolderFragment && top(tabs).getView() != null));
        ExpandableListView groups = top(tabs).getView().findViewById(R.id.expandable_list_view);
        assertTrue(idleUntil(() -> !busy() && groups.getExpandableListAdapter().getGroupCount() > 0));
        for (int g = 0; g < groups.getExpandableListAdapter().getGroupCount(); g++) {
            expand(groups, g);
            for (int c = 0; c < groups.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (!childTexts(groups, g, c).get(0).equals(title)) continue;
                groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                // Item 1 of the choice dialog is Use.
                dialog().getListView().performItemClick(null, 1, 1);
                assertTrue(idleUntil(() -> top(tabs) instanceof SurveyListFragment));
                settle();
                // Returns the first id absent from the snapshot.
                for (AskingServer.Survey s : server.surveys.values()) if (!before.contains(s.id)) return s.id;
            }
        }
        throw new AssertionError("no template " + title);
    }

    /** Share folders are made and converted by members only, opened (their surveys' icons come by URL), renamed and deleted. */
    @Test
    public void shareFoldersForMembers() {
        MyTabsActivity tabs = start("5554401");
        menu(tabs, R.id.add_share_folder);
        // A free member gets the refusal for creating a share folder.
        assertTrue(idleUntil(() -> dialog() != null && dialogText(dialog()).contains(string(R.string.free_member_cannot_use_the_feature))));
        ok();
        menu(tabs, R.id.add_folder);
        answer("Trips");
        context(tabs, "Trips", R.id.change_into_share_folder);
        // Converting a folder is refused the same way, and the row stays an ordinary folder.
        assertTrue(idleUntil(() -> dialog() != null && dialogText(dialog()).contains(string(R.string.free_member_cannot_use_the_feature))));
        ok();
        assertRows(tabs, "Trips | 0 " + string(R.string.surveys));

        server.setMember(mphone(), 1);
        menu(tabs, R.id.add_share_folder);
        answer("Team");
        context(tabs, "Trips", R.id.change_into_share_folder);
        assertRows(tabs, "Team | " + string(R.string.share_folders), "Trips | " + string(R.string.share_folders));
        long team = folderId(mphone(), "Team");
        // Both share flags are checked on the server, not only the captions.
        assertTrue(server.folder(team).share && server.folder(folderId(mphone(), "Trips")).share);

        // A survey moved in from My Surveys: its files are not in the share folder's copy, so its icon comes by URL.
        String sid = useTemplate(tabs, R.id.add_survey_from_template, "Restaurant feedback");
        context(tabs, "Restaurant feedback", R.id.move);
        tap(tabs, "Team");
        assertTrue(idleUntil(() -> "Team".equals(title(tabs)) && !busy()));
        menu(tabs, R.id.folder_select_move_survey);
        assertRows(tabs, "Team | " + string(R.string.share_folders), "Trips | " + string(R.string.share_folders));
        // The moved survey's parent on the server is Team.
        assertEquals(team, server.survey(sid).parent);

        tap(tabs, "Team");
        assertTrue(idleUntil(() -> "Team".equals(title(tabs))));
        assertRows(tabs, "Restaurant feedback | " + string(R.string.draft));
        // The icon is stored under the share-folder survey type, apart from the My Surveys copy.
        assertTrue(new File(AppUtils.getSurveyFolder(tabs, sid, SurveyType.SurveyShareFolderSurvey), "logo.png").exists());
        menu(tabs, R.id.add_folder);
        answer("Plans");
        assertRows(tabs, "Plans | " + string(R.string.share_folders), "Restaurant feedback | " + string(R.string.draft));
        // A folder added while inside Team gets Team as its parent on the server.
        assertEquals(team, server.folder(folderId(mphone(), "Plans")).parent);
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) == tabs.currentFragment()));

        context(tabs, "Team", R.id.rename_share_folder);
        answer("Team B");
        assertRows(tabs, "Team B | " + string(R.string.share_folders), "Trips | " + string(R.string.share_folders));
        assertEquals("Team B", server.folder(team).name);
        context(tabs, "Trips", R.id.delete_share_folder);
        ok();
        assertRows(tabs, "Team B | " + string(R.string.share_folders));
    }

    /** In the editor shown now: Start survey, for friends; the list then opens the survey's management page. */
    static void issueForFriends(MyTabsActivity tabs) {
        tap(tabs, string(R.string.start_survey));
        assertTrue(idleUntil(() -> dialog() != null));
        // Item 0 of the start dialog is the for-friends choice.
        dialog().getListView().performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyDesignFragment && !busy()));
    }

    /** Issued from the editor, a survey far down the list (a row not drawn) opens by its new status: its management page. */
    @Test
    public void issuingASurveyFarDownTheListOpensItsManagementPage() {
        MyTabsActivity tabs = start("5554951");
        String sid = newSurvey(tabs, "Far poll");
        // Seven more surveys push Far poll down the list.
        for (int i = 1; i < 8; i++) newSurvey(tabs, "Poll " + i);
        tap(tabs, "Far poll");
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment && top(tabs).getView() != null));
        issueForFriends(tabs);
        // The management page belongs to the survey that was issued, not to some other row.
        assertEquals(sid, sid(top(tabs)));
    }

    /** A running survey cannot be deleted; duplicating makes an uploaded copy; deleting removes a survey. */
    @Test
    public void deleteAndDuplicateSurveys() {
        MyTabsActivity tabs = start("5554601");
        String sid = newSurvey(tabs, "Picnic vote");
        tap(tabs, "Picnic vote");
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment && top(tabs).getView() != null));
        issueForFriends(tabs);
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) == tabs.currentFragment()));
        // An issued survey carries the friend_survey caption.
        String running = "Picnic vote | " + string(R.string.friend_survey);
        assertRows(tabs, running);

        context(tabs, running, R.id.delete_survey);
        assertTrue(idleUntil(() -> dialog() != null && dialogText(dialog()).contains(string(R.string.please_stop_survey_before_deleting))));
        ok();
        // The refused delete left the survey running on the server.
        assertEquals(AskingServer.FRIEND, server.survey(sid).status);

        context(tabs, running, R.id.duplicate_without_results);
        assertTrue(idleUntil(() -> dialog() != null && dialogText(dialog()).contains(string(R.string.duplication_done))));
        ok();
        String copy = "Picnic vote | " + string(R.string.draft);
        assertRows(tabs, copy, running);
        assertEquals(2, surveysOf(mphone()).size());
        // The copy is taken as this owner's second server survey.
        AskingServer.Survey made = surveysOf(mphone()).get(1);
        // The copy's status is 0, unlike the original's FRIEND.
        assertEquals(0, made.status);
        assertEquals(json(server.survey(sid).files.get("main.json")), json(made.files.get("main.json")));

        File files = new File(AppUtils.getSurveyFolder(tabs, made.id, SurveyType.SurveyMySurvey));
        assertTrue(new File(files, "main.json").exists());
        context(tabs, copy, R.id.delete_survey);
        ok();
        assertRows(tabs, running);
        assertEquals(null, server.survey(made.id));
        // Deleting also removes the survey's local folder.
        assertFalse(files.exists());
    }

    /**
     * A draft opens the editor (offline only after asking), an issued survey its management page, a survey
     * of a share folder the editor after taking its edit lock, and one made by a newer app only says so.
     */
    @Test
    public void openSurveys() {
        MyTabsActivity tabs = start("5555001");
        String sid = newSurvey(tabs, "Picnic vote");
        tap(tabs, "Picnic vote");
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment && top(tabs).getView() != null));
        assertEquals(sid, sid(top(tabs)));
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) == tabs.currentFragment()));

        ConnectivityManager network = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored once the offline case is done.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        server.calls.clear();
        tap(tabs, "Picnic vote");
        assertTrue(idleUntil(() -> dialog() != null));
        assertTrue(dialogText(dialog()).contains(string(R.string.error_connection_still_want_to_edit)));
        ok();
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment && top(tabs).getView() != null));
        // Editing offline made no server calls.
        assertEquals(new ArrayList<String>(), server.calls);
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) == tabs.currentFragment()));
        shadowOf(network).setActiveNetworkInfo(online);

        tap(tabs, "Picnic vote");
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment && top(tabs).getView() != null));
        issueForFriends(tabs);
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) == tabs.currentFragment()));
        tap(tabs, "Picnic vote");
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyDesignFragment && !busy()));
        assertEquals(sid, sid(top(tabs)));
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) == tabs.currentFragment()));

        // In a share folder: the edit lock first, released when the editor is left.
        server.setMember(mphone(), 1);
        menu(tabs, R.id.add_share_folder);
        answer("Team");
        tap(tabs, "Team");
        assertTrue(idleUntil(() -> "Team".equals(title(tabs)) && !busy()));
        String shared = newSurvey(tabs, R.id.add_survey_in_folder, "Shared plan");
        // No one holds the edit lock before the survey is opened.
        assertEquals(null, server.survey(shared).lockHolder);
        server.calls.clear();
        tap(tabs, "Shared plan");
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment && top(tabs).getView() != null));
        assertEquals(shared, sid(top(tabs)));
        assertTrue(server.calls.contains("getsharefoldersurveylock"));
        assertEquals(mphone(), server.survey(shared).lockHolder);
        tabs.onBackPressed();
        // Leaving the editor releases the lock on the server.
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyListFragment && server.survey(shared).lockHolder == null));
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) == tabs.currentFragment()));

        // A survey whose questions this app does not know yet, as a newer app made it.
        SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).putSurveyValue(sid, "main_json",
                "{\"questionnairetitle\":\"Picnic vote\",\"questionarray\":[{\"questiontype\":7000,\"version\":1}]}", true);
        server.calls.clear();
        tap(tabs, "Picnic vote");
        assertTrue(idleUntil(() -> dialog() != null && dialogText(dialog()).contains(string(R.string.please_upgrade_to_newest_version))));
        // The refusal is decided on the device, with no server call, and no page opens.
        assertEquals(new ArrayList<String>(), server.calls);
        assertTrue(top(tabs) == tabs.currentFragment());
    }

    /** Opening asking://share/<id> imports the shared survey as a new one of this user, its files uploaded. */
    @Test
    public void importFromAShareLink() {
        MyTabsActivity tabs = start("5555101");
        String sid = useTemplate(tabs, R.id.add_survey_from_template, "Restaurant feedback");
        context(tabs, "Restaurant feedback", R.id.share_by_link);
        assertTrue(idleUntil(() -> top(tabs) instanceof SendFriendFragment && top(tabs).getView() != null));
        String link = ((TextView) top(tabs).getView().findViewById(R.id.textView2)).getText().toString();

        // Someone else, on their own phone, opens the link.
        reinstall();
        // A second phone signs in on the reinstalled app; the server still holds the first user's
        // survey.
        start("5555102");
        server.calls.clear();
        BlankFirstActivity first = Robolectric.buildActivity(BlankFirstActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The view intent goes to BlankFirstActivity, and the activity it starts next is built as
        // the tabs screen.
        MyTabsActivity opened = Robolectric.buildActivity(MyTabsActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        // The import is well under way once an upload token is asked for; settle then waits for
        // the rest.
        assertTrue(idleUntil(() -> server.calls.contains("getsurveyuploadtoken")));
        settle();
        assertRows(opened, "Restaurant feedback | " + string(R.string.draft));
        assertTrue(server.calls.containsAll(Arrays.asList("neweditsurvey", "getsharelinkinfo", "getsharesurveyfile", "updatesurveyfilelist")));

        AskingServer.Survey copy = surveysOf(mphone()).get(0);
        // The imported copy has the same files as the shared survey.
        assertEquals(server.survey(sid).files.keySet(), copy.files.keySet());
        assertTrue(Arrays.equals(server.survey(sid).files.get("logo.png"), copy.files.get("logo.png")));
        assertEquals(json(server.survey(sid).files.get("main.json")), json(copy.files.get("main.json")));
    }
}
