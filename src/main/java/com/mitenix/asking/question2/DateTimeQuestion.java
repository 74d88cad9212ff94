/*
 * Lists the answers to a date-time question as text rows and re-formats each stored date for
 * display. Unlike the personal-info summaries, it queries by the question's own qid and the "date"
 * field.
 */
package com.mitenix.asking.question2;

import android.content.Context;
import android.widget.ListView;

import com.mitenix.asking.AppUtils;
import com.mitenix.asking.database.SurveyDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DateTimeQuestion extends TextSummaryAdapter {

	public DateTimeQuestion(Context context, ListView listView,
							HashMap arguments, com.google.gson.internal.LinkedTreeMap question, HashMap subpageData, SurveyDatabase cache, Long pageId) {
		super(context, listView, arguments, question, subpageData, cache, pageId);
	}

	@Override
	public ArrayList<Long> getTextAnswerIds() {
		return cache.countResultsByValue(qid, "date", null, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT);
	}

	@Override
	public SurveyDatabase.LocationValue<String> getTextAnswer(Long location) {
		SurveyDatabase.LocationValue<String> locationValue = cache.queryLocationValuePair(qid, "date", null, 
				location, pageId, SurveyDatabase.ResultFilter.NON_SKIPPED_RESULT, true);
		
		String value = locationValue.getValue();
		// A non-empty value is parsed and re-formatted in place; an empty value makes the method
		// return null instead of a row value.
		if (value.length() != 0) {
			Date date = AppUtils.parseDate(value);
			value = AppUtils.formatDate(date);
			locationValue.setValue(value);
			
			return locationValue;
		}
		
		return null;
	}
}
