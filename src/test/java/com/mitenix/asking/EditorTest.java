/*
 * Drives the survey editor end to end under Robolectric. Each test signs in, moves from My Surveys
 * into the survey editor and question editors by tapping list rows, answering dialogs and feeding
 * gallery or camera results. It then leaves the editor so the survey is uploaded, and checks what
 * the test server holds in main.json and its files. The static helpers keep no state of their own:
 * each one reads whatever fragment the tabs activity shows now and settles the looper with
 * idleUntil after acting, so the next lookup sees the new screen. Rows are always scrolled into
 * view before they are read, because a ListView only has child views for visible rows.
 */
package com.mitenix.asking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.fragment.OneSurveyFragment;
import com.mitenix.asking.fragment.QuestionFragment;
import com.mitenix.asking.fragment.QuestionTypePickerFragment;
import com.mitenix.asking.fragment.SortItemsFragment;
import com.mitenix.asking.fragment.SurveyListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class EditorTest extends AppTest {

    /** A finger works the screen: the windows are in touch mode, as on a phone. */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /**
     * Returns the fragment in the current tab's container, or the tab's own fragment when the
     * container holds none. Wait conditions call it again each time because the shown fragment
     * changes with every navigation.
     */
    static Fragment shown(MyTabsActivity tabs) {
        Fragment f = tabs.currentFragmentManager().findFragmentById(tabs.currentContainerId());
        return f != null ? f : tabs.currentFragment();
    }

    /**
     * Resolves a string resource, so tests find rows by the same text the app puts on screen.
     */
    static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    /**
     * Collects the text and then the hint of every TextView under v, depth first, one per line. A
     * row therefore "contains" a label if either shows it: an empty field hinted "Title" gives
     * "\nTitle\n".
     */
    static String text(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
            if (((TextView) v).getHint() != null) out.append(((TextView) v).getHint()).append('\n');
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(text(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /**
     * Needs the fragment's view to exist already; with no view, getView() is null and this throws.
     */
    static ListView list(Fragment f) { return f.getView().findViewById(R.id.listView); }

    /** Scrolls the list to the position and returns the row shown there. */
    static View rowAt(ListView lv, int pos) {
        // Scrolls by a third of the list's height toward the position until it lies between the
        // first and last visible positions, and gives up after 100 steps. Any focused view loses
        // its focus before each step.
        for (int i = 0; i < 100 && (pos < lv.getFirstVisiblePosition() || pos > lv.getLastVisiblePosition()); i++) {
            if (lv.findFocus() != null) lv.findFocus().clearFocus();
            lv.scrollListBy(pos < lv.getFirstVisiblePosition() ? -lv.getHeight() / 3 : lv.getHeight() / 3);
            // A condition that is already true makes this one settle step, so the list lays out
            // its rows before visibility is checked again.
            idleUntil(() -> true);
        }
        // Children are indexed from the first visible position: with rows 4 to 9 on screen,
        // position 6 is child 2. If the position never came into view, the index can fall out of
        // range and null comes back.
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    /** The position of the nth row (from 0) that passes the test. */
    static int find(ListView lv, int nth, Predicate<View> p) {
        // Scrolls to every position in turn and counts matches down with nth. The && tests the row
        // first, so nth only drops on matching rows. For rows A, B, A with nth 1 and "is A",
        // position 0 takes nth from 1 to 0, and position 2 matches with nth 0 and is returned.
        for (int pos = 0; pos < lv.getCount(); pos++) if (p.test(rowAt(lv, pos)) && nth-- == 0) return pos;
        // Reached when fewer than nth + 1 rows pass the test.
        throw new AssertionError("no such row");
    }

    /** Taps the first row of the fragment's list that shows this text. */
    static void tap(Fragment f, String s) {
        ListView lv = list(f);
        int pos = find(lv, 0, v -> text(v).contains(s));
        // Passes the row view, position and adapter id, the same arguments the list's item-click
        // listener gets from a real tap.
        lv.performItemClick(rowAt(lv, pos), pos, lv.getItemIdAtPosition(pos));
        idleUntil(() -> true);
    }

    /**
     * Depth-first search: v itself if it has the type, otherwise the first match among its
     * descendants in child order, or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T e = find(((ViewGroup) v).getChildAt(i), type);
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Only the most recent dialog counts, and only while it is still showing. A dismissed dialog
     * or one that is not an AlertDialog gives null, which the share-folder test waits past.
     */
    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Types into the shown dialog's field and presses OK. */
    static void answer(String text) {
        // Fills the first EditText found in the dialog's window. This throws if no dialog is
        // showing or it has no field.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idleUntil(() -> true);
    }

    /** Picks the item with this text from the shown list dialog. */
    static void choose(String item) {
        // Compares each adapter item's String.valueOf with the label and clicks the first equal
        // one by position, with a null view and the position as id.
        ListView lv = dialog().getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                lv.performItemClick(null, i, i);
                idleUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** A square JPEG of one colour, as a camera or the gallery gives it. */
    static byte[] jpeg(int size, Color color) throws IOException {
        // Sets every pixel to the one colour, so the encoded image has only the given size and
        // colour.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Answers the started gallery pick with an image the media provider serves. */
    static void galleryGives(MyTabsActivity tabs, byte[] image) {
        // Takes the next intent the activity started for a result, which must be the pick. It
        // serves the bytes under a new content URI and delivers RESULT_OK with that URI as the
        // data. nanoTime keeps two picks in one test on different URIs.
        ShadowActivity.IntentForResult pick = shadowOf(tabs).getNextStartedActivityForResult();
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(tabs.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        shadowOf(tabs).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idleUntil(() -> true);
    }

    /** My Surveys' add_survey: the new survey opens in the editor. */
    static OneSurveyFragment newSurvey(MyTabsActivity tabs) {
        // Waits until My Surveys has its list, then sends add_survey through the fragment's menu
        // handler. The editor counts as open only once its list has rows.
        idleUntil(() -> shown(tabs) instanceof SurveyListFragment && list(shown(tabs)) != null);
        shown(tabs).onOptionsItemSelected(new RoboMenuItem(R.id.add_survey));
        assertTrue(idleUntil(() -> shown(tabs) instanceof OneSurveyFragment && list(shown(tabs)).getChildCount() > 0));
        return (OneSurveyFragment) shown(tabs);
    }

    /** The survey's main.json as the server stores it. */
    static Map<String, Object> mainJson(String sid) {
        // Reads the stored bytes as UTF-8 and lets Gson fill a Map. Gson reads every JSON number
        // into this map as a Double, which is why the tests expect 2.0 and 1.0.
        return new Gson().fromJson(new String(server.survey(sid).files.get("main.json"), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() {}.getType());
    }

    static String sidOf(OneSurveyFragment editor) {
        // The editor's arguments carry a map under "bundle_item", and its "surveyid" is the key
        // the server stores the survey under.
        return (String) ((Map) editor.getArguments().getSerializable("bundle_item")).get("surveyid");
    }

    /** The field of the editor's description row. */
    static EditText description(Fragment q) {
        ListView lv = list(q);
        // The description is the first row holding an R.id.edit_text view.
        return rowAt(lv, find(lv, 0, v -> v.findViewById(R.id.edit_text) != null)).findViewById(R.id.edit_text);
    }

    /** The field of the nth choice row. */
    static EditText choice(Fragment q, int n) {
        ListView lv = list(q);
        // Choice rows are told apart by android.R.id.edit and counted from 0, so n = 1 is the
        // second choice field.
        return rowAt(lv, find(lv, n, v -> v.findViewById(android.R.id.edit) != null)).findViewById(android.R.id.edit);
    }

    /** Flips the switch of the row with this title. */
    static void toggle(Fragment q, String title) {
        ListView lv = list(q);
        // The row needs both the title and a switch, so a row that only mentions the title in its
        // text is passed over.
        rowAt(lv, find(lv, 0, v -> text(v).contains(title) && v.findViewById(R.id.switch_ctrl) != null))
                .findViewById(R.id.switch_ctrl).performClick();
        idleUntil(() -> true);
    }

    /** From the editor's add row through the picker: a new question of this type opens. */
    static QuestionFragment addQuestion(MyTabsActivity tabs, String type) {
        // Opens the type picker from the editor's add row, waits until it has rows, picks the
        // type, and waits for the new question editor to fill its list.
        tap(shown(tabs), str(R.string.add_question));
        assertTrue(idleUntil(() -> shown(tabs) instanceof QuestionTypePickerFragment && list(shown(tabs)).getChildCount() > 0));
        tap(shown(tabs), type);
        assertTrue(idleUntil(() -> shown(tabs) instanceof QuestionFragment && list(shown(tabs)).getChildCount() > 0));
        return (QuestionFragment) shown(tabs);
    }

    /** Taps the survey with this title in My Surveys: its draft opens in the editor. */
    static OneSurveyFragment openSurvey(MyTabsActivity tabs, String title) {
        // Waits for the title to appear in My Surveys first, since tap fails when no row matches.
        assertTrue(idleUntil(() -> shown(tabs) instanceof SurveyListFragment && text(list(shown(tabs))).contains(title)));
        tap(shown(tabs), title);
        assertTrue(idleUntil(() -> shown(tabs) instanceof OneSurveyFragment && list(shown(tabs)).getChildCount() > 0));
        return (OneSurveyFragment) shown(tabs);
    }

    /** Back from a question editor to the survey editor. */
    static OneSurveyFragment back(MyTabsActivity tabs) {
        // The wait succeeds only once the survey editor is on top again.
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> shown(tabs) instanceof OneSurveyFragment));
        return (OneSurveyFragment) shown(tabs);
    }

    /** Leaves the editor: the survey is uploaded and My Surveys shows again. */
    static void leave(MyTabsActivity tabs) {
        // The wait ends when My Surveys is shown again.
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> shown(tabs) instanceof SurveyListFragment));
    }

    @Test
    public void titleAndLogoShowInMySurveys() throws IOException {
        // The title comes from a dialog and the logo from a gallery pick. After leaving, main.json
        // must name the logo file, the server must hold that file, and the survey's row icon must
        // have been decoded from it: Robolectric's bitmap description records its source.
        MyTabsActivity tabs = signIn("5552101", "Tia");
        OneSurveyFragment editor = newSurvey(tabs);
        String sid = sidOf(editor);
        tap(editor, str(R.string.survey_title));
        answer("Picnic menu");
        tap(editor, str(R.string.survey_logo));
        choose(str(R.string.existing_photo));
        galleryGives(tabs, jpeg(600, Color.RED));
        leave(tabs);
        assertTrue(idleUntil(() -> text(list(shown(tabs))).contains("Picnic menu")));

        // questionnairelogo holds a file name, which is also the key of that file among the
        // survey's server files.
        String logo = (String) mainJson(sid).get("questionnairelogo");
        assertEquals("Picnic menu", mainJson(sid).get("questionnairetitle"));
        assertTrue(server.survey(sid).files.containsKey(logo));
        ListView lv = list(shown(tabs));
        View row = rowAt(lv, find(lv, 0, v -> text(v).contains("Picnic menu")));
        Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getBitmap();
        assertTrue(shadowOf(icon).getDescription().contains(logo));
    }

    @Test
    public void addQuestionSavesItAndStartsTheNext() {
        MyTabsActivity tabs = signIn("5552102", "Abe");
        OneSurveyFragment editor = newSurvey(tabs);
        tap(editor, str(R.string.add_question));
        assertTrue(idleUntil(() -> shown(tabs) instanceof QuestionTypePickerFragment));
        String picker = text(list(shown(tabs)));
        for (int type : new int[]{R.string.single_choice, R.string.multiple_choice, R.string.text_input, R.string.dropdown,
                R.string.scale, R.string.date_time, R.string.personal_info}) {
            assertTrue(picker.contains(str(type)));
        }
        tap(shown(tabs), str(R.string.text_input));
        assertTrue(idleUntil(() -> shown(tabs) instanceof QuestionFragment));
        QuestionFragment q = (QuestionFragment) shown(tabs);
        description(q).setText("Your name?");
        // action_add_question in a question editor saves the current question and goes back to the
        // picker.
        q.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_question));
        assertTrue(idleUntil(() -> shown(tabs) instanceof QuestionTypePickerFragment));
        // The survey editor's list already shows the saved question as "Q 1  Your name?", with two
        // spaces, while the picker is on top.
        assertTrue(text(list(editor)).contains(str(R.string.q) + " 1  Your name?"));
        tap(shown(tabs), str(R.string.text_input));
        // Comparing with q makes the wait end only on a new question editor, not on the one just
        // left.
        assertTrue(idleUntil(() -> shown(tabs) instanceof QuestionFragment && shown(tabs) != q));
        description(shown(tabs)).setText("Your town?");
        back(tabs);
        assertTrue(text(list(editor)).contains(str(R.string.q) + " 2  Your town?"));
        String sid = sidOf(editor);
        leave(tabs);
        List<Map> questions = (List<Map>) mainJson(sid).get("questionarray");
        assertEquals(2, questions.size());
        assertEquals("Your name?", questions.get(0).get("questiondescription"));
        // Both text-input questions upload with questiontype 2.
        assertEquals(2.0, questions.get(1).get("questiontype"));
    }

    @Test
    public void choiceEditorSavesWhatItEdits() throws IOException {
        MyTabsActivity tabs = signIn("5552103", "Cy");
        // Camera permission is granted before the take-photo path is chosen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        OneSurveyFragment editor = newSurvey(tabs);
        String sid = sidOf(editor);
        QuestionFragment q = addQuestion(tabs, str(R.string.single_choice));
        description(q).setText("Lunch?");
        // Back with no choices brings up a dialog saying at least one choice is needed; the
        // negative button closes it and the question editor stays open.
        tabs.onBackPressed();
        assertTrue(text(dialog().getWindow().getDecorView()).contains(str(R.string.you_have_to_add_at_least_one_choice)));
        press(AlertDialog.BUTTON_NEGATIVE);
        String[] texts = {"Pizza", "Soup", "Salad"};
        for (int i = 0; i < texts.length; i++) {
            // Each tap on the add row adds a choice, and the newest one is the i-th choice field.
            tap(q, str(R.string.add_an_answer_choice));
            choice(q, i).setText(texts[i]);
        }
        ListView lv = list(q);
        // The Choices row's button opens the sorter. Tapping "Salad" there moves it up one place:
        // Pizza, Soup, Salad becomes Pizza, Salad, Soup, as main.json shows below.
        rowAt(lv, find(lv, 0, v -> text(v).contains(str(R.string.choices)))).findViewById(android.R.id.button1).performClick();
        assertTrue(idleUntil(() -> shown(tabs) instanceof SortItemsFragment));
        tap(shown(tabs), "Salad");
        tabs.onBackPressed();
        assertTrue(idleUntil(() -> shown(tabs) == q));
        // The background colour of the "other" button is read while the option is off, to compare
        // with it once it is on.
        android.widget.Button other = rowAt(lv, find(lv, 0, v -> text(v).contains(str(R.string.add_other_as_a_choice)))).findViewById(R.id.button);
        int off = ((android.graphics.drawable.GradientDrawable) other.getBackground().getCurrent()).getColor().getDefaultColor();
        toggle(q, str(R.string.add_other_as_a_choice));
        // The button is looked up again because toggling rebuilds the list rows.
        other = rowAt(lv, find(lv, 0, v -> text(v).contains(str(R.string.add_other_as_a_choice)))).findViewById(R.id.button);
        assertEquals(str(R.string.edit), other.getText().toString()); // a word, and another colour once enabled
        assertTrue(off != ((android.graphics.drawable.GradientDrawable) other.getBackground().getCurrent()).getColor().getDefaultColor());
        // The Edit button opens a text dialog for the "other" choice's text.
        other.performClick();
        answer("Something else");
        // With single-or-multi and required each flipped once, main.json ends with questiontype 1
        // and no requireanswer key.
        toggle(q, str(R.string.single_or_multi));
        toggle(q, str(R.string.answer_to_this_question_is_required));
        button(q, str(R.string.add_a_photo_or_video)).performClick();
        choose(str(R.string.photo));
        choose(str(R.string.take_photo));
        cameraGives(tabs, jpeg(800, Color.BLUE));
        back(tabs);
        leave(tabs);

        Map question = ((List<Map>) mainJson(sid).get("questionarray")).get(0);
        Map body = (Map) question.get("questionbody");
        List<String> texts2 = new java.util.ArrayList<>();
        for (Map c : (List<Map>) body.get("choicearray")) texts2.add((String) c.get("choicetext"));
        assertEquals(java.util.Arrays.asList("Pizza", "Salad", "Soup"), texts2);
        assertEquals(1.0, body.get("addotherchoice"));
        assertEquals("Something else", body.get("otheradditionaltext"));
        assertEquals(1.0, question.get("questiontype"));
        assertEquals(null, question.get("requireanswer"));
        assertEquals("Lunch?", question.get("questiondescription"));
        assertTrue(server.survey(sid).files.containsKey((String) question.get("questionimage")));
        // The question photo is kept in the local survey folder under the same name it has on the
        // server.
        File photo = new File(AppUtils.getSurveyFolder(tabs, sid, SurveyType.SurveyMySurvey), (String) question.get("questionimage"));
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(photo.getPath(), size);
        assertEquals("568x568", size.outWidth + "x" + size.outHeight); // the 800x800 picture scaled to cover 320x568
        // The stored photo is still a JPEG: its first two bytes are the start-of-image marker FF
        // D8.
        assertEquals(0xffd8, ((Files.readAllBytes(photo.toPath())[0] & 0xff) << 8) | (Files.readAllBytes(photo.toPath())[1] & 0xff));
    }

    @Test
    public void editingAQuestionOfAnOpenedDraft() {
        MyTabsActivity tabs = signIn("5552104", "Di");
        OneSurveyFragment editor = newSurvey(tabs);
        String sid = sidOf(editor);
        tap(editor, str(R.string.survey_title));
        answer("Pets");
        description(addQuestion(tabs, str(R.string.text_input))).setText("Dog or cat?");
        back(tabs);
        description(addQuestion(tabs, str(R.string.text_input))).setText("How many?");
        back(tabs);
        leave(tabs);

        editor = openSurvey(tabs, "Pets");
        tap(editor, "Dog or cat?");
        assertTrue(idleUntil(() -> shown(tabs) instanceof QuestionFragment));
        QuestionFragment q = (QuestionFragment) shown(tabs);
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(tabs);
        // The editor of an existing question puts no items into the options menu.
        q.onCreateOptionsMenu(menu, tabs.getMenuInflater());
        assertEquals(0, menu.size());
        assertEquals("Dog or cat?", description(q).getText().toString());
        description(q).setText("Dog, cat or fish?");
        back(tabs);
        assertTrue(text(list(editor)).contains(str(R.string.q) + " 1  Dog, cat or fish?"));
        // The local database returns the count as a long.
        assertEquals(2L, (long) SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).getSurveyLong(sid, "questioncount", true));
        leave(tabs);
        Map main = mainJson(sid);
        assertEquals(2.0, main.get("questioncount"));
        assertEquals("Dog, cat or fish?", ((List<Map>) main.get("questionarray")).get(0).get("questiondescription"));
        assertEquals("How many?", ((List<Map>) main.get("questionarray")).get(1).get("questiondescription"));
    }

    @Test
    public void inAShareFolderTheEditorHoldsTheLock() {
        MyTabsActivity tabs = signIn("5552105", "Flo");
        String phone = prefs().getString("mphone", null);
        server.setMember(phone, 1);
        idleUntil(() -> shown(tabs) instanceof SurveyListFragment && list(shown(tabs)) != null);
        shown(tabs).onOptionsItemSelected(new RoboMenuItem(R.id.add_share_folder));
        assertTrue(idleUntil(() -> dialog() != null));
        answer("Editors room");
        assertTrue(idleUntil(() -> text(list(shown(tabs))).contains("Editors room")));
        tap(shown(tabs), "Editors room");
        // The opened folder is a second SurveyListFragment; it is told apart from the tab's root
        // list by not being the tab's own fragment.
        assertTrue(idleUntil(() -> shown(tabs) instanceof SurveyListFragment && shown(tabs) != tabs.currentFragment()));
        shown(tabs).onOptionsItemSelected(new RoboMenuItem(R.id.add_survey_in_folder));
        assertTrue(idleUntil(() -> shown(tabs) instanceof OneSurveyFragment && list(shown(tabs)).getChildCount() > 0));
        OneSurveyFragment editor = (OneSurveyFragment) shown(tabs);
        String sid = sidOf(editor);
        assertEquals(phone, server.survey(sid).lockHolder);
        tap(editor, str(R.string.survey_title));
        answer("Team lunch");
        leave(tabs);
        assertTrue(idleUntil(() -> server.survey(sid).lockHolder == null));
        assertEquals("Team lunch", mainJson(sid).get("questionnairetitle"));
        // The first upload-token request comes before the last lock release, so the upload happens
        // while the lock is still held.
        assertTrue(server.calls.indexOf("getsurveyuploadtoken") < server.calls.lastIndexOf("relsharefoldersurveylock"));
    }

    @Test
    public void uploadedFilesComeBackOnAnotherSignIn() throws IOException {
        MyTabsActivity tabs = signIn("5552106", "Gus");
        OneSurveyFragment editor = newSurvey(tabs);
        String sid = sidOf(editor);
        tap(editor, str(R.string.survey_title));
        answer("Trip");
        tap(editor, str(R.string.survey_logo));
        choose(str(R.string.existing_photo));
        galleryGives(tabs, jpeg(500, Color.GREEN));
        QuestionFragment q = addQuestion(tabs, str(R.string.text_input));
        description(q).setText("Where to?");
        button(q, str(R.string.add_a_photo_or_video)).performClick();
        choose(str(R.string.photo));
        choose(str(R.string.existing_photo));
        galleryGives(tabs, jpeg(700, Color.ORANGE));
        back(tabs);
        leave(tabs);
        File dir = new File(AppUtils.getSurveyFolder(tabs, sid, SurveyType.SurveyMySurvey));
        // The map is keyed by file name, so a name listed twice counts once. Three entries means
        // two distinct listed files plus main.json.
        Map<String, byte[]> sent = new java.util.TreeMap<>();
        for (Object name : (List) mainJson(sid).get("load_file_array")) sent.put((String) name, Files.readAllBytes(new File(dir, (String) name).toPath()));
        sent.put("main.json", Files.readAllBytes(new File(dir, "main.json").toPath()));
        assertEquals(3, sent.size());

        anotherDevice(tabs);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Contacts are readable but empty on the new device: the permission is granted and the
        // provider registered under com.android.contacts returns no rows.
        org.robolectric.Robolectric.setupContentProvider(EmptyAddressBook.class, "com.android.contacts");
        MyTabsActivity again = signIn("5552106", "Gus");
        assertTrue(text(list(openSurvey(again, "Trip"))).contains("Where to?"));
        for (Map.Entry<String, byte[]> file : sent.entrySet()) {
            assertArrayEquals(file.getKey(), file.getValue(), Files.readAllBytes(new File(dir, file.getKey()).toPath()));
        }
    }

    /** The new device's address book, with no contacts. */
    public static class EmptyAddressBook extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns a cursor with no rows but with the columns asked for, or a lone _id column
            // when none are given, so callers can still look up column indexes. The write methods
            // change nothing.
            return new android.database.MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Another device of the same user: the app starts again with no files, databases or preferences of its own. */
    void anotherDevice(MyTabsActivity tabs) throws IOException {
        tabs.finish();
        // commit() writes synchronously, so the preferences are empty before the restart reads
        // them.
        prefs().edit().clear().commit();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(tabs.getFilesDir().toPath())) {
            // Paths sort parents before their contents, so reverse order deletes every file before
            // its directory, the files directory itself last; File.delete cannot remove a
            // directory that still has entries.
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        freshProcess();
    }

    /** The button with this text in the fragment's list. */
    static View button(Fragment f, String label) {
        ListView lv = list(f);
        // The row must hold both a Button and the label. The first Button in that row is returned.
        View row = rowAt(lv, find(lv, 0, v -> find(v, android.widget.Button.class) != null && text(v).contains(label)));
        return find(row, android.widget.Button.class);
    }

    /** The camera's picture arrives at the content address the started capture gave it. */
    static void cameraGives(MyTabsActivity tabs, byte[] image) {
        ShadowActivity.IntentForResult capture = shadowOf(tabs).getNextStartedActivityForResult();
        // The started activity must be an image capture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app names the content URI where it expects the picture in EXTRA_OUTPUT. The bytes
        // are served there and an empty result intent is returned.
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(tabs.getContentResolver()).registerInputStream(out, new ByteArrayInputStream(image));
        shadowOf(tabs).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        idleUntil(() -> true);
    }
}
