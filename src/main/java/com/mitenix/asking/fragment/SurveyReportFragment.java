/*
 * Shows a survey's result summary and drives downloading, analysing and exporting its replies.
 * onActivityCreated reads the argument bundle, opens the local SurveyDatabase, builds the summary
 * rows from the result map and sets the button state. The analyze button, the first summary row
 * and the export menu item each record a pending action in mAction. requestDownloadOrProceed first
 * downloads missing results through ResultPageLoader, whose callbacks then dispatch that action.
 * Export asks for a format and a destination, then writes CSV/TSV one row at a time or draws the
 * PDF one page at a time, with each step posted to the main looper under a shared progress dialog.
 * An ExportCallback then hands the finished file to another app through a FileProvider URI.
 */
package com.mitenix.asking.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.Gender;
import com.mitenix.asking.PersonalInfoFields;
import com.mitenix.asking.PersonalInfoType;
import com.mitenix.asking.QuestionType;
import com.mitenix.asking.R;
import com.mitenix.asking.ResultBundleKey;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.sync.ResultPageLoader;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyReportFragment extends Fragment implements ResultPageLoader.Listener, TaskResultListener {

    /**
     * The action chosen before a possible download; dispatchPendingAction runs it once results are
     * local and then resets it to NONE.
     */
    private ExportAction_SurveyReportFragment mAction;
    private SurveyType mSurveyType;
    private ListView mListView;
    private Button mButton;
    private HashMap mBundleItem;
    private HashMap mResult;

    private SectionedAdapter mSectionAdapter;
    /**
     * True when the next value written starts a new line; escapeCSV_TSV reads and clears it to
     * decide whether to put a separator first, and it is set again after every CRLF.
     */
    private boolean mAtLineHead;
    /**
     * Set by the format dialog; it picks the escaping rules in escapeCSV_TSV and the file
     * extension.
     */
    private ExportFileType_SurveyReportFragment mExportFileType;
    /**
     * Holds the localized label of the chosen destination; exportAndShare compares it with the
     * same string resources to pick the email or open-in path.
     */
    private String mExportMethod;

    private String mSurveyId;
    /**
     * Taken from ans_count; isExportBlocked uses it for surveys with status bit 0x400.
     */
    private Number mExpectedSampleSize;
    /**
     * ans_count from the server summary; hasMoreToDownload compares it with mResultCount, the
     * number of results stored in the local database.
     */
    private int mAnswerCount;
    private int mResultCount;
    private SurveyDatabase mDB;
    private SurveyDatabase2 mDB2;
    private LinkedTreeMap mSurveyJson;
    /**
     * mItems and mDetails are parallel lists: the summary row at position i shows mItems[i] as its
     * title and mDetails[i] as its value.
     */
    private ArrayList<String> mItems;
    private ArrayList<Object> mDetails;

    /**
     * Set while a member request is pending so that fetchMemberInfo does not submit a second one;
     * onTaskResult clears it.
     */
    private boolean mDownloadSessionInProgress;
    /**
     * mProgressDialog and mProgressDialogFrag are set together by showProgressDialog and cleared
     * together by dismissProgressDialog; while the dialog is non-null, another show request is
     * ignored.
     */
    private ProgressDialog mProgressDialog;
    private ProgressDialogFragment mProgressDialogFrag;
    private PersonalInfoFields mPersonalInfoFields;


    enum ExportFileType_SurveyReportFragment
    {
        EXPORT_FILE_TYPE_UNKNOWN,
        EXPORT_FILE_TYPE_CSV,
        EXPORT_FILE_TYPE_TSV,
        EXPORT_FILE_TYPE_PDF
    }

    enum ExportAction_SurveyReportFragment
    {
        NONE,
        ANALYZE_BUTTON,
        EXPORT_BUTTON,
        VIEWABLE_REPLIES
    }


    /**
     * Puts both maps in the arguments under the keys that onActivityCreated reads back; specMap
     * becomes mResult, the summary counts and times.
     */
    public static SurveyReportFragment newInstance(HashMap itemMap, HashMap specMap)
    {
        Bundle args = new Bundle();
        args.putSerializable("bundle_item", itemMap);
        args.putSerializable("bundle_survey_result", specMap);
        SurveyReportFragment fragment = new SurveyReportFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Writes one result per call and then posts itself for index + 1, so the main thread can
     * redraw the progress bar between rows. The index is both the database key and the progress
     * value, and the id column is index + 1 (index 0 writes "1"). An exception in a posted step
     * closes the stream and dismisses the dialog, and callback is not called.
     */
    private void writeRespondentRows(final FileOutputStream data, final int index, final int count, final ArrayList questions, final ExportCallback callback) throws IOException
    {
        mProgressDialog.setProgress(index + 1);

        // A missing or zero result_ignored value means the row is exported; ignored results write
        // nothing but still advance the progress.
        Long result = (Long)mDB.querySurveyValue("result_ignored", (long) index);
        if (result == null || 0 == result)
        {
            // write answer
            String outs = String.valueOf(index + 1);
            // mAtLineHead is true here, so the id column goes out without a leading separator.
            data.write(escapeCSV_TSV(outs).getBytes());

            // result json
            String resultStr = (String)mDB.querySurveyValue("result_json", (long) index);
            LinkedTreeMap resultMap = AppUtils.parseJson(resultStr);

            // info
            writePersonInfoColumns(data, resultMap, questions);

            // answer
            writeAnswerColumns(data, resultMap, questions);

            // line feed
            data.write("\r\n".getBytes());
            // Prepares the first column of the next row to be written without a separator.
            mAtLineHead = true;
        }

        // With count 3, calls run for indexes 0, 1 and 2, and only the call for index 2 reaches
        // the callback.
        if ((index + 1) < count)
        {
            // more results, wait
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // This runs after the scheduling call has returned, so failures from later
                        // rows are caught here and not by exportToFile.
                        writeRespondentRows(data, index + 1, count, questions, callback);
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            data.close();
                        }
                        catch (Exception e2)
                        {
                        }

                        dismissProgressDialog();
                    }
                }
            }, 0);
            return ;
        }

        // Reached only from the call for the last index, so the callback fires once per export.
        callback.onComplete();
    }


    /**
     * Builds the SurveyPageFragment for one page entry and adds it to the activity's current
     * container. Drawing waits for the PdfPageLayoutListener, because the view has no final size
     * until layout has run.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    final void printReportPage(final PrintedPdfDocument document, final int index, final ArrayList<HashMap> pages, final ExportCallback outer)
    {
        mProgressDialog.setProgress(index + 1);

        HashMap map = pages.get(index);
        // Each page entry names the question it shows through question_index, which is a position
        // in questionarray.
        int qIndex = Integer.valueOf((Integer)map.get("question_index"));
        ArrayList questions = (ArrayList)mSurveyJson.get("questionarray");
        LinkedTreeMap question = (LinkedTreeMap)questions.get(qIndex);
        SurveyPageFragment fragment = SurveyPageFragment.newInstance(mBundleItem, mDB, question, map, 0L);

        fragment.preloaded = true;
        FragmentManager fm = ((MyTabsActivity)getActivity()).currentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment);
        // commitNow creates the fragment's view synchronously, so getView() below is not null.
        ft.commitNow();

        ViewTreeObserver observer = fragment.getView().getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new PdfPageLayoutListener(this, observer, fragment, index, document, fm, pages, outer));
    }


    /**
     * Escape CSV or TSV.
     */
    private String escapeCSV_TSV(String value)
    {
        // Doubles embedded quotes first, so a"b becomes a""b before any enclosing quotes are
        // added.
        value = value.replaceAll("\"", "\"\"");

        // PDF and unknown types fall through, so the value returns with quotes doubled and no
        // separator.
        switch (mExportFileType)
        {
            case EXPORT_FILE_TYPE_CSV:
                // enclose with double quotes
                if (value.indexOf(',') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('"') >= 0)
                {
                    // For example, x,y becomes "x,y"; it then becomes ,"x,y" if it is not the
                    // first column of the line.
                    value = "\"" + value + "\"";
                }

                // no separator before the first column of a line
                if (mAtLineHead)
                {
                    mAtLineHead = false;
                }
                else
                {
                    value = "," + value;
                }
                break;

            case EXPORT_FILE_TYPE_TSV:
                // enclose with double quotes
                if (value.indexOf('\n') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\t') >= 0)
                {
                    value = "\"" + value + "\"";
                }

                if (mAtLineHead)
                {
                    mAtLineHead = false;
                }
                else
                {
                    value = "\t" + value;
                }

                break;
        }

        return value;
    }


    /**
     * Writes one column per entry of the personal-info question's info_array, in the same order
     * writeHeaderRow uses for the labels. The question comes from the survey's person_info_idx,
     * while the answer card comes from the result's own person_info_idx, which falls back to the
     * survey's value. If the survey has none, nothing is written, matching the header.
     */
    private void writePersonInfoColumns(final FileOutputStream data, final LinkedTreeMap result, final ArrayList questions) throws IOException
    {
        ArrayList answeredArray = (ArrayList)result.get("answeredarray");

        int card_index = 0;
        Number askIdx = (Number)mSurveyJson.get("person_info_idx");
        Number ansIdx = (Number)result.get("person_info_idx");
        if (ansIdx == null)
        {
            ansIdx = askIdx;
        }

        if (askIdx == null || ansIdx == null)
        {
            return;
        }
        else
        {
            card_index = ansIdx.intValue();
        }

        LinkedTreeMap card_map = null;
        // When the card index is past the end of answeredarray, card_map stays null and every
        // column reads not_answered.
        if (answeredArray.size() > card_index)
        {
            card_map = (LinkedTreeMap)((LinkedTreeMap)answeredArray.get(card_index)).get("info");
        }

        LinkedTreeMap question = (LinkedTreeMap)questions.get(askIdx.intValue());
        LinkedTreeMap questionbody = (LinkedTreeMap)question.get("questionbody");
        ArrayList infoArray = (ArrayList)questionbody.get("info_array");
        for (int i = 0; i < infoArray.size(); i++)
        {
            Map 	itemMap = (Map)infoArray.get(i);
            String 	id = (String)itemMap.get("id");
            Object 	value = null;

            if (null != card_map)
            {
                value = card_map.get(id);
            }

            // Gender is stored as a number and turned into a label through Gender.getGenderType.
            if (id.equals("gender"))
            {
                String genderStr = "";
                if (null == value)
                {
                    genderStr = getString(R.string.not_answered);
                }
                else
                {
                    switch(Gender.getGenderType(((Number)value).intValue()))
                    {
                        case MALE:
                            genderStr = getString(R.string.male);
                            break;
                        case FEMALE:
                            genderStr = getString(R.string.female);
                            break;
                        case UNKNOWN:
                            genderStr = getString(R.string.unknown);
                            break;
                    }
                }

                data.write(escapeCSV_TSV(genderStr).getBytes());
            }
            else if (id.equals("birthyear"))
            {
                String  yearStr = "";
                if (null == value)
                {
                    yearStr = getString(R.string.not_answered);
                }
                else
                {
                    // The year is written as a plain integer, so 1990.0 from JSON becomes "1990".
                    int iVal = ((Number)value).intValue();
                    yearStr = String.valueOf(iVal);
                }

                data.write(escapeCSV_TSV(yearStr).getBytes());
            }
            else if (id.equals("birthdate"))
            {
                String  strValue = "";
                if (null == value)
                {
                    strValue = getString(R.string.not_answered);
                }
                else
                {
                    // Dates are parsed and reformatted through AppUtils, so the file uses the
                    // app's date format rather than the raw JSON string.
                    Date date = AppUtils.parseDate((String)value);
                    strValue = AppUtils.formatDate(date);
                }

                data.write(escapeCSV_TSV(strValue).getBytes());
            }
            else
            {
                String strValue = "";
                // For any other field an empty string counts as unanswered, the same as a missing
                // one.
                if (null == value || ((String)value).isEmpty())
                {
                    strValue = getString(R.string.not_answered);
                }
                else
                {
                    strValue = (String)value;
                }

                data.write(escapeCSV_TSV(strValue).getBytes());
            }
        }
    }


    /**
     * For each question in questionarray order, finds its answer and writes the columns for its
     * type. The count and order of columns must match writeHeaderRow exactly. Question types
     * outside this switch write no columns here and none in the header.
     */
    private void writeAnswerColumns(final FileOutputStream data, final LinkedTreeMap result, final ArrayList questions) throws IOException
    {
        ArrayList answers = (ArrayList)result.get("answeredarray");

        // question
        for (int i = 0; i < questions.size(); i++)
        {
            LinkedTreeMap question = (LinkedTreeMap)questions.get(i);

            String 	qid = (String)question.get("qid");
            LinkedTreeMap 	answer = null;
            // Answers are matched by qid. When a compared entry or the question lacks a qid, the
            // answer at the question's own position i is used if there is one; for example,
            // question 2 takes answers[2].
            for (int q = 0; q < answers.size(); q++)
            {
                LinkedTreeMap    ansDict = (LinkedTreeMap)answers.get(q);
                String      ansQid = (String)ansDict.get("qid");

                if (qid != null && ansQid != null)
                {
                    if (ansQid.equals(qid))
                    {
                        answer = ansDict;
                        break;
                    }
                }
                else if (i < answers.size())
                {
                    answer = (LinkedTreeMap)answers.get(i);
                    break;
                }
            }

            LinkedTreeMap  questionBody = (LinkedTreeMap)question.get("questionbody");
            QuestionType qType = QuestionType.getQuestionType(((Number)question.get("questiontype")).intValue());

            switch (qType)
            {
                case DropDown:
                case SingleSelect:
                {
                    ArrayList   choiceArray = (ArrayList)questionBody.get("choicearray");
                    ArrayList   choices = null;
                    if (answer != null)
                    {
                        choices = (ArrayList)answer.get("choices");
                    }

                    String strValue = "";
                    // Only the first selected choice is used; -1 stands for the "other" option and
                    // writes the other label.
                    if (null != choices && 0 != choices.size())
                    {
                        Number  choice = (Number)choices.get(0);
                        if (choice.intValue() != -1)
                        {
                            for (int j = 0; j < choiceArray.size(); j++)
                            {
                                LinkedTreeMap   choiceItem = (LinkedTreeMap)choiceArray.get(j);
                                Number      cid = (Number)choiceItem.get("cid");
                                // Choice items without a cid are looked up by position (choice 2
                                // means choiceArray[2]); items with a cid are matched on cid, so
                                // choice 2 picks the item whose cid is 2.
                                if (null == cid && choiceArray.size() > choice.intValue())
                                {
                                    strValue = (String)((LinkedTreeMap)choiceArray.get(choice.intValue())).get("choicetext");
                                }
                                else
                                {
                                    if (cid.intValue() == choice.intValue())
                                    {
                                        strValue = (String)choiceItem.get("choicetext");
                                    }
                                }

                                // Stops at the first match so a later item cannot overwrite it.
                                if (!strValue.isEmpty())
                                {
                                    break;
                                }
                            }
                        }
                        else
                        {
                            strValue = getString(R.string.other);
                        }
                    }

                    if (strValue.isEmpty())
                    {
                        // An unanswered or unmatched single choice writes "?", not the
                        // not_answered text used by the other types.
                        strValue = defaultPlaceholder();
                    }

                    data.write(escapeCSV_TSV(strValue).getBytes());

                    // When addotherchoice is 1, an extra column carries the "other" text, read
                    // from the answer key "ohter", or an empty string when there is none.
                    if (questionBody.containsKey("addotherchoice") && 1 == ((Number)questionBody.get("addotherchoice")).intValue())  // other
                    {
                        String value = null != answer ? (String)answer.get("ohter") : null;
                        if (null == value)
                        {
                            value = "";
                        }

                        data.write(escapeCSV_TSV(value).getBytes());
                    }
                }
                break;

                case Scale:
                {
                    Number  num = null;
                    if (null != answer)
                    {
                        num = (Number)answer.get("value");
                    }

                    String  strValue = "";
                    if (null == num)
                    {
                        strValue = getString(R.string.not_answered);
                    }
                    else
                    {
                        // A scale value is written as an integer, so 4.0 from JSON becomes "4".
                        strValue = String.valueOf(num.intValue());
                    }

                    data.write(escapeCSV_TSV(strValue).getBytes());
                }
                break;

                case MultiSelect:
                {
                    ArrayList ch = (ArrayList)questionBody.get("choicearray");

                    // choices
                    ArrayList choices = new ArrayList();
                    if (null != answer)
                    {
                        choices = (ArrayList)answer.get("choices");
                    }

                    // one column per choice: 1 if selected, else 0
                    for (int j = 0; j < ch.size(); j++)
                    {
                        // A choice without a cid is identified by its position j; for example,
                        // choices [0, 2] mark the first and third items of a list without cids.
                        int cid = j;
                        Number n = (Number)((LinkedTreeMap)ch.get(j)).get("cid");
                        if (null != n)
                        {
                            cid = n.intValue();
                        }

                        boolean found = false;
                        if (null != choices)
                        {
                            for (int m = 0; m < choices.size(); m++)
                            {
                                int selectedId = ((Number)choices.get(m)).intValue();
                                if (selectedId == cid)
                                {
                                    found = true;
                                    break;
                                }
                            }
                        }

                        if (found)
                        {
                            data.write(escapeCSV_TSV("1").getBytes());
                        }
                        else
                        {
                            data.write(escapeCSV_TSV("0").getBytes());
                        }
                    }

                    if (questionBody.containsKey("addotherchoice") && 1 == ((Number)questionBody.get("addotherchoice")).intValue())  // other
                    {
                        // "Other" counts as selected only when the last selected id is -1; then a
                        // 1 and the other text follow, and otherwise a 0 and an empty column.
                        if (null != choices && !choices.isEmpty() && ((Number)choices.get(choices.size() - 1)).intValue() == -1)
                        {
                            data.write(escapeCSV_TSV("1").getBytes());		// selected

                            String value = (String)answer.get("ohter");
                            if (null == value)
                            {
                                value = "";
                            }

                            data.write(escapeCSV_TSV(value).getBytes());	// content.
                        }
                        else
                        {
                            data.write(escapeCSV_TSV("0").getBytes());		// selected

                            String value = null != answer ? (String)answer.get("ohter") : null;

                            // The empty column keeps the row aligned with the header's
                            // other-content column.
                            data.write(escapeCSV_TSV("").getBytes());
                        }
                    }
                }
                break;

                case DateTime:
                {
                    String  strDate = null;
                    if (null != answer)
                    {
                        strDate = (String)answer.get("date");
                    }

                    if (null != strDate)
                    {
                        Date date = AppUtils.parseDate(strDate);
                        // The stored date string is reparsed and formatted with the app's date
                        // format.
                        strDate = AppUtils.formatDate(date);
                    }
                    else
                    {
                        strDate = getString(R.string.not_answered);
                    }

                    data.write(escapeCSV_TSV(strDate).getBytes());
                }
                break;

                case TextInput:
                {
                    String value = null;
                    if (null != answer)
                    {
                        value = (String)answer.get("text");
                    }

                    // An empty text answer is treated as unanswered.
                    if (null == value || value.isEmpty())
                    {
                        value = getString(R.string.not_answered);
                    }

                    data.write(escapeCSV_TSV(value).getBytes());
                }
                break;

                default:
                    break;
            }
        }
    }


    /**
     * Refreshes the database so the list sees newly downloaded results, then pushes a
     * ResultListFragment for all respondents onto the back stack.
     */
    private void showRespondentList()
    {
        MyTabsActivity activity = (MyTabsActivity)getActivity();
        FragmentManager fm = activity.currentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = null;

        {
            mDB.refresh();

            fragment = ResultListFragment.newInstance(mBundleItem, mDB, null, PersonalInfoType.PersonalInfoTypeUnknown, null, 0L, SurveyDatabase.ResultFilter.ALL, getString(R.string.respondents));
        }

        ft.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment);
        ft.addToBackStack(null);
        ft.commit();	// finish current transaction.
    }


    /**
     * Builds the page list from the survey JSON and pushes a ResultStatisticFragment over it onto
     * the back stack, after refreshing the database.
     */
    private void showReplyList()
    {
        MyTabsActivity activity = (MyTabsActivity)getActivity();
        FragmentManager fm = activity.currentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = null;

        {
            mDB.refresh();

            ArrayList pages = AppUtils.buildPages(mSurveyJson);
            fragment = ResultStatisticFragment.newInstance(mBundleItem, mDB, pages, 0L);
        }

        ft.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment, null);
        ft.addToBackStack(null);
        ft.commit();	// finish current transaction.
    }


    /**
     * Cell text for a single-choice question with no usable answer.
     */
    private String defaultPlaceholder()
    {
        return "?";
    }


    /**
     * Writes the column titles in the same order the row writers use: id, the personal-info
     * labels, then each question's columns by type. It first sets mAtLineHead so that "id" goes
     * out without a leading separator.
     */
    private void writeHeaderRow(final FileOutputStream data, final ArrayList questions) throws IOException
    {
        mAtLineHead = true;
        data.write(escapeCSV_TSV("id").getBytes());

        Number askIdx = (Number)mSurveyJson.get("person_info_idx");
        if (askIdx != null)
        {
            LinkedTreeMap question = (LinkedTreeMap)questions.get(askIdx.intValue());
            LinkedTreeMap questionbody = (LinkedTreeMap)question.get("questionbody");

            ArrayList infoArray = (ArrayList)questionbody.get("info_array");
            for (int i = 0; i < infoArray.size(); i++)
            {
                Map     itemMap = (Map)infoArray.get(i);
                String  id = (String)itemMap.get("id");

                // Labels come from PersonalInfoFields by info id, so they follow the app's strings
                // rather than the survey JSON.
                data.write(escapeCSV_TSV(getString(mPersonalInfoFields.getLabelResId(id))).getBytes());
            }
        }

        for (int i = 0; i < questions.size(); i++)
        {
            LinkedTreeMap question = (LinkedTreeMap)questions.get(i);
            LinkedTreeMap questionbody = (LinkedTreeMap)question.get("questionbody");
            QuestionType qType = QuestionType.getQuestionType(((Number)question.get("questiontype")).intValue());
            String question_title = (String)question.get("questiondescription");

            switch (qType)
            {
                case DropDown:
                case SingleSelect:
                {
                    data.write(escapeCSV_TSV(question_title).getBytes());
                    if (questionbody.containsKey("addotherchoice") && 1 == ((Number)questionbody.get("addotherchoice")).intValue())  // other
                    {
                        // The other-content column is titled like Q_(other content), using the
                        // localized string.
                        String columnTitle = question_title + "_(" + getString(R.string.other_content) + ")";	// other_content
                        data.write(escapeCSV_TSV(columnTitle).getBytes());
                    }
                }
                break;

                case Scale:
                {
                    String s_text = (String)questionbody.get("startlabel");
                    Integer s_value = ((Number)questionbody.get("startvalue")).intValue();
                    String e_text = (String)questionbody.get("endlabel");
                    Integer e_value = ((Number)questionbody.get("endvalue")).intValue();

                    // For example, a scale titled Q from Bad=1 to Good=5 gets the column title Q
                    // (Bad:1, Good:5).
                    String columnTitle = question_title + " (" + s_text + ":" + s_value.toString() + ", " + e_text + ":" + e_value.toString() + ")";
                    data.write(escapeCSV_TSV(columnTitle).getBytes());
                }
                break;

                case MultiSelect:
                {
                    ArrayList ch = (ArrayList)questionbody.get("choicearray");
                    for (int m = 0; m < ch.size(); m++)
                    {
                        // One column per choice, titled like Q_(Red), matching the 0/1 columns in
                        // writeAnswerColumns.
                        String columnTitle = question_title + "_(" + (String)((LinkedTreeMap)ch.get(m)).get("choicetext") + ")";
                        data.write(escapeCSV_TSV(columnTitle).getBytes());
                    }

                    if (questionbody.containsKey("addotherchoice") && 1 == ((Number)questionbody.get("addotherchoice")).intValue())  // other
                    {
                        // Two extra columns, one for the 0/1 flag and one for the text, matching
                        // the two values written for a MultiSelect "other" answer.
                        String columnTitle = question_title + "_(" + getString(R.string.other) + ")";
                        data.write(escapeCSV_TSV(columnTitle).getBytes());

                        columnTitle = question_title + "_(" + getString(R.string.other_content) + ")";
                        data.write(escapeCSV_TSV(columnTitle).getBytes());
                    }
                }
                break;

                case DateTime:
                case TextInput:
                {
                    data.write(escapeCSV_TSV(question_title).getBytes());
                }
                break;

                default:
                    break;
            }
        }

        // line feed
        data.write("\r\n".getBytes());
        // Ends the header line so the first data row starts a fresh line.
        mAtLineHead = true;
    }


    /**
     * Maps each export type to its extension; the unknown type yields "unknown".
     */
    private String exportFileExtension(ExportFileType_SurveyReportFragment eType)
    {
        String ext = "unknown";
        switch(eType)
        {
            case EXPORT_FILE_TYPE_CSV:
                ext = "csv";
                break;
            case EXPORT_FILE_TYPE_TSV:
                ext = "tsv";
                break;
            case EXPORT_FILE_TYPE_PDF:
                ext = "pdf";
                break;
        }
        return ext;
    }


    private String buildFileName(String baseName, ExportFileType_SurveyReportFragment eType)
    {
        // For example, Survey with the CSV type gives Survey.csv.
        return baseName + "." + exportFileExtension(eType);
    }

    private String sanitizedSurveyTitle()
    {
        // A slash would act as a path separator in the file name, so A/B becomes A_B.
        return ((String)mBundleItem.get("questionnairetitle")).replaceAll("/", "_");
    }

    private Long getSurveyStatus()
    {
        // The status flags read here are tested bitwise in onExportClicked, isExportBlocked and
        // the section header.
        Long status = mDB2.getSurveyLong(mSurveyId, "status", true);
        return status;
    }

    /**
     * Measures the list at exactly its current width and with room for as much height as it needs,
     * so the result is the full content height. MeasureSpec packs its mode into the top two bits
     * of an int, so MAX_VALUE >> 2 is a size that still fits.
     */
    final int measureListHeight(ListView listView)
    {
        // Measure how large the needed area is
        listView.measure(
                View.MeasureSpec.makeMeasureSpec(listView.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST)
        );

        int h = listView.getMeasuredHeight();
        return h;
    }


    /**
     * Builds the summary rows from mResult. Most rows appear only when their key is present, but
     * the start and end rows are always added, with not_available or still_open as fallbacks. It
     * also refreshes mResultCount from the local database.
     */
    private void buildSummaryItems()
    {
        mItems = new ArrayList<String>();
        mDetails = new ArrayList<Object>();

        Number  num;
        Date    date;

        if (mResult.containsKey("viewable_count"))
        {
            // When present, this is the first row, which is the row onItemClicked reacts to.
            num = (Number)mResult.get("viewable_count");
            int     iVal = num.intValue();
            mItems.add(getString(R.string.viewable_replies));
            mDetails.add(String.valueOf(num));
        }

        if (mResult.containsKey("ans_count"))
        {
            num = (Number)mResult.get("ans_count");
            // ans_count feeds both the export check and the download count.
            mExpectedSampleSize = num;
            mAnswerCount = num.intValue();
            mItems.add(getString(R.string.number_of_all_replies));
            mDetails.add(String.valueOf(num));
        }

        if (mResult.containsKey("request_count"))
        {
            num = (Number)mResult.get("request_count");
            int     sample_count = num.intValue();
            mItems.add(getString(R.string.requested_reply_quantity));
            mDetails.add(String.valueOf(num));
        }

        String timeString = null;
        if (mResult.containsKey("starttime"))
        {
            String startTime = (String)mResult.get("starttime");
            date = AppUtils.parseDate(startTime);
            // Medium date and time in the default locale.
            timeString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
        }
        else
        {
            timeString = getString(R.string.not_available);
        }

        mItems.add(getString(R.string.start));
        mDetails.add(String.valueOf(timeString));

        if (mResult.containsKey("stoptime"))
        {
            String stopTime = (String)mResult.get("stoptime");
            date = AppUtils.parseDate(stopTime);
            timeString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
        }
        else
        {
            timeString = getString(R.string.still_open);
        }

        mItems.add(getString(R.string.end));
        mDetails.add(String.valueOf(timeString));

        if (mResult.containsKey("questioncount"))
        {
            num = (Number)mResult.get("questioncount");
            mItems.add(getString(R.string.number_of_question));
            mDetails.add(String.valueOf(num));
        }

        if (mResult.containsKey("cancel_count"))
        {
            num = (Number)mResult.get("cancel_count");
            mItems.add(getString(R.string.unfinished_survey));
            mDetails.add(String.valueOf(num));
        }

        if (mResult.containsKey("try_count"))
        {
            num = (Number)mResult.get("try_count");
            mItems.add(getString(R.string.times_of_survey_being_opened));
            mDetails.add(String.valueOf(num));
        }

        mResultCount = mDB.getResultCount().intValue();
    }


    /**
     * Called when the download finishes: the dialog closes, the button is refreshed because
     * results may now be complete, and the pending action runs.
     */
    @Override
    public void onComplete(ResultPageLoader fragment, Map info)
    {
        dismissProgressDialog();

        updateAnalyzeButton();

        dispatchPendingAction();
    }

    @Override
    public void onIndexChanged(ResultPageLoader fragment, Map info)
    {
        // The loader's index is zero-based, so after the first item the bar shows 1.
        int index = (Integer)info.get("index") + 1;
        mProgressDialog.setProgress(index);
    }

    /**
     * Only a 402 error is handled here; it shows a limit dialog built from the member level title
     * and frview_max in the response JSON. Other errors only close the dialog and leave mAction as
     * it is.
     */
    @Override
    public void onError(ResultPageLoader fragment, Map info)
    {
        dismissProgressDialog();

        TaskResult result = (TaskResult)info.get("error");
        if (null != result && result.code == 402)
        {
            String s = (String)info.get("Message");
            if (null != s && !s.isEmpty())
            {
                LinkedTreeMap responseMap = AppUtils.parseJson(s);	// may be null

                Number member;
                Number limit;
                String limitString = null;
                if (null != responseMap)
                {
                    member = (Number)responseMap.get("member");
                    if (null != member)
                    {
                        limitString = getString(MyMembershipFragment.getMemberLevelTitle(member.intValue()));
                    }

                    limit = (Number)responseMap.get("frview_max");
                }
                else
                {
                    member = null;
                    limit = null;
                }

                // The message takes the member level title and the numeric limit as its two format
                // arguments.
                String message = String.format(getString(R.string.message_reach_download_limit_in_member), limitString, limit.intValue());

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.notice);
                builder.setMessage(message);
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Cancel still runs the pending action with the results already
                                // downloaded.
                                dispatchPendingAction();
                            }
                        });

                final SurveyReportFragment self = this;
                builder.setNeutralButton(R.string.purchase,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                BuyIabFragment.show(self, "member", 0);
                            }
                        });
                builder.show();

                // The analytics action differs by member level: level 0 and other levels are
                // logged separately.
                if (null != member)
                {
                    if (member.intValue() == 0)
                    {
                        // track GA
                        com.google.android.gms.analytics.Tracker tracker = ((MyTabsActivity)getActivity()).getTracker();
                        com.google.android.gms.analytics.HitBuilders.EventBuilder builder2 = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                        builder2.setCategory("Member Limit");
                        builder2.setAction("Max_Viewable_Replies");
                        tracker.send(builder2.build());
                    }
                    else
                    {
                        // track GA
                        com.google.android.gms.analytics.Tracker tracker = ((MyTabsActivity)getActivity()).getTracker();
                        com.google.android.gms.analytics.HitBuilders.EventBuilder builder2 = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                        builder2.setCategory("Member Limit");
                        builder2.setAction("Pro_Max_Viewable_Replies");
                        tracker.send(builder2.build());
                    }
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the export item is handled here; anything else goes to the default handling.
        if (item.getItemId() == R.id.action_export)
        {
            onExportClicked();
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Request code 1 matches the requestPermissions calls in the destination dialog. On a
            // grant the export is posted to the main looper; on a denial nothing happens.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    new android.os.Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            exportAndShare();
                        }
                    });
                }

                return ;
        }

    }


    private void onExportClicked()
    {
        Long status = getSurveyStatus();

        // With status bit 1 set, export depends on the member level, so the member info is fetched
        // first and onTaskResult continues the flow.
        if (0 != (status & 1L))
        {
            fetchMemberInfo(true);
        }
        else
        {
            mAction = ExportAction_SurveyReportFragment.EXPORT_BUTTON;
            requestDownloadOrProceed();
        }
    }


    /**
     * With status bit 1, export is blocked when viewable_count is zero or less. Otherwise, with
     * bit 0x400, it is blocked when ans_count is zero or less. Missing values and other statuses
     * leave it unblocked.
     */
    private boolean isExportBlocked()
    {
        boolean blocked = false;

        Long status = getSurveyStatus();
        if (0 != (status & 1L))
        {
            Number iMax = (Number)mResult.get("viewable_count");
            if (null != iMax && iMax.intValue() <= 0)
            {
                blocked = true;
            }
        }
        else if (0 != (status & 0x400L))
        {
            if (null != mExpectedSampleSize && mExpectedSampleSize.intValue() <= 0)
            {
                blocked = true;
            }
        }

        return blocked;
    }


    private boolean hasMoreToDownload()
    {
        // Refreshes mResultCount first; for example, 10 answers with 7 stored locally returns
        // true.
        mResultCount = mDB.getResultCount().intValue();
        return mAnswerCount - mResultCount > 0;
    }


    private void requestDownloadOrProceed()
    {
        if (hasMoreToDownload())
        {
            downloadSurveyResults();
        }
        else
        {
            dispatchPendingAction();
        }
    }


    private void downloadSurveyResults()
    {
        // The bar runs to the total answer count, while the request covers only the missing ids;
        // with 7 of 10 stored, ids 7, 8 and 9 are fetched.
        showProgressDialog(getString(R.string.downloading), null, ProgressDialog.STYLE_HORIZONTAL, false, mAnswerCount);
        startDownloadTask(mResultCount, mAnswerCount - 1);
    }


    private void fetchMemberInfo(boolean displayProgress)
    {
        if (displayProgress)
        {
            // The dialog is requested even when a request is pending; showProgressDialog ignores
            // it if one is already showing.
            showProgressDialog(getString(R.string.please_wait), null, ProgressDialog.STYLE_HORIZONTAL, true, 0);
        }

        if (mDownloadSessionInProgress)
        {
            return ;
        }

        mDownloadSessionInProgress = true;

        // request
        App.taskQueue.submit(TaskType.SFSSTaskType_getmymember, null, this, false, this.getContext(), this);
    }


    /**
     * True when questioncount is present and either it or the answer count is non-zero; without
     * questioncount the button shows no results.
     */
    private boolean hasAnswerData()
    {
        if (mResult.containsKey("questioncount"))
        {
            Number questionCount = (Number)mResult.get("questioncount");
            if (0 != questionCount.intValue() || 0 != mAnswerCount)
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Does nothing when no dialog is showing, so it can be called from any ending path; package
     * access lets PdfPageRunnable use it.
     */
    void dismissProgressDialog()
    {
        if (null != mProgressDialog)
        {
            mProgressDialogFrag.dismiss();

            mProgressDialogFrag = null;
            mProgressDialog = null;
        }
    }


    private void dispatchPendingAction()
    {
        if (!isExportBlocked())
        {
            switch (mAction)
            {
                case ANALYZE_BUTTON:
                    showReplyList();
                    break;
                case EXPORT_BUTTON:
                    showExportFormatDialog();
                    break;
                case VIEWABLE_REPLIES:
                    showRespondentList();
                    break;
                default:
                    break;
            }
        }

        // Reset even when the action is blocked, so it cannot run later by surprise.
        mAction = ExportAction_SurveyReportFragment.NONE;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Sets the action bar title and hides the tab layout each time the fragment returns to the
        // foreground.
        AppCompatActivity activity = (AppCompatActivity)this.getActivity();
        activity.getSupportActionBar().setTitle(this.getString(R.string.analysis));
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);
    }


    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult result)
    {
        // The flag and dialog are cleared before anything else, so a later export can fetch the
        // member info again.
        mDownloadSessionInProgress = false;
        dismissProgressDialog();

        // A non-null result ends handling here; only a null result goes on to read task.result.
        if (null != result)
        {
            return ;
        }

        if (TaskType.SFSSTaskType_getmymember == task.taskType)
        {
            Number member = (Number)task.result.get("member");
            if (null != member)
            {
                // A member level above 0 goes on to export; level 0 gets a notice with a purchase
                // option and an analytics event instead.
                if (member.intValue() > 0)
                {
                    mAction = ExportAction_SurveyReportFragment.EXPORT_BUTTON;
                    requestDownloadOrProceed();
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.notice);
                    builder.setMessage(R.string.message_cannot_export_in_free_member);
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            });
                    final SurveyReportFragment self = this;
                    builder.setNeutralButton(R.string.purchase,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    BuyIabFragment.show(self, "member", 0);
                                }
                            });
                    builder.show();

                    // track GA
                    com.google.android.gms.analytics.Tracker tracker = ((MyTabsActivity)getActivity()).getTracker();
                    com.google.android.gms.analytics.HitBuilders.EventBuilder builder2 = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                    builder2.setCategory("Member Limit");
                    builder2.setAction("Export_Not_Allowed");
                    tracker.send(builder2.build());
                }
            }
        }
    }


    /**
     * Reads the arguments, opens the local database and sets up the button and summary list. mDB2
     * is set only when the survey type key is present, and reading main_json needs it. Because the
     * instance is retained (onCreate), fields survive recreation, and the null check keeps an
     * already open database.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (null != args)
        {
            mBundleItem = (HashMap)args.get("bundle_item");
            if (null != mBundleItem)
            {
                if (mBundleItem.containsKey("surveyid"))
                {
                    mSurveyId = (String)mBundleItem.get("surveyid");
                }

                if (mBundleItem.containsKey(SurveyType.BUNDLE_ID))
                {
                    mSurveyType = (SurveyType)mBundleItem.get(SurveyType.BUNDLE_ID);
                    mDB2 = SurveyDatabase2.getInstance(mSurveyType);
                }

                if (mBundleItem.containsKey(ResultBundleKey.BUNDLE_ID))
                {
                    ResultBundleKey resultKind = (ResultBundleKey)mBundleItem.get(ResultBundleKey.BUNDLE_ID);
                    String jsonString = mDB2.getSurveyValue(mSurveyId, "main_json", true);
                    mSurveyJson = AppUtils.parseJson(jsonString);
                    // The parsed survey map is stored back into the bundle item, where
                    // startDownloadTask reads its version and child fragments receive it.
                    mBundleItem.put("bundle_survey_map", mSurveyJson);
                }
            }

            mResult = (HashMap)args.get("bundle_survey_result");
        }

        // open the DB.
        if (null == mDB)
        {
            mDB = new SurveyDatabase(getContext(), mSurveyId, mSurveyType);
        }

        mItems = new ArrayList<String>();
        mDetails = new ArrayList<Object>();

        // mButton was found in onCreateView, which runs before this method.
        mButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mAction = ExportAction_SurveyReportFragment.ANALYZE_BUTTON;
                requestDownloadOrProceed();
            }
        });

        // A single section whose rows come from mItems and mDetails.
        mSectionAdapter = new SectionedAdapter(getContext(), mListView)
        {
            @Override
            public int getSectionCount()
            {
                return 1;
            }
            @Override
            public int getRowCountInSection(int section)
            {
                int     rows = mItems.size();
                return rows;
            }
            @Override
            public View getItemView(View view, ViewGroup parent, int section, int row, Map info)
            {
                if (null == view)
                {
                    LayoutInflater inflater = getLayoutInflater(null);
                    view = inflater.inflate(R.layout.list_item_text_detail, parent, false);
                }

                TextView textView = (TextView)view.findViewById(R.id.text_view_title);
                textView.setText(mItems.get(row));

                textView = (TextView)view.findViewById(R.id.text_view_detail);
                textView.setText(String.valueOf(mDetails.get(row)));

                // set default color to white
                view.setBackgroundColor(Color.WHITE);

                return view;
            }
            @Override
            public void onItemClicked(View view, int section, int row, Map info)
            {
                // Only the first row opens the respondent list, after any pending download.
                if (row == 0)
                {
                    mAction = ExportAction_SurveyReportFragment.VIEWABLE_REPLIES;
                    requestDownloadOrProceed();
                }
            }
            @Override
            public View getSectionHeaderView(View view, ViewGroup parent, int section, boolean section_expanded)
            {
                // Check for reusable section view:
                LayoutInflater  inflater = getLayoutInflater(null);
                if (null == view) 
                {
                    view = inflater.inflate(R.layout.section_header, parent, false);
                }

                TextView        textView;
                textView = (TextView)view.findViewById(android.R.id.text1);
                if (textView != null)
                {
                    String titleText = null;
                    // Bit 0x400 is checked before bit 1, so a status with both shows the public
                    // label; with neither, the title is null.
                    Long status = getSurveyStatus();
                    if (0 != (status & 0x400L))
                    {
                        titleText = getString(R.string.public_survey);
                    }
                    else if (0 != (status & 1L))
                    {
                        titleText = getString(R.string.friend_survey);
                    }

                    textView.setText(titleText);
                }

                view.setBackgroundColor(Color.TRANSPARENT);

                return view;
            }
        };
        mListView.setAdapter(mSectionAdapter);

        // Rows are built before reloadSections so the list shows them at once.
        buildSummaryItems();
        updateAnalyzeButton();

        mSectionAdapter.reloadSections();

        // create a PersonalInfoFields object
        mPersonalInfoFields = new PersonalInfoFields();
    }


    /**
     * Three states: no results (disabled), results still to download, or everything local and
     * ready to analyse.
     */
    private void updateAnalyzeButton()
    {
        if (!hasAnswerData())
        {
            setButtonNoResults();
        }
        else if (hasMoreToDownload())
        {
            setButtonDownload();
        }
        else
        {
            setButtonAnalyze();
        }
    }


    private void setButtonNoResults()
    {
        mButton.setText(getString(R.string.no_survey_result));
        mButton.setEnabled(false);
    }

    private void setButtonDownload()
    {
        mButton.setText(getString(R.string.download_survey_result));
        mButton.setEnabled(true);
    }

    private void setButtonAnalyze()
    {
        mButton.setText(getString(R.string.show_analysis_result));
        mButton.setEnabled(true);
    }


    /**
     * Only one dialog exists at a time; a second call returns early and keeps the first dialog's
     * title and max. For this reason exportToFile sets the max after calling it. A max of 0 or
     * less keeps the default.
     */
    private void showProgressDialog(final String sTitle, final String sMessage, final int iStyle, final boolean bIndeterminate, int max)
    {
        if (null != mProgressDialog)
        {
            return ;
        }

        mProgressDialog = new ProgressDialog(getActivity());
        if (null != sTitle)
        {
            mProgressDialog.setTitle(sTitle);
        }

        if (null != sMessage)
        {
            mProgressDialog.setMessage(sMessage);
        }

        mProgressDialog.setProgressStyle(iStyle);
        mProgressDialog.setIndeterminate(bIndeterminate);
        if (max > 0)
        {
            mProgressDialog.setMax(max);
        }
        mProgressDialog.setCancelable(false);

        mProgressDialogFrag = new ProgressDialogFragment();
        mProgressDialogFrag.dialog = mProgressDialog;
        mProgressDialogFrag.setCancelable(false);
        // The dialog is shown through a non-cancelable ProgressDialogFragment in the activity's
        // current fragment manager.
        mProgressDialogFrag.show(((MyTabsActivity)getActivity()).currentFragmentManager(), "prgs_dlg");
    }


    /**
     * Lets the user pick CSV, TSV or PDF; PDF needs KitKat because PrintedPdfDocument does. The
     * destination dialog is posted to the main looper so it opens after this one has closed.
     */
    private void showExportFormatDialog()
    {
        final List<String> options = new ArrayList<String>();
        options.add("CSV");
        options.add("TSV");
        options.add("PDF");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.list_item_text, options.toArray(new String[options.size()]));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.export_format);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder = builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0) {
                            if (options.get(which).equals("CSV")) {
                                mExportFileType = ExportFileType_SurveyReportFragment.EXPORT_FILE_TYPE_CSV;
                            } else if (options.get(which).equals("TSV")) {
                                mExportFileType = ExportFileType_SurveyReportFragment.EXPORT_FILE_TYPE_TSV;
                            } else if (options.get(which).equals("PDF")) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    AppUtils.showAlert(getString(R.string.android_4_4_is_required), getActivity());
                                    return ;
                                } else {
                                    mExportFileType = ExportFileType_SurveyReportFragment.EXPORT_FILE_TYPE_PDF;
                                }
                            }
                        }

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showExportDestinationDialog();
                            }
                        }, 0);
                    }
                });

        builder.show();
    }


    /**
     * Lets the user pick email or open-in. Email first checks that some app handles mailto. On
     * Android M and later, both choices need the storage permission before exportAndShare runs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showExportDestinationDialog()
    {
        List<String> options = new ArrayList<String>();
        options.add(getString(R.string.email));
        options.add(getString(R.string.open_in));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.list_item_text, options.toArray(new String[options.size()]));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.where_to_export);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder = builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0) {
                            if (options.get(which).equals(getString(R.string.email))) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SENDTO);
                                intent.setType("message/rfc822");
                                intent.setData(Uri.parse("mailto:"));
                                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    mExportMethod = options.get(which);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Writing to the Downloads folder needs the storage
                                        // permission here; export resumes in
                                        // onRequestPermissionsResult after the grant.
                                        if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                                            return ;
                                        }
                                    }
                                } else {
                                    AppUtils.showAlert(getString(R.string.this_device_not_able_to_send_email), getActivity());
                                    return ;
                                }
                            } else if (options.get(which).equals(getString(R.string.open_in))) {
                                mExportMethod = options.get(which);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                                        return ;
                                    }
                                }
                            } else {
                                // Any other item ends here without exporting.
                                return ;
                            }

                            exportAndShare();
                        }
                    }
                });

        builder.show();
    }


    /**
     * Writes the export file and hands it to another app. For email, an ACTION_SEND intent carries
     * the file as a content URI. For open-in, the code first checks that some app can view the
     * MIME type, and only then writes the file.
     */
    private void exportAndShare()
    {
        String title = sanitizedSurveyTitle();
        String basename = buildFileName(title, mExportFileType);

        // Both branches write to the app's Downloads folder under the survey title, replacing an
        // earlier file of the same name.
        if (mExportMethod.equals(getString(R.string.email)))
        {
            final String baseName = title;
            final File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), basename);
            exportToFile(file, mExportFileType, new ExportCallback() {
                @Override
                public void onComplete() {
                    // set up an intent
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_SUBJECT, baseName);

                    // FileProvider.getUriForFile throws unless a provider with this authority is
                    // configured for the app.
                    String authority = getContext().getApplicationContext().getPackageName() + ".provider";
                    Uri contentUri = FileProvider.getUriForFile(getContext(), authority, file);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);

                    // grant all activities(probe by PackageManager.MATCH_DEFAULT_ONLY) access to the attached file.
                    List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Read permission is granted to each activity that can handle the intent, so
                    // whichever one the user picks can open the attachment.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivity(intent);
                }
            });
        }
        else if (mExportMethod.equals(getString(R.string.open_in)))
        {
            final File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), basename);
            // The MIME type comes from the file's extension, so it follows the chosen export type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String type = null;
            if (extension != null)
            {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setType(type);
            // Checked before writing, so no file is written when no app can view it.
            if (intent.resolveActivity(getActivity().getPackageManager()) == null)
            {
                AppUtils.showAlert(getString(R.string.no_compatible_app_to_open), getActivity());
                return;
            }

            exportToFile(file, mExportFileType, new ExportCallback() {
                @Override
                public void onComplete() {
                    String authority = getContext().getApplicationContext().getPackageName() + ".provider";
                    Uri contentUri = FileProvider.getUriForFile(getContext(), authority, file);

                    String extension = MimeTypeMap.getFileExtensionFromUrl(contentUri.toString());
                    String type = null;
                    if (extension != null) {
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                    }

                    // set up an intent
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(contentUri, type);
                    // NEW_TASK starts the viewer in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // grant all activities(probe by PackageManager.MATCH_DEFAULT_ONLY) access to the attached file.
                    List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getContext().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivity(intent);
                }
            });
        }
    }


    /**
     * Loads results with ids from start to end inclusive, using the survey version from the parsed
     * survey map.
     */
    private void startDownloadTask(int start, int end)
    {
        Number ver = (Number)((LinkedTreeMap)mBundleItem.get("bundle_survey_map")).get("version");
        ArrayList<Number> ids = new ArrayList<Number>();
        // For example, start 7 and end 9 give ids 7, 8 and 9; start greater than end gives an
        // empty list.
        for (int i = start; i <= end; i++) ids.add(i);
        ResultPageLoader queue = new ResultPageLoader(this, getContext(), this, mSurveyId, ver, mSurveyType, ids);
        App.taskHolder.retain(queue);
        queue.start();
    }


    /**
     * Shows the export progress dialog and writes the file for the chosen type. When the last row
     * or page is done, the dialog is dismissed and callback is called. Exceptions thrown during
     * setup only dismiss the dialog, so callback does not run.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void exportToFile(final File file, final ExportFileType_SurveyReportFragment eType, final ExportCallback callback)
    {
        showProgressDialog(getString(R.string.exporting), null, ProgressDialog.STYLE_HORIZONTAL, false, 0);

        switch(eType)
        {
            case EXPORT_FILE_TYPE_CSV:
            case EXPORT_FILE_TYPE_TSV:
            {
                mProgressDialog.setMax(mResultCount);
                try
                {
                    // Opening the stream replaces any earlier file with this name.
                    final FileOutputStream data = new FileOutputStream(file);

                    // write UTF-8 BOM header
                    byte[] header = new byte[] { (byte)0xEF, (byte)0xBB, (byte)0xBF };
                    // String.getBytes uses the platform default charset, which is UTF-8 on
                    // Android, matching this mark.
                    data.write(header);

                    ArrayList questions = (ArrayList)mSurveyJson.get("questionarray");

                    // write header.
                    writeHeaderRow(data, questions);

                    // Every local result index from 0 to mResultCount - 1 is visited, and the
                    // progress max was set to the same count above.
                    writeRespondentRows(data, 0, mResultCount, questions, new ExportCallback()
                    {
                        @Override
                        public void onComplete()
                        {
                            try
                            {
                                data.close();
                            }
                            catch (Exception e)
                            {
                            }

                            dismissProgressDialog();
                            callback.onComplete();
                        }
                    });
                }
                catch (Exception e)
                {
                    dismissProgressDialog();
                }
            }
            break;

            case EXPORT_FILE_TYPE_PDF:
            {
                // One PDF page per page entry, so the progress max is the number of pages.
                final ArrayList pages = AppUtils.buildPages(mSurveyJson);

                mProgressDialog.setMax(pages.size());

                // Refreshed so the page fragments read the results just downloaded.
                mDB.refresh();
                try
                {
                    // Create a new PdfDocument with letter-size page attributes
                    PrintAttributes.Builder builder = new PrintAttributes.Builder();
                    builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
                    builder.setMediaSize(PrintAttributes.MediaSize.NA_LETTER);
                    // Printing resolution of 300 by 300 dpi.
                    builder.setResolution(new PrintAttributes.Resolution("zooey", Context.PRINT_SERVICE, 300, 300));
                    builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
                    PrintAttributes attr = builder.build();
                    final PrintedPdfDocument document = new PrintedPdfDocument(getContext(), attr);

                    // Starts the page chain at index 0; each PdfPageLayoutListener schedules the
                    // next page.
                    printReportPage(document, 0, pages, new ExportCallback() {
                        @Override
                        public void onComplete() {
                            try
                            {
                                // The whole document is written to the file only after its last
                                // page is finished.
                                FileOutputStream data = new FileOutputStream(file);
                                document.writeTo(data);
                                document.close();

                                data.close();
                            }
                            catch (Exception e)
                            {
                            }

                            dismissProgressDialog();
                            callback.onComplete();
                        }
                    });
                }
                catch (Exception e)
                {
                    dismissProgressDialog();
                }
            }
            break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_survey_report, container, false);

        mListView = (ListView)rootView.findViewById(R.id.listView);
        // Both views are kept for onActivityCreated, which wires the button and the list adapter.
        mButton = (Button)rootView.findViewById(R.id.button_analyze);

        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
        // Retaining the instance keeps the database, the result map and any export in progress
        // across activity recreation.
        this.setRetainInstance(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clears the menu before inflating, so only this fragment's items are shown.
        menu.clear();
        inflater.inflate(R.menu.survey_report, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Called when an export step finishes its work; failure paths do not call it.
     */
    interface ExportCallback {
        void onComplete();
    }

}
