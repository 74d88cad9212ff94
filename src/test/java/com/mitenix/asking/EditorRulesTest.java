/*
 * Instrumented tests drive the survey editor through the tab activity as a signed-in user, using
 * EditorTest's helpers to add questions, type into rows and answer dialogs. After each edit they
 * read back what the editor saved: the local main_json for each question, or the uploaded
 * main.json and the server's file set. Every test creates its own survey, then goes back or leaves
 * so the editor writes its changes before the checks run. The static helpers here (spin, question,
 * reopen, allText, sort) are shared steps, and each one expects a particular screen to be showing
 * when it is called.
 */
package com.mitenix.asking;

import static com.mitenix.asking.EditorTest.addQuestion;
import static com.mitenix.asking.EditorTest.answer;
import static com.mitenix.asking.EditorTest.back;
import static com.mitenix.asking.EditorTest.button;
import static com.mitenix.asking.EditorTest.choice;
import static com.mitenix.asking.EditorTest.choose;
import static com.mitenix.asking.EditorTest.description;
import static com.mitenix.asking.EditorTest.dialog;
import static com.mitenix.asking.EditorTest.find;
import static com.mitenix.asking.EditorTest.galleryGives;
import static com.mitenix.asking.EditorTest.jpeg;
import static com.mitenix.asking.EditorTest.leave;
import static com.mitenix.asking.EditorTest.list;
import static com.mitenix.asking.EditorTest.mainJson;
import static com.mitenix.asking.EditorTest.newSurvey;
import static com.mitenix.asking.EditorTest.openSurvey;
import static com.mitenix.asking.EditorTest.press;
import static com.mitenix.asking.EditorTest.rowAt;
import static com.mitenix.asking.EditorTest.shown;
import static com.mitenix.asking.EditorTest.sidOf;
import static com.mitenix.asking.EditorTest.str;
import static com.mitenix.asking.EditorTest.tap;
import static com.mitenix.asking.EditorTest.text;
import static com.mitenix.asking.EditorTest.toggle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.fragment.OneSurveyFragment;
import com.mitenix.asking.fragment.QuestionFragment;
import com.mitenix.asking.fragment.SortItemsFragment;

