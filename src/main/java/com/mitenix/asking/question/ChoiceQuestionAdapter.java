/*
 * Extends a choice-question editor list with one extra section, placed after the superclass's
 * sections, that holds three switch rows: whether an "other" choice is offered, whether an answer
 * is required, and single versus multi select. Sections below the superclass's count go to the
 * superclass, and the rest are built here. The switch listeners write fields that row binding
 * reads back, so a rebound row shows the last value. createQuestionBody writes the choices and the
 * other-choice settings into a map, and initFromData reads the same keys back.
 */
package com.mitenix.asking.question;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.mitenix.asking.R;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.QuestionType;

import java.util.Map;

public class ChoiceQuestionAdapter extends ChoiceQuestionEditor {
    /**
     * Number of sections added after the superclass's; getSectionCount adds it to the base count.
     * Being static, it is shared by every instance.
     */
    static private int extraRowCount2 = 1;
    /**
     * Extra text for the "other" choice. It is null when nothing was entered, and it is only
     * written to the body when addOtherChoice is set.
     */
    private String otherText;
    private boolean addOtherChoice;

    public ChoiceQuestionAdapter(Context context, ListView listView, Map initialData) {
        super(context, listView, initialData);
    }

    /**
     * Calls super explicitly because this class overrides getSectionCount to include its own
     * section. The section whose index equals the base count is the settings section.
     */
    private boolean isBaseRow(int section) {
        return section < super.getSectionCount();
    }

    private void showSelectMode(TextView textView, QuestionType selectType) {
        int stringId = R.string.single_or_multi;
        // Produces "label: mode" text, where the mode part is the string form of the current
        // QuestionType.
        textView.setText(String.format("%s: %s", context2.getString(stringId), QuestionType.stringValueOf(selectType)));
    }

    private void showOtherChoiceDialog() {
        View dialogView = inflater.inflate(R.layout.dialog_edittext, null);
        EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);

        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

        int stringId = R.string.please_input_additional_expression;
        editText.setHint(context2.getString(stringId));
        editText.setText(otherText);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context2);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(context2.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Editable editable = editText.getText();
                // A missing or empty entry becomes null rather than an empty string, so
                // createQuestionBody leaves the text key out.
                if (editable == null || "".equals(editable.toString())) {
                    otherText = null;
                } else {
                    otherText = editText.getText().toString();
                }

                // Rebuilds the sections and refreshes the list so that bound rows pick up the new
                // text.
                ChoiceQuestionAdapter.this.reloadSections(); notifyDataSetChanged();
            }
        });

        String string = context2.getString(R.string.cancel);
        dialogBuilder.setNegativeButton(string, null);

        string = context2.getString(R.string.delete);
        // The neutral button clears the stored text to null.
        dialogBuilder.setNeutralButton(string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                otherText = null;

            }
        });

        dialogBuilder.show();
    }

    @Override
    public View getSectionHeaderView(View convertView, ViewGroup parent, int section, boolean expanded) {
        if (isBaseRow(section))
            return super.getSectionHeaderView(convertView, parent, section, expanded);

        // A recycled header is reused; otherwise one is inflated without being attached, because
        // the list attaches it itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.section_header, parent, false);
        }
        TextView textView = ((TextView) convertView.findViewById(android.R.id.text1));

        int stringId = R.string.settings;
        textView.setText(context2.getString(stringId));

        return convertView;
    }

    @Override
    public View getItemView(View convertView, ViewGroup parent, final int section, final int row, Map objects) {

        if (isBaseRow(section))
            return super.getItemView(convertView, parent, section, row, objects);

        final int relativeIndex = section - super.getSectionCount();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_text_switch, parent, false);
        }

        final TextView titleView = (TextView) convertView.findViewById(R.id.text_view_title);
        final SwitchCompat switchView = (SwitchCompat) convertView.findViewById(R.id.switch_ctrl);

        final Button button = (Button) convertView.findViewById(R.id.button);
        // The listener is set on every bind, replacing the one on a recycled view, so it captures
        // this bind's row. It is attached before the setChecked calls below, so any state change
        // they cause runs it with the stored value itself.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Row 0 toggles the other choice and enables its text button. Row 1 sets the
                // required flag. Row 2 sets the select mode, where checked means MultiSelect and
                // the title is redrawn.
                switch (row) {
                    case 0:
                        addOtherChoice = b;
                        button.setEnabled(addOtherChoice);
                        break;

                    case 1:
                        requireAnswer = b;
                        break;

                    case 2:
                        questionType = b ? QuestionType.MultiSelect : QuestionType.SingleSelect;
                        showSelectMode(titleView, questionType);
                        break;
                    default:

                        break;
                }

            }
        });

        button.setBackground(androidx.core.content.ContextCompat.getDrawable(context2, R.drawable.add_prompt));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOtherChoiceDialog();
            }
        });

        // Only row 0 shows the button, and it is enabled only while the other choice is on. Hiding
        // it on rows 1 and 2 matters because their recycled views may have been row 0.
        switch (row) {
            case 0:
                switchView.setChecked(addOtherChoice);
                titleView.setText(context2.getString(R.string.add_other_as_a_choice));
                button.setVisibility(View.VISIBLE);
                button.setEnabled(addOtherChoice);
                break;

            case 1:
                switchView.setChecked(requireAnswer);
                titleView.setText(context2.getString(R.string.answer_to_this_question_is_required));
                button.setVisibility(View.GONE);
                break;
            case 2:
                switchView.setChecked(questionType == QuestionType.MultiSelect);
                showSelectMode(titleView, questionType);
                button.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        return convertView;
    }

    @Override
    public int getRowCountInSection(int section) {
        if (isBaseRow(section))
            return super.getRowCountInSection(section);

        int relativeSection = section - super.getSectionCount();

        // The extra section always has three rows, matching the cases in getItemView.
        return 3;
    }

    @Override
    public int getSectionCount() {
        return super.getSectionCount() + extraRowCount2;
    }

    @Override
    protected void initNew() {
        super.initNew();
        // A new question starts without an other choice and with an answer required.
        addOtherChoice = false;
        this.requireAnswer = true;

    }

    @Override
    protected com.google.gson.internal.LinkedTreeMap createQuestionBody() {
        com.google.gson.internal.LinkedTreeMap question = new com.google.gson.internal.LinkedTreeMap<>();

        // The normalised list is stored back in the field, so the editor keeps working on it after
        // saving.
        choices = AppUtils.normalizeChoices(choices);
        question.put("choicearray", choices);

        if (addOtherChoice) {
            // The flag is stored as the double 1, because initFromData casts it back to Double,
            // the type Gson gives numbers when parsing JSON into maps.
            question.put("addotherchoice", 1d);
            if (otherText != null && otherText.length() > 0) {
                question.put("otheradditionaltext", otherText);
            }
        }

        return question;
    }

    @Override
    protected void initFromData() {
        super.initFromData();

        // Keys absent from the data leave the defaults in place. Any nonzero number turns the
        // other choice on, for example 1.0 gives true and 0.0 gives false.
        if (this.questionBody.containsKey("addotherchoice"))
            addOtherChoice = ((Double) this.questionBody.get("addotherchoice")).intValue() != 0;

        if (this.questionBody.containsKey("otheradditionaltext"))
            otherText = (String) this.questionBody.get("otheradditionaltext");

    }
}
