/*
 * Checks the rules the result screens depend on, first straight against a SurveyDatabase filled
 * the way a download fills it and then end to end through a TSV export. The db helper writes each
 * JSON reply at its own location, 0, 1, 2 and so on, and reply builds such JSON for one choice
 * question plus a personal info block. Every database query here comes after
 * createTempQuestionTable has run for its qid. Ignored replies are marked with writeSurveyLocation
 * before the filtered counts are read. The export tests reuse the UI helpers of ResultsTest, which
 * drive a signed-in activity against the fake server.
 */
package com.mitenix.asking;

import static com.mitenix.asking.database.SurveyDatabase.ResultFilter.ALL;
import static com.mitenix.asking.database.SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT;
import static com.mitenix.asking.database.SurveyDatabase.ResultFilter.SKIPPED_RESULT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;

import com.google.gson.Gson;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.database.SurveyDatabase;
import com.mitenix.asking.fragment.RespondentDetailFragment;
import com.mitenix.asking.fragment.ResultListFragment;
import com.mitenix.asking.fragment.SurveyReportFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;

/** The rules the result screens rest on: the answer writers, the result database's counts and filters. */
public class ResultsRulesTest extends AppTest {

    /** A fresh result.db of a survey, filled the way the download fills it, one reply (JSON, single quotes) a location. */
    static SurveyDatabase db(String... replies) {
        // A random survey id per call, so no two tests share a result database or see each other's
        // replies.
        SurveyDatabase db = new SurveyDatabase(RuntimeEnvironment.getApplication(), UUID.randomUUID().toString(), SurveyType.SurveyMySurvey);
        // All replies are written in one transaction, and markTransactionSuccessful comes before
        // endTransaction2, the order a committing SQLite transaction needs.
        db.beginTransaction2();
        // Single quotes become double quotes so the JSON can be written inline, which also means
        // reply text here can never hold an apostrophe; the loop index is the location, so the
        // first reply sits at 0 and the second at 1.
        for (int i = 0; i < replies.length; i++) db.writeStatistics(replies[i].replace('\'', '"'), (long) i, 1);
        db.markTransactionSuccessful();
        db.endTransaction2();
        // Refreshed only after the transaction ends, so the counts read straight after it see
        // every reply.
        db.refresh();
        return db;
    }

