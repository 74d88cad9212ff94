/*
 * Drives the app under Robolectric through the results of a survey issued to friends, and checks
 * each stage: the analysis report, the download and its free-member limit, per-question
 * statistics, reply lists and details, cross analysis and export. canteenPoll builds the survey
 * through the editor screens and issues it. reply then posts answers straight into the fake
 * server, reading question and choice ids from the stored survey, so it must come after issue.
 * openAnalysis walks from My Surveys to the report. The view helpers rebuild list rows from their
 * adapters and join their texts with "|" into the strings the assertions match.
 */
package com.mitenix.asking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.google.gson.Gson;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.fragment.BuyIabFragment;
import com.mitenix.asking.fragment.CrossAnalysisFragment;
import com.mitenix.asking.fragment.OneSurveyFragment;
import com.mitenix.asking.fragment.QuestionFragment;
import com.mitenix.asking.fragment.QuestionTypePickerFragment;
import com.mitenix.asking.fragment.RespondentDetailFragment;
import com.mitenix.asking.fragment.ResultListFragment;
import com.mitenix.asking.fragment.ResultStatisticFragment;
import com.mitenix.asking.fragment.SurveyDesignFragment;
import com.mitenix.asking.fragment.SurveyReportFragment;
import com.mitenix.asking.server.AskingServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The results of an issued survey: analysis, download, statistics, respondents, cross analysis, export. */
public class ResultsTest extends AppTest {

    // ------------------------------------------------------------------ the jobs

    @Test
    public void analysisShowsTheSurveysCountsAndWhatTheButtonDoes() {
        // Signs in with a phone number no other test here uses, then builds and issues the
        // five-question poll and opens its report before any reply exists. The counts therefore
        // read zero replies and five questions, and the button offers to show the analysis.
        MyTabsActivity tabs = signIn("5557001", "Rita");
        String sid = canteenPoll(tabs);
        SurveyReportFragment report = openAnalysis(tabs, "Canteen poll");
        String screen = screenText(tabs);
        assertTrue(screen, screen.contains(tabs.getString(R.string.friend_survey)));
        // The expected text holds the label and its count on separate lines of one view, so the
        // label and the number are checked together.
        assertTrue(screen, screen.contains(tabs.getString(R.string.number_of_all_replies) + "\n0"));
        assertTrue(screen, screen.contains(tabs.getString(R.string.number_of_question) + "\n5"));
        assertEquals(tabs.getString(R.string.show_analysis_result), button(report).getText().toString());
        // Two backs leave the report and then the management page, returning to My Surveys, where
        // openAnalysis starts. The report is reopened so that it reads the new reply count.
        tabs.onBackPressed();
        tabs.onBackPressed();
        // After one reply, the report counts it and the same button switches to downloading the
        // results.
        reply(sid, "Rice", "Good", 4, null, "Ann", 2, 1990, "555111");
        report = openAnalysis(tabs, "Canteen poll");
        screen = screenText(tabs);
        assertTrue(screen, screen.contains(tabs.getString(R.string.number_of_all_replies) + "\n1"));
        assertEquals(tabs.getString(R.string.download_survey_result), button(report).getText().toString());
        tabs.onBackPressed();
        tabs.onBackPressed();

        // A survey issued with no questions has nothing to analyse, so its button says so and is
        // disabled.
        newSurvey(tabs, "Empty poll");
        issue(tabs, "Empty poll");
        report = openAnalysis(tabs, "Empty poll");
        assertEquals(tabs.getString(R.string.no_survey_result), button(report).getText().toString());
        assertFalse(button(report).isEnabled());
    }

    @Test
    public void downloadPagesTheRepliesAndStopsAFreeMemberAtTheViewLimit() {
        // Posts 45 replies. i % 3 == 0 picks Rice for i = 0, 3, …, 42, so 15 are Rice and 30 are
        // Noodles overall.
        MyTabsActivity tabs = signIn("5557002", "Sam");
        String sid = canteenPoll(tabs);
        for (int i = 0; i < 45; i++) reply(sid, i % 3 == 0 ? "Rice" : "Noodles", "c" + i, 1 + i % 5, null, "P" + i, 1 + i % 2, 1980 + i, "555" + i);
        SurveyReportFragment report = openAnalysis(tabs, "Canteen poll");
        assertEquals(tabs.getString(R.string.download_survey_result), button(report).getText().toString());
        button(report).performClick();
        // The progress dialog is private, so it is read by reflection. Its maximum is the total
        // reply count, 45.
        android.app.ProgressDialog progress = (android.app.ProgressDialog) field(report, "mProgressDialog");
        assertEquals(45, progress.getMax());
        // The expected limit message formats the free member's name and the server's free view
        // maximum into the resource string.
        String limit = String.format(tabs.getString(R.string.message_reach_download_limit_in_member),
                tabs.getString(R.string.free_member), server.freeFriendViewMax);
        assertTrue(idleUntil(() -> shownDialogWith(limit) != null));
        // Only 10 replies reached the local result database before the limit stopped the download.
        assertEquals(10L, (long) results(sid).getResultCount());
        // The negative button goes on to statistics of what was downloaded. Of replies i = 0..9,
        // Rice falls on 0, 3, 6 and 9, so 4 of 10 is 40.0% and the 6 Noodles are 60.0%.
        shownDialogWith(limit).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(idleUntil(() -> top(tabs) instanceof ResultStatisticFragment));
        assertTrue(pageText((ResultStatisticFragment) top(tabs), 0).contains("Rice|(40.0%) 4|Noodles|(60.0%) 6"));
        tabs.onBackPressed();
        // Lets the back navigation finish before the report's button is used again.
        settle();

        // Turning the account into a member lifts the limit. The server call count is noted so
        // that only the calls of the new download are counted.
        server.setMember(prefs().getString("mphone", null), 1);
        int calls = server.calls.size();
        button(report).performClick();
        assertTrue(idleUntil(() -> top(tabs) instanceof ResultStatisticFragment));
        assertEquals(45L, (long) results(sid).getResultCount());
        // The second download brings all 45 replies into the database through exactly two
        // getfriendsurveyresult2 calls.
        assertEquals(2, java.util.Collections.frequency(RegistrationTest.callsSince(calls), "getfriendsurveyresult2"));
        // With everything loaded, the shares become 15 / 45 = 33.3% and 30 / 45 = 66.7%.
        assertTrue(pageText((ResultStatisticFragment) top(tabs), 0).contains("Rice|(33.3%) 15|Noodles|(66.7%) 30"));
    }

