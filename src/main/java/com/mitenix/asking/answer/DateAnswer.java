/*
 * Stores a date answer as the raw string under "date"; a missing, null or empty value counts as
 * unanswered.
 */
package com.mitenix.asking.answer;

import com.google.gson.internal.LinkedTreeMap;

public class DateAnswer extends Answer {

    @Override
    public void submitAnswers(LinkedTreeMap answers, Long resultId, String questionKey) {
        String value = null;
        if (answers.containsKey("date")) {
            value = (String) answers.get("date");
        }
        // An empty string counts as no answer here, while TextAnswer treats it as answered.
        if (value == null || value.length() == 0) {
            this.question.writeResultInfo("answered", resultId, questionKey, 0);
        } else {
            this.question.writeResultInfo("answered", resultId, questionKey, 1);

            this.question.writeResultInfo("date", resultId, questionKey, value);
        }
    }

}
