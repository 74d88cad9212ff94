/*
 * Presents a gender question as a two-choice chart summary, male then female, with counts taken
 * from the stored results. getChoiceIds and getChoiceTexts build parallel lists in the same order,
 * so index i names the same gender in both. getCounts and onChoiceClicked read the inherited
 * choiceIds list by that index to query the result cache for the "gender" field of results keyed
 * by typeKey and pageId.
 */
package com.mitenix.asking.question2;

import android.content.Context;
import android.widget.ListView;

import com.mitenix.asking.Gender;
import com.mitenix.asking.R;
import com.mitenix.asking.database.SurveyDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class GenderSummaryAdapter extends ChoiceQuestion {
    public GenderSummaryAdapter(Context context, ListView listView, HashMap questionBody4, com.google.gson.internal.LinkedTreeMap eSurvey, HashMap formBodyCache, SurveyDatabase db,
                                Long qid) {
        super(context, listView, questionBody4, eSurvey, formBodyCache, db, qid);
    }

    @Override
    public ArrayList<Long> getCounts() {
        ArrayList<Long> counts = null;
        counts = new ArrayList<Long>();

        // Loops over choiceTexts but looks up choiceIds, so both lists must have the same length.
        // A null count is skipped, so the result can be shorter than the choice list.
        for (int i = 0; i < choiceTexts.size(); i++) {
            Long countLong = cache.countResults(typeKey, "gender", choiceIds.get(i), pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);

            if (countLong != null) {
                counts.add(countLong);
            }
        }

        return counts;
    }

    @Override
    public ArrayList<Integer> getChoiceIds() {
        ArrayList<Integer> choiceIds = null;
        choiceIds = new ArrayList<Integer>();
        // The order must match getChoiceTexts: index 0 is male and index 1 is female.
        choiceIds.add(Gender.getValue(Gender.MALE));
        choiceIds.add(Gender.getValue(Gender.FEMALE));
        return choiceIds;
    }

    @Override
    public ArrayList<String> getChoiceTexts() {
        ArrayList<String> choiceTexts = null;
        choiceTexts = new ArrayList<String>();
        choiceTexts.add(context3.getString(R.string.male));
        choiceTexts.add(context3.getString(R.string.female));
        return choiceTexts;
    }

    @Override
    public String getHint() {
        return String.format("(%s)", context3.getString(R.string.gender));
    }

    @Override
    public void onChoiceClicked(int idx) {
        ArrayList<Long> ids = null;
        ids = cache.queryLocationsByValue(this.typeKey, "gender", this.choiceIds.get(idx), this.pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);

        if (ids.size() > 0) {
            showChoiceResults(ids, this.choiceTexts.get(idx));
        }
    }

}
