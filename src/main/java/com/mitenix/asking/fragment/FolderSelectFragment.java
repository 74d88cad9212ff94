/*
 * Lets the user walk down a folder tree and pick a destination folder, then announces the choice
 * with a local broadcast. The argument map from newInstance is read in onActivityCreated for the
 * survey type, current folder, back-stack depth and caller folder. Folders are read from the local
 * database off the main thread into two sections, shared folders then folders. For survey types
 * other than SurveyMySurvey, a FolderSync refresh also runs, and its callback reloads the list.
 * Tapping a folder pushes another instance one level deeper, and folder creation goes through the
 * task queue with onTaskResult refreshing the list.
 */
package com.mitenix.asking.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.folder.FolderSync;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderSelectFragment extends Fragment implements TaskResultListener, FolderSync.FolderSyncListener {
    /**
     * Created on the first loadSurveys call and reused after that, with this fragment as its
     * listener, so each load ends in onFolderSynced.
     */
    public FolderSync surveyLoader;
    private long folderId;
    private ProgressDialogFragment progressFragment;
    private SurveyType surveyType;
    private SectionedAdapter sectionAdapter;
    private String[] sectionTitles;
    /**
     * The argument map; updateToolbarTitle reads it on every resume, so onActivityCreated must
     * have set it first.
     */
    private Map bundleMap;
    /**
     * How many back-stack entries the move action pops to get back to the screen that opened the
     * selector; it stays 0 when the argument is absent.
     */
    private long cancelBackStackCount;
    /**
     * Folder the selection started from, passed unchanged to nested selectors and returned in the
     * broadcast.
     */
    private long callerFolderId;
    private ListView listView;
    private ProgressDialog progressDialog;

    /**
     * Clears both references so the next showProgress builds a fresh dialog; it does nothing when
     * no dialog is up.
     */
    private void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressFragment.dismiss();
            this.progressFragment = null;
            this.progressDialog = null;
        }
    }

    /**
     * Only one dialog at a time: a second call while one is showing keeps the first dialog and its
     * title.
     */
    private void showProgress(String progressText) {
        if (this.progressDialog != null) {
            return;
        }
        this.progressDialog = new ProgressDialog(getActivity());
        this.progressDialog.setTitle(progressText);
        // Style 1 is ProgressDialog.STYLE_HORIZONTAL.
        this.progressDialog.setProgressStyle(1);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(false);
        // The dialog is wrapped in a dialog fragment and shown through the activity's current
        // fragment manager, and dismissProgress closes it through that fragment.
        this.progressFragment = new ProgressDialogFragment();
        this.progressFragment.dialog = this.progressDialog;
        this.progressFragment.setCancelable(false);
        this.progressFragment.show(((MyTabsActivity) getActivity()).currentFragmentManager(), "prgs_dlg");
    }

    /**
     * SurveyMySurvey folders are local only, so that type never syncs; other types optionally show
     * progress, then reload through the shared FolderSync.
     */
    private void loadSurveys(boolean showProgress) {
        if (SurveyType.SurveyMySurvey != this.surveyType) {
            if (showProgress) {
                showProgress(getResources().getString(R.string.refreshing));
            }
            if (this.surveyLoader == null) {
                this.surveyLoader = new FolderSync(this, getActivity(), this, this.folderId, this.surveyType);
            }
            if (this.surveyLoader != null) {
                this.surveyLoader.load();
            }
        }
    }

    /**
     * Shows progress first, then posts the request to the main thread's queue with zero delay, so
     * it runs after the dialog's click handling has returned.
     */
    private void createFolderLater(final String folderName) {
        showProgress(getResources().getString(R.string.please_wait));
        Handler handler = new Handler();
        final FolderSelectFragment fragment = this;
        handler.postDelayed(new Runnable() {
            public void run() {
                fragment.createSurveyFolder(folderName);
            }
        }, 0);
    }

    /**
     * The new folder is created under the folder on screen (0 at the root); passing this as
     * listener routes the outcome to onTaskResult.
     */
    private void createSurveyFolder(String folderName) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", folderName);
        params.put("parent_id", this.folderId);
        App.taskQueue.submit(TaskType.SFSSTaskType_createsurveyfolder, params, this, false, getActivity(), this);
    }

    /**
     * With a folder_id argument, the title is the folder's name and the up arrow is shown. Without
     * one, this is the root: folderId is forced to 0, the title is the My Survey string and there
     * is no up arrow. The tab bar is hidden in both cases.
     */
    private void updateToolbarTitle() {
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (bundleMap.containsKey("folder_id")) {
            if (bundleMap.containsKey("name")) {
                String str = String.valueOf(bundleMap.get("name"));
                activity.getSupportActionBar().setTitle(str);
            }
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            this.folderId = 0;
            activity.getSupportActionBar().setTitle(this.getResources().getString(R.string.fragment_my_survey));
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        ((TabLayout) getActivity().findViewById(R.id.tab_layout)).setVisibility(View.GONE);
    }

    /**
     * Both queries run in the background. The result array order, shared folders then folders,
     * must match sectionTitles and the section indices 0 and 1 used in getItemView and openItem.
     */
    private void loadFolderContents() {
        new AsyncTask<Void, Void, List<Map>[]>() {
            @Override
            protected List<Map>[] doInBackground(Void... params) {
                SurveyDatabase2 db = SurveyDatabase2.getInstance(FolderSelectFragment.this.surveyType);
                return new List[]{db.listShareFolders(FolderSelectFragment.this.folderId, null), db.listFolders(FolderSelectFragment.this.folderId, null)};
            }

            @Override
            protected void onPostExecute(List<Map>[] param) {
                super.onPostExecute(param);
                FolderSelectFragment.this.sectionAdapter.resetSections();
                FolderSelectFragment.this.sectionAdapter.addSection(FolderSelectFragment.this.sectionTitles[0], param[0]);
                FolderSelectFragment.this.sectionAdapter.addSection(FolderSelectFragment.this.sectionTitles[1], param[1]);
                FolderSelectFragment.this.sectionAdapter.notifyDataSetChanged();
                FolderSelectFragment.this.onFoldersLoaded();
            }
        }.execute(new Void[0]);
    }

    /**
     * Called after each list reload; it has no body.
     */
    private void onFoldersLoaded() {
    }

    /**
     * The map must be Serializable, or the cast throws ClassCastException before the fragment is
     * built.
     */
    public static FolderSelectFragment newInstance(Map folder) {
        Bundle args = new Bundle();
        FolderSelectFragment fragment = new FolderSelectFragment();
        args.putSerializable("bundle_item", (Serializable) folder);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * An empty name is ignored. Longer names are truncated: a 300-character name keeps its first
     * 255 characters before createFolderLater sends it.
     */
    private void showNewFolderDialog() {
        AlertDialog.Builder builder = null;
        final View dialogView = LayoutInflater.from(App.context).inflate(R.layout.dialog_edittext_person_name, null);
        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.editText3);
        nameEdit.setTextColor(Color.BLACK);
        nameEdit.setHint(App.context.getResources().getString(R.string.new_folder_name));
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(App.context.getResources().getString(R.string.new_folder_name));
        builder.setView(dialogView);
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.setPositiveButton(App.context.getResources().getString(R.string.new_new), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String folderName = ((EditText) dialogView.findViewById(R.id.editText3)).getText().toString();
                        if (folderName != null && folderName.length() > 0) {
                            if (folderName.length() > 256) {
                                folderName = folderName.substring(0, 255);
                            }
                            FolderSelectFragment.this.createFolderLater(folderName);
                        }
                    }
                });
        builder.show();
    }

    /**
     * loadFolderContents finishes asynchronously, so this notify only redraws the current rows;
     * the new rows are shown by the notify in onPostExecute.
     */
    private void refreshFolders() {
        loadFolderContents();
        this.sectionAdapter.notifyDataSetChanged();
    }


    /**
     * Selectors are stacked with add rather than replace, so every one receives menu callbacks.
     * The guard lets only the fragment on top of the current container act.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final androidx.fragment.app.FragmentManager fm = ((MyTabsActivity)getActivity()).currentFragmentManager();
        Fragment currentFragment = fm.findFragmentById(((MyTabsActivity) getActivity()).currentContainerId());
        if (currentFragment != null && this != currentFragment) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.folder_select_add_folder:
                showNewFolderDialog();
                return true;
            // Each nesting level adds one to the count: a root with count 1 opens a child with 2
            // and a grandchild with 3, so confirming in the grandchild pops three entries and
            // returns to the caller. The broadcast then carries the chosen folder, the caller
            // folder and whether the type is SurveyMySurvey.
            case R.id.folder_select_move_survey:
                MyTabsActivity activity = (MyTabsActivity)getActivity();
                final androidx.fragment.app.FragmentManager fm2 = activity.currentFragmentManager();
                for (int i = 0; i < this.cancelBackStackCount; i++) {
                    fm2.popBackStack();
                }
                Intent in = new Intent("designsurveyfolderselect_did_select");
                Bundle bundle = new Bundle();
                bundle.putLong("folder_id", this.folderId);
                bundle.putLong("designsurveyfolderselect_caller_folder_id", this.callerFolderId);
                bundle.putBoolean("designsurveyfolderselect_is_surveymysurvey", SurveyType.SurveyMySurvey == surveyType);
                in.putExtras(bundle);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(in);
                return true;
            // Up pops one level, and only when there is something to pop.
            case android.R.id.home:
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateToolbarTitle();
    }

    /**
     * Progress is dismissed for any task. For folder creation, a non-null result returns early;
     * only a null result caches the new folder's fields and reloads the list.
     */
    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult result) {
        dismissProgress();
        if (TaskType.SFSSTaskType_createsurveyfolder == task.taskType) {
            if (result != null) {
                return;
            }
            SurveyListFragment.cacheFolderFields(task, SurveyDatabase2.getInstance(this.surveyType));
            Number folderId = (Number) task.result.get("folder_id");
            refreshFolders();
        }
    }

    /**
     * Adopts the folder id that the sync worked on, then posts the reload to the main queue so it
     * runs after this callback returns.
     */
    @Override
    public void onFolderSynced(FolderSync folderSync) {
        dismissProgress();
        this.folderId = folderSync.folderId;
        Handler handler = new Handler();
        final FolderSelectFragment self = this;
        handler.postDelayed(new Runnable() {
            public void run() {
                self.refreshFolders();
            }
        }, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps folderId, counts and the loader across configuration
        // changes.
        setRetainInstance(true);
    }

    /**
     * Values under folder_id and the two selector keys are cast to Long, so callers must store
     * them as Long; keys that are absent leave the fields at 0.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            this.bundleMap = (Map) getArguments().getSerializable("bundle_item");
            this.surveyType = (SurveyType) this.bundleMap.get(SurveyType.BUNDLE_ID);
            this.folderId = 0;
            if (this.bundleMap.containsKey("folder_id")) {
                this.folderId = (Long) this.bundleMap.get("folder_id");
            }
            if (this.bundleMap.containsKey("designsurveyfolderselect_cancel_back_statck_count")) {
                this.cancelBackStackCount = (Long) this.bundleMap.get("designsurveyfolderselect_cancel_back_statck_count");
            }
            if (this.bundleMap.containsKey("designsurveyfolderselect_caller_folder_id")) {
                this.callerFolderId = (Long) this.bundleMap.get("designsurveyfolderselect_caller_folder_id");
            }
        }
        // listView is already set here because onCreateView runs before onActivityCreated.
        this.sectionAdapter = new SectionedAdapter(getContext(), this.listView) {
            @Override
            public View getSectionHeaderView(View convertView, ViewGroup parent, final int section, boolean isHeaderView) {
                View view = null;
                // Rows that are not real headers get a blank spacer layout.
                if (isHeaderView) {
                    view = getLayoutInflater(null).inflate(R.layout.section_header, parent, false);
                    final TextView sectionTitle = (TextView) view.findViewById(android.R.id.text1);
                    if (sectionTitle != null) {
                        sectionTitle.setText(FolderSelectFragment.this.sectionTitles[section]);
                    }
                } else {
                    view = getLayoutInflater(null).inflate(R.layout.section_blank, parent, false);
                }
                return view;
            }

            // Recycled row views are reused, and the text and icon are overwritten for every item.
            @Override
            public View getItemView(View convertView, ViewGroup parent, final int section, final int position, Map item) {
                if (convertView == null)
                    convertView = getLayoutInflater(null).inflate(R.layout.list_item_survey, parent, false);
                if (item != null) {
                    final ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
                    final TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                    final TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);

                    // Shared folders always use the shared-folder icon. Plain folders use that
                    // icon too, except for SurveyMySurvey, which uses the regular folder icon and
                    // parses survey_count; a missing or non-numeric count throws
                    // NumberFormatException.
                    if (section == 0) {
                        text1.setText(String.valueOf(item.get("name")));
                        text2.setText(FolderSelectFragment.this.getResources().getString(R.string.folder));
                        icon.setImageDrawable(FolderSelectFragment.this.getResources().getDrawable(R.drawable.survey_sharefolder));
                    } else if (section == 1) {
                        text1.setText(String.valueOf(item.get("name")));
                        Drawable icn = null;
                        if (SurveyType.SurveyMySurvey != surveyType) {
                            icn = FolderSelectFragment.this.getResources().getDrawable(R.drawable.survey_sharefolder);
                        } else {
                            String countText = String.valueOf(item.get("survey_count"));
                            int count = Integer.valueOf(countText).intValue();
                            icn = FolderSelectFragment.this.getResources().getDrawable(R.drawable.survey_folder);
                        }
                        icon.setImageDrawable(icn);
                        text2.setText(FolderSelectFragment.this.getResources().getString(R.string.folder));
                    }
                }
                return convertView;
            }

            @Override
            public void onItemClicked(View view, int section, int position, Map item) {
                openItem(section, item);
            }

            // The tapped row's own map becomes the argument map, so the keys added here also end
            // up in that row's data. Shared folders open as SurveyShareFolderSurvey, while plain
            // folders keep the current type and must carry numeric survey_count and folder_id, or
            // parsing throws. Either way, the depth grows by one and the caller folder is passed
            // on.
            public void openItem(int section, Map item) {
                Map args = null;
                Fragment f = null;
                androidx.fragment.app.FragmentTransaction ft = ((MyTabsActivity)FolderSelectFragment.this.getActivity()).currentFragmentManager().beginTransaction();
                androidx.appcompat.app.AppCompatActivity oa = (androidx.appcompat.app.AppCompatActivity) FolderSelectFragment.this.getActivity();
                args = item;
                args.put(OneSurveyFragment.EditType.BUNDLE_ID, OneSurveyFragment.EditType.EDIT);
                if (section == 0) {
                    args.put(SurveyType.BUNDLE_ID, SurveyType.SurveyShareFolderSurvey);
                    args.put("designsurveyfolderselect_cancel_back_statck_count", FolderSelectFragment.this.cancelBackStackCount + 1L);
                    args.put("designsurveyfolderselect_caller_folder_id", FolderSelectFragment.this.callerFolderId);
                } else if (section == 1) {
                    args.put(SurveyType.BUNDLE_ID, FolderSelectFragment.this.surveyType);
                    args.put("designsurveyfolderselect_cancel_back_statck_count", FolderSelectFragment.this.cancelBackStackCount + 1L);
                    args.put("designsurveyfolderselect_caller_folder_id", FolderSelectFragment.this.callerFolderId);
                    int count = Integer.valueOf(String.valueOf(args.get("survey_count"))).intValue();
                    long folderIdTODelete = Long.valueOf(String.valueOf(args.get("folder_id"))).longValue();
                } else {
                    return;
                }
                f = FolderSelectFragment.newInstance(args);
                // Added on top rather than replacing, so this selector stays underneath and home
                // or back returns to it.
                ft.add(((MyTabsActivity) FolderSelectFragment.this.getActivity()).currentContainerId(), f);
                ft.addToBackStack(null);
                ft.commit();
            }
        };
        this.listView.setAdapter(this.sectionAdapter);
        // Local folders are shown at once; for syncing types, the posted loadSurveys then
        // refreshes them from the server and reloads.
        loadFolderContents();
        if (SurveyType.SurveyMySurvey != this.surveyType) {
            Handler handler = new Handler();
            final FolderSelectFragment self = this;
            handler.postDelayed(new Runnable() {
                public void run() {
                    self.loadSurveys(true);
                }
            }, 0);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so menus from stacked fragments don't pile up; the root (folderId 0) gets
        // the extended menu.
        menu.clear();
        inflater.inflate(0 == this.folderId ? R.menu.design_survey_folder_select_ext : R.menu.design_survey_folder_select, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_design_survey_folder_select, container, false);
        this.listView = (ListView) view.findViewById(R.id.listView);
        // Order must match the section order built in loadFolderContents.
        this.sectionTitles = new String[]{getActivity().getResources().getString(R.string.share_folders), getActivity().getResources().getString(R.string.folders)};
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
