/*
 * Summarises a choice question: after the four chart sections it adds one section with a row per
 * choice, showing the choice text, its percentage and its answer count in the slice colour.
 * onDataChanged builds three parallel lists (choice texts, choice ids and counts) that stay
 * index-aligned and feed the chart getters. Tapping a row looks up the answer locations for that
 * choice id and opens a result list fragment. An optional "other" choice is appended with id -1
 * and opens a cross-analysis fragment instead.
 */
package com.mitenix.asking.question2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.QuestionType;
import com.mitenix.asking.R;
import com.mitenix.asking.database.SurveyDatabase;
import com.mitenix.asking.fragment.CrossAnalysisFragment;
import com.mitenix.asking.fragment.ResultListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChoiceQuestion extends ChartQuestion {

	/**
	 * Number of sections added on top of ChartQuestion's; the choice rows sit in the first of
	 * them.
	 */
	private static int extraCount = 1;

	protected ArrayList<String> choiceTexts;
	protected ArrayList<com.google.gson.internal.LinkedTreeMap> choiceBodies;
	protected ArrayList<Integer> choiceIds;
	protected ArrayList<Long> choiceCounts;
	protected Integer maxCount;
	protected Integer totalCount;

	private boolean hasOtherChoice;

	public ChoiceQuestion(Context context, ListView listView,
						  HashMap arguments, com.google.gson.internal.LinkedTreeMap question, HashMap subpageData, SurveyDatabase cache, Long pageId) {
		super(context, listView, arguments, question, subpageData, cache, pageId);
	}

	private Integer findMax(ArrayList<Long> counts) {
		// Starts at 0, so an empty or all-zero list yields 0; counts are narrowed to int.
		int max = 0;
		for (Long count : counts) {
			if (max < count.intValue()) {
				max = count.intValue();
			}
		}

		return max;
	}

	private Integer sumCounts(ArrayList<Long> counts) {
		int sum = 0;
		for (Long count : counts) {
			sum += count.intValue();
		}

		return sum;
	}

	private String formatCount(Long count) {
		// Percent of all counted answers; for example, 3 of 12 gives "(25.0%) 3". When totalCount
		// is 0, the no-data text replaces the percentage.
		float percent = (count > 0) ? (float)count/(float)totalCount*100.0f : 0;
		Double countLength = Math.log10(count) + 1;
		if (count > 0) {
			countLength.intValue();
		}
		String percentString = (totalCount == 0) ? context3.getString(R.string.no_data) : String.format("%.1f%%", percent);
		return String.format("(%s) %d", percentString, count);
	}

	private boolean isExtraPosition(int section) {
		// True for the inherited sections 0 to 3, which are handed to ChartQuestion; the choice
		// section is 4.
		return (section < super.getSectionCount());
	}

	private void showOtherResults(ArrayList<Long> locations) {
		// The result view is added on top of the current container and put on the back stack, so
		// Back returns to this summary. The cast requires the context to be a MyTabsActivity.
		FragmentTransaction transaction = ((MyTabsActivity) context3).currentFragmentManager().beginTransaction();
		CrossAnalysisFragment resultView = CrossAnalysisFragment.newInstance(arguments, cache,
				qid, locations, pageId + 1l,
				SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);
		transaction.add(((MyTabsActivity) context3).currentContainerId(), resultView);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public Integer getMaxCount() {
		return maxCount;
	}

	public void onChoiceClicked(int row) {
		// True only when the question body sets addotherchoice to 1; the row text is then matched
		// against the localised "other" label.
		boolean communityRust = questionBody.containsKey("addotherchoice") ? ((Number)questionBody.get("addotherchoice")).intValue()==1 : false;

		if (communityRust && context3.getString(R.string.other).equals(choiceTexts.get(row))) {
			// Answers to the "other" choice are stored with value -1, the id that getChoiceIds
			// assigns to it.
			ArrayList<Long> locations = cache.queryLocationsByValue(qid, "choice", -1l, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);
			if (locations.size() > 0) {
				showOtherResults(locations);
			}
		}  else {
			ArrayList<Long> locations = cache.queryLocationsByValue(qid, "choice", choiceIds.get(row),
					pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);
			if (locations.size() > 0) {
				showChoiceResults(locations, choiceTexts.get(row));
			}
		}
	}

	public ArrayList<Long> getCounts() {
		ArrayList<Long> counts = new ArrayList<Long>();
		// Counts follow choiceIds order, so index i of the counts matches index i of the texts and
		// ids.
		for (Integer cid : choiceIds) {
			counts.add((-1 == cid.intValue()) ?  //cid 这里可能会有一个 -1
						   cache.countResults(qid, "choice", -1, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT) :
							cache.countResults(qid, "choice", cid, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT));
		}
		return counts;
	}

	public ArrayList<Integer> getChoiceIds() {
		ArrayList<Integer> choiceIds = new ArrayList<Integer>();
		for (int i=0; i<choiceTexts.size(); i++) {
			String choiceText = choiceTexts.get(i);

			// Any text equal to the localised "other" label gets id -1 when the other choice is
			// on. Other rows take their cid, or their index when cid is absent; for example, the
			// third choice without a cid gets 2.
			if (hasOtherChoice && context3.getString(R.string.other).equals(choiceText)) {
				choiceIds.add(-1);
			} else {
				Integer choiceId = i;
				com.google.gson.internal.LinkedTreeMap choiceBody = choiceBodies.get(i);
				if (choiceBody.containsKey("cid")) {
					choiceId = ((Number)choiceBody.get("cid")).intValue();
				}
				choiceIds.add(choiceId);
			}
		}

		return choiceIds;
	}

	public ArrayList<String> getChoiceTexts() {
		ArrayList<String> texts = new ArrayList<String>();
		for (com.google.gson.internal.LinkedTreeMap body : choiceBodies) {
			String text = (String) body.get("choicetext");
			texts.add(text);
		}

		// The "other" entry is appended after the choices from choicearray, so its index lies past
		// the end of choiceBodies.
		if (questionBody.containsKey("addotherchoice")) {
			Integer addOtherChoice = (Integer) ((Number)questionBody.get("addotherchoice")).intValue();
			if (1==addOtherChoice.intValue()) {
				texts.add(context3.getString(R.string.other));
			}
		}

		return texts;
	}

	protected void showChoiceResults(ArrayList<Long> locations, String title) {
		FragmentTransaction transaction = ((MyTabsActivity) context3).currentFragmentManager().beginTransaction();
		ResultListFragment resultView = ResultListFragment.newInstance(arguments, cache, qid, personalInfoType,
				locations, pageId + 1l, SurveyDatabase.ResultFilter.ALL, title);
		transaction.add(((MyTabsActivity) context3).currentContainerId(), resultView);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public boolean hidesZeroChoices() {
		return false;
	}

	//@from SectionedAdapter
	@Override
	public View getItemView(View convertView, ViewGroup parent, int section, int row, Map personaldata) {
		if (isExtraPosition(section)) {
			return super.getItemView(convertView, parent, section, row, personaldata);
		}

		if (null == convertView) {
			convertView = inflater.inflate(R.layout.list_item_vote, parent, false);
		}

		TextView textView = (TextView) convertView.findViewById(R.id.text_view_title);
		// row indexes the three parallel lists and colors directly, since this section has one row
		// per choice.
		textView.setText(choiceTexts.get(row));

		textView = (TextView) convertView.findViewById(R.id.text_view_detail);
		textView.setText(formatCount(choiceCounts.get(row)));

		View view = (View) convertView.findViewById(R.id.view_color);
		view.setBackgroundColor(colors.get(row));

		return convertView;
	}

	//@from SectionedAdapter
	@Override
	public int getRowCountInSection(int section) {
		if (isExtraPosition(section)) {
			return super.getRowCountInSection(section);
		}

		// Sections after the inherited four are numbered from 0 here; only the first of them has
		// rows.
		int position = section - super.getSectionCount();
		switch (position) {
			case 0:
				return choiceTexts.size();
			default:
				return 0;
		}
	}

	@Override
	public int getSectionCount() {
		return super.getSectionCount() + extraCount;
	}

	//@from SectionedAdapter
	@Override
	public void onItemClicked(View view, int section, int row, Map item) {
		if (isExtraPosition(section)) {
			super.onItemClicked(view, section, row, item);
		}

		int position = section - super.getSectionCount();
		switch (position) {
			case 0:
				onChoiceClicked(row);
				break;
		}
	}

	@Override
	public void onDataChanged() {
		// Order matters: the ids are built from the texts, and the counts from the ids.
		choiceTexts = getChoiceTexts();
		choiceIds = getChoiceIds();
		choiceCounts = getCounts();

		if (hidesZeroChoices()) {
			// Removes from the end so the three lists stay aligned and the indices still to be
			// visited do not shift.
			for (int i=choiceCounts.size()-1; i>=0; --i) {
				if (0 == choiceCounts.get(i)) {
					choiceTexts.remove(i);
					choiceIds.remove(i);
					choiceCounts.remove(i);
				}
			}
		}

		maxCount = findMax(choiceCounts);
		totalCount = sumCounts(choiceCounts);
		// Called last, because ChartQuestion reads getEntryCount and sizes the colour list from
		// the lists built above.
		super.onDataChanged();
	}

	//@from QuestionItem
	@Override
	protected void bindFields() {
		super.bindFields();
		// Runs from the QuestionItem constructor, so choiceBodies and hasOtherChoice are set
		// before onDataChanged can use them.
		choiceBodies = (ArrayList<com.google.gson.internal.LinkedTreeMap>) questionBody.get("choicearray");

		if (questionBody.containsKey("addotherchoice")) {
			Integer addOtherChoice = ((Number)questionBody.get("addotherchoice")).intValue();
			hasOtherChoice = 1==addOtherChoice;
		}
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getHint() {
		return (QuestionType.MultiSelect==questionType) ? String.format("(%s)", context3.getString(R.string.multiple_choice_pure)) : null;
	}

	@Override
	public String getLabel(Integer position) {
		// The pie slice label is the raw count, for example "7".
		return ""+choiceCounts.get(position.intValue());
	}

	@Override
	public Long getValue(Integer position) {
		return choiceCounts.get(position);
	}

	@Override
	public Integer getEntryCount() {
		return choiceTexts.size();
	}

	@Override
	public Integer getTotal() {
		return totalCount;
	}
}
