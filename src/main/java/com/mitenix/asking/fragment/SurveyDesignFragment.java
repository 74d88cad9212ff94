/*
 * Drives the design screen for one survey: a three-section list of status, configuration rows and
 * option rows, built off the main thread from the survey map in the arguments and from the local
 * SurveyDatabase2 store. Switch toggles and row clicks send server requests through App.taskQueue.
 * Their replies come back to onTaskResult, which writes the returned fields into both the store
 * and surveyData and then rebuilds the list. The requestBusy flag, together with showProgress and
 * dismissProgress, allows only one request at a time. When the local copy failed to load, some
 * actions first run a full SurveySync and note themselves in pendingAction so that onSurveySynced
 * can resume them. Editing a survey that is not the user's own first takes a ShareFolderLock, and
 * onAcquired then continues.
 */
package com.mitenix.asking.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.ResultBundleKey;
import com.mitenix.asking.IntegerPair;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.SurveyLauncher;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;
import com.mitenix.asking.sync.FileBatchDownloader;
import com.mitenix.asking.sync.FileListUpdater;
import com.mitenix.asking.sync.ShareFolderLock;
import com.mitenix.asking.sync.SurveyDownloader;
import com.mitenix.asking.sync.SurveySync;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for task queue results, share-lock callbacks and sync callbacks; most download and list
 * callbacks need no handling here and are left empty.
 */
