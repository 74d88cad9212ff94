/*
 * Adds one trailing section to ChoiceQuestionEditor's list: a settings header above a single
 * switch row that sets requireAnswer. Indexes below the base section count go to the base class
 * unchanged, and every later index is treated as this section.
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

import java.util.Map;

public class RequiredSwitchQuestion extends ChoiceQuestionEditor {
    /**
     * One section is added, and getRowCountInSection gives it one row.
     */
    private static int switchRowCount = 1;

    public RequiredSwitchQuestion(Context context, ListView listView, Map question) {
        super(context, listView, question);
    }

    /**
     * Protected so subclasses can route their own indexes the same way.
     */
    protected boolean isBaseRow(int index) {
        return index < super.getSectionCount();
    }

    @Override
    public View getSectionHeaderView(View contentView, ViewGroup parent, int index, boolean expanded) {
        if (isBaseRow(index)) {
            return super.getSectionHeaderView(contentView, parent, index, expanded);
        }
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.section_header, parent, false);
        }
        TextView textHeader = (TextView) contentView.findViewById(android.R.id.text1);
        textHeader.setText(context2.getString(R.string.settings));
        return contentView;
    }

    @Override
    public View getItemView(View contentView, ViewGroup parent, int index, int position, Map itemMap) {
        if (isBaseRow(index)) {
            return super.getItemView(contentView, parent, index, position, itemMap);
        }
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.list_item_text_switch, parent, false);

            SwitchCompat switchCtrl = contentView.findViewById(R.id.switch_ctrl);
            switchCtrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Bound once at inflation and writing straight to the inherited flag; each
                    // bind below resets the switch from requireAnswer, so a recycled view shows
                    // the current value.
                    requireAnswer = isChecked;
                }
            });
        }

        TextView titleView = (TextView) contentView.findViewById(R.id.text_view_title);
        SwitchCompat switchCtrl = contentView.findViewById(R.id.switch_ctrl);

        titleView.setText(context2.getString(R.string.answer_to_this_question_is_required));
        switchCtrl.setChecked(requireAnswer);

        return contentView;
    }

    @Override
    public int getRowCountInSection(int index) {
        if (isBaseRow(index)) {
            return super.getRowCountInSection(index);
        }
        return 1;
    }

    @Override
    public int getSectionCount() {
        return super.getSectionCount() + switchRowCount;
    }
}
