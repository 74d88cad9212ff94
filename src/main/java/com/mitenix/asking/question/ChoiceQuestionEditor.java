/*
 * Extends the question editor with a list of answer choices, shown as two list sections after the
 * base sections. The first of these sections holds one editable text row per choice, and its
 * header button opens a reorder screen. The second section holds one row that appends a new
 * choice. Each choice is a map with a numeric "cid" and an optional "choicetext", and lastChoiceId
 * records the highest id handed out so far, saved as "cid_last". Choices come from the body's
 * "choicearray" in initFromData or start empty in initNew, and createQuestionBody writes them
 * back. Both actions check for a description, at least one choice and no empty text before saving
 * and navigating.
 */
package com.mitenix.asking.question;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.fragment.SortItemsFragment;

import java.util.ArrayList;
import java.util.Map;

public class ChoiceQuestionEditor extends DescriptionMediaQuestion {

    /**
     * Added to the base section count: offset 0 is the choices section, offset 1 the add-choice
     * section.
     */
    private static int extraRowCount = 2;

    /**
     * Display order of the choices; each map is one choice. It has no initializer on purpose,
     * because initNew and initFromData set it during the superclass constructor, and a field
     * initializer would run afterwards and overwrite that value.
     */
    protected ArrayList<Map> choices;

    /**
     * Null until an id is assigned. The next added choice gets this value plus one, so ids keep
     * rising even after choices are reordered.
     */
    private Integer lastChoiceId;
    /**
     * Set by the add row and consumed once by getItemView when it binds the last choice row.
     */
    private boolean focusNewChoice;

    public ChoiceQuestionEditor(Context context, ListView listView, Map arguments) {
        super(context, listView, arguments);
    }

    /**
     * Sections below the superclass count belong to the base editor; higher indexes are shifted
     * down by that count before the switches below.
     */
    private boolean isBaseRow(int sectionIndex) {
        return sectionIndex < super.getSectionCount();
    }

    /**
     * Runs only when choices exist and no "cid_last" was loaded. It numbers choices in list order,
     * so three choices get cids 0.0, 1.0 and 2.0 and lastChoiceId ends at 2. Ids are stored as
     * doubles, like the other numbers written into these maps.
     */
    private void assignChoiceIds() {
        if (this.choices.size() != 0 && this.lastChoiceId == null) {
            for (int index = 0; index < this.choices.size(); index++) {
                Map choice = this.choices.get(index);
                this.lastChoiceId = index;
                choice.put("cid", (double) this.lastChoiceId);
            }
        }
    }

    protected boolean hasChoices() {
        return this.choices.size() > 0;
    }

