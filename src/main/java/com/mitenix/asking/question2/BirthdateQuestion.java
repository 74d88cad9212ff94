/*
 * Lists the birthdate answers of the personal-info question as text rows and re-formats each
 * stored date for display. The inherited summary adapter fetches the answer locations from
 * getTextAnswerIds, then the value at each location from getTextAnswer.
 */
package com.mitenix.asking.question2;

import android.content.Context;
import android.widget.ListView;

import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.database.SurveyDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BirthdateQuestion extends TextSummaryAdapter {

	public BirthdateQuestion(Context context, ListView listView,
							 HashMap arguments, com.google.gson.internal.LinkedTreeMap question, HashMap subpageData, SurveyDatabase cache, Long pageId) {
		super(context, listView, arguments, question, subpageData, cache, pageId);
	}

	@Override
	public ArrayList<Long> getTextAnswerIds() {
		// Answer ids are read by typeKey, the same key used for the values below, so both name the
		// same stored answers.
		return cache.countResultsByValue(typeKey, "birthdate", null, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);
	}

	@Override
	public SurveyDatabase.LocationValue<String> getTextAnswer(Long location) {
		SurveyDatabase.LocationValue<String> locationValue = cache.queryLocationValuePair(typeKey, "birthdate", null,
				location, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT, true);

		// A null or empty value passes through untouched, so only real dates go through parseDate
		// and formatDate. The same LocationValue object is updated in place and returned.
		String value = locationValue.getValue();
		if (value != null && value.length()>0) {
			Date date = AppUtils.parseDate(value);
			value = AppUtils.formatDate(date);
			locationValue.setValue(value);
		}

		return locationValue;
	}

	@Override
	public String getHint() {
		return String.format("(%s)", context3.getString(R.string.birthdate));
	}
}
