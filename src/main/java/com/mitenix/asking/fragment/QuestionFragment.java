/*
 * Edits one survey question by choosing an editor adapter from the question's numeric type and
 * showing it in a list, and attaches photos for editors that take media. newInstance puts the
 * argument map in the bundle but keeps the two listeners on the instance, which setRetainInstance
 * keeps alive across configuration changes. onActivityCreated unpacks the map, builds the adapter
 * once and wires this fragment, the save listener and the index callback into it. Photo choices
 * arrive from the adapter through onArrayReceived and go out as camera (request 1, permission code
 * 100) or gallery (request 2) requests. Results come back to onActivityResult, with pickedUri
 * carrying the camera target between the two.
 */
package com.mitenix.asking.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.FragmentCallback;
import com.mitenix.asking.ImageUtils;
import com.mitenix.asking.QuestionType;
import com.mitenix.asking.R;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.question.ArrayCallback;
import com.mitenix.asking.question.ChoiceQuestionAdapter;
import com.mitenix.asking.question.DescriptionMediaQuestion;
import com.mitenix.asking.question.QuestionEditor;
import com.mitenix.asking.question.RequiredInfoQuestion;
import com.mitenix.asking.question.RequiredSwitchQuestion;
import com.mitenix.asking.question.ScaleQuestionAdapter;
import com.mitenix.asking.question.ToggleQuestionAdapter;
import com.mitenix.asking.question.YearRangeQuestion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class QuestionFragment extends Fragment implements ArrayCallback, FragmentCallback {

    /**
     * Whether the question is new or being edited; only NEW shows the add-question menu. BUNDLE_ID
     * is the key "Mode" under which the value sits in the argument map.
     */
    public enum Mode {
        NEW,
        EDIT,

        ;

        public static String BUNDLE_ID = Mode.class.getSimpleName();
    }

    public static final String TAG = QuestionFragment.class.getSimpleName();
    private QuestionListener listener;
    private IndexCallback indexCallback;
    private Mode mode;
    /**
     * Question data as parsed by Gson, read from "bundle_question"; its "questiontype" entry picks
     * the editor.
     */
    private com.google.gson.internal.LinkedTreeMap question;
    private QuestionEditor adapter;
    private ListView listView;
    /**
     * Image source for onActivityResult: the FileProvider URI of the camera target, or the gallery
     * result's URI for request code 2.
     */
    private Uri pickedUri;
    private HashMap args;
    /**
     * Folder of the current survey where finished images are stored, derived from "surveyid" and
     * the survey type.
     */
    private String surveyDir;

    /**
     * Prepares Temp_Asking in the external cache and removes any earlier fromcamera.jpg so the
     * camera writes a fresh file, then asks the camera app to save into it through a FileProvider
     * URI. The URI is kept in pickedUri, and request code 1 tells onActivityResult to treat the
     * result as a camera shot.
     */
    private void launchCamera() {
        File asking = new File(App.context.getExternalCacheDir() + File.separator + "Temp_Asking");
        if (!asking.exists()) {
            asking.mkdirs();
        }

        File output = new File(asking, "fromcamera" + ".jpg");
        if (output.exists()) {
            try {
                output.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        pickedUri = FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext().getPackageName() + ".provider", output);
        try {
            photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, pickedUri);
            photoPickerIntent.putExtra("return-data", true);
            startActivityForResult(photoPickerIntent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a list dialog from choices supplied by the adapter. A tap is matched by comparing the
     * item text with the localized take_photo, existing_photo and delete strings; any other text
     * does nothing.
     */
    private AlertDialog.Builder buildChoiceDialog(final String[] choices) {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.list_item_text, choices);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                File asking = new File(App.context.getExternalCacheDir() + File.separator + "Temp_Asking");
                if (!asking.exists()) {
                    asking.mkdirs();
                }

                // Fetch choice
                AlertDialog alertDialog = (AlertDialog) dialog;
                android.widget.ListAdapter listAdapter = alertDialog.getListView().getAdapter();
                final String choice = (String) listAdapter.getItem(which);

                if (choice.equals(App.context.getResources().getString(R.string.take_photo))) {

                    // On Android 6.0 and later the camera needs a runtime permission. When it is
                    // missing, code 100 is requested, and onRequestPermissionsResult launches the
                    // camera once it is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getActivity().checkSelfPermission(
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);

                            requestPermissions(new String[]{Manifest.permission.CAMERA},
                                    100);
                        } else {
                            launchCamera();
                        }
                    } else {
                        launchCamera();
                    }
                    dialog.cancel();
                } else if (choice.equals(App.context.getResources().getString(R.string.existing_photo))) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Request code 2 marks a gallery pick; its result URI replaces pickedUri in
                    // onActivityResult.
                    startActivityForResult(Intent.createChooser(intent,
                            App.context.getResources().getString(R.string.complete_action_using)), 2);
                } else if (choice.equals(App.context.getResources().getString(R.string.delete))) {
                    // Delete clears the image only on editors that hold media; other adapters
                    // ignore this choice.
                    if (QuestionFragment.this.adapter instanceof DescriptionMediaQuestion) {
                        DescriptionMediaQuestion descriptionMediaQuestion = (DescriptionMediaQuestion) QuestionFragment.this.adapter;
                        descriptionMediaQuestion.setImageFile(null);
                    }
                }

            }
        });
        return builder;
    }

    /**
     * The map goes into the arguments as a Serializable and is later cast back to HashMap in
     * onActivityCreated, so it has to be a HashMap. The two callbacks are set on the instance only
     * and are not rebuilt from the bundle.
     */
    public static QuestionFragment newInstance(Map items,
                                               QuestionListener optionsListener,
                                               IndexCallback optionsIndexCallback) {
        Bundle args = new Bundle();
        QuestionFragment questionFragment = new QuestionFragment();
        questionFragment.listener = optionsListener;
        questionFragment.indexCallback = optionsIndexCallback;
        args.putSerializable("bundle_item", (Serializable) items);
        questionFragment.setArguments(args);
        return questionFragment;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sets the navigation intent before triggering the secondary action, so the adapter sees
        // this run as coming from the add-question item.
        if (item.getItemId() == R.id.action_add_question) {
            QuestionFragment.this.adapter.nextAction = QuestionEditor.NavAction.ADD;
            QuestionFragment.this.adapter.onSecondaryAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentReady(Fragment fragment) {
        // Called back by the adapter; it marks the next navigation as BACK before the primary
        // action runs.
        QuestionFragment.this.adapter.nextAction = QuestionEditor.NavAction.BACK;
        QuestionFragment.this.adapter.onPrimaryAction();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 100 is the camera request from buildChoiceDialog; a denial or an empty result
        // leaves the camera closed.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Change title and remove tabs
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        // args was filled in onActivityCreated, which runs before onResume. A zero-based
        // "question_index" of 2 shows as the q string followed by 3.
        HashMap hashMap = args;
        if (hashMap.containsKey("question_index")) {
            Integer index = (Integer) hashMap.get("question_index");
            String title = String.format("%s %d", getString(R.string.q), index+1);
            activity.getSupportActionBar().setTitle(title);
        }
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onArrayReceived(final String[] choices) {
        buildChoiceDialog(choices).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetch arg
        Bundle bundle = getArguments();
        if (bundle != null) {
            args = (HashMap) bundle.get("bundle_item");
            if (args.containsKey("surveyid")) {
                surveyDir = AppUtils.getSurveyFolder(getContext(), (String) args.get("surveyid"), (SurveyType) args.get(SurveyType.BUNDLE_ID));
            }
            if (args.containsKey(OneSurveyFragment.EditType.BUNDLE_ID)) {
                OneSurveyFragment.EditType type = (OneSurveyFragment.EditType) args.get(OneSurveyFragment.EditType.BUNDLE_ID);
            }
            if (args.containsKey(Mode.BUNDLE_ID)) {
                mode = (Mode) args.get(Mode.BUNDLE_ID);
            }
            if (args.containsKey("bundle_question")) {
                this.question = (com.google.gson.internal.LinkedTreeMap) args.get("bundle_question");
            }
        }

        // The adapter is built only once. Because the instance is retained, a recreated view
        // reuses the existing adapter and just reattaches it below.
        if (this.adapter == null) {
            // Init adapter
            Double questionTypeDouble = (Double)this.question.get("questiontype");
            QuestionType questionType = QuestionType.getQuestionType(questionTypeDouble.intValue());
            // Both select types share the choice editor; each other listed type has its own editor
            // class.
            switch (questionType) {
                case SingleSelect:
                case MultiSelect:
                    this.adapter = new ChoiceQuestionAdapter(getContext(), this.listView, this.args);
                    break;
                case TextInput:
                    this.adapter = new ToggleQuestionAdapter(getContext(), this.listView, this.args);
                    break;
                case DropDown:
                    this.adapter = new RequiredSwitchQuestion(getContext(), this.listView, this.args);
                    break;
                case Scale:
                    this.adapter = new ScaleQuestionAdapter(getContext(), this.listView, this.args);
                    break;
                case DateTime:
                    this.adapter = new YearRangeQuestion(getContext(), this.listView, this.args);
                    break;
                case PersonalInfo:
                    this.adapter = new RequiredInfoQuestion(getContext(), this.listView, this.args);
                    break;
            }

            // Setup callbacks

            this.adapter.callback = this;

            // The callbacks are wired before reloadSections builds the sections. callback receives
            // choice arrays and readiness, saveCallback receives saves, and addCallback receives
            // selected indexes.
            this.adapter.saveCallback = this.listener;
            this.adapter.addCallback = this.indexCallback;

            this.adapter.reloadSections();
        }

        // Runs on every view creation, attaching the adapter to the ListView found in
        // onCreateView.
        this.listView.setAdapter(this.adapter);

        // Enable options menu
        setHasOptionsMenu(true);
    }

    /**
     * Turns the picked or captured image into a stored survey image. Non-OK results are ignored;
     * for request 2 the gallery URI replaces pickedUri, while request 1 keeps the camera URI from
     * launchCamera.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        Activity activity = getActivity();
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == 2) {
            pickedUri = result.getData();
        }


        File surveyDir = new File(this.surveyDir);
        if (!surveyDir.exists()) {
            surveyDir.mkdirs();
        }

        String testImgFile = this.surveyDir + File.separator + "Test.jpg";

        // The source is first copied to Temp.jpg in the cache so the scaler works on a local file;
        // a failed copy ends the method.
        String tempFile = App.context.getExternalCacheDir() + File.separator + "Temp_Asking" + File.separator + "Temp.jpg";

        try {
            AppUtils.copyStream(activity.getContentResolver().openInputStream(pickedUri), new FileOutputStream(tempFile));
        } catch (Exception e) {
            return;
        }

        // ImageUtils writes a scaled JPEG to Test.jpg in the survey folder, with 320 and 568
        // passed as bounds. The image is renamed and attached only when this succeeds.
        boolean scaleSucceeded = ImageUtils.scaleAndSaveJpeg(tempFile, 320, 568, testImgFile);
        if (scaleSucceeded) {
            AppUtils.logDebug("onActivityResult: " + testImgFile);
            File imgToCalMd5 = new File(testImgFile);
            // Naming by content digest means the same picture always maps to the same file: a
            // digest d gives surveyDir/d.jpg. An existing file with that name is removed first so
            // the rename can take its place, and the file is then handed to a media editor.
            String md5 = AppUtils.md5File(imgToCalMd5);
            testImgFile = this.surveyDir + File.separator + md5 + ".jpg";
            File md5File = new File(testImgFile);
            if (md5File.exists()) {
                try {
                    md5File.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                imgToCalMd5.renameTo(md5File);

                if (this.adapter instanceof DescriptionMediaQuestion) {
                    DescriptionMediaQuestion adapter = (DescriptionMediaQuestion) this.adapter;
                    adapter.setImageFile(md5File);
                }
            } catch (Exception e) {
            }
        }

        // The temporary copy is removed whether or not scaling succeeded.
        File output = new File(tempFile);
        if (output.exists()) {
            try {
                output.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // For a camera result, the code also tries to delete the file at the URI's path.
        if (1 == requestCode) {
            output = new File(pickedUri.getPath());
            if (output.exists()) {
                try {
                    output.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, including listener, indexCallback and
        // the adapter, none of which the bundle holds.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // Only new questions get the question menu with its add action; for EDIT or an unset mode
        // the cleared menu stays empty.
        if (Mode.NEW == mode) {
            inflater.inflate(R.menu.question, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_listview, container, false);

        this.listView = (ListView)view.findViewById(R.id.listView);
        return view;
    }


    /**
     * Implemented by the host. onQuestionSaved receives the edited question map and its position,
     * and onAnswersChanged receives the changed argument map.
     */
    public interface QuestionListener {
        public void onQuestionSaved(com.google.gson.internal.LinkedTreeMap question, Integer position);

        public void onAnswersChanged(Map args);
    }

    /**
     * Receives an index chosen in the editor; it is passed to the adapter as addCallback.
     */
    public interface IndexCallback {
        public void onIndexSelected(int index);
    }

}
