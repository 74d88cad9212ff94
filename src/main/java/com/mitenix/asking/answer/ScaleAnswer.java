/*
 * Stores a scale answer from "value" as a whole number; a missing value marks the question
 * unanswered.
 */
package com.mitenix.asking.answer;

import com.google.gson.internal.LinkedTreeMap;

public class ScaleAnswer extends Answer {

    @Override
    public void submitAnswers(LinkedTreeMap answers, Long resultId, String questionKey) {
        Number value = (Number) answers.get("value");
        if (value != null) {
            this.question.writeResultInfo("answered", resultId, questionKey, 1);

            // longValue drops any fraction, so 4.0 is stored as 4 and 4.7 is also stored as 4.
            this.question.writeResultInfo("value", resultId, questionKey, value.longValue());
        } else {
            this.question.writeResultInfo("answered", resultId, questionKey, 0);
        }
    }

}
