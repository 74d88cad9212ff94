/*
 * Edits one survey, kept as a JSON map read from the survey database in design mode, whose
 * question list is shared by reference with that map. Every edit goes through save, which rebuilds
 * the derived fields, writes the map to the cache with load_fail and sets modified. Leaving or
 * issuing while modified runs upload, a FileListUpdater whose callbacks either submit the waiting
 * issue request or leave. issueType and issueParams carry a chosen issue across that upload, and
 * uploadTask makes only the first end callback count. The progress dialog from showProgress is
 * handed to the updater to report on.
 */
package com.mitenix.asking.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.internal.LinkedTreeMap;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.FragmentCallback;
import com.mitenix.asking.ImageUtils;
import com.mitenix.asking.QuestionType;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;
import com.mitenix.asking.sync.FileBatchDownloader;
import com.mitenix.asking.sync.FileListUpdater;
import com.mitenix.asking.sync.ShareFolderLock;
import com.mitenix.asking.sync.SurveyDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The survey editor: the title, the logo, the questions (each opens QuestionFragment), and rows to
 * add a question, issue the survey and delete it. Every change is saved at once into the local cache
 * with load_fail set. Leaving, or issuing, first uploads the survey with FileListUpdater; leaving
 * releases a share-folder lock the editor was given.
 */
