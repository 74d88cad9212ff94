/*
 * Shows the free-text "other_text" answers to one question as a two-section list. Section 0 has
 * one row per distinct answer, and section 1 has a single row for respondents who left the field
 * unanswered. newInstance puts the inputs into fields. onActivityCreated then runs loadArguments,
 * which writes temp location rows for nested levels, and loadResults, which fills the counts and
 * unanswered ids, before it builds the adapter. Tapping a row pushes a respondent detail or a
 * nested result list one level deeper, and the menu item pushes the statistic screen. onDestroy
 * deletes the temp rows written for this level.
 */
package com.mitenix.asking.fragment;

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

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.PersonalInfoType;
import com.mitenix.asking.QuestionType;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.database.SurveyDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CrossAnalysisFragment extends Fragment {
    private ListView listView;
    /**
     * Holds the survey tree under "bundle_survey_map". It is also passed unchanged to every
     * fragment opened from here.
     */
    private HashMap surveyMap;
    private com.google.gson.internal.LinkedTreeMap survey;
    private SurveyDatabase resultStore;
    private String questionId;
    private SectionedAdapter adapter;
    private ArrayList<Long> parentIds;
    private ArrayList<Long> respondentCounts;
    /**
     * Locations returned by queryUnansweredLocations. They feed the single row of section 1 and
     * the list opened when that row is tapped.
     */
    private ArrayList<Long> otherAnswerIds;
    /**
     * Drill-down depth. When it is above 0, results are scoped to parentIds through temp location
     * rows stored under this level.
     */
    private Long queryLevel;
    private SurveyDatabase.ResultFilter resultFilter;

    private void loadArguments() {
        if (surveyMap.containsKey("bundle_survey_map")) {
            survey = ((com.google.gson.internal.LinkedTreeMap) surveyMap.get("bundle_survey_map"));
        }

        // Level 0 writes nothing. Deeper levels write one temp row per parent id inside a single
        // transaction, and onDestroy deletes these rows using the same level.
        if (queryLevel > 0) {
            resultStore.beginTransaction2();
            for (Long parentId : parentIds) {
                resultStore.writeTempLocation("query_level", parentId, queryLevel);
            }
            resultStore.markTransactionSuccessful();
            resultStore.endTransaction2();
        }
    }

    /**
     * Inputs go into fields rather than the bundle, which stays empty. onCreate's
     * setRetainInstance keeps this same instance, and so these fields, across configuration
     * changes.
     */
    public static CrossAnalysisFragment newInstance(HashMap surveyMap, SurveyDatabase resultStore, String questionId, ArrayList<Long> parentIds, Long queryLevel, SurveyDatabase.ResultFilter resultFilter) {
        // create blank fragment and pass data
        CrossAnalysisFragment fragment = new CrossAnalysisFragment();
        fragment.surveyMap = surveyMap;
        fragment.resultStore = resultStore;
        fragment.questionId = questionId;
        fragment.parentIds = parentIds;
        fragment.queryLevel = queryLevel;
        fragment.resultFilter = resultFilter;

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }
    private void openCrossAnalysis() {
        // call the result statistic
        // gather the personal info type
        ArrayList personalInfoList = AppUtils.getQuestions(survey);
        // The question list built from the survey goes through prepareQuestions with this question
        // id before it is handed to the statistic screen.
        AppUtils.prepareQuestions(personalInfoList, questionId, PersonalInfoType.PersonalInfoTypeUnknown);

        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity)getActivity();
        androidx.fragment.app.FragmentTransaction details = ((MyTabsActivity)getActivity()).currentFragmentManager().beginTransaction();
        Fragment fragment = ResultStatisticFragment.newInstance(surveyMap, resultStore, personalInfoList, queryLevel);

        // The new screen is added on top and recorded on the back stack, so Back returns to this
        // list.
        details.add(((MyTabsActivity)getActivity()).currentContainerId(), fragment);
        details.addToBackStack(null);
        details.commit();
    }
    private void loadResults() {
        String questionValueId = "other_text";
        // Every query here uses the same question id, the "other_text" key, the level and
        // NON_SKIPPED_RESULT. getItemView relies on this, because it reads respondentCounts and
        // queryLocationValuePair at the same row index.
        resultStore.queryValuesOrdered(questionId, questionValueId, null, queryLevel, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT, true, parentIds);

        respondentCounts = resultStore.countResultsByValue(questionId, questionValueId, null, queryLevel, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);
        otherAnswerIds = resultStore.queryUnansweredLocations(questionValueId, questionId, queryLevel);
        resultStore.queryQidByKeyValue("questiontype", QuestionType.getValue(QuestionType.PersonalInfo));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the cross_analysis item is handled and returns true. Any other item goes to the
        // superclass.
        switch(menuItem.getItemId()) {
            case R.id.cross_analysis:
                openCrossAnalysis();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    @Override
    public void onResume() {
        super.onResume();

        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        // Sets the title to the "other" string and hides the up arrow while this screen is shown.
        activity.getSupportActionBar().setTitle(getResources().getString(R.string.other));
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // hides the tab bar
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The temp rows for this level are written before loadResults runs its level-scoped
        // queries. loadArguments also sets survey, which openCrossAnalysis needs later.
        loadArguments();
        loadResults();

        adapter = new SectionedAdapter(getContext(), listView) {
            @Override
            public View getItemView(View convertView, ViewGroup parentView, int section, int row, Map item) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater inflater = getLayoutInflater(null);
                    view = inflater.inflate(R.layout.list_item_display_other, parentView, false);
                }

                TextView valueDescription = (TextView) view.findViewById(R.id.text_view_title);
                TextView answer = (TextView) view.findViewById(R.id.text_view_detail);

                switch (section) {
                    case 0: {
                        SurveyDatabase.LocationValue<String> result = resultStore.queryLocationValuePair(questionId, "other_text", null, (long) row, queryLevel, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT, true);
                        // If more than one respondent gave the answer, the title is the count, so
                        // a sum of 3 shows number_of_respondents formatted with 3. With a single
                        // respondent, the title comes from resultTitle of that result's location.
                        Long sum = respondentCounts.get(row);

                        // both value and description
                        valueDescription.setText(sum.intValue() > 1 ? String.format(getString(R.string.number_of_respondents), sum.intValue()) : AppUtils.resultTitle(result.getLocation()));
                        answer.setText(result.getValue());
                    } break;
                    case 1: {
                        valueDescription.setText(String.format(getString(R.string.number_of_respondents), otherAnswerIds.size()));
                        answer.setText(getString(R.string.not_answered));
                        // Shifts the row by section 0's row count so the stripes continue across
                        // sections. With 4 answers, this row becomes row 4, which is even, so it
                        // is grey.
                        row += getRowCountInSection(section - 1);
                    } break;
                    default: {
                        row = 0;
                    } break;
                }

                // Even rows are grey_100 and odd rows are white, giving alternating stripes.
                if (0 == row % 2) {
                    view.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.grey_100));
                } else {
                    view.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.white));
                }

                return view;
            }

            @Override
            public void onItemClicked(final View view, int section, int row, Map item) {
                TextView valueDescription = (TextView) view.findViewById(R.id.text_view_title);
                TextView answer = (TextView) view.findViewById(R.id.text_view_detail);
                // Finds the locations whose "other_text" equals the tapped answer text, using
                // resultFilter rather than NON_SKIPPED_RESULT. Section 1 ignores this lookup and
                // uses otherAnswerIds.
                ArrayList<Long> locations = resultStore.queryLocationsByValue(questionId, "other_text", answer.getText(), queryLevel, resultFilter);

                androidx.fragment.app.FragmentTransaction details = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();

                Fragment fragment = null;
                // The tapped answer text becomes the title of the nested list.
                String cross_analysis_title = answer.getText().toString();

                switch (section) {
                    case 0: {
                        // One location opens that respondent's detail, and several open a list one
                        // level deeper. With zero locations fragment stays null and the method
                        // returns below without opening anything.
                        if (1 == locations.size()) {
                            fragment = RespondentDetailFragment.newInstance(resultStore, locations.get(0), null);
                        } else if (1 < locations.size()) {
                            fragment = ResultListFragment.newInstance(surveyMap, resultStore, questionId, PersonalInfoType.PersonalInfoTypeUnknown, locations, queryLevel + 1, resultFilter, cross_analysis_title);
                        }
                    } break;
                    case 1: {
                        fragment = ResultListFragment.newInstance(surveyMap, resultStore, questionId, PersonalInfoType.PersonalInfoTypeUnknown, otherAnswerIds, queryLevel + 1, resultFilter, cross_analysis_title);
                    } break;
                }

                if (fragment == null) {
                    return;
                }
                details.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment);
                details.addToBackStack(null);
                details.commit();
            }

            @Override
            public int getSectionCount() {
                return 2;
            }

            @Override
            public int getRowCountInSection(int section) {
                int count = 0;
                switch (section) {
                    case 0: {
                        if (respondentCounts.size() > 0) {
                            count = respondentCounts.size();
                        }
                    } break;
                    case 1: {
                        if (otherAnswerIds.size() > 0) {
                            count = 1;
                        }
                    } break;
                }

                return count;
            }
        };
        // Sections are computed from the loaded counts before the adapter is bound to the list.
        adapter.reloadSections();

        // bind the adapter to the main list
        listView.setAdapter(adapter);

        // This call is required for onCreateOptionsMenu to be invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        // Clearing first drops items added by the activity or by earlier screens, so only the
        // cross_analysis menu shows.
        menu.clear();
        menuInflater.inflate(R.menu.cross_analysis, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listview, container, false);
        // Stored here because onActivityCreated, which runs after this method, builds the adapter
        // on this list.
        listView = (ListView) view.findViewById(R.id.listView);

        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the temp rows that loadArguments wrote for this level. Level 0 wrote none, so
        // there is nothing to delete.
        if (queryLevel > 0) {
            resultStore.deleteFromTempLocations("query_level", queryLevel);
        }
    }
}
