/*
 * Edits a question that asks for personal details, adding two sections after those of
 * DescriptionMediaQuestion: one switch per field in PersonalInfoFields, then one switch for
 * requiring an answer. The checked fields live in selectedFields, an insertion-ordered map used as
 * a set. initFromData fills it from the "info_array" list of the question body, and
 * createQuestionBody turns it back into that list. The description is optional here, and any
 * checked field makes isEditMode true.
 */
package com.mitenix.asking.question;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.mitenix.asking.R;
import com.mitenix.asking.PersonalInfoFields;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequiredInfoQuestion extends DescriptionMediaQuestion {
    /**
     * Sections added after DescriptionMediaQuestion's: the field switches, then the
     * required-answer switch.
     */
    private static int fixedRowCount = 2;

    /**
     * Holds the list read from "info_array" in initFromData; saving builds a fresh list from
     * selectedFields instead.
     */
    private ArrayList<Map> infoList;
    /**
     * Keys are field ids and the value 1 only marks presence; the LinkedHashMap keeps the order in
     * which fields were checked or loaded, which is the order they are saved in.
     */
    private Map<String, Integer> selectedFields;
    private PersonalInfoFields fieldCatalog = new PersonalInfoFields();

    public RequiredInfoQuestion(Context context, ListView listView, Map question) {
        super(context, listView, question);
    }

    /**
     * True for sections owned by DescriptionMediaQuestion and its base; later indexes belong to
     * this class after that count is subtracted.
     */
    private boolean isBaseRow(int index) {
        return index < super.getSectionCount();
    }

    @Override
    protected boolean isDescriptionRequired() {
        return false;
    }

    /**
     * Produces one map per selected id, holding only "id", in selectedFields order; two checked
     * fields give two maps in the order they were checked.
     */
    private ArrayList<Map> buildInfoList() {
        ArrayList<Map> infoList = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : selectedFields.entrySet()) {
            String key = entry.getKey();
            com.google.gson.internal.LinkedTreeMap mapData = new com.google.gson.internal.LinkedTreeMap<>();
            mapData.put("id", key);
            infoList.add(mapData);
        }
        return infoList;
    }

    @Override
    public View getSectionHeaderView(View contentView, ViewGroup parent, int index, boolean expanded) {
        if (isBaseRow(index)) {
            return super.getSectionHeaderView(contentView, parent, index, expanded);
        } else {
            index -= super.getSectionCount();
        }
        switch (index) {
            case 0:
            case 1:
                if (contentView == null) {
                    contentView = inflater.inflate(R.layout.section_header, parent, false);
                }
                TextView textHeader = (TextView) contentView.findViewById(android.R.id.text1);
                // Only local sections 0 and 1 get headers; any other index returns the given view
                // unchanged, which may be null.
                int stringId = -1;
                switch (index) {
                    case 0:
                        stringId = R.string.required_info_field;
                        break;
                    case 1:
                        stringId = R.string.settings;
                        break;
                }
                textHeader.setText(context2.getString(stringId));
                break;
        }

        return contentView;
    }

    @Override
    public View getItemView(View contentView, ViewGroup parent, int index, final int row, Map itemMap) {
        if (isBaseRow(index)) {
            return super.getItemView(contentView, parent, index, row, itemMap);
        } else {
            index -= super.getSectionCount();
        }

        switch (index) {
            case 0:
                if (contentView == null) {
                    contentView = inflater.inflate(R.layout.list_item_text_switch, parent, false);

                    SwitchCompat switchCtrl =  contentView.findViewById(R.id.switch_ctrl);
                    switchCtrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // The row the view is bound to now, kept in its tag, indexes fieldKeys
                            // and fieldHintIds in parallel.
                            String key = fieldCatalog.fieldKeys[(Integer) compoundButton.getTag()];
                            // Checking birthyear or birthdate removes the other, so at most one of
                            // the two stays selected, and only then is the list refreshed so the
                            // cleared switch redraws unchecked; checking any other field returns
                            // without a refresh.
                            if (isChecked) {
                                selectedFields.put(key, 1);
                                if ("birthyear".equals(key)) {
                                    if (!selectedFields.containsKey("birthdate")) {
                                        return;
                                    }
                                    selectedFields.remove("birthdate");
                                } else if ("birthdate".equals(key)) {
                                    if (!selectedFields.containsKey("birthyear")) {
                                        return;
                                    }
                                    selectedFields.remove("birthyear");
                                } else {
                                    return;
                                }
                                notifyDataSetChanged();
                            } else {
                                // Unchecking removes the key; removing an absent key changes
                                // nothing.
                                selectedFields.remove(key);
                            }
                        }
                    });
                }
                TextView titleView1 = (TextView) contentView.findViewById(R.id.text_view_title);
                titleView1.setText(context2.getString(fieldCatalog.fieldHintIds[row]));

                SwitchCompat switchCtrl = contentView.findViewById(R.id.switch_ctrl);
                // The tag must be set before setChecked, because setChecked fires the listener
                // when the state changes and the listener reads the row from this tag; set later,
                // it would toggle the field of the row the recycled view showed before.
                switchCtrl.setTag(row);

                String key = fieldCatalog.fieldKeys[row];
                if (selectedFields.containsKey(key)) {
                    switchCtrl.setChecked(true);
                } else {
                    switchCtrl.setChecked(false);
                }
                break;
            case 1:
                if (contentView == null) {
                    contentView = inflater.inflate(R.layout.list_item_text_switch, parent, false);

                    SwitchCompat switchCtrl1 =  contentView.findViewById(R.id.switch_ctrl);
                    switchCtrl1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            requireAnswer = isChecked;
                        }
                    });
                }
                TextView titleView2 = (TextView) contentView.findViewById(R.id.text_view_title);
                SwitchCompat switchCtrl2 = contentView.findViewById(R.id.switch_ctrl);

                titleView2.setText(context2.getString(R.string.answer_to_this_question_is_required));
                switchCtrl2.setChecked(requireAnswer);
                break;

        }

        return contentView;
    }

    @Override
    public int getRowCountInSection(int index) {
        if (isBaseRow(index)) {
            return super.getRowCountInSection(index);
        } else {
            index -= super.getSectionCount();
        }
        switch (index) {
            case 0:
                // One row per key in fieldKeys; fieldHintIds is read with the same row index, so
                // the two arrays must have the same length.
                return fieldCatalog.fieldKeys.length;
            case 1:
                return 1;
        }
        return 0;
    }

    @Override
    public int getSectionCount() {
        return super.getSectionCount() + fixedRowCount;
    }

    @Override
    protected boolean isEditMode() {
        if (super.isEditMode()) {
            return true;
        }

        // At least one checked field counts as an edit, even with no description or media.
        if (selectedFields.size() != 0) {
            return true;
        }

        return false;
    }

    @Override
    protected void initNew() {
        super.initNew();
        // Both collections are created here because the field switches read and write
        // selectedFields while rows are bound.
        infoList = new ArrayList<>();
        selectedFields = new LinkedHashMap<>();
    }

    @Override
    protected com.google.gson.internal.LinkedTreeMap createQuestionBody() {
        com.google.gson.internal.LinkedTreeMap data = new com.google.gson.internal.LinkedTreeMap<>();
        // The body holds only the selected field ids, under "info_array".
        data.put("info_array", buildInfoList());
        return data;
    }

    @Override
    protected void initFromData() {
        super.initFromData();
        // Entries without an "id" are skipped. When "info_array" is missing, selectedFields stays
        // empty.
        selectedFields = new LinkedHashMap<>();
        if (questionBody != null && questionBody.containsKey("info_array")) {
            infoList = (ArrayList<Map>) questionBody.get("info_array");
            for (Map obj : infoList) {
                if (obj.containsKey("id")) {
                    String key = (String) obj.get("id");
                    // Duplicate ids in the loaded list collapse into one key.
                    selectedFields.put(key, 1);
                }
            }
        }
    }
}
