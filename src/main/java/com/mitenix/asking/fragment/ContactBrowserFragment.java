/*
 * Shows the device's contacts in a one-section list where the user can invite, hide or block them,
 * or pick one for another screen. The argument map from newInstance is read in onActivityCreated
 * and decides picker mode; that method then builds a SectionedAdapter whose rows read each contact
 * from App.contactStore by row offset. In browse mode the row button starts a chain:
 * checkRegisterStatus, then handleRegisterStatus, sometimes downloadContactPhoto, and finally
 * sendInviteSms. In edit mode the hide and block menu items send the phones of checked rows
 * through addContactsToList. Each of the three server calls opens the single shared progress
 * dialog through showProgress and closes it with dismissProgress before it goes on. The editMode
 * and pickerMode fields are shared state read by the adapter, the options menu and refresh; in
 * picker mode a tapped row is sent out as a local broadcast under pickFinishedAction.
 */
package com.mitenix.asking.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.ImageUtils;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.contact.ContactImporter;
import com.mitenix.asking.database.ContactStore;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The instance is retained (see onCreate), so the mode fields outlive the views that onCreateView
 * builds again after a configuration change.
 */
public class ContactBrowserFragment extends Fragment {


    /**
     * Name display order setting that the row builder compares against
     * AppUtils.getNameDisplayOrder.
     */
    public static int defaultViewMode = 1;
    /**
     * Reference order for getItemView: when AppUtils.getNameDisplayOrder equals this value, names
     * show last name first; any other value shows first name first.
     */
    public static int currentViewMode = 1;

    /**
     * Keys of the newInstance argument map. sourceCheckExtra is also a key in the picked-contact
     * broadcast, whose action is pickFinishedAction.
     */
    public static String pickerUseExtra = "PICKER_USE";
    public static String sourceCheckExtra = "CONTACT_PICKER_SOURCE_CHECK_STRING";
    public static String pickFinishedAction = "CONTACT_PICKER_PICK_FINISHED";
    public static String filterPhonesExtra = "FILTER_CONTACT_PHONE";

    /**
     * Both are set by onItemClicked just before broadcastContactPicked reads them.
     */
    private String selectedName;
    private Map selectedContact;
    /**
     * Taken from the arguments and sent back in the pick broadcast, so a receiver can tell which
     * request the result answers.
     */
    private String contactPickerSource;

    /**
     * Set only from the arguments in onActivityCreated. It selects single-select rows, hides row
     * buttons, leaves the options menu empty and stops refresh from loading.
     */
    private boolean pickerMode;

    /**
     * Phones written to the store's filter table while picking; onDestroyView clears that table
     * again.
     */
    private ArrayList filterPhones;
    private BroadcastReceiver updateReceiver;

    private ContactImporter contactLoader;
    /**
     * When true, getListCount reports zero rows and refresh does not load contacts.
     */
    private boolean listHidden;
    private ListView listView;
    private SectionedAdapter contactAdapter;
    /**
     * True while multi-select editing (or picker selection) is on; the menu and getItemView read
     * it to choose what to show.
     */
    private boolean editMode;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The two are non-null together while a dialog is open; showProgress and dismissProgress test
     * progressDialog as the open flag.
     */
    private ProgressDialog progressDialog;
    private ProgressDialogFragment progressFragment;
    private ServerTask requestTask;

    /**
     * Total taken from the store's countUnfiltered; callers reach it only through getListCount.
     */
    private int getContactTotal() {
        return App.contactStore.countUnfiltered();
    }

    /**
     * Collects the phone of every checked row and sends the list with action "hide" or "block".
     * Rows with no "mphone" value are skipped. If nothing is collected, no request is made and
     * edit mode stays on.
     */
    private void applyToCheckedContacts(String action) {
        int count;
        int cnt = count = getListCount();
        ArrayList phones = new ArrayList();
        HashMap item = new HashMap();
        // The loop index is the row in the one section, for both positionOf and
        // loadContactAtOffset. The one map is reused and cleared after every pass, so no keys from
        // one contact can leak into the next.
        for(int row = 0; row < cnt; ++row) {
            int position = this.contactAdapter.positionOf(row, 0);
            if(this.listView.isItemChecked(position)) {
                App.contactStore.loadContactAtOffset(item, row, AppUtils.getContactSortOrder(this.getActivity()), false, null);
                String phone = (String)item.get("mphone");
                if(phone != null) {
                    phones.add(phone);
                }
            }

            item.clear();
        }

        if(phones.size() > 0) {
            this.addContactsToList(action, phones);
        }
    }

