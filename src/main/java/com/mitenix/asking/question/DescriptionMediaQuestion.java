/*
 * Edits a question made of a description plus one optional photo or video, shown as five list
 * sections after the sections of QuestionEditor. getSectionCount, getRowCountInSection and
 * getItemView all subtract the base section count to get a local index 0–4: type label,
 * description field, add-media button, photo row and video row. The photo and video rows appear
 * only while imageFile exists or videoUrl is set, and the add button only while neither is
 * present, so each change to either field is followed by reloadSections and notifyDataSetChanged.
 * initFromData loads the fields from questionData and fillQuestionData writes them back.
 */
package com.mitenix.asking.question;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.QuestionType;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class DescriptionMediaQuestion extends QuestionEditor {
    /**
     * Updated on every keystroke by the description field's watcher; null or empty means no
     * description, which blocks saving while isDescriptionRequired returns true.
     */
    protected String description;
    /**
     * Number of sections this class adds after the base sections; it must match the five local
     * cases handled in getItemView and getRowCountInSection.
     */
    private static int mediaRowCount = 5;
    /**
     * Photo inside the survey folder; only its file name is saved, and a non-null value whose file
     * is missing is treated the same as no photo.
     */
    private File imageFile;
    /**
     * Null when no video is set; the URL dialog turns empty input into null.
     */
    private String videoUrl;

    public DescriptionMediaQuestion(Context context, ListView listView, Map question) {
        super(context, listView, question);
    }

    /**
     * Passes the choices to callback.onArrayReceived instead of opening a dialog here; the delete
     * entry is added as a third choice only when the current photo file exists, so the receiver
     * gets either two or three labels.
     */
    private void showPhotoOptions() {
        ArrayList<String> options = new ArrayList<>();
        options.add(context2.getString(R.string.take_photo));
        options.add(context2.getString(R.string.existing_photo));

        boolean showDeleteOption = imageFile != null && imageFile.exists();
        if (showDeleteOption) {
            options.add(context2.getString(R.string.delete));
        }

        callback.onArrayReceived(options.toArray(new String[0]));
    }

    /**
     * The dialog opens prefilled with the current URL. OK stores the text, or null when it is
     * empty, Delete clears it, and Cancel leaves it unchanged; OK and Delete reload the sections
     * because the video row and the add button depend on videoUrl.
     */
    private void showVideoUrlDialog() {
        View dialogLayout = inflater.inflate(R.layout.dialog_edittext, null);
        final EditText editText =  dialogLayout.findViewById(R.id.edit_text);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        editText.setHint(context2.getString(R.string.please_enter_a_video_url));
        editText.setText(videoUrl);
        AlertDialog.Builder builder = new AlertDialog.Builder(context2);
        builder.setTitle(R.string.video_url);
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Editable editableText = editText.getText();
                // Storing null rather than an empty string makes the video row, whose count tests
                // only for null, disappear.
                if (editableText != null && !"".equals(editableText.toString())) {
                    videoUrl = editText.getText().toString();
                } else {
                    videoUrl = null;
                }
                reloadSections(); notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                videoUrl = null;
                reloadSections(); notifyDataSetChanged();
            }
        });
        builder.show();
    }

    /**
     * Offers photo and video, plus delete while either medium is set; the tapped entry is
     * identified by comparing its label with the string resources, because the list length changes
     * with the delete entry.
     */
    private void showMediaMenu() {
        ArrayList<String> menuItemList = new ArrayList<String>();
        menuItemList.add(context2.getString(R.string.photo));
        menuItemList.add(context2.getString(R.string.video));

        if (imageFile != null || videoUrl != null) {
            menuItemList.add(context2.getString(R.string.delete));
        }

        ArrayAdapter arrayAdapter = new ArrayAdapter<>(context2, R.layout.list_item_text,
                menuItemList);

        AlertDialog.Builder builder = new AlertDialog.Builder(context2);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ListView listView = ((AlertDialog) dialogInterface).getListView();
                String item = (String) listView.getAdapter().getItem(i);
                if (context2.getString(R.string.photo).equals(item)) {
                    showPhotoOptions();
                } else if (context2.getString(R.string.video).equals(item)) {
                    showVideoUrlDialog();
                } else if (context2.getString(R.string.delete).equals(item)) {
                    // Delete clears both media at once; setImageFile(null) also removes the photo
                    // file from disk and refreshes the list, which brings back the add button.
                    videoUrl = null;
                    setImageFile(null);
                }
            }
        });
        builder.show();
    }

    /**
     * Subclasses return false to allow saving with an empty description; onPrimaryAction and
     * onSecondaryAction consult it only while isEditMode is true.
     */
    protected boolean isDescriptionRequired() {
        return true;
    }

    /**
     * Confirming leaves through handleNavigation without calling saveQuestion, so the edit is
     * dropped; Cancel keeps the editor open.
     */
    protected void showDescriptionRequired() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context2);
        builder.setTitle(R.string.description_is_required);
        builder.setMessage(R.string.do_you_want_to_quit_saving);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                handleNavigation();
            }
        });
        builder.show();
    }

    /**
     * Passing null or a file that does not exist deletes the current photo file from disk and
     * clears the field; passing an existing file just replaces the reference, leaving any earlier
     * file on disk. For example, setImageFile(new File("missing.jpg")) removes the current photo
     * exactly like setImageFile(null).
     */
    public void setImageFile(File image) {
        if (image == null || !image.exists()) {
            if (imageFile != null && imageFile.exists()) {
                imageFile.delete();
            }
            image = null;
        }
        imageFile = image;
        reloadSections(); notifyDataSetChanged();
    }

    @Override
    public View getItemView(View contentView, ViewGroup parent, int index, int rowIndex, Map itemMap) {
        // Positions are shared with the base editor's sections; if the base reports 2 sections,
        // index 5 becomes local 3, the photo row. Base indexes become negative here and match no
        // case.
        index -= super.getSectionCount();
        switch (index) {
            case 0: {
                // Listeners are attached only when the view is first inflated; a recycled view
                // keeps them, and the code after this block only rebinds content.
                if (contentView == null) {
                    contentView = inflater.inflate(R.layout.list_item_question_type, parent, false);
                }
                TextView textView = (TextView) contentView.findViewById(android.R.id.text1);
                textView.setText(QuestionType.stringValueOf(questionType));
                break;
            }
            case 1: {
                if (contentView == null) {
                    contentView = inflater.inflate(R.layout.list_item_question_description, parent, false);
                    EditText editText =  contentView.findViewById(R.id.edit_text);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Also runs when binding calls setText, which writes the same text
                            // back.
                            description = editable.toString();
                        }
                    });

                    // Lets the description field scroll inside the list while it is touched.
                    editText.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {

                            // The list is asked to keep out from the first event of the gesture;
                            // the hold is released on ACTION_UP, and returning false lets the
                            // EditText still handle the touch itself.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            return false;
                        }
                    });
                }
                EditText editText =  contentView.findViewById(R.id.edit_text);
                if (description != null) {
                    editText.setText(description);
                }
                break;
            }
            case 2: {
                if (contentView == null) {
                    // Shown only while no photo and no video are set, as decided in
                    // getRowCountInSection.
                    contentView = inflater.inflate(R.layout.list_item_button, parent, false);
                    Button button = (Button) contentView.findViewById(android.R.id.button1);
                    button.setText(context2.getString(R.string.add_a_photo_or_video));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showMediaMenu();
                        }
                    });
                }
                break;
            }
            case 3: {
                if (contentView == null) {
                    contentView = inflater.inflate(R.layout.list_item_question_photo, parent, false);
                    Button button = (Button) contentView.findViewById(R.id.button_edit);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showPhotoOptions();
                        }
                    });
                }

                ImageView alertView = (ImageView) contentView.findViewById(R.id.image_view_alert);
                // This row is laid out only when imageFile exists, so the path points at a real
                // file; the image is decoded from disk each time the row is bound.
                Drawable imageDrawable = Drawable.createFromPath(imageFile.getAbsolutePath());
                alertView.setImageDrawable(imageDrawable);
                break;
            }
            case 4: {
                if (contentView == null) {
                    contentView = inflater.inflate(R.layout.list_item_question_video, parent, false);
                    Button button = (Button) contentView.findViewById(R.id.button_edit);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showVideoUrlDialog();
                        }
                    });
                }
                VideoView videoView = (VideoView) contentView.findViewById(R.id.webview);
                // Reached only while videoUrl is non-null; the text is handed to the VideoView as
                // entered.
                Uri videoUri = Uri.parse(videoUrl);
                videoView.setVideoURI(videoUri);
                break;
            }
        }

        // Local indexes outside 0–4, including negative base indexes, get an empty placeholder
        // view.
        return contentView != null ? contentView : inflater.inflate(R.layout.section_blank, parent, false);
    }

    @Override
    public int getRowCountInSection(int index) {
        // This subtracts the section count, the same offset used in getItemView.
        int modIndex = index - super.getSectionCount();
        if (modIndex < 0) {
            return super.getRowCountInSection(index);
        }
        switch (modIndex) {
            case 0:
                return 1;
            case 1:
                return 1;
            // The add button hides as soon as either medium is present: with a missing image file
            // and a videoUrl of "", this returns 1; with an existing image or a non-empty URL, 0.
            case 2:
                if (imageFile == null || !imageFile.exists()) {
                    if (videoUrl == null || "".equals(videoUrl)) {
                        return 1;
                    }
                }
                return 0;
            case 3:
                return imageFile != null && imageFile.exists() ? 1 : 0;
            case 4:
                return videoUrl != null ? 1 : 0;
        }

        return 0;
    }

    @Override
    public int getSectionCount() {
        // If the base reports 2 sections this returns 7, with local sections 0–4 at positions 2–6.
        return super.getSectionCount() + mediaRowCount;
    }

    @Override
    public void onPrimaryAction() {
        // Only an edited question is saved; an untouched one just navigates away. With a required
        // description left empty, the confirmation dialog takes over and navigation waits for its
        // answer.
        if (isEditMode()) {
            if (isDescriptionRequired()) {
                if (description == null || description.length() == 0) {
                    showDescriptionRequired();
                    return;
                }
            }
            saveQuestion();
        }
        handleNavigation();
    }

    @Override
    public void onSecondaryAction() {
        // Same rule as onPrimaryAction: save only when edited, and stop at the confirmation dialog
        // while a required description is empty.
        if (isEditMode()) {
            if (isDescriptionRequired()) {
                if (description == null || description.length() == 0) {
                    showDescriptionRequired();
                    return;
                }
            }
            saveQuestion();
        }
        handleNavigation();
    }

    @Override
    protected boolean isEditMode() {
        if (super.isEditMode()) {
            return true;
        }
        // A non-empty description, an existing image file or a non-empty video URL counts as an
        // edit.
        if (description != null && description.length() != 0) {
            return true;
        }
        if (videoUrl != null && videoUrl.length() != 0) {
            return true;
        }
        if (imageFile != null && imageFile.exists()) {
            return true;
        }

        return false;
    }

    @Override
    protected void initNew() {
        super.initNew();
        this.description = null;
        imageFile = null;
    }

    @Override
    protected void initFromData() {
        super.initFromData();
        if (questionData.containsKey("questiondescription")) {
            description  = (String) questionData.get("questiondescription");
        }
        if (questionData.containsKey("questionimage")) {
            String filename = (String) questionData.get("questionimage");
            // The stored value is only a file name; the full path is rebuilt inside the survey's
            // folder, and the file may be missing, which the row counts and isEditMode check
            // before using it.
            imageFile = new File(AppUtils.getSurveyFolder(App.context, surveyId, surveyType) + File.separator + filename );
        }
        if (questionData.containsKey("questionvideourl")) {
            videoUrl  = (String) questionData.get("questionvideourl");
        }
    }

    @Override
    protected void fillQuestionData(com.google.gson.internal.LinkedTreeMap data) {
        super.fillQuestionData(data);
        // An empty description is left out rather than stored as "".
        if (description != null && !"".equals(description)) {
            data.put("questiondescription", description);
        }
        // Only one medium is saved: an existing photo wins, and the video URL is written only when
        // there is no photo.
        if (imageFile != null && imageFile.exists()) {
            data.put("questionimage", imageFile.getName());
        } else if (videoUrl != null && !"".equals(videoUrl)){
            data.put("questionvideourl", videoUrl);
        }
    }
}
