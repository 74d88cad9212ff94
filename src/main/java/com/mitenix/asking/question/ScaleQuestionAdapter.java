/*
 * Adds two sections after those of a description-and-media question editor. The first is an
 * options section with start and end rows of a numeric scale, each with an optional label; the
 * second is a settings section with the required-answer switch. Tapping a scale row opens a dialog
 * with a text field for the label and a number picker for the value, and confirming copies both
 * into fields and refreshes the list. The primary and secondary actions check the description and
 * then that the start is below the end before saving and navigating. createQuestionBody and
 * initFromData map the four scale fields to and from stored keys, with numbers as doubles.
 */
package com.mitenix.asking.question;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.mitenix.asking.R;

import java.util.Map;

public class ScaleQuestionAdapter extends DescriptionMediaQuestion {

    /**
     * Number of sections added after the superclass's: options and settings.
     */
    static private int extraRowCount = 2;

    /**
     * Scale bounds. initNew sets 0 and 10, and saving requires the start to be below the end.
     */
    protected Integer startValue;
    protected Integer endValue;
    protected String startLabel, endLabel;

    /**
     * Value picked in the open dialog. It stays null until the picker is moved, so confirming
     * without moving it keeps the old value.
     */
    private Integer pendingValue;

    public ScaleQuestionAdapter(Context context, ListView listView, Map initialData) {
        super(context, listView, initialData);
    }

    /**
     * Fails when either bound is null. For example, 0 and 10 pass, while 5 and 5 fail.
     */
    private boolean isStartBelowEnd() {
        return startValue != null && endValue != null &&
                startValue != endValue &&
                startValue < endValue;
    }

    protected boolean isBasePosition(int section) {
        return section < super.getSectionCount();
    }

