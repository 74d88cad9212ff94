/*
 * Records a single- or multi-select answer as one choice row per selected item, plus free text
 * attached to the item -1.
 */
package com.mitenix.asking.answer;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class ChoiceAnswer extends Answer {

    @Override
    public void submitAnswers(LinkedTreeMap answers, Long resultId, String questionKey) {
        // The "choices" list must be present; its numbers come from the parsed map and are written
        // as long values.
        ArrayList<Number> items = (ArrayList<Number>) answers.get("choices");
        String otherValue = null;
        if (answers.containsKey("ohter")) {
            otherValue = (String) answers.get("ohter");
        }
        // Example: choices [2, -1] with "ohter" = "abc" writes answered 1, choice 2, answered 1,
        // choice -1, other_text "abc". An empty list writes only answered 0.
        if (items.size() > 0) {
            for (Number item : items) {
                this.question.writeResultInfo("answered", resultId, questionKey, 1);

                this.question.writeResultInfo("choice", resultId, questionKey, item.longValue());
                // Other
                if (otherValue != null && otherValue.length() > 0 && item.intValue() == -1) {
                    this.question.writeResultInfo("other_text", resultId, questionKey, otherValue);
                }

            }
        } else {
            this.question.writeResultInfo("answered", resultId, questionKey, 0);
        }
    }

}
