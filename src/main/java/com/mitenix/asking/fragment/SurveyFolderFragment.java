/*
 * Shows shared-folder survey templates as an expandable list of folders, each group holding its
 * surveys, and reports the picked survey to a SurveyFolderListener. onActivityCreated schedules
 * loadFolder, which runs a FolderSync on the main thread behind a progress dialog. When the sync
 * finishes, onFolderSynced fills the folder groups from the database on the first sync, and fills
 * the expanded group's surveys on later syncs. Expanding an empty group starts such a sync for
 * that folder. Tapping a survey opens ChildClickListener's preview or use dialog, and a
 * linkmore_use broadcast also ends in useSurvey.
 */
package com.mitenix.asking.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.R;
import com.mitenix.asking.SurveyLauncher;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.folder.FolderListAdapter;
import com.mitenix.asking.folder.FolderSync;
import com.mitenix.asking.folder.FolderSync.FolderSyncListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyFolderFragment extends Fragment implements FolderSyncListener {

    /**
     * Stored in onAttach and used in place of getActivity throughout.
     */
    protected FragmentActivity activity;
    public SurveyFolderListener callback;
    /**
     * Set by the first linkmore_use broadcast. Nothing in this class clears it, so later
     * broadcasts to the same instance are ignored.
     */
    public boolean usePending;
    private ExpandableListView folderList;
    private BroadcastReceiver useReceiver;
    /**
     * One map per folder group, holding folder_id, parent_id and name; index i here matches index
     * i in children.
     */
    private List<Map<String, Object>> folders;

    /**
     * progressDialog and progressFragment are set and cleared together, so checking one covers
     * both.
     */
    private void dismissProgress() {
        if(progressDialog != null) {
            progressFragment.dismiss();
            progressFragment = null;
            progressDialog = null;
        }
    }

    private void showProgress(String text) {
        // Only one progress dialog exists at a time; a call made while one is showing is ignored.
        if(progressDialog != null)
            return;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(text);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressFragment = new ProgressDialogFragment();
        progressFragment.dialog = progressDialog;
        progressFragment.setCancelable(false);
        // The prebuilt ProgressDialog is handed over through the fragment's public field before
        // show is called.
        progressFragment.show(((MyTabsActivity)getActivity()).currentFragmentManager(), "prgs_dlg");
    }

    /**
     * Survey lists per folder group, parallel to folders; loadFolders keeps the two lists the same
     * length.
     */
    private List<List<Map<String, Object>>> children;
    private SurveyLauncher previewTask;
    private FolderSync loadTask;
    private HashMap itemArgs;
    private long folderId;
    /**
     * True from loadFolder until onFolderSynced, so overlapping syncs are blocked.
     */
    private boolean loading;
    private ProgressDialogFragment progressFragment;
    private ProgressDialog progressDialog;

    /**
     * Skips the load while a sync is running, when the fragment is not attached (getResources
     * would fail), or when this folder is already the loaded root and its groups are present.
     */
    private void loadFolder(final long folderId) {
        if(loading)
            return;
        if(!isAdded())
            return;
        if((this.folderId == folderId) && !folders.isEmpty())
            return;

        loading = true;
        showProgress(getResources().getString(R.string.loading));;
        final SurveyFolderFragment self = this;
        // The sync starts on a later pass of the main looper, after the progress dialog has been
        // queued.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                loadTask = new FolderSync(self, activity, self, folderId, SurveyType.SurveyShareFolderSurvey);
                loadTask.load();
            }
        });
    }

    /**
     * The survey list of the group most recently expanded or tapped; loadSurveys appends to it and
     * DialogClickListener reads from it.
     */
    List<Map<String, Object>> currentChildren;
    /**
     * Folder of the group most recently expanded; onFolderSynced loads its surveys.
     */
    private long currentFolderId;

    /**
     * The callback is held only in a field; the arguments bundle carries just itemArgs.
     */
    public static SurveyFolderFragment newInstance(HashMap itemArgs, SurveyFolderListener callback) {
        SurveyFolderFragment fragment = new SurveyFolderFragment();
        fragment.callback = callback;
        Bundle args = new Bundle();
        args.putSerializable("bundle_item", itemArgs);
        fragment.setArguments(args);
        return fragment;
    }

    public interface SurveyFolderListener {
        void onSurveySelected(SurveyFolderFragment who, String surveyId, SurveyType type);
        void onCancel(SurveyFolderFragment who);
    }

    @Override
    public void onFolderSynced(FolderSync task) {
        dismissProgress();
        loading = false;
        // An empty folders list means this was the first sync, so the root id from the task
        // becomes folderId and its child folders become the groups. Otherwise the sync was for an
        // expanded group, and its surveys are added to currentChildren.
        if(folders.isEmpty()) {
            folderId = task.folderId;
            loadFolders(folderId);
        } else {
            loadSurveys(currentFolderId);
        }
        // Refreshes the list after either kind of load.
        FolderListAdapter adapter = (FolderListAdapter)(folderList.getExpandableListAdapter());
        adapter.notifyDataSetChanged();
    }

    private void loadFolders(long parentId) {
        SurveyDatabase2 db =  SurveyDatabase2.getInstance(SurveyType.SurveyShareFolderSurvey);
        ArrayList<Long> childIds = db.getChildFolderIds(parentId);

        // Both lists are cleared and refilled together, so every folder index keeps a matching
        // child list.
        if(!folders.isEmpty())
            folders.clear();
        if(!children.isEmpty())
            children.clear();

        for(int i = 0; i < childIds.size(); i++) {
            Number childId = childIds.get(i);
            Map<String, Object> folder = new HashMap<String, Object>();
            folder.put("folder_id", childId);
            // Example: child ids 7 and 9 give two group maps and two empty survey lists, which are
            // filled later when a group is expanded.
            folder.put("parent_id", db.getFolderLong(childId.longValue(), "parent_id"));
            folder.put("name", db.getFolderValue(childId.longValue(), "name"));
            folders.add(folder);
            children.add(new ArrayList<Map<String, Object>>());
        }
    }

    private void loadSurveys(long folderId) {
        SurveyDatabase2 db =  SurveyDatabase2.getInstance(SurveyType.SurveyShareFolderSurvey);
        ArrayList<String> ids = db.getSurveyIdsByParent(folderId);
        for(int i = 0; i < ids.size(); i++) {
            String surveyId = ids.get(i);
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("surveyid", surveyId);
            item.put("name", db.getSurveyValue(surveyId, "questionnairetitle", true));
            item.put("createtime", db.getSurveyValue(surveyId, "createtime", true));
            item.put("questionnairelogo", db.getSurveyValue(surveyId, "questionnairelogo", true));
            item.put("main_json", db.getSurveyValue(surveyId, "main_json", true));
            item.put("parent_id", db.getSurveyLong(surveyId, "parent_id", true));
            item.put("status", db.getSurveyLong(surveyId, "status", true));
            item.put("questionnairetype", db.getSurveyLong(surveyId, "questionnairetype", true));
            currentChildren.add(item);
        }
    }

    final void preview(Map item) {
        previewTask = new SurveyLauncher(item, activity, this, SurveyType.SurveyShareFolderSurvey);
        // Set before openSurvey so the launch sees it.
        previewTask.linkMoreUse = true;
        previewTask.openSurvey();
    }

    final void useSurvey(Map item, boolean isFromLinkMore) {
        // When the call comes from LinkMoreFragment, the top back-stack entry is popped first, if
        // there is one.
        if(isFromLinkMore) {
            FragmentManager mgr = ((MyTabsActivity)activity).currentFragmentManager();
            if(mgr.getBackStackEntryCount() > 0)
                mgr.popBackStack();
        }
        // callback must be set before this is called.
        callback.onSurveySelected(this, (String)item.get("surveyid"), SurveyType.SurveyShareFolderSurvey);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.menu_item_cancel :
                // Cancel is reported to the callback when there is one; the item counts as handled
                // either way.
                if(callback != null)
                    callback.onCancel(this);
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    private void resetTitle() {
    }

    private void setActionBarTitle() {
        AppCompatActivity ba = (AppCompatActivity)activity;
        resetTitle();
        // Assumes the activity is an AppCompatActivity with a support action bar.
        ba.getSupportActionBar().setTitle(getResources().getString(R.string.template));
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarTitle();
        TabLayout tabLayout = (TabLayout)activity.findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getArguments() != null) {
            itemArgs = (HashMap)getArguments().get("bundle_item");
            // folder_id must be stored as a Long. When the key is absent, folderId keeps its
            // previous value, which is 0 on a new instance.
            if(itemArgs.containsKey("folder_id")) {
                folderId = (Long)itemArgs.get("folder_id");
            }
        }

        // Loading is skipped when the groups are already filled.
        if(folders.isEmpty()) {
            final SurveyFolderFragment fragSelf = this;

            // Posting with zero delay runs loadFolder after this callback returns, on the current
            // thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragSelf.loadFolder(folderId);
                }
            }, 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance is retained, so fields such as callback survive configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.add_from_template, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_wjtree_table, container, false);

        folderList = (ExpandableListView )rootView.findViewById(R.id.expandable_list_view);
        // The lists are created here and shared by reference with the adapter, so later changes
        // appear after notifyDataSetChanged.
        folders = new ArrayList<Map<String, Object>>();
        children = new ArrayList<java.util.List<Map<String, Object>>>();
        final SurveyFolderFragment self = this;
        FolderListAdapter myAdapter = new FolderListAdapter(activity, folders, children) {
            @Override
            public void onGroupExpanded(int groupPosition) {
                // Records the expanded group so the next sync's surveys go into it; a group that
                // already has surveys is not reloaded.
                currentChildren = children.get(groupPosition);
                currentFolderId = ((Number)(folders.get(groupPosition).get("folder_id"))).longValue();
                if(currentChildren.isEmpty()) {
                    self.loadFolder(currentFolderId);
                }
            }
        };

        folderList.setAdapter(myAdapter);
        // The same fragment is passed as both fragment and host.
        ChildClickListener childClickListener = new ChildClickListener(this, this);
        folderList.setOnChildClickListener(childClickListener);
        useReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("linkmore_use")) {
                    if(usePending)
                        return;

                    usePending = true;
                    Bundle args = intent.getExtras();
                    // The broadcast carries only the survey id, so the item map holds just
                    // surveyid.
                    Map item = new HashMap<String, Object>();
                    item.put("surveyid", args.getString("surveyid"));
                    self.useSurvey(item, true);
                }
            }
        };

        // Registered here and unregistered in onDestroyView, so the receiver lives as long as the
        // view.
        LocalBroadcastManager.getInstance(activity).registerReceiver(useReceiver, new IntentFilter("linkmore_use"));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(useReceiver);
    }
}
