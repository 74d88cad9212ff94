/*
 * Builds the answer handler that matches a question's type and gives it the shared SurveyDatabase.
 * Each handler then turns one submitted answer map into result rows. SingleSelect and MultiSelect
 * share one handler, and any other type gets none.
 */
package com.mitenix.asking.answer;

import android.content.Context;

import com.mitenix.asking.QuestionType;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase;

import com.google.gson.internal.LinkedTreeMap;

public class Answer {

    public QuestionType questionType;
    public SurveyDatabase question;

    /**
     * Returns null for any question type the switch does not list, so callers must check the
     * result before calling submitAnswers.
     */
    public static Answer create(Context context, String answerKey, SurveyType surveyType, QuestionType questionType, SurveyDatabase question) {
        Answer answer = null;
        switch (questionType) {
            case DropDown:
                answer = new DropDownAnswer();
                break;
            case Scale:
                answer = new ScaleAnswer();
                break;
            case SingleSelect:
            case MultiSelect:
                answer = new ChoiceAnswer();
                break;
            case TextInput:
                answer = new TextAnswer();
                break;
            case DateTime:
                answer = new DateAnswer();
                break;
            case PersonalInfo:
                answer = new PersonalInfoAnswer();
                break;
            default:
                break;
        }

        // The fields are set only on a created handler. Every subclass writes through question, so
        // it must be set before answers are submitted.
        if (answer != null) {
            answer.questionType = questionType;

            answer.question = question;
        }

        return answer;
    }

    /**
     * Subclasses override this to read their own keys from the parsed answer map and write rows
     * for one result id and question key; called on a plain Answer it always throws.
     */
    public void submitAnswers(LinkedTreeMap answers, Long resultId, String questionKey) {
        throw new NullPointerException();
    }

}
