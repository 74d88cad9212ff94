/*
 * Offers actions on one member of a shared folder: add to contacts, change rights, make owner, or
 * remove from the folder. The member is described by a map passed as a Serializable in the bundle,
 * which onActivityCreated reads into fields. A three-section adapter decides which actions appear,
 * using the contact's registration status and one bit of the two rights values. A tapped row is
 * matched by its text, confirmed by a dialog where needed, and sent as a ServerTask carrying
 * folder_id and mphone. A progress dialog covers the request, and on success a local broadcast is
 * sent and the back stack is popped to leave the screen.
 */
package com.mitenix.asking.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.App;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.contact.ContactSyncTask;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShareFolderFragment extends Fragment {
    private String userName;
    private String mphone;
    private Number rights;
    private Number ownerRights;
    private Number folderId;
    private Map arguments;
    /**
     * Map keys that callers use to pass the member's rights and the owner rights into newInstance.
     */
    public static String userRightsKey = "USER_RIGHTS";
    public static String ownerRightsKey = "OWNER_RIGHTS";
    private SectionedAdapter sectionAdapter;
    private ListView listView;
    private ContactSyncTask addContactTask;
    private ServerTask updateTask;
    /**
     * A non-null value means a progress dialog is showing. It is set and cleared together with
     * progressFragment.
     */
    private ProgressDialog progressDialog;
    private ProgressDialogFragment progressFragment;

    /**
     * Does nothing when no dialog is showing, so both the error and success callbacks can call it
     * without a check.
     */
    private void dismissProgress() {
        if (null != progressDialog) {
            progressFragment.dismiss();
            progressFragment = null;
            progressDialog = null;
        }
    }
    /**
     * Returns early if a dialog is already up, so only one is shown at a time. The dialog is
     * non-cancelable and is hosted in a ProgressDialogFragment in the child fragment manager under
     * the tag "prgs_dlg".
     */
    private void showProgress(String message) {
        if (null != progressDialog) {
            return;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressFragment = new ProgressDialogFragment();
        progressFragment.dialog = progressDialog;
        progressFragment.setCancelable(false);
        progressFragment.show(getChildFragmentManager(), "prgs_dlg");
    }
    /**
     * The row click passes a null name and only the phone. Whether the task fails or completes,
     * the screen pops itself.
     */
    private void addContact(String name, String phone) {
        addContactTask = new ContactSyncTask(name, phone, getActivity(), this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                refreshTabs();
            }

            @Override
            public void onComplete(Context context, Fragment fragment) {
                refreshTabs();
            }
        };
        addContactTask.start();
    }

    /**
     * Pops the top entry of the current tab's back stack, which leaves this screen.
     */
    private void refreshTabs() {
        ((MyTabsActivity) getActivity()).currentFragmentManager().popBackStack();
    }

    /**
     * The broadcast lets listening screens reload the folder status before this screen closes.
     */
    private void notifyFolderUpdated() {
        AppUtils.sendLocalBroadcast(getActivity(), "DID_UPDATE_SHARE_FOLDER_STATUS");
        refreshTabs();
    }

    private void updateTitle() {
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity)getActivity();
        if (null != activity) {
            activity.getSupportActionBar().setTitle(userName);
        }
    }
    /**
     * Requires folderId and mphone to be set from the item map, since folderId.longValue() is
     * called on it. On error, only the progress dialog is dismissed and the screen stays open.
     */
    private void makeOwner() {
        showProgress(getString(R.string.please_wait));

        Map map = new HashMap();
        map.put("folder_id", folderId.longValue());
        map.put("mphone", mphone);
        updateTask = new ServerTask(TaskType.SFSSTaskType_makeuserownerofsharefolder, map, false, getActivity(), this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                dismissProgress();
            }

            @Override
            public void onSuccess(Map<String, Object> map, Context context, Fragment fragment) {
                dismissProgress();
                notifyFolderUpdated();
            }
        };
        updateTask.execute();
    }
    /**
     * The value is sent as given. The rights dialog passes 3 for can_edit and 1 for read_only.
     */
    private void modifyRights(Number rights_) {
        showProgress(getString(R.string.please_wait));

        Map map = new HashMap();
        map.put("folder_id", folderId.longValue());
        map.put("mphone", mphone);
        map.put("rights", rights_);
        updateTask = new ServerTask(TaskType.SFSSTaskType_modifyuserrights, map, false, getActivity(), this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                dismissProgress();
            }

            @Override
            public void onSuccess(Map<String, Object> map, Context context, Fragment fragment) {
                dismissProgress();
                notifyFolderUpdated();
            }
        };
        updateTask.execute();
    }
    /**
     * The item is cast to Serializable here, and onActivityCreated later casts it to HashMap, so
     * callers must pass a HashMap.
     */
    public static ShareFolderFragment newInstance(Map item) {
        // create blank fragment and pass data
        ShareFolderFragment fragment = new ShareFolderFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_item", (Serializable) item);

        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Sends the same folder_id and mphone pair as makeOwner, but under the remove task type.
     * Success and error are handled the same way as in makeOwner.
     */
    private void removeUser() {
        showProgress(getActivity().getString(R.string.please_wait));

        Map map = new HashMap();
        map.put("folder_id", folderId.longValue());
        map.put("mphone", mphone);
        updateTask = new ServerTask(TaskType.SFSSTaskType_removeuserfromsharefolder, map, false, getActivity(), this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                dismissProgress();
            }

            @Override
            public void onSuccess(Map<String, Object> map, Context context, Fragment fragment) {
                dismissProgress();
                notifyFolderUpdated();
            }
        };
        updateTask.execute();
    }
    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
        // hides the tab bar
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        // getActivity returns null when the fragment is detached, so the tab bar is hidden only
        // while an activity is attached.
        if (null != activity) {
            TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.tab_layout);
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // load item values
        if (null != getArguments()) {
            // Every key is optional, and a missing key leaves its field null. The server actions
            // still need folder_id and mphone.
            arguments = (HashMap) getArguments().getSerializable("bundle_item");

            if (arguments.containsKey("folder_id")) {
                // Whatever numeric type the map holds is normalized to a long.
                folderId = ((Number) arguments.get("folder_id")).longValue();
            }
            if (arguments.containsKey(userRightsKey)) {
                rights = (Number) arguments.get(userRightsKey);
            }
            if (arguments.containsKey(ownerRightsKey)) {
                ownerRights = (Number) arguments.get(ownerRightsKey);
            }
            if (arguments.containsKey("mphone")) {
                mphone = (String)arguments.get("mphone");
            }
            if (arguments.containsKey("name")) {
                userName = (String)arguments.get("name");
            }
        }

        sectionAdapter = new SectionedAdapter(getContext(), listView) {
            @Override
            public View getItemView(View convertView, ViewGroup parentView, int section, int row, Map item) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater inflater = getLayoutInflater(null);
                    view = inflater.inflate(R.layout.list_item_text, parentView, false);
                }
                TextView titleView = (TextView) view.findViewById(R.id.text_view_title);

                // Section 0 is the add-to-contacts row. In section 1, row 0 is modify rights and
                // row 1 is make owner. Section 2 is the remove row, drawn in red.
                if (0 == section) {
                    titleView.setText(getString(R.string.add_to_contacts));
                    titleView.setTextColor(getResources().getColor(R.color.default_button));
                } else if (1 == section) {
                    if (0 == row) {
                        titleView.setText(getString(R.string.modify_rights));
                    } else if (1 == row) {
                        titleView.setText(getString(R.string.make_owner));
                    }
                    titleView.setTextColor(getResources().getColor(R.color.default_button));
                } else if (2 == section) {
                    titleView.setText(getString(R.string.remove_from_folder));
                    titleView.setTextColor(Color.RED);
                }
                return view;
            }

            @Override
            public View getSectionHeaderView(View convertView, ViewGroup parentView, int section, boolean expanded) {
                LayoutInflater inflater = getLayoutInflater(null);
                int row_count = getRowCountInSection(section);
                View view;
                if (0 == row_count) {
                    view = inflater.inflate(R.layout.section_blank_2, parentView, false);
                } else {
                    view = inflater.inflate(R.layout.section_header, parentView, false);
                }

                TextView titleView = (TextView) view.findViewById(android.R.id.text1);
                if (null != titleView) {
                    titleView.setText("");
                }

                return view;
            }

            @Override
            public void onItemClicked(View view, int section, int row, Map item) {
                // Acts only when the tapped row view is itself a TextView. The action is picked by
                // comparing the row's text with the string resources, not by section and row.
                if (view instanceof TextView) {
                    String title = ((TextView) view).getText().toString();
                    if (title.equals(getString(R.string.add_to_contacts))) {
                        addContact(null, mphone);
                    } else if (title.equals(getString(R.string.modify_rights))) {
                        final String[] optionsArray = {getString(R.string.can_edit), getString(R.string.read_only)};
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.list_item_text, optionsArray);

                        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
                        builder.setNegativeButton(getString(R.string.cancel), null);
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.select_rights));
                        // which indexes optionsArray, so index 0 (can_edit) sends 3 and index 1
                        // (read_only) sends 1.
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (optionsArray[which].equals(getString(R.string.can_edit))) {
                                    modifyRights(3L);
                                } else if (optionsArray[which].equals(getString(R.string.read_only))) {
                                    modifyRights(1L);
                                }
                            }
                        });
                        builder.show();
                    } else if (title.equals(getString(R.string.make_owner))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.notice));
                        builder.setCancelable(false);
                        // The confirmation message is formatted with the member's name.
                        builder.setMessage(String.format(getString(R.string.make_owner_x_will_be_able_to_manage_folder), userName));
                        builder.setNegativeButton(getString(R.string.cancel), null);
                        builder.setPositiveButton(getString(R.string.make_owner), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // make user an owner
                                makeOwner();
                            }
                        });
                        builder.show();
                    } else if (title.equals(getString(R.string.remove_from_folder))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.notice));
                        builder.setCancelable(false);
                        builder.setMessage(String.format(getString(R.string.do_you_want_to_remove_x_from_this_folder), userName));
                        builder.setNegativeButton(getString(R.string.cancel), null);
                        builder.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // remove user from folder
                                removeUser();
                            }
                        });
                        builder.show();
                    }
                }
            }

            @Override
            public int getSectionCount() {
                return 3;
            }

            @Override
            public int getRowCountInSection(int section) {
                int count = 0;
                if (0 == section) {
                    // The row appears only when mphone is set and the contact store returns a
                    // REGISTERED value that is non-null and not "1". A value of "0" shows the row,
                    // and a null value hides it.
                    if (null != mphone) {
                        String status = App.contactStore.getContactValue(mphone, "REGISTERED");
                        if (null != status && !status.equals("1")) {
                            count = 1;
                        }
                    }
                } else if (1 == section) {
                    // Both management sections need rights to lack bit 0x10000 and ownerRights to
                    // have it. For example, rights 3 with ownerRights 0x10003 shows 2 rows here
                    // and 1 row in section 2, while rights 0x10001 hides both sections.
                    if (null != rights && 0 == (rights.longValue() & 0x10000) && null != ownerRights && 0 != (ownerRights.longValue() & 0x10000)) {
                        count = 2;
                    }
                } else if (2 == section) {
                    if (null != rights && 0 == (rights.longValue() & 0x10000) && null != ownerRights && 0 != (ownerRights.longValue() & 0x10000)) {
                        count = 1;
                    }
                }

                return count;
            }
        };
        // Row counts depend on the fields read above, so the sections are rebuilt after parsing
        // and before binding.
        sectionAdapter.reloadSections();
        listView.setAdapter(sectionAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, along with its parsed fields and running tasks, across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        // Clears the menu and adds no items, so this screen shows no options.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_folder_management, container, false);

        // Stored here for onActivityCreated, which runs after this method and binds the adapter to
        // it.
        listView = view.findViewById(R.id.listview);
        ArrayList<String> list = new ArrayList<String>();
        ArrayList<String> headers = new ArrayList<String>();

        return view;
    }
}
