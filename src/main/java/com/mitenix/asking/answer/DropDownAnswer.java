/*
 * Records a drop-down answer from the "choices" list, keeping only its first item.
 */
package com.mitenix.asking.answer;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class DropDownAnswer extends Answer {

    @Override
    public void submitAnswers(LinkedTreeMap answers, Long resultId, String questionKey) {
        ArrayList<Number> items = (ArrayList<Number>) answers.get("choices");
        // Items after index 0 are ignored; for example [4, 7] writes answered 1 and choice 4.
        if (items.size() > 0) {
            this.question.writeResultInfo("answered", resultId, questionKey, 1);

            this.question.writeResultInfo("choice", resultId, questionKey, items.get(0).longValue());
        } else {
            this.question.writeResultInfo("answered", resultId, questionKey, 0);
        }
    }

}