public class SurveyDesignFragment extends Fragment
        implements TaskResultListener, ShareFolderLock.LockListener, SurveySync.SyncListener {

    /**
     * Bundle key under which newInstance stores the survey map and onActivityCreated reads it
     * back; both sides use this same static field, so they always agree.
     */
    private static String surveyMapKey;

    /**
     * Key of each row map's display text, filled by SectionedAdapter.putColumn in reloadSections
     * and read by getItemView and onItemClicked.
     */
    private static String titleKey = "title";
    /**
     * Key of each option row's Drawable, read by getItemView for section 2.
     */
    private static String drawableKey = "drawable";

    /**
     * Survey map from the arguments; server replies update it in place so later edit, preview,
     * send and report screens see current values.
     */
    private Map surveyData;
    private String surveyId;
    /**
     * Stats map read from the store in loadSurveyState; it supplies answerCount and is passed
     * unchanged to the report screen.
     */
    private HashMap surveyDetails;
    /**
     * Number of answers received; it picks the cost message, controls edit warnings and is shown
     * in the status row.
     */
    private int answerCount;
    /**
     * Coins the server reported as missing after a rejected public issue; the purchase button
     * reads it when the dialog is clicked.
     */
    private int coinsNeeded;
    /**
     * Most recent sync started by syncWithServer; sync callbacks from any other SurveySync are
     * ignored by comparing against it.
     */
    private SurveySync syncTask;
    private ListView listView;
    private SwitchCompat statusSwitch;
    private SwitchCompat notifySwitch;
    private SurveyType surveySource;
    private SectionedAdapter sectionAdapter;
    private SurveyDatabase2 surveyStore;
    /**
     * Lifecycle state derived from the status bits in loadSurveyState; it drives the status row
     * text, the switch and the edit and send rules.
     */
    private SurveyState surveyState;
    /**
     * Lock helper for shared surveys; it can be handed in through newInstance and is passed on to
     * the editor, otherwise onActivityCreated creates one.
     */
    public ShareFolderLock surveyRequester;
    protected androidx.fragment.app.FragmentActivity hostActivity;
    /**
     * Set just before a server request is queued and cleared at the start of onTaskResult; while
     * set, new issue, stop, notify and status requests return without doing anything.
     */
    public boolean requestBusy;
    /**
     * Non-null exactly while a progress dialog from showProgress is shown; dismissProgress uses it
     * as the test.
     */
    private ProgressDialog progressDialog;
    /**
     * Fragment wrapper that actually shows and dismisses progressDialog.
     */
    private ProgressDialogFragment progressFragment;
    private boolean notifyEnabled;
    private boolean hasAlert;
    /**
     * FRIEND or PUBLIC taken from the status bits; it stays null when neither bit has been seen,
     * which leaves the config and option sections empty.
     */
    private ResultBundleKey surveyType;
    private String surveyUrl;
    /**
     * True when the store's load_fail value is nonzero; several actions then sync with the server
     * before they proceed.
     */
    private boolean loadFailed;
    /**
     * Action to resume once syncWithServer finishes; onSurveySynced reads it and does not clear
     * it.
     */
    private PendingAction pendingAction;
    /**
     * Survey map waiting for the share lock; onAcquired consumes it and sets it back to null.
     */
    private Map pendingData;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set to true by loadSurveyState and passed as the local flag to most store reads and writes.
     */
    private boolean localOnly;
    /**
     * Question count read from the store when the fragment is set up; getPageCount uses it to
     * price public issues.
     */
    private int questionCount;
    private SurveyLauncher surveyLoader;
    /**
     * Section and row of the last clicked list item.
     */
    private IntegerPair clickedPosition;
    /**
     * Requested reply count loaded from saved_request_count in issueSurvey; it is sent with a
     * public issue and used in the coin cost message.
     */
    private int requestCount;

    /**
     * Posts issueFriendSurvey to a Handler on the calling thread's Looper with zero delay, so the
     * request starts on a later pass of the message loop instead of inside the current click or
     * dialog callback.
     */
    private void scheduleFriendIssue(){
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                issueFriendSurvey();
            }
        };

        handler.postDelayed(runnable, 0);
    }

    private void issueFriendSurvey(){
        // A request already in flight makes this call a silent no-op, and no progress dialog is
        // shown.
        if(requestBusy) return;

        requestBusy = true;
        showProgress(getString(R.string.sending_data));

        Map params = new HashMap();
        params.put("surveyid", surveyId);

        // The question count is always read with the local flag true, whatever localOnly holds;
        // when it is absent the request carries only surveyid and no dictionary.
        Number questionCount = surveyStore.getSurveyLong(surveyId, "questioncount", true);
        if(questionCount != null){
            Map dictionary = new HashMap();
            dictionary.put("questioncount", questionCount);
            params.put("issue_survey_dictionary", dictionary);
        }

        // The fragment is the result listener, so the reply arrives in onTaskResult under the
        // friend-issue task type.
        App.taskQueue.submit(TaskType.SFSSTaskType_issuesurveyforfriend,
                params, this, false, getContext(), this);
    }

    private void schedulePublicIssue(){
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                issuePublicSurvey();
            }
        };

        handler.postDelayed(runnable, 0);
    }

    /**
     * Unlike the friend path, this always sends the full dictionary from buildPublishParams; it is
     * not null here because issuePublicIfReady has already checked surveyId.
     */
    private void issuePublicSurvey(){
        if(requestBusy) return;

        requestBusy = true;
        showProgress(getString(R.string.sending_data));
        Map data = buildPublishParams();
        Map params = new HashMap();
        params.put("surveyid", surveyId);

        params.put("issue_survey_dictionary", data);

        App.taskQueue.submit(
                TaskType.SFSSTaskType_issuesurveypublic,
                params,this,false, getContext(), this);
    }

    // number of 15-question pages, at least one
    private int getPageCount(){
        // Rounds up by adding 14 before the integer division, with zero or negative counts first
        // raised to 1. For example, 0 or 15 questions give 1 page, 16 give 30/15 = 2, and 31 give
        // 45/15 = 3.
        int count = questionCount;
        if(count < 1) count = 1;

        count += 14;
        return count / 15;
    }

    /**
     * Gathers title, logo name, question count and requested reply count for a public issue; each
     * optional field is added only when the store has it, and the result is null only when there
     * is no survey id.
     */
    private Map buildPublishParams() {
        String title;
        if (surveyId == null) return null;

        Map data = new HashMap();

        title = surveyStore.getSurveyValue(surveyId, "questionnairetitle", true);
        String icon = surveyStore.getSurveyValue(surveyId, "questionnairelogo", true);
        Number questionCount = surveyStore.getSurveyLong(surveyId, "questioncount", true);

        if (questionCount != null)
            data.put("questioncount", questionCount.longValue());
        if (title != null)
            data.put("title", title);
        // A logo name is sent only when its file exists under this survey's folder for the current
        // source; a name whose file is missing is left out.
        if(icon != null) {
            File imgFile = new File(AppUtils.joinPath(AppUtils.getSurveyFolder(getActivity(),
                    surveyId, surveySource), icon));

            if (imgFile.exists())
                data.put("icon", icon);
        }

        // Always present, as a long; it is 0 when issueSurvey found no saved_request_count and the
        // field was never set.
        data.put("request_count", (long)requestCount);

        return data;
    }

    /**
     * Chooses among three paths. Online, the edit request goes ahead at once. Offline with the
     * user's own survey, a confirmation dialog lets the edit go ahead anyway. Offline with a
     * shared survey, only an alert is shown.
     */
    private void showEditConfirmation() {
        String message;
        if(AppUtils.isNetworkAvailable(getActivity()))
            requestSurveyEdit(surveyData);
        else if(SurveyType.SurveyMySurvey == surveySource) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            message =
                    getString(R.string.error_connection_still_want_to_edit);

            dialog.setTitle(getString(R.string.notice));
            dialog.setMessage(message);

            dialog.setNegativeButton(getString(R.string.cancel), null);
            dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestSurveyEdit(surveyData);
                }
            });

            dialog.show();
        }
        else{
            message =
                    getString(R.string.please_turn_on_network_before_editing_share_survey);

            AppUtils.showAlert(message, getActivity());
        }
    }

    /**
     * Reads the load_fail marker with the current localOnly setting; null means the key is absent.
     */
    private Number getLoadFailFlag() {
        return surveyStore.getSurveyLong(surveyId, "load_fail", localOnly);
    }

    /**
     * Falls back to the localized "not available" text, so the returned value is never null and
     * can go straight to the QR code and send screens.
     */
    private String getSurveyUrl() {
        String url = surveyStore.getSurveyValue(surveyId, "url", localOnly);
        if(url == null)
            url = getString(R.string.not_available);
        return url;
    }

    /**
     * Rebuilds the list. The background step reloads survey state and builds three row lists, and
     * onPostExecute adds them on the main thread as sections section_0 to section_2, refreshes the
     * adapter and stops the pull-to-refresh indicator.
     */
    private void reloadSections() {
        new AsyncTask<Void, Void, List<Map>[]>() {
            @Override
            protected List<Map>[] doInBackground(Void... params) {
                String[] optionNames = null;
                String[] configNames = null;
                ArrayList<Map> configData;
                ArrayList<Map> optionData;
                List<Map> statusData;
                ArrayList<Drawable> optionIcons;
                TypedArray icons;
                // Runs first so the surveyType switch below sees the status as it is now; this
                // also updates the fields that getItemView reads.
                loadSurveyState();

                // The status section has one empty row map; its content comes entirely from fields
                // in getItemView.
                statusData = new ArrayList<Map>();
                statusData.add(new HashMap());

                configData = new ArrayList<Map>();
                optionIcons = new ArrayList<Drawable>();

                // Only FRIEND and PUBLIC fill the lists; with a null surveyType, configData stays
                // empty and optionNames stays null.
                if (surveyType != null) switch (surveyType) {
                    case FRIEND:
                        configNames = getResources().getStringArray(R.array.list_design_survey_configs);
                        SectionedAdapter.putColumn(configData, titleKey, configNames);

                        optionNames = getResources().getStringArray(R.array.list_design_survey_options_friend);

                        icons = getResources().obtainTypedArray(R.array.list_design_survey_options_icon_friend);
                        // Icons are taken in index order so that icon i lines up with option name
                        // i when both go into optionData.
                        for (int i = 0; i < icons.length(); i++) {
                            optionIcons.add(icons.getDrawable(i));
                        }
                        break;

                    case PUBLIC:
                        configNames = getResources().getStringArray(R.array.list_design_survey_configs_with_settings);
                        SectionedAdapter.putColumn(configData, titleKey, configNames);

                        optionNames = getResources().getStringArray(R.array.list_design_survey_options_public);

                        icons = getResources().obtainTypedArray(R.array.list_design_survey_options_icon_public);
                        for (int i = 0; i < icons.length(); i++) {
                            optionIcons.add(icons.getDrawable(i));
                        }
                        break;
                }

                optionData = new ArrayList<Map>();
                if (optionNames != null) {
                    SectionedAdapter.putColumn(optionData, titleKey, optionNames);
                    SectionedAdapter.putColumn(optionData, drawableKey, optionIcons.toArray());
                }

                // This array order fixes the section numbers that getItemView and onItemClicked
                // switch on: 0 is status, 1 is configuration and 2 is options.
                List<Map>[] data = new List[] {statusData, configData, optionData };
                return data;
            }

            @Override
            protected void onPostExecute(List<Map>[] data) {
                super.onPostExecute(data);

                // Runs on the main thread, after doInBackground has updated the state fields that
                // the rows display.
                for (int i = 0; i < data.length; i++) {
                    sectionAdapter.addSection("section_" + i, data[i]);
                }

                sectionAdapter.notifyDataSetChanged();
                stopRefreshing();
            }
        }.execute();
    }

    /**
     * Tests bit 1, the friend flag; refreshStatus uses it to pick the friend status request.
     */
    private boolean hasFriendFlag(int status) {
        return (status & 1) != 0;
    }

    /**
     * Tests bit 0x400, the public flag; refreshStatus checks it before the friend flag.
     */
    private boolean hasPublicFlag(int status) {
        return (status & 0x400) != 0;
    }

    /**
     * Resets the state to UNKONWN and localOnly to true, reloads stats, then derives state, type,
     * notify setting, URL and load-failure flag from the status kept in surveyData, not the store.
     * A status of zero returns early, so every field after that check keeps its earlier value.
     */
    private void loadSurveyState(){
        surveyState = SurveyState.UNKONWN;
        localOnly = true;
        surveyDetails = surveyStore.getSurveyStats(surveyId, localOnly);
        if(surveyDetails.containsKey("ans_count"))
            answerCount = Integer.valueOf(String.valueOf(((Number)surveyDetails.get("ans_count"))));

        Number statusObj = Long.valueOf(String.valueOf(surveyData.get("status")));
        if(statusObj == null || 0 == statusObj.longValue()) return;

        // Notify counts as on only when the map holds a Long equal to 1; any other value, or none,
        // turns it off.
        notifyEnabled = surveyData.get("notify") != null &&
                ((Long)surveyData.get("notify")).longValue() == 1;

        // status bits: 0x100 stopped, 0x800 removed, 0x200 stopping, 1 friend, 0x400 public
        long status = statusObj.longValue();
        // The stopped bit is checked first, so it wins. For example, 0x900 gives REMOVED, 0x100
        // gives STOPPED, 0x300 gives STOPPED, 0x200 gives STOPPING, and 0x401 gives OPEN.
        if((status & 0x100) != 0)
            if((status & 0x800) != 0)
                surveyState = SurveyState.REMOVED;
            else surveyState = SurveyState.STOPPED;
        else if((status & 0x200) != 0)
            surveyState = SurveyState.STOPPING;
        else surveyState = SurveyState.OPEN;

        // If both type bits are set, friend wins; if neither is set, surveyType keeps its previous
        // value.
        if((status & 1) != 0)
            surveyType = ResultBundleKey.FRIEND;
        else if((status & 0x400) != 0)
            surveyType = ResultBundleKey.PUBLIC;

        surveyUrl = getSurveyUrl();
        Number loadFailFlag = getLoadFailFlag();
        // Recomputed on every load, so a store value cleared by a sync also clears the flag.
        loadFailed = false;
        if(loadFailFlag != null && 0 != loadFailFlag.longValue())
            loadFailed = true;
    }

    /**
     * Tests progressDialog but dismisses through the fragment, then clears both references so that
     * the next showProgress can create a new dialog.
     */
    private void dismissProgress() {
        if(progressDialog != null) {
            progressFragment.dismiss();
            progressFragment = null;
            progressDialog = null;
        }
    }

    /**
     * Builds the confirmation text for a public issue. With no answers yet, the cost is
     * requestCount times pages: 100 replies and 20 questions (2 pages) give 200. With 30 answers,
     * only the 70 remaining replies are charged: 70 × 2 = 140.
     */
    private String buildCoinCostMessage() {
        String message;
        if (answerCount <= 0) {
            int pageCount = getPageCount();
            message = String.format(
                    getString(R.string.requested_reply_quantity_confirms_coins_in_account_be_used),
                    requestCount, pageCount, requestCount * pageCount);
        } else {
            int pageCount = getPageCount();
            message = String.format(
                    getString(R.string.number_of_replies_confirms_coins_in_account_be_used),
                    answerCount, requestCount - answerCount,
                    pageCount, (requestCount - answerCount) * pageCount);
        }
        return message;
    }

    /**
     * Does nothing while a dialog is already up, so the first title stays. The host must be a
     * MyTabsActivity, whose fragment manager shows the wrapper. The dialog uses a determinate
     * horizontal style because syncWithServer hands it to SurveySync.
     */
    private void showProgress(String title) {
        if (progressDialog != null) return;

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
     * A non-null result means the lock was not granted. Code 409 shows the holder's display name,
     * looked up from the "Message" value, and offers a preview; any other failure just drops the
     * pending map. A null result opens the editor with the pending map.
     */
    @Override
    public void onAcquired(ShareFolderLock manager, Map params, TaskResult result) {
        // Copied into a final local before pendingData is cleared, so the preview button can still
        // use the map later.
        final Map map = pendingData;
        if(result != null) {
            if(409 == result.code){
                String message;
                String userName = (String) params.get("Message");
                userName = App.contactStore.getDisplayName(userName);

                String title =
                        String.format("%s %s",
                                getString(R.string.survey_being_edited_by_another_user), userName);

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                message = getString(R.string.ask_preview_survey);

                dialog.setTitle(title);
                dialog.setMessage(message);

                dialog.setNegativeButton(getString(R.string.cancel), null);
                dialog.setPositiveButton(getString(R.string.preview), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPreview(map);
                    }
                });

                dialog.show();
            }

            pendingData = null;
        }
        else{
            if(map != null) {
                openEditor(map);
                pendingData = null;
            }
        }
    }

    /**
     * Stores the lock helper directly on the new instance, not in the arguments bundle;
     * onActivityCreated creates a fresh one whenever this field is null.
     */
    public static SurveyDesignFragment newInstance(Map surveyData, ShareFolderLock surveyRequester) {
        SurveyDesignFragment self = new SurveyDesignFragment();
        self.surveyRequester = surveyRequester;

        Bundle b = new Bundle();
        // The cast requires callers to pass a HashMap, because the bundle needs a Serializable
        // value.
        b.putSerializable(surveyMapKey, (HashMap)surveyData);
        self.setArguments(b);
        return self;
    }

    /**
     * Each time the fragment becomes active, it sets the action bar title from the survey map,
     * turns off the up arrow and hides the host's tab bar. This needs an AppCompatActivity host
     * that has a support action bar and a tab_layout view.
     */
    @Override
    public void onResume() {
        super.onResume();
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();

        if(surveyData.containsKey("questionnairetitle"))
            activity.getSupportActionBar().setTitle((String) surveyData.get("questionnairetitle"));

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        TabLayout tabs = (TabLayout) getActivity().findViewById(R.id.tab_layout);
        tabs.setVisibility(View.GONE);
    }

    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Keeps this instance, and with it the running sync, the busy flag and the pending state,
        // across configuration changes of the host activity.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes any items the host or earlier fragments put in the menu while this screen is
        // shown.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.fragment_design_survey,
                container, false);

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull on the list starts a server status check.
                refreshStatus();
            }
        });

        listView = (ListView)v.findViewById(R.id.listView);

        return v;
    }

    /**
     * Opens the paid-market screen in edit mode with a new map holding the survey id, answer count
     * and source. It is reached from the settings row and from issueSurvey when no further replies
     * are requested.
     */
    private void openSettings() {
        androidx.fragment.app.FragmentTransaction transaction;
        HashMap surveyData = new HashMap();
        surveyData.put("surveyid", surveyId);
        surveyData.put("ans_count", (long)answerCount);
        surveyData.put(SurveyType.BUNDLE_ID, surveySource);

        surveyData.put(SendPaidMarketFragment.PaidMarketMode.BUNDLE_ID,
                SendPaidMarketFragment.PaidMarketMode.PAID_MARKET_MODE_EDIT);
        transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
        transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), SendPaidMarketFragment.newInstance(surveyData));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The user's own surveys open the editor directly. Other sources first take the share lock for
     * this survey id, with this fragment as callback, and onAcquired opens the editor or offers a
     * preview.
     */
    private void requestSurveyEdit(Map surveyData) {
        if(SurveyType.SurveyMySurvey != surveySource) {
            pendingData = surveyData;
            surveyRequester.surveyId = surveyId;
            surveyRequester.callback = this;
            surveyRequester.acquireLock();
        }
        else openEditor(surveyData);
    }

    /**
     * Issues only when a survey id was found in the arguments.
     */
    private void issueFriendIfReady() {
        if(surveyId != null)
            scheduleFriendIssue();
    }

    private void issuePublicIfReady() {
        if(surveyId != null)
            schedulePublicIssue();
    }

    /**
     * Opens the survey through SurveyLauncher from the activity stored in onAttach, with
     * linkMoreUse turned off.
     */
    private void openPreview(Map data) {
        surveyLoader = new SurveyLauncher(data, hostActivity, this, surveySource);
        surveyLoader.linkMoreUse = false;
        surveyLoader.openSurvey();
    }

    private void openQrCode() {
        androidx.fragment.app.FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
        androidx.fragment.app.Fragment fragment = QrCodeFragment.newInstance(surveyUrl);
        transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Adds the SENDFRIEND_* entries to the given map itself; callers pass surveyData, so those
     * keys stay in it afterwards.
     */
    private void openSendToFriends(Map surveyData) {
        surveyData.put("SENDFRIEND_SURVEY_URL", surveyUrl);
        surveyData.put("SENDFRIEND_TITLE",
                String.format("%s", getString(R.string.please_help_answer_this_survey)));
        surveyData.put("SENDFRIEND_DESCRIPTION",
                String.format("%s", surveyData.get("questionnairetitle")));
        surveyData.put("SENDFRIEND_TEXT_BEFORE_URL",
                getString(R.string.please_send_following_survey_link_to_respondents));

        androidx.fragment.app.FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
        androidx.fragment.app.Fragment fragment = SendFriendFragment.newInstance(surveyData);
        transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Pushes the editor on the back stack and hands it the same lock helper, both through
     * newInstance and by setting the field directly.
     */
    private void openEditor(Map surveyData) {
        androidx.fragment.app.FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
        OneSurveyFragment fragment = OneSurveyFragment.newInstance(surveyData, surveyRequester);
        fragment.surveyRequester = surveyRequester;
        transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Download and list progress callbacks from the sync and lock helpers need nothing on this
     * screen; completion is handled by onSurveyReady and onSurveySynced.
     */
    @Override
    public void onFileTaskRemoved(FileListUpdater listUpdater) {}

    @Override
    public void onFileStarted(FileBatchDownloader downloader) {}

    @Override
    public void onFileDownloaded(FileBatchDownloader downloader) {

    }

    @Override
    public void onSurveyNeedsUpdate(SurveySync surveySync) {

    }

    @Override
    public void onSurveyLoading(SurveySync sync) {

    }

    /**
     * Ignores syncs other than the current one and closes the progress dialog. It then shows the
     * "sync failed" alert unless the pending action is EDIT.
     */
    @Override
    public void onSurveyReady(SurveySync sync) {
        if(syncTask != sync) return;
        dismissProgress();

        if(PendingAction.EDIT != pendingAction) {
            AppUtils.showAlert(getResources().getString(R.string.sync_failed_try_later), getActivity());
        }
    }

    /**
     * After the current sync completes, this closes progress and resumes ISSUE, EDIT, SEND_FRIEND
     * or PREVIEW through a zero-delay Handler post on the main loop. REPORT, CREATE_QR_CODE,
     * EXPORT and NONE only close the dialog.
     */
    @Override
    public void onSurveySynced(SurveySync sync) {
        Handler h;
        Runnable r;
        if(syncTask != sync) return;
        dismissProgress();

        if(PendingAction.ISSUE == pendingAction){
            h = new Handler();
            r = new Runnable() {
                @Override
                public void run() {
                    issueSurvey();
                }
            };
        }
        else if(PendingAction.REPORT == pendingAction){
            return;
        }
        else if(PendingAction.EDIT == pendingAction){
            h = new Handler();
            r = new Runnable() {
                @Override
                public void run() {
                    requestSurveyEdit(surveyData);
                }
            };
        }
        else if(PendingAction.SEND_FRIEND == pendingAction){
            h = new Handler();
            r = new Runnable() {
                @Override
                public void run() {
                    openSendToFriends(surveyData);
                }
            };
        }
        else if(PendingAction.CREATE_QR_CODE == pendingAction){
            return;
        }
        else if(PendingAction.PREVIEW == pendingAction){
            h = new Handler();
            r = new Runnable() {
                @Override
                public void run() {
                    openPreview(surveyData);
                }
            };
        }
        else if(PendingAction.EXPORT == pendingAction){
            return;
        }
        else return;

        h.postDelayed(r, 0);
    }

    /**
     * True only when the network is up and the local copy failed to load. Callers then sync first;
     * when it is false, they act on the local data directly.
     */
    private boolean canProceedWithEdit(){
        return AppUtils.isNetworkAvailable(getActivity()) &&
                loadFailed;
    }

    @Override
    public void onListFailed(FileBatchDownloader downloader, TaskResult result) { }

    @Override
    public void onListItemEnd(FileBatchDownloader downloader, TaskResult result) { }

    @Override
    public void onListItemStart(FileBatchDownloader downloader) { }

    @Override
    public void onListSynced(FileBatchDownloader downloader) { }

    @Override
    public void onFileSkipped(SurveyDownloader d) { }

    @Override
    public void onFileProgressed(SurveyDownloader d, Number bytes, Number total) { }

    @Override
    public void onFileDone(SurveyDownloader d) { }

    @Override
    public void onFileFinished(FileListUpdater listUpdater, TaskResult result) { }

    @Override
    public void onFileFailed(SurveyDownloader d, TaskResult result) {}

    @Override
    public void onReleased(ShareFolderLock manager, TaskResult result) { }

    /**
     * Runs after onCreateView, so listView exists. It reads the survey map, chooses the store by
     * its source, builds the section adapter and starts the first list build. If the map has no
     * source key, the store is not set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if(args != null
                && args.containsKey(surveyMapKey)) {
            surveyData = (Map)args.getSerializable(surveyMapKey);

            if(surveyData.containsKey("surveyid"))
                surveyId = (String)surveyData.get("surveyid");

            if(surveyData.containsKey(SurveyType.BUNDLE_ID)) {
                surveySource = (SurveyType) surveyData.get(SurveyType.BUNDLE_ID);
                surveyStore = SurveyDatabase2.getInstance(surveySource);

                Number questionCount = surveyStore
                        .getSurveyLong(surveyId, "questioncount", true);

                if(questionCount != null){
                    this.questionCount = questionCount.intValue();
                }
            }
        }

        // Used when newInstance was not given a lock helper, or the field was never set.
        if(surveyRequester == null)
            surveyRequester = new ShareFolderLock(this, getActivity(), this);

        sectionAdapter = new SectionedAdapter(getContext(), listView) {
            @Override
            public View getSectionHeaderView(View previousView, ViewGroup parent, int section,
                             boolean headerVisible) {

                View view;
                LayoutInflater inflater = getLayoutInflater(null);
                view = inflater.inflate(R.layout.section_blank, parent, false);
                LinearLayout layoutRoot = (LinearLayout)view.findViewById(android.R.id.content);

                // Only the header before the option section gets height, 0.8 of a row; with a 48dp
                // row that is about 38dp. The other headers collapse to zero.
                switch (section) {
                    case 2:
                        layoutRoot.setMinimumHeight(Math.round(0.8f * getResources().getDimension(R.dimen.row_height)));
                        break;

                    default:
                        layoutRoot.setMinimumHeight(0);
                }

                view.setBackgroundColor(
                        androidx.core.content.ContextCompat.getColor(getContext(), R.color.white));
                return view;
            }

            @Override
            public View getItemView(View v,
                            ViewGroup parent, int section, int row, Map map) {
                v = null; // rows use several layouts under one view type, so none is recycled

                LayoutInflater inflater = getLayoutInflater(null);
                TextView textTitle, textDetail;
                TextView textView;
                ImageView imageView;
                SwitchCompat sSwitch;
                switch (section) {
                    case 0:
                        if (v == null) {
                            v = inflater.inflate(
                                    R.layout.section_design_survey_result, parent, false);
                            v.setBackgroundColor(
                                    androidx.core.content.ContextCompat.getColor(getContext(), R.color.white));
                        }

                        textTitle = (TextView)v.findViewById(R.id.text_view_title);
                        // Answer count text is blue while the survey is open and grey in every
                        // other state.
                        textTitle.setText("" + answerCount);
                        int colorRes;
                        if(SurveyState.OPEN == surveyState)
                            colorRes = R.color.asking_dark_blue;
                        else
                            colorRes = R.color.grey_500;

                        textTitle.setTextColor(getResources().getColor(colorRes));
                        break;

                    case 1:
                        int resId = -1;
                        switch (row) {
                            case 0:
                                if(v == null) {
                                    v = inflater.inflate(
                                            R.layout.list_item_text_detail_switch, parent, false);

                                    // The listener is attached right after inflation, and a fresh
                                    // view is inflated on each call.
                                    sSwitch = (SwitchCompat)v.findViewById(R.id.switch_ctrl);
                                    sSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(
                                                final CompoundButton buttonView,
                                                boolean isChecked) {

                                            // Ignores changes that are not direct touches, such as
                                            // setChecked during binding, so only a user tap sends
                                            // a request.
                                            if(!buttonView.isPressed()) return;

                                            String message;
                                            // When offline, the list is rebuilt, which puts the
                                            // switch back to the stored state before any request
                                            // is made.
                                            if(!AppUtils.isNetworkAvailable(hostActivity)) {
                                                message = getResources().getString(R.string.connection_error);

                                                AppUtils.showAlert(message, hostActivity);
                                                SurveyDesignFragment.this.reloadSections();
                                                return;
                                            }

                                            if(isChecked){
                                                // A removed survey cannot be reopened; the warning
                                                // is shown and the rebuild unchecks the switch
                                                // again.
                                                if(SurveyState.REMOVED == surveyState) {
                                                    message = getResources().getString(
                                                            R.string.content_of_survey_violating_regulations_warning);

                                                    AppUtils.showAlert(message, hostActivity);
                                                    SurveyDesignFragment.this.reloadSections();
                                                    return;
                                                }

                                                // Public surveys that contain a personal question
                                                // are blocked from issuing.
                                                if(ResultBundleKey.PUBLIC == surveyType &&
                                                        AppUtils.hasPersonalQuestion(surveyStore, surveyId)) {
                                                    message = getResources().getString(
                                                            R.string.public_survey_can_not_be_issued_because_of_personal_question_warning);

                                                    AppUtils.showAlert(message, hostActivity);
                                                    SurveyDesignFragment.this.reloadSections();
                                                    return;
                                                }

                                                // While a global sync runs and the local copy
                                                // failed, this only warns; unlike the other branches
                                                // it does not rebuild, so the switch stays on until
                                                // the next rebuild.
                                                if(App.syncing && loadFailed){
                                                    message = getResources().getString(
                                                            R.string.syncing_now_please_wait);

                                                    AppUtils.showAlert(message, getActivity());
                                                    return;
                                                }

                                                // Syncs first and leaves ISSUE for onSurveySynced;
                                                // otherwise it issues straight away. Unchecking
                                                // always sends a stop request.
                                                if(loadFailed) {
                                                    pendingAction = PendingAction.ISSUE;
                                                    syncWithServer();
                                                }
                                                else
                                                    issueSurvey();
                                            }
                                            else stopSurvey();
                                        }
                                    });
                                }

                                statusSwitch =
                                        (SwitchCompat)v.findViewById(R.id.switch_ctrl);

                                textTitle = (TextView)v.findViewById(R.id.text_view_title);
                                textDetail = (TextView)v.findViewById(R.id.text_view_detail);
                                String status = "";

                                // STOPPING also disables the switch so it cannot be toggled
                                // mid-stop; with UNKONWN the status text stays empty and the
                                // switch is not touched.
                                switch (surveyState) {
                                    case OPEN:
                                        status = getResources().getString(R.string.open);
                                        statusSwitch.setChecked(true);
                                        break;
                                    case STOPPING:
                                        status = getResources().getString(R.string.stopping);
                                        statusSwitch.setChecked(false);
                                        statusSwitch.setEnabled(false);
                                        break;
                                    case STOPPED:
                                        status = getResources().getString(R.string.closed);
                                        statusSwitch.setChecked(false);
                                        break;
                                    case REMOVED:
                                        status = getResources().getString(R.string.removed);
                                        statusSwitch.setChecked(false);
                                        break;
                                }

                                // The row title from resources is a format string that receives
                                // the status word.
                                textTitle.setText(String.format(
                                        (String)map.get(titleKey), status));

                                switch (surveyType) {
                                    case FRIEND:
                                        status = getResources().getString(R.string.friend_survey);
                                        break;
                                    case PUBLIC:
                                        status = getResources().getString(R.string.public_survey);
                                        break;
                                    default:
                                        status = "";
                                }

                                textDetail.setText(status);
                                break;

                            case 1:
                                if(v == null) {
                                    v = getLayoutInflater(null).inflate(R.layout.list_item_text_switch,
                                            parent, false);

                                    sSwitch = (SwitchCompat)v.findViewById(R.id.switch_ctrl);
                                    sSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(
                                                final CompoundButton buttonView,
                                                boolean isChecked) {
                                            // Touch-only changes again. Turning off needs only a
                                            // connection. Turning on also needs system
                                            // notifications enabled, or else the alert explains it
                                            // and the rebuild resets the switch.
                                            if(!buttonView.isPressed()) return;

                                            String message;
                                            if(AppUtils.isNetworkAvailable(hostActivity)) {
                                                if(!isChecked) {
                                                    setNotify(false);
                                                    return;
                                                }

                                                if(AppUtils.areNotificationsEnabled(getActivity())) {
                                                    setNotify(true);
                                                    return;
                                                }

                                                message = getResources().getString(
                                                        R.string.to_get_alerts_on_receiving_new_replies_turn_on_notifications);
                                            }
                                            else {
                                                message = getResources().getString(R.string.connection_error);
                                            }
                                            AppUtils.showAlert(message, hostActivity);
                                            SurveyDesignFragment.this.reloadSections();
                                        }
                                    });
                                }

                                notifySwitch = (SwitchCompat) v.findViewById(R.id.switch_ctrl);
                                textTitle = (TextView) v.findViewById(R.id.text_view_title);
                                textTitle.setText((String)map.get(titleKey));

                                // The switch mirrors the notify value that loadSurveyState last
                                // read.
                                if(notifyEnabled)
                                    notifySwitch.setChecked(true);
                                else
                                    notifySwitch.setChecked(false);

                                break;

                            case 2:
                                if (v == null) {
                                    v = getLayoutInflater(null).inflate(R.layout
                                                            .list_item_text,
                                                    parent, false);
                                }

                                // Rows 2 and 3 are plain text rows; a positive resId marks that
                                // the generic title setter below applies, while rows 0 and 1 fill
                                // in their own views.
                                resId = R.id.text_view_title;
                                break;

                            case 3:
                                if (v == null) {
                                    v = getLayoutInflater(null).inflate(R.layout.list_item_text,
                                            parent, false);
                                }

                                resId = R.id.text_view_title;
                                break;

                        }

                        if(resId > 0){
                            textView = (TextView)v.findViewById(resId);
                            textView.setText((String)map.get(titleKey));
                        }
                        break;

                    case 2:
                        if (v == null) {
                            v = inflater.inflate(
                                    R.layout.list_item_text_icon, parent, false);
                        }

                        textView = (TextView)v.findViewById(R.id.text_view_title);
                        textView.setText(String.valueOf(map.get(titleKey)));

                        // The alert marker shows only when hasAlert is set.
                        imageView = (ImageView)v.findViewById(R.id.image_view_alert);
                        if(hasAlert)
                            imageView.setVisibility(View.VISIBLE);
                        else
                            imageView.setVisibility(View.GONE);

                        imageView = (ImageView) v.findViewById(R.id.image_view_icon);
                        imageView.setImageDrawable((Drawable)map.get(drawableKey));
                        break;
                }

                return v;
            }

            // Rows are told apart by comparing their title text with localized strings, so a row
            // acts only if its resource array entry matches the string exactly.
            @Override
            public void onItemClicked(View view, int section, int row, Map map) {
                AlertDialog.Builder builder;
                String title;
                DialogInterface.OnClickListener listener;
                String message = null;

                clickedPosition = IntegerPair.of(section, row);
                title = (String)map.get(titleKey);
                switch (section) {
                    case 1:
                        // Tags the clicked row map with the survey source.
                        map.put(SurveyType.BUNDLE_ID, surveySource);

                        if(getResources().getString(R.string.analysis).equals(title))
                            openAnalysis();
                        else if(getString(R.string.settings).equals(title))
                            openSettings();
                        break;

                    case 2:
                        // This guard covers every option row, including the QR code row.
                        if(App.syncing && loadFailed){
                            message = getResources().getString(
                                    R.string.syncing_now_please_wait);

                            AppUtils.showAlert(message, getActivity());
                            return;
                        }

                        if (getString(R.string.edit_survey).equals(title)) {
                            // An open survey must be stopped before editing, but only when online;
                            // offline, an open survey falls through to the answer check.
                            if(SurveyState.OPEN == surveyState &&
                                AppUtils.isNetworkAvailable(getActivity())){
                                // ask to stop
                                message =
                                        getResources().getString(R.string.please_stop_survey_before_editing);

                                AppUtils.showAlert(message, getActivity());
                                return;
                            }
                            else if(answerCount > 0){
                                // results exist; warn before editing
                                builder = new AlertDialog.Builder(getActivity());
                                message =
                                        getString(R.string.survey_results_have_been_generated_modification_warning);

                                builder.setTitle(getString(R.string.notice));
                                builder.setMessage(message);

                                builder.setNegativeButton(getString(R.string.cancel), null);
                                listener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        // Syncs first and resumes the edit in onSurveySynced;
                                        // otherwise the online, offline and ownership checks in
                                        // showEditConfirmation decide.
                                        if(canProceedWithEdit()) {
                                            pendingAction = PendingAction.EDIT;
                                            syncWithServer();
                                        }
                                        else showEditConfirmation();
                                    }
                                };

                                builder.setPositiveButton(getString(R.string.continues), listener);
                                builder.show();
                            }
                            else {
                                if (canProceedWithEdit()){
                                    pendingAction = PendingAction.EDIT;
                                    syncWithServer();
                                }
                                else
                                    showEditConfirmation();
                            }
                        } else if (getString(R.string.preview_and_testing).equals(title)) {
                            // Preview runs on local data unless the copy failed to load while
                            // online, in which case a sync comes first.
                            if(!canProceedWithEdit()){
                                openPreview(surveyData);
                            }
                            else{
                                pendingAction = PendingAction.PREVIEW;
                                syncWithServer();
                            }
                        } else if (getString(R.string.send_to_friends).equals(title)) {
                            // Public surveys cannot be sent to friends directly; a duplication
                            // notice is shown instead.
                            if(ResultBundleKey.PUBLIC == surveyType){
                                builder = new AlertDialog.Builder(getActivity());
                                message = getString(
                                        R.string.since_this_survey_public_duplication_required);

                                builder.setTitle(getString(R.string.duplicate_survey));
                                builder.setMessage(message);

                                builder.setNegativeButton(getString(R.string.cancel), null);
                                listener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                };

                                builder.setPositiveButton(getString(R.string.duplicate), listener);
                                builder.show();
                            }
                            else if(ResultBundleKey.FRIEND == surveyType) {
                                // A stopped friend survey must be reopened first when online;
                                // otherwise the send screen opens, after a sync when the local
                                // copy failed to load.
                                if(SurveyState.STOPPED == surveyState &&
                                    AppUtils.isNetworkAvailable(getActivity())){
                                    // ask to open
                                    message =
                                            getResources().getString(R.string.please_open_survey_before_send_to_friends);

                                    AppUtils.showAlert(message, getActivity());
                                    return;
                                }
                                else if(!canProceedWithEdit()){
                                    openSendToFriends(surveyData);
                                }
                                else{
                                    pendingAction = PendingAction.SEND_FRIEND;
                                    syncWithServer();
                                }
                            } else {
                                return;
                            }
                        } else if (getString(R.string.create_qr_code).equals(title)) {
                            // Uses the URL read by loadSurveyState, which is the "not available"
                            // text when the store has none.
                            openQrCode();
                        }
                }
            }
        };

        // The adapter is attached before the first rebuild so that onPostExecute has a list to
        // refresh.
        listView.setAdapter(sectionAdapter);
        setHasOptionsMenu(true);

        reloadSections();
    }

    /**
     * Keeps the host for the switch listeners and SurveyLauncher, which use it in place of
     * getActivity().
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (androidx.fragment.app.FragmentActivity) activity;
    }

    /**
     * Clears the busy flag and progress for every task type first. A non-null result is the
     * failure path: it rebuilds the list, which resets the switches, and returns. Success paths
     * update the store and surveyData and fall through to the final rebuild.
     */
    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult result) {
        requestBusy = false;
        dismissProgress();

        if (TaskType.SFSSTaskType_issuesurveyforfriend == task.taskType) {
            if(result != null) {
                String message;
                // Code 402 on a friend issue shows the member-limit dialog; its purchase button
                // opens the member purchase flow, and an analytics event is sent.
                if(402 == result.code){
                    message =
                            String.format(getString(R.string.message_reach_limit_surveys_in_free_member),
                                    15);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle(getString(R.string.notice));
                    dialog.setMessage(message);

                    dialog.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            });

                    final androidx.fragment.app.Fragment
                            fragment = this;
                    dialog.setNeutralButton(R.string.purchase,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    BuyIabFragment.show(fragment, "member", 0);
                                }
                            });

                    dialog.show();

                    com.google.android.gms.analytics.Tracker tracker =
                            ((MyTabsActivity) getActivity())
                                    .getTracker();

                    com.google.android.gms.analytics.HitBuilders.EventBuilder event
                            = new com.google.android.gms.analytics.HitBuilders.EventBuilder();

                    event.setCategory("Member Limit");
                    event.setAction("Max_Questions");

                    tracker.send(event.build());
                }

                // A failed friend issue returns here after the rebuild; a successful one marks the
                // status as issued before the final rebuild.
                reloadSections();
                return;
            }
            else updateStatusFlags();
        } else if (TaskType.SFSSTaskType_issuesurveypublic == task.taskType) {
            // Code 402 on a public issue reads the missing coin amount from the reply's "Message"
            // value and offers a survey-coin purchase for that amount.
            if(result != null && 402 == result.code) {
                Number messageCode = (Number)task.result.get("Message");
                String message;
                if(messageCode != null) {
                    coinsNeeded = messageCode.intValue();
                    message = String.format(
                            getString(
                                    R.string.please_purchase_at_least_survey_coins),
                            coinsNeeded);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle(getString(R.string.notice));
                    dialog.setMessage(message);

                    dialog.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            });

                    final androidx.fragment.app.Fragment fragment = this;
                    dialog.setNeutralButton(R.string.purchase,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {

                                    BuyIabFragment.show(fragment, "surveycoin", coinsNeeded);
                                }
                            });

                    dialog.show();
                }
                reloadSections();
                return;
            }
            else {
                updateStatusFlags();
            }
        }
        else if (TaskType.SFSSTaskType_stopsurvey == task.taskType) {
            if(result != null) {
                reloadSections();
                return;
            }

            // A successful stop stores the new status, and a set 0x200 bit shows the alert that
            // someone is still answering.
            Number state = (Number)task.result.get("status");
            if (state != null) {
                surveyStore.putSurveyValue(surveyId, "status", state.longValue(), localOnly);
                surveyData.put("status", state.longValue());

                // check answering
                if((state.intValue() & 0x200) != 0) {
                    String message = getString(R.string.someone_still_answering_this_survey);
                    AppUtils.showAlert(message, getActivity());
                }
            }

            String stopTime = (String)task.result.get("stoptime");
            if (stopTime != null) {
                surveyStore.putSurveyValue(surveyId, "stoptime", stopTime, localOnly);
                surveyData.put("stoptime", stopTime);
            }
        }
        else if (TaskType.SFSSTaskType_getpublicsurveystatus == task.taskType
                || TaskType.SFSSTaskType_getfriendsurveystatus == task.taskType) {
            // On a failed status check the list is not rebuilt, so the refresh indicator is
            // stopped here.
            if(result != null) {
                stopRefreshing();
                return;
            }

            // Copies every returned status field into the store and the map; the final rebuild
            // then displays them and stops the refresh indicator.
            applySurveyResponse(task);
        }
        else if (TaskType.SFSSTaskType_setsurveynotify == task.taskType) {
            if(result != null) {
                reloadSections();
                return;
            }

            // Stores the notify value the server confirmed, which the notify switch shows after
            // the rebuild.
            Number notify = (Number)task.result.get("notify");
            if (notify != null) {
                surveyStore.putSurveyValue(surveyId, "notify", notify.longValue(), localOnly);
                surveyData.put("notify", notify.longValue());
            }
        }
        else return;

        // Rebuilding runs loadSurveyState again, so the screen reflects the status just written.
        reloadSections();
    }

    /**
     * Sends 1 or 0 for the notify setting; the reply is handled in onTaskResult.
     */
    private void setNotify(boolean isChecked){
        if(requestBusy) return;
        requestBusy = true;

        showProgress(getString(R.string.please_wait));

        Map params;
        params = new HashMap();

        params.put("surveyid", surveyId);
        params.put("notify", isChecked? 1L : 0L);
        App.taskQueue.submit(TaskType.SFSSTaskType_setsurveynotify,
                params, this, false, getContext(), this);
    }

    /**
     * Opens the report screen with the survey map and the stats read by loadSurveyState.
     */
    private void openAnalysis() {
        androidx.fragment.app.FragmentTransaction transaction;
        transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
        transaction.add(((MyTabsActivity) getActivity()).currentContainerId(),
                SurveyReportFragment.newInstance((HashMap)surveyData, surveyDetails));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Checks the public flag before the friend flag. The indicator stops at once unless this call
     * started a request: when idle with a typed status, the check sets requestBusy and the
     * indicator runs until the reply. When a request was already busy, or the status has neither
     * bit, it stops immediately.
     */
    private void refreshStatus() {
        boolean wasBusy = requestBusy;
        Number status = surveyStore.getSurveyLong(
                surveyId, "status", localOnly);

        if(status != null){
            int value = status.intValue();
            if(hasPublicFlag(value)) checkPublicStatus();
            else if(hasFriendFlag(value)) checkFriendStatus();
        }
        if(wasBusy || !requestBusy) stopRefreshing();
    }

    private void checkFriendStatus() {
        if(requestBusy) return;
        requestBusy = true;

        showProgress(getString(R.string.checking_status));
        Map params = new HashMap();
        params.put("surveyid", surveyId);
        App.taskQueue.submit(TaskType.SFSSTaskType_getfriendsurveystatus,
                params, this, false, getContext(), this);
    }

    private void checkPublicStatus() {
        if(requestBusy) return;
        requestBusy = true;

        showProgress(getString(R.string.checking_status));
        Map params = new HashMap();
        params.put("surveyid", surveyId);
        App.taskQueue.submit(TaskType.SFSSTaskType_getpublicsurveystatus,
                params, this, false, getContext(), this);
    }

    /**
     * Reloads the saved requested count. Friend surveys issue at once. A public survey issues only
     * after the cost dialog, and only when more replies are requested than received; for example,
     * 50 requested and 50 answered opens settings instead.
     */
    private void issueSurvey(){
        Number req =
                surveyStore.getSurveyLong(surveyId, "saved_request_count", true);
        if(req != null)requestCount = req.intValue();
        switch(surveyType){
            case FRIEND:
                issueFriendIfReady();
                break;

            case PUBLIC:
                if(requestCount > answerCount) {
                    final String message = buildCoinCostMessage();

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getString(R.string.notice));
                    dialog.setMessage(message);

                    dialog.setNegativeButton(getString(R.string.cancel), null);
                    dialog.setPositiveButton(getString(R.string.start_survey),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    issuePublicIfReady();
                                }
                            });
                    dialog.show();
                }
                else openSettings();
                // Rebuilds while the dialog is open, so the switch shows the unchanged state until
                // the issue succeeds.
                reloadSections();
                break;
        }
    }

    /**
     * Sends the stop request; the reply's status and stop time are stored in onTaskResult.
     */
    private void stopSurvey(){
        if (requestBusy) return;

        requestBusy = true;
        showProgress(getString(R.string.stopping_survey));
        Map params = new HashMap();
        params.put("surveyid", surveyId);

        App.taskQueue.submit(TaskType.SFSSTaskType_stopsurvey,
                params, this, false, getContext(), this);
    }

    /**
     * Shows progress and passes the same dialog to a full SurveySync, which reports back through
     * onSurveyReady or onSurveySynced. This path does not check or set requestBusy.
     */
    private void syncWithServer(){
        String message = getResources().getString(R.string.syncing_with_server);
        showProgress(message);

        syncTask = new SurveySync(this, getActivity(), this, surveyId, null, surveySource, progressDialog);
        syncTask.fullSync = true;
        syncTask.startSync();
    }

    /**
     * Marks a successful issue locally. For example, 0x100 with a PUBLIC type becomes 0x400, and
     * 0x101 with FRIEND becomes 0x001. Other bits are kept, and nothing changes if the store has
     * no status.
     */
    private void updateStatusFlags() {
        Number number;
        number = surveyStore.getSurveyLong(surveyId, "status", localOnly);

        if(number == null) return;
        int status = number.intValue();
        // clear the stopped bit and set the type bit
        status &= ~0x100;

        if(ResultBundleKey.PUBLIC == surveyType)
            status |= 0x400;
        else if(ResultBundleKey.FRIEND == surveyType)
            status |= 1;

        surveyStore.putSurveyValue(surveyId, "status", (long)status, localOnly);
        surveyData.put("status", (long)status);
    }

    /**
     * Takes the survey id from the request, not the reply. Each field present in the reply is
     * written to both the store and surveyData, and absent fields keep their earlier values.
     */
    private void applySurveyResponse(ServerRequestTask task){
        Number number;
        String s;
        String id = (String) task.params.get("surveyid");
        if(id == null) return;

        number = (Number) task.result.get("viewable_count");
        if (number != null) {
            surveyStore.putSurveyValue(id, "viewable_count", number.longValue(), localOnly);
            surveyData.put("viewable_count", number.longValue());
        }

        number = (Number) task.result.get("ans_count");
        if (number != null) {
            surveyStore.putSurveyValue(id, "ans_count", number.longValue(), localOnly);
            surveyData.put("ans_count", number.longValue());
        }

        number = (Number) task.result.get("request_count");
        if (number != null) {
            surveyStore.putSurveyValue(
                    id, "request_count", number.longValue(), localOnly);
            surveyData.put("request_count", number.longValue());

            // The saved count is written only once, so a count stored earlier is never replaced by
            // later server values; issueSurvey reads this key.
            if(surveyStore.getSurveyLong(id, "saved_request_count", localOnly) == null) {
                surveyStore.putSurveyValue(
                        id, "saved_request_count", number.longValue(), localOnly);
                surveyData.put("saved_request_count", number.longValue());
            }
        }

        number = (Number) task.result.get("cancel_count");
        if (number != null) {
            surveyStore.putSurveyValue(id, "cancel_count", number.longValue(), localOnly);
            surveyData.put("cancel_count", number.longValue());
        }

        number = (Number) task.result.get("status");
        if (number != null) {
            surveyStore.putSurveyValue(id, "status", number.longValue(), localOnly);
            surveyData.put("status", number.longValue());
        }

        s = (String) task.result.get("starttime");
        if (s != null) {
            surveyStore.putSurveyValue(id, "starttime", s, localOnly);
            surveyData.put("starttime", s);
        }

        s = (String) task.result.get("stoptime");
        if (s != null) {
            surveyStore.putSurveyValue(id, "stoptime", s, localOnly);
            surveyData.put("stoptime", s);
        }

        s = (String) task.result.get("url");
        if (s != null) {
            surveyStore.putSurveyValue(id, "url", s, localOnly);
            surveyData.put("url", s);
        }

        number = (Number) task.result.get("try_count");
        if (number != null) {
            surveyStore.putSurveyValue(id, "try_count", number.longValue(), localOnly);
            surveyData.put("try_count", number.longValue());
        }
    }

    /**
     * Action to resume after syncWithServer; onSurveySynced continues only ISSUE, EDIT,
     * SEND_FRIEND and PREVIEW.
     */
    enum PendingAction {
        NONE,
        ISSUE,
        REPORT,
        EDIT,
        SEND_FRIEND,
        CREATE_QR_CODE,
        PREVIEW,
        EXPORT
    }

    /**
     * UNKONWN is the state before a nonzero status has been read; the status row then shows no
     * state text.
     */
    enum SurveyState {
        UNKONWN,
        OPEN,
        STOPPED,
        STOPPING,
        REMOVED
    }
}