import org.junit.Before;
import org.junit.Test;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EditorRulesTest extends AppTest {

    /** A finger works the screen: the windows are in touch mode, as on a phone. */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** Drags the shown dialog's number wheel by whole rows; upwards (positive steps) raises the value. */
    static void spin(int steps) {
        // A dialog holding R.id.number_picker must be showing; without one, findViewById returns
        // null and the touch events fail.
        NumberPicker np = dialog().findViewById(R.id.number_picker);
        // One value's row is taken as a third of the wheel's height, and every event is sent at
        // the wheel's centre column.
        float x = np.getWidth() / 2f, y = np.getHeight() / 2f, row = np.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        np.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving the finger up (smaller y) turns the wheel towards higher values, so positive
        // steps move in the negative y direction.
        float dir = steps > 0 ? -1 : 1;
        // A first 20-pixel move gets past the touch slop, so the picker treats the gesture as a
        // drag and not a tap.
        y += dir * 20;
        np.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        // Each step is split into ten moves of a tenth of a row, 100 ms apart. For example,
        // spin(-3) sends 30 moves that go three rows down in total, and the low speed keeps the
        // release from flinging the wheel past the row it reached.
        int moves = Math.abs(steps) * 10;
        for (int i = 1; i <= moves; i++) {
            y += dir * row / 10;
            np.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 + i * 100, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        np.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 + moves * 100, MotionEvent.ACTION_UP, x, y, 0));
        // The condition is always true, so the call is used only for its wait, letting the wheel
        // settle before the caller confirms or reads the value.
        EditorTest.idleUntil(() -> true);
    }

    /** The survey as the editor last saved it locally. */
    static Map question(String sid, int index) {
        // Numbers in the parsed JSON come back as Double, which is why the checks below compare
        // against 1.0, 3.0 and so on.
        Map survey = AppUtils.parseJson(SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).getSurveyValue(sid, "main_json", true));
        // The index counts from 0 in the order the questions were added; an index past the end
        // throws.
        return ((List<Map>) survey.get("questionarray")).get(index);
    }

    /** Opens question n (from 1) in the editor's list, checks what it shows, and leaves it unchanged. */
    static void reopen(MyTabsActivity tabs, int n, String description, String... shows) {
        // The row label is the question prefix, one space, the number and two spaces, then the
        // description. With an empty description, as for question 5, the label ends in those two
        // spaces.
        tap(shown(tabs), str(R.string.q) + " " + n + "  " + description);
        // Waits for the question screen to show rows before reading, since the list fills after
        // the fragment appears.
        assertTrue(idleUntil(() -> shown(tabs) instanceof QuestionFragment && list(shown(tabs)).getChildCount() > 0));
        // allText reads every adapter position, so rows scrolled off the screen are included in
        // the check.
        String screen = allText(list(shown(tabs)));
        for (String s : shows) assertTrue(s + " in " + screen, screen.contains(s));
        // Goes back without changing anything; the caller then checks that the saved question is
        // still equal to what it was.
        back(tabs);
    }

    /** The text of every row of the list, scrolled through. */
    static String allText(ListView lv) {
        StringBuilder out = new StringBuilder();
        // Row texts are joined with no separator, so callers can only test with contains and not
        // for exact matches.
        for (int pos = 0; pos < lv.getCount(); pos++) out.append(text(rowAt(lv, pos)));
        return out.toString();
    }

    @Test
    public void eachQuestionTypeSurvivesSaveAndReload() {
        MyTabsActivity tabs = signIn("5552201", "Sy");
        String sid = sidOf(newSurvey(tabs));

        QuestionFragment q = addQuestion(tabs, str(R.string.text_input));
        button(q, str(R.string.add_a_photo_or_video)).performClick();
        choose(str(R.string.video));
        answer("https://example.com/intro.mp4");
        // a video alone is an edit: leaving asks for the description instead of dropping the question
        tabs.onBackPressed();
        assertTrue(text(dialog().getWindow().getDecorView()).contains(str(R.string.description_is_required)));
        // Dismisses the prompt and stays on the question, so the description can be typed and the
        // video is kept.
        press(AlertDialog.BUTTON_NEGATIVE);
        description(q).setText("Name?");
        // Turning this switch on is saved as requireanswer 1.0.
        toggle(q, str(R.string.answer_to_this_question_is_required));
        back(tabs);

        // A dropdown question is saved with questiontype 3.0 and its two choices in choicearray.
        q = addQuestion(tabs, str(R.string.dropdown));
        description(q).setText("City?");
        for (int i = 0; i < 2; i++) {
            tap(q, str(R.string.add_an_answer_choice));
            choice(q, i).setText(i == 0 ? "Oslo" : "Rome");
        }
        toggle(q, str(R.string.answer_to_this_question_is_required));
        back(tabs);

        q = addQuestion(tabs, str(R.string.scale));
        description(q).setText("Rate it");
        tap(q, str(R.string.start_label));
        // The checks below expect the start value to end at 1 and the end value at 7 after these
        // spins.
        spin(1);
        answer("Bad");
        tap(q, str(R.string.end_label));
        spin(-3);
        answer("Good");
        back(tabs);

        q = addQuestion(tabs, str(R.string.date_time));
        description(q).setText("When?");
        tap(q, str(R.string.minimum_year));
        // Lowering the minimum by 2 and raising the maximum by 3 widens the span by five years.
        // Only the difference, 15, is checked, not the years themselves.
        spin(-2);
        press(AlertDialog.BUTTON_POSITIVE);
        tap(q, str(R.string.maximum_year));
        spin(3);
        press(AlertDialog.BUTTON_POSITIVE);
        back(tabs);

        q = addQuestion(tabs, str(R.string.personal_info));
        // Birth year is switched on and then birth date, yet the saved list holds only birthdate.
        // So the two fields exclude each other and the later choice wins.
        toggle(q, str(R.string.name_field));
        toggle(q, str(R.string.birth_year_field));
        toggle(q, str(R.string.birth_date_field));
        toggle(q, str(R.string.email_field));
        back(tabs);

        // The indices follow the order in which the questions were added above.
        Map text = question(sid, 0), dropdown = question(sid, 1), scale = question(sid, 2), date = question(sid, 3), info = question(sid, 4);
        assertEquals(1.0, text.get("requireanswer"));
        assertEquals("https://example.com/intro.mp4", text.get("questionvideourl"));
        assertEquals(3.0, dropdown.get("questiontype"));
        assertEquals(2, ((List) ((Map) dropdown.get("questionbody")).get("choicearray")).size());
        assertEquals(1.0, dropdown.get("requireanswer"));
        Map scaleBody = (Map) scale.get("questionbody");
        assertEquals(1.0, scaleBody.get("startvalue"));
        assertEquals(7.0, scaleBody.get("endvalue"));
        assertEquals("Bad", scaleBody.get("startlabel"));
        assertEquals("Good", scaleBody.get("endlabel"));
        Map dateBody = (Map) date.get("questionbody");
        assertEquals(15.0, (Double) dateBody.get("maxyear") - (Double) dateBody.get("minyear"), 0);
        // info_array keeps the order in which the fields were switched on.
        assertEquals("[{id=name}, {id=birthdate}, {id=email}]", String.valueOf(((Map) info.get("questionbody")).get("info_array")));

        reopen(tabs, 1, "Name?");
        reopen(tabs, 2, "City?", "Oslo", "Rome");
        // 7 is the scale's end value as the editor shows it on reopening.
        reopen(tabs, 3, "Rate it", "Bad", "Good", "7");
        reopen(tabs, 4, "When?", String.valueOf(((Double) dateBody.get("maxyear")).intValue()));
        reopen(tabs, 5, "");
        // Reopening and leaving each question must leave the saved JSON unchanged; any value
        // rewritten on load would break these equalities.
        assertEquals(text, question(sid, 0));
        assertEquals(dropdown, question(sid, 1));
        assertEquals(scale, question(sid, 2));
        assertEquals(date, question(sid, 3));
        assertEquals(info, question(sid, 4));
    }

    @Test
    public void choiceIdsTheOtherChoiceAndTheReorderFollowTheEdits() {
        MyTabsActivity tabs = signIn("5552202", "Ida");
        String sid = sidOf(newSurvey(tabs));
        QuestionFragment q = addQuestion(tabs, str(R.string.single_choice));
        description(q).setText("Pick");
        for (int i = 0; i < 3; i++) {
            tap(q, str(R.string.add_an_answer_choice));
            // Gives the three choices the texts A, B and C.
            choice(q, i).setText("ABC".substring(i, i + 1));
        }
        toggle(q, str(R.string.add_other_as_a_choice));
        // With Other switched on, the same row's button asks for the Other prompt, which is saved
        // as otheradditionaltext.
        button(q, str(R.string.add_other_as_a_choice)).performClick();
        answer("Which?");
        back(tabs);
        Map saved = question(sid, 0);
        // Choice ids are numbered from 0 in the order the choices were added, and cid_last holds
        // the highest id given so far.
        assertEquals("[{cid=0.0, choicetext=A}, {cid=1.0, choicetext=B}, {cid=2.0, choicetext=C}]",
                String.valueOf(((Map) saved.get("questionbody")).get("choicearray")));
        assertEquals(2.0, saved.get("cid_last"));
        assertEquals("Which?", ((Map) saved.get("questionbody")).get("otheradditionaltext"));

        tap(shown(tabs), "Pick");
        assertTrue(idleUntil(() -> shown(tabs) instanceof QuestionFragment && list(shown(tabs)).getChildCount() > 0));
        q = (QuestionFragment) shown(tabs);
        tap(q, str(R.string.add_an_answer_choice));
        // The new choice D gets cid 3, the next number after cid_last 2.
        choice(q, 3).setText("D");
        // Trace, with each tap moving a row up one place: A B C D, then A B D C, then A D B C,
        // then D A B C, and tapping C gives D A C B. The saved ids then read 3, 0, 2, 1, so each
        // id stays with its text.
        sort(tabs, q, "D", "D", "D", "C");
        toggle(q, str(R.string.add_other_as_a_choice));
        back(tabs);
        saved = question(sid, 0);
        assertEquals("[{cid=3.0, choicetext=D}, {cid=0.0, choicetext=A}, {cid=2.0, choicetext=C}, {cid=1.0, choicetext=B}]",
                String.valueOf(((Map) saved.get("questionbody")).get("choicearray")));
        assertEquals(3.0, saved.get("cid_last"));
        // Switching Other off removes both keys from questionbody instead of saving them as false
        // or empty.
        assertEquals(null, ((Map) saved.get("questionbody")).get("addotherchoice"));
        assertEquals(null, ((Map) saved.get("questionbody")).get("otheradditionaltext"));
    }

    /** Opens the choices' reorder screen, taps these rows in turn (each moves up one place), and goes back. */
    static void sort(MyTabsActivity tabs, QuestionFragment q, String... taps) {
        ListView lv = list(q);
        // Looks for the first row from the top that mentions choices and presses its button1,
        // which opens the reorder screen.
        rowAt(lv, find(lv, 0, v -> text(v).contains(str(R.string.choices)))).findViewById(android.R.id.button1).performClick();
        assertTrue(idleUntil(() -> shown(tabs) instanceof SortItemsFragment));
        for (String t : taps) tap(shown(tabs), t);
        tabs.onBackPressed();
        // Waits until the same question fragment is showing again, so the caller can keep editing
        // q.
        assertTrue(idleUntil(() -> shown(tabs) == q));
    }

    @Test
    public void theUploadSendsTheFilesTheSurveyUses() throws IOException {
        MyTabsActivity tabs = signIn("5552203", "Uma");
        OneSurveyFragment editor = newSurvey(tabs);
        String sid = sidOf(editor);
        tap(editor, str(R.string.survey_title));
        answer("Files");
        tap(editor, str(R.string.survey_logo));
        choose(str(R.string.existing_photo));
        // The gallery returns a 300-pixel cyan JPEG as the survey logo.
        galleryGives(tabs, jpeg(300, Color.CYAN));
        QuestionFragment q = addQuestion(tabs, str(R.string.text_input));
        description(q).setText("Photo one");
        button(q, str(R.string.add_a_photo_or_video)).performClick();
        choose(str(R.string.photo));
        choose(str(R.string.existing_photo));
        galleryGives(tabs, jpeg(400, Color.MAGENTA));
        back(tabs);
        // Leaving uploads the survey, so mainJson and the server's files show what was sent.
        leave(tabs);
        Map main = mainJson(sid);
        String logo = (String) main.get("questionnairelogo"), image = (String) ((List<Map>) main.get("questionarray")).get(0).get("questionimage");
        // load_file_array lists the logo first and then the question image, the order in which
        // they appear in the survey.
        assertEquals(Arrays.asList(logo, image), main.get("load_file_array"));
        // The server holds exactly main.json and the two files the survey names.
        assertEquals(new HashSet<>(Arrays.asList("main.json", logo, image)), server.survey(sid).files.keySet());

        editor = openSurvey(tabs, "Files");
        tap(editor, "Photo one");
        assertTrue(idleUntil(() -> shown(tabs) instanceof QuestionFragment && list(shown(tabs)).getChildCount() > 0));
        q = (QuestionFragment) shown(tabs);
        // Opens the menu of the first row that has an edit button, which is the photo row, and
        // deletes the photo.
        rowAt(list(q), find(list(q), 0, v -> v.findViewById(R.id.button_edit) != null)).findViewById(R.id.button_edit).performClick();
        choose(str(R.string.delete));
        back(tabs);
        tap(editor, str(R.string.survey_logo));
        choose(str(R.string.existing_photo));
        // Replaces the logo with a different (yellow) image, so its file name changes.
        galleryGives(tabs, jpeg(300, Color.YELLOW));
        leave(tabs);
        main = mainJson(sid);
        String logo2 = (String) main.get("questionnairelogo");
        assertEquals(Arrays.asList(logo2), main.get("load_file_array"));
        // Set equality also shows that the old logo and the deleted photo were removed from the
        // server, not merely left out of the list.
        assertEquals(new HashSet<>(Arrays.asList("main.json", logo2)), server.survey(sid).files.keySet());
    }

    @Test
    public void scrolledRowsEditTheChoiceAndFieldTheyShow() {
        MyTabsActivity tabs = signIn("5552204", "Rob");
        String sid = sidOf(newSurvey(tabs));
        QuestionFragment q = addQuestion(tabs, str(R.string.multiple_choice));
        description(q).setText("Fruit");
        // Nine choices push rows past the screen, so the list recycles row views. The saved texts
        // must still match in order, which shows each edit reached the choice its row was showing.
        List<String> fruit = Arrays.asList("Apple", "Banana", "Cherry", "Date", "Elder", "Fig", "Grape", "Kiwi", "Lime");
        for (int i = 0; i < fruit.size(); i++) {
            tap(q, str(R.string.add_an_answer_choice));
            choice(q, i).setText(fruit.get(i));
        }
        back(tabs);
        List<String> saved = new ArrayList<>();
        for (Map c : (List<Map>) ((Map) question(sid, 0).get("questionbody")).get("choicearray")) saved.add((String) c.get("choicetext"));
        assertEquals(fruit, saved);

        q = addQuestion(tabs, str(R.string.personal_info));
        // Fields are switched on out of their on-screen order, and the saved info_array follows
        // the order of the toggles.
        toggle(q, str(R.string.address_field));
        toggle(q, str(R.string.phone_field));
        toggle(q, str(R.string.name_field));
        back(tabs);
        assertEquals("[{id=address}, {id=phone}, {id=name}]", String.valueOf(((Map) question(sid, 1).get("questionbody")).get("info_array")));
    }
}