public class OneSurveyFragment extends Fragment implements QuestionFragment.QuestionListener,
        QuestionFragment.IndexCallback, QuestionTypePickerFragment.OnTypeSelectedListener,
        FragmentCallback, TaskResultListener, FileListUpdater.Callback {

    /**
     * The value passed in the survey arguments is only handed on to QuestionFragment, under the
     * key BUNDLE_ID.
     */
    public enum EditType {
        NEW,
        EDIT,

        ;

        public static String BUNDLE_ID = EditType.class.getSimpleName();
    }

    /**
     * Held only in a field, so a fragment recreated from its arguments has null here, and leave
     * then skips the release.
     */
    public ShareFolderLock surveyRequester;
    private HashMap surveyData;
    private String surveyId;
    private SurveyType surveyType;
    /**
     * The parsed main_json map that save writes back; questions points into its questionarray.
     */
    private LinkedTreeMap survey;
    private ArrayList<Map> questions;
    /**
     * Set by openPicker and read when the new question comes back in onAnswersChanged.
     */
    private int insertIndex;
    /**
     * Set by every save and cleared only when an upload succeeds; it decides whether leaving or
     * issuing must upload first.
     */
    private boolean modified;
    /**
     * Non-null only while an issue waits behind an upload or its request is running; it is cleared
     * in onTaskResult and onUploadFailed.
     */
    private TaskType issueType;
    private Map issueParams;
    /**
     * Non-null only while an upload runs; the end callbacks return at once when it is null.
     */
    private FileListUpdater uploadTask;
    private ListView listView;
    private SectionedAdapter adapter;
    private ProgressDialog progressDialog;
    private ProgressDialogFragment progressFragment;

    /**
     * The lock is kept in a field, not in the arguments.
     */
    public static OneSurveyFragment newInstance(Map surveyData, ShareFolderLock surveyRequester) {
        OneSurveyFragment fragment = new OneSurveyFragment();
        fragment.surveyRequester = surveyRequester;
        Bundle args = new Bundle();
        // putSerializable needs a Serializable, so surveyData must really be a HashMap or this
        // cast fails.
        args.putSerializable("bundle_item", (HashMap) surveyData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the title, question count, logo and JSON text of a survey, as a sync does.
     */
    public static void saveSurveyToCache(String sid, Map json, SurveyDatabase2 database, boolean design) {
        Object title = json.get("questionnairetitle");
        // Only values of the expected types are stored, so a missing or mistyped field leaves any
        // earlier stored value as it was.
        if (title instanceof String) {
            database.putSurveyValue(sid, "questionnairetitle", title, design);
        }
        Object count = json.get("questioncount");
        if (count instanceof Number) {
            // JSON numbers parsed as doubles are stored as longs, for example 3.0 becomes 3.
            database.putSurveyValue(sid, "questioncount", ((Number) count).longValue(), design);
        }
        Object logo = json.get("questionnairelogo");
        if (logo instanceof String) {
            database.putSurveyValue(sid, "questionnairelogo", logo, design);
        }
        // The full JSON is always written, even when none of the fields above were present.
        database.putSurveyValue(sid, "main_json", AppUtils.toJson(json), design);
    }

    /**
     * Caches the stored survey fromSid of fromType under toSid in database.
     */
    public static void copySurveyCache(SurveyDatabase2 database, String fromSid, SurveyType fromType, String toSid, boolean design) {
        // Reads from the database of fromType but writes into the given database, so a survey can
        // be copied between survey types.
        Map json = AppUtils.parseJson(SurveyDatabase2.getInstance(fromType).getSurveyValue(fromSid, "main_json", design));
        // When nothing parsable is stored under fromSid, nothing is written.
        if (json != null) {
            saveSurveyToCache(toSid, json, database, design);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_survey, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        surveyData = (HashMap) getArguments().getSerializable("bundle_item");
        surveyId = (String) surveyData.get("surveyid");
        surveyType = (SurveyType) surveyData.get(SurveyType.BUNDLE_ID);

        // A survey just created has no main.json yet and starts empty.
        survey = AppUtils.parseJson(SurveyDatabase2.getInstance(surveyType).getSurveyValue(surveyId, "main_json", true));
        if (survey == null) {
            survey = new LinkedTreeMap();
            // A new survey keeps the questionnaire type from the arguments so save writes it into
            // main.json.
            if (surveyData.get("questionnairetype") != null) {
                survey.put("questionnairetype", surveyData.get("questionnairetype"));
            }
        }
        // When present, the stored list itself is used, so changes to questions change survey too.
        // Otherwise a new list is used, which save attaches to survey.
        questions = survey.get("questionarray") instanceof ArrayList ? (ArrayList<Map>) survey.get("questionarray") : new ArrayList<Map>();

        adapter = new SectionedAdapter(getContext(), listView) {
            @Override
            public int getSectionCount() {
                // Sections in order: 0 title, 1 logo, 2 one row per question, 3 the three actions.
                return 4;
            }

            @Override
            public int getRowCountInSection(int section) {
                // For example, with 5 questions the sections have 1, 1, 5 and 3 rows.
                return 2 == section ? questions.size() : 3 == section ? 3 : 1;
            }

            @Override
            public View getItemView(View convertView, ViewGroup parent, int section, int row, Map item) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(1 == section ? R.layout.list_item_title_icon : android.R.layout.simple_list_item_1, parent, false);
                }
                TextView text = (TextView) convertView.findViewById(android.R.id.text1);
                if (0 == section) {
                    Object title = survey.get("questionnairetitle");
                    text.setText(title != null ? (String) title : getString(R.string.survey_title));
                } else if (1 == section) {
                    text.setText(getString(R.string.survey_logo));
                    // The logo is looked up by its stored file name in this survey's folder.
                    File logo = new File(AppUtils.getSurveyFolder(getContext(), surveyId, surveyType), String.valueOf(survey.get("questionnairelogo")));
                    ((ImageView) convertView.findViewById(android.R.id.icon)).setImageBitmap(logo.exists()
                            ? ImageUtils.decodeSampledBitmap(logo.getPath(), 80, 80) : BitmapFactory.decodeResource(getResources(), R.drawable.survey_docs));
                } else if (2 == section) {
                    Object description = questions.get(row).get("questiondescription");
                    // For example, row 0 with description "Age" shows the q string, then 1, two
                    // spaces and Age. A missing description leaves only the number.
                    text.setText(String.format("%s %d  %s", getString(R.string.q), row + 1, description != null ? description : ""));
                } else {
                    // The row order must match onItemClicked: 0 adds, 1 issues, 2 deletes.
                    int[] actions = {R.string.add_question, R.string.start_survey, R.string.delete};
                    text.setText(getString(actions[row]));
                }
                return convertView;
            }

            @Override
            public void onItemClicked(View view, int section, int row, Map item) {
                if (0 == section) {
                    editTitle();
                } else if (1 == section) {
                    editLogo();
                } else if (2 == section) {
                    // The editor gets a copy, so leaving it without saving changes nothing.
                    openQuestion(row, QuestionFragment.Mode.EDIT, AppUtils.parseJson(AppUtils.toJson(questions.get(row))));
                } else if (0 == row) {
                    // Adding from the action row appends after the last question.
                    openPicker(questions.size());
                } else if (1 == row) {
                    chooseIssue();
                } else {
                    confirmDelete();
                }
            }
        };
        adapter.reloadSections();
        listView.setAdapter(adapter);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
        ((TabLayout) getActivity().findViewById(R.id.tab_layout)).setVisibility(View.GONE);
    }

    private void updateTitle() {
        Object title = survey.get("questionnairetitle");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title != null ? (String) title : getString(R.string.edit_survey));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void push(Fragment fragment) {
        MyTabsActivity activity = (MyTabsActivity) getActivity();
        FragmentTransaction transaction = activity.currentFragmentManager().beginTransaction();
        // add rather than replace keeps this editor under the new screen, so popping returns to it
        // with its state.
        transaction.add(activity.currentContainerId(), fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void openPicker(int index) {
        insertIndex = index;
        // The picker reports the chosen type back through onTypeSelected.
        push(QuestionTypePickerFragment.newInstance(new HashMap(), this));
    }

    private void openQuestion(int index, QuestionFragment.Mode mode, LinkedTreeMap question) {
        HashMap args = new HashMap();
        args.put("surveyid", surveyId);
        args.put("question_index", index);
        args.put(SurveyType.BUNDLE_ID, surveyType);
        args.put(QuestionFragment.Mode.BUNDLE_ID, mode);
        args.put(EditType.BUNDLE_ID, surveyData.get(EditType.BUNDLE_ID));
        args.put("bundle_question", question);
        // This fragment receives the editor's save, new-question and index callbacks.
        push(QuestionFragment.newInstance(args, this, this));
    }

    @Override
    public void onTypeSelected(QuestionType type) {
        LinkedTreeMap question = new LinkedTreeMap();
        // The type is stored as a double, the same kind of number Gson gives for parsed JSON; save
        // reads it back through Number.
        question.put("questiontype", (double) QuestionType.getValue(type));
        // A new question gets a random id when it is created, before it is ever saved.
        question.put("qid", UUID.randomUUID().toString());
        openQuestion(insertIndex, QuestionFragment.Mode.NEW, question);
    }

    /**
     * The add action of a new question: that question is closed and the next one goes after it.
     */
    @Override
    public void onIndexSelected(int index) {
        ((MyTabsActivity) getActivity()).currentFragmentManager().popBackStack();
        openPicker(index);
    }

    @Override
    public void onAnswersChanged(Map question) {
        // Math.min keeps the insert inside the list. For example, insertIndex 7 with 4 questions
        // inserts at 4, the end.
        questions.add(Math.min(insertIndex, questions.size()), question);
        save();
    }

    @Override
    public void onQuestionSaved(LinkedTreeMap question, Integer position) {
        // A null position leaves the list as it is but still saves, so changes made directly on a
        // question in the list are written out.
        if (position != null) {
            questions.set(position, question);
        }
        save();
    }

    private void editTitle() {
        final EditText edit = new EditText(getContext());
        // A missing title leaves the box empty.
        edit.setText((String) survey.get("questionnairetitle"));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.survey_title);
        builder.setView(edit);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry is stored as an empty string, not removed, so the title row shows
                // it blank.
                survey.put("questionnairetitle", edit.getText().toString());
                save();
                updateTitle();
            }
        });
        builder.show();
    }

    /**
     * The logo comes from the camera or the gallery.
     */
    private void editLogo() {
        String[] items = {getString(R.string.take_photo), getString(R.string.existing_photo)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 1 is the gallery, answered with request code 2. 0 is the camera, answered with
                // request code 1, after the permission request with code 100 when needed.
                if (1 == which) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.complete_action_using)), 2);
                } else if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)) {
                    launchCamera();
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
                }
            }
        });
        builder.show();
    }

    private File tempFile(String name) {
        File dir = new File(getContext().getExternalCacheDir(), "Temp_Asking");
        // The folder may already exist, so the result of mkdirs is not checked.
        dir.mkdirs();
        return new File(dir, name);
    }

    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes straight into fromcamera.jpg through a content URI. The authority must
        // match a FileProvider declared as the package name plus ".provider".
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".provider", tempFile("fromcamera.jpg")));
        startActivityForResult(intent, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; a denial does nothing.
        if (100 == requestCode && grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
            launchCamera();
        }
    }

    /**
     * The picked image is saved as a 320x320 JPEG named by its MD5 in the survey folder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture or pick changes nothing.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        File temp = tempFile("Temp.jpg");
        File dir = new File(AppUtils.getSurveyFolder(getContext(), surveyId, surveyType));
        dir.mkdirs();
        File scaled = new File(dir, "Test.jpg");
        try {
            // Request code 1 reads the camera file, and any other code reads the picked content
            // URI. Both are copied into Temp.jpg before decoding.
            AppUtils.copyStream(1 == requestCode ? new FileInputStream(tempFile("fromcamera.jpg"))
                    : getContext().getContentResolver().openInputStream(data.getData()), new FileOutputStream(temp));
        } catch (IOException e) {
            return;
        }
        // When decoding fails, the survey is unchanged and only the temp copy is removed.
        if (ImageUtils.decodeAndSaveJpeg(temp.getPath(), 320, 320, scaled.getPath())) {
            // Naming by MD5 gives the same image the same name.
            File logo = new File(dir, AppUtils.md5File(scaled) + ".jpg");
            // The old file is deleted first because File.renameTo is not guaranteed to overwrite
            // an existing target.
            logo.delete();
            scaled.renameTo(logo);
            // The previous logo file stays in the folder; only the name kept in the survey
            // changes.
            survey.put("questionnairelogo", logo.getName());
            save();
        }
        temp.delete();
    }

    /**
     * Writes the questions with their count, the personal-info index and the file list into
     * main.json and caches it; load_fail stays set until the upload succeeds.
     */
    private void save() {
        ArrayList<String> files = new ArrayList<String>();
        // The file list is the logo first, then each question image in question order, and upload
        // sends it as load_file_array.
        if (survey.get("questionnairelogo") instanceof String) {
            files.add((String) survey.get("questionnairelogo"));
        }
        // The key is removed and set again in the loop. The last personal-info question's index
        // wins, and with none the key stays absent.
        survey.remove("person_info_idx");
        for (int i = 0; i < questions.size(); i++) {
            Map question = questions.get(i);
            if (question.get("questionimage") instanceof String) {
                files.add((String) question.get("questionimage"));
            }
            // Every question must carry a numeric questiontype, or this unboxing fails.
            if (QuestionType.PersonalInfo == QuestionType.getQuestionType(((Number) question.get("questiontype")).intValue())) {
                survey.put("person_info_idx", i);
            }
        }
        survey.put("questionarray", questions);
        // Stored as an int here; saveSurveyToCache stores it as a long.
        survey.put("questioncount", questions.size());
        survey.put("load_file_array", files);

        SurveyDatabase2 database = SurveyDatabase2.getInstance(surveyType);
        saveSurveyToCache(surveyId, survey, database, true);
        // Marks the cached survey as not uploaded; onTaskDone deletes the mark after a successful
        // upload.
        database.putSurveyValue(surveyId, "load_fail", 1L, true);
        modified = true;
        // The rows are rebuilt so the list shows the changed titles, logo and question numbers.
        adapter.reloadSections();
    }

    private void chooseIssue() {
        String[] items = {getString(R.string.friend_survey), getString(R.string.public_survey)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.start_survey);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (0 == which) {
                    issue(TaskType.SFSSTaskType_issuesurveyforfriend, null);
                } else if (AppUtils.hasPersonalQuestion(SurveyDatabase2.getInstance(surveyType), surveyId)) {
                    AppUtils.showAlert(getString(R.string.public_survey_can_not_be_issued_because_of_personal_question_warning), getActivity());
                } else {
                    askRequestCount();
                }
            }
        });
        builder.show();
    }

    private void askRequestCount() {
        final EditText edit = new EditText(getContext());
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.requested_reply_quantity);
        builder.setView(edit);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Empty or non-numeric text throws here, so the dialog closes with nothing
                    // stored or issued.
                    Long count = Long.valueOf(edit.getText().toString());
                    // The count is kept before the issue request, so it stays stored even when
                    // issuing fails.
                    SurveyDatabase2.getInstance(surveyType).putSurveyValue(surveyId, "saved_request_count", count, true);
                    issue(TaskType.SFSSTaskType_issuesurveypublic, count);
                } catch (NumberFormatException e) {
                }
            }
        });
        builder.show();
    }

    /**
     * A public issue also sends the reply quantity and the title. Unsaved uploads go first.
     */
    private void issue(TaskType type, Long requestCount) {
        Map dictionary = new HashMap();
        // The count is sent as a long.
        dictionary.put("questioncount", (long) questions.size());
        if (requestCount != null) {
            dictionary.put("request_count", requestCount);
            if (survey.get("questionnairetitle") != null) {
                dictionary.put("title", survey.get("questionnairetitle"));
            }
        }
        issueParams = new HashMap();
        issueParams.put("surveyid", surveyId);
        issueParams.put("issue_survey_dictionary", dictionary);
        issueType = type;
        // The request then waits in issueType and issueParams until onTaskDone submits it after
        // the upload.
        if (modified) {
            upload();
        } else {
            App.taskQueue.submit(issueType, issueParams, this, false, getActivity(), this);
        }
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.notice);
        builder.setMessage(R.string.ask_delete_survey);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("onesurvey_delete_survey");
                intent.putExtra("surveyid", surveyId);
                intent.putExtra("type", surveyType);
                // The context is taken before leave pops this fragment, so the broadcast can still
                // be sent once the fragment is detached.
                Context context = getContext();
                leave();
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
        builder.show();
    }

    /**
     * Back uploads an edited survey before leaving.
     */
    @Override
    public void onFragmentReady(Fragment fragment) {
        // Back with unsaved changes uploads first; onTaskDone or onUploadFailed leaves afterwards.
        if (modified) {
            upload();
        } else {
            leave();
        }
    }

    private void upload() {
        // This must come first: it creates progressDialog, which is passed to the updater on the
        // next line.
        showProgress(getString(R.string.uploading));
        uploadTask = new FileListUpdater(this, getActivity(), this, surveyId,
                (ArrayList<String>) survey.get("load_file_array"), progressDialog, surveyType);
        uploadTask.requestUpdate();
    }

    /**
     * Leaving after an upload, done or failed, reloads the lists from the database.
     */
    private void leaveToList() {
        AppUtils.sendLocalBroadcast(getContext(), "SURVEY_DB_MODIFIED");
        leave();
    }

    private void leave() {
        hideProgress();
        // The lock is released only for survey types other than SurveyMySurvey, and only when one
        // was given.
        if (SurveyType.SurveyMySurvey != surveyType && surveyRequester != null) {
            surveyRequester.releaseLock();
        }
        ((MyTabsActivity) getActivity()).currentFragmentManager().popBackStack();
    }

    /**
     * A successful issue closes the editor and asks the list to open the survey again.
     */
    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult result) {
        // Cleared first, so a later upload ending leaves instead of issuing again.
        issueType = null;
        if (result != null) {
            // 402 shows how many coins are needed when the reply's Message holds a number.
            // Otherwise it shows the free-member limit message with 15. Other error codes show no
            // alert.
            if (402 == result.code) {
                Number coins = task.result != null ? (Number) task.result.get("Message") : null;
                AppUtils.showAlert(coins != null
                        ? String.format(getString(R.string.please_purchase_at_least_survey_coins), coins.intValue())
                        : String.format(getString(R.string.message_reach_limit_surveys_in_free_member), 15), getActivity());
            }
            // The upload before the issue has changed the survey: the lists show it as it is now.
            AppUtils.sendLocalBroadcast(getContext(), "SURVEY_DB_MODIFIED");
            return;
        }
        // Stored as the management page stores an issue, so the list opens the survey as issued.
        SurveyDatabase2 database = SurveyDatabase2.getInstance(surveyType);
        Long status = database.getSurveyLong(surveyId, "status", true);
        // Bit 0x100 is cleared, and 0x400 is set for a public issue or 1 for a friend issue. For
        // example, a stored 0x101 issued publicly becomes 0x401, and a missing status issued to
        // friends becomes 1.
        database.putSurveyValue(surveyId, "status", (null != status ? status & ~0x100L : 0L)
                | (TaskType.SFSSTaskType_issuesurveypublic == task.taskType ? 0x400L : 1L), true);
        Intent intent = new Intent("onesurvey_issue_survey");
        intent.putExtra("surveyid", surveyId);
        Long parentId = database.getSurveyLong(surveyId, "parent_id", true);
        // A survey without a parent id sends 0.
        intent.putExtra("parent_id", parentId != null ? parentId : 0L);
        Context context = getContext();
        leave();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onTaskDone(SurveyDownloader task) {
        // Only the first end callback of an upload counts; later ones, or ones with no upload
        // running, are ignored.
        if (uploadTask == null) {
            return;
        }
        uploadTask = null;
        modified = false;
        // The upload reached the server, so the not-uploaded mark in the cache is removed.
        SurveyDatabase2.getInstance(surveyType).deleteSurveyData(surveyId, "load_fail", true);
        if (issueType != null) {
            // The upload dialog is closed before the issue request is submitted.
            hideProgress();
            App.taskQueue.submit(issueType, issueParams, this, false, getActivity(), this);
        } else {
            leaveToList();
        }
    }

    @Override
    public void onNoFilesToDownload(FileListUpdater updater) {
        // A survey with no files to send counts as uploaded.
        onTaskDone(null);
    }

    /**
     * A failed upload keeps load_fail, so the next refresh uploads the survey, and leaves.
     */
    private void onUploadFailed() {
        // As in onTaskDone, only the first end callback of an upload counts.
        if (uploadTask == null) {
            return;
        }
        uploadTask = null;
        issueType = null;
        leaveToList();
    }

    @Override
    public void onTaskFailed(SurveyDownloader task, TaskResult error) {
        onUploadFailed();
    }

    @Override
    public void onFileFailed(FileBatchDownloader task, TaskResult error) {
        onUploadFailed();
    }

    @Override
    public void onUpdateFailed(FileListUpdater updater, TaskResult error) {
        onUploadFailed();
    }

    @Override
    public void onTaskStarted(SurveyDownloader task) {
    }

    @Override
    public void onTaskProgress(SurveyDownloader task, Number done, Number total) {
    }

    @Override
    public void onFileDone(FileBatchDownloader task) {
    }

    @Override
    public void onFileStarted(FileBatchDownloader task) {
    }

    private void showProgress(String title) {
        // Only one dialog is shown at a time; a second call keeps the first.
        if (progressDialog != null) {
            return;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        progressFragment = new ProgressDialogFragment();
        // The dialog is shown through a DialogFragment, and neither can be cancelled, so the
        // upload cannot be interrupted from the screen.
        progressFragment.dialog = progressDialog;
        progressFragment.setCancelable(false);
        progressFragment.show(getChildFragmentManager(), "prgs_dlg");
    }

    private void hideProgress() {
        // With no dialog shown this does nothing, so leave can call it in every case.
        if (progressDialog != null) {
            progressFragment.dismiss();
            progressFragment = null;
            progressDialog = null;
        }
    }
}