    private void showFriendsTitle() {
        ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(this.getString(com.mitenix.asking.R.string.friends));
    }

    /**
     * Builds the invite text from two string resources, with the name put into the first, plus a
     * fixed download line. It then opens an SMS composer addressed to the phone with a "+"
     * prefixed, as getItemView also does when it shows the number.
     */
    private void sendInviteSms(String phone, String name) {
        String message = "";
        message += String.format(this.getString(com.mitenix.asking.R.string.dear_x_please_download_asking), name);
        message += "\n";
        message += this.getString(com.mitenix.asking.R.string.dear_x_please_download_asking_tail);
        message += "\n\n";
        message += "Asking https://www.app.example/askingWeb.shtml";
        this.getString(com.mitenix.asking.R.string.invite_friends);
        Intent smsIntent = new Intent();
        smsIntent.setAction("android.intent.action.VIEW");
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address", "+" + phone);
        smsIntent.putExtra("sms_body", message);
        // resolveActivity returns null when no installed app handles the SMS view intent. An alert
        // is shown in that case, because startActivity would otherwise throw.
        if(smsIntent.resolveActivity(this.getActivity().getPackageManager()) != null) {
            this.startActivity(smsIntent);
        } else {
            AppUtils.showAlert(this.getString(com.mitenix.asking.R.string.this_device_not_able_to_send_sms), this.getActivity());
        }

    }

    /**
     * Finds the contact name by walking up at most 10 ancestors of the button, stopping at the
     * first LinearLayout that holds a TextView with id text1; if none is found the name stays
     * empty. The phone comes from the button tag set by getItemView, and a null tag starts no
     * request.
     */
    private void onContactButtonClick(View view) {
        ViewParent parent = view.getParent();
        String name;
        name = "";
        int maxLevel = 10;
        int reptimes = 0;
        while(parent != null && reptimes < maxLevel) {
            if(parent instanceof LinearLayout) {
                View tmpView = ((LinearLayout)parent).findViewById(android.R.id.text1);
                if(tmpView instanceof TextView) {
                    // The label text is converted to a String, since a row whose label was
                    // set from Html.fromHtml (the user's own row) holds a Spanned.
                    name = ((TextView)tmpView).getText().toString();
                    break;
                }
            }

            parent = parent.getParent();
            ++reptimes;
        }

        if(view instanceof Button) {
            String phone = (String)((Button)view).getTag();
            if(phone != null) {
                this.checkRegisterStatus(phone, name);
            }
        }

    }

