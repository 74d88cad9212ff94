/*
 * Shows one section of survey results and opens RespondentDetailFragment for a tapped row, with a
 * navigator that steps to the neighbouring rows. newInstance passes every input through fields,
 * with an empty argument bundle, and setRetainInstance keeps those fields across activity
 * recreation; an instance with no database pops itself. onActivityCreated writes the level rows
 * into a temporary table, builds the adapter, and registers a local receiver that redraws the list
 * on "WJ_NOTIFY_RESULT_DB_MODIFIED". onDestroyView unregisters that receiver and onDestroy deletes
 * the temporary rows. An optional cross analysis menu item opens ResultStatisticFragment.
 */
package com.mitenix.asking.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.PersonalInfoType;
import com.mitenix.asking.QuestionType;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.database.SurveyDatabase;
import com.mitenix.asking.database.SurveyDatabase.ResultFilter;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment of {Respondent List}
 */
public class ResultListFragment extends Fragment {

    /**
     * These fields come from newInstance or onActivityCreated, never from the argument bundle, so
     * an instance the system rebuilt through the empty constructor has them null. The null check
     * on database in onActivityCreated depends on this.
     */
    private HashMap argMap;
    private SectionedAdapter adapter;

    private SurveyDatabase database;
    private String crossAnalysisTitle;
    private PersonalInfoType surveyInfo;


    /**
     * Id of the personal info question, or null when no question matches. It selects the row
     * layout and whether a detail line is drawn.
     */
    private String levelKey;
    private String detailField;
    private LinkedTreeMap surveyData;
    private BroadcastReceiver resultReceiver;
    /**
     * List position of the respondent open in the detail page. It is set on click and moved only
     * by the navigator.
     */
    private Long currentIndex;
    private Long questionId;
    private ResultFilter resultFilter;

    private ArrayList<Long> levelIds;

    private ListView listView;
    private String screenTitle;

    /**
     * Maps a list position to a result id; a position of -1 yields null.
     */
    private Number resultIdAt(Long index) {

        Number result = null;
        if(-1L != index) {
            // With a non-empty detailField the id is found by offset through levelKey's question
            // data; otherwise it is found by plain index in the temporary locations. Both lookups
            // are scoped by questionId and resultFilter, the same pair the adapter uses to count
            // rows.
            if(null != detailField && detailField.length() > 0) {
                result = database.queryLocationAtOffset(levelKey,
                        detailField,
                        index,
                        questionId,resultFilter);
            } else {
                result = database.queryLocationAtIndex(index,
                        questionId,resultFilter);
            }
        }

        return result;
    }

    /**
     * Finds the personal info question by its questiontype value and builds a temporary table for
     * it when one exists. When questionId is positive, it then stores each level id as a
     * "query_level" row for that question. These are the rows onDestroy removes.
     */
    private void loadQuestionLevels() {
        levelKey = database.
                queryQidByKeyValue("questiontype",
                        QuestionType.getValue(QuestionType.PersonalInfo));
        if(null != levelKey) {
            database.createTempQuestionTable(levelKey);
        }

        if(questionId > 0) {
            // The level writes are grouped into one transaction; with an empty levelIds list
            // nothing is written.
            database.beginTransaction2();

            for(Long level: levelIds){
                database.writeTempLocation("query_level", level, questionId);
            }
            database.markTransactionSuccessful();
            database.endTransaction2();
        }
    }

    /**
     * Only a stored "result_ignored" value of exactly 1 counts; a null or any other value leaves
     * the result shown as normal. The stored value is expected to be a Long.
     */
    private boolean isIgnored(Long result) {
        boolean ignored = false;

        Long value = (Long)database.querySurveyValue("result_ignored", result);
        if(null != value && 1L == value) {
            ignored = true;
        }

        return ignored;
    }

