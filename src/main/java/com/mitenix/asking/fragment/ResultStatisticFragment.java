/*
 * Hosts a ViewPager with one SurveyPageFragment per entry of analyticsDataList, each page showing
 * statistics for a single survey question. newInstance keeps the database helper, the analytics
 * list and the survey id as plain fields, while the survey map travels in the arguments bundle.
 * onActivityCreated pulls the question array out of the survey map and then installs the pager
 * adapter. Each page looks up its question by the question_index in its analytics entry and passes
 * the shared survey map, helper and id along.
 */
package com.mitenix.asking.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.mitenix.asking.R;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultStatisticFragment extends Fragment{

    /**
     * The class's simple name, also used as the arguments key for the survey map.
     */
    private static final String TAG = ResultStatisticFragment.class.getSimpleName();

    private HashMap surveyMap;
    private ViewPager viewPager;
    /**
     * One map per page; each must hold an Integer under question_index that points into questions.
     */
    private ArrayList<HashMap> analyticsDataList;
    private SurveyDatabase analyticsHelper;

    private com.google.gson.internal.LinkedTreeMap surveyData;

    private ArrayList<com.google.gson.internal.LinkedTreeMap> questions;
    private Long surveyId;

    /**
     * The helper, the list and the id are assigned straight to fields rather than to the bundle,
     * so they live only on this instance; setRetainInstance in onCreate keeps that instance across
     * configuration changes.
     */
    public static ResultStatisticFragment newInstance(HashMap surveyMap, SurveyDatabase analyticsHelper, ArrayList analyticsDataList, Long surveyId){
        ResultStatisticFragment fragment = new ResultStatisticFragment();

        fragment.analyticsHelper = analyticsHelper;
        fragment.analyticsDataList = analyticsDataList;
        fragment.surveyId = surveyId;

        Bundle bundle = new Bundle();
        bundle.putSerializable(TAG, surveyMap);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(TAG)) {
                surveyMap = (HashMap) args.get(TAG);
                if (surveyMap.containsKey(SurveyType.BUNDLE_ID)) {
                    SurveyType surveyType = (SurveyType) surveyMap.get(SurveyType.BUNDLE_ID);
                }
            }

            if (args.containsKey("surveyid")) {
                String surveyId = (String) args.get("surveyid");
            }

            // surveyMap must have been set above; its nested bundle_survey_map holds
            // questionarray, the list that pages index into.
            if (surveyMap.containsKey("bundle_survey_map")) {
                surveyData = (com.google.gson.internal.LinkedTreeMap)surveyMap.get("bundle_survey_map");
                if (surveyData.containsKey("questionarray")) {
                    questions = (ArrayList<com.google.gson.internal.LinkedTreeMap>)surveyData.get("questionarray");
                }
            }
        }
        // Keeps up to three pages on each side of the current one alive, so nearby pages are not
        // destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        // Uses the child fragment manager because the pages are nested inside this fragment.
        viewPager.setAdapter(new ResultPagerAdapter(getChildFragmentManager()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result_statistic, container, false);

        viewPager = (ViewPager)view.findViewById(R.id.view_pager);
        return view;
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates and calls getItem only when the manager
     * has none for a position.
     */
    private class ResultPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter{
        public ResultPagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }
        @Override
        public Fragment getItem(int position) {
            // Position indexes analyticsDataList, and question_index then selects the question;
            // for example, entry 0 with question_index 4 shows the fifth question.
            HashMap analyticsData = analyticsDataList.get(position);

            Integer questionIndex = (Integer)analyticsData.get("question_index");

            com.google.gson.internal.LinkedTreeMap question = questions.get(questionIndex);

            return SurveyPageFragment.newInstance(surveyMap, analyticsHelper, question, analyticsData, surveyId);
        }

        @Override
        public int getCount() {
            // A null list yields zero pages rather than an exception.
            return analyticsDataList == null ? 0 : analyticsDataList.size();
        }
    }
}
