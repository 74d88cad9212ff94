/*
 * Gives the format version written for questions, which SurveyVersionChecker compares with each
 * question's stored version.
 */
package com.mitenix.asking;

import java.util.Map;

/**
 * Question format versions of this app.
 */
public class QuestionHelper {

    /**
     * The format version this app writes for a question of the given type, stored as its
     * "version". Every type is at version 1; the question itself is not looked at yet.
     */
    public static Integer toTypeCode(QuestionType type, Map question) {
        return 1;
    }
}
