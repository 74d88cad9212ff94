/*
 * Checks the My Surveys rules at two levels. The database tests call the MySurvey instance of
 * SurveyDatabase2 directly: they write single values with putFolderValue and putSurveyValue, then
 * compare whole result lists or maps built with map(). The sync and lock tests run the app through
 * the MySurveysTest helpers and follow the test server's call log and lock fields.
 */
package com.mitenix.asking;

import static com.mitenix.asking.MySurveysTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.fragment.OneSurveyFragment;
import com.mitenix.asking.fragment.SurveyListFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules My Surveys rests on: the local database's queries, when a sync downloads main.json, and the edit lock's end. */
public class MySurveysRulesTest extends AppTest {

    static SurveyDatabase2 db() { return SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey); }

    /**
     * Pairs the arguments as key and value in turn; null values are kept, as in the folder-tree
     * test. map("a", 1, "b", null) gives {a=1, b=null}. An odd count throws when the last key has
     * no value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Folders by parent: the root holds folders stored with parent 0 and those with none; each counts its own surveys. */
    @Test
    public void foldersByParentCountTheirSurveys() {
        SurveyDatabase2 db = db();
        db.putFolderValue(11L, "name", "Work");
        db.putFolderValue(11L, "parent_id", 0L);
        db.putFolderValue(12L, "name", "Home");
        db.putFolderValue(13L, "name", "Receipts");
        db.putFolderValue(13L, "parent_id", 11L);
        db.putSurveyValue("s1", "parent_id", 11L, true);
        db.putSurveyValue("s1", "status", 0L, true);
        db.putSurveyValue("s2", "parent_id", 11L, true);
        db.putSurveyValue("s3", "parent_id", 13L, true);

        // Home was stored with no parent yet comes back with parent 0. survey_count counts only a
        // folder's own surveys: Work has s1 and s2 and gets 2, while s3 belongs to Receipts.
        // Receipts has no subfolders, so the last query is empty.
        assertEquals(Arrays.asList(map("folder_id", 12L, "name", "Home", "parent_id", 0L, "survey_count", 0),
                map("folder_id", 11L, "name", "Work", "parent_id", 0L, "survey_count", 2)), db.listFolders(0L, null));
        assertEquals(Arrays.asList(map("folder_id", 13L, "name", "Receipts", "parent_id", 11L, "survey_count", 1)), db.listFolders(11L, null));
        assertEquals(Arrays.asList(), db.listFolders(13L, null));
    }

    /** Surveys by parent: the root takes surveys without a parent too, newest first, each with its caption key. */
    @Test
    public void surveysByParentNewestFirst() {
        SurveyDatabase2 db = db();
        db.putSurveyValue("old", "createtime_interval_sort", 1700000000000L, true);
        db.putSurveyValue("old", "parent_id", 0L, true);
        db.putSurveyValue("old", "status", 0L, true);
        db.putSurveyValue("new", "createtime_interval_sort", 1700000500000L, true);
        db.putSurveyValue("new", "questionnairetitle", "Poll", true);
        db.putSurveyValue("new", "status", (long) com.mitenix.asking.server.AskingServer.PUBLIC, true);
        db.putSurveyValue("inner", "createtime_interval_sort", 1700000900000L, true);
        db.putSurveyValue("inner", "parent_id", 5L, true);

        // inner has parent 5 and stays out of the root. new, with no parent, comes before old
        // because its createtime_interval_sort is larger.
        List<Map> root = db.listSurveysByParent(0L, null);
        assertEquals(2, root.size());
        assertEquals("new", root.get(0).get("surveyid"));
        assertEquals("Poll", root.get(0).get("questionnairetitle"));
        // Status PUBLIC maps to the PUBLIC caption key, and status 0 to DRAFT.
        assertEquals(ResultBundleKey.PUBLIC, root.get(0).get(ResultBundleKey.BUNDLE_ID));
        assertEquals("old", root.get(1).get("surveyid"));
        assertEquals(ResultBundleKey.DRAFT, root.get(1).get(ResultBundleKey.BUNDLE_ID));
        assertEquals("inner", db.listSurveysByParent(5L, null).get(0).get("surveyid"));
    }

    /** Survey stats: the stored counts as numbers and the times as text, nothing for what was never stored. */
    @Test
    public void surveyStatsHoldWhatIsStored() {
        SurveyDatabase2 db = db();
        db.putSurveyValue("s", "ans_count", 7L, true);
        db.putSurveyValue("s", "request_count", 20L, true);
        db.putSurveyValue("s", "questioncount", 3L, true);
        db.putSurveyValue("s", "starttime", "2024-05-01T10:00:00.000Z", true);
        // Counts come back as longs and starttime as text, and keys never stored are absent from
        // the map.
        assertEquals(map("ans_count", 7L, "request_count", 20L, "questioncount", 3L, "starttime", "2024-05-01T10:00:00.000Z"),
                db.getSurveyStats("s", true));
    }

    /** The folder tree sent to listmysurveyfolder: every folder with its name, and no parent for those at the root. */
    @Test
    public void folderTreeGivesRootFoldersNoParent() {
        SurveyDatabase2 db = db();
        db.putFolderValue(21L, "name", "Work");
        db.putFolderValue(21L, "parent_id", 0L);
        db.putFolderValue(22L, "name", "Receipts");
        db.putFolderValue(22L, "parent_id", 21L);
        List tree = (List) db.getFolderTree().get("survey_folders");
        assertEquals(2, tree.size());
        // Work is stored with parent 0 but appears in the tree with a null parent.
        assertTrue(tree.contains(map("folder_id", 21L, "name", "Work", "parent_id", null)));
        assertTrue(tree.contains(map("folder_id", 22L, "name", "Receipts", "parent_id", 21L)));
    }

    /**
     * A refresh downloads main.json only when the server's file tag differs, ignoring case, from the stored tag and
     * from the quoted MD5 of the stored main.json.
     */
    @Test
    public void aRefreshDownloadsMainJsonOnlyWhenItsTagChanged() {
        MyTabsActivity tabs = start("5550701");
        String sid = newSurvey(tabs, "Picnic vote");
        String uploaded = db().getSurveyValue(sid, "main_json", true);

        // Right after the upload: the server's tag is the MD5 of what is stored here.
        server.calls.clear();
        pull(tabs);
        assertTrue(server.calls.contains("getmysurveyfiletag"));
        assertFalse(server.calls.contains("getmysurveyfile"));

        // Edited elsewhere meanwhile, but the stored tag is the server's (in other letters): still no download.
        String tag = "\"" + AppUtils.md5Hex(uploaded) + "\"";
        db().putSurveyValue(sid, "main_json", "{\"questionnairetitle\":\"Local\"}", true);
        db().putSurveyValue(sid, "filetag", tag.toUpperCase(), true);
        server.calls.clear();
        pull(tabs);
        assertFalse(server.calls.contains("getmysurveyfile"));
        assertEquals("{\"questionnairetitle\":\"Local\"}", db().getSurveyValue(sid, "main_json", true));

        // A stale tag and different content: the server's main.json comes down, with its tag.
        db().putSurveyValue(sid, "filetag", "\"0123\"", true);
        server.calls.clear();
        pull(tabs);
        assertTrue(server.calls.contains("getmysurveyfile"));
        // Compared as parsed JSON, so only the content has to match, not the formatting.
        assertEquals(AppUtils.parseJson(uploaded), AppUtils.parseJson(db().getSurveyValue(sid, "main_json", true)));
        // After the download the stored tag is replaced by the server's tag.
        assertEquals(tag, db().getSurveyValue(sid, "filetag", true));
    }

    /** The share-folder edit lock is given back by itself five minutes before it expires, not earlier. */
    @Test
    public void theEditLockIsReleasedFiveMinutesBeforeItExpires() {
        MyTabsActivity tabs = start("5550702");
        server.setMember(mphone(), 1);
        menu(tabs, R.id.add_share_folder);
        answer("Team");
        tap(tabs, "Team");
        assertTrue(idleUntil(() -> "Team".equals(title(tabs)) && !busy()));
        String sid = newSurvey(tabs, R.id.add_survey_in_folder, "Shared plan");
        tap(tabs, "Shared plan");
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment && mphone().equals(server.survey(sid).lockHolder)));
        // Milliseconds until the server lets the lock expire.
        long left = server.survey(sid).lockExpire - System.currentTimeMillis();

        // Advances the main looper to 5 minutes 30 seconds before expiry, where the lock must
        // still be held. If left is 30 minutes, this idles 24 minutes 30 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left - 5 * 60000 - 30000));
        idleUntil(() -> true);
        assertEquals(mphone(), server.survey(sid).lockHolder);
        // One more minute brings the clock to 4 minutes 30 seconds before expiry, past the
        // five-minute mark, so the lock is released while the editor stays shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(idleUntil(() -> server.survey(sid).lockHolder == null));
        assertTrue(top(tabs) instanceof OneSurveyFragment);
    }
}
