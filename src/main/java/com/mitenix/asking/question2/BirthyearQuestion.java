/*
 * Groups birthyear answers into ten-year age ranges and shows them as choice rows with a pie
 * chart. onDataChanged builds the labels and counts first, then ChoiceQuestion.onDataChanged reads
 * them back through getChoiceTexts and getCounts. Tapping a row queries the same year range again
 * to list the matching answers. years, labels and counts are shared state that buildRanges
 * rebuilds on each refresh.
 */
package com.mitenix.asking.question2;

import android.content.Context;
import android.widget.ListView;

import com.mitenix.asking.R;
import com.mitenix.asking.database.SurveyDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BirthyearQuestion extends ChoiceQuestion {

	private int currentYear;
	private ArrayList<Integer> years;
	private ArrayList<String> labels;
	private ArrayList<Long> counts;

	public BirthyearQuestion(Context context, ListView listView,
							 HashMap arguments, com.google.gson.internal.LinkedTreeMap question, HashMap subpageData, SurveyDatabase cache, Long pageId) {
		super(context, listView, arguments, question, subpageData, cache, pageId);
	}

	private void initYears() {
		Calendar calendar = Calendar.getInstance();
		currentYear = calendar.get(Calendar.YEAR);
		years = new ArrayList<Integer>();

		Integer startYear = currentYear;
		// Steps down from the current year in tens to ninety years back, giving ten boundary years
		// and so nine ranges; with current year Y the boundaries are Y, Y-10, ..., Y-90.
		for (int year=startYear; year>=currentYear-90; year-=10) {
			years.add(year);
		}
	}

	private void buildRanges() {
		initYears();
		labels = new ArrayList<String>();
		counts = new ArrayList<Long>();

		for (int i = 0; i<years.size()-1; ++i) {
			Integer leftYear = years.get(i);
			Integer leftEdge = leftYear-((i==0) ? 0 : 1);		//去1:  2000,1990之间共有10岁 +10(含)岁
			Integer rightEdge = years.get(i+1);

			// Range i is counted between rightEdge and leftEdge. For i=1 that is Y-20 to Y-11,
			// labelled "11~20"; i=0 keeps Y itself and is labelled "0~10".
			Long count = cache.countResultsInRange(typeKey, "birthyear", (long) rightEdge, (long) leftEdge, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);
			int	age = currentYear-years.get(i);
			String label = String.format("%d~%d", age==0 ? age : age+1, age+10); 	//+1:  2000,1990之间共有10岁  ~ +10(含) 岁
			labels.add(label);
			counts.add(count);
		}

		// Walks backwards so that removing a zero-count range does not shift the entries still to
		// be checked.
		for (int i=counts.size()-1; i>=0; --i) {
			if (0 == counts.get(i)) {
				labels.remove(i);
				counts.remove(i);
				years.remove(i+1);
			}
		}
	}

	@Override
	public void onChoiceClicked(int row) {
		Integer leftYear = years.get(row);
		// Same edge rule as buildRanges: only the range that starts at the current year keeps its
		// left year unshifted.
		Integer leftEdge = leftYear - ((currentYear==leftYear.intValue()) ? 0 : 1 );
		Integer rightEdge = years.get(row+1);

		ArrayList<Long> locations = cache.queryLocationsInRange(typeKey, "birthyear",
				(long) rightEdge, (long) leftEdge, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);
		if (locations.size() > 0) {
			showChoiceResults(locations, choiceTexts.get(row));
		}
	}

	@Override
	public ArrayList<Long> getCounts() {
		return counts;
	}

	@Override
	public ArrayList<Integer> getChoiceIds() {
		return null;
	}

	@Override
	public ArrayList<String> getChoiceTexts() {
		return labels;
	}

	@Override
	public void onDataChanged() {
		buildRanges();
		super.onDataChanged();
	}

	//@from QuestionItem
	@Override
	protected void bindFields() {
		super.bindFields();

		initYears();
	}

	@Override
	public String getHint() {
		return String.format("(%s)", context3.getString(R.string.age));
	}
}
