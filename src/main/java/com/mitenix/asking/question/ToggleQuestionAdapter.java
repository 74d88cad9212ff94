/*
 * Adds one settings section after those of a description-and-media question editor, holding a
 * single switch for whether an answer is required. Sections below the superclass's count are
 * delegated to the superclass. This class builds the extra section's header and row, and the
 * switch writes requireAnswer directly.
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

public class ToggleQuestionAdapter extends DescriptionMediaQuestion {
    /**
     * Number of sections added after the superclass's; being static, it is shared by all
     * instances.
     */
    static private int extraRowCount = 1;


    public ToggleQuestionAdapter(Context context, ListView listView, Map initialData) {
        super(context, listView, initialData);
    }

    /**
     * Calls super explicitly because the overridden getSectionCount includes the extra section.
     */
    protected boolean isBasePosition(int section) {
        return section < super.getSectionCount();
    }

    @Override
    public View getSectionHeaderView(View convertView, ViewGroup parent, int section, boolean expanded) {
        if (isBasePosition(section))
            return super.getSectionHeaderView(convertView, parent, section, expanded);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.section_header, parent, false);
        }
        TextView textView = ((TextView) convertView.findViewById(android.R.id.text1));

        textView.setText(context2.getString(R.string.settings));
        return convertView;
    }

    @Override
    public View getItemView(View convertView, ViewGroup parent, int section, int row, Map objects) {
        if (isBasePosition(section))
            return super.getItemView(convertView, parent, section, row, objects);

        // Inflates a new row on every bind and ignores convertView, so each bind gets a fresh
        // switch with no earlier listener.
        convertView = inflater.inflate(R.layout.list_item_text_switch, parent, false);
        SwitchCompat switchView = (SwitchCompat) convertView.findViewById(R.id.switch_ctrl);
        TextView titleView = (TextView) convertView.findViewById(R.id.text_view_title);

        // The checked state is set before the listener is attached, so binding does not write
        // requireAnswer.
        switchView.setChecked(requireAnswer);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                requireAnswer = b;
            }
        });
        titleView.setText(context2.getString(R.string.answer_to_this_question_is_required));

        return convertView;
    }


    @Override
    public int getRowCountInSection(int section) {
        if (isBasePosition(section))
            return super.getRowCountInSection(section);

        // The extra section has exactly one row, the required-answer switch.
        return 1;
    }

    @Override
    public int getSectionCount() {
        return super.getSectionCount() + extraRowCount;
    }


}
