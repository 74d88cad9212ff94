/*
 * Shows one folder level of surveys as a three-section list (share folders, folders, surveys) read
 * from SurveyDatabase2, and turns list, menu and broadcast actions into server requests. Requests
 * go through App.taskQueue or ServerTask, and most results come back to onTaskResult, which
 * updates the database and reloads the list. Shared fields such as selectedSurveyId,
 * selectedFolderId, pendingSurvey, previewMap and the import flags carry one action across
 * dialogs, posted runnables and callbacks. Creating from a template or a share link runs in order:
 * new-survey request, then SurveyDownloadTask, then the files are moved, then FileListUpdater
 * uploads them. Uploads outside the MySurvey list first acquire a ShareFolderLock.
 */
package com.mitenix.asking.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.MemberType;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.SurveyLauncher;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.SurveyVersionChecker;
import com.mitenix.asking.UriHandler;
import com.mitenix.asking.contact.ContactImporter;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.download.SurveyDownloadTask;
import com.mitenix.asking.folder.FolderSync;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;
import com.mitenix.asking.sync.FileBatchDownloader;
import com.mitenix.asking.sync.FileListUpdater;
import com.mitenix.asking.sync.FolderSyncHandler;
import com.mitenix.asking.sync.MySurveyLoader;
import com.mitenix.asking.sync.ShareFolderLock;
import com.mitenix.asking.sync.SurveyDownloader;
import com.mitenix.asking.sync.SurveySync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SurveyListFragment extends Fragment implements TaskResultListener, MySurveyLoader.SurveyListListener, SurveySync.SyncListener, FolderSyncHandler.FolderSyncCallback, FolderSync.FolderSyncListener, ShareFolderLock.LockListener, SurveyFolderFragment.SurveyFolderListener, SurveyDownloadTask.SurveyDownloadListener, FileListUpdater.Callback {
    /**
     * Non-null while a progress dialog is on screen. showProgress does nothing while it is set,
     * and dismissProgress clears it together with progressFragment.
     */
    ProgressDialog progressDialog;
    /**
     * Survey id that the refresh handler and syncSurveyStatus act on. The handler sets it back to
     * null when it does not match pendingSurvey or has no cached main_json.
     */
    String syncSurveyId;
    /**
     * Created on first use by refreshSurveys for lists other than MySurvey, then reused for later
     * refreshes of the same folderId.
     */
    public FolderSync folderLoader;
    /**
     * Arguments of a survey waiting for the share-folder lock. onAcquired opens it as detail on
     * success, offers it as a preview on a conflict, and clears it in both cases.
     */
    Map previewMap;
    SurveySync syncTask;
    /**
     * Survey row waiting for a list reload before it is opened. stopRefreshing posts message 0 for
     * it, and the handler, openSurveyDetail and the handler's own end clear it.
     */
    Map pendingSurvey;
    /**
     * Section headers indexed 0, 1 and 2. These match the section numbers the action-mode menu
     * uses for share folders, folders and surveys.
     */
    String[] tabTitles;
    /**
     * Set by startSyncSurvey and read and reset by syncSurveyStatus once the sync reports back.
     */
    SyncEvent syncEvent;
    /**
     * Taken from the arguments bundle. It selects the SurveyDatabase2 instance and chooses between
     * the MySurvey and shared-list refresh and lock paths.
     */
    SurveyType listType;

    /**
     * Main-looper handler. Message 0 decides, after a reload, whether pendingSurvey opens as
     * detail, goes through the lock, or opens as a preview.
     */
    private Handler refreshHandler;
    /**
     * Id of the empty survey the server created for an import. The downloaded files are renamed to
     * it, and onFailure deletes it on the server again.
     */
    private String pendingSurveyId;
    private Map arguments;
    /**
     * Survey rows from the last reload, set on the background thread. The issue-survey broadcast
     * uses them to turn a survey id into a row index.
     */
    private List<Map> surveyItems;
    /**
     * The upload in progress. Completion and failure callbacks compare against it so that stale
     * updaters are ignored.
     */
    private FileListUpdater uploadTask;
    /**
     * Upload held until the share-folder lock is granted. onAcquired starts it and then clears it.
     */
    private FileListUpdater pendingUpload;
    private ListView listView;
    private MySurveyLoader refreshTask;
    private BroadcastReceiver changeReceiver;
    private String selectedSurveyId;
    /**
     * Folder targeted by the current context action or dialog. Most flows copy it into a final
     * local and null it, so that a later broadcast cannot reuse it.
     */
    private Number selectedFolderId;
    /**
     * Read when a folder has been created. CreateTypeShareFolder makes the new folder shared at
     * once; otherwise the list is only reloaded.
     */
    private CreateType createType;
    /**
     * One lock helper for the whole fragment. Callers set surveyId and callback before
     * acquireLock, and the answer arrives in onAcquired.
     */
    private ShareFolderLock uploader;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressDialogFragment progressFragment;
    /**
     * Keeps the last ServerTask referenced while it runs. Each new request replaces it.
     */
    private ServerTask pendingTask;
    /**
     * Read only in onSurveySynced. When true, the synced id is not handed to the listener.
     */
    private boolean syncBusy;
    private boolean duplicating;
    private ContactImporter permissionHelper;
    /**
     * Zero means the top level. The top level alone registers the full broadcast set, the
     * back-stack listener and the contact import, and it shows the root menu.
     */
    private long folderId;
    /**
     * True from handleShareUrl until the download ends. A second share link is ignored while it is
     * set.
     */
    private boolean linkImporting;
    private SurveyLauncher slotCheckTask;
    private SurveyDownloadTask downloadTask;
    private String shareLink;
    /**
     * Set by onSurveySelected. It makes the next successful new-survey result download templateId
     * into the new survey.
     */
    private boolean templateImporting;
    private String templateId;
    private UriHandler qrScanner;
    /**
     * Type of the survey being deleted or copied. The removesurvey result and uploadLocalSurvey
     * read it later, and it can differ from listType.
     */
    private SurveyType surveyType;
    /**
     * Last list position toggled in the multi-choice mode. Every context action and confirm dialog
     * reads its row from here, so only one row is acted on.
     */
    private int checkedPosition;
    /**
     * Non-null puts the fragment in template-picking mode. The menu is reduced, the options
     * handling changes, and a synced survey goes to onSurveyChosen instead of opening.
     */
    public SurveyListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Keeps this instance, its fields and running tasks across configuration changes. For that
        // reason onActivityCreated unregisters any earlier receiver first.
        setRetainInstance(true);
    }

    /**
     * Wires the fragment after onCreateView has created listView. It reads the arguments,
     * registers the broadcast receiver, builds the adapter and action-mode menus, creates the
     * refresh handler and, at the top level, handles a pending deep link.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (null != getArguments()) {
            // The arguments must hold a Serializable map under "bundle_item" that contains the
            // list type. A "folder_id" value must be a Long or the cast fails; without it folderId
            // stays 0, the top level.
            arguments = (Map) getArguments().getSerializable("bundle_item");
            listType = (SurveyType) arguments.get(SurveyType.BUNDLE_ID);

            folderId = 0;
            if (arguments.containsKey("folder_id")) {
                folderId = (Long) arguments.get("folder_id");
            }
        }
        if (0 == folderId) {
            // Top level only. When the child back stack changes, resumes the fragment now in the
            // host's current container, or else the host's current fragment, so that the revealed
            // screen redraws its toolbar.
            getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    MyTabsActivity host = (MyTabsActivity) getActivity();
                    Fragment fragment = getChildFragmentManager().findFragmentById(host.currentContainerId());
                    if (null != fragment) {
                        fragment.onResume();
                    } else {
                        fragment = host.currentFragment();
                        if (null != fragment) {
                            fragment.onResume();
                        }
                    }
                }
            });
        }

        if (0 == folderId) {
            permissionHelper = new ContactImporter(getActivity(), this, 1);

            // Posted with no delay so that the permission request runs after onActivityCreated has
            // returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestContactsPermission();
                }
            }, 0);
        }

        uploader = new ShareFolderLock(this, getActivity(), this);

        final SurveyListFragment self = this;
        // The retained instance runs onActivityCreated again after recreation, so the old receiver
        // is removed before the new one is registered. Otherwise each broadcast would be handled
        // twice.
        if (null != changeReceiver) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(changeReceiver);
        }
        changeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                String action = intent.getAction();
                if (action.equals("SURVEY_DB_MODIFIED")) {
                    reloadSurveyItems();
                } else if (action.equals("onesurvey_issue_survey")) {
                    Bundle extras = intent.getExtras();
                    // Acts only for surveys in this folder. For example, with surveyItems [A, B]
                    // and an id equal to B's, it calls onItemClicked(null, 2, 1, B), a click on
                    // row 1 of the survey section.
                    String surveyId = extras.getString("surveyid");
                    Number parentId = extras.getLong("parent_id");
                    if (null == parentId) {
                        return;
                    }

                    if (parentId.longValue() != folderId) {
                        return;
                    }

                    for (int i = 0; i < surveyItems.size(); ++i) {
                        Map item = surveyItems.get(i);
                        String sid = (String) item.get("surveyid");
                        if (null != sid && null != surveyId && surveyId.equals(sid)) {
                            adapter.onItemClicked(null, 2, i, item);
                            break;
                        }
                    }
                } else if (action.equals("onesurvey_delete_survey")) {
                    Bundle extras = intent.getExtras();
                    String sid = extras.getString("surveyid");
                    SurveyType type = (SurveyType) extras.getSerializable("type");
                    // The sender chooses the database type, so the later removesurvey result
                    // cleans the local copy from that type's store.
                    deleteSurveyRequest(sid, type);
                } else if (action.equals("NOTIFY_DESIGN_SURVEY_MANUAL_REFRESH")) {
                    Bundle extras = intent.getExtras();
                    // getLong yields 0 when the extra is missing, so a broadcast without
                    // NOTIFY_SHOW_ALERT refreshes without a progress dialog.
                    Number show = extras.getLong("NOTIFY_SHOW_ALERT");
                    if (null != show && 0 != show.longValue()) {
                        refreshSurveys(true);
                    } else {
                        refreshSurveys(false);
                    }
                } else if (action.equals("NOTIFY_FIRST_REFRESH_CHECK")) {
                    Bundle extras = intent.getExtras();
                    Number show = extras.getLong("NOTIFY_SHOW_ALERT");
                    if (null != show && 0 != show.longValue()) {
                        maybeRefreshFirstTime(true);
                    } else {
                        maybeRefreshFirstTime(false);
                    }
                } else if (action.equals("designsurveyfolderselect_did_select")) {
                    Bundle extras = intent.getExtras();
                    // Moves selectedSurveyId only when the picker was opened from this folder and
                    // a different folder was chosen. For example, caller 5 and this folder 5 with
                    // target 7 send {folder_id: 7, move_survey_to_folder_dictionary: {surveyids:
                    // [sid]}}.
                    Long folderId2 = extras.getLong("folder_id");
                    Long callerFolderId2 = extras.getLong("designsurveyfolderselect_caller_folder_id");
                    if (null == callerFolderId2 || callerFolderId2.longValue() != folderId) {
                        return;
                    }

                    if (null == folderId2 || folderId2.longValue() == folderId) {
                        return;
                    }

                    if (null == selectedSurveyId) {
                        return;
                    }

                    List<String> surveyIds = new ArrayList<>();
                    surveyIds.add(selectedSurveyId);

                    Map input = new HashMap();
                    input.put("surveyids", surveyIds);

                    Map params = new HashMap();
                    params.put("folder_id", folderId2.longValue());
                    params.put("move_survey_to_folder_dictionary", input);

                    moveSurveyRequest(params);
                } else if (action.equals("FINISH_UPDATE_SHARE_FOLDER_RIGHTS")) {
                    refreshSurveys(true);
                } else if (action.equals(ContactBrowserFragment.pickFinishedAction)) {
                    Bundle extras = intent.getExtras();
                    // The pick applies only while a folder is selected. selectedFolderId is
                    // cleared afterwards whether or not the pick came from this fragment.
                    if (null == extras || null == selectedFolderId) {
                        return;
                    }

                    String check = extras.getString(ContactBrowserFragment.sourceCheckExtra);
                    // openCollaboratorPage passes this class's simple name as the source, so picks
                    // started by other screens are ignored here.
                    if (null != check && check.equals(self.getClass().getSimpleName())) {
                        Number folderId = selectedFolderId;

                        Map map = new HashMap();
                        map.put("mphone", extras.getString("mphone"));
                        map.put("name", extras.getString("name"));

                        showRightsDialog(folderId, map);
                    }
                    selectedFolderId = null;
                }
            }
        };
        IntentFilter intentFilter;
        // The top level listens for eight actions. Subfolder instances listen only for database
        // changes, survey issue and folder selection, so refreshes, deletes and contact picks
        // reach the top-level instance alone.
        if (0 == folderId) {
            intentFilter = new IntentFilter();

            intentFilter.addAction("SURVEY_DB_MODIFIED");
            intentFilter.addAction("onesurvey_issue_survey");
            intentFilter.addAction("onesurvey_delete_survey");
            intentFilter.addAction("NOTIFY_DESIGN_SURVEY_MANUAL_REFRESH");
            intentFilter.addAction("NOTIFY_FIRST_REFRESH_CHECK");
            intentFilter.addAction("designsurveyfolderselect_did_select");
            intentFilter.addAction("FINISH_UPDATE_SHARE_FOLDER_RIGHTS");
            intentFilter.addAction(ContactBrowserFragment.pickFinishedAction);
        } else {
            intentFilter = new IntentFilter();

            intentFilter.addAction("SURVEY_DB_MODIFIED");
            intentFilter.addAction("onesurvey_issue_survey");
            intentFilter.addAction("designsurveyfolderselect_did_select");
        }
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(changeReceiver, intentFilter);


        // The adapter needs listView from onCreateView, which must therefore have run by now. The
        // first reload is then started from the local database.
        adapter = new SurveyListAdapter(this, getContext(), listView, this);
        listView.setAdapter((SurveyListAdapter) adapter);
        reloadSurveyItems();
        // Modal multi-choice lets a long press open the action mode whose menu depends on the
        // row's section.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean checked) {
                // Only the last toggled position is kept, and invalidate makes onPrepareActionMode
                // rebuild the menu for that row.
                checkedPosition = i;
                actionMode.invalidate();
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Clears the previous target, then picks the menu by section: 0 share folder, 1
                // folder, 2 survey, any other value the template menu.
                selectedSurveyId = null;
                selectedFolderId = null;

                int section = adapter.getSectionForPosition(checkedPosition);
                adapter.toRowInSection(checkedPosition, section);

                menu.clear();

                MenuInflater menuInflater = actionMode.getMenuInflater();
                int resource = R.menu.add_from_template;
                if (0 == section) {
                    resource = R.menu.share_survey_folder_context;
                } else if (1 == section) {
                    resource = R.menu.survey_folder_context;
                } else if (2 == section) {
                    resource = R.menu.survey_context;
                }
                menuInflater.inflate(resource, menu);

                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // Resolves the row under checkedPosition and dispatches on the menu item. Each
                // branch sets exactly one of selectedFolderId or selectedSurveyId before acting,
                // and finishes the action mode.
                int section = adapter.getSectionForPosition(checkedPosition);
                adapter.toRowInSection(checkedPosition, section);
                Map<String, Object> item = adapter.getItemData(checkedPosition);
                int itemId = menuItem.getItemId();

                if (itemId == R.id.delete_share_folder) {
                    selectedFolderId = (Number) item.get("folder_id");
                    selectedSurveyId = null;

                    if (null != selectedFolderId) {
                        confirmDeleteFolder();
                    }
                    actionMode.finish();
                    return true;
                } else if (itemId == R.id.rename_share_folder) {
                    selectedFolderId = (Number) item.get("folder_id");
                    selectedSurveyId = null;
                    // Rename of a share folder is offered only in the MySurvey list and only when
                    // a bit of 0x10002 is set in the stored rights. For example, rights 3 gives 3
                    // & 0x10002 = 2 and opens the dialog, while rights 1 gives 0 and does nothing.
                    if (null != selectedFolderId && SurveyType.SurveyMySurvey == listType) {
                        SurveyDatabase2 database = SurveyDatabase2.getInstance(listType);
                        Long rights = database.getShareFolderLong(selectedFolderId.longValue(), "rights");
                        if (null != rights && 0 != (rights.longValue() & 0x10002L)) {
                            String item_name = database.getShareFolderValue(selectedFolderId.longValue(), "name");
                            showRenameDialog(item_name);
                        }
                    }
                    actionMode.finish();
                    return true;
                } else if (itemId == R.id.shared_folder_settings) {
                    selectedFolderId = (Number) item.get("folder_id");
                    selectedSurveyId = null;

                    if (null != selectedFolderId) {
                        // The id is captured in a final local and the field cleared, so the
                        // asynchronous reply uses this folder even if another row is picked
                        // meanwhile.
                        final Number folderId = selectedFolderId;
                        selectedFolderId = null;

                        Map params = new HashMap();
                        params.put("folder_id", folderId);
                        // Lists the members of the share folder and, on success, opens
                        // ShareFolderFragment2 with the stored rights and the returned "mphones".
                        // Errors are dropped without a message.
                        pendingTask = new ServerTask(TaskType.SFSSTaskType_listuseronsharefolder, params, false, getActivity(), self) {
                            @Override
                            public void onError(TaskResult result, Context context, Fragment target) {
                            }

                            @Override
                            public void onSuccess(Map<String, Object> result, Context context, Fragment target) {
                                if (null == result) {
                                    return;
                                }

                                SurveyDatabase2 database = SurveyDatabase2.getInstance(listType);

                                Long rights = database.getShareFolderLong(folderId.longValue(), "rights");
                                ArrayList phones = (ArrayList) result.get("mphones");

                                FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
                                Map params = new HashMap();
                                params.put("folder_id", folderId);
                                params.put("rights", rights);
                                params.put("phonearray", phones);
                                params.put("type", ShareFolderFragment2.SharePageType.SharePageTypeDefault);
                                transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), ShareFolderFragment2.newInstance(params), null);
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        };
                        pendingTask.execute();
                    }
                    actionMode.finish();
                    return true;
                } else if (itemId == R.id.invite_people_to_collaborate) {
                    selectedFolderId = (Number) item.get("folder_id");
                    selectedSurveyId = null;
                    if (null != selectedFolderId) {
                        final Number folderId = selectedFolderId;
                        Map params = new HashMap();
                        params.put("folder_id", selectedFolderId);
                        pendingTask = new ServerTask(TaskType.SFSSTaskType_listuseronsharefolder, params, false, getActivity(), self) {
                            @Override
                            public void onError(TaskResult result, Context context, Fragment target) {
                            }

                            @Override
                            public void onSuccess(Map<String, Object> result, Context context, Fragment target) {
                                if (null == result) {
                                    return;
                                }

                                // Prefers the rights found for the member in the returned list and
                                // falls back to the rights stored for the folder, then checks the
                                // membership limit before opening the contact picker.
                                Long save_rights = SurveyDatabase2.getInstance(listType).getShareFolderLong(folderId.longValue(), "rights");
                                ArrayList mphones = (ArrayList) result.get("mphones");
                                Number found = ShareFolderFragment2.findMemberRights(mphones, folderId);
                                Long rights = null != found ? Long.valueOf(found.longValue()) : save_rights;
                                checkCollaboratorLimit(rights, mphones);
                            }
                        };
                        pendingTask.execute();
                    }
                    actionMode.finish();
                    return true;
                } else if (itemId == R.id.rename_survey_folder) {
                    selectedFolderId = (Number) item.get("folder_id");
                    selectedSurveyId = null;

                    if (null != selectedFolderId) {
                        SurveyDatabase2 database = SurveyDatabase2.getInstance(listType);
                        String item_name = database.getFolderValue(selectedFolderId.longValue(), "name");
                        showRenameDialog(item_name);
                    }
                    actionMode.finish();
                    return true;
                } else if (itemId == R.id.delete_survey_folder) {
                    selectedFolderId = (Number) item.get("folder_id");
                    selectedSurveyId = null;

                    if (null != selectedFolderId) {
                        confirmDeleteFolder();
                    }
                    actionMode.finish();
                    return true;
                } else if (itemId == R.id.share_by_link) {
                    selectedFolderId = null;
                    selectedSurveyId = (String) item.get("surveyid");
                    // A cached, unexpired link is shown at once and the selection cleared.
                    // Otherwise selectedSurveyId stays set, because the getsharesurveylink result
                    // shows and then clears it.
                    if (null != selectedSurveyId) {
                        if (false == showShareDialog(selectedSurveyId)) {
                            requestShareLink();
                        } else {
                            selectedSurveyId = null;
                        }
                    }
                    actionMode.finish();
                    return true;
                } else if (itemId == R.id.delete_survey) {
                    selectedFolderId = null;
                    selectedSurveyId = (String) item.get("surveyid");

                    // Rows without a status do nothing. For example, 0x401 is neither complete nor
                    // has bit 0x100, so the alert shows; 0x501 has bit 0x100 and 0 passes
                    // isSyncComplete, so both reach the confirm dialog.
                    Number status = (Number) item.get("status");
                    if (null != status) {
                        long value = status.longValue();
                        // Running surveys (0x100 marks a stopped one) must be stopped first.
                        if (false == isSyncComplete(value) && 0 == (value & 0x100L)) {
                            AppUtils.showAlert(getResources().getString(R.string.please_stop_survey_before_deleting), getActivity());
                            selectedSurveyId = null;
                        } else {
                            if (null != selectedSurveyId) {
                                confirmDeleteSurvey();
                            }
                        }
                    }
                    actionMode.finish();
                    return true;
                } else if (itemId == R.id.move) {
                    selectedFolderId = null;
                    selectedSurveyId = (String) item.get("surveyid");

                    if (null != selectedSurveyId) {
                        openFolderSelect(selectedSurveyId);
                    }
                    actionMode.finish();
                    return true;
                } else if (itemId == R.id.duplicate_without_results) {
                    selectedFolderId = null;
                    selectedSurveyId = (String) item.get("surveyid");
                    if (null != selectedSurveyId) {
                        // Duplication first syncs the survey. syncSurveyStatus then marks
                        // duplicating and asks for a new survey, into which uploadLocalSurvey
                        // copies this one.
                        startSyncSurvey(SyncEvent.SyncSurveyEventDuplicate, listType);
                    }
                    actionMode.finish();
                    return true;
                } else if (itemId == R.id.menu_item_cancel) {
                    actionMode.finish();
                    return true;
                } else if (itemId == R.id.change_into_share_folder) {
                    selectedFolderId = (Number) item.get("folder_id");
                    selectedSurveyId = null;
                    if (null != selectedFolderId) {
                        final Number folderId = selectedFolderId;
                        selectedFolderId = null;

                        // Asks for the membership level first. Only a "member" value above 0
                        // shares the folder; 0 or less shows the free-member alert, and a missing
                        // value does nothing.
                        pendingTask = new ServerTask(TaskType.SFSSTaskType_getmymember, null, false, getActivity(), self) {
                            @Override
                            public void onError(TaskResult result, Context context, Fragment target) {
                            }

                            @Override
                            public void onSuccess(Map<String, Object> result, Context context, Fragment target) {
                                if (null == result) {
                                    return;
                                }

                                Number value = (Number) result.get("member");
                                if (null == value) {
                                    return;
                                }

                                if (0 < value.longValue()) {
                                    shareFolderDelayed(folderId);
                                } else {
                                    AppUtils.showAlert(getResources().getString(R.string.free_member_cannot_use_the_feature), getActivity());
                                }
                            }
                        };
                        pendingTask.execute();
                    }

                    actionMode.finish();
                    return true;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }
        });

        // No sync is pending until a context action starts one.
        syncEvent = SyncEvent.SyncSurveyEventNone;

        // The loader is kept so that showRefreshing can attach the current progress dialog to it.
        refreshTask = new MySurveyLoader(this, getActivity(), this);

        // Lists other than MySurvey load from the server once when created. The MySurvey list
        // waits for the first-refresh check or a manual refresh.
        if (SurveyType.SurveyMySurvey != listType) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshSurveys(true);
                }
            }, 0);
        }

        refreshHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (0 == inputMessage.what) {
                    // Proceeds only when the synced id belongs to pendingSurvey and its main_json
                    // is cached; otherwise the sync result is dropped.
                    if (null == syncSurveyId || null == pendingSurvey ||
                            false == syncSurveyId.equals((String) pendingSurvey.get("surveyid")) ||
                            null == SurveyDatabase2.getInstance(listType).getSurveyValue(syncSurveyId, "main_json", true)) {
                        syncSurveyId = null;
                    } else {
                        // The synced status decides, also for a row the list has not drawn.
                        Long status = SurveyDatabase2.getInstance(listType).getSurveyLong(syncSurveyId, "status", true);
                        if (null != status) pendingSurvey.put("status", status);
                        if (SurveyType.SurveyMySurvey == listType) {
                            self.openSurveyDetail(pendingSurvey);
                        } else {
                            // An unopened survey (stored status 0) in a shared list is opened by
                            // rights. Folder rights come first, then the MySurvey share-folder
                            // rights, then 0. For example, rights 3 has bit 2 and goes through the
                            // lock, while rights 1 has only bit 1 and opens a preview.
                            SurveyDatabase2 database = SurveyDatabase2.getInstance(listType);
                            Long save_status = database.getSurveyLong(syncSurveyId, "status", true);
                            long value = null != save_status ? save_status.longValue() : 0;
                            if (0 != value) {
                                self.openSurveyDetail(pendingSurvey);
                            } else {
                                long rights;
                                Long folderRights = database.getFolderLong(folderId, "rights");
                                if (null != folderRights) {
                                    rights = folderRights;
                                } else {
                                    Long shareRights = SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).getShareFolderLong(folderId, "rights");
                                    rights = null != shareRights ? shareRights : 0;
                                }

                                if (0 != (rights & 0x10002L)) {
                                    if (null != pendingSurvey) {
                                        previewMap = pendingSurvey;

                                        uploader.surveyId = (String) pendingSurvey.get("surveyid");
                                        uploader.callback = self;
                                        uploader.acquireLock();
                                    }
                                } else if (0 != (rights & 1L)) {
                                    openPreview(pendingSurvey);
                                }
                            }
                        }
                    }
                    // Cleared on every message 0, so one reload opens a survey at most once.
                    pendingSurvey = null;
                }
            }
        };

        // Only the top-level list consumes an incoming share deep link.
        if (0 == folderId) {
            handleShareIntent();
        }
    }

    /**
     * Request code 100 is the contacts request from requestContactsPermission. A grant starts the
     * contact import; a denial or an empty result runs the first-time refresh check with progress.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (100 == requestCode) {
            if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                permissionHelper.start();
            } else {
                maybeRefreshFirstTime(true);
            }
        }
    }

    /**
     * Builds the list, its empty view and the section titles. reloadSurveyItems reads those
     * titles, so this must run before the first reload finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_survey, container, false);

        View itemView = view.findViewById(R.id.survey_folder_empty_view);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setEmptyView(itemView);

        tabTitles = new String[]{getActivity().getResources().getString(R.string.share_folders), getActivity().getResources().getString(R.string.folders), getActivity().getResources().getString(R.string.surveys)};

        final SurveyListFragment self = this;
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull first redraws from the local database, then asks the server through the
                // posted refreshSurveys(true).
                reloadSurveyItems();
                self.scheduleRefresh();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // Template-picking mode shows only the template menu. Otherwise the top level gets the
        // root add menu and subfolders get the folder variant.
        inflater.inflate(null != listener ? R.menu.add_from_template
                : 0 == folderId ? R.menu.add_new_object : R.menu.add_new_object_folder, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A result that IntentIntegrator recognises as a scan is parsed as a URI and handled by a
     * UriHandler that accepts every action type. Every other result goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (null != scanResult) {
            String contents = scanResult.getContents();
            if (null != contents) {
                qrScanner = new UriHandler(getActivity(), this) {
                    @Override
                    public boolean shouldHandle(UriHandler.UriAction type, Uri uri) {
                        return true;
                    }
                };
                qrScanner.handleUri(Uri.parse(contents));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the contact import only when the helper reports it is needed. Below API 23 the
     * permission is granted at install time, so the import starts directly.
     */
    private void requestContactsPermission() {
        if (permissionHelper.importNeeded()) {
            if (Build.VERSION.SDK_INT >= 23 && PackageManager.PERMISSION_GRANTED != getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS)) {
                shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
            } else {
                // Permission has already been granted
                permissionHelper.start();
            }
        }
    }

    /**
     * Shows the progress dialog, then posts the request so that the dialog is shown before the
     * request goes out. The reply arrives in onTaskResult under createsurveyfolder.
     */
    private void createFolder(final String name) {
        showProgress(getResources().getString(R.string.please_wait));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCreateFolderRequest(name);
            }
        }, 0);
    }

    private void sendCreateFolderRequest(String name) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        // The new folder is created inside the folder this list shows, with 0 for the top level.
        params.put("parent_id", folderId);

        App.taskQueue.submit(TaskType.SFSSTaskType_createsurveyfolder, params, this, false, getActivity(), this);
    }

    /**
     * Deletes the local survey data and files after the server has confirmed removal, then
     * refreshes the list.
     */
    private void removeSurveyLocal(String surveyId, SurveyType type) {
        SurveyDatabase2 database = SurveyDatabase2.getInstance(type);
        database.deleteSurveyWithFiles(surveyId, type);

        reloadAdapter();
    }

    /**
     * Returns true only when a share dialog was opened. It returns false when the cached URL or
     * expiry is missing or expired; for example, an expiry of 1000 ms with now at 2000 ms returns
     * false, so the caller asks for a new link.
     */
    private boolean showShareDialog(String sid) {
        Map map = buildShareInfo(sid);
        String url = (String) map.get("SENDFRIEND_SURVEY_URL");
        Number expire = (Number) map.get("SENDFRIEND_EXPIRE_TIME");
        if (null == url || null == expire) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (expire.longValue() < now) {
            return false;
        }

        map.put("SENDFRIEND_TEXT_BEFORE_URL", getString(R.string.if_you_want_to_copy_survey_to_anoher_user_please_send_following_link));
        map.put("SENDFRIEND_CREATE_QRCODE_ENABLE", Boolean.TRUE);

        FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
        SendFriendFragment fragment = SendFriendFragment.newInstance(map);
        transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        ((TabLayout) getActivity().findViewById(R.id.tab_layout)).setVisibility(View.GONE);

        return true;
    }

    /**
     * Refreshes only for a user whose "newreg" preference is missing or "0", and only when the
     * local database counts no surveys (or returns null), so an existing local list is not
     * reloaded on start.
     */
    private void maybeRefreshFirstTime(boolean showProgress) {

        String regStatus = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("newreg", null);
        if (null == regStatus || regStatus.equals("0")) {
        } else {
            return;
        }

        Integer num = SurveyDatabase2.getInstance(listType).countSurveys();
        if (null == num || 0 == num.intValue()) {
            refreshSurveys(showProgress);
        }
    }

    /**
     * Collects the cached share URL and expiry (in milliseconds) when present, plus the fixed
     * texts. showShareDialog treats a missing key as no usable link.
     */
    private Map buildShareInfo(String sid) {
        SurveyDatabase2 database = SurveyDatabase2.getInstance(listType);
        Map map = new HashMap();
        String url = database.getSurveyValue(sid, "share_url", true);
        if (null != url) {
            map.put("SENDFRIEND_SURVEY_URL", url);
        }
        Number value = database.getSurveyLong(sid, "share_expiretime", true);
        if (null != value) {
            map.put("SENDFRIEND_EXPIRE_TIME", value.longValue());
        }
        map.put("SENDFRIEND_DESCRIPTION", getString(R.string.i_am_sharing_survey_to_you_please_open_following_link));
        map.put("SENDFRIEND_TITLE", getString(R.string.i_am_sharing_survey_to_you));
        return map;
    }

    /**
     * Arguments for a survey just created on the server. A status of 0 makes openSurveyDetail
     * choose OneSurveyFragment, and the edit type is NEW.
     */
    private HashMap buildSurveyArgs(String sid) {
        HashMap map = new HashMap();
        map.put("surveyid", sid);
        map.put(SurveyType.BUNDLE_ID, listType);
        map.put(OneSurveyFragment.EditType.BUNDLE_ID, OneSurveyFragment.EditType.NEW);
        map.put("questionnairetype", 2L);
        map.put("status", 0L);
        return map;
    }

    /**
     * Takes App.deepLinkUri only for the "asking" scheme with host "share", clears it so it is
     * handled once, and treats the last path segment as the share link.
     */
    private void handleShareIntent() {
        Uri uri = App.deepLinkUri;
        if (null != uri) {
            if (uri.getScheme().equals("asking") && uri.getHost().equals("share")) {
                App.deepLinkUri = null;
                handleShareUrl(uri.getLastPathSegment());
            }
        }
    }

    /**
     * Runs only when the list sits in the main container. A subfolder shows its name and an up
     * arrow. The top level resets folderId to 0, sets the root title and sends a screen view to
     * the tracker; template mode overrides the title.
     */
    private void updateToolbar() {
        if (((MyTabsActivity) getActivity()).currentContainerId() == R.id.container_fragment) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (arguments.containsKey("folder_id")) {
                if (arguments.containsKey("name")) {
                    activity.getSupportActionBar().setTitle(String.valueOf(arguments.get("name")));
                }
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                folderId = 0;
                activity.getSupportActionBar().setTitle(getResources().getString(R.string.fragment_my_survey));
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                Tracker t = ((MyTabsActivity) getActivity()).getTracker();
                t.setScreenName("My Survey");
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }
            ((TabLayout) getActivity().findViewById(R.id.tab_layout)).setVisibility(View.VISIBLE);

            if (null != listener) {
                activity.getSupportActionBar().setTitle(getResources().getString(R.string.template));
            }
        }
    }

    /**
     * Reads the three lists for folderId on a background thread, then rebuilds the adapter
     * sections on the UI thread in the fixed order share folders, folders, surveys. stopRefreshing
     * runs last, so a pending survey is handled only after the new data is in place.
     */
    private void reloadSurveyItems() {
        new AsyncTask<Void, Void, List<Map>[]>() {
            @Override
            protected List<Map>[] doInBackground(Void... voids) {
                SurveyDatabase2 database = SurveyDatabase2.getInstance(listType);
                List<Map>[] arr = new List[3];
                arr[0] = database.listShareFolders(folderId, null);
                arr[1] = database.listFolders(folderId, null);
                arr[2] = database.listSurveysByParent(folderId, null);
                surveyItems = arr[2];
                return arr;
            }

            @Override
            protected void onPostExecute(List<Map>[] arr) {
                super.onPostExecute(arr);

                adapter.resetSections();
                adapter.addSection(SurveyListFragment.this.tabTitles[0], arr[0]);
                adapter.addSection(SurveyListFragment.this.tabTitles[1], arr[1]);
                adapter.addSection(SurveyListFragment.this.tabTitles[2], arr[2]);
                adapter.notifyDataSetChanged();
                stopRefreshing();
            }
        }.execute();
    }

    /**
     * Rights come from showRightsDialog (3 or 1). On success the user is offered a reminder
     * message to send; on error the progress dialog is simply dismissed.
     */
    private void inviteUserToFolder(final Number folderId, final Map item, final Number rights) {
        showProgress(getString(R.string.please_wait));

        Map params = new HashMap();
        Map map = new HashMap();
        map.put("folder_id", folderId.longValue());
        map.put("mphone", item.get("mphone"));
        map.put("rights", rights);

        params.put("invite_user_to_share_folder_dictionary", map);

        pendingTask = new ServerTask(TaskType.SFSSTaskType_inviteusertosharefolder, params, false, getActivity(), this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment target) {
                dismissProgress();
            }

            @Override
            public void onSuccess(Map<String, Object> result, Context context, Fragment target) {
                dismissProgress();
                showInvitationSentDialog();
            }
        };
        pendingTask.execute();
    }

    /**
     * Shows progress, then posts the move so that the dialog appears first. The result refreshes
     * from the server in onTaskResult.
     */
    private void moveSurveyRequest(final Map params) {
        showProgress(getResources().getString(R.string.please_wait));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMoveSurvey(params);
            }
        }, 0);
    }

    private void sendMoveSurvey(Map params) {
        App.taskQueue.submit(TaskType.SFSSTaskType_movesurveytofolder, params, this, false, getActivity(), this);
    }

    /**
     * Shows the slot-check progress, then posts the new-survey request. The result branch in
     * onTaskResult decides whether the new survey is opened, copied into, or filled from an
     * import.
     */
    private void checkSurveySlots() {
        showProgress(getResources().getString(R.string.check_remaining_slots));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendNewSurveyRequest();
            }
        }, 0);
    }

    private void sendNewSurveyRequest() {
        // Creating an empty survey also checks the remaining survey slots.
        Map params = new HashMap();
        // The survey is created in the folder this list shows.
        params.put("parent_id", folderId);

        App.taskQueue.submit(TaskType.SFSSTaskType_neweditsurvey, params, this, false, getActivity(), this);
    }

    /**
     * Sectioned adapter built in onActivityCreated. Positions are global across the three
     * sections, and getItemData takes the same global position.
     */
    private SectionedAdapter adapter;

    /**
     * The listener is kept in a field, not in the bundle, so only the arguments map survives in
     * the Bundle. onOpened is called as the fragment is built, and pref must be Serializable for
     * the cast to pass.
     */
    public static SurveyListFragment newInstance(Map pref, SurveyListener listener) {
        Bundle args = new Bundle();
        SurveyListFragment fragment = new SurveyListFragment();
        fragment.listener = listener;
        if (null != listener) {
            listener.onOpened();
        }
        args.putSerializable("bundle_item", (Serializable) pref);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Seeds the local record of a newly created survey from the server reply. A parseable
     * "createtime" becomes the sort key in milliseconds; without one, the current time is used and
     * formatted as the text time. It returns false only when the reply has no surveyid.
     */
    private boolean cacheNewSurveyRecord(ServerRequestTask task) {
        String sid = (String) task.result.get("surveyid");
        if (null == sid) {
            return false;
        }

        String create_time = (String) task.result.get("createtime");
        SurveyDatabase2 database = SurveyDatabase2.getInstance(listType);
        if (null != create_time) {
            try {
                database.putSurveyValue(sid, "createtime_interval_sort", AppUtils.parseDate(create_time).getTime(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Date date = new Date();
            long value = date.getTime();
            database.putSurveyValue(sid, "createtime_interval_sort", value, true);
            create_time = AppUtils.formatTimestamp(value);
        }
        // If parsing failed, the sort key is left unset but the server's text time is still
        // stored.
        if (null != create_time) {
            database.putSurveyValue(sid, "createtime", create_time, true);
            database.putSurveyValue(sid, "updatetime", create_time, true);
        }
        // A new survey starts as status 0 and type 2 inside the current folder, matching
        // buildSurveyArgs.
        database.putSurveyValue(sid, "status", 0L, true);
        database.putSurveyValue(sid, "questionnairetype", 2L, true);
        database.putSurveyValue(sid, "parent_id", folderId, true);
        return true;
    }

    /**
     * Copies only the keys present in a status reply into the survey's cached fields. It returns
     * false without a surveyid or a database.
     */
    public static boolean cacheSurveyFields(Map map, SurveyDatabase2 database) {
        String sid = (String) map.get("surveyid");
        if (null == sid) {
            return false;
        }
        if (null == database) {
            return false;
        }
        Number num = (Number) map.get("viewable_count");
        if (null != num) {
            database.putSurveyValue(sid, "viewable_count", num.longValue(), true);
        }
        num = (Number) map.get("request_count");
        if (null != num) {
            long value = num.longValue();
            database.putSurveyValue(sid, "request_count", value, true);

            // saved_request_count is written once, from the first request_count seen, and later
            // replies leave it unchanged.
            Long _value = database.getSurveyLong(sid, "saved_request_count", true);
            if (null == _value) {
                database.putSurveyValue(sid, "saved_request_count", value, true);
            }
        }
        num = (Number) map.get("ans_count");
        if (null != num) {
            database.putSurveyValue(sid, "ans_count", num.longValue(), true);
        }
        num = (Number) map.get("cancel_count");
        if (null != num) {
            database.putSurveyValue(sid, "cancel_count", num.longValue(), true);
        }
        num = (Number) map.get("status");
        if (null != num) {
            database.putSurveyValue(sid, "status", num.longValue(), true);
        }
        String str = (String) map.get("starttime");
        if (null != str) {
            database.putSurveyValue(sid, "starttime", str, true);
        }
        str = (String) map.get("stoptime");
        if (null != str) {
            database.putSurveyValue(sid, "stoptime", str, true);
        }
        str = (String) map.get("url");
        if (null != str) {
            database.putSurveyValue(sid, "url", str, true);
        }
        num = (Number) map.get("try_count");
        if (null != num) {
            database.putSurveyValue(sid, "try_count", num.longValue(), true);
        }
        Object value = map.get("notify");
        if (null != value) {
            // The value is read through its text, so Boolean true or the text "true" in any case
            // stores 1, and other values such as the number 1 store 0.
            String string_value = String.valueOf(value);
            Boolean flag = Boolean.valueOf(string_value);
            database.putSurveyValue(sid, "notify", flag ? 1L : 0L, true);
        }
        return true;
    }

    /**
     * Ends the pull indicator and, when a survey is waiting, has the handler decide how to open it
     * now that the list has reloaded.
     */
    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);

        if (null != refreshHandler && null != pendingSurvey) {
            refreshHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Keyed on progressDialog; progressFragment is set together with it in showProgress and is
     * dismissed and cleared with it.
     */
    private void dismissProgress() {
        if (null != progressDialog) {
            progressFragment.dismiss();
            progressFragment = null;
            progressDialog = null;
        }
    }

    /**
     * Reloads only when a survey is waiting, because the reload's stopRefreshing is what opens it.
     */
    private void reloadIfReady() {
        if (null == pendingSurvey) {
            return;
        }

        reloadSurveyItems();
    }

    /**
     * Shows a single non-cancelable progress dialog wrapped in ProgressDialogFragment under the
     * tag "prgs_dlg". A call while one is showing is ignored and keeps the old title.
     */
    final void showProgress(String title) {
        if (null != progressDialog) {
            return;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        progressFragment = new ProgressDialogFragment();
        progressFragment.dialog = progressDialog;
        progressFragment.setCancelable(false);
        progressFragment.show(((MyTabsActivity) getActivity()).currentFragmentManager(), "prgs_dlg");
    }

    /**
     * Refuses surveys whose main_json needs a newer app version. Otherwise it opens
     * OneSurveyFragment for status 0 or SurveyDesignFragment for any other status, passing the
     * shared lock helper, and clears pendingSurvey.
     */
    final void openSurveyDetail(Map item) {
        if (null == item) {
            return;
        }

        String sid = (String) item.get("surveyid");
        if (null != sid) {
            if (isSurveyOutdated(sid, null, SurveyDatabase2.getInstance(listType))) {
                AppUtils.showAlert(App.context.getResources().getString(R.string.please_upgrade_to_newest_version), getActivity());
                return;
            }
        }

        FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
        item.put(SurveyType.BUNDLE_ID, listType);
        // The status is parsed from its text, so the map must hold an integer status; for example
        // Long 0 gives "0" and the editor, while 5 gives the design screen.
        int status = Integer.valueOf(String.valueOf(item.get("status"))).intValue();
        Fragment fragment;
        if (0 == status) {
            fragment = OneSurveyFragment.newInstance(item, uploader);
        } else {
            fragment = SurveyDesignFragment.newInstance(item, uploader);
        }
        transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment, null);
        transaction.addToBackStack(null);
        transaction.commit();
        ((TabLayout) getActivity().findViewById(R.id.tab_layout)).setVisibility(View.GONE);
        pendingSurvey = null;
    }

    /**
     * Opens the survey through SurveyLauncher with linkMoreUse off. This is the read path for
     * folders whose rights allow only viewing.
     */
    private void openPreview(Map value) {
        slotCheckTask = new SurveyLauncher(value, getActivity(), this, listType);
        slotCheckTask.linkMoreUse = false;
        slotCheckTask.openSurvey();
    }

    /**
     * Prepares the local folder for a survey. A MySurvey list opens it directly; a shared list
     * first acquires the share-folder lock and opens it in onAcquired.
     */
    private void downloadSurvey(String sid) {
        if (null == sid) {
            return;
        }

        if (isSurveyOutdated(sid, null, SurveyDatabase2.getInstance(listType))) {
            AppUtils.showAlert(App.context.getResources().getString(R.string.please_upgrade_to_newest_version), getActivity());
            return;
        }

        String dir = AppUtils.getSurveyFolder(getContext(), sid, listType);
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }

        boolean __parent_share__ = SurveyType.SurveyMySurvey != listType;
        if (false == __parent_share__) {
            openSurveyDetail(buildSurveyArgs(sid));
        } else {
            previewMap = buildSurveyArgs(sid);

            uploader.surveyId = sid;
            uploader.callback = this;
            uploader.acquireLock();
        }
    }

    /**
     * Parses main_json from the given row when a row is passed, otherwise from the database, and
     * lets SurveyVersionChecker decide. A missing main_json passes a null map to the checker.
     */
    public static boolean isSurveyOutdated(String sid, Map item, SurveyDatabase2 database) {
        Map map = null;
        if (null != item) {
            String str = (String) item.get("main_json");
            if (null != str) {
                map = new Gson().fromJson(str, new TypeToken<Map<String, Object>>() {
                }.getType());
            }
        } else {
            String str = database.getSurveyValue(sid, "main_json", true);
            if (null != str) {
                map = new Gson().fromJson(str, new TypeToken<Map<String, Object>>() {
                }.getType());
            }
        }
        return SurveyVersionChecker.requiresNewerVersion(map);
    }

    /**
     * Asks the server for a share link for selectedSurveyId. The selection must stay set until the
     * getsharesurveylink result shows the dialog.
     */
    private void requestShareLink() {
        if (null == selectedSurveyId) {
            return;
        }

        Map params = new HashMap();
        params.put("surveyid", selectedSurveyId);
        App.taskQueue.submit(TaskType.SFSSTaskType_getsharesurveylink, params, this, false, getActivity(), this);
    }

    /**
     * Offers "can edit" (rights 3) or "read only" (rights 1) for a picked contact. The choice is
     * matched by its text, and Cancel restores selectedFolderId so that a later pick can still use
     * it.
     */
    private void showRightsDialog(final Number folderId, final Map item) {
        final String[] strings = new String[2];
        strings[0] = getString(R.string.can_edit);
        strings[1] = getString(R.string.read_only);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(),
                R.layout.list_item_text, strings);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedFolderId = folderId;
            }
        });

        builder.setCancelable(false);
        builder.setTitle(getString(R.string.select_rights));
        builder.setAdapter(dataAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pops the contact picker off the back stack before sending the invitation.
                popBackStack();

                if (strings[which].equals(getString(R.string.can_edit))) {
                    inviteUserToFolder(folderId, item, 3L);
                } else if (strings[which].equals(getString(R.string.read_only))) {
                    inviteUserToFolder(folderId, item, 1L);
                }
            }
        });
        builder.show();
    }

    /**
     * Builds the message from the row's "name" when present. The id is captured and the field
     * cleared, and only OK restores it and sends the delete.
     */
    private void confirmDeleteFolder() {
        if (null == selectedFolderId) {
            return;
        }

        int section = adapter.getSectionForPosition(checkedPosition);
        adapter.toRowInSection(checkedPosition, section);

        Map item = adapter.getItemData(checkedPosition);
        String name = (String) item.get("name");
        String message;
        if (null != name) {
            message = String.format("%s (%s)", getResources().getString(R.string.ask_delete_folder), name);
        } else {
            message = getResources().getString(R.string.ask_delete_folder);
        }

        final Number folderId = selectedFolderId;
        selectedFolderId = null;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(R.string.notice));
        alertDialog.setMessage(message);
        alertDialog.setNegativeButton(getString(R.string.cancel), null);
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedFolderId = folderId;

                deleteFolderDelayed(selectedFolderId);
            }
        });
        alertDialog.show();
    }

    /**
     * Same pattern as folder deletion, with the title taken from "questionnairetitle". OK sends
     * removesurvey for this list's type.
     */
    private void confirmDeleteSurvey() {
        if (null == selectedSurveyId) {
            return;
        }

        int section = adapter.getSectionForPosition(checkedPosition);
        adapter.toRowInSection(checkedPosition, section);
        Map item = adapter.getItemData(checkedPosition);

        String name = (String) item.get("questionnairetitle");
        String message;
        if (null != name) {
            message = String.format("%s (%s)", getResources().getString(R.string.ask_delete_survey), name);
        } else {
            message = getResources().getString(R.string.ask_delete_survey);
        }

        final String surveyId = selectedSurveyId;
        selectedSurveyId = null;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(R.string.notice));
        alertDialog.setMessage(message);
        alertDialog.setNegativeButton(getString(R.string.cancel), null);
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedSurveyId = surveyId;

                deleteSurveyRequest(selectedSurveyId, listType);
            }
        });
        alertDialog.show();
    }

    /**
     * Empty input is ignored. Text longer than 256 characters is cut to its first 255, so 300
     * characters become 255 while exactly 256 are kept; createType, set by the menu, decides
     * whether the folder is shared afterwards.
     */
    private void showNewFolderDialog() {
        View dialogView = LayoutInflater.from(App.context).inflate(R.layout.dialog_edittext_person_name, null);
        final EditText edt = (EditText) dialogView.findViewById(R.id.editText3);
        edt.setTextColor(0xff000000);
        edt.setHint(App.context.getResources().getString(R.string.new_folder_name));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(App.context.getResources().getString(R.string.new_folder_name));
        builder.setView(dialogView);
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);

        builder.setPositiveButton(App.context.getResources().getString(R.string.new_new), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = edt.getText().toString();
                if (null != value && value.length() > 0) {
                    if (value.length() > 256) {
                        value = value.substring(0, 255);
                    }

                    createFolder(value);
                }
            }
        });

        builder.show();
    }

    /**
     * Needs selectedFolderId set, and reads it again when OK is pressed. The name is prefilled
     * with the cursor at its end, and the length rule matches the new-folder dialog.
     */
    private void showRenameDialog(String name) {
        if (null == selectedFolderId) {
            return;
        }

        View dialogView = LayoutInflater.from(App.context).inflate(R.layout.dialog_edittext_person_name, null);
        final EditText edt = (EditText) dialogView.findViewById(R.id.editText3);
        edt.setTextColor(0xff000000);
        edt.setText(name);
        if (null != name) {
            edt.setSelection(name.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(App.context.getResources().getString(R.string.new_folder_name));
        builder.setView(dialogView);
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);

        builder.setPositiveButton(App.context.getResources().getString(R.string.rename), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = edt.getText().toString();
                if (null != value && value.length() > 0) {
                    if (value.length() > 256) {
                        value = value.substring(0, 255);
                    }

                    Map params = new HashMap();
                    params.put("folder_id", selectedFolderId.longValue());
                    params.put("name", value);

                    renameFolderDelayed(params);
                }
            }
        });

        builder.show();
    }

    /**
     * After an invitation, offers a reminder message containing the stored display name and an app
     * store link. The link is chosen by the device locale.
     */
    private void showInvitationSentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.invitation_has_been_sent));
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.do_you_also_want_to_send_friend_reminder_to_join_share_folder));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String displayName = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("displayname", null);
                String title = String.format(getString(R.string.x_invite_you_to_share_a_survey_folder), displayName);
                String text = String.format(getString(R.string.x_invite_you_to_share_a_survey_folder_please_install_asking_to_browse), displayName);

                // Users in China get the local app store link.
                boolean china = false;
                String language = Locale.getDefault().getLanguage();
                // For example, language "zh" with country "CN" picks the first link, while "zh"
                // with "TW" or "en" with "US" picks the other.
                if (language.contains("cn") || language.contains("CN")) {
                    china = true;
                } else if (language.equals("zh")) {
                    String country = Locale.getDefault().getCountry();
                    if (country.contains("cn") || country.contains("CN")) {
                        china = true;
                    }
                }

                Map map = new HashMap();
                map.put("SENDFRIEND_SURVEY_URL", china ? "http://sj.qq.com/myapp/detail.htm?apkName=com.mitenix.asking"
                        : "https://play.google.com/store/apps/details?id=com.mitenix.asking");
                map.put("SENDFRIEND_TITLE", title);
                map.put("SENDFRIEND_DISPLAY_TEXT", text);
                map.put("SENDFRIEND_DESCRIPTION", text);

                FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
                SendFriendFragment fragment = SendFriendFragment.newInstance(map);
                transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        builder.show();
    }

    /**
     * Central handler for App.taskQueue replies. The progress dialog is dismissed first. A
     * non-null result means the server returned an error, and each task type then updates the
     * database, the selection fields and the list in its own way.
     */
    @Override
    public void onTaskResult(final ServerRequestTask task, final TaskResult result) {
        dismissProgress();
        if (null == task) {
            return;
        }

        final SurveyListFragment self = this;
        if (TaskType.SFSSTaskType_neweditsurvey == task.taskType) {
            if (null != result) { // Server returned an error code.
                selectedSurveyId = null;
                duplicating = false;
                linkImporting = false;
                templateImporting = false;

                // Code 402 shows the free-member survey limit (10) with a purchase option and logs
                // a limit event. Code 404 broadcasts a database change and pops one screen when
                // the back stack is not empty.
                int reason = result.code;
                if (HttpURLConnection.HTTP_PAYMENT_REQUIRED == reason) {
                    String msg = String.format(getString(R.string.message_reach_limit_surveyslot_in_free_member), Integer.valueOf(10));
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setTitle(getString(R.string.notice));
                    alertDialog.setMessage(msg);
                    alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setNeutralButton(R.string.purchase, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int sumthin) {
                            BuyIabFragment.show((Fragment) self, "member", 0);
                        }
                    });
                    alertDialog.show();

                    Tracker t = ((MyTabsActivity) getActivity()).getTracker();
                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                    builder.setCategory("Member Limit");
                    builder.setAction("Max_Drafts_and_FriendSurveys");
                    t.send(builder.build());
                } else if (HttpURLConnection.HTTP_NOT_FOUND == reason) {
                    FragmentManager fm = ((MyTabsActivity) getActivity()).currentFragmentManager();
                    if (fm.getBackStackEntryCount() > 0) {
                        AppUtils.sendLocalBroadcast(getContext(), "SURVEY_DB_MODIFIED");

                        fm.popBackStack();
                    }
                }
                return;
            }

            final String surveyId = (String) task.result.get("surveyid");

            String label;
            if (null != surveyId) {
                cacheNewSurveyRecord(task);
                // Template and link imports keep the new id as pendingSurveyId and download the
                // source into it; the download's onSuccess then uploads it.
                if (templateImporting) {
                    pendingSurveyId = surveyId;

                    showProgress(getResources().getString(R.string.please_wait));
                    downloadTask = new SurveyDownloadTask(this, getActivity(), this, templateId, null, progressDialog);
                    downloadTask.start();
                    label = "New Survey from Template";
                } else if (linkImporting) {
                    cacheNewSurveyRecord(task);

                    pendingSurveyId = surveyId;

                    showProgress(getResources().getString(R.string.please_wait));
                    downloadTask = new SurveyDownloadTask(this, getActivity(), this, null, shareLink, progressDialog);
                    downloadTask.start();
                    label = "New Survey from Share Link";
                } else {
                    // A selectedSurveyId that differs from the new id means a duplicate: the old
                    // survey is copied into the new one. With no selection, the list is reloaded
                    // and the new survey opened.
                    if (null != selectedSurveyId) {
                        if (selectedSurveyId.equals(surveyId)) {
                            selectedSurveyId = null;
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    uploadLocalSurvey(surveyId);
                                }
                            }, 0);
                        }
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reloadSurveyItems();
                                downloadSurvey(surveyId);
                            }
                        }, 0);
                    }
                    label = "New Survey";
                }
            } else {
                label = "New Survey";
            }

            Tracker t = ((MyTabsActivity) getActivity()).getTracker();
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            builder.setCategory("New");
            builder.setAction(label);
            t.send(builder.build());
        } else if (TaskType.SFSSTaskType_getpublicsurveystatus == task.taskType ||
                TaskType.SFSSTaskType_getfriendsurveystatus == task.taskType) {
            if (null != result) { // Server returned an error code.
                return;
            }

            SurveyDatabase2 database = SurveyDatabase2.getInstance(listType);

            Map<String, Object> map = task.result;

            // The reply lacks the id, so it is taken from the request before caching the status
            // fields.
            String sid = (String) task.params.get("surveyid");
            map.put("surveyid", sid);
            cacheSurveyFields(map, database);

            if (isSurveyOutdated(sid, null, database)) {
                AppUtils.showAlert(App.context.getResources().getString(R.string.please_upgrade_to_newest_version), getActivity());
            } else {
                // The new-reply marker is deleted once the status has been fetched.
                Long value = database.getSurveyLong(sid, "new_reply", true);
                if (null != value) {
                    database.deleteSurveyData(sid, "new_reply", true);
                }
                reloadIfReady();
            }
        } else if (TaskType.SFSSTaskType_removesurvey == task.taskType) {
            if (null != result) { // Server returned an error code.
                return;
            }

            String sid = (String) task.params.get("surveyid");
            // surveyType was set by deleteSurveyRequest, so the local copy is removed from the
            // store the request came from.
            removeSurveyLocal(sid, surveyType);
        } else if (TaskType.SFSSTaskType_getsharesurveylink == task.taskType) {
            if (null != result) { // Server returned an error code.
                selectedSurveyId = null;
                return;
            }

            // The link is saved first so that showShareDialog finds a fresh URL and expiry in the
            // database.
            saveShareLink(task);

            showShareDialog(selectedSurveyId);
            selectedSurveyId = null;
        } else if (TaskType.SFSSTaskType_createsurveyfolder == task.taskType) {
            if (null != result) { // Server returned an error code.
                return;
            }

            SurveyDatabase2 database = SurveyDatabase2.getInstance(listType);
            cacheFolderFields(task, database);

            Number folderId_ = (Number) task.result.get("folder_id");
            // A folder created from the share-folder menu is shared right after creation; a plain
            // folder only reloads the list.
            if (createType == CreateType.CreateTypeShareFolder && null != folderId_) {
                shareFolderDelayed(folderId_);
            } else {
                reloadAdapter();
            }
        } else if (TaskType.SFSSTaskType_sharesurveyfolder == task.taskType) {
            if (null == result) {
                scheduleRefresh();
            }

            selectedFolderId = null;
        } else if (TaskType.SFSSTaskType_movesurveytofolder == task.taskType) {
            selectedSurveyId = null;
            if (null != result) { // Server returned an error code.
                return;
            }

            scheduleRefresh();
            // Shared lists also send a manual-refresh broadcast with no alert, which the top-level
            // instance handles by reloading from the server.
            if (SurveyType.SurveyMySurvey != listType) {
                Intent intent = new Intent("NOTIFY_DESIGN_SURVEY_MANUAL_REFRESH");
                Bundle bundle = new Bundle();
                bundle.putLong("NOTIFY_SHOW_ALERT", 0L);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        } else if (TaskType.SFSSTaskType_removesurveyfolder == task.taskType) {
            selectedFolderId = null;
            if (null != result) { // Server returned an error code.
                return;
            }

            scheduleRefresh();
        } else if (TaskType.SFSSTaskType_renamesurveyfolder == task.taskType) {
            selectedFolderId = null;
            if (null != result) { // Server returned an error code.
                return;
            }

            scheduleRefresh();
        }
    }

    /**
     * Posts a server refresh with progress, so it runs after the current callback has returned.
     */
    private void scheduleRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshSurveys(true);
            }
        }, 0);
    }

    /**
     * Shows progress, then posts the delete request; the reply clears selectedFolderId and
     * refreshes.
     */
    private void deleteFolderDelayed(final Number folderId) {
        showProgress(getResources().getString(R.string.please_wait));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendDeleteFolder(folderId);
            }
        }, 0);
    }

    private void sendDeleteFolder(Number folderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("folder_id", folderId.longValue());

        App.taskQueue.submit(TaskType.SFSSTaskType_removesurveyfolder, params, this, false, getActivity(), this);
    }

    /**
     * Shows progress, then posts the rename; the params carry "folder_id" and the new "name".
     */
    private void renameFolderDelayed(final Map params) {
        showProgress(getResources().getString(R.string.please_wait));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRenameFolder(params);
            }
        }, 0);
    }

    private void sendRenameFolder(Map params) {
        App.taskQueue.submit(TaskType.SFSSTaskType_renamesurveyfolder, params, this, false, getActivity(), this);
    }

    /**
     * Answer to acquireLock. Code 409 names the editor through the contact store and offers a
     * preview of the waiting survey; other errors just drop it. On success, the waiting survey
     * opens as detail, or else a held upload starts.
     */
    @Override
    public void onAcquired(ShareFolderLock downloader, final Map extra, final TaskResult result) {
        if (null != result) {
            if (HttpURLConnection.HTTP_CONFLICT == result.code) {
                String message = (String) extra.get("Message");
                String name = App.contactStore.getDisplayName(message);
                String text = String.format("%s %s", getString(R.string.survey_being_edited_by_another_user), name);

                // Copied because previewMap is cleared before the user presses Preview.
                final Map _preview = previewMap;

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(text);
                builder.setMessage(getString(R.string.ask_preview_survey));

                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.setPositiveButton(getString(R.string.preview), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int sumthin) {
                        openPreview(_preview);
                    }
                });
                builder.show();
            }
            previewMap = null;
            return;
        }

        if (null != previewMap) {
            openSurveyDetail(previewMap);
            previewMap = null;
        } else if (null != pendingUpload) {
            pendingUpload.requestUpdate();
            pendingUpload = null;
        }
    }

    /**
     * True when bits 0x400 and 1 are both clear. For example, 0 and 0x100 give true, while 0x401
     * and 0x001 give false.
     */
    public static boolean isSyncComplete(long status) {
        return 0 == (status & 0x400L) && 0 == (status & 1L);
    }

    /**
     * Bit 1 of the status selects the friend-status request in syncSurveyStatus.
     */
    public static boolean hasFriendStatus(long status) {
        return 0 != (status & 1L);
    }

    /**
     * Bit 0x400 of the status selects the public-status request in syncSurveyStatus.
     */
    public static boolean isPublicStatus(long status) {
        return 0 != (status & 0x400L);
    }

    /**
     * Stores the link and its expiry only when the reply has a URL and a parseable "expiretime".
     * It returns true only then; a missing expiry stores nothing.
     */
    private boolean saveShareLink(ServerRequestTask task) {
        if (null == task.result) {
            return false;
        }

        SurveyDatabase2 database = SurveyDatabase2.getInstance(listType);
        String sid = (String) task.params.get("surveyid");
        if (null == sid) {
            return false;
        }

        String path = (String) task.result.get("url");
        if (null == path) {
            return false;
        }

        String expire = (String) task.result.get("expiretime");
        if (null != expire) {
            try {
                database.putSurveyValue(sid, "share_expiretime", AppUtils.parseDate(expire).getTime(), true);
                database.putSurveyValue(sid, "share_url", path, true);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Posted so that it also works from a broadcast or dialog. surveyType is recorded for the
     * result handler before the request is queued.
     */
    private void deleteSurveyRequest(final String surveyId, final SurveyType type) {
        final SurveyListFragment self = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgress(getResources().getString(R.string.delete));

                surveyType = type;

                Map<String, Object> item = new HashMap<>();
                item.put("surveyid", surveyId);
                App.taskQueue.submit(TaskType.SFSSTaskType_removesurvey, item, self, false, getActivity(), self);
            }
        }, 0);
    }

    /**
     * Records the event and type, then syncs only when the type matches this list. A different
     * type returns after storing them, without a sync or a progress dialog.
     */
    private void startSyncSurvey(final SyncEvent event, final SurveyType type) {
        if (null == selectedSurveyId) {
            return;
        }

        surveyType = type;

        syncEvent = event;
        if (listType != type) {
            return;
        }

        showProgress(getResources().getString(R.string.syncing_now));

        syncTask = new SurveySync(this, getActivity(), this, selectedSurveyId, null, listType, progressDialog);
        // A full sync is requested; the outcome arrives in onSurveySynced or onSurveyReady, which
        // check that it is this syncTask.
        syncTask.fullSync = true;
        syncTask.startSync();
    }

    /**
     * Shows progress, then posts the share request; a successful reply schedules a refresh.
     */
    private void shareFolderDelayed(final Number folderId) {
        showProgress(getResources().getString(R.string.please_wait));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendShareFolder(folderId);
            }
        }, 0);
    }

    private void sendShareFolder(Number folderId) {
        Map<String, Object> params = new HashMap<>();
        params.put("folder_id", folderId.longValue());

        App.taskQueue.submit(TaskType.SFSSTaskType_sharesurveyfolder, params, this, false, getActivity(), this);
    }

    /**
     * Opens the folder picker on MySurvey folders. The caller folder id lets this instance's
     * receiver recognise its own selection, and the back-stack count of 1 tells the picker how far
     * to go back on cancel.
     */
    private void openFolderSelect(String sid) {
        Map args = new HashMap();
        args.put(SurveyType.BUNDLE_ID, SurveyType.SurveyMySurvey); // From my survey only.
        args.put("designsurveyfolderselect_caller_folder_id", folderId);
        args.put("designsurveyfolderselect_cancel_back_statck_count", 1L);

        FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
        Fragment fragment = FolderSelectFragment.newInstance(args);
        transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        ((TabLayout) getActivity().findViewById(R.id.tab_layout)).setVisibility(View.GONE);
    }

    private void openCollaboratorPage(Number rights, ArrayList<Map> phones) {
        // Opens the contact picker only when bit 0x10000 is set in the rights. Current member
        // phones are passed as a filter, and the class name is passed so that the pick broadcast
        // returns here.
        if (0 != (rights.longValue() & 0x10000L)) {
            ArrayList<String> mphones = new ArrayList<String>();
            for (Map map : phones) {
                String value = (String) map.get("mphone");
                if (null != value) {
                    mphones.add(value);
                }
            }

            Map params = new HashMap();
            params.put(ContactBrowserFragment.filterPhonesExtra, mphones);
            params.put(ContactBrowserFragment.pickerUseExtra, 1L);
            params.put(ContactBrowserFragment.sourceCheckExtra, getClass().getSimpleName());

            FragmentTransaction t = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
            Fragment fragment = ContactBrowserFragment.newInstance(params);
            t.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment);
            t.addToBackStack(null);
            t.commit();
        } else {
            AppUtils.showAlert(getString(R.string.no_owner_rights_on_share_folder), getActivity());
        }
    }

    private void popBackStack() {
        ((MyTabsActivity) getActivity()).currentFragmentManager().popBackStack();
    }

    /**
     * Continues after a sync according to syncEvent. Copy or duplicate asks for a new survey to
     * copy into. Other events open, download or status-check syncSurveyId, depending on whether
     * main_json is cached and on the status bits.
     */
    private void syncSurveyStatus(boolean showProgress) {
        if (syncEvent == SyncEvent.SyncSurveyEventNone) {
            if (showProgress) {
                dismissProgress();
            }
            return;
        }

        if (syncEvent == SyncEvent.SyncSurveyEventCopy || syncEvent == SyncEvent.SyncSurveyEventDuplicate) {
            if (showProgress) {
                dismissProgress();
            }

            if (syncEvent == SyncEvent.SyncSurveyEventDuplicate) {
                duplicating = true;
            }

            checkSurveySlots();
        } else {
            // Without a synced id this returns before the reset at the end, so syncEvent keeps its
            // value.
            if (null == syncSurveyId) {
                return;
            }
            SurveyDatabase2 database = SurveyDatabase2.getInstance(listType);
            String json = database.getSurveyValue(syncSurveyId, "main_json", true);
            Long savedStatus = database.getSurveyLong(syncSurveyId, "status", true);
            long status = null != savedStatus ? savedStatus.longValue() : 0;

            // With no cached content, only a survey whose status passes isSyncComplete is
            // downloaded.
            if (null == json || 0 == json.length()) {
                if (showProgress) {
                    dismissProgress();
                }

                if (isSyncComplete(status)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadSurvey(syncSurveyId);
                        }
                    }, 0);
                }
            } else {
                // A public or friend survey first fetches its status from the server; an already
                // open progress dialog is retitled rather than a second one shown.
                if (isPublicStatus(status)) {
                    if (showProgress) {
                        if (null != progressDialog) {
                            progressDialog.setTitle(getResources().getString(R.string.checking_status));
                        }
                    } else {
                        showProgress(getResources().getString(R.string.checking_status));
                    }

                    Map<String, Object> params = new HashMap<>();
                    params.put("surveyid", syncSurveyId);
                    App.taskQueue.submit(TaskType.SFSSTaskType_getpublicsurveystatus, params, this, false, getActivity(), this);
                } else if (hasFriendStatus(status)) {
                    if (showProgress) {
                        if (null != progressDialog) {
                            progressDialog.setTitle(getResources().getString(R.string.checking_status));
                        }
                    } else {
                        showProgress(getResources().getString(R.string.checking_status));
                    }

                    Map<String, Object> params = new HashMap<>();
                    params.put("surveyid", syncSurveyId);
                    App.taskQueue.submit(TaskType.SFSSTaskType_getfriendsurveystatus, params, this, false, getActivity(), this);
                }

                if (isSyncComplete(status)) {
                    if (showProgress) {
                        dismissProgress();
                    }
                    reloadIfReady();
                }
            }
        }

        syncEvent = SyncEvent.SyncSurveyEventNone;
    }

    /**
     * notifyDataSetChanged redraws the current sections at once, while the reload replaces them
     * when its background read finishes.
     */
    private void reloadAdapter() {
        reloadSurveyItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onProgressChanged(SurveyDownloader downloader, Number totalTasks, Number completeTasks) {

    }

    @Override
    public void onFileSkipped(SurveyDownloader downloader) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onActivityCreated; with the instance retained this runs
        // only when the fragment is really destroyed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(changeReceiver);
    }

    @Override
    public void onName(FileListUpdater downloader) {
    }

    /**
     * Closing the template picker pops it when the back stack has an entry.
     */
    @Override
    public void onCancel(SurveyFolderFragment fragment) {
        FragmentManager fm = ((MyTabsActivity) getActivity()).currentFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }

    @Override
    public void onFileDownloaded(FileBatchDownloader downloader) {
    }


    @Override
    public void onTaskDone(SurveySync sync) {
    }

    @Override
    public void onListSynced(FileBatchDownloader downloader, TaskResult result) {
    }


    /**
     * Template-picking callbacks: onOpened fires when the fragment is built, and onSurveyChosen
     * receives the id once its sync completes.
     */
    public interface SurveyListener {
        void onOpened();

        void onSurveyChosen(SurveyListFragment fragment, String surveyId, SurveyType type);
    }

    /**
     * In template mode, Cancel is consumed and other items go to the superclass. Otherwise items
     * are handled only when this list is the fragment in the current container or the container is
     * empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (null != listener) {
            int itemId = item.getItemId();
            if (itemId != R.id.menu_item_cancel) {
                return super.onOptionsItemSelected(item);
            }
            return true;
        }

        FragmentManager fm = ((MyTabsActivity) getActivity()).currentFragmentManager();
        Fragment f = fm.findFragmentById(((MyTabsActivity) getActivity()).currentContainerId());
        if (null != f && this != f) {
            return super.onOptionsItemSelected(item);
        }

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
        } else if (itemId == R.id.add_share_folder) {
            // Share folders need a paid membership: a "member" value above 0 opens the name dialog
            // in share mode.
            pendingTask = new ServerTask(TaskType.SFSSTaskType_getmymember, null, false, getActivity(), this) {
                @Override
                public void onError(TaskResult result, Context context, Fragment target) {
                }

                @Override
                public void onSuccess(Map<String, Object> result, Context context, Fragment target) {
                    if (null == result) {
                        return;
                    }

                    Number value = (Number) result.get("member");
                    if (null == value) {
                        return;
                    }

                    if (0 < value.longValue()) {
                        createType = CreateType.CreateTypeShareFolder;
                        showNewFolderDialog();
                    } else {
                        AppUtils.showAlert(getResources().getString(R.string.free_member_cannot_use_the_feature), getActivity());
                    }
                }
            };
            pendingTask.execute();
        } else if (itemId == R.id.add_folder) {
            createType = CreateType.CreateTypeFolder;
            showNewFolderDialog();
        } else if (itemId == R.id.add_survey) {
            selectedSurveyId = null;
            checkSurveySlots();
        } else if (itemId == R.id.add_survey_from_template) {
            FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
            HashMap<String, Object> args = new HashMap<>();
            // Opens the template folder picker at folder id -1 with this fragment as listener. The
            // choice comes back in onSurveySelected.
            args.put("folder_id", -1L);
            transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), SurveyFolderFragment.newInstance(args, this), null);
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (itemId == R.id.scan_qrcode) {
            // Starts a QR scan in this fragment; the scanned text arrives in onActivityResult.
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
            integrator.setDesiredBarcodeFormats("QR_CODE");
            integrator.setPrompt(getResources().getString(R.string.scan_qr_code));
            integrator.setBeepEnabled(false);
            integrator.setOrientationLocked(false);
            integrator.initiateScan();
        } else if (itemId == R.id.add_survey_in_folder) {
            selectedSurveyId = null;
            checkSurveySlots();
        } else if (itemId == R.id.add_survey_from_template_in_folder) {
            FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
            HashMap<String, Object> args = new HashMap<>();
            args.put("folder_id", -1L);
            transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), SurveyFolderFragment.newInstance(args, this), null);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onListSynced(FileBatchDownloader downloader) {
    }

    @Override
    public void onFileDone(SurveyDownloader downloadTask) {

    }

    @Override
    public void onFoldersError(FolderSyncHandler handler) {
        dismissProgress();
    }

    /**
     * Decides what happens after a folder is created: CreateTypeShareFolder also shares it.
     */
    public enum CreateType {
        CreateTypeFolder,
        CreateTypeShareFolder
    }

    /**
     * Reason a survey sync was started; syncSurveyStatus reads it once the sync ends. Copy and
     * Duplicate lead to a new survey.
     */
    public enum SyncEvent {
        SyncSurveyEventNone,
        SyncSurveyEventSelectDraft,
        SyncSurveyEventSelectPaid,
        SyncSurveyEventSelectFree,
        SyncSurveyEventCopy,
        SyncSurveyEventDuplicate
    }

    /**
     * Ignores syncs other than the current one. Without a listener the status logic runs; in
     * template mode the id is handed to the listener unless syncBusy is set.
     */
    @Override
    public void onSurveySynced(SurveySync sync) {
        if (syncTask != sync) {
            return;
        }

        if (null == listener) {
            syncSurveyStatus(true);
        } else {
            dismissProgress();

            if (null != syncSurveyId && false == syncBusy) {
                listener.onSurveyChosen(this, syncSurveyId, listType);
            }
        }
    }

    /**
     * An import download failed. Import flags are reset and the empty survey created for it is
     * deleted on the server.
     */
    @Override
    public void onFailure(SurveyDownloadTask downloader) {
        if (downloadTask != downloader) {
            return;
        }
        dismissProgress();
        linkImporting = false;
        templateImporting = false;

        if (null != pendingSurveyId) {
            deleteSurveyRequest(pendingSurveyId, listType);
            pendingSurveyId = null;
        }
    }

    /**
     * Moves the downloaded folder from the share cache under the new survey's id into its survey
     * folder, caches main.json and uploads the listed files. For example, template T and new id N
     * go cache/T to cache/N to survey folder N.
     */
    @Override
    public void onSuccess(SurveyDownloadTask downloader) {
        if (downloadTask != downloader) {
            return;
        }

        dismissProgress();

        String path = StoragePaths.getShareCacheDir(getActivity()) + File.separator + downloader.surveyId;
        String topath = StoragePaths.getShareCacheDir(getActivity()) + File.separator + pendingSurveyId;
        File fromfile = new File(path);
        File tofile = new File(topath);
        // Any earlier folder with the target name is removed so the rename can take its place.
        if (tofile.exists()) {
            try {
                tofile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean okay = false;
        try {
            fromfile.renameTo(tofile);
            okay = true;
        } catch (Exception e) {

        }
        if (okay) {
            path = StoragePaths.getShareCacheDir(getActivity()) + File.separator + pendingSurveyId;
            topath = AppUtils.getSurveyFolder(getContext(), pendingSurveyId, listType);
            String frompath = AppUtils.joinPath(path, "main.json");
            AppUtils.joinPath(topath, "main.json");

            Gson gson = new Gson();
            Map map = null;
            try {
                map = gson.fromJson(new FileReader(frompath), new TypeToken<Map<String, Object>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Upload happens only when main.json parsed and the second rename succeeded. Its
            // "load_file_array" list, when present, names the files to send.
            if (null != map) {
                fromfile = new File(topath);
                if (fromfile.exists()) {
                    try {
                        fromfile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                fromfile = new File(path);
                okay = false;
                try {
                    okay = fromfile.renameTo(new File(topath));
                } catch (Exception e) {
                }
                if (okay) {
                    SurveyDatabase2 database = SurveyDatabase2.getInstance(listType);
                    OneSurveyFragment.saveSurveyToCache(pendingSurveyId, map, database, true);

                    showProgress(getResources().getString(R.string.uploading));

                    ArrayList<String> files = null;
                    Object loadFiles = map.get("load_file_array");
                    if (null != loadFiles && loadFiles instanceof ArrayList) {
                        files = (ArrayList<String>) loadFiles;
                    }

                    uploadTask = new FileListUpdater(this, getActivity(), this, pendingSurveyId, files, progressDialog, listType);
                    // Posted so that the upload, which may need the lock first, starts after this
                    // callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            uploadNow();
                        }
                    }, 0);

                    selectedSurveyId = null;
                }
            }
        }

        linkImporting = false;
        templateImporting = false;
    }

    /**
     * Signals that the upload finished with nothing left to send. For the current upload it
     * releases the lock (shared lists), clears the load_fail marker, reloads the list and reports
     * a finished duplication.
     */
    @Override
    public void onNoFilesToDownload(FileListUpdater downloader) {
        AppUtils.logDebug("SurveyUpdate_NotifySurveyUploadError: " + downloader.toString());
        if (downloader == uploadTask) {
            dismissProgress();

            if (SurveyType.SurveyMySurvey != listType) {
                if (uploadTask.surveyId.equals(uploader.surveyId)) {
                    uploader.releaseLock();
                }
            }

            String sid = uploadTask.surveyId;
            uploadTask = null;
            SurveyDatabase2.getInstance(listType).deleteSurveyData(sid, "load_fail", true);

            reloadAdapter();

            if (duplicating) {
                duplicating = false;

                AppUtils.showAlert(getString(R.string.duplication_done), getActivity());
            }
        }
    }

    @Override
    public void onListFailed(FileBatchDownloader downloader, TaskResult result) {

    }

    @Override
    public void onFileFinished(FileListUpdater downloader, TaskResult result) {

    }

    @Override
    public void onFileProgressed(SurveyDownloader downloader, Number fileProgress, Number fileTotal) {

    }

    @Override
    public void onFileStarted(FileBatchDownloader downloader) {
        AppUtils.logDebug("SurveyUpdate_NotifySurveyUploadError: " + downloader.toString());
    }

    /**
     * Folder data for MySurvey arrived. Progress is set to 50, and the posted showRefreshing hands
     * the dialog to the survey loader for the rest.
     */
    @Override
    public void onFoldersLoaded(FolderSyncHandler handler) {
        if (null != progressDialog) {
            progressDialog.setProgress(50);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showRefreshing();
            }
        }, 0);
    }

    @Override
    public void onGroupRemoved(SurveyDownloader downloader) {

    }

    @Override
    public void onTaskStarted(SurveyDownloader downloader) {
        AppUtils.logDebug("SurveyUpdate_NotifySurveyUploadError: " + downloader.toString());
    }

    @Override
    public void onSurveyLoading(SurveySync sync) {

    }

    @Override
    public void onGroupUpdated(SurveyDownloader downloader) {

    }

    @Override
    public void onItemStatus(FileListUpdater downloader, TaskResult result) {

    }

    /**
     * A failed upload of the current task releases the lock in shared lists and ends any
     * duplication, without clearing the load_fail marker.
     */
    @Override
    public void onUpdateFailed(FileListUpdater downloader, TaskResult result) {
        if (downloader == uploadTask) {
            dismissProgress();

            if (SurveyType.SurveyMySurvey != listType) {
                if (uploadTask.surveyId.equals(uploader.surveyId)) {
                    uploader.releaseLock();
                }
            }

            uploadTask = null;
            duplicating = false;
        }
    }

    /**
     * On a failed file transfer, releases the lock for the upload's survey in shared lists and
     * drops the upload.
     */
    @Override
    public void onFileFailed(FileBatchDownloader downloader, TaskResult result) {
        AppUtils.logDebug(null != result ? "SurveyUpdate_NotifySurveyUploadError: " + result.toString()
                : "SurveyUpdate_NotifySurveyUploadError: " + downloader.toString());
        dismissProgress();

        if (SurveyType.SurveyMySurvey != listType) {
            if (uploadTask.surveyId.equals(uploader.surveyId)) {
                uploader.releaseLock();
            }
        }

        uploadTask = null;
        duplicating = false;
    }

    /**
     * On a failed download task, dismisses progress, releases the lock in shared lists and drops
     * the upload.
     */
    @Override
    public void onTaskFailed(SurveyDownloader downloader, TaskResult result) {
        AppUtils.logDebug(null != result ? "SurveyUpdate_NotifySurveyUploadError: " + result.toString()
                : "SurveyUpdate_NotifySurveyUploadError: " + downloader.toString());
        dismissProgress();

        if (SurveyType.SurveyMySurvey != listType) {
            if (uploadTask.surveyId.equals(uploader.surveyId)) {
                uploader.releaseLock();
            }
        }

        uploadTask = null;
        duplicating = false;
    }

    @Override
    public void onListStarted(FileBatchDownloader downloader) {

    }

    /**
     * Survey loading ended: the list is reloaded, and a subfolder broadcasts a database change so
     * the top-level list updates too.
     */
    @Override
    public void onLoadFinished(MySurveyLoader downloader) {
        dismissProgress();
        reloadAdapter();

        if (0 != folderId) {
            AppUtils.sendLocalBroadcast(getContext(), "SURVEY_DB_MODIFIED");
        }
    }

    /**
     * Pops the template picker, then posts the start of a template import: the template id is
     * recorded and a new empty survey is requested to receive it.
     */
    @Override
    public void onSurveySelected(SurveyFolderFragment fragment, final String id, SurveyType type) {
        FragmentManager fm = ((MyTabsActivity) getActivity()).currentFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                templateId = id;
                templateImporting = true;
                linkImporting = false;

                showProgress(getResources().getString(R.string.checking_status));
                sendNewSurveyRequest();
            }
        }, 0);
    }

    @Override
    public void onReleased(ShareFolderLock downloader, TaskResult result) {

    }

    @Override
    public void onFileDone(FileBatchDownloader downloader) {
        AppUtils.logDebug("SurveyUpdate_NotifySurveyUploadError: " + downloader.toString());
    }

    @Override
    public void onSurveyNeedsUpdate(SurveySync sync) {

    }

    @Override
    public void onListItemStart(FileBatchDownloader downloader) {

    }

    @Override
    public void onListItemEnd(FileBatchDownloader downloader) {

    }

    @Override
    public void onTaskAdded(SurveySync sync) {

    }

    @Override
    public void onTaskFailed(SurveySync sync) {

    }

    @Override
    public void onGroupResult(SurveyDownloader downloader, TaskResult result) {

    }

    /**
     * Only for the current sync. With forceReload set the list is refreshed; otherwise, outside
     * template mode, a waiting survey can still be opened after the connection-error prompt.
     */
    @Override
    public void onSurveyReady(SurveySync sync) {
        if (syncTask != sync) {
            return;
        }

        dismissProgress();

        if (sync.forceReload) {
            refreshSurveys(true);
        } else {
            if (null == listener) {
                if (null != pendingSurvey) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.notice));
                    builder.setMessage(getString(R.string.error_connection_still_want_to_browse));
                    builder.setNegativeButton(getString(R.string.cancel), null);

                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int sumthin) {
                            openSurveyDetail(pendingSurvey);
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    /**
     * Copies the cached survey selectedSurveyId from surveyType's store into the new survey sid,
     * writes its files and uploads them. load_fail is set to 1 first and cleared only by
     * onNoFilesToDownload, so an upload that does not complete leaves the marker.
     */
    private void uploadLocalSurvey(String sid) {
        if (null == selectedSurveyId) {
            return;
        }

        SurveyDatabase2 database2 = SurveyDatabase2.getInstance(surveyType);
        String json = database2.getSurveyValue(selectedSurveyId, "main_json", true);
        if (null == json) {
            selectedSurveyId = null;
            return;
        }

        showProgress(getResources().getString(R.string.uploading));

        SurveyDatabase2 database = SurveyDatabase2.getInstance(listType);
        OneSurveyFragment.copySurveyCache(database, selectedSurveyId, surveyType, sid, true);

        ArrayList<String> files = extractLoadFiles(sid, json);

        database.putSurveyValue(sid, "load_fail", 1L, true);
        uploadTask = new FileListUpdater(this, getActivity(), this, sid, files, progressDialog, listType);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadNow();
            }
        }, 0);

        selectedSurveyId = null;
    }

    /**
     * Writes json as main.json into the new survey's folder, then copies each file named in
     * "load_file_array" from the source folder. It returns the names copied, an empty list when
     * json does not parse, and null for null json.
     */
    private ArrayList<String> extractLoadFiles(String sid, String json) {
        if (null == json) {
            return null;
        }

        String fromdir = AppUtils.getSurveyFolder(getContext(), selectedSurveyId, surveyType);

        String dir = AppUtils.getSurveyFolder(getContext(), sid, listType);
        File file = new File(dir);
        if (!(file.exists() && file.isDirectory())) {
            try {
                file.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String toPath;
        toPath = dir + File.separator + "main.json";
        file = new File(toPath);
        if (file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File dest_path = new File(toPath);
        try {
            dest_path.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(dest_path);

            OutputStreamWriter mWriter = new OutputStreamWriter(outputStream);
            mWriter.append(json);
            mWriter.close();

            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ArrayList<String> files = new ArrayList<>();

        Gson gson = new Gson();
        List<String> loadFiles = null;
        Map map = (Map) gson.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
        if (null != map) {
            Object files0 = map.get("load_file_array");
            if (null != files0 && files0 instanceof ArrayList) {
                loadFiles = (ArrayList<String>) files0;
            }
        } else {
            return files;
        }

        if (null != loadFiles) {
            for (int i = 0; i < loadFiles.size(); ++i) {
                String filename = loadFiles.get(i);
                String frompath = fromdir + File.separator + filename;

                toPath = dir + File.separator + filename;

                File f = new File(toPath);
                File source = new File(frompath);
                // Names that resolve outside either folder are skipped; for example, "../x" leaves
                // the survey folder and is neither copied nor uploaded.
                if (!isInsideFolder(dir, f) || !isInsideFolder(fromdir, source)) {
                    continue;
                }

                files.add(filename);
                if (f.exists()) {
                    try {
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    AppUtils.copyStream(new FileInputStream(source), new FileOutputStream(f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return files;
    }

    /**
     * Compares canonical paths with a separator appended to the base, so "/a/b/f" is inside "/a/b"
     * but "/a/bc/f" is not. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(String base, File file) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * MySurvey uploads start at once. Shared lists keep the upload as pendingUpload and post
     * acquireLock on the main looper; onAcquired then starts it.
     */
    private void uploadNow() {
        if (SurveyType.SurveyMySurvey != listType) {
            pendingUpload = uploadTask;

            final SurveyListFragment self = this;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    uploader.surveyId = uploadTask.surveyId;
                    uploader.callback = self;
                    uploader.acquireLock();
                }
            });
        } else {
            uploadTask.requestUpdate();
        }
    }

    /**
     * When the download task for the current upload's survey ends, it is treated like the
     * no-files-left completion.
     */
    @Override
    public void onTaskDone(SurveyDownloader downloader) {
        AppUtils.logDebug("SurveyUpdate_NotifySurveyUploadError: " + downloader.toString());
        if (null != uploadTask && uploadTask.surveyId == downloader.surveyId) {
            onNoFilesToDownload(uploadTask);
        }
    }

    /**
     * Adopts the folder id the loader used, then posts a reload of the list from the database.
     */
    @Override
    public void onFolderSynced(FolderSync loader) {
        dismissProgress();

        folderId = loader.folderId;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadAdapter();
            }
        }, 0);
    }

    /**
     * MySurvey refreshes through a FolderSyncHandler retained by App.taskHolder, which reports to
     * onFoldersLoaded or onFoldersError. Other lists reuse folderLoader, which reports to
     * onFolderSynced.
     */
    private void refreshSurveys(boolean showProgress) {
        if (SurveyType.SurveyMySurvey == listType) {
            if (showProgress) {
                showProgress(getResources().getString(R.string.refreshing_surveys));
            }

            FolderSyncHandler handler = new FolderSyncHandler(this, getActivity(), this);
            App.taskHolder.retain(handler);
            handler.requestFolders();
        } else {
            if (null == folderLoader) {
                folderLoader = new FolderSync(this, getActivity(), this, folderId, listType);
            }

            if (null != folderLoader) {
                if (showProgress) {
                    showProgress(getResources().getString(R.string.refreshing_surveys));
                }

                folderLoader.load();
            }
        }
    }

    /**
     * Ensures a progress dialog titled for refreshing and gives it to refreshTask so that the
     * loader can report into it.
     */
    private void showRefreshing() {
        if (null == progressDialog) {
            showProgress(getActivity().getResources().getString(R.string.refreshing_surveys));
        } else {
            progressDialog.setTitle(getResources().getString(R.string.refreshing_surveys));
        }

        refreshTask.setProgressDialog(progressDialog);
    }

    public void onItemHidden(FileBatchDownloader downloader) {
    }

    @Override
    public void onItemSaved(FileBatchDownloader downloader) {
    }

    @Override
    public void onListItemEnd(FileBatchDownloader downloader, TaskResult result) {
    }

    public void onItemSynced(FileBatchDownloader downloader, TaskResult result) {
    }

    public void onAllDone(FileBatchDownloader downloader) {
    }

    @Override
    public void onTaskSkipped(SurveySync sync) {
    }

    @Override
    public void onFileTaskRemoved(FileListUpdater downloader) {
    }

    @Override
    public void onTaskProgress(SurveyDownloader downloader, Number fileProgress, Number fileTotal) {
        AppUtils.logDebug("SurveyUpdate_NotifySurveyUploadError: " + downloader.toString() + ", Progress: " + fileProgress + "/" + fileTotal);
    }

    @Override
    public void onFileFailed(SurveyDownloader downloader, TaskResult result) {
    }

    /**
     * Stores a created folder's name and parent from the request params, keyed by the returned
     * folder_id. A missing name becomes "" and a missing parent 0; it returns false without a
     * result or folder_id.
     */
    public static boolean cacheFolderFields(ServerRequestTask task, SurveyDatabase2 database) {
        if (null != task.result) {
            Number folderId = (Number) task.result.get("folder_id");
            String name = (String) task.params.get("name");
            Number parentId = (Number) task.params.get("parent_id");

            if (null == name || !(name instanceof String)) {
                name = "";
            }
            if (null == parentId) {
                parentId = 0L;
            }

            if (null == folderId || null == name) {
                return false;
            }
            database.putFolderValue(folderId.longValue(), "name", name);

            if (null != parentId) {
                database.putFolderValue(folderId.longValue(), "parent_id", parentId.longValue());
            }
            return true;
        }

        return false;
    }

    /**
     * Checks the membership before opening the contact picker. Free shows a message; Pro allows it
     * only with fewer than 3 existing members, so 2 passes and 3 gets the limit message; Prime
     * always passes; a missing or other value does nothing.
     */
    private void checkCollaboratorLimit(final Number rights, final ArrayList<Map> phones) {
        showProgress(getString(R.string.please_wait));

        pendingTask = new ServerTask(TaskType.SFSSTaskType_getmymember, null, false, getActivity(), this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment target) {
                dismissProgress();
            }

            @Override
            public void onSuccess(Map<String, Object> result, Context context, Fragment target) {
                dismissProgress();

                if (null == result) {
                    return;
                }

                Number type = (Number) result.get("member");

                boolean __permission = false;
                String msg = null;
                if (null != type) {
                    if (MemberType.MemberTypeFree.intValue() == type.intValue()) {
                        msg = getString(R.string.free_member_cannot_use_the_feature);
                    } else if (MemberType.MemberTypePro.intValue() == type.intValue()) {
                        if (phones.size() >= 3) {
                            msg = String.format(getString(R.string.message_collaborators_limit_in_pro_member), Integer.valueOf(3));
                        } else {
                            __permission = true;
                        }
                    } else if (MemberType.MemberTypePrime.intValue() == type.intValue()) {
                        __permission = true;
                    }
                }

                if (__permission) {
                    openCollaboratorPage(rights, phones);
                } else if (null != msg) {
                    AppUtils.showAlert(msg, getActivity());
                }
            }
        };

        pendingTask.execute();
    }

    /**
     * Starts a share-link import unless one is already running. A new empty survey is requested
     * first, and its result downloads the link's survey into it.
     */
    public void handleShareUrl(String link) {
        if (linkImporting) {
            return;
        }

        if (null != link) {
            shareLink = link;

            linkImporting = true;
            templateImporting = false;
            showProgress(getResources().getString(R.string.check_remaining_slots));
            sendNewSurveyRequest();
        }
    }

    /**
     * Resuming, also triggered by the top-level back-stack listener, resets the toolbar title, up
     * arrow and tab bar for this list.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateToolbar();
    }
}
