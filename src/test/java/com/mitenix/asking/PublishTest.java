package com.mitenix.asking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
     * Signs in, makes a survey from My Surveys (title "Lunch poll" and that many text questions) and issues it from the
     * editor, to friends or, with requests > 0, to the public asking that many replies; then pulls My Surveys to refresh
     * and taps the survey, which opens its management page.
     */
    static SurveyDesignFragment issuedSurvey(String phone, int questions, int requests) {
        MyTabsActivity tabs = signIn(phone, "Pat");
        idleUntil(() -> tabs.currentFragment() != null && tabs.currentFragment().getView() != null);
        tabs.currentFragment().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.add_survey));
        assertTrue(idleUntil(() -> top(tabs) instanceof OneSurveyFragment));
        ListView editor = list(top(tabs));
        tapRow(editor, tabs.getString(R.string.survey_title));
        type(dialog(), "Lunch poll");
        for (int i = 0; i < questions; i++) addQuestion(tabs, R.string.text_input, "Question " + (i + 1));
        tapRow(editor, tabs.getString(R.string.start_survey));
        dialog().getListView().performItemClick(null, requests > 0 ? 1 : 0, 0);
        if (requests > 0) type(dialog(), String.valueOf(requests));
        assertTrue(server.calls + dialogText(), idleUntil(() -> top(tabs) == null));
        return openFromList(tabs, requests > 0 ? R.string.public_survey : R.string.friend_survey);
    }

    /** Pulls My Surveys to refresh, then taps "Lunch poll" once its caption is the given one. */
    static SurveyDesignFragment openFromList(MyTabsActivity tabs, int caption) {
        ListView surveys = list(tabs.currentFragment());
        pull(tabs.currentFragment().getView().findViewById(R.id.swipe_refresh));
        assertTrue(idleUntil(() -> rows(surveys).contains("Lunch poll\n" + tabs.getString(caption))));
        tapRow(surveys, "Lunch poll");
        assertTrue(idleUntil(() -> top(tabs) instanceof SurveyDesignFragment && rows(list(top(tabs))).contains("Status")));
        return (SurveyDesignFragment) top(tabs);
    }

    /** Adds a question of that type with that description through the editor's add row, the type picker and Back. */
    static void addQuestion(MyTabsActivity tabs, int type, String description) {
        Fragment editor = top(tabs);
        tapRow(list(editor), tabs.getString(R.string.add_question));
        idle();
        tapRow(list(top(tabs)), tabs.getString(type));
        idle();
        ListView question = list(top(tabs));
        rows(question);
        EditText text = find(question, EditText.class);
        if (text != null) text.setText(description);
        tabs.onBackPressed();
        idle();
        assertSame(editor, top(tabs));
    }

    // ------------------------------------------------------------ helpers

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment top(MyTabsActivity tabs) {
        return tabs.currentFragmentManager().findFragmentById(tabs.currentContainerId());
    }

    static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.listView);
    }

    static MyTabsActivity tabs(Fragment fragment) {
        return (MyTabsActivity) fragment.getActivity();
    }

    /** The text of every row the list shows, one TextView a line. */
    static String rows(ListView list) {
        shadowOf(list).populateItems();
        return text(list);
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collectText(view, out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), out);
    }

    static <T extends View> T find(View view, Class<T> type) {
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
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).contains(label)) return list.getChildAt(i);
        fail("no row " + label + " in\n" + text(list));
        return null;
    }

    static void tapRow(ListView list, String label) {
        View row = row(list, label);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** Flips the switch of the row as a finger does (the app reacts only to pressed switches). */
    static void flip(ListView list, String label) {
        SwitchCompat control = row(list, label).findViewById(R.id.switch_ctrl);
        control.setPressed(true);
        control.performClick();
    }

    /** Pulls to refresh: runs the layout's refresh listener as the pull gesture does. */
    static void pull(SwipeRefreshLayout layout) {
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Types into the dialog's field and presses its positive button. */
    static void type(AlertDialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static AskingServer.Survey serverSurvey() {
        String phone = prefs().getString("mphone", null);
        for (AskingServer.Survey s : server.surveys.values()) if (phone.equals(s.owner)) return s;
        return null;
    }

    static Long stored(String key) {
        return SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).getSurveyLong(serverSurvey().id, key, true);
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void stopAndIssueAgainFromTheStatusSwitch() {
        SurveyDesignFragment page = issuedSurvey("5556101", 1, 0);
        ListView rows = list(page);
        flip(rows, "Status: Open");
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Closed")));
        assertEquals(AskingServer.FRIEND | AskingServer.STOPPED, serverSurvey().status);

        flip(rows, "Status: Closed");
        assertTrue(idleUntil(() -> rows(rows).contains("Status: Open")));
        assertEquals(AskingServer.FRIEND, serverSurvey().status);
        assertEquals(Long.valueOf(AskingServer.FRIEND), stored("status"));
        assertTrue(rows(rows).contains(page.getString(R.string.friend_survey)));
    }
}
