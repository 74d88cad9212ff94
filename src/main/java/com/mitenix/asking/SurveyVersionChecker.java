/*
 * Decides whether this app can open a survey by checking each question's type and version in a
 * parsed main.json.
 */
package com.mitenix.asking;

import java.util.List;
import java.util.Map;

/**
 * Tells whether a survey was made by a newer app than this one.
 */
public class SurveyVersionChecker {

    /**
     * True when main.json holds a question of a type this app does not know, or one whose
     * "version" is above the version this app writes for that type. No main.json gives false.
     */
    public static boolean requiresNewerVersion(Map mainJson) {
        if (mainJson == null) {
            return false;
        }
        Object questions = mainJson.get("questionarray");
        // A missing or non-list questionarray gives false.
        if (!(questions instanceof List)) {
            return false;
        }
        for (Object item : (List) questions) {
            Map question = (Map) item;
            Number typeCode = (Number) question.get("questiontype");
            // A question without questiontype is treated like one of an unknown type.
            QuestionType type = typeCode == null ? null : QuestionType.getQuestionType(typeCode.intValue());
            if (type == null) {
                // The first unknown question ends the scan.
                return true;
            }
            Number version = (Number) question.get("version");
            // A missing version passes. Since toTypeCode gives 1, a question with version 2
            // returns true and one with version 1 does not.
            if (version != null && version.intValue() > QuestionHelper.toTypeCode(type, question)) {
                return true;
            }
        }
        return false;
    }
}
