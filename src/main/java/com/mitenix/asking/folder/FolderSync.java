/*
 * Syncs one shared folder's contents with the server. load reads cached rights, marks the sync
 * running and submits a browse-share-folder request. onTaskResult either ends the sync on a
 * non-null result or stores the response and, through two deferred posts, runs applyResponse on
 * the main thread. applyResponse writes rights, subfolders and surveys in one database transaction
 * and deletes local children missing from the response. downloadPending then fetches missing
 * survey icons with one DownloadTask each. onFolderSynced fires after a non-null result, after
 * applying when no icons are pending, or when the last icon task finishes.
 */
package com.mitenix.asking.folder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.fragment.SurveyListFragment;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderSync implements TaskResultListener, DownloadTask.DownloadListener {
    public long folderId;
    /**
     * Survey maps whose icon file is missing. Set by applyResponse and cleared when the last
     * download finishes.
     */
    private ArrayList<Map> pendingSurveys;
    private SurveyType surveyType;
    /**
     * Raw response map from the browse task, read by applyResponse.
     */
    private Map response;
    /**
     * Last known rights value. Compared with the response so unchanged rights are not rewritten,
     * and copied onto saved subfolders.
     */
    private long rights;
    /**
     * Downloads still outstanding; each finished DownloadTask decrements it.
     */
    public int pendingCount;
    /**
     * Set by load and cleared on every completion path; while it is true, load returns at once.
     */
    public boolean running;

    public interface FolderSyncListener {
        void onFolderSynced(FolderSync sender);
    }
    private Context context;
    private Fragment fragment;
    private FolderSyncListener callback;
    public FolderSync(FolderSyncListener listener, Context context, Fragment fragment, long folderId,SurveyType type)
    {
        this.context = context;
        this.fragment = fragment;
        this.folderId = folderId;
        this.callback = listener;

        this.surveyType = type;
    }

    /**
     * onTaskResult reaches this through a Handler post of its own, so applyResponse runs two
     * message turns after the result arrives.
     */
    private void scheduleApply() {
        final FolderSync sync = this;
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                sync.applyResponse();
            }
        });
    }

    private void applyResponse(){
        SurveyDatabase2 database = SurveyDatabase2.getInstance(surveyType);
        ArrayList<Map> pendings = new ArrayList<Map>();
        List shareFolders = (List)response.get("share_folders");
        Number rights = (Number)response.get("rights");
        if (rights != null){
                long rightsVal = rights.longValue();
                // Rights go where a rights value already exists: the local folder row if it has
                // one, otherwise the share-folder row in the SurveyMySurvey database if that has
                // one. If neither has one, only the cached field changes.
                if (rightsVal != this.rights) {
                    this.rights = rightsVal;
                    if (database.getFolderLong(folderId, "rights") == null) {
                        SurveyDatabase2 surveyDB = SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey);
                        if (surveyDB.getShareFolderLong(folderId, "rights") != null)
                            surveyDB.putShareFolderValue(folderId, "rights", rightsVal);
                    } else {
                        database.putFolderValue(folderId, "rights", rightsVal);
                    }
                }

        }
        // The response's folder_id replaces the current id before anything is saved, because
        // saveFolder, saveSurvey and both stale-removal passes use this.folderId as the parent.
        Number fid = (Number)response.get("folder_id");
        if (fid != null)
            folderId = fid.longValue();

        // All writes and deletes up to executeEnd run between these two calls.
        database.executeBegin();
        if(shareFolders != null) {
            for (int i = 0; i < shareFolders.size(); i++) {
                Map folder = (Map) shareFolders.get(i);
                saveFolder(folder, database);
            }
        }
        {
            List surveys = (List) response.get("surveyids");
            if(surveys != null) {
                for(int i = 0; i < surveys.size(); i++){
                    Map survey = (Map) surveys.get(i);
                    String surveyid = (String)survey.get("surveyid");
                    String icon = (String)survey.get("icon");
                    // Only entries with both a surveyid and an icon URL are candidates for an icon
                    // download.
                    Map s = surveyid != null && icon != null ? survey : null;
                    if(s != null) {
                        String filename = URLUtil.guessFileName(icon, null, null);
                        if (filename == null)
                            filename = icon.substring(icon.lastIndexOf('/')+1);
                        if (filename == null||!(filename instanceof String))
                            s = null;
                        else {
                            // The icon is looked up under the same derived name that saveSurvey
                            // stores as questionnairelogo, inside that survey's own folder.
                            String folderpath = AppUtils.getSurveyFolder(context, surveyid, surveyType);
                            String path = folderpath + File.separator + filename;
                            // only surveys whose icon is not yet on disk get downloaded
                            if (!new File(path).exists())
                            {
                                pendings.add(s);
                            }
                        }
                    }
                    // Every entry is saved, including those without an icon; saveSurvey skips
                    // entries that lack a surveyid.
                    saveSurvey((Map) survey, database);
                }
            }
            pendingSurveys = pendings;
            // Stale removal runs only for lists present in the response. A missing key leaves
            // local rows alone, but an empty list deletes every local child of this folder.
            if(shareFolders != null)
                removeStaleFolders(shareFolders, database);
            if(surveys != null)
                removeStaleSurveys(surveys, database);
        }

        database.executeEnd();

        // Called after executeEnd, so downloads start only once the database work is finished.
        this.downloadPending();
    }
    /**
     * pendingCount is set before any task starts, so completions count down from the full number.
     * With nothing pending, the sync ends here.
     */
    private void downloadPending(){
        if(pendingSurveys != null && pendingSurveys.size() > 0) {
            pendingCount = pendingSurveys.size();
            for (int index = 0; index < pendingSurveys.size(); index++) {
                Map survey = pendingSurveys.get(index);
                String surveyid = (String) survey.get("surveyid");
                String icon = (String) survey.get("icon");
                ArrayList<String> list = new ArrayList<String>();
                list.add(icon);
                DownloadTask task = new DownloadTask(this, context, fragment, surveyid, list, surveyType);
                // Not silent, so each failing icon download shows an alert.
                task.silent = false;
                task.start();
            }
        }
        else {
            running = false;
            final FolderSync sync = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onFolderSynced(sync);
                }
            }, 0);
        }
    }
    /**
     * Each local child folder of folderId whose id is not among the response's folder_id values is
     * removed with its whole subtree, including surveys and files. E.g. local children 5 and 7
     * with response ids [5] delete folder 7's tree.
     */
    private void removeStaleFolders(List shareFolders, SurveyDatabase2 database) {
        ArrayList<Number> folders = database.getFolderIdsByParent(this.folderId);
        if(folders != null) {
            for (int i = 0; i < folders.size(); i++) {
                Number folderid = folders.get(i);

                boolean exists = false;
                if(shareFolders != null) {
                    for(int i1 = 0; i1 < shareFolders.size(); i1++){
                        Map folder = (Map)shareFolders.get(i1);
                        // Null entries are skipped and can never match.
                        if(folder != null) {
                            Number id = (Number) folder.get("folder_id");
                            if (folderid.longValue() == id.longValue()) {
                                exists = true;
                                break;
                            }
                        }
                    }
                }
                if(!exists) {
                    FolderNode node = FolderNode.buildTree(null, folderid.longValue(), database);

                    //delete the whole tree
                    if (node != null)
                        FolderNode.deleteTree(node, surveyType,database);
                }
            }
        }
    }
    /**
     * Local surveys directly under folderId that no response entry names are deleted with their
     * files. Matching is by exact string equality.
     */
    private void removeStaleSurveys(List surveys, SurveyDatabase2 database) {
        List<String> surveyids = database.getSurveyIdsByParent(this.folderId);
        if(surveyids != null) {
            for (int i = 0; i < surveyids.size(); i++) {
                String surveyid = surveyids.get(i);

                boolean exists = false;
                if(surveys != null) {
                    for(int i1 = 0; i1 < surveys.size(); i1++){
                        Map survey = (Map)surveys.get(i1);
                        if(survey != null) {
                            String id = (String) survey.get("surveyid");
                            // A server entry without a surveyid never matches.
                            if (id != null && id.equals(surveyid)) {
                                exists = true;
                                break;
                            }
                        }
                    }
                }
                if(!exists) {
                    database.deleteSurveyWithFiles(surveyid, surveyType);
                }
            }
        }
    }

    /**
     * Stores the name and parent of one subfolder entry. ok depends only on folder_id, because a
     * missing name becomes the empty string.
     */
    private boolean saveFolder(Map folder, SurveyDatabase2 database) {
        boolean ok = false;
        if(folder != null)
        {
            Number id = (Number)folder.get("folder_id");
            String name = (String)folder.get("name");
            // The parent is always the synced folder's id; the entry's own fields are not used for
            // it.
            Number parent = (Number)folderId;
            name = name != null ? name : "";

            ok = id != null && name != null;
            if(ok) {
                database.putFolderValue(id.longValue(), "name", name);
                if (parent != null && parent instanceof Number) {
                    database.putFolderValue(id.longValue(), "parent_id", parent.longValue());
                }
            }
            // Runs only when id is present and rights are positive.
            if(ok && this.rights > 0)
                database.putFolderValue(id.longValue(), "rights", this.rights);
        }
        return ok;
    }
    /**
     * Writes each field that is present as a separate value keyed by surveyid, so absent fields
     * keep what is already stored. Returns true whenever surveyid is present, even if no other
     * field is.
     */
    private boolean saveSurvey(Map survey, SurveyDatabase2 database) {
        boolean ok = false;
        if(survey != null) {
            String surveyid = (String)survey.get("surveyid");
            String icon = (String)survey.get("icon");
            String title = (String)survey.get("title");
            Number status = (Number)survey.get("status");
            String create_time = (String)survey.get("createtime");
            String update_time = (String)survey.get("updatetime");
            Number parentid = (Number)folderId;
            if(surveyid != null) {
                ok = true;
                if(status != null && status instanceof Number) {
                    database.putSurveyValue(surveyid, "status", status.longValue(), true);
                    ok = true;
                }

                if(create_time != null && create_time instanceof String) {
                    try {
                        // A sortable time in milliseconds is derived from createtime. If parsing
                        // throws, it is skipped, but the raw createtime string is still stored.
                        database.putSurveyValue(surveyid, "createtime_interval_sort", AppUtils.parseDate(create_time).getTime(), true);
                    }
                    catch(Exception e) {e.printStackTrace();}

                    database.putSurveyValue(surveyid, "createtime", create_time, true);
                    ok = true;
                }
                if(update_time != null && update_time instanceof String) {
                    database.putSurveyValue(surveyid, "updatetime", update_time, true);
                    ok = true;
                }
                if(parentid != null && parentid instanceof Number) {
                    database.putSurveyValue(surveyid, "parent_id", parentid.longValue(), true);
                    ok = true;
                }
                if(icon != null && icon instanceof String) {
                    // Uses the same name derivation as the pending-icon check in applyResponse, so
                    // both look for the same file.
                    String filename = URLUtil.guessFileName(icon, null, null);
                    if (filename == null)
                        filename = icon.substring(icon.lastIndexOf('/')+1);
                    if(filename != null && filename instanceof String){
                        database.putSurveyValue(surveyid, "questionnairelogo", filename, true);
                    }
                    ok = true;
                }
                if(title != null && title instanceof String)
                {
                    database.putSurveyValue(surveyid, "questionnairetitle", title, true);
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * A non-null result ends this sync: running is cleared and the listener notified without
     * touching the database.
     */
    @Override
    public void onTaskResult(ServerRequestTask sender, TaskResult result) {
        if (result != null) {
            running = false;
            final FolderSync sync = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onFolderSynced(sync);
                }
            }, 0);
            // A 403 on the browse request while shown in a SurveyListFragment pops the back stack
            // through the activity, which is cast to MyTabsActivity to reach its fragment manager.
            if (403 == result.code && TaskType.SFSSTaskType_browsesharefolder == sender.taskType) {
                Fragment fragment = this.fragment;
                if (fragment instanceof SurveyListFragment) {
                    ((MyTabsActivity) fragment.getActivity()).currentFragmentManager().popBackStack();
                }
            }
            return;
        }
        // Only browse results are applied; other task types with a null result are ignored.
        if (TaskType.SFSSTaskType_browsesharefolder == sender.taskType) {
            this.response = sender.result;
            final FolderSync sync = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sync.scheduleApply();
                }
            }, 0);
        }
    }
    /**
     * DownloadTask finishes on both success and error, so failed icons still count down. The sync
     * ends when the count reaches zero.
     */
    @Override
    public void onTaskFinished(DownloadTask task)
    {
        // Tasks owned by another listener are ignored.
        if(task.listener == this)
        {
            pendingCount--;
            if(pendingCount == 0) {
                pendingSurveys = null;
                running = false;
                final FolderSync sync = this;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFolderSynced(sync);
                    }
                }, 0);
            }
        }
    }


    /**
     * Cached rights come from the folder row, falling back to the share-folder row in the
     * SurveyMySurvey database. If both are null, the previous field value stays.
     */
    public void load() {
        if(this.running) return;
        SurveyDatabase2 database = SurveyDatabase2.getInstance(surveyType);
        Long rights = database.getFolderLong(this.folderId, "rights");
        if(rights == null) {
            SurveyDatabase2 dbms = SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey);
            rights = dbms.getShareFolderLong(this.folderId, "rights");
        }
        if(rights != null)
            this.rights = rights.longValue();

        this.running = true;
        java.util.Map<String, Object> params = new HashMap<String, Object>();
        params.put("folder_id", this.folderId);
        // The request runs through App.taskQueue and reports back to onTaskResult.
        App.taskQueue.submit(TaskType.SFSSTaskType_browsesharefolder, params, this, false,this.context,this.fragment);

    }
}