    /**
     * A choice just added from the add row has no "choicetext" key, so it counts as empty until
     * text is typed into it.
     */
    protected boolean hasEmptyChoice() {
        for (Map map : this.choices) {
            if (!map.containsKey("choicetext")) {
                return true;
            } else {
                String text = (String) map.get("choicetext");
                if (text.length() == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * OK leaves through handleNavigation without saving; Cancel keeps the editor open so the empty
     * choice can be fixed.
     */
    protected void showEmptyChoiceDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.context2);
        alert.setTitle(R.string.some_answer_choice_is_empty);
        alert.setMessage(R.string.do_you_want_to_quit_saving);
        alert.setNegativeButton(R.string.cancel, null);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleNavigation();
            }
        });
        alert.show();
    }

    /**
     * Same flow as the empty-choice dialog: OK navigates away unsaved, Cancel stays.
     */
    protected void showNoChoiceDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.context2);
        alert.setTitle(R.string.you_have_to_add_at_least_one_choice);
        alert.setMessage(R.string.do_you_want_to_quit_saving);
        alert.setNegativeButton(R.string.cancel, null);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleNavigation();
            }
        });
        alert.show();
    }

    /**
     * With, for example, three base sections, section 3 becomes 0 (choices header with the Edit
     * button), section 4 becomes 1 (a divider) and anything higher gets a blank header.
     */
    @Override
    public View getSectionHeaderView(View convertView, ViewGroup parent, int section, boolean expanded) {
        if (this.isBaseRow(section)) {
            return super.getSectionHeaderView(convertView, parent, section, expanded);
        }

        section -= super.getSectionCount();

        switch (section) {
            case 0:
                // The click listener is attached only when the header is inflated; a recycled
                // header keeps it. The listener reads choices at click time, so it always sees the
                // current list.
                if (convertView == null) {
                    convertView = this.inflater.inflate(R.layout.section_header_right_button, parent, false);
                    Button button = (Button) convertView.findViewById(android.R.id.button1);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // One name per choice in list order, so position i on the reorder
                            // screen is index i in choices.
                            ArrayList<String> names = new ArrayList<String>();

                            for (Map map : choices) {
                                if (map.containsKey("choicetext")) {
                                    names.add((String) map.get("choicetext"));
                                } else {
                                    names.add("");
                                }
                            }

                            MyTabsActivity activity = (MyTabsActivity) context2;
                            // Reorder screen: it is shown one text per choice, empty for a
                            // choice without "choicetext", so its indexes match choices.
                            FragmentTransaction transaction = activity.currentFragmentManager().beginTransaction();
                            SortItemsFragment.OnOrderChangedListener callback = new SortItemsFragment.OnOrderChangedListener() {
                                @Override
                                public void onOrderSaved(ArrayList<Integer> arrayList) {
                                    // arrayList holds old indexes in their new order, so a
                                    // snapshot is taken before clearing. For example, [2, 0, 1]
                                    // applied to [A, B, C] gives [C, A, B]. The rebuilt list has
                                    // exactly as many entries as arrayList.
                                    ArrayList<Map> tmpChoices = new ArrayList<Map>(choices);
                                    choices.clear();

                                    for (Integer integer : arrayList) {
                                        choices.add(tmpChoices.get(integer));
                                    }

                                    reloadSections();
                                    notifyDataSetChanged();
                                    AppUtils.logDebug("onSorted: " + arrayList.toString());
                                }
                            };

                            // Added over the current container and put on the back stack, so going
                            // back returns to this editor.
                            transaction.add(((MyTabsActivity) context2).currentContainerId(), SortItemsFragment.newInstance(callback, names));
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    });
                }

                TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                text1.setText(this.context2.getString(R.string.choices));
                Button button = (Button) convertView.findViewById(android.R.id.button1);
                button.setText(this.context2.getString(R.string.edit));
                // Reordering needs something to reorder, so the button is hidden while the list is
                // empty.
                button.setVisibility(this.choices.size() > 0 ? View.VISIBLE : View.GONE);
                break;

            // A 1-pixel grey view separates the choices from the add row.
            case 1:
                if (convertView == null) {
                    convertView = new View(this.context2);
                    convertView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this.context2, R.color.grey_300));
                    convertView.setMinimumHeight(1);
                }
                break;

            default:
                if (convertView == null) {
                    convertView = this.inflater.inflate(R.layout.section_blank, parent, false);
                }
                break;
        }

        return convertView;
    }

    @Override
    public View getItemView(View convertView, ViewGroup parent, int section, int row, Map item) {
        if (this.isBaseRow(section)) {
            return super.getItemView(convertView, parent, section, row, item);
        }

        section -= super.getSectionCount();

        switch (section) {
            case 0:
                // Each choice row is an EditText whose edits go straight into the choice map
                // through the watcher below.
                if (convertView == null) {
                    convertView = this.inflater.inflate(R.layout.list_item_edit_text, parent, false);
                    EditText edit = (EditText) convertView.findViewById(android.R.id.edit);
                    edit.setTextSize(15);
                    edit.setHint(this.context2.getString(R.string.enter_answer_choice));

                    // This watcher is added only when the view is first inflated; it writes to the
                    // row the view is bound to now, kept in its tag.
                    edit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            AppUtils.logDebug("afterTextChanged: ");
                            // The tag is the row index set at bind time. Because setTag runs
                            // before setText, the watcher call triggered by binding writes into
                            // the row now shown, not into the row the recycled view held before.
                            Map map = choices.get((Integer) edit.getTag());
                            map.put("choicetext", s.toString());
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            AppUtils.logDebug("beforeTextChanged: ");
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            AppUtils.logDebug("onTextChanged: ");
                        }
                    });
                }

                // A new choice has no "choicetext", so the field is shown empty.
                String text = (String) this.choices.get(row).get("choicetext");
                EditText edit2 = (EditText) convertView.findViewById(android.R.id.edit);
                edit2.setTag(row);
                edit2.setText(text);

                // New choices are always appended, so only the last row can be the one just added.
                boolean isNewChoice = (row == this.choices.size() - 1);

                // The flag is cleared after the first bind of the last row, so later rebinds don't
                // steal focus. The keyboard is shown only if the focus request succeeded.
                if (isNewChoice && this.focusNewChoice) {
                    if (edit2.requestFocus()) {
                        // This requires the editor's context to be an AppCompatActivity.
                        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) this.context2;
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                        imm.showSoftInput(edit2, InputMethodManager.SHOW_IMPLICIT);
                    }

                    this.focusNewChoice = false;
                }

                break;

            // Label and icon are set on every bind because the row view may be recycled.
            case 1:
                if (convertView == null) {
                    convertView = this.inflater.inflate(R.layout.list_item_title_icon, parent, false);
                }
                TextView addText = (TextView) convertView.findViewById(android.R.id.text1);
                addText.setText(this.context2.getString(R.string.add_an_answer_choice));
                addText.setTextSize(15);
                ImageView addIcon = (ImageView) convertView.findViewById(android.R.id.icon);
                addIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this.context2, R.drawable.add));
                break;
        }

        return convertView;
    }

    @Override
    public int getRowCountInSection(int section) {
        if (this.isBaseRow(section)) {
            return super.getRowCountInSection(section);
        }

        section -= super.getSectionCount();

        switch (section) {
            case 0:
                if (this.choices != null) {
                    return this.choices.size();
                }
                break;

            case 1:
                return 1;
        }

        return 0;
    }

    @Override
    public int getSectionCount() {
        return super.getSectionCount() + extraRowCount;
    }

    /**
     * The base call doesn't return. For a base section the shifted index is negative, so the
     * switch below matches nothing.
     */
    @Override
    public void onItemClicked(View view, int section, int row, Map item) {
        if (this.isBaseRow(section)) {
            super.onItemClicked(view, section, row, item);
        }

        section -= super.getSectionCount();

        switch (section) {
            case 1:
                // Example: with lastChoiceId 4 the new choice gets cid 5; with none assigned yet
                // it gets 0.
                int choiceId = this.lastChoiceId == null ? 0 : this.lastChoiceId + 1;
                this.lastChoiceId = choiceId;

                // The new choice carries only its cid. It counts as empty until text is typed,
                // which also turns off the widened edit mode.
                com.google.gson.internal.LinkedTreeMap newChoice = new com.google.gson.internal.LinkedTreeMap<>();
                newChoice.put("cid", (double) this.lastChoiceId);
                this.choices.add(newChoice);
                this.focusNewChoice = true;

                // The list is reloaded before the change is signalled, so the new last row is
                // bound and focusNewChoice gives it focus.
                this.reloadSections();
                this.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onPrimaryAction() {
        if (this.isEditMode()) {
            if (this.isDescriptionRequired() && (this.description == null || "".equals(this.description))) {
                this.showDescriptionRequired();
                return;
            }

            if (!this.hasChoices()) {
                this.showNoChoiceDialog();
                return;
            }

            if (this.hasEmptyChoice()) {
                this.showEmptyChoiceDialog();
                return;
            }

            this.saveQuestion();
        }

        this.handleNavigation();
    }

    @Override
    public void onSecondaryAction() {
        if (this.isEditMode()) {
            if (this.isDescriptionRequired() && (this.description == null || "".equals(this.description))) {
                this.showDescriptionRequired();
                return;
            }

            if (!this.hasChoices()) {
                this.showNoChoiceDialog();
                return;
            }

            if (this.hasEmptyChoice()) {
                this.showEmptyChoiceDialog();
                return;
            }

            this.saveQuestion();
        }

        this.handleNavigation();
    }

    /**
     * Widens the base test: a new question also counts as being edited once it has at least one
     * choice and none is empty. This lets saveQuestion pass a NEW question to its callback.
     */
    @Override
    protected boolean isEditMode() {
        if (super.isEditMode()) {
            return true;
        }

        if (this.hasChoices() && !this.hasEmptyChoice()) {
            return true;
        }

        return false;
    }

    @Override
    protected void initNew() {
        super.initNew();

        this.choices = new ArrayList<>();
    }

    @Override
    protected com.google.gson.internal.LinkedTreeMap createQuestionBody() {
        com.google.gson.internal.LinkedTreeMap object = new com.google.gson.internal.LinkedTreeMap<>();
        this.choices = AppUtils.copyList(this.choices);
        object.put("choicearray", this.choices);
        return object;
    }

    @Override
    protected void initFromData() {
        // "cid_last" is read before the choices, so assignChoiceIds renumbers only when no last id
        // was stored. Wrapping the list in a new ArrayList keeps adds and reorders out of
        // questionBody's list, although the choice maps themselves are still shared.
        super.initFromData();

        if (this.questionData.containsKey("cid_last")) {
            Number lastCid = (Number) this.questionData.get("cid_last");
            this.lastChoiceId = lastCid.intValue();
        }

        if (this.questionBody.containsKey("choicearray")) {
            this.choices = new ArrayList<>((ArrayList<Map>) this.questionBody.get("choicearray"));
            this.assignChoiceIds();
        } else {
            this.choices = new ArrayList<>();
        }
    }

    @Override
    protected void fillQuestionData(com.google.gson.internal.LinkedTreeMap object) {
        super.fillQuestionData(object);

        if (this.lastChoiceId != null) {
            object.put("cid_last", (double) this.lastChoiceId);
        }
    }
}
