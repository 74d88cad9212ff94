/*
 * Shows text answers as one extra list section appended after the sections the parent chart class
 * provides. Section indices below the parent's count are passed to the parent; the single added
 * section has one row per entry of counts, which onDataChanged refreshes from getTextAnswerIds.
 * Each row shows the answer text from getTextAnswer(row), titled either with the respondent or,
 * for grouped answers, with the respondent count. Subclasses change only the queried field by
 * overriding those two methods.
 */
package com.mitenix.asking.question2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.database.SurveyDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TextSummaryAdapter extends ChartQuestion {
    /**
     * Holds one entry per text-answer row, read by row index as that row's respondent count; it
     * stays null until onDataChanged runs.
     */
    private ArrayList<Long> counts;

    public TextSummaryAdapter(Context context, ListView listView, HashMap questionBody1, com.google.gson.internal.LinkedTreeMap eSurvey, HashMap formBodyCache, SurveyDatabase db,
                              Long qid) {
        super(context, listView, questionBody1, eSurvey, formBodyCache, db, qid);
    }

    private boolean isHeaderRow(int idx) {
        boolean isHeader = false;

        if (idx < super.getSectionCount()) {
            isHeader = true;
        }

        return isHeader;
    }

    public ArrayList<Long> getTextAnswerIds() {
        ArrayList<Long> ids = null;
        ids = cache.countResultsByValue(this.qid, "text", null, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);
        return ids;
    }

    public SurveyDatabase.LocationValue<String> getTextAnswer(Long id) {
        SurveyDatabase.LocationValue<String> answer = null;
        answer = cache.queryLocationValuePair(this.qid, "text", null,
                id, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT, true);
        return answer;
    }

    @Override
    public View getItemView(View convertView, ViewGroup parent, int section, int row, Map map) {
        if (isHeaderRow(section)) {
            return super.getItemView(convertView, parent, section, row, map);
        }

        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_display_other, parent, false);
        }

        SurveyDatabase.LocationValue<String> answer = null;
        answer = getTextAnswer((long) row);
        TextView titleView = (TextView) rowView.findViewById(R.id.text_view_title);
        titleView.setTextColor(ContextCompat.getColor(context3, R.color.grey_500));
        Long countLong = null;
        countLong = this.counts.get(row);
        String titleText = null;

        // A count of 0 or 1 titles the row from the answer's location, while a count of 3 instead
        // shows the number-of-respondents string formatted with 3.
        if (countLong.intValue() <= 1) {
            titleText = AppUtils.resultTitle(answer.getLocation());
        } else {
            titleText = String.format(context3.getString(R.string.number_of_respondents), countLong.intValue());
        }

        titleView.setText(titleText);
        TextView detailView = (TextView) rowView.findViewById(R.id.text_view_detail);
        detailView.setText(answer.getValue());
        // Odd rows are white and even rows light grey, so adjacent rows alternate.
        int colorId = (row % 2 == 1) ? R.color.white : R.color.grey_100;
        rowView.setBackgroundColor(ContextCompat.getColor(context3, colorId));
        return rowView;
    }

    @Override
    public int getRowCountInSection(int section) {
        if (isHeaderRow(section)) {
            return super.getRowCountInSection(section);
        }

        int rowCount = 0;

        // Offset 0 is the only section this class adds, since getSectionCount adds exactly one;
        // any other offset gets no rows.
        switch (section - super.getSectionCount()) {
            case 0:
                if (this.counts.size() > 0) {
                    rowCount = this.counts.size();
                }

                break;
            default:
                break;
        }

        return rowCount;
    }

    @Override
    public int getSectionCount() {
        int count = super.getSectionCount();
        count++;
        return count;
    }

    @Override
    public void onDataChanged() {
        // counts must be set before rows are counted or drawn, because getRowCountInSection and
        // getItemView read it without a null check.
        this.counts = getTextAnswerIds();
        super.onDataChanged();
    }
}