    /**
     * One reply answers every question type and a second sends each question with nothing in it;
     * each answer is then read back under the key it is expected to be stored by: choice,
     * answered, other_text, text, value, date or an info field.
     */
    @Test
    public void answerWritersStoreEachQuestionTypeUnderItsKeys() {
        SurveyDatabase db = db("{'answeredarray':["
                + "{'qid':'one','questiontype':0,'choices':[1]},"
                + "{'qid':'many','questiontype':1,'choices':[0,2,-1],'ohter':'Tea'},"
                + "{'qid':'drop','questiontype':3,'choices':[2,3]},"
                + "{'qid':'text','questiontype':2,'text':'Hi, you'},"
                + "{'qid':'scale','questiontype':4,'value':4},"
                + "{'qid':'date','questiontype':5,'date':'2024-05-01T00:00:00.000Z'},"
                + "{'qid':'info','questiontype':1000,'info':{'name':'Ann','gender':2,'birthyear':1990,'email':'a@b.c','phone':'555'}},"
                + "{'questiontype':2,'text':'no qid'}]}",
                "{'answeredarray':[{'qid':'one','questiontype':0,'choices':[]},{'qid':'text','questiontype':2},"
                + "{'qid':'scale','questiontype':4},{'qid':'date','questiontype':5,'date':''},{'qid':'info','questiontype':1000,'info':{}}]}");
        // Qid 7 is for the answer sent without a qid: counted from zero, it is the eighth entry of
        // the first reply's answeredarray, after the seven that have one.
        for (String qid : new String[]{"one", "many", "drop", "text", "scale", "date", "info", "7"}) db.createTempQuestionTable(qid);

        assertEquals(1L, (long) db.countResults("one", "choice", 1, 0L, ALL));
        // Both replies have an answered row for question one (the second sent an empty choices
        // list), and the expected list holds one count of 1 for each.
        assertEquals(Arrays.asList(1L, 1L), db.countResultsByValue("one", "answered", null, 0L, ALL));
        // The multi-select answer's choices 0, 2 and -1 each make one row, so grouping by choice
        // value gives three counts of one.
        assertEquals(Arrays.asList(1L, 1L, 1L), db.countResultsByValue("many", "choice", null, 0L, ALL));
        // Choice -1 stands for the free-text answer, whose text, sent under the key 'ohter', is
        // read back under other_text.
        assertEquals(1L, (long) db.countResults("many", "choice", -1, 0L, ALL));
        assertEquals("Tea", db.queryAnswerText("other_text", "many", 0L, ALL));
        // For the questiontype 3 answer only the first listed choice is expected to be kept:
        // location 0 is found for choice 2 while choice 3 counts zero.
        assertEquals(Arrays.asList(0L), db.queryLocationsByValue("drop", "choice", 2, 0L, ALL));
        assertEquals(0L, (long) db.countResults("drop", "choice", 3, 0L, ALL));
        assertEquals("Hi, you", db.queryAnswerText("text", "text", 0L, ALL));
        assertEquals(4L, db.queryAnswerValue("value", "scale", 0L, ALL));
        assertEquals("2024-05-01T00:00:00.000Z", db.queryAnswerText("date", "date", 0L, ALL));
        assertEquals("no qid", db.queryAnswerText("text", "7", 0L, ALL));
        // The qid is found by its questiontype, 1000 being the personal info question in these
        // replies.
        assertEquals("info", db.queryQidByKeyValue("questiontype", 1000));
        assertEquals("Ann", db.queryAnswerText("name", "info", 0L, ALL));
        // Numeric info fields such as gender and birthyear come back as values, string ones such
        // as name and phone as text.
        assertEquals(2L, db.queryAnswerValue("gender", "info", 0L, ALL));
        assertEquals(1990L, db.queryAnswerValue("birthyear", "info", 0L, ALL));
        assertEquals("555", db.queryAnswerText("phone", "info", 0L, ALL));

        // The second reply left every question out: answered 0, no value rows, no info rows at all.
        for (String qid : new String[]{"one", "text", "scale", "date"}) {
            assertEquals(qid, 0L, db.queryAnswerValue("answered", qid, 1L, ALL));
        }
        // The scale sent no value, so no value row exists and the query gives null instead of
        // zero.
        assertNull(db.queryAnswerValue("value", "scale", 1L, ALL));
        // The empty info object leaves no answered row for the info question, unlike the other
        // empty answers.
        assertNull(db.queryAnswerValue("answered", "info", 1L, ALL));
        // getResultCount counts replies, two, not answer rows.
        assertEquals(2L, (long) db.getResultCount());
    }

