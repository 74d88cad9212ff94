/*
 * Base list adapter for editing one question. The constructor reads the survey id, question index,
 * survey type, mode and question map from the argument map, and derives the question type and
 * version from "questiontype". It then calls initNew in NEW mode or initFromData otherwise, so
 * subclass overrides run inside this constructor. saveQuestion builds a fresh question map through
 * fillQuestionData and createQuestionBody and hands it to saveCallback. handleNavigation then pops
 * the back stack or asks addCallback for the next index, depending on nextAction.
 */
package com.mitenix.asking.question;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.QuestionHelper;
import com.mitenix.asking.QuestionType;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.fragment.QuestionFragment;

import java.util.Map;

public class QuestionEditor extends SectionedAdapter {

    /**
     * What handleNavigation does after a save or a discard; NONE stays put.
     */
    public enum NavAction {
        NONE,
        ADD,
        BACK,
    }

    protected Context context2;
    protected LayoutInflater inflater;

    protected Map arguments;
    protected String surveyId;
    protected Integer questionIndex;
    protected SurveyType surveyType;
    protected QuestionFragment.Mode mode;
    protected com.google.gson.internal.LinkedTreeMap questionData;
    protected com.google.gson.internal.LinkedTreeMap questionBody;
    protected QuestionType questionType;
    protected Integer version;
    protected String questionId;
    protected boolean requireAnswer;

    /**
     * Receives questionIndex + 1 when nextAction is ADD.
     */
    public QuestionFragment.IndexCallback addCallback;
    public QuestionFragment.QuestionListener saveCallback;
    public ArrayCallback callback;
    public NavAction nextAction;
    /**
     * Once set, later saveQuestion calls return at once; nothing in this class clears it.
     */
    protected boolean saving;

    public QuestionEditor(Context context, ListView listView, Map arguments) {
        super(context, listView);
        this.context2 = context;
        this.inflater = LayoutInflater.from(this.context2);
        this.arguments = arguments;

        // Every argument is optional; a missing key leaves its field null.
        if (this.arguments.containsKey("surveyid")) {
            this.surveyId = (String) this.arguments.get("surveyid");
        }

        if (this.arguments.containsKey("question_index")) {
            this.questionIndex = ((Integer) this.arguments.get("question_index")).intValue();
        }

        if (this.arguments.containsKey(SurveyType.BUNDLE_ID)) {
            this.surveyType = (SurveyType) this.arguments.get(SurveyType.BUNDLE_ID);
        }

        if (this.arguments.containsKey(QuestionFragment.Mode.BUNDLE_ID)) {
            this.mode = (QuestionFragment.Mode) this.arguments.get(QuestionFragment.Mode.BUNDLE_ID);
        }

        if (this.arguments.containsKey("bundle_question")) {
            this.questionData = (com.google.gson.internal.LinkedTreeMap) this.arguments.get("bundle_question");

            if (this.questionData.containsKey("questiontype")) {
                // The value must be a Double, as Gson stores JSON numbers in these maps; it is
                // truncated to an int before the lookup.
                double questionTypeValue = (Double) this.questionData.get("questiontype");
                this.questionType = QuestionType.getQuestionType((int) questionTypeValue);
                this.version = QuestionHelper.toTypeCode(this.questionType, null);
            }

            if (this.questionData.containsKey("qid")) {
                this.questionId = (String) this.questionData.get("qid");
            }
        }

        // Any mode other than NEW, including a null mode, loads from questionData, so that map
        // must be present then.
        if (this.mode == QuestionFragment.Mode.NEW) {
            this.initNew();
        } else {
            this.initFromData();
        }
    }

    // Implemented by concrete question editors
    public void onSecondaryAction() {
        // throw null raises a NullPointerException, so a subclass that doesn't override this fails
        // when the action runs.
        throw null;
    }

    // Implemented by concrete question editors
    public void onPrimaryAction() {
        throw null;
    }

    public void handleNavigation() {
        // nextAction must be set before this runs; a switch on a null enum throws
        // NullPointerException.
        switch (this.nextAction) {
            case BACK:
                ((MyTabsActivity) this.context2).currentFragmentManager().popBackStack();
                break;

            case ADD:
                if (this.addCallback != null) {
                    // Unboxing questionIndex requires the "question_index" argument. For example,
                    // index 2 asks for a new question at 3.
                    this.addCallback.onIndexSelected(this.questionIndex + 1);
                }
                break;

            default:
                break;
        }
    }

    protected boolean isEditMode() {
        return this.mode == QuestionFragment.Mode.EDIT;
    }

    protected void initNew() {
        this.requireAnswer = false;
    }

    protected com.google.gson.internal.LinkedTreeMap createQuestionBody() {
        return new com.google.gson.internal.LinkedTreeMap<>();
    }

    protected void initFromData() {
        // requireanswer is stored as a number: 1.0 gives true and 0.0 gives false. A missing key
        // keeps the current value.
        if (this.questionData.containsKey("questionbody")) {
            this.questionBody = (com.google.gson.internal.LinkedTreeMap) this.questionData.get("questionbody");
        }

        if (this.questionData.containsKey("requireanswer")) {
            double answerOpt = (Double) this.questionData.get("requireanswer");
            this.requireAnswer = ((int) answerOpt != 0);
        }
    }

    protected void saveQuestion() {
        // Guards against a second save from repeated taps.
        if (this.saving) {
            return;
        }

        this.saving = true;
        // A fresh map replaces the loaded one, so keys that fillQuestionData doesn't write are not
        // carried over.
        this.questionData = new com.google.gson.internal.LinkedTreeMap<>();
        this.fillQuestionData(this.questionData);

        // For the base class only EDIT passes this test. Subclasses that widen isEditMode let NEW
        // reach onAnswersChanged.
        if (this.questionData != null && this.isEditMode()) {
            switch (this.mode) {
                case NEW:
                    if (this.saveCallback != null) {
                        this.saveCallback.onAnswersChanged(this.questionData);
                    }
                    break;

                case EDIT:
                    if (this.saveCallback != null) {
                        this.saveCallback.onQuestionSaved(this.questionData, this.questionIndex);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    protected void fillQuestionData(com.google.gson.internal.LinkedTreeMap object) {
        // Numbers are written as doubles, the same form initFromData and the constructor read
        // back.
        object.put("questiontype", (double) QuestionType.getValue(this.questionType));
        object.put("questionbody", this.createQuestionBody());

        if (this.version != null) {
            object.put("version", (double) this.version);
        }

        if (this.questionId != null) {
            object.put("qid", this.questionId);
        }

        // Only a true value is written; on reload, a missing key leaves requireAnswer at its
        // default false.
        if (this.requireAnswer) {
            object.put("requireanswer", 1.0);
        }
    }
}
