/*
 * Summarises the address answers of the personal-info question for the text summary list. The
 * inherited adapter asks getTextAnswerIds for the answer locations, then calls getTextAnswer for
 * each one, and shows getHint as the section hint. Both queries use typeKey and the "address"
 * field, limited to non-skipped results on pageId.
 */
package com.mitenix.asking.question2;

import android.content.Context;
import android.widget.ListView;

import com.mitenix.asking.R;
import com.mitenix.asking.database.SurveyDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressQuestion extends TextSummaryAdapter {

	public AddressQuestion(Context context, ListView listView,
						   HashMap arguments, com.google.gson.internal.LinkedTreeMap question, HashMap subpageData, SurveyDatabase cache, Long pageId) {
		super(context, listView, arguments, question, subpageData, cache, pageId);
	}

	@Override
	public ArrayList<Long> getTextAnswerIds() {
		return cache.countResultsByValue(typeKey, "address", null, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);
	}

	@Override
	public SurveyDatabase.LocationValue<String> getTextAnswer(Long location) {
		SurveyDatabase.LocationValue<String> address = cache.queryLocationValuePair(typeKey, "address", null, location,
				pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT, true);
		return address;
	}

	@Override
	public String getHint() {
		return String.format("(%s)", context3.getString(R.string.address));
	}
}
