/*
 * Copies each non-null field of the "info" map into result rows named after the field key, after
 * marking the question answered.
 */
package com.mitenix.asking.answer;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class PersonalInfoAnswer extends Answer {

    @Override
    public void submitAnswers(LinkedTreeMap answers, Long resultId, String questionKey) {
        LinkedTreeMap values = (LinkedTreeMap) answers.get("info");
        // An empty info map returns without writing anything, not even an answered 0 row.
        if (values.size() == 0) {
            return;
        }
        ArrayList<String> keys = new ArrayList(values.keySet());
        if (keys.size() > 0) {
            this.question.writeResultInfo("answered", resultId, questionKey, 1);
            for (String key : keys) {
                Object value = values.get(key);
                if (value != null) {
                    // The map key itself becomes the row name, so every key sent in "info" reaches
                    // writeResultInfo unchanged.
                    this.question.writeResultInfo(key, resultId, questionKey, value);
                }
            }
        } else {
            this.question.writeResultInfo("answered", resultId, questionKey, 0);
        }
    }

}