    /**
     * The map is stored as a Serializable under "bundle_item". onActivityCreated casts it back to
     * HashMap, so a map of another class fails that cast.
     */
    public static ContactBrowserFragment newInstance(Map recInfoObj) {
        ContactBrowserFragment fragment = new ContactBrowserFragment();
        Bundle args = new Bundle();
        args.putSerializable("bundle_item", (Serializable)recInfoObj);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends the picked contact's phone, the name as shown in the row and the picker source as a
     * local broadcast. selectedContact must be set first, which onItemClicked does.
     */
    private void broadcastContactPicked() {
        Intent localIntent = new Intent(pickFinishedAction);
        Bundle bundle = new Bundle();
        String phone = (String)this.selectedContact.get("mphone");
        bundle.putString("mphone", phone);
        bundle.putString("name", this.selectedName);
        bundle.putString(sourceCheckExtra, this.contactPickerSource);
        localIntent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(localIntent);
    }

    /**
     * Posting with zero delay runs the body after the current callback returns. The spinner always
     * stops, but contacts load only in plain browse mode: not picking, not editing and the list
     * not hidden.
     */
    private void refreshContacts() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ContactBrowserFragment.this.refreshLayout.setRefreshing(false);
                if(!ContactBrowserFragment.this.pickerMode && !ContactBrowserFragment.this.editMode && !ContactBrowserFragment.this.listHidden) {
                    ContactBrowserFragment.this.loadContacts();
                }

            }
        }, 0L);
    }

    /**
     * Removes the "newreg" preference flag if it is present, creates the importer on first use,
     * then hands over to checkContactPermission.
     */
    private void loadContacts() {
        SharedPreferences sharedPreferences = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String newRegister = sharedPreferences.getString("newreg", null);
        if(newRegister != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("newreg");
            editor.commit();
        }

        if(this.contactLoader == null) {
            this.contactLoader = new ContactImporter(this.getActivity(), this, 2);
        }

        this.checkContactPermission();
    }

    /**
     * Both outcomes end by sending the invite SMS; only success stores a photo. The dialog is
     * dismissed first in each callback, so a later showProgress can open again.
     */
    private void downloadContactPhoto(final String phone, final String name) {
        this.showProgress(this.getString(com.mitenix.asking.R.string.getting_contact_photo));
        HashMap request = new HashMap();
        request.put("mphone", phone);
        // Tells the server task where to put the downloaded file; saveContactPhoto later reads
        // that file's path from the response.
        request.put("mycontactphotodownloadpath", StoragePaths.getContactPhotoDir(App.context));
        ServerTask serverTask = new ServerTask(TaskType.SFSSTaskType_getcontactfile, request, false, this.getActivity(), this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                ContactBrowserFragment.this.dismissProgress();
                ContactBrowserFragment.this.sendInviteSms(phone, name);
            }

            @Override
            public void onSuccess(Map<String, Object> rspObject, Context context, Fragment fragment) {
                ContactBrowserFragment.this.dismissProgress();
                ContactBrowserFragment.this.saveContactPhoto(rspObject, phone);
                ContactBrowserFragment.this.sendInviteSms(phone, name);
            }
        };
        this.requestTask = serverTask;
        serverTask.execute();
    }

    /**
     * Marks each non-null phone in the store's filter table under ContactStore.filterKey with the
     * value 1; null entries are skipped.
     */
    private void addFilterPhones(ArrayList phoneArrayList) {
        for(int i = 0; i < phoneArrayList.size(); ++i) {
            String item = (String)phoneArrayList.get(i);
            if(item != null) {
                App.contactStore.saveFilteredValue(item, ContactStore.filterKey, 1L);
            }
        }

    }

    /**
     * The open check is on progressDialog, but it is the wrapping fragment that gets dismissed.
     * Clearing both fields lets the next showProgress open a new dialog.
     */
    private void dismissProgress() {
        if(this.progressDialog != null) {
            this.progressFragment.dismiss();
            this.progressFragment = null;
            this.progressDialog = null;
        }

    }

    /**
     * Reads the downloaded file named by PHOTO_PATH, center-crops it to 136 by 136 pixels, stores
     * it under the response's phototag, then deletes the file. If the file does not exist, nothing
     * is stored.
     */
    private void saveContactPhoto(Map rspObject, String phone) {
        String contactPhotoFilePath = (String)rspObject.get("PHOTO_PATH");
        File contactPhotoFile = new File(contactPhotoFilePath);
        if(contactPhotoFile.exists()) {
            String contactPhotoPath = (String)rspObject.get("phototag");
            Bitmap photoLarge = BitmapFactory.decodeFile(contactPhotoFilePath);
            int contactPhotoSizeL = 136;
            Bitmap scaledLarge = ImageUtils.centerCropBitmap(photoLarge, contactPhotoSizeL, contactPhotoSizeL);
            App.contactStore.savePhotoWithTag(phone, contactPhotoPath, scaledLarge);

            // Any exception from the delete is only printed, because the cropped bitmap has
            // already been saved.
            try {
                contactPhotoFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Allows one dialog at a time. While one is open, later calls return at once and their title
     * is lost, which is why the callbacks dismiss before starting the next request. The dialog is
     * shown inside a ProgressDialogFragment on the host's current fragment manager, so the host
     * must be a MyTabsActivity.
     */
    private void showProgress(String title) {
        if(this.progressDialog != null) {
            return;
        }

        this.progressDialog = new ProgressDialog(this.getActivity());
        this.progressDialog.setTitle(title);
        // Style 1 is ProgressDialog.STYLE_HORIZONTAL, a bar rather than a spinner.
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(false);
        this.progressFragment = new ProgressDialogFragment();
        this.progressFragment.dialog = this.progressDialog;
        this.progressFragment.setCancelable(false);
        this.progressFragment.show(((MyTabsActivity) this.getActivity()).currentFragmentManager(), "prgs_dlg");
    }

    /**
     * Sends the phones together with the list type. A type other than "hide" or "block" gets a
     * null dialog title. On success the store's hideContacts runs for either type and the sections
     * reload, so the contacts drop out of the list. Both outcomes leave edit mode.
     */
    private void addContactsToList(final String type, final ArrayList phones) {
        String title = null;
        if (type.equals("hide")) {
            title = this.getString(com.mitenix.asking.R.string.hiding_contacts);
        } else if (type.equals("block")) {
            title = this.getString(com.mitenix.asking.R.string.blocking_contacts);
        }

        this.showProgress(title);
        HashMap request = new HashMap();
        request.put("phonearray", phones);
        request.put("cltype", type);
        ServerTask serverTask = new ServerTask(TaskType.SFSSTaskType_addtocontactlist, request, false, this.getActivity(), this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                ContactBrowserFragment.this.dismissProgress();
                ContactBrowserFragment.this.exitEditMode();
            }

            @Override
            public void onSuccess(Map<String, Object> rspObject, Context context, Fragment fragment) {
                ContactBrowserFragment.this.dismissProgress();
                App.contactStore.hideContacts(phones);
                ContactBrowserFragment.this.contactAdapter.reloadSections();
                ContactBrowserFragment.this.exitEditMode();
            }
        };
        this.requestTask = serverTask;
        serverTask.execute();
    }

    /**
     * Offers two choices. The tapped entry is matched by its label text against the same string
     * resources, so the branches do not rely on array order. "From contacts" runs the refresh and
     * import path; "manually" pushes AddContactFragment, with an empty argument map, onto the back
     * stack in the host's current container.
     */
    private void showAddFriendDialog() {
        final String[] addFriendOptions = new String[]{this.getString(com.mitenix.asking.R.string.add_from_contacts), this.getString(com.mitenix.asking.R.string.add_manually)};
        ArrayAdapter adapter = new ArrayAdapter(this.getContext(), com.mitenix.asking.R.layout.list_item_text, addFriendOptions);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());
        dialogBuilder.setNegativeButton(this.getString(com.mitenix.asking.R.string.cancel), null);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(this.getString(com.mitenix.asking.R.string.new_friend));
        dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(addFriendOptions[which].equals(ContactBrowserFragment.this.getString(com.mitenix.asking.R.string.add_from_contacts))) {
                    ContactBrowserFragment.this.refreshContacts();
                } else if(addFriendOptions[which].equals(ContactBrowserFragment.this.getString(com.mitenix.asking.R.string.add_manually))) {
                    FragmentTransaction transaction = ((MyTabsActivity) ContactBrowserFragment.this.getActivity()).currentFragmentManager().beginTransaction();
                    HashMap argvs = new HashMap();
                    Fragment fragment = AddContactFragment.newInstance(argvs);
                    transaction.add(((MyTabsActivity) ContactBrowserFragment.this.getActivity()).currentContainerId(), fragment, null);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }

            }
        });
        dialogBuilder.show();
    }

    /**
     * Acts only in picker mode. It switches the list to single choice (mode 1), sets editMode and
     * redraws the rows so getItemView can pick the single-select layout.
     */
    private void enterPickerSelection() {
        if(this.pickerMode) {
            this.editMode = true;
            this.listView.setChoiceMode(1);
            this.contactAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Asks the server about this one phone. On success the dialog closes before
     * handleRegisterStatus runs, since that method may open the photo-download dialog. Edit mode
     * ends on either outcome.
     */
    private void checkRegisterStatus(final String phone, final String name) {
        this.showProgress(this.getString(com.mitenix.asking.R.string.checking_register_status));
        ArrayList phoneArrayList = new ArrayList();
        phoneArrayList.add(phone);
        HashMap request = new HashMap();
        request.put("phonearray", phoneArrayList);
        ServerTask serverTask = new ServerTask(TaskType.SFSSTaskType_checkcontactstatus, request, false, this.getActivity(), this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                ContactBrowserFragment.this.dismissProgress();
                ContactBrowserFragment.this.exitEditMode();
            }

            @Override
            public void onSuccess(Map<String, Object> rspObject, Context context, Fragment fragment) {
                ContactBrowserFragment.this.dismissProgress();
                ContactBrowserFragment.this.handleRegisterStatus(rspObject, phone, name);
                ContactBrowserFragment.this.exitEditMode();
            }
        };
        this.requestTask = serverTask;
        serverTask.execute();
    }

    /**
     * Writes the registered phones from "cphones" to the store, reads the store's photo-update
     * list, then deletes the "MUST_UPDATE_PHOTO" entries. If the tapped phone is in that list, its
     * photo is downloaded first and the SMS follows from that download's callbacks; otherwise the
     * SMS goes at once. An absent or empty "cphones" also sends it directly. Example: update list
     * ["456","123"] and tapped "123" gives download, then SMS.
     */
    private void handleRegisterStatus(Map<String, Object> rspObject, String phone, String name) {
        ArrayList registeredPhones = (ArrayList)rspObject.get("cphones");
        if(registeredPhones != null && registeredPhones.size() != 0) {
            App.contactStore.updateRegistrationInfo(registeredPhones);
            ArrayList phonesToUpdate = App.contactStore.getPhonesNeedPhotoUpdate();
            App.contactStore.deleteByKey("MUST_UPDATE_PHOTO");
            boolean atLeastOneFound = false;

            for(int i = 0; i < phonesToUpdate.size(); ++i) {
                String phoneForUpdate = (String)phonesToUpdate.get(i);
                if(phoneForUpdate.equals(phone)) {
                    atLeastOneFound = true;
                    this.downloadContactPhoto(phone, name);
                    break;
                }
            }

            if(!atLeastOneFound) {
                this.sendInviteSms(phone, name);
            }

        } else {
            this.sendInviteSms(phone, name);
        }
    }

    /**
     * Nothing starts unless the importer reports importNeeded. On API 23 and later, a missing
     * READ_CONTACTS permission is requested with code 100, and loading resumes in
     * onRequestPermissionsResult.
     */
    private void checkContactPermission() {
        if(this.contactLoader.importNeeded()) {
            if(Build.VERSION.SDK_INT >= 23) {
                if(this.getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
                    this.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
                    return;
                }

                this.contactLoader.start();
            } else {
                this.contactLoader.start();
            }
        }

    }

    /**
     * Returns to browse mode. invalidateOptionsMenu rebuilds the menu, the checks are cleared,
     * choice mode becomes 0 (none), and the rows are redrawn so getItemView swaps back to the
     * normal layout.
     */
    private void exitEditMode() {
        AppCompatActivity parentActivity = (AppCompatActivity)this.getActivity();
        this.editMode = false;
        parentActivity.invalidateOptionsMenu();
        this.listView.clearChoices();
        this.listView.setChoiceMode(0);
        this.contactAdapter.notifyDataSetChanged();
    }

    /**
     * Zero while the list is hidden, so the adapter and applyToCheckedContacts both see an empty
     * list.
     */
    private int getListCount() {
        return this.listHidden?0:this.getContactTotal();
    }

    /**
     * Undoes onActivityCreated: unregisters the local receiver and, when picking, clears the
     * filter table that addFilterPhones filled.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(this.updateReceiver);
        if(this.pickerMode) {
            App.contactStore.clearFilteredTable();
        }

    }

    /**
     * Add, block and hide are posted so they run after menu handling returns. Edit turns on
     * multiple choice (mode 2), and invalidateOptionsMenu makes onCreateOptionsMenu inflate the
     * edit menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppCompatActivity parentActivity = (AppCompatActivity)this.getActivity();
        switch(item.getItemId()) {
            case com.mitenix.asking.R.id.contact_add_new:
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContactBrowserFragment.this.showAddFriendDialog();
                    }
                }, 0L);
                return true;
            case com.mitenix.asking.R.id.contact_edit:
                this.editMode = true;
                parentActivity.invalidateOptionsMenu();
                this.listView.setChoiceMode(2);
                this.contactAdapter.notifyDataSetChanged();
                return true;
            case com.mitenix.asking.R.id.contact_edit_block:
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContactBrowserFragment.this.applyToCheckedContacts("block");
                    }
                }, 0L);
                return true;
            case com.mitenix.asking.R.id.contact_edit_done:
                this.exitEditMode();
                return true;
            case com.mitenix.asking.R.id.contact_edit_hide:
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContactBrowserFragment.this.applyToCheckedContacts("hide");
                    }
                }, 0L);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Loading starts only for request code 100 when the first result is granted. A denial,
        // or an empty result from a cancelled request, leaves the list unloaded.
        if(requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.contactLoader.start();
        }

    }

    /**
     * Sets the title and hides the activity's tab bar while this list shows. The code assumes the
     * host has a view with id tab_layout.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.showFriendsTitle();
        TabLayout tabLayout = (TabLayout)this.getActivity().findViewById(com.mitenix.asking.R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * Runs after onCreateView, so listView already exists. It reads the modes from the arguments,
     * fills the filter table before the adapter first loads rows, registers the reload receiver,
     * builds the adapter and attaches it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(this.getArguments() != null) {
            Bundle bundle = this.getArguments();
            Map argvs = (HashMap)bundle.getSerializable("bundle_item");
            if(argvs != null) {
                // The value is read as any Number. A non-zero value such as 1 or 1L turns picker
                // mode on; a missing key or 0 leaves it off.
                if(argvs.containsKey(pickerUseExtra) && 0L != ((Number)argvs.get(pickerUseExtra)).longValue()) {
                    this.pickerMode = true;
                }

                if(argvs.containsKey(sourceCheckExtra)) {
                    this.contactPickerSource = (String)argvs.get(sourceCheckExtra);
                }

                if(argvs.containsKey(filterPhonesExtra)) {
                    this.filterPhones = (ArrayList)argvs.get(filterPhonesExtra);
                }
            }
        }

        if(this.pickerMode && this.filterPhones != null) {
            this.addFilterPhones(this.filterPhones);
        }

        // Posting NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER through LocalBroadcastManager makes the
        // list read the store again.
        this.updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER")) {
                    ContactBrowserFragment.this.contactAdapter.reloadSections();
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFY_CONTACT_BROWSER_UPDATE_ADAPTER");
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(this.updateReceiver, filter);
        // One section whose rows are store offsets in the current sort order; every row view is
        // filled again from the store on each call.
        this.contactAdapter = new SectionedAdapter(this.getContext(), this.listView) {
            @Override
            public View getItemView(View convertView, ViewGroup parent, int section, int row, Map data) {
                View rowView = convertView;
                // A recycled view is reused only when its tag equals the name of the layout the
                // current mode needs; otherwise a new one is inflated. The normal and edit layouts
                // get the button listener; the single-select layout gets none.
                if(convertView == null) {
                    if(!ContactBrowserFragment.this.pickerMode) {
                        if(ContactBrowserFragment.this.editMode) {
                            rowView = ContactBrowserFragment.this.getLayoutInflater(null).inflate(com.mitenix.asking.R.layout.list_item_contact_multiple_select, parent, false);
                            ((Button)rowView.findViewById(com.mitenix.asking.R.id.button1)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ContactBrowserFragment.this.onContactButtonClick(view);
                                }
                            });
                        } else {
                            rowView = ContactBrowserFragment.this.getLayoutInflater(null).inflate(com.mitenix.asking.R.layout.list_item_contact, parent, false);
                            ((Button)rowView.findViewById(com.mitenix.asking.R.id.button1)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ContactBrowserFragment.this.onContactButtonClick(view);
                                }
                            });
                        }
                    } else {
                        rowView = ContactBrowserFragment.this.getLayoutInflater(null).inflate(com.mitenix.asking.R.layout.list_item_contact_single_select, parent, false);
                    }
                } else if(!ContactBrowserFragment.this.pickerMode) {
                    if(ContactBrowserFragment.this.editMode) {
                        // The comparison relies on each layout's root view carrying its layout
                        // name as a String tag.
                        if(!((String)convertView.getTag()).equals("list_item_contact_multiple_select")) {
                            rowView = ContactBrowserFragment.this.getLayoutInflater(null).inflate(com.mitenix.asking.R.layout.list_item_contact_multiple_select, parent, false);
                            ((Button)rowView.findViewById(com.mitenix.asking.R.id.button1)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ContactBrowserFragment.this.onContactButtonClick(view);
                                }
                            });
                        }
                    } else if(!((String)convertView.getTag()).equals("list_item_contact")) {
                        rowView = ContactBrowserFragment.this.getLayoutInflater(null).inflate(com.mitenix.asking.R.layout.list_item_contact, parent, false);
                        ((Button)rowView.findViewById(com.mitenix.asking.R.id.button1)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ContactBrowserFragment.this.onContactButtonClick(view);
                            }
                        });
                    }
                } else if(!((String)convertView.getTag()).equals("list_item_contact_single_select")) {
                    rowView = ContactBrowserFragment.this.getLayoutInflater(null).inflate(com.mitenix.asking.R.layout.list_item_contact_single_select, parent, false);
                }

                // A new map is filled for each row by offset; the section index is not used
                // because there is only one section.
                Map item = new HashMap();
                App.contactStore.loadContactAtOffset(item, row, AppUtils.getContactSortOrder(ContactBrowserFragment.this.getActivity()), false, null);
                TextView text1 = (TextView)rowView.findViewById(android.R.id.text1);
                TextView text2 = (TextView)rowView.findViewById(android.R.id.text2);
                Button mainbutton = (Button)rowView.findViewById(com.mitenix.asking.R.id.button1);
                ImageView photo = (ImageView)rowView.findViewById(android.R.id.icon);
                ImageView checkPic = (ImageView)rowView.findViewById(com.mitenix.asking.R.id.right_image);
                checkPic.setVisibility(View.GONE);
                // The tag is cleared because recycled rows keep the previous contact's phone; it
                // is set again only if this contact has one.
                mainbutton.setTag(null);
                // The invite button is hidden when picking or when REGISTERED is "1", and shown
                // for any other REGISTERED value. With no REGISTERED key the view keeps the
                // visibility it already had.
                if(ContactBrowserFragment.this.pickerMode) {
                    mainbutton.setVisibility(View.GONE);
                } else if(item.containsKey("REGISTERED")) {
                    if(((String)item.get("REGISTERED")).equals("1")) {
                        mainbutton.setVisibility(View.GONE);
                    } else {
                        mainbutton.setVisibility(View.VISIBLE);
                    }
                } else if(item.containsKey("NEW_REGISTERED")) {
                }

                int viewMode = AppUtils.getNameDisplayOrder(ContactBrowserFragment.this.getContext());
                // Example with FIRST_NAME "Ann" and LAST_NAME "Lee": if the setting equals
                // currentViewMode the label is "Lee Ann", otherwise "Ann Lee". If only one part is
                // set, that part is used alone; if neither is set and there is no nickname, the
                // label is null.
                boolean isInOtherWayMode = viewMode != ContactBrowserFragment.currentViewMode;
                String firstName = null;
                String lastName = null;
                String nickName = null;
                String phone = null;
                if(item.containsKey("FIRST_NAME")) {
                    firstName = (String)item.get("FIRST_NAME");
                }

                if(item.containsKey("LAST_NAME")) {
                    lastName = (String)item.get("LAST_NAME");
                }

                if(item.containsKey("nickname")) {
                    nickName = (String)item.get("nickname");
                }

                if(item.containsKey("mphone")) {
                    phone = (String)item.get("mphone");
                    mainbutton.setTag(phone);
                }

                // A nickname wins; otherwise order first and last name by the display setting
                String cName = null;
                if(nickName != null) {
                    cName = nickName;
                } else if(isInOtherWayMode) {
                    if(firstName == null) {
                        cName = lastName;
                    } else if(lastName == null) {
                        cName = firstName;
                    } else {
                        cName = firstName + " ";
                        cName += lastName;
                    }
                } else if(lastName == null) {
                    cName = firstName;
                } else if(firstName == null) {
                    cName = lastName;
                } else {
                    cName = lastName + " ";
                    cName += firstName;
                }

                text1.setText(cName);
                SharedPreferences sharedPreferences = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                String ownNumber = sharedPreferences.getString("mphone", null);
                String displayName = sharedPreferences.getString("displayname", null);
                // For the user's own number (the saved "mphone" preference), the label switches to
                // the saved display name when one exists, and the "me" string is appended in color
                // as HTML.
                if(phone != null) {
                    if(phone.equals(ownNumber)) {
                        if(displayName != null) {
                            cName = displayName;
                        }

                        // Masks off the alpha byte and prints six hex digits, so a color of
                        // 0xFF3366CC becomes "#3366CC", the form the HTML font tag takes.
                        String color = String.format("#%06X", ContextCompat.getColor(ContactBrowserFragment.this.getContext(), com.mitenix.asking.R.color.default_button) & 0xFFFFFF);
                        String hint = String.format("%s <a><font color='%s'>(%s)</a>", cName, color, ContactBrowserFragment.this.getString(com.mitenix.asking.R.string.me));
                        text1.setText(Html.fromHtml(hint));
                    }

                    // A "+" is added for display, as sendInviteSms also does when addressing.
                    phone = "+" + phone;
                    text2.setText(phone);
                }

                Bitmap contactPhoto;
                if(item.containsKey("contactphoto")) {
                    contactPhoto = (Bitmap)item.get("contactphoto");
                } else {
                    int placeholder = com.mitenix.asking.R.drawable.nonhead;
                    contactPhoto = BitmapFactory.decodeResource(ContactBrowserFragment.this.getResources(), placeholder);
                }

                // The corner radius is half the bitmap height, for example 68 for a 136-pixel
                // stored photo.
                int smallerEdge = contactPhoto.getHeight() / 2;
                Bitmap rounded = ImageUtils.roundCorners(contactPhoto, smallerEdge);
                photo.setImageBitmap(rounded);

                return rowView;
            }

            @Override
            public int getRowCountInSection(int section) {
                // The same count that applyToCheckedContacts loops over, so row indexes line up
                // with store offsets.
                return ContactBrowserFragment.this.getListCount();
            }

            @Override
            public int getSectionCount() {
                return 1;
            }

            @Override
            public void onItemClicked(View view, int section, int row, Map data) {
                // Only picker mode reacts to taps. A contact is reported only when its row is
                // checked in the single-choice state; its data is loaded by offset and its name is
                // taken from the row label as shown.
                if(ContactBrowserFragment.this.pickerMode) {
                    int listPosition = ContactBrowserFragment.this.contactAdapter.positionOf(row, section);
                    if(ContactBrowserFragment.this.listView.isItemChecked(listPosition)) {
                        Map newItem = new HashMap();
                        App.contactStore.loadContactAtOffset(newItem, row, AppUtils.getContactSortOrder(ContactBrowserFragment.this.getActivity()), false, null);
                        ContactBrowserFragment.this.selectedContact = newItem;
                        TextView nameText = (TextView)view.findViewById(android.R.id.text1);
                        if(nameText != null) {
                            ContactBrowserFragment.this.selectedName = nameText.getText().toString();
                        }

                        ContactBrowserFragment.this.broadcastContactPicked();
                    }
                }

            }
        };
        // Sections load before the adapter is attached, so the first layout pass already has rows;
        // picker mode then switches to single choice.
        this.contactAdapter.reloadSections();
        this.listView.setAdapter(this.contactAdapter);
        if(this.pickerMode) {
            this.enterPickerSelection();
        }

        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields such as editMode and pickerMode survive configuration changes while the views are
        // created again.
        this.setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so the edit and normal menus never stack; picker mode leaves the menu
        // empty.
        menu.clear();
        if(!this.pickerMode) {
            if(this.editMode) {
                inflater.inflate(com.mitenix.asking.R.menu.contact_edit_mode, menu);
            } else {
                inflater.inflate(com.mitenix.asking.R.menu.contact_normal_mode, menu);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds the views and wires pull-to-refresh to refreshContacts; the adapter is
        // attached later, in onActivityCreated.
        View rootView = inflater.inflate(com.mitenix.asking.R.layout.fragment_contact_browser, container, false);
        this.listView = (ListView)rootView.findViewById(com.mitenix.asking.R.id.listView);
        this.refreshLayout = (SwipeRefreshLayout)rootView.findViewById(com.mitenix.asking.R.id.swipe_refresh);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ContactBrowserFragment.this.refreshContacts();
            }
        });
        return rootView;
    }
}