    /**
     * `what` is the tapped row index: 0 edits the start and 1 edits the end. Any other value
     * leaves the picker and text field unconfigured, and the OK button then changes nothing.
     */
    public void showValueDialog(final int what) {
        final View dialogView = LayoutInflater.from(context2).inflate(R.layout.dialog_question_scale, null);

        final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);
        NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.number_picker);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value changes only by scrolling.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Reset on each opening so that a value picked in an earlier dialog is not applied here.
        pendingValue = null;

        switch (what) {
            case 0: // start value
                editText.setHint(R.string.start_label);
                if (startLabel != null) {
                    editText.setText(startLabel);
                }

                int maxValue = Math.min(endValue - 1, 1);
                numberPicker.setMinValue(0);
                numberPicker.setMaxValue(maxValue);
                numberPicker.setValue(startValue);

                break;

            case 1: // end value
                editText.setHint(R.string.end_label);
                if (endLabel != null) {
                    editText.setText(endLabel);
                }
                // The range starts one above the current start and never below 0. For example, a
                // start of 3 gives 4 to 10.
                int minValue = Math.max(startValue + 1, 0);
                numberPicker.setMinValue(minValue);
                numberPicker.setMaxValue(10);
                numberPicker.setValue(endValue);

                break;

            default:
                break;
        }

        // Records each move so that OK can tell whether the value was changed.
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                pendingValue = newVal;
            }
        });

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context2);
        dlgBuilder.setView(dialogView);
        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // An empty field stores an empty label. createQuestionBody omits it, and
                // getItemView shows the grey placeholder for it.
                final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);

                switch (what) {

                    case 0:
                        startLabel = editText.getText().toString();
                        if (pendingValue != null) {
                            startValue = pendingValue;
                        }
                        break;
                    case 1:
                        endLabel = editText.getText().toString();
                        if (pendingValue != null) {
                            endValue = pendingValue;
                        }
                        break;
                    default:
                        break;
                }

                // Refreshes the list so the rows show the new label and value.
                ScaleQuestionAdapter.this.notifyDataSetChanged();
            }
        });

        dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        dlgBuilder.show();
    }

    /**
     * Shown when the range is invalid. OK calls handleNavigation without saving, and Cancel keeps
     * the editor open.
     */
    protected void showInvalidRangeDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context2);
        dialogBuilder.setTitle(R.string.you_have_to_set_scale_values);
        dialogBuilder.setMessage(R.string.do_you_want_to_quit_saving);
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ScaleQuestionAdapter.this.handleNavigation();
            }
        });

        dialogBuilder.show();
    }

    @Override
    public View getSectionHeaderView(View convertView, ViewGroup parent, int section, boolean expanded) {
        if (isBasePosition(section))
            return super.getSectionHeaderView(convertView, parent, section, expanded);

        final int relativeSection = section - super.getSectionCount();
        int resId;

        // Both extra sections use the same header layout and differ only in their title text.
        switch (relativeSection) {
            case 0:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.section_header, parent, false);
                }

                TextView textView = ((TextView) convertView.findViewById(android.R.id.text1));
                resId = R.string.options;
                textView.setText(context2.getString(resId));
                break;

            case 1:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.section_header, parent, false);
                }
                textView = ((TextView) convertView.findViewById(android.R.id.text1));
                resId = R.string.settings;
                textView.setText(context2.getString(resId));
                break;

            default:

                break;
        }

        return convertView;
    }

    @Override
    public View getItemView(View convertView, ViewGroup parent, int section, int row, Map objects) {
        if (isBasePosition(section)) {
            return super.getItemView(convertView, parent, section, row, objects);
        }

        int stringId;
        TextView titleView, subtitleView;
        final int relativeSection = section - super.getSectionCount();

        String label;
        switch (relativeSection) {
            case 0:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_title_subtitle, parent, false);
                }

                titleView = convertView.findViewById(android.R.id.text1);
                subtitleView = convertView.findViewById(android.R.id.text2);

                // Row 0 shows the start label and value, and row 1 the end label and value.
                switch (row) {
                    case 0:
                        label = startLabel;
                        // A missing label shows the hint text in grey. A set label resets the
                        // colour to black, which a recycled view needs because it may still be
                        // grey.
                        if (label == null || "".equals(label)) {
                            stringId = R.color.grey_500;
                            titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context2, stringId));

                            stringId = R.string.start_label;
                            label = context2.getString(stringId);
                        } else {
                            titleView.setTextColor(Color.BLACK);
                        }
                        titleView.setText(label);
                        subtitleView.setText("" + startValue);
                        break;

                    case 1:
                        label = endLabel;
                        if (label == null || "".equals(label)) {
                            stringId = R.color.grey_500;
                            titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context2, stringId));

                            stringId = R.string.end_label;
                            label = context2.getString(stringId);
                        } else {
                            titleView.setTextColor(Color.BLACK);
                        }
                        titleView.setText(label);
                        subtitleView.setText("" + endValue);
                        break;

                    default:
                        break;
                }

                break;

            case 1:
                // The listener is attached only when the view is inflated. A recycled view keeps
                // its listener, which writes the same requireAnswer field.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_text_switch, parent, false);
                    SwitchCompat switchCompat = (SwitchCompat) convertView.findViewById(R.id.switch_ctrl);
                    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            requireAnswer = b;
                        }
                    });
                }

                ((SwitchCompat) convertView.findViewById(R.id.switch_ctrl)).setChecked(requireAnswer);
                // The switch state is re-applied on every bind so that recycled views show the
                // current flag.
                stringId = R.string.answer_to_this_question_is_required;
                ((TextView) convertView.findViewById(R.id.text_view_title)).setText(context2.getString(stringId));
                break;

            default:
                break;
        }

        return convertView;
    }

    @Override
    public int getRowCountInSection(int section) {
        if (isBasePosition(section))
            return super.getRowCountInSection(section);

        int relativeSection = section - super.getSectionCount();

        // The options section has a start row and an end row, and the settings section has one
        // switch.
        switch (relativeSection) {
            case 0:
                return 2;
            case 1:
                return 1;

        }

        return 0;
    }

    @Override
    public int getSectionCount() {
        return super.getSectionCount() + extraRowCount;
    }

    @Override
    public void onItemClicked(View view, int section, int row, Map objects) {
        if (isBasePosition(section)) {
            super.onItemClicked(view, section, row, objects);
            return;
        }

        int relativeSection = section - super.getSectionCount();

        // Only the options rows open a dialog, passing the row as the start or end selector. Taps
        // in settings do nothing here.
        switch (relativeSection) {
            case 0:
                showValueDialog(row);
                break;

            default:
                return;
        }

    }

    @Override
    public void onPrimaryAction() {
        // Checks run in order: description first, then range. Each failure shows a dialog and
        // returns before saving or navigating.
        if (isEditMode()) {
            if (isDescriptionRequired() && (this.description == null || "".equals(this.description))) {
                showDescriptionRequired();

                return;

            }

            if (!isStartBelowEnd()) {
                showInvalidRangeDialog();

                return;
            }

            saveQuestion();
        }
        handleNavigation();
    }

    @Override
    public void onSecondaryAction() {
        // Runs the same checks and save as onPrimaryAction before navigating.
        if (isEditMode()) {
            if (isDescriptionRequired() && (this.description == null || "".equals(this.description))) {
                showDescriptionRequired();

                return;

            }

            if (!isStartBelowEnd()) {
                showInvalidRangeDialog();

                return;
            }

            saveQuestion();
        }

        handleNavigation();
    }

    @Override
    protected boolean isEditMode() {
        // Also counts as edit mode when the start is below the end, which includes the defaults 0
        // and 10 from initNew.
        return super.isEditMode() || startValue != endValue && startValue < endValue;
    }

    @Override
    protected void initNew() {
        super.initNew();
        // The defaults 0 and 10 pass isStartBelowEnd, so a new scale can be saved without edits.
        startValue = 0;
        endValue = 10;
    }

    @Override
    protected com.google.gson.internal.LinkedTreeMap createQuestionBody() {
        com.google.gson.internal.LinkedTreeMap question = new com.google.gson.internal.LinkedTreeMap<>();

        // Numbers are stored as doubles to match the Gson-parsed form that initFromData casts
        // back. Empty labels are left out.
        if (startValue != null)
            question.put("startvalue", (double) startValue);

        if (endValue != null)
            question.put("endvalue", (double) endValue);
        if (startLabel != null && startLabel.length() != 0)
            question.put("startlabel", startLabel);

        if (endLabel != null && endLabel.length() != 0)
            question.put("endlabel", endLabel);

        return question;
    }

    @Override
    protected void initFromData() {
        super.initFromData();

        if (this.questionBody.containsKey("startlabel"))
            startLabel = (String) this.questionBody.get("startlabel");

        if (this.questionBody.containsKey("endlabel"))
            endLabel = (String) this.questionBody.get("endlabel");

        // intValue drops any fractional part from the stored data; for example, 2.7 becomes 2.
        if (this.questionBody.containsKey("startvalue"))
            startValue = ((Double) this.questionBody.get("startvalue")).intValue();

        if (this.questionBody.containsKey("endvalue"))
            endValue = ((Double) this.questionBody.get("endvalue")).intValue();
    }

}
