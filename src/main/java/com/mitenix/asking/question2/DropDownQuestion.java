/*
 * Summarises a drop-down question exactly like a choice question: all counting, chart and row
 * behaviour comes unchanged from ChoiceQuestion.
 */
package com.mitenix.asking.question2;

import android.content.Context;
import android.widget.ListView;

import com.mitenix.asking.database.SurveyDatabase;

import java.util.HashMap;

public class DropDownQuestion extends ChoiceQuestion {

	public DropDownQuestion(Context context, ListView listView,
							HashMap arguments, com.google.gson.internal.LinkedTreeMap question, HashMap subpageData, SurveyDatabase cache, Long pageId) {
		super(context, listView, arguments, question, subpageData, cache, pageId);
	}
}
