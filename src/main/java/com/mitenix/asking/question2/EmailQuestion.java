/*
 * Summarises the email answers of the personal-info question as text rows. The inherited adapter
 * takes the answer locations from getTextAnswerIds and the value at each location from
 * getTextAnswer. Both read the "email" field under typeKey, limited to non-skipped results on
 * pageId, and getHint supplies the bracketed section hint.
 */
package com.mitenix.asking.question2;

import android.content.Context;
import android.widget.ListView;

import com.mitenix.asking.R;
import com.mitenix.asking.database.SurveyDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class EmailQuestion extends TextSummaryAdapter {

	public EmailQuestion(Context context, ListView listView,
						 HashMap arguments, com.google.gson.internal.LinkedTreeMap question, HashMap subpageData, SurveyDatabase cache, Long pageId) {
		super(context, listView, arguments, question, subpageData, cache, pageId);
	}

	@Override
	public ArrayList<Long> getTextAnswerIds() {
		return cache.countResultsByValue(typeKey, "email", null, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);
	}

	@Override
	public SurveyDatabase.LocationValue<String> getTextAnswer(Long location) {
		SurveyDatabase.LocationValue<String> email = cache.queryLocationValuePair(typeKey, "email", null,
				location, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT, true);
		return email;
	}

	@Override
	public String getHint() {
		return String.format("(%s)", context3.getString(R.string.email));
	}
}
