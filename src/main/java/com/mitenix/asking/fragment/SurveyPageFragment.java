/*
 * Shows one page of a survey being answered, filling a list with a QuestionItem adapter built from
 * the page's arguments. newInstance puts the argument map, question and page info into the bundle,
 * and keeps the database and survey id on instance fields that setRetainInstance preserves.
 * onActivityCreated unpacks the bundle, resolves the question type and asks
 * QuestionItem.createQuestion for an adapter. It then refreshes that adapter, at once when the
 * host has set preloaded and otherwise on a later main-thread turn.
 */
package com.mitenix.asking.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.PersonalInfoType;
import com.mitenix.asking.QuestionType;
import com.mitenix.asking.R;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase;
import com.mitenix.asking.question2.QuestionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SurveyPageFragment extends Fragment {

    private static final String TAG = SurveyPageFragment.class.getSimpleName();
    private HashMap pageArgs;
    private com.google.gson.internal.LinkedTreeMap question;
    private QuestionItem adapter;
    private ListView listView;
    private QuestionType questionType;
    private HashMap pageInfo;
    private SurveyDatabase answerStore;
    private Long surveyId;
    /**
     * Set by the host before onActivityCreated; true makes the first refresh run immediately
     * instead of being deferred.
     */
    public boolean preloaded;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public SurveyPageFragment() {
    }

    public static SurveyPageFragment newInstance(HashMap args,
                                                 SurveyDatabase surveyDatabase,
                                                 com.google.gson.internal.LinkedTreeMap question,
                                                 HashMap customArgs,
                                                 Long surveyId
                                                 ) {
        SurveyPageFragment surveyPageFragment = new SurveyPageFragment();
        surveyPageFragment.answerStore =  surveyDatabase;
        surveyPageFragment.surveyId = surveyId;
        Bundle bundle = new Bundle();
        bundle.putSerializable(TAG, args);
        bundle.putSerializable("bundle_question", question);
        bundle.putSerializable("bundle_page_info", customArgs);
        surveyPageFragment.setArguments(bundle);
        return surveyPageFragment;
    }

    /**
     * Looks up the entry at "question_index" in the question's "questionarray" and maps its
     * numeric type. Without an array the method returns and questionType keeps its previous value.
     * For personal-info questions it also reads "personalinfotype" from the page's "subpage_info"
     * map into a local.
     */
    private void resolveQuestionType() {
        Integer questionIndex = (Integer)this.pageInfo.get("question_index");
        com.google.gson.internal.LinkedTreeMap questionMap = null;
        if (this.question.containsKey("questionarray")) {
            ArrayList<com.google.gson.internal.LinkedTreeMap> questionArray = (ArrayList<com.google.gson.internal.LinkedTreeMap>) question.get("questionarray");

            questionMap = questionArray.get(questionIndex);
        }

        if (questionMap == null) {
            return;
        }
        // Casting to Number accepts the Double that Gson produces as well as other numeric types.
        Number questionTypeNumber = (Number) questionMap.get("questiontype");

        this.questionType = QuestionType.getQuestionType(questionTypeNumber.intValue());
        PersonalInfoType personalInfoType = PersonalInfoType.PersonalInfoTypeUnknown;
        if (QuestionType.PersonalInfo == this.questionType) {
            Map subPage =  (Map) this.pageInfo.get("subpage_info");
            personalInfoType = (PersonalInfoType) subPage.get("personalinfotype");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetch arg
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(TAG)) {
                this.pageArgs = (HashMap) bundle.get(TAG);
                if (this.pageArgs.containsKey("surveyid")) {
                    String id = (String) this.pageArgs.get("surveyid");
                }
                if (this.pageArgs.containsKey(SurveyType.BUNDLE_ID)) {
                    SurveyType surveyType = (SurveyType) this.pageArgs.get(SurveyType.BUNDLE_ID);
                }
            }
            if (bundle.containsKey("bundle_question")) {
                this.question = (com.google.gson.internal.LinkedTreeMap) bundle.get("bundle_question");
            }
            if (bundle.containsKey("bundle_page_info")) {
                this.pageInfo = (HashMap) bundle.get("bundle_page_info");
            }
        }

        resolveQuestionType();
        // The factory may return null; then the list is left without an adapter and the refresh
        // steps below are skipped.
        this.adapter = QuestionItem.createQuestion(getContext(), this.listView,
                this.pageArgs, this.question, this.pageInfo, this.answerStore, this.surveyId);
        if (this.adapter != null) {
            this.listView.setAdapter(this.adapter);
        }

        // Defer the refresh unless the page was preloaded
        if (!this.preloaded) {
            // The background step does nothing. onPostExecute runs back on the main thread
            // afterwards, so onDataChanged and reloadSections happen after onActivityCreated has
            // returned rather than inside it.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void res) {
                    super.onPostExecute(res);
                    if (SurveyPageFragment.this.adapter != null) {
                        SurveyPageFragment.this.adapter.onDataChanged();
                        SurveyPageFragment.this.adapter.reloadSections();
                    }

                }
            }.execute();
        } else {
            // A preloaded page refreshes synchronously, data first and then sections, in the same
            // order as the deferred path.
            if (this.adapter != null) {
                this.adapter.onDataChanged();
                this.adapter.reloadSections();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps answerStore and surveyId, which are not in the bundle, across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                        ViewGroup container,
                                        Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_listview, container, false);
        this.listView = (ListView)view.findViewById(R.id.listView);

        return view;
    }
}
