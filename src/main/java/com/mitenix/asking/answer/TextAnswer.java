/*
 * Stores a text answer under "text"; only a missing or null value counts as unanswered.
 */
package com.mitenix.asking.answer;

import com.google.gson.internal.LinkedTreeMap;

public class TextAnswer extends Answer {

    @Override
    public void submitAnswers(LinkedTreeMap answers, Long resultId, String questionKey) {
        String value = null;
        if (answers.containsKey("text")) {
            value = (String) answers.get("text");
        }
        // An empty string still writes answered 1, while DateAnswer treats an empty value as
        // unanswered.
        if (value != null) {
            this.question.writeResultInfo("answered", resultId, questionKey, 1);

            this.question.writeResultInfo("text", resultId, questionKey, value);
        } else {
            this.question.writeResultInfo("answered", resultId, questionKey, 0);
        }
    }

}
