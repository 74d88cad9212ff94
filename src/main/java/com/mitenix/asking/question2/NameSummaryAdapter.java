/*
 * Summarizes the "name" field of respondent info as free-text rows, reusing TextSummaryAdapter's
 * list layout and changing only which field is queried; queries are keyed by the inherited typeKey
 * rather than by the qid the parent uses.
 */
package com.mitenix.asking.question2;

import android.content.Context;
import android.widget.ListView;

import com.mitenix.asking.R;
import com.mitenix.asking.database.SurveyDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class NameSummaryAdapter extends TextSummaryAdapter {
    public NameSummaryAdapter(Context context, ListView listView, HashMap questionBody1, com.google.gson.internal.LinkedTreeMap eSurvey, HashMap formBodyCache, SurveyDatabase db,
                              Long qid) {
        super(context, listView, questionBody1, eSurvey, formBodyCache, db, qid);
    }

    @Override
    public ArrayList<Long> getTextAnswerIds() {
        ArrayList<Long> ids = null;
        ids = cache.countResultsByValue(this.typeKey, "name", null, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);
        return ids;
    }

    @Override
    public SurveyDatabase.LocationValue<String> getTextAnswer(Long id) {
        SurveyDatabase.LocationValue<String> answer = null;
        // The id is the list row index that TextSummaryAdapter.getItemView passes in, so this
        // lookup pairs with the entry at the same index of the list from getTextAnswerIds.
        answer = cache.queryLocationValuePair(this.typeKey, "name", null,
                id, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT, true);
        return answer;
    }

    @Override
    public String getHint() {
        return String.format("(%s)", context3.getString(R.string.name));
    }
}
