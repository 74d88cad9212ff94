package com.mitenix.asking;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.mitenix.asking.database.SurveyDatabase2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for survey JSON, result pages and survey kinds.
 */
public class AppUtils {

    private static final int[] chartColors = {
            Color.rgb(66, 133, 244), Color.rgb(219, 68, 55), Color.rgb(244, 180, 0),
            Color.rgb(15, 157, 88), Color.rgb(171, 71, 188), Color.rgb(0, 172, 193),
            Color.rgb(255, 112, 67), Color.rgb(158, 157, 36)};

    /**
     * The parsed JSON object, or null for null or malformed text.
     */
    public static LinkedTreeMap parseJson(String json) {
        try {
            return (LinkedTreeMap) new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Status bit 1 is a friend survey and 0x400 a public one; anything else is a draft.
     */
    public static ResultBundleKey getResultBundleKey(Long status) {
        if ((status & 1) != 0) {
            return ResultBundleKey.FRIEND;
        } else if ((status & 0x400) != 0) {
            return ResultBundleKey.PUBLIC;
        }
        return ResultBundleKey.DRAFT;
    }

    /**
     * The qid of a question or answer that has none, from its index.
     */
    public static String qidForIndex(int index) {
        return String.valueOf(index);
    }

    /**
     * The label of a respondent: the reply's location, counted from 1.
     */
    public static String resultTitle(long location) {
        return String.format("#%d", location + 1);
    }

    /**
     * An ARGB colour for chart entry index, cycling through a fixed palette.
     */
    public static Integer getChartColor(int index) {
        return chartColors[index % chartColors.length];
    }

    public static <T> ArrayList<T> copyList(ArrayList<T> list) {
        return new ArrayList<T>(list);
    }

    public static ArrayList<Map> normalizeChoices(ArrayList<Map> choices) {
        return copyList(choices);
    }

    /**
     * True when the survey's stored main.json has a personal-info question.
     */
    public static boolean hasPersonalQuestion(SurveyDatabase2 database, String sid) {
        LinkedTreeMap survey = parseJson(database.getSurveyValue(sid, "main_json", true));
        if (survey != null && survey.get("questionarray") instanceof List) {
            for (Object question : (List) survey.get("questionarray")) {
                Number type = (Number) ((Map) question).get("questiontype");
                if (type != null && QuestionType.PersonalInfo == QuestionType.getQuestionType(type.intValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One result page per question, and for the personal-info question one page per field of its
     * info_array.
     */
    public static ArrayList<HashMap> buildPages(LinkedTreeMap survey) {
        ArrayList<HashMap> pages = new ArrayList<HashMap>();
        List questions = (List) survey.get("questionarray");
        for (int i = 0; questions != null && i < questions.size(); i++) {
            Map question = (Map) questions.get(i);
            if (QuestionType.PersonalInfo == typeOf(question)) {
                addInfoPages(pages, question, i);
            } else {
                pages.add(newPage(question, i));
            }
        }
        return pages;
    }

    /**
     * A copy of the survey's questions, to be turned into pages by prepareQuestions.
     */
    public static ArrayList getQuestions(LinkedTreeMap survey) {
        return new ArrayList((List) survey.get("questionarray"));
    }

    /**
     * Replaces the questions in the list by the personal-info pages, then the page of the question
     * with this qid; a personal-info question's page gets infoType.
     */
    public static void prepareQuestions(ArrayList list, String qid, PersonalInfoType infoType) {
        ArrayList questions = new ArrayList(list);
        list.clear();
        for (int i = 0; i < questions.size(); i++) {
            Map question = (Map) questions.get(i);
            if (QuestionType.PersonalInfo == typeOf(question)) {
                addInfoPages(list, question, i);
            }
        }
        for (int i = 0; i < questions.size(); i++) {
            Map question = (Map) questions.get(i);
            HashMap page = newPage(question, i);
            if (page.get("qid").equals(qid)) {
                if (QuestionType.PersonalInfo == typeOf(question)) {
                    HashMap info = new HashMap();
                    info.put("personalinfotype", infoType);
                    page.put("subpage_info", info);
                }
                list.add(page);
                return;
            }
        }
    }

    private static QuestionType typeOf(Map question) {
        return QuestionType.getQuestionType(((Number) question.get("questiontype")).intValue());
    }

    private static HashMap newPage(Map question, int index) {
        HashMap page = new HashMap();
        page.put("question_index", index);
        page.put("questiontype", typeOf(question));
        page.put("qid", question.containsKey("qid") ? (String) question.get("qid") : qidForIndex(index));
        return page;
    }

    private static void addInfoPages(ArrayList pages, Map question, int index) {
        List<String> keys = Arrays.asList(new PersonalInfoFields().fieldKeys);
        List infoArray = (List) ((Map) question.get("questionbody")).get("info_array");
        for (int j = 0; infoArray != null && j < infoArray.size(); j++) {
            HashMap info = new HashMap();
            info.put("personalinfotype", PersonalInfoType.values()[keys.indexOf(((Map) infoArray.get(j)).get("id")) + 1]);
            HashMap page = newPage(question, index);
            page.put("subpage_info", info);
            pages.add(page);
        }
    }
}