    /**
     * Four replies at locations 0 to 3: meal choices 1, 0, 1 and -1 with the text Tea, genders 2,
     * 1, 1, 2 and birth years 1990, 2001, 1995, 1960.
     */
    @Test
    public void countsAndFiltersFollowValueRangeSkippedRepliesAndLevels() {
        SurveyDatabase db = db(reply(1, null, 2, 1990), reply(0, null, 1, 2001), reply(1, null, 1, 1995), reply(-1, "Tea", 2, 1960));
        db.createTempQuestionTable("meal");
        db.createTempQuestionTable("info");
        // Flags location 2 as ignored; the ALL, NON_SKIPPED_RESULT and SKIPPED_RESULT filters
        // below split on this flag.
        db.writeSurveyLocation("result_ignored", 2L, 1L);
        int female = Gender.getValue(Gender.FEMALE);

        // by value, with the ignored reply in, left out, or alone
        assertEquals(2L, (long) db.countResults("meal", "choice", 1, 0L, ALL));
        assertEquals(1L, (long) db.countResults("meal", "choice", 1, 0L, NON_SKIPPED_RESULT));
        assertEquals(1L, (long) db.countResults("meal", "choice", 1, 0L, SKIPPED_RESULT));
        // With location 2 left out, choices 1, 0 and -1 appear once each.
        assertEquals(Arrays.asList(1L, 1L, 1L), db.countResultsByValue("meal", "choice", null, 0L, NON_SKIPPED_RESULT));
        // The female value is expected to match the replies sent with gender 2, locations 0 and 3.
        assertEquals(Arrays.asList(0L, 3L), db.queryLocationsByValue("info", "gender", female, 0L, ALL));
        // Location 2's name, P1995, is hidden by NON_SKIPPED_RESULT and returned only under
        // SKIPPED_RESULT.
        assertNull(db.queryAnswerText("name", "info", 2L, NON_SKIPPED_RESULT));
        assertEquals("P1995", db.queryAnswerText("name", "info", 2L, SKIPPED_RESULT));

        // by range: birth years 1986..1995 hold replies 0 and 2, the second one ignored
        assertEquals(2L, (long) db.countResultsInRange("info", "birthyear", 1986L, 1995L, 0L, ALL));
        // Location 2 is in range but ignored, so only location 0 remains.
        assertEquals(1L, (long) db.countResultsInRange("info", "birthyear", 1986L, 1995L, 0L, NON_SKIPPED_RESULT));
        assertEquals(Arrays.asList(0L), db.queryLocationsInRange("info", "birthyear", 1986L, 1995L, 0L, NON_SKIPPED_RESULT));

        // unanswered: the kept replies without an "other" text, each once though it has more than one flag
        db.writeSurveyLocation("sleeper_notpass", 0L, 1);
        // Locations 2 and 3 drop out, the first being ignored and the second having the other text
        // Tea.
        assertEquals(Arrays.asList(0L, 1L), db.queryUnansweredLocations("other_text", "meal", 0L));

        // search: plain text matches any answer; a two-digit age matches the birth year it gives
        assertEquals(0L, db.queryLocationAtOffset("info", "P199", 0L, 0L, ALL));
        assertEquals(2L, db.queryLocationAtOffset("info", "P199", 1L, 0L, ALL));
        // The age is worked out from the current year, so the search still lands on birth year
        // 1960, location 3, whatever year the test runs in.
        assertEquals(3L, db.queryLocationAtOffset("info", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1960), 0L, 0L, ALL));

