/*
 * Shows a one-section form with a name row and a phone row, and submits them as a new contact when
 * the done menu action is picked. onCreateView builds the label list. onActivityCreated wires a
 * SectionedAdapter whose item views capture the two EditText rows into nameField and phoneField,
 * so those fields are set only once the list has drawn its rows. On submit, the keyboard is
 * hidden, the phone text goes through AppUtils.normalizePhoneNumber, and a ContactSyncTask is
 * started; its callbacks pop the back stack of the hosting MyTabsActivity, except for the
 * phone-required error, which keeps the form open. While the fragment is resumed the activity's
 * tab bar is hidden and the title is set.
 */
package com.mitenix.asking.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.contact.ContactSyncTask;
import com.mitenix.asking.network.TaskResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddContactFragment extends Fragment {

    /**
     * Set by the adapter's getItemView when it binds the row whose label equals the user name
     * string; null until that row has been drawn.
     */
    private EditText nameField;
    /**
     * Set by getItemView for the row labeled with the phone string; null until that row has been
     * drawn.
     */
    private EditText phoneField;
    private ListView listView;
    /**
     * Row labels in display order; the adapter uses the row position as an index into this list
     * and compares each label's text to decide which field a row's EditText becomes.
     */
    private ArrayList<String> labels;
    private SectionedAdapter adapter;
    /**
     * Holds the running task so it stays referenced after submitContact returns.
     */
    private ContactSyncTask submitTask;

    /**
     * Hides the soft keyboard for whichever view has focus, then starts a ContactSyncTask subclass
     * whose callbacks decide whether to leave the form.
     */
    private void submitContact(String name, String contactNumber){
        View view = getActivity().getCurrentFocus();
        if(view!=null){
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }


       submitTask = new ContactSyncTask(name, contactNumber, getActivity(), this){
            @Override
            public void onError(TaskResult result, Context context, Fragment fragment){
                // Only a 501 result whose message equals the localized phone-required string keeps
                // the user here, focusing the phone row and showing a toast; any other code or
                // message leaves the form the same way success does.
                if(501==result.code && result.message.equals(AddContactFragment.this.getString(R.string.phone_is_required))){
                    phoneField.requestFocus();

                    Toast.makeText(AddContactFragment.this.getActivity(), R.string.phone_is_required, Toast.LENGTH_SHORT).show();
                }else{
                    AddContactFragment.this.navigateBack();
                }
            }

            @Override
            public void onComplete(Context context, Fragment fragment){
                AddContactFragment.this.navigateBack();
            }
        };

        submitTask.start();
    }

    /**
     * The hosting activity must be a MyTabsActivity, or the cast throws ClassCastException;
     * popping its current fragment manager returns to the previous screen.
     */
    private void navigateBack(){
        MyTabsActivity mainActivity = (MyTabsActivity) getActivity();

        mainActivity.currentFragmentManager().popBackStack();
    }

    private void updateTitle(){
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if(activity!=null){
            activity.getSupportActionBar().setTitle(getString(R.string.new_friend));
        }
    }

    /**
     * The map is stored under the bundle_item key and must also implement Serializable at runtime,
     * or the cast throws ClassCastException.
     */
    public static AddContactFragment newInstance(Map item){
        AddContactFragment fragment = new AddContactFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_item", (Serializable)item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean ret;

        switch(id){
            case R.id.add_contact_done:
                // The phone text is normalized before submission while the name is sent as typed;
                // this relies on both rows having been drawn so nameField and phoneField are set.
                submitContact(nameField.getText().toString(), AppUtils.normalizePhoneNumber(phoneField.getText().toString()));
                ret = true;
                break;
            default:
                ret=super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();

        // The tab bar is hidden on each resume, since nothing in this fragment shows it again.
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if(activity!=null){
            TabLayout tabLayout = (TabLayout)activity.findViewById(R.id.tab_layout);
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Enables onCreateOptionsMenu, which supplies the done action handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if(args!=null){
            HashMap item = (HashMap)args.getSerializable("bundle_item");
        }

        adapter = new SectionedAdapter(getContext(), listView) {
            @Override
            public View getItemView(View convertView, ViewGroup parent, int section, int position, Map item) {
                // Inflates a row layout only when the list has no recycled view to reuse.
                if(convertView == null){
                    convertView = getLayoutInflater(null).inflate(R.layout.list_item_title_edit_text, parent, false);
                }

                TextView textView = (TextView)convertView.findViewById(R.id.textView);
                EditText editText = (EditText)convertView.findViewById(R.id.edit_text);

                // With a single section, position indexes labels directly; for example, position 1
                // yields the phone label.
                String hint = labels.get(position);

                textView.setText(hint);
                // Rows are matched by label text rather than by position, and whichever EditText
                // currently shows a label becomes that field, so a recycled view reassigns the
                // field to the row now showing it.
                if(hint.equals(AddContactFragment.this.getString(R.string.user_name_colon))){
                    nameField = editText;
                    nameField.setInputType(InputType.TYPE_CLASS_TEXT);
                }else if(hint.equals(AddContactFragment.this.getString(R.string.phone_colon))){
                    editText.setHint(AddContactFragment.this.getString(R.string.required));
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);

                    phoneField = editText;
                }

                return convertView;
            }

            @Override
            public int getSectionCount() {
                return 1;
            }

            @Override
            public int getRowCountInSection(int section) {
                return labels.size();
            }
        };
        // Makes the adapter read the section and row counts before the list is attached.
        adapter.reloadSections();

        listView.setAdapter(adapter);

        // focus the name field when both fields are still empty
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posting with zero delay runs this on a later pass of the main loop, after the
                // list has had a chance to create its rows; if either field is still null, nothing
                // is focused.
                if(nameField!=null && phoneField!=null){
                    String name = nameField.getText().toString();
                    String phone = phoneField.getText().toString();

                    // Focus moves only when both lengths are zero, so text restored into either
                    // field leaves focus alone.
                    long nameLen = 0, phoneLen=0;
                    if(name!=null){
                        nameLen=name.length();
                    }
                    if(phone!=null){
                        phoneLen=phone.length();
                    }

                    if(0==nameLen && 0==phoneLen){
                        nameField.requestFocus();
                    }
                }
            }
        }, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clears items added by the activity or other fragments so the done action is the only one
        // shown.
        menu.clear();
        inflater.inflate(R.menu.add_contact_done, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_new_contact, container, false);
        listView = (ListView)rootView.findViewById(R.id.listview);

        // The label order here fixes the row order: name first, then phone.
        labels = new ArrayList<>();
        labels.add(getString(R.string.user_name_colon));
        labels.add(getString(R.string.phone_colon));

        return rootView;
    }
}
