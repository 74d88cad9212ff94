/*
 * Selects the survey database and the folder for a survey; BUNDLE_ID is the key it is passed under
 * in argument maps.
 */
package com.mitenix.asking;

/**
 * Which database and folder a survey lives in: the user's own surveys or a share folder's.
 */
public enum SurveyType {
    SurveyMySurvey,
    SurveyShareFolderSurvey;

    public static String BUNDLE_ID = SurveyType.class.getSimpleName();
}