    /**
     * levelIds only take effect when questionId is positive, since loadQuestionLevels skips them
     * otherwise.
     */
    public static ResultListFragment newInstance(HashMap map,
                                                 SurveyDatabase dB,
                                                 String crossTitle,
                                                 PersonalInfoType selection,
                                                 ArrayList<Long> levelIds,
                                                 Long questionId,
                                                 ResultFilter resultFilter,
                                                 String title) {
        Bundle bundle = new Bundle();

        ResultListFragment fragment = new ResultListFragment();
        fragment.argMap = map;
        fragment.database = dB;
        fragment.crossAnalysisTitle = crossTitle;
        fragment.surveyInfo = selection;
        fragment.levelIds = levelIds;
        fragment.questionId = questionId;
        fragment.resultFilter = resultFilter;
        fragment.screenTitle = title;

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the question list from surveyData, prepares it with the cross analysis title and
     * selection, and adds ResultStatisticFragment on top of this list with a back stack entry.
     */
    private void openCrossAnalysis() {
        MyTabsActivity activity = (MyTabsActivity) getActivity();
        FragmentTransaction transaction =
                activity.currentFragmentManager().beginTransaction();

        ArrayList questions = AppUtils.getQuestions(surveyData);
        AppUtils.prepareQuestions(questions, crossAnalysisTitle, surveyInfo);

        ResultStatisticFragment fragment =
                ResultStatisticFragment.
                        newInstance(argMap, database, questions, questionId);

        transaction.add(activity.currentContainerId(),
                fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onActivityCreated. A retained instance gets a new view
        // after each recreation and registers again there.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled, so only cross_analysis is consumed here; every other id goes to the
        // superclass.
        boolean handled = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.cross_analysis:
                openCrossAnalysis();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the database and the other fields set by newInstance.
        // Without it a recreated instance would find database null and pop itself.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        // Uses the title given to newInstance and hides the tab bar while this list is shown.
        activity.getSupportActionBar().setTitle(screenTitle);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        TabLayout tab = (TabLayout) getActivity().findViewById(R.id.tab_layout);
        tab.setVisibility(View.GONE);
    }
    public ResultListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An instance rebuilt by the system has no database, so it removes itself from the back
        // stack instead of running queries.
        if(null == database) {
            getParentFragmentManager().popBackStack();
            return;
        }

        if(null != argMap) {
            if(argMap.containsKey("surveyid")) {
                argMap.get("surveyid");
            }

            // surveyData is needed only for cross analysis; it stays null when the key is absent.
            if(argMap.containsKey("bundle_survey_map") ) {
                surveyData = (LinkedTreeMap) argMap.get("bundle_survey_map");
            }
        }

        // Must run before reloadSections below, which reads the temporary tables that this call
        // prepares.
        loadQuestionLevels();

        adapter = new SectionedAdapter(getContext(), listView) {
            @Override
            public int getSectionCount() {
                return 1;
            }

            @Override
            public int getRowCountInSection(int section) {
                int nRows = 0;
                // The count is queried again each time the adapter asks, so a notifyDataSetChanged
                // picks up rows changed in the database.
                nRows = database.countTempLocations(questionId,resultFilter).intValue();
                return nRows;
            }

            @Override
            public void onItemClicked(View view, int section, final int row, Map item) {
                // The detail page gets the tapped row's id and a navigator. The navigator methods
                // read currentIndex only when they run, so the assignment below sets their
                // starting row.
                MyTabsActivity activity = (MyTabsActivity) getActivity();
                FragmentTransaction fragmentTransaction =
                        activity.currentFragmentManager().beginTransaction();

                RespondentDetailFragment fragment = RespondentDetailFragment.
                        newInstance(database,
                                resultIdAt((long)row).longValue(),
                                new RespondentDetailFragment.PageNavigator() {
                            @Override
                            public Long nextResultId(Long id) {
                                // When id is the tracked row's id, this looks up the next row.
                                // currentIndex moves only when a non-negative id comes back; a
                                // null lookup returns id unchanged. Example: currentIndex 3, id
                                // equal to row 3's id, row 4 present: currentIndex becomes 4 and
                                // row 4's id is returned. When id differs, the tracked row's id is
                                // returned without moving.
                                Long moveTo = id;
                                long currentId = resultIdAt(currentIndex).longValue();
                                if(id == currentId) {
                                    Number result = resultIdAt(currentIndex + 1L);
                                    if(result != null && result.longValue() >= 0) {
                                        currentIndex++;
                                    }
                                    if(result != null) {
                                        moveTo = result.longValue();
                                    }
                                } else {
                                    Number result = resultIdAt(currentIndex);
                                    if(result != null) {
                                        moveTo = result.longValue();
                                    }
                                }
                                return moveTo;
                            }

                            @Override
                            public Long previousResultId(Long id) {
                                // Unlike nextResultId this does not compare id. Example: at
                                // currentIndex 0 it asks for -1, which resultIdAt maps to null, so
                                // the index stays 0 and id is returned unchanged.
                                Long moveTo = id;
                                Number result = resultIdAt(currentIndex - 1L);
                                if(result != null && result.longValue() >= 0) {
                                    currentIndex--;
                                }
                                if(result != null) {
                                    moveTo = result.longValue();
                                }
                                return moveTo;
                            }

                            @Override
                            public boolean hasNextResult(Long id) {
                                // Mirrors nextResultId: when id is the tracked one it checks the
                                // following row, otherwise it checks whether the tracked row
                                // itself exists.
                                boolean couldMove = false;
                                long choice = id;
                                long currentId = resultIdAt(currentIndex).longValue();
                                if(choice == currentId) {
                                    couldMove =
                                    resultIdAt(currentIndex + 1L) != null;
                                } else {
                                    couldMove =
                                            resultIdAt(currentIndex) != null;
                                }
                                return couldMove;
                            }

                            @Override
                            public boolean hasPreviousResult(Long id) {
                                // At currentIndex 0 with a matching id it checks index -1, which
                                // always gives null, so the result is false.
                                boolean couldMove = false;
                                long choice = id;
                                long currentId = resultIdAt(currentIndex).longValue();
                                if(choice == currentId) {
                                    couldMove =
                                            resultIdAt(currentIndex - 1L) != null;
                                } else {
                                    couldMove =
                                            resultIdAt(currentIndex) != null;
                                }
                                return couldMove;
                            }
                        });
                currentIndex = (long)row;


                fragmentTransaction.add(activity.currentContainerId(),
                        fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }

            @Override
            public View getItemView(View view, ViewGroup parent, int section,
                             int row, Map item) {
                // The layout is chosen only when a new view is inflated. levelKey does not change
                // after loadQuestionLevels, so recycled views always have the matching layout.
                if(view == null) {
                    if(levelKey == null) {
                        LayoutInflater inflater = getLayoutInflater(null);
                        view = inflater.inflate(R.layout.list_item_text,
                                parent, false);
                    } else {
                        LayoutInflater inflater = getLayoutInflater(null);
                        view = inflater.inflate(R.layout.list_item_text_detail_style2,
                                parent, false);
                    }
                }

                TextView textView = (TextView)
                        view.findViewById(R.id.text_view_title);

                // Every row below the adapter's count is expected to resolve to a non-null id,
                // because longValue is called on it.
                Number result = resultIdAt((long)row);

                // A stored "sleeper_notpass" value of 1 appends the not-passed label, so the row
                // text becomes "<title> (<label>)".
                boolean sleeperNotPass = false;
                Object value = database.querySurveyValue("sleeper_notpass", result.longValue());
                if(null != value) {
                    sleeperNotPass = 1 == ((Number) value).intValue();
                }

                String title;
                if(!sleeperNotPass) {
                    title = AppUtils.resultTitle(result.longValue());
                    textView.setText(title);
                } else {
                    title = AppUtils.resultTitle(result.longValue());
                    title = String.format("%s (%s)", title,
                            getString(R.string.sleeper_not_passed));
                    textView.setText(title);
                }

                TextView detailView = (TextView)
                        view.findViewById(R.id.text_view_detail);

                // The detail text is set only when levelKey exists, which is when the detail
                // layout was inflated.
                if(levelKey != null) {
                    String detail = database.describePerson(
                            result.longValue(), levelKey, resultFilter);
                    if(detail.length() <= 0) {
                        detail = "";
                    }
                    detailView.setText(detail);
                }

                // Ignored results are drawn light grey; other rows are black with a grey detail
                // line. detailView is null in the plain layout, hence the checks.
                if(isIgnored(result.longValue())) {
                    textView.setTextColor(Color.LTGRAY);
                    if(null != detailView) {
                        detailView.setTextColor(Color.LTGRAY);
                    }
                } else {
                    textView.setTextColor(Color.BLACK);
                    if(null != detailView) {
                        detailView.setTextColor(Color.GRAY);
                    }
                }

                // alternate row backgrounds
                view.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(),
                        (((row)%2) == 1)?R.color.white:R.color.grey_100));

                return view;
            }

        };
        // reloadSections fills the list once the adapter is attached.
        listView.setAdapter(adapter);

        adapter.reloadSections();

        // The receiver only redraws the list; the row count and the ids are queried again during
        // that redraw.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().
                        equals("WJ_NOTIFY_RESULT_DB_MODIFIED")) {
                    adapter.notifyDataSetChanged();
                }
            }
        };

        // A LocalBroadcastManager receiver gets only broadcasts sent through the same manager
        // inside this app's process.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.
                getInstance(getActivity()).
                registerReceiver(resultReceiver,
                        new IntentFilter("WJ_NOTIFY_RESULT_DB_MODIFIED"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // The cross analysis item appears only when newInstance was given a cross analysis title.
        if(null != crossAnalysisTitle) {
            inflater.inflate(R.menu.cross_analysis, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_listview, container, false);
        // Kept so that onActivityCreated can pass it to SectionedAdapter and attach the adapter.
        listView = (ListView) view.findViewById(R.id.listView);

        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes the "query_level" rows that loadQuestionLevels wrote. Because the instance is
        // retained, this runs on final removal and not on rotation.
        if(null != database && 0 != questionId) {
            database.deleteFromTempLocations("query_level", questionId);
        }
    }
}
