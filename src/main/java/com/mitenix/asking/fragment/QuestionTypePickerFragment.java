/*
 * Shows a two-section list of question types and reports the user's pick to a listener supplied by
 * the caller. newInstance puts the listener on the instance and the items map into the arguments.
 * onCreateView must run first to bind listView; onActivityCreated then reads the arguments, builds
 * an anonymous SectionedAdapter over the two fixed type arrays and attaches it. Tapping a row asks
 * the hosting MyTabsActivity's current FragmentManager to pop its back stack, then passes the
 * chosen type to the listener.
 */
package com.mitenix.asking.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.QuestionType;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;

import java.io.Serializable;
import java.util.Map;

public class QuestionTypePickerFragment extends Fragment {

    private static String ITEMS_KEY;
    public static String TAG = QuestionTypePickerFragment.class.getSimpleName();
    private ListView listView;
    private SectionedAdapter adapter;
    /**
     * These are the rows of section 0, in display order. The adapter's itemIndex and row index
     * straight into this array, so its length must match what getRowCountInSection returns for
     * section 0.
     */
    private QuestionType[] generalTypes = {
            QuestionType.SingleSelect,
            QuestionType.MultiSelect,
            QuestionType.TextInput,
            QuestionType.DropDown,
            QuestionType.Scale,
            QuestionType.DateTime,
    };
    /**
     * These are the rows of section 1, with the same index contract as generalTypes.
     */
    private QuestionType[] personalTypes = {
            QuestionType.PersonalInfo,
    };
    /**
     * The listener lives on the instance, not in the arguments. onActivityCreated replaces it if
     * the arguments hold an entry under OnTypeSelectedListener.KEY. It may be null, in which case
     * a tap only closes the picker.
     */
    private QuestionTypePickerFragment.OnTypeSelectedListener listener;

    /**
     * The listener is assigned directly to the field. The items map goes into the Bundle and must
     * be Serializable at run time, or the cast throws ClassCastException.
     */
    public static QuestionTypePickerFragment newInstance(Map items, QuestionTypePickerFragment.OnTypeSelectedListener lsr) {
        Bundle args = new Bundle();
        QuestionTypePickerFragment fragment = new QuestionTypePickerFragment();
        fragment.listener = lsr;
        args.putSerializable(ITEMS_KEY, (Serializable)items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if(args != null){
            if(args.containsKey(ITEMS_KEY)){
                Map items = (Map) args.get(ITEMS_KEY);
            }

            // A listener stored under this key overrides the one passed to newInstance.
            String key = OnTypeSelectedListener.KEY;
            if(args.containsKey(key)){
                listener = (OnTypeSelectedListener) args.get(key);
            }

        }

        // The fragment lifecycle runs onCreateView before onActivityCreated, so listView is
        // already bound when it is handed to the adapter here.
        adapter = new SectionedAdapter(getContext(), listView) {

            @Override
            public View getItemView(View convertView, ViewGroup parent, int section, int itemIndex, Map item) {
                LayoutInflater inflater = QuestionTypePickerFragment.this.getLayoutInflater(null);
                convertView = inflater.inflate(R.layout.list_item_title_subtitle,parent, false);
                // Section 0 rows show only the type name. Section 1 rows use the two-line layout
                // with a fixed subtitle.
                if (0 == section) {
                    // General types use a plain single-line row instead
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1,parent, false);
                    TextView text = (TextView) convertView.findViewById(android.R.id.text1);
                    QuestionType theType = generalTypes[itemIndex];
                    text.setText(QuestionType.stringValueOf(theType));
                } else if (1 == section) {
                    TextView text = (TextView) convertView.findViewById(android.R.id.text1);
                    TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
                    QuestionType theType = personalTypes[itemIndex];
                    text.setText(QuestionType.stringValueOf(theType));
                    text2.setText(getString(R.string.name_gender_birth_etc));
                }

                return convertView;
            }

            @Override
            public int getRowCountInSection(int section) {
                int result = 0;
                if (0 == section) {
                    result = generalTypes.length;
                } else if (1 == section) {
                    result = personalTypes.length;
                }
                return result;
            }

            // Override to provide a header view for each section in our
            // ListView.
            @Override
            public View getSectionHeaderView(View convertView, ViewGroup parent, int section, boolean expanded) {
                convertView = getLayoutInflater(null).inflate(R.layout.section_header, parent, false);
                TextView text = (TextView) convertView.findViewById(android.R.id.text1);

                switch (section) {
                    case 0:
                        text.setText(getString(R.string.general_type));
                        break;
                    case 1:
                        text.setText(getString(R.string.special_type));
                        break;
                }
                return convertView;
            }

            // Override to return the number of sections...
            @Override
            public int getSectionCount() {
                // This count must agree with the branches in getRowCountInSection, getItemView and
                // getSectionHeaderView, which handle only sections 0 and 1.
                return 2;
            }

            @Override
            public void onItemClicked(View view, int section, int row, Map item){
                FragmentManager fm = ((MyTabsActivity) getActivity()).currentFragmentManager();
                // The type stays None for any section other than 0 or 1.
                QuestionType type = QuestionType.None;
                switch (section){
                    case 0:
                        type = generalTypes[row];
                        break;
                    case 1:
                        type = personalTypes[row];
                        break;

                }
                // FragmentManager.popBackStack is asynchronous, so the pop takes effect after this
                // callback returns, after the listener below has already been called.
                fm.popBackStack();

                if (listener != null) {
                    listener.onTypeSelected(type);
                }


            }

        };

        adapter.reloadSections();

        listView.setAdapter(adapter);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This keeps the instance across configuration changes, so the listener field, which is
        // not saved in the arguments, survives activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu leaves the picker with no action bar options.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This only binds listView; the adapter is attached later, in onActivityCreated.
        View result = inflater.inflate(R.layout.fragment_listview, container, false);
        listView = (ListView) result.findViewById(R.id.listView);

        return result;
    }

    /**
     * This is the callback for the picked type. KEY names the argument entry that
     * onActivityCreated checks for a replacement listener.
     */
    public static interface OnTypeSelectedListener {
        public static String KEY = createKey();

        public void onTypeSelected(QuestionType type);

        static String createKey(){
            String className = "x$b";
            return className;

        }
    }

}
