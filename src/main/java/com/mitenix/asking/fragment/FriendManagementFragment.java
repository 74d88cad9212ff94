/*
 * Lists the contacts on one server list, hidden or blocked depending on cltype, and lets the user
 * take a contact off that list. getcontactlist fills phones and labels together. labels backs the
 * adapter and phones gives the number for the same row. Removing one submits removefromcontactlist
 * with just that number. On success, the local hidden copy is unhidden, the contact browser is
 * told to refresh, and the list is fetched again from the server.
 */
package com.mitenix.asking.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the hidden or blocked contacts ("cltype" hide or block) from getcontactlist; tapping one
 * offers to take it off that list with removefromcontactlist.
 */
public class FriendManagementFragment extends Fragment implements TaskResultListener {
    private ListView listView;
    private String cltype;
    /**
     * Parallel to labels: both are cleared and filled together, in the same order, so a row index
     * in labels picks the matching number here.
     */
    private ArrayList<String> phones = new ArrayList<String>();
    private ArrayList<String> labels = new ArrayList<String>();
    /**
     * The adapter reads labels by reference, so the list must be changed in place and then
     * notifyDataSetChanged called.
     */
    private ArrayAdapter<String> adapter;

    public static FriendManagementFragment newInstance(HashMap params) {
        FriendManagementFragment fragment = new FriendManagementFragment();
        Bundle args = new Bundle();
        args.putSerializable("bundle_item", params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_management, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A map without cltype gives null, which is then sent as is and shows the hidden-users
        // title.
        cltype = (String) ((HashMap) getArguments().getSerializable("bundle_item")).get("cltype");
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(labels.get(position));
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<String> phonearray = new ArrayList<String>();
                        // The request carries a one-element list; on success, onTaskResult reads
                        // back element 0 of this same list from task.params.
                        phonearray.add(phones.get(position));
                        Map params = new HashMap();
                        params.put("phonearray", phonearray);
                        params.put("cltype", cltype);
                        App.taskQueue.submit(TaskType.SFSSTaskType_removefromcontactlist, params, FriendManagementFragment.this, false, getActivity(), FriendManagementFragment.this);
                    }
                });
                builder.show();
            }
        });
        // The first fetch runs only after cltype is read, since the request needs it.
        loadContacts();
        setHasOptionsMenu(true);
    }

    private void loadContacts() {
        Map params = new HashMap();
        params.put("cltype", cltype);
        App.taskQueue.submit(TaskType.SFSSTaskType_getcontactlist, params, this, false, getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                getString("block".equals(cltype) ? R.string.blocked_users : R.string.hidden_users));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The address-book name kept with the contact's hidden copy, first name first, else the phone.
     */
    private static String addressBookName(String phone) {
        String first = App.contactStore.getHiddenValue(phone, "FIRST_NAME");
        String last = App.contactStore.getHiddenValue(phone, "LAST_NAME");
        // Missing parts become empty before trimming. For example, first "Ann" with no last name
        // gives "Ann " and then "Ann".
        String name = ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
        // With neither name, the text trims to empty and the label becomes "+" followed by the
        // stored phone, for example "+4912345".
        return name.isEmpty() ? "+" + phone : name;
    }

    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult result) {
        // A non-null result means the request failed, and replies after the fragment is detached
        // are dropped because getActivity would be null.
        if (result != null || !isAdded()) {
            return;
        }
        if (TaskType.SFSSTaskType_getcontactlist == task.taskType) {
            // Both lists are emptied first, so a reload replaces the rows instead of appending to
            // them.
            phones.clear();
            labels.clear();
            if (task.result.get("cphones") instanceof List) {
                for (Object phone : (List) task.result.get("cphones")) {
                    // A nickname kept with the hidden copy is preferred; otherwise the
                    // address-book name, or the phone, is used.
                    String name = App.contactStore.getHiddenValue((String) phone, "nickname");
                    phones.add((String) phone);
                    labels.add(name != null ? name : addressBookName((String) phone));
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            // The local copy kept when the contact was hidden or blocked goes back to the friends.
            App.contactStore.unhide((String) ((List) task.params.get("phonearray")).get(0));
            AppUtils.sendLocalBroadcast(getActivity(), "NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER");
            // The row is not removed locally; the whole list is fetched again, which keeps phones
            // and labels matched to the server.
            loadContacts();
        }
    }
}
