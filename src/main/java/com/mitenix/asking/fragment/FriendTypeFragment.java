/*
 * Shows a one-section list of friend-list types taken from a string array, and opens a management
 * screen for the type the user picks. The adapter is built in onActivityCreated, after
 * onCreateView has found the list view it draws into. A row tap turns the row's text into a cltype
 * argument and adds a FriendManagementFragment on top, in the activity's current container. On
 * resume the action bar title is set and the tab strip is hidden.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;

import java.util.HashMap;
import java.util.Map;

public class FriendTypeFragment extends Fragment {

    private ListView listView;
    private SectionedAdapter adapter;
    /**
     * Labels for the rows of section 0, loaded from resources in onActivityCreated; both the row
     * count and the row text come from this array.
     */
    private String[] typeItems;

    /**
     * Assumes the host activity is an AppCompatActivity with a support action bar.
     */
    private void setActionBarTitle() {
        AppCompatActivity parentActivity = (AppCompatActivity)getActivity();
        parentActivity.getSupportActionBar().setTitle(getResources().getString(R.string.friends_manager));
    }

    /**
     * The map is stored under bundle_item in the arguments, so it is kept when the fragment is
     * recreated.
     */
    public static FriendTypeFragment newInstance(HashMap args) {
        FriendTypeFragment fragment = new FriendTypeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_item", args);
        fragment.setArguments(bundle);
        return(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle();
        TabLayout tabLayout = (TabLayout)getActivity().findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getArguments();
        typeItems = getResources().getStringArray(R.array.friend_mgr_type_items);

        // listView was set by onCreateView, which runs before this callback.
        adapter = new SectionedAdapter(getContext(), listView) {
            @Override
            public View getItemView(View convertView, ViewGroup parent, int section, int position, Map item) {
                switch(section) {
                    case 0 :
                        // Rows are recycled: a new text row is inflated only when no old view is
                        // passed in, and its text is set again every time.
                        if(convertView == null) {
                            LayoutInflater factory = getLayoutInflater(null);
                            convertView = factory.inflate(R.layout.list_item_text, parent, false);
                        }
                        // Only TextView rows get text; any other view is returned unchanged.
                        if(convertView instanceof TextView) {
                            ((TextView)convertView).setText(typeItems[position]);
                        }
                        break;
                    default :
                        break;
                }

                return(convertView);
            }

            @Override
            public int getRowCountInSection(int section) {
                switch(section) {
                    case 0 :
                        return(typeItems.length);
                    default :
                        return 0;
                }
            }

            @Override
            public int getSectionCount() {
                return(1);
            }

            @Override
            public void onItemClicked(View convertView, int section, int position, Map item) {
                switch(section) {
                    case 0 :
                        // The type is read back from the row's text, so each label must match one
                        // of the two strings checked below.
                        if(!(convertView instanceof TextView))
                            return;
                        String typeText = ((TextView)convertView).getText().toString();
                        HashMap itemArgs = new HashMap();
                        // Example: a row reading the hidden_users string gives cltype hide; a
                        // label that matches neither string leaves the map empty.
                        if(typeText.equals(getString(R.string.hidden_users))) {
                            itemArgs.put("cltype", "hide");
                        } else if(typeText.equals(getString(R.string.blocked_users))) {
                            itemArgs.put("cltype", "block");
                        }
                        FragmentTransaction transaction = ((MyTabsActivity)getActivity()).currentFragmentManager().beginTransaction();
                        String tag = null;
                        // Using add rather than replace keeps this fragment under the new one, and
                        // the back-stack entry lets Back remove the new fragment and show this
                        // list again.
                        transaction.add(((MyTabsActivity)getActivity()).currentContainerId(), FriendManagementFragment.newInstance(itemArgs), tag);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        break;
                    default :
                        break;
                }
            }
        };

        adapter.reloadSections();
        listView.setAdapter(adapter);

        // Needed for onCreateOptionsMenu below to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the activity or by other fragments, so this screen shows no menu
        // entries.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_friend_type, container, false);
        // Kept for onActivityCreated, which attaches the adapter to this list.
        listView = (ListView)rootView.findViewById(R.id.listview);
        return rootView;
    }

}
