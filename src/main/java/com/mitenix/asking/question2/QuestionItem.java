/*
 * Base list adapter for one question summary, plus the factory that picks the summary class for a
 * question type. The constructor stores the context, question map, subpage data, database and page
 * id, then calls bindFields. Subclasses extend bindFields, calling super first, to pull their own
 * data from the question body. onDataChanged is the refresh hook that subclasses override and
 * chain upwards.
 */
package com.mitenix.asking.question2;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.mitenix.asking.PersonalInfoType;
import com.mitenix.asking.QuestionType;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase;

import java.util.HashMap;

public class QuestionItem extends SectionedAdapter {
	protected HashMap arguments;
	protected com.google.gson.internal.LinkedTreeMap question;
	protected QuestionType questionType;
	protected String qid;
	protected PersonalInfoType personalInfoType;
	protected Long pageId;

	protected Context context3;
	protected SurveyDatabase cache;
	protected com.google.gson.internal.LinkedTreeMap questionBody;
	protected LayoutInflater inflater;
	/**
	 * The qid of the personal-info question, looked up in bindFields; personal-info summaries
	 * query by this instead of qid.
	 */
	protected String typeKey;

	private HashMap subpageData;

	public QuestionItem(Context context, ListView listView,
						HashMap arguments, com.google.gson.internal.LinkedTreeMap question, HashMap subpageData, SurveyDatabase cache, Long pageId) {
		super(context, listView);

		context3 = context;
		inflater = LayoutInflater.from(context);

		if (null != arguments) {
			this.arguments = arguments;
			if (arguments.containsKey("surveyid")) {
				String surveyId = (String) arguments.get("surveyid");
			}
			if (arguments.containsKey(SurveyType.BUNDLE_ID)) {
				SurveyType surveyType = (SurveyType) arguments.get(SurveyType.BUNDLE_ID);
			}
		}
		this.question = question;

		this.subpageData = subpageData;
		this.cache = cache;
		this.pageId = pageId;

		// Runs any overriding bindFields before the subclass constructor body, so those overrides
		// cannot rely on work done in subclass constructors.
		bindFields();
	}

	public static QuestionItem createQuestion(Context context, ListView listView,
											  HashMap arguments, com.google.gson.internal.LinkedTreeMap question, HashMap subpageData, SurveyDatabase cache, Long pageId) {
		QuestionItem result = null;
		// The type comes from subpageData, not from the question map; types with no case here
		// leave the result null.
		QuestionType questionType = (QuestionType) subpageData.get("questiontype");

		switch (questionType) {
			case SingleSelect:
			case MultiSelect:
				result = new ChoiceQuestion(context, listView, arguments, question, subpageData, cache, pageId);
				break;
			case DropDown:
				result = new DropDownQuestion(context, listView, arguments, question, subpageData, cache, pageId);
				break;
			case TextInput:
				result = new TextSummaryAdapter(context, listView, arguments, question, subpageData, cache, pageId);
				break;
			case Scale:
				result = new RatingSummaryAdapter(context, listView, arguments, question, subpageData, cache, pageId);
				break;
			case DateTime:
				result = new DateTimeQuestion(context, listView, arguments, question, subpageData, cache, pageId);
				break;
			case PersonalInfo:
				// Personal-info questions pick a summary class by the personalinfotype entry of
				// subpage_info.
				HashMap info = (HashMap) subpageData.get("subpage_info");
				PersonalInfoType personalInfoType = (PersonalInfoType) info.get("personalinfotype");
				switch (personalInfoType) {
					case PersonalInfoTypeName:
						result = new NameSummaryAdapter(context, listView, arguments, question, subpageData, cache, pageId);
						break;
					case PersonalInfoTypeGender:
						result = new GenderSummaryAdapter(context, listView, arguments, question, subpageData, cache, pageId);
						break;
					case PersonalInfoTypeBirthyear:
						result = new BirthyearQuestion(context, listView, arguments, question, subpageData, cache, pageId);
						break;
					case PersonalInfoTypeBirthdate:
						result = new BirthdateQuestion(context, listView, arguments, question, subpageData, cache, pageId);
						break;
					case PersonalInfoTypeEmail:
						result = new EmailQuestion(context, listView, arguments, question, subpageData, cache, pageId);
						break;
					case PersonalInfoTypePhone:
						result = new PhoneSummaryAdapter(context, listView, arguments, question, subpageData, cache, pageId);
						break;
					case PersonalInfoTypeAddress:
						result = new AddressQuestion(context, listView, arguments, question, subpageData, cache, pageId);
						break;
				}
				break;
		}

		return result;
	}

	protected void bindFields() {
		// Missing keys leave the matching field null.
		if (question.containsKey("questionbody")) {
			questionBody = (com.google.gson.internal.LinkedTreeMap) question.get("questionbody");
		}

		if (subpageData.containsKey("questiontype")) {
			questionType = (QuestionType) subpageData.get("questiontype");
		}

		if (subpageData.containsKey("qid")) {
			qid = (String) subpageData.get("qid");
		}

		// Every type other than PersonalInfo gets the Unknown type, so personalInfoType is set for
		// all of them.
		if (questionType == QuestionType.PersonalInfo) {
			HashMap info = (HashMap) subpageData.get("subpage_info");
			personalInfoType = (PersonalInfoType) info.get("personalinfotype");
		} else {
			personalInfoType = PersonalInfoType.PersonalInfoTypeUnknown;
		}

		// Finds the qid whose stored questiontype is the PersonalInfo value; this lookup runs on
		// every bind, whatever this question's own type.
		typeKey = this.cache.queryQidByKeyValue("questiontype", QuestionType.getValue(QuestionType.PersonalInfo));

		// A missing page id becomes 0, so later queries and the pageId + 1 passed to result
		// fragments never see null.
		if (null == pageId) {
			pageId = 0l;
		}
		if (null != typeKey) {
			// Temp tables are prepared for both the personal-info question and this question,
			// skipping whichever id is missing.
			this.cache.createTempQuestionTable(typeKey);
		}
		if (null != qid) {
			this.cache.createTempQuestionTable(qid);
		}
	}

	/**
	 * The base refresh hook does nothing; ChartQuestion's override ends by calling it.
	 */
	public void onDataChanged() {
		// overridden by subclasses to refresh their data
	}
}