    @Test
    public void statisticsSummariseEachQuestionType() {
        // Three replies. The third meal is not a listed choice, so it counts as "other", and the
        // third reply gives no name.
        MyTabsActivity tabs = signIn("5557003", "Tom");
        String sid = canteenPoll(tabs);
        reply(sid, "Rice", "Good", 3, "2026-12-01T12:00:00.000Z", "Ann", 2, 1990, "555111");
        reply(sid, "Noodles", "Good", 5, "2026-12-01T12:00:00.000Z", "Bob", 1, 2001, "555222");
        reply(sid, "Salad", "Too salty", 4, "2026-11-20T08:30:00.000Z", null, 1, 1995, "555333");
        SurveyReportFragment report = openAnalysis(tabs, "Canteen poll");
        button(report).performClick();
        assertTrue(idleUntil(() -> top(tabs) instanceof ResultStatisticFragment));
        ResultStatisticFragment stats = (ResultStatisticFragment) top(tabs);
        String meal = pageText(stats, 0);
        // Each meal is one of three replies, 33.3%. The pie on the same page holds one slice per
        // row.
        assertTrue(meal, meal.contains("Favourite meal?|Rice|(33.3%) 1|Noodles|(33.3%) 1|" + tabs.getString(R.string.other) + "|(33.3%) 1"));
        assertEquals("1 1 1", pie(stats, 0));
        String comment = pageText(stats, 1);
        // Equal comments are grouped under a respondent count, 2 for "Good". A comment given once
        // is shown with its reply number, #3.
        assertTrue(comment, comment.contains(String.format(tabs.getString(R.string.number_of_respondents), 2) + "|Good|#3|Too salty"));
        String rating = pageText(stats, 2);
        // The ratings 3, 5 and 4 average 12 / 3 = 4.00. The page shows this with the scale's end
        // labels and rows for the ratings given.
        assertTrue(rating, rating.contains("Poor:1  Great:5|" + tabs.getString(R.string.average) + "：4.00|3|(33.3%) 1|4|(33.3%) 1|5|(33.3%) 1"));
        assertEquals("1 1 1", pie(stats, 2));
        Fragment ratingPage = page(stats, 2);
        // Tapping the row for rating 5 lists the replies that gave it, and only the second reply
        // did.
        assertTrue(clickRow(ratingPage, "5|"));
        assertTrue(idleUntil(() -> top(tabs) instanceof ResultListFragment));
        String rated5 = listText(top(tabs));
        assertTrue(rated5, rated5.contains("#2|") && !rated5.contains("#1|") && !rated5.contains("#3|"));
        // Goes back from the reply list to the statistics, and settles before paging on.
        tabs.onBackPressed();
        settle();
        // Dates are grouped like comments. The earlier date, given once, shows reply #3, and the
        // later date, given twice, shows a respondent count of 2. Both use the default locale's
        // medium date and time style.
        String date = pageText(stats, 3);
        java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM);
        assertTrue(date, date.contains("When did you eat?|#3|" + format.format(java.util.Date.from(java.time.Instant.parse("2026-11-20T08:30:00Z")))
                + "|" + String.format(tabs.getString(R.string.number_of_respondents), 2) + "|"
                + format.format(java.util.Date.from(java.time.Instant.parse("2026-12-01T12:00:00Z")))));
        String name = pageText(stats, 4);
        // The name page lists only the two replies that gave a name.
        assertTrue(name, name.contains("#1|Ann|#2|Bob"));
        String gender = pageText(stats, 5);
        // Gender code 1 shows as male and 2 as female. The codes 2, 1, 1 give male 2 (66.7%) and
        // female 1 (33.3%), and the pie's slices follow that order.
        assertTrue(gender, gender.contains(tabs.getString(R.string.male) + "|(66.7%) 2|" + tabs.getString(R.string.female) + "|(33.3%) 1"));
        assertEquals("2 1", pie(stats, 5));
        String age = pageText(stats, 6);
        // Ages come from the birth years and are counted in the ranges the page labels, such as
        // 21~30 and 31~40.
        assertTrue(age, age.contains("21~30|(33.3%) 1|31~40|(66.7%) 2"));
        String phone = pageText(stats, 7);
        // Phones are listed per reply, each under its reply number.
        assertTrue(phone, phone.contains("#1|555111|#2|555222|#3|555333"));
    }

    @Test
    public void respondentsListAllRepliesOrThoseOfAChoiceAndShowOneWithPreviousAndNext() {
        // Three replies, one Rice and two Noodles.
        MyTabsActivity tabs = signIn("5557004", "Uma");
        String sid = canteenPoll(tabs);
        reply(sid, "Rice", "Good", 2, null, "Ann", 2, 1990, "555111");
        reply(sid, "Noodles", "Fine", 4, null, "Bob", 1, 2001, "555222");
        reply(sid, "Noodles", "Meh", 3, null, "Cat", 2, 1995, "555333");
        SurveyReportFragment report = openAnalysis(tabs, "Canteen poll");
        // The report's viewable replies row opens the list of every reply.
        assertTrue(clickRow(report, tabs.getString(R.string.viewable_replies)));
        assertTrue(idleUntil(() -> top(tabs) instanceof ResultListFragment));
        // The list shows an age as the current year minus the birth year, so the expected value is
        // computed the same way.
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        String all = listText(top(tabs));
        assertTrue(all, all.contains("#1|" + tabs.getString(R.string.name) + ":Ann  " + tabs.getString(R.string.gender) + ":"
                + tabs.getString(R.string.female) + "  " + tabs.getString(R.string.age) + ":" + (year - 1990)));
        assertTrue(all, all.contains("#2|") && all.contains("#3|"));

        // clickRow's prefix match lets "#2" pick the second reply's row.
        assertTrue(clickRow(top(tabs), "#2"));
        assertTrue(idleUntil(() -> top(tabs) instanceof RespondentDetailFragment));
        RespondentDetailFragment detail = (RespondentDetailFragment) top(tabs);
        String one = respondent(detail);
        // The detail shows the phone with a leading "+", the personal info, and the device
        // metadata that reply sent.
        assertTrue(one, one.contains(tabs.getString(R.string.mobile_phone_number) + "|+555222"));
        assertTrue(one, one.contains(tabs.getString(R.string.name) + "|Bob|" + tabs.getString(R.string.gender) + "|"
                + tabs.getString(R.string.male) + "|" + tabs.getString(R.string.age) + "|" + (year - 2001)));
        assertTrue(one, one.contains(tabs.getString(R.string.device_manufacturer) + "|Acme|" + tabs.getString(R.string.device_model) + "|A1"));
        // The action bar title names the reply being shown.
        assertEquals("#2", tabs.getSupportActionBar().getTitle());
        // Next steps to #3, the last reply, where the Next button hides.
        detail.getView().findViewById(R.id.button_next).performClick();
        settle();
        assertEquals("#3", tabs.getSupportActionBar().getTitle());
        assertTrue(respondent(detail).contains("+555333"));
        assertEquals(View.INVISIBLE, detail.getView().findViewById(R.id.button_next).getVisibility());
        // Two steps back from #3 reach #1, where the Prev button hides.
        detail.getView().findViewById(R.id.button_prev).performClick();
        detail.getView().findViewById(R.id.button_prev).performClick();
        settle();
        assertEquals("#1", tabs.getSupportActionBar().getTitle());
        assertEquals(View.INVISIBLE, detail.getView().findViewById(R.id.button_prev).getVisibility());
        // Goes back twice, from the detail and from the list, to the report.
        tabs.onBackPressed();
        tabs.onBackPressed();
        settle();

        // On the statistics, tapping a choice lists only the replies that chose it. Noodles was
        // the answer of #2 and #3.
        button(report).performClick();
        assertTrue(idleUntil(() -> top(tabs) instanceof ResultStatisticFragment));
        Fragment meal = page((ResultStatisticFragment) top(tabs), 0);
        assertTrue(clickRow(meal, "Noodles"));
        assertTrue(idleUntil(() -> top(tabs) instanceof ResultListFragment));
        String noodles = listText(top(tabs));
        assertTrue(noodles, noodles.contains("#2|") && noodles.contains("#3|") && !noodles.contains("#1|"));
    }

    /** A reply shown stays through a rotation; once a killed process is restored, the respondents close onto the report. */
    @Test
    public void aRespondentShownSurvivesARotationAndARestoredProcessShowsTheReport() {
        // Posts two replies and opens the first one in the detail screen.
        MyTabsActivity tabs = signIn("5557007", "Xia");
        String sid = canteenPoll(tabs);
        reply(sid, "Rice", "Good", 2, null, "Ann", 2, 1990, "555111");
        reply(sid, "Noodles", "Fine", 4, null, "Bob", 1, 2001, "555222");
        SurveyReportFragment report = openAnalysis(tabs, "Canteen poll");
        assertTrue(clickRow(report, tabs.getString(R.string.viewable_replies)));
        assertTrue(idleUntil(() -> top(tabs) instanceof ResultListFragment));
        assertTrue(clickRow(top(tabs), "#1"));
        assertTrue(idleUntil(() -> top(tabs) instanceof RespondentDetailFragment));

        // recreate builds a new activity instance. The test therefore waits until
        // App.currentActivity changes and carries on with the new one.
        tabs.recreate();
        assertTrue(idleUntil(() -> App.currentActivity != tabs));
        MyTabsActivity rotated = (MyTabsActivity) App.currentActivity;
        // The detail fragment comes back on top, still shows the first reply, and Next still works
        // after the rotation.
        settle();
        RespondentDetailFragment detail = (RespondentDetailFragment) top(rotated);
        assertTrue(respondent(detail).contains("+555111"));
        detail.getView().findViewById(R.id.button_next).performClick();
        settle();
        assertTrue(respondent(detail).contains("+555222"));

        // Saves the rotated activity's state and sets up a new MyTabsActivity from that bundle, as
        // happens for a restored process. The report, not the detail, ends up on top.
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(rotated, saved);
        MyTabsActivity restored = Robolectric.buildActivity(MyTabsActivity.class, rotated.getIntent()).setup(saved).get();
        assertTrue(idleUntil(() -> top(restored) instanceof SurveyReportFragment));
        // The replies can still be reached from the restored report, and the list includes the
        // second reply.
        assertTrue(clickRow(top(restored), restored.getString(R.string.viewable_replies)));
        assertTrue(idleUntil(() -> top(restored) instanceof ResultListFragment));
        assertTrue(listText(top(restored)).contains("#2|"));
    }

    @Test
    public void otherAnswersAndCrossAnalysisCoverTheChosenSubset() {
        // Four replies: one Rice and three unlisted meals, two of which share the Salad text.
        MyTabsActivity tabs = signIn("5557005", "Vic");
        String sid = canteenPoll(tabs);
        reply(sid, "Rice", "Good", 2, null, "Ann", 2, 1990, "555111");
        reply(sid, "Salad", "Fine", 4, null, "Bob", 1, 2001, "555222");
        reply(sid, "Salad", "Meh", 3, null, "Cat", 2, 1995, "555333");
        reply(sid, "Soup", "Ok", 5, null, "Dan", 1, 1980, "555444");
        SurveyReportFragment report = openAnalysis(tabs, "Canteen poll");
        button(report).performClick();
        assertTrue(idleUntil(() -> top(tabs) instanceof ResultStatisticFragment));
        ResultStatisticFragment stats = (ResultStatisticFragment) top(tabs);

        // The "other" row opens a list of the other texts, grouped like comments: Salad under a
        // count of 2, and Soup under its reply number #4.
        assertTrue(clickRow(page(stats, 0), tabs.getString(R.string.other)));
        assertTrue(idleUntil(() -> top(tabs) instanceof CrossAnalysisFragment));
        CrossAnalysisFragment other = (CrossAnalysisFragment) top(tabs);
        assertEquals(String.format(tabs.getString(R.string.number_of_respondents), 2) + "|Salad|#4|Soup", listText(other));
        // Tapping a grouped text lists the replies that wrote it, #2 and #3.
        assertTrue(clickRow(other, "Salad"));
        assertTrue(idleUntil(() -> top(tabs) instanceof ResultListFragment));
        String salad = listText(top(tabs));
        assertTrue(salad, salad.contains("#2|") && salad.contains("#3|") && !salad.contains("#4|"));
        tabs.onBackPressed();
        settle();
        // Tapping a text given once opens that reply's detail, where Next is hidden.
        assertTrue(clickRow(other, "#4"));
        assertTrue(idleUntil(() -> top(tabs) instanceof RespondentDetailFragment));
        RespondentDetailFragment soup = (RespondentDetailFragment) top(tabs);
        assertTrue(respondent(soup).contains("+555444"));
        assertEquals(View.INVISIBLE, soup.getView().findViewById(R.id.button_next).getVisibility());
        tabs.onBackPressed();
        settle();

        // Cross analysis on the "other" subset opens new statistics over replies #2, #3 and #4
        // only. The check against stats keeps the first statistics from matching.
        other.onOptionsItemSelected(new RoboMenuItem(R.id.cross_analysis));
        assertTrue(idleUntil(() -> top(tabs) instanceof ResultStatisticFragment && top(tabs) != stats));
        ResultStatisticFragment cross = (ResultStatisticFragment) top(tabs);
        // In these statistics, gender is on page 1 and meal on page 4. The genders 1, 2, 1 give
        // male 2 and female 1.
        String gender = pageText(cross, 1);
        assertTrue(gender, gender.contains(tabs.getString(R.string.male) + "|(66.7%) 2|" + tabs.getString(R.string.female) + "|(33.3%) 1"));
        String meal = pageText(cross, 4);
        // Every reply in the subset chose "other", so Rice and Noodles read 0.0% and other reads
        // 100.0% of 3.
        assertTrue(meal, meal.contains("Rice|(0.0%) 0|Noodles|(0.0%) 0|" + tabs.getString(R.string.other) + "|(100.0%) 3"));
        // Goes back twice, from the cross statistics and from the "other" list, to the first
        // statistics.
        tabs.onBackPressed();
        tabs.onBackPressed();
        settle();

        // The same menu on a choice's reply list limits the cross analysis to that choice. Rice's
        // single reply is female, so female reads 100.0%.
        assertTrue(clickRow(page(stats, 0), "Rice"));
        assertTrue(idleUntil(() -> top(tabs) instanceof ResultListFragment));
        top(tabs).onOptionsItemSelected(new RoboMenuItem(R.id.cross_analysis));
        assertTrue(idleUntil(() -> top(tabs) instanceof ResultStatisticFragment && top(tabs) != stats));
        String riceGender = pageText((ResultStatisticFragment) top(tabs), 1);
        assertTrue(riceGender, riceGender.contains(tabs.getString(R.string.male) + "|(0.0%) 0|" + tabs.getString(R.string.female) + "|(100.0%) 1"));
    }

    @Test
    @Config(shadows = ShadowPdfDocument.class)
    public void exportOffersPurchaseToAFreeMemberAndWritesCsvTsvAndPdfForAMember() throws Exception {
        // The first reply answers everything and has a comma in its comment. The second picks an
        // unlisted meal, has escaped quotes in its comment and skips the date. Gson reads the
        // backslash escapes in the single-quoted JSON, so the stored comment holds plain double
        // quotes.
        MyTabsActivity tabs = signIn("5557006", "Wes");
        String sid = canteenPoll(tabs);
        reply(sid, "Rice", "Good, really", 4, "2026-12-01T12:00:00.000Z", "Ann", 2, 1990, "555111");
        reply(sid, "Salad", "Say \\\"hi\\\"", 5, null, "Bob", 1, 2001, "555222");
        SurveyReportFragment report = openAnalysis(tabs, "Canteen poll");
        // While the account is free, export is refused with a dialog, and its neutral button opens
        // the in-app purchase page.
        report.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        assertTrue(idleUntil(() -> shownDialogWith(tabs.getString(R.string.message_cannot_export_in_free_member)) != null));
        shownDialogWith(tabs.getString(R.string.message_cannot_export_in_free_member)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(idleUntil(() -> top(tabs) instanceof BuyIabFragment));
        tabs.onBackPressed();
        settle();

        // The account becomes a member with storage permission, and an activity is registered for
        // mailto intents, so the export can go on to mail the file.
        server.setMember(prefs().getString("mphone", null), 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installApp(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), null);
        File csv = export(tabs, report, "CSV", tabs.getString(R.string.email));
        Intent mail = shadowOf(tabs).getNextStartedActivity();
        // The mail goes out as ACTION_SEND with the survey title as subject and the file attached
        // through the app's content provider.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Canteen poll", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mitenix.asking.provider", attached.getAuthority());
        assertEquals(csv.getName(), attached.getLastPathSegment());
        // The CSV starts with a UTF-8 byte order mark and ends each line with CRLF. A field
        // holding a comma or quote is quoted, with inner quotes doubled. The columns are id, then
        // the personal info, then one per question plus an extra column for the meal's other text.
        // A listed choice leaves that column empty; an unlisted one writes the "other" label and
        // puts its text beside it. The skipped date is written as the not-answered string.
        String info = tabs.getString(R.string.name) + "," + tabs.getString(R.string.gender) + "," + tabs.getString(R.string.birthyear)
                + "," + tabs.getString(R.string.phone);
        assertEquals("\uFEFFid," + info + ",Favourite meal?,Favourite meal?_(" + tabs.getString(R.string.other_content) + "),Any comment?,"
                + "\"Rate the lunch (Poor:1, Great:5)\",When did you eat?\r\n"
                + "1,Ann," + tabs.getString(R.string.female) + ",1990,555111,Rice,,\"Good, really\",4,\""
                + java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM)
                        .format(java.util.Date.from(java.time.Instant.parse("2026-12-01T12:00:00Z"))) + "\"\r\n"
                + "2,Bob," + tabs.getString(R.string.male) + ",2001,555222," + tabs.getString(R.string.other) + ",Salad,\"Say \"\"hi\"\"\",5,"
                + tabs.getString(R.string.not_answered) + "\r\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));

        // The MIME map and the registered viewer let the app resolve a viewer for application/pdf,
        // and the file is opened with ACTION_VIEW.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        installApp(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), "application/pdf");
        File pdf = export(tabs, report, "PDF", tabs.getString(R.string.open_in));
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(pdf.getName(), open.getData().getLastPathSegment());
        // ISO-8859-1 maps each byte to one char, so the PDF's binary parts read without decoding
        // errors. Counting "/Type /Page " with its trailing space skips "/Type /Pages", and the
        // export is expected to yield 8 pages.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text, text.startsWith("%PDF"));
        assertEquals(text, 8, text.split("/Type /Page ").length - 1);
    }

    // ------------------------------------------------------------------ a survey made through the editor

    /** Question indexes of the canteen poll. */
    static final int MEAL = 0, COMMENT = 1, RATING = 2, DATE = 3, INFO = 4;

    /**
     * Makes the survey "Canteen poll" in the editor (a single choice with "other", a text, a 1..5 scale, a date, personal
     * info with name, gender, birth year and phone), issues it to friends and returns its id.
     */
    static String canteenPoll(MyTabsActivity tabs) {
        // newSurvey leaves the editor open on the new survey. Each question below is added from
        // there and saved by going back.
        newSurvey(tabs, "Canteen poll");
        addQuestion(tabs, QuestionType.SingleSelect, "Favourite meal?");
        // Two taps add two empty choice rows, which choiceEdit then finds in order. The switch
        // below turns on the "other" choice.
        clickRow(top(tabs), tabs.getString(R.string.add_an_answer_choice));
        clickRow(top(tabs), tabs.getString(R.string.add_an_answer_choice));
        choiceEdit(top(tabs), 0).setText("Rice");
        choiceEdit(top(tabs), 1).setText("Noodles");
        ((CompoundButton) rowView(top(tabs), tabs.getString(R.string.add_other_as_a_choice)).findViewById(R.id.switch_ctrl)).setChecked(true);
        save(tabs);

        addQuestion(tabs, QuestionType.TextInput, "Any comment?");
        save(tabs);

        addQuestion(tabs, QuestionType.Scale, "Rate the lunch");
        // The scale ends get the labels Poor and Great at values 1 and 5, which later appear in
        // the statistics and the CSV header.
        scaleEnd(tabs, R.string.start_label, "Poor", 1);
        scaleEnd(tabs, R.string.end_label, "Great", 5);
        save(tabs);

        addQuestion(tabs, QuestionType.DateTime, "When did you eat?");
        save(tabs);

        // The personal info question takes no description. Its four fields are switched on one by
        // one, each in a row view that rowView builds fresh.
        addQuestion(tabs, QuestionType.PersonalInfo, null);
        for (int field : new int[]{R.string.name_field, R.string.gender_field, R.string.birth_year_field, R.string.phone_field}) {
            ((CompoundButton) rowView(top(tabs), tabs.getString(field)).findViewById(R.id.switch_ctrl)).setChecked(true);
        }
        save(tabs);
        // Returns the id under which the server stored the issued survey.
        return issue(tabs, "Canteen poll");
    }

    /** My Surveys' new survey: the editor opens on it, and its title is set. */
    static void newSurvey(MyTabsActivity tabs, String title) {
        // The add menu item is sent straight to My Surveys' current fragment.
        tabs.currentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.add_survey));
        idleUntil(() -> top(tabs) instanceof OneSurveyFragment);
        assertTrue(clickRow(top(tabs), tabs.getString(R.string.survey_title)));
        // The title row opens a dialog. Its first EditText takes the title, and OK closes it.
        AlertDialog titleDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(titleDialog.getWindow().getDecorView()).setText(title);
        titleDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !titleDialog.isShowing());
    }

    /** The editor's "start survey" for friends, then back from the management page that opens; returns the survey's id. */
    static String issue(MyTabsActivity tabs, String title) {
        // The start survey row opens a chooser, and its first item is picked. The management page
        // then appears with a Status row.
        assertTrue(clickRow(top(tabs), tabs.getString(R.string.start_survey)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyDesignFragment && PublishTest.rows(PublishTest.list(top(tabs))).contains("Status")));
        // Back from the management page empties the container, which leaves My Surveys current.
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> top(tabs) == null));
        // Finds the survey among the server's surveys by owner phone, the FRIEND status bit and
        // the quoted title in main.json. With several matches, the first the map yields wins; with
        // none, the test fails.
        String mphone = prefs().getString("mphone", null);
        for (AskingServer.Survey s : server.surveys.values()) {
            if (mphone.equals(s.owner) && (s.status & AskingServer.FRIEND) != 0
                    && new String(s.files.get("main.json"), StandardCharsets.UTF_8).contains("\"" + title + "\"")) return s.id;
        }
        throw new AssertionError("not issued");
    }

    /** Back from a question's editor saves it into the survey. */
    static void save(MyTabsActivity tabs) {
        // Going back from the question editor returns to the survey editor, which is waited for
        // before the next step.
        tabs.onBackPressed();
        idleUntil(() -> top(tabs) instanceof OneSurveyFragment);
    }

    /** Sets one end of the scale in its dialog: the label and the number picked. */
    static void scaleEnd(MyTabsActivity tabs, int row, String label, int value) {
        // row is the string resource of the end's row in the scale editor.
        assertTrue(clickRow(top(tabs), tabs.getString(row)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(label);
        android.widget.NumberPicker picker = dialog.findViewById(R.id.number_picker);
        // NumberPicker.setValue does not notify the value-change listener. The listener is
        // therefore called by hand with the old and new values, so the dialog takes the number.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !dialog.isShowing());
    }

    static void addQuestion(MyTabsActivity tabs, QuestionType type, String description) {
        // The add row opens the type picker, and the row with the type's display name opens that
        // type's question editor.
        assertTrue(clickRow(top(tabs), tabs.getString(R.string.add_question)));
        idleUntil(() -> top(tabs) instanceof QuestionTypePickerFragment);
        assertTrue(clickRow(top(tabs), QuestionType.stringValueOf(type)));
        idleUntil(() -> top(tabs) instanceof QuestionFragment);
        // The description goes into the first EditText in the editor's list. A null description
        // skips this.
        if (description != null) findEdit(top(tabs).getView().findViewById(R.id.listView)).setText(description);
    }

    /** The survey's questions as the server keeps them in main.json. */
    static List<Map<String, Object>> questions(String sid) {
        // Gson parses the JSON into maps and lists, with numbers as Double. The questions keep the
        // survey's order, so MEAL to INFO index them.
        Map<?, ?> main = new Gson().fromJson(new String(server.survey(sid).files.get("main.json"), StandardCharsets.UTF_8), Map.class);
        return (List<Map<String, Object>>) main.get("questionarray");
    }

    /**
     * A respondent answers the canteen poll on the survey's web page: the meal's text (or anything else as "other"),
     * a comment, a rating, a date, and the personal info; null leaves an answer empty.
     */
    static int reply(String sid, String meal, String comment, Integer rating, String date, String name, Integer gender, Integer birthyear, String phone) {
        List<Map<String, Object>> q = questions(sid);
        List<String> a = new ArrayList<>(), info = new ArrayList<>();
        String choices = "", other = "";
        if (meal != null) {
            // An unmatched meal is sent as choice -1 with its text under 'ohter'. A match replaces
            // that with the choice's cid and drops the other text. For example, "Salad" stays -1,
            // while "Rice" takes the first choice's cid.
            choices = "-1";
            other = ",'ohter':'" + meal + "'";
            for (Map c : (List<Map>) ((Map) q.get(MEAL).get("questionbody")).get("choicearray")) {
                if (meal.equals(c.get("choicetext"))) {
                    // Gson returns cid as a Double, hence the Number cast before writing it as an
                    // integer.
                    choices = String.valueOf(((Number) c.get("cid")).intValue());
                    other = "";
                }
            }
        }
        // Each answer names its question's qid and a type code. A null argument leaves out that
        // answer's value key.
        a.add(String.format("{'qid':'%s','questiontype':0,'choices':[%s]%s}", q.get(MEAL).get("qid"), choices, other));
        a.add(String.format("{'qid':'%s','questiontype':2%s}", q.get(COMMENT).get("qid"), comment == null ? "" : ",'text':'" + comment + "'"));
        a.add(String.format("{'qid':'%s','questiontype':4%s}", q.get(RATING).get("qid"), rating == null ? "" : ",'value':" + rating));
        a.add(String.format("{'qid':'%s','questiontype':5%s}", q.get(DATE).get("qid"), date == null ? "" : ",'date':'" + date + "'"));
        // Only the personal fields that are given go into info. With all of them null, info is an
        // empty object.
        if (name != null) info.add(String.format("'name':'%s'", name));
        if (gender != null) info.add(String.format("'gender':%d", gender));
        if (birthyear != null) info.add(String.format("'birthyear':%d", birthyear));
        if (phone != null) info.add(String.format("'phone':'%s'", phone));
        a.add(String.format("{'qid':'%s','questiontype':1000,'info':{%s}}", q.get(INFO).get("qid"), String.join(",", info)));
        // The single-quoted JSON is accepted by Gson's lenient parsing. person_info_idx points at
        // the personal info question, and the respondent phone is empty when none is given. The
        // device metadata is what the detail screen later shows.
        String json = String.format("{'answeredarray':[%s],'person_info_idx':%d,'respondent_info':{'mphone':'%s'},"
                + "'device_metadata':{'remoteaddr':'10.1.2.3','location':{'latitude':25.03,'longitude':121.56},"
                + "'info':{'brandname':'Acme','model':'A1','platform':'Android','platform_version':'14','systemname':'Android',"
                + "'systemversion':'14','ismobiledevice':1,'type':'phone','browser':'Chrome','browser_version':'120'}}}",
                String.join(",", a), INFO, phone == null ? "" : phone);
        // The server stores the parsed map, and its int result is returned.
        return server.addReply(sid, new Gson().fromJson(json, Map.class));
    }

    // ------------------------------------------------------------------ reaching the analysis

    /** From My Surveys: pull to refresh, open the survey's management page and its analysis row. */
    static SurveyReportFragment openAnalysis(MyTabsActivity tabs, String title) {
        // Starts from My Surveys' current fragment. Server calls are counted from here, so the
        // list and status requests below can be checked.
        Fragment list = tabs.currentFragment();
        SwipeRefreshLayout swipe = list.getView().findViewById(R.id.swipe_refresh);
        // onRefresh is called through the layout's private listener, because setting the
        // refreshing state in code does not fire it. The wait covers the listmysurvey call, a
        // non-empty survey list and the end of refreshing.
        int calls = server.calls.size();
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
        assertTrue(idleUntil(() -> RegistrationTest.callsSince(calls).contains("listmysurvey")
                && !((List) field(list, "surveyItems")).isEmpty() && !swipe.isRefreshing()));
        settle();
        assertTrue(clickRow(list, title));
        // The management page is ready once getfriendsurveystatus has been called, and its
        // analysis row opens the report.
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyDesignFragment
                && RegistrationTest.callsSince(calls).contains("getfriendsurveystatus")));
        settle();
        assertTrue(clickRow(top(tabs), tabs.getString(R.string.analysis)));
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyReportFragment));
        return (SurveyReportFragment) top(tabs);
    }

    /** The survey's result.db as the app keeps it. */
    static com.mitenix.asking.database.SurveyDatabase results(String sid) {
        // Opens the app's own result database for the survey, so counts reflect what was
        // downloaded.
        return new com.mitenix.asking.database.SurveyDatabase(RuntimeEnvironment.getApplication(), sid, SurveyType.SurveyMySurvey);
    }

    /** Page i of the statistics, shown: the text of its rows, joined by "|". */
    static String pageText(ResultStatisticFragment stats, int i) {
        // page switches the pager to page i first. Each row is then built fresh from the adapter,
        // including rows off screen, and its texts are joined.
        ListView list = page(stats, i).getView().findViewById(R.id.listView);
        StringBuilder out = new StringBuilder();
        for (int r = 0; r < list.getAdapter().getCount(); r++) texts(list.getAdapter().getView(r, null, list), out);
        return out.toString();
    }

    /** The slice values of page i's pie chart. */
    static String pie(ResultStatisticFragment stats, int i) {
        // Returns the int values of the first pie chart found in page i's rows, in slice order, or
        // null when no row has one.
        ListView list = page(stats, i).getView().findViewById(R.id.listView);
        for (int r = 0; r < list.getAdapter().getCount(); r++) {
            PieChart chart = list.getAdapter().getView(r, null, list).findViewById(R.id.pie_chart);
            if (chart != null) {
                StringBuilder out = new StringBuilder();
                for (int e = 0; e < chart.getData().getDataSet().getEntryCount(); e++) {
                    out.append(e == 0 ? "" : " ").append((int) chart.getData().getDataSet().getEntryForIndex(e).getValue());
                }
                return out.toString();
            }
        }
        return null;
    }

    static Fragment page(ResultStatisticFragment stats, int i) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", which
        // finds page i once it is created. The one-element array carries the page out of the
        // lambda, and the wait ends when the page's list has rows.
        androidx.viewpager.widget.ViewPager pager = stats.getView().findViewById(R.id.view_pager);
        pager.setCurrentItem(i);
        Fragment[] page = {null};
        assertTrue(idleUntil(() -> (page[0] = stats.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i)) != null
                && page[0].getView() != null && ((ListView) page[0].getView().findViewById(R.id.listView)).getAdapter().getCount() > 0));
        settle();
        return page[0];
    }

    static void texts(View v, StringBuilder out) {
        // Walks the views depth first and takes only non-empty TextViews. It puts "|" between
        // texts but not before the first.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(out.length() == 0 ? "" : "|").append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The rows of the fragment's listView, joined by "|". */
    static String listText(Fragment f) {
        // Same as pageText, without switching pages.
        ListView list = f.getView().findViewById(R.id.listView);
        StringBuilder out = new StringBuilder();
        for (int r = 0; r < list.getAdapter().getCount(); r++) texts(list.getAdapter().getView(r, null, list), out);
        return out.toString();
    }

    /** The reply the detail screen shows (its RespondentInfoFragment's rows). */
    static String respondent(RespondentDetailFragment detail) {
        // Waits until the child fragment in container_respondent exists and has a view, then reads
        // its list.
        Fragment[] info = {null};
        assertTrue(idleUntil(() -> (info[0] = detail.getChildFragmentManager().findFragmentById(R.id.container_respondent)) != null
                && info[0].getView() != null));
        return listText(info[0]);
    }

    /** The shown alert dialog whose window shows this text, or null. */
    static AlertDialog shownDialogWith(String text) {
        // Checks only the latest dialog. It qualifies if it is a showing AlertDialog with the text
        // anywhere in its window.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() && has(d.getWindow().getDecorView(), text) ? (AlertDialog) d : null;
    }

    /** An app on the device that handles this intent. */
    static void installApp(Intent intent, String type) {
        // Adds a resolve entry for the intent to Robolectric's package manager, so an activity
        // resolves it.
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "com.example.viewer.Main";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example.viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The export menu: picks the format, then the destination, and waits for the file to be handed on. */
    static File export(MyTabsActivity tabs, SurveyReportFragment report, String format, String destination) {
        // Picks the format, then the destination, each by its item text, and waits until an
        // activity has been started.
        report.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        assertTrue(idleUntil(() -> shownDialogWith(format) != null));
        pick(shownDialogWith(format), format);
        assertTrue(idleUntil(() -> shownDialogWith(destination) != null));
        pick(shownDialogWith(destination), destination);
        assertTrue(idleUntil(() -> shadowOf(tabs).peekNextStartedActivity() != null));
        // Any format other than CSV or TSV maps to pdf. The expected file is the canteen poll's
        // title plus that extension in the app's external Downloads folder.
        String ext = format.equals("CSV") ? "csv" : format.equals("TSV") ? "tsv" : "pdf";
        return new File(tabs.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "Canteen poll." + ext);
    }

    static void pick(AlertDialog dialog, String item) {
        // Items match by String.valueOf. If no item matches, the test fails with the item's text.
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail(item);
    }

    static android.widget.Button button(SurveyReportFragment report) {
        // button_analyze is the report's main button, whose text and enabled state follow the
        // reply count.
        return report.getView().findViewById(R.id.button_analyze);
    }

    // ------------------------------------------------------------------ views

    /** Lets replies and posted work finish. */
    static void settle() {
        // The counter makes the condition true only on its 31st check, so idleUntil keeps running
        // queued work for that many rounds. The array lets the lambda change the count.
        int[] n = {0};
        idleUntil(() -> ++n[0] > 30);
    }

    static Fragment top(MyTabsActivity tabs) {
        // Returns the fragment in the current tab's container, or null when the container is
        // empty.
        return tabs.currentFragmentManager().findFragmentById(tabs.currentContainerId());
    }

    /** A fresh view of the list row (of the fragment's listView) that shows this text, or null. */
    static View rowView(Fragment f, String text) {
        // Each row is built fresh by the adapter, not taken from the list's on-screen children.
        // Returns null when no row contains the text.
        ListView list = f.getView().findViewById(R.id.listView);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list);
            if (has(v, text)) return v;
        }
        return null;
    }

    /** Taps the list row that shows this text. */
    static boolean clickRow(Fragment f, String text) {
        // A row matches if its joined texts plus "|" start with text, so "5|" matches a row whose
        // first text is 5 but not one starting with 50. A row also matches if any TextView in it
        // contains text. The first match is clicked and always gives true; false means no row
        // matched.
        ListView list = f.getView().findViewById(R.id.listView);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list);
            StringBuilder row = new StringBuilder();
            texts(v, row);
            if (row.append("|").toString().startsWith(text) || has(v, text)) return list.performItemClick(v, i, a.getItemId(i)) || true;
        }
        return false;
    }

    /** The text field of the n-th answer choice row in the choice editor. */
    static EditText choiceEdit(Fragment f, int n) {
        // Counts only the rows that have android.R.id.edit and returns the edit field of the n-th
        // such row, from zero. Returns null if there are fewer.
        ListView list = f.getView().findViewById(R.id.listView);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list);
            if (v.findViewById(android.R.id.edit) != null && n-- == 0) return v.findViewById(android.R.id.edit);
        }
        return null;
    }

    static boolean has(View v, String text) {
        // Substring match on any TextView, searched recursively through the view tree.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    static EditText findEdit(View v) {
        // Returns the first EditText found depth first, or null if there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField sees only the fields declared by the object's own class, not
            // inherited ones. Reflection failures are rethrown as IllegalStateException.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
