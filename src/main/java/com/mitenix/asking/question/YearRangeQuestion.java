/*
 * Edits a question whose answer is a year between a minimum and a maximum, adding two sections
 * after those of DescriptionMediaQuestion: an options section with minYear and maxYear rows, and a
 * switch for requiring an answer. Tapping a year row opens showYearPicker, whose dialog bounds
 * each end by the other, so the picker cannot move minYear past maxYear or the reverse. The range
 * is saved as doubles under "minyear" and "maxyear" and read back as Double.
 */
package com.mitenix.asking.question;

import android.content.Context;
import android.content.DialogInterface;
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

import java.util.Calendar;
import java.util.Map;

public class YearRangeQuestion extends DescriptionMediaQuestion {
    private static int pickerRowCount = 2;

    /**
     * Boxed so an unset year can be told apart; createQuestionBody substitutes the picker limits
     * for null.
     */
    protected Integer maxYear;
    protected Integer minYear;

    /**
     * Computed once when the class loads, from the current calendar year Y: the picker spans Y−100
     * to Y+100, and a new question defaults to Y−5 through Y+5.
     */
    private static int minYearLimit = Calendar.getInstance().get(Calendar.YEAR) - 100;
    private static int maxYearLimit = Calendar.getInstance().get(Calendar.YEAR) + 100;
    private static int defaultMinYear = Calendar.getInstance().get(Calendar.YEAR) - 5;
    private static int defaultMaxYear = Calendar.getInstance().get(Calendar.YEAR) + 5;

    /**
     * Set by the picker's change listener; null means the picker was not moved since the dialog
     * opened.
     */
    private Integer pickedValue;

    public YearRangeQuestion(Context context, ListView listView, Map question) {
        super(context, listView, question);
    }

    private boolean isBaseRow(int position) {
        return position < super.getSectionCount();
    }

    /**
     * rowIndex 0 edits minYear and 1 edits maxYear. The picker first covers the full limits, then
     * the end being edited is capped by the other: editing the minimum with maxYear at Y+5 allows
     * Y−100 to Y+5, and editing the maximum with minYear at Y−5 allows Y−5 to Y+100. Both years
     * must be non-null, since they are unboxed here.
     */
    public void showYearPicker(final int rowIndex) {
        final YearRangeQuestion owner = this;
        LayoutInflater inflater = LayoutInflater.from(context2);
        final View pickerView = inflater.inflate(R.layout.dialog_number_picker, null);

        NumberPicker picker = pickerView.findViewById(R.id.number_picker);
        // Blocks the picker's inner text field so the value changes only by scrolling, not typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(minYearLimit);
        picker.setMaxValue(maxYearLimit);

        // Reset so a value left from an earlier dialog is not applied when this one closes without
        // a change.
        pickedValue = null;

        switch (rowIndex) {
            case 0:
                picker.setMaxValue(maxYear);
                picker.setValue(minYear);
                break;
            case 1:
                picker.setMinValue(minYear);
                picker.setValue(maxYear);
                break;
        }

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                pickedValue = i1;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context2);
        builder.setView(pickerView);
        builder.setPositiveButton(context2.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                EditText title = pickerView.findViewById(R.id.edit_text);
                // Keep the current year when the picker was not moved.
                if (pickedValue != null) {
                    switch (rowIndex) {
                        case 0:
                            minYear = pickedValue;
                            break;
                        case 1:
                            maxYear = pickedValue;
                            break;
                    }
                }
                // Redraws the options rows so the subtitle shows the new year.
                owner.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(context2.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        builder.show();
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
                // Both handled cases replace the -1 before it is used.
                int stringId = -1;
                switch (index) {
                    case 0:
                        stringId = R.string.options;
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
    public View getItemView(View contentView, ViewGroup parent, int index, final int rowIndex, Map itemMap) {
        if (isBaseRow(index)) {
            return super.getItemView(contentView, parent, index, rowIndex, itemMap);
        } else {
            index -= super.getSectionCount();
        }

        switch (index) {
            case 0:
                if (contentView == null) {
                    contentView = inflater.inflate(R.layout.list_item_title_subtitle, parent, false);
                }
                TextView titleView = (TextView) contentView.findViewById(android.R.id.text1);
                TextView subtitleView = (TextView) contentView.findViewById(android.R.id.text2);
                // Both rows share one layout; the subtitle shows the year as text, or "null" when
                // it is unset.
                switch (rowIndex) {
                    case 0:
                        titleView.setText(context2.getString(R.string.minimum_year));
                        subtitleView.setText("" + minYear);
                        break;
                    case 1:
                        titleView.setText(context2.getString(R.string.maximum_year));
                        subtitleView.setText("" + maxYear);
                        break;

                }
                break;
            case 1:
                if (contentView == null) {
                    contentView = inflater.inflate(R.layout.list_item_text_switch, parent, false);

                    SwitchCompat switchCtrl = contentView.findViewById(R.id.switch_ctrl);
                    switchCtrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
                // Two fixed rows, minimum then maximum, whose positions showYearPicker receives as
                // rowIndex.
                return 2;
            case 1:
                return 1;
        }
        return 0;
    }

    @Override
    public int getSectionCount() {
        return super.getSectionCount() + pickerRowCount;
    }

    @Override
    public void onItemClicked(View view, int parentIndex, int index, Map itemMap) {
        // For a base section the subtracted index is negative and matches no case, so only the
        // base handler runs; a tap in local section 0 opens the picker for that row, and taps on
        // the switch section are ignored.
        if (isBaseRow(parentIndex)) {
            super.onItemClicked(view, parentIndex, index, itemMap);
        }

        switch (parentIndex - super.getSectionCount()) {
            case 0:
                showYearPicker(index);
                break;
        }
    }

    @Override
    public void onPrimaryAction() {
        super.onPrimaryAction();
    }

    @Override
    public void onSecondaryAction() {
        super.onSecondaryAction();
    }

    @Override
    protected boolean isEditMode() {
        if (super.isEditMode()) {
            return true;
        }

        // Any non-null year counts as an edit; initNew and initFromData both set the years.
        if (maxYear != null || minYear != null) {
            return true;
        }

        return false;
    }

    @Override
    protected void initNew() {
        super.initNew();
        minYear = defaultMinYear;
        maxYear = defaultMaxYear;
    }

    @Override
    protected com.google.gson.internal.LinkedTreeMap createQuestionBody() {
        com.google.gson.internal.LinkedTreeMap data = new com.google.gson.internal.LinkedTreeMap<>();
        // Null years fall back to the picker's outer limits; the values are stored as double
        // because Gson reads untyped numbers back as Double, which initFromData casts.
        int minValue = minYear != null ? minYear : minYearLimit;
        int maxValue = maxYear != null ? maxYear : maxYearLimit;
        data.put("minyear",(double)minValue);
        data.put("maxyear", (double)maxValue);
        return data;
    }

    @Override
    protected void initFromData() {
        super.initFromData();
        // Missing keys fall back to the default range around the current year; a present value
        // must be a Double, or the cast throws.
        minYear = questionBody.containsKey("minyear") ? ((Double)questionBody.get("minyear")).intValue() : defaultMinYear;
        maxYear = questionBody.containsKey("maxyear") ? ((Double)questionBody.get("maxyear")).intValue() : defaultMaxYear;
    }
}
