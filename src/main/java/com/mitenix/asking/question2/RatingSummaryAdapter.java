/*
 * Summarizes a numeric rating question as a chart with one choice per integer from the configured
 * start value to the end value, with the average rating in the title. bindFields must run before
 * getChoiceTexts, because the range comes from the "startvalue" and "endvalue" entries it reads.
 * Choice ids are just positions 0..n-1, and results are counted and looked up by the choice's text
 * under the "value" field keyed by qid. Choices with zero answers are hidden.
 */
package com.mitenix.asking.question2;

import android.content.Context;
import android.widget.ListView;

import com.mitenix.asking.R;
import com.mitenix.asking.database.SurveyDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class RatingSummaryAdapter extends ChoiceQuestion {
    private String startLabel;
    private String endLabel;
    private Integer startValue;
    private Integer endValue;

    public RatingSummaryAdapter(Context context, ListView listView, HashMap questionBody1, com.google.gson.internal.LinkedTreeMap eSurvey, HashMap formBodyCache, SurveyDatabase db,
                                Long qid) {
        super(context, listView, questionBody1, eSurvey, formBodyCache, db, qid);
    }

    /**
     * Weights each choice's number by its count and divides by totalCount: for texts "1".."5" with
     * counts 2,0,1,0,1 and totalCount 4, the sum is 2+3+5 = 10 and the average is 2.5. Returns 0.0
     * when choiceTexts is null; with a zero totalCount the double division gives NaN or infinity,
     * which getTitle never prints because it checks totalCount first.
     */
    private double computeAverage() {
        double avg = 0.0;

        if (this.choiceTexts == null) {
            return avg;
        }

        int sum = 0;

        for (int i = 0; i < this.choiceTexts.size(); i++) {
            sum += Integer.valueOf(this.choiceTexts.get(i)) * this.choiceCounts.get(i);
        }

        avg = (double) sum / totalCount;

        return avg;
    }

    @Override
    public ArrayList<Long> getCounts() {
        ArrayList<Long> counts = null;
        counts = new ArrayList<Long>();

        for (int i = 0; i < this.choiceTexts.size(); i++) {
            counts.add(cache.countResults(this.qid, "value", this.choiceTexts.get(i), pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT));
        }

        return counts;
    }

    @Override
    public ArrayList<Integer> getChoiceIds() {
        ArrayList<Integer> choiceIds = null;
        choiceIds = new ArrayList<Integer>();
        Integer size = this.choiceTexts.size();

        for (int i = 0; i < size; i++) {
            choiceIds.add(i);
        }

        return choiceIds;
    }

    @Override
    public ArrayList<String> getChoiceTexts() {
        ArrayList<String> choiceTexts = null;
        choiceTexts = new ArrayList<String>();
        Integer i = null;

        // The range is inclusive: start 1 and end 5 yield "1" through "5", and a start above the
        // end yields an empty list.
        for (i = this.startValue; i <= this.endValue; i++) {
            choiceTexts.add(String.valueOf(i));
        }

        return choiceTexts;
    }

    @Override
    public boolean hidesZeroChoices() {
        return true;
    }

    @Override
    protected void bindFields() {
        super.bindFields();
        this.startLabel = (String) this.questionBody.get("startlabel");

        if (this.startLabel == null) {
            this.startLabel = context3.getString(R.string.start_number);
        }

        this.endLabel = (String) this.questionBody.get("endlabel");

        if (this.endLabel == null) {
            this.endLabel = context3.getString(R.string.end_number);
        }

        // Both values must be present as Numbers, otherwise the cast or the intValue call throws;
        // intValue drops any fractional part.
        Number startidx = ((Number) this.questionBody.get("startvalue"));
        this.startValue = startidx.intValue();
        Number endidx = ((Number) this.questionBody.get("endvalue"));
        this.endValue = endidx.intValue();
    }

    @Override
    public String getTitle() {
        double avg = computeAverage();
        String avgText = null;

        if (this.totalCount == 0) {
            avgText = context3.getString(R.string.no_data);
        } else {
            avgText = String.format("%.2f", avg);
        }

        return String.format("%s：%s", context3.getString(R.string.average), avgText);
    }

    @Override
    public String getHint() {
        return String.format("%s:%d  %s:%d", this.startLabel, this.startValue, this.endLabel, this.endValue);
    }

    @Override
    public void onChoiceClicked(int idx) {
        ArrayList<Long> ids = null;
        ids = cache.queryLocationsByValue(this.qid, "value", this.choiceTexts.get(idx), this.pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);

        if (ids.size() > 0) {
            showChoiceResults(ids, this.choiceTexts.get(idx));
        }
    }

}