        // the working set: every reply at level 0, a subset (replies 1 to 3) at level 1
        assertEquals(4L, (long) db.countTempLocations(0L, ALL));
        assertEquals(3L, (long) db.countTempLocations(0L, NON_SKIPPED_RESULT));
        assertEquals(1L, (long) db.countTempLocations(0L, SKIPPED_RESULT));
        // Index 2 among the kept locations 0, 1 and 3 is location 3; index 3 runs past the end and
        // gives null.
        assertEquals(3L, db.queryLocationAtIndex(2L, 0L, NON_SKIPPED_RESULT));
        assertNull(db.queryLocationAtIndex(3L, 0L, NON_SKIPPED_RESULT));
        // Puts locations 1 to 3 at query_level 1, a narrower working set, while level 0 keeps all
        // four.
        for (long location = 1; location <= 3; location++) db.writeTempLocation("query_level", location, 1L);
        // Of locations 1 to 3 only location 3 chose -1.
        assertEquals(1L, (long) db.countResults("meal", "choice", -1, 1L, ALL));
        assertEquals(Arrays.asList(3L), db.queryLocationsByValue("info", "gender", female, 1L, ALL));
        // Only birth year 1995, at location 2, is both in range and at level 1; ALL keeps it
        // although it is ignored.
        assertEquals(1L, (long) db.countResultsInRange("info", "birthyear", 1986L, 1995L, 1L, ALL));
        // Location 0 is outside level 1, 2 is ignored and 3 has other text, which leaves 1.
        assertEquals(Arrays.asList(1L), db.queryUnansweredLocations("other_text", "meal", 1L));
        // At level 1 under ALL the set is 1, 2, 3, so index 2 is location 3.
        assertEquals(3L, db.queryLocationAtIndex(2L, 1L, ALL));
        // Clearing level 1 leaves level 0 untouched, still four locations.
        db.deleteFromTempLocations("query_level", 1L);
        assertEquals(0L, (long) db.countTempLocations(1L, ALL));
        assertEquals(4L, (long) db.countTempLocations(0L, ALL));
    }

    /**
     * Four replies go to the server; the third is ticked as ignored on its detail screen and the
     * fourth answers nothing, and the TSV must then carry rows 1, 2 and 4 only.
     */
    @Test
    public void exportedRowsEscapeForTheirFormatMarkEmptyAnswersAndLeaveIgnoredRepliesOut() throws Exception {
        MyTabsActivity tabs = signIn("5557101", "Xia");
        String sid = ResultsTest.canteenPoll(tabs);
        // The doubled backslash puts a literal \t into the JSON, which Gson reads as a tab, so the
        // stored comment holds a real tab character.
        ResultsTest.reply(sid, "Rice", "Tab\\there", 2, null, "Ann", 2, 1990, "555111");
        // Likewise \n and \" reach the stored comment as a newline and a double quote.
        ResultsTest.reply(sid, "Salad", "Line\\nbreak, \\\"q\\\"", 3, null, "Bob", 1, 2001, "555222");
        ResultsTest.reply(sid, "Noodles", "skip me", 4, null, "Cat", 2, 1995, "555333");
        ResultsTest.reply(sid, null, null, null, null, null, null, null, null);
        // Makes the signed-in account a member, which the export menu requires.
        server.setMember(prefs().getString("mphone", null), 1);
        SurveyReportFragment report = ResultsTest.openAnalysis(tabs, "Canteen poll");

        // the third reply is ignored on its detail screen
        assertTrue(ResultsTest.clickRow(report, tabs.getString(R.string.viewable_replies)));
        assertTrue(idleUntil(() -> ResultsTest.top(tabs) instanceof ResultListFragment));
        assertTrue(ResultsTest.clickRow(ResultsTest.top(tabs), "#3"));
        assertTrue(idleUntil(() -> ResultsTest.top(tabs) instanceof RespondentDetailFragment));
        // Waits for the detail screen's reply info to load before the ignore box is clicked.
        ResultsTest.respondent((RespondentDetailFragment) ResultsTest.top(tabs));
        // Clicking the ignore box on the third reply marks it ignored, so the export leaves it
        // out.
        ResultsTest.top(tabs).getView().findViewById(R.id.check_ignore).performClick();
        tabs.onBackPressed();
        tabs.onBackPressed();
        ResultsTest.settle();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The tsv extension gets a MIME type, and a viewer app is installed for it, so the open in
        // choice can start an activity; export waits for exactly that.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("tsv", "text/tab-separated-values");
        ResultsTest.installApp(new Intent(Intent.ACTION_VIEW).setType("text/tab-separated-values"), null);
        File tsv = ResultsTest.export(tabs, report, "TSV", tabs.getString(R.string.open_in));
        String none = tabs.getString(R.string.not_answered);
        // Expected: a byte order mark, CRLF line ends, fields holding a tab, newline or quote
        // wrapped in double quotes with inner quotes doubled, an other answer shown as the other
        // label plus its text in the next column, not_answered for empty answers, and ids keeping
        // their reply numbers, so the ignored third reply leaves a gap between 2 and 4.
        assertEquals("\uFEFFid\t" + tabs.getString(R.string.name) + "\t" + tabs.getString(R.string.gender) + "\t" + tabs.getString(R.string.birthyear)
                + "\t" + tabs.getString(R.string.phone) + "\tFavourite meal?\tFavourite meal?_(" + tabs.getString(R.string.other_content)
                + ")\tAny comment?\tRate the lunch (Poor:1, Great:5)\tWhen did you eat?\r\n"
                + "1\tAnn\t" + tabs.getString(R.string.female) + "\t1990\t555111\tRice\t\t\"Tab\there\"\t2\t" + none + "\r\n"
                + "2\tBob\t" + tabs.getString(R.string.male) + "\t2001\t555222\t" + tabs.getString(R.string.other) + "\tSalad\t\"Line\nbreak, \"\"q\"\"\"\t3\t" + none + "\r\n"
                + "4\t" + none + "\t" + none + "\t" + none + "\t" + none + "\t?\t\t" + none + "\t" + none + "\t" + none + "\r\n",
                new String(Files.readAllBytes(tsv.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Two choice questions with other allowed, and one reply that answers neither; the export must
     * still write the full row for it.
     */
    @Test
    public void exportGoesOnPastChoicesWithOtherThatAReplyLeftOut() throws Exception {
        MyTabsActivity tabs = signIn("5557102", "Yan");
        ResultsTest.newSurvey(tabs, "Canteen poll");
        for (QuestionType type : new QuestionType[]{QuestionType.MultiSelect, QuestionType.SingleSelect}) {
            ResultsTest.addQuestion(tabs, type, "Snacks?");
            ResultsTest.clickRow(ResultsTest.top(tabs), tabs.getString(R.string.add_an_answer_choice));
            ResultsTest.choiceEdit(ResultsTest.top(tabs), 0).setText("Chips");
            ((CompoundButton) ResultsTest.rowView(ResultsTest.top(tabs), tabs.getString(R.string.add_other_as_a_choice)).findViewById(R.id.switch_ctrl)).setChecked(true);
            ResultsTest.save(tabs);
        }
        String sid = ResultsTest.issue(tabs, "Canteen poll");
        // An empty answeredarray leaves every question, including both other columns, without an
        // answer.
        server.addReply(sid, new Gson().fromJson("{'answeredarray':[]}", Map.class));
        server.setMember(prefs().getString("mphone", null), 1);
        SurveyReportFragment report = ResultsTest.openAnalysis(tabs, "Canteen poll");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("tsv", "text/tab-separated-values");
        ResultsTest.installApp(new Intent(Intent.ACTION_VIEW).setType("text/tab-separated-values"), null);
        String[] rows = new String(Files.readAllBytes(ResultsTest.export(tabs, report, "TSV", tabs.getString(R.string.open_in)).toPath()),
                StandardCharsets.UTF_8).split("\r\n", -1);
        assertEquals(3, rows.length); // the header, the reply whole, and nothing after the last line's end
        // The reply row must have as many fields as the header; the -1 limit makes trailing empty
        // fields count.
        assertEquals(rows[0].split("\t").length, rows[1].split("\t", -1).length);
    }

    /** A reply to a survey with a choice question "meal" (a choice id, or -1 with the other text) and personal info. */
    static String reply(int cid, String other, int gender, int birthyear) {
        // The 'ohter' field is added only when other text is given, and the name is P followed by
        // the birth year, so each name differs and P199 finds the 1990s births.
        return String.format("{'answeredarray':[{'qid':'meal','questiontype':0,'choices':[%d]%s},"
                + "{'qid':'info','questiontype':1000,'info':{'name':'P%d','gender':%d,'birthyear':%d}}],'person_info_idx':1}",
                cid, other == null ? "" : ",'ohter':'" + other + "'", birthyear, gender, birthyear);
    }
}
