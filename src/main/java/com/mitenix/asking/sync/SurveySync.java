/*
 * Brings one survey's local copy up to date with the server. It stores the server's fields in
 * SurveyDatabase2, downloads the listed files into the survey folder and deletes the ones no
 * longer listed. startSync chooses the first request. onTaskResult routes each server reply by
 * task type to checkUpdateTime, fetchSurveyFile or onMainJsonLoaded, and these may hand off to a
 * FileBatchDownloader or FileListUpdater whose callbacks finish the run. The steps share the
 * fields loaded at construction (mainJson, fileList, fileTag) and the fields filled along the way
 * (serverInfo, resultMap, pendingFiles, removedFiles). Most steps are posted to a Handler with
 * zero delay, so they run on the looper after the current call returns, and results reach the
 * listener as onSurveyReady (notifyDone) or onSurveySynced (notifySynced).
 */
package com.mitenix.asking.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Drives one survey's sync as a chain of server requests and file tasks. Each step is posted to a
 * Handler and calls the next, and the chain ends with exactly one of notifyDone or notifySynced. A
 * stored "load_fail" flag marks an unfinished run.
 */
public class SurveySync implements
        TaskResultListener, FileBatchDownloader.Listener, FileListUpdater.Callback  {
    /**
     * Key for every database read and write and for the folder lookup; callbacks compare the
     * sender's surveyId with it before acting.
     */
    public String surveyId;
    /**
     * Server reply holding "updatetime", "status", "createtime" and "parent_id"; when it is null
     * for SurveyMySurvey, startSync requests it first, and saveSurveyInfo copies its fields into
     * the database.
     */
    public Map serverInfo;
    /**
     * Set true only by checkUpdateTime, when the server gives no update time but a local one
     * exists.
     */
    public boolean forceReload;
    /**
     * Passed unchanged to every task queue submission.
     */
    public boolean checkOnly;
    public SurveyType surveyType;
    /**
     * When true, every file in load_file_array is downloaded instead of only a missing logo, and
     * equal update times still lead to a file check.
     */
    public boolean fullSync;
    /**
     * Current batch downloader; onAllDone and onError compare the sender by identity, so results
     * from another downloader don't drive this run.
     */
    private FileBatchDownloader listTask;
    /**
     * Current reload task from startFileTask; cleared when it reports an outcome.
     */
    private FileListUpdater fileTask;
    /**
     * load_file_array from the main_json stored at construction; used to find files that have gone
     * from a newer list and files missing on disk.
     */
    private ArrayList<String> fileList;
    /**
     * File tag reply; stays null until a tag request succeeds, which makes isFileTagChanged report
     * no change.
     */
    private Map<String, Object> resultMap;
    /**
     * Stored main_json text read at construction; isFileTagChanged compares its MD5 with the
     * server tag.
     */
    private String mainJson;
    private String fileTag;
    /**
     * Names that startListTask hands to the batch downloader.
     */
    private ArrayList<String> pendingFiles;
    /**
     * Names from the old list that are absent from the new one, deleted by deleteRemovedFiles
     * after downloads or in their place.
     */
    private ArrayList<String> removedFiles;
    private ProgressDialog progressDialog;
    private Context context;
    private Fragment fragment;
    private SurveySync.SyncListener listener;
    /**
     * The receiving object sees onSurveyReady when a run ends early or fails, and onSurveySynced
     * when it completes. The other methods forward downloader events, and several arrive under
     * different names: onTaskStarted reaches onFileSkipped, onFileDone2 reaches onListItemStart
     * and onError reaches onListItemEnd.
     */
    public interface SyncListener {
        void onSurveySynced(SurveySync sender);
        void onSurveyNeedsUpdate(SurveySync sender);
        void onSurveyReady(SurveySync sender);
        void onSurveyLoading(SurveySync sender);
        void onFileStarted(FileBatchDownloader sender);
        void onFileDownloaded(FileBatchDownloader sender);
        void onFileSkipped(SurveyDownloader sender);
        void onFileProgressed(SurveyDownloader sender, Number done, Number total);
        void onListFailed(FileBatchDownloader sender, TaskResult error);
        void onFileTaskRemoved(FileListUpdater sender);
        void onFileFinished(FileListUpdater sender, TaskResult error);
        void onListSynced(FileBatchDownloader sender);
        void onFileDone(SurveyDownloader sender);
        void onFileFailed(SurveyDownloader sender, TaskResult error);
        void onListItemStart(FileBatchDownloader sender);
        void onListItemEnd(FileBatchDownloader sender, TaskResult error);
    }

    /**
     * Reads the stored state right away, so fileList, mainJson and fileTag reflect the database at
     * construction; nothing runs until startSync.
     */
    public SurveySync(SurveySync.SyncListener listener, Context context, Fragment fragment,
                      String surveyId, Map serverInfo,
                      SurveyType surveyType, ProgressDialog progress) {
        this.surveyId = surveyId;
        this.serverInfo = serverInfo;
        this.surveyType = surveyType;
        this.progressDialog = progress;
        this.context = context;
        this.fragment = fragment;
        this.listener = listener;
        loadLocalState();
    }

    /**
     * Reload path chosen by checkUpdateTime when the stored data should be fetched again.
     * main_json is re-read from the database, not taken from the field. Without it there is
     * nothing to reload and the run ends with notifyDone; otherwise the FileListUpdater's
     * callbacks end the run.
     */
    private void startFileTask() {
        String mainJson = SurveyDatabase2.getInstance(surveyType).getSurveyValue(surveyId, "main_json", true);
        if(mainJson == null) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    notifyDone();

                }};
            handler.postDelayed(runnable, 0);
            return;
        }
        ArrayList<String> loadFiles = new ArrayList<String> ();
        Gson gson = new Gson();
        Map<String, Object> parsedJson = gson.fromJson(mainJson, new TypeToken<Map<String, Object>>(){}.getType());
        Object array = parsedJson.get("load_file_array");
        // Gson maps a JSON array to an ArrayList when the target type is Object, so other shapes
        // leave the list empty.
        if(array != null && array instanceof ArrayList) {
            ArrayList array2 = (ArrayList) array;
            for (int i = 0; i < array2.size(); i++) {
                String text = (String)array2.get(i);
                loadFiles.add(text);
            }
        }

        // An empty loadFiles still goes to FileListUpdater, which can answer through
        // onNoFilesToDownload.
        fileTask = new FileListUpdater(this, context, fragment, surveyId, loadFiles, progressDialog, surveyType);
        fileTask.requestUpdate();
    }

    /**
     * Null-safe; reached on failure and early-exit paths, so the caller still gets a final
     * callback.
     */
    private void notifyDone() {
        if(listener == null) {
            return;
        }
        listener.onSurveyReady(this);
    }

    private void notifySynced() {
        if(listener != null) {
            listener.onSurveySynced(this);
        }
    }

    /**
     * Any stored main_json that is null or empty leaves fileList null, which later turns off both
     * removal detection and missing-file checks.
     */
    private void loadLocalState() {
        SurveyDatabase2 database = SurveyDatabase2.getInstance(surveyType);
        mainJson = database.getSurveyValue(surveyId, "main_json", true);
        if(mainJson != null && mainJson.length() > 0 ) {
            Gson gson = new Gson();
            Map<String, Object> map = gson.fromJson(mainJson, new TypeToken<Map<String, Object>>(){}.getType());
            Object array = map.get("load_file_array");
            if(array != null && array instanceof ArrayList) {
                // Keeps the parsed list itself; fetchSurveyFile and onMainJsonLoaded read names
                // from it.
                fileList = (ArrayList<String>)array;
            }
        }
        fileTag = database.getSurveyValue(surveyId, "filetag", true);
    }

    private String getSurveyDir() {
        return AppUtils.getSurveyFolder(context, surveyId, surveyType);
    }

    /**
     * Decides whether main.json must be fetched again. It returns false when there is no tag reply
     * or the tag is empty, when it matches the stored filetag ignoring case, or when it matches
     * the MD5 of the stored main_json once one surrounding quote is stripped from each end.
     * Example: a reply tag "\"AB12\"" with stored filetag "x" is stripped to AB12 and compared
     * with md5Hex(mainJson) ignoring case. A match returns false; otherwise the result is true.
     */
    private boolean isFileTagChanged() {
        if(resultMap == null) {
            return false;
        }
        String new_filetag = (String)resultMap.get("filetag");
        if(new_filetag == null || !(new_filetag instanceof String) || new_filetag.length() == 0) {
            return false;
        }
        if(fileTag != null && fileTag.length() > 0 && fileTag.compareToIgnoreCase(new_filetag) == 0) {
            return false;
        }
        String md5tag = new_filetag;
        // At most one quote is removed from each end; the length check keeps a lone quote from
        // being stripped twice.
        if(md5tag.startsWith("\"")) {
            md5tag = md5tag.substring(1);
        }
        if(md5tag.endsWith("\"") && md5tag.length() > 1){
            md5tag = md5tag.substring(0, md5tag.length() - 1);
        }
        if(md5tag.length() == 0) {
            return false;
        }
        if(resultMap != null && mainJson != null && mainJson.length() > 0) {
            if (md5tag != null && md5tag.length() > 0 && md5tag.compareToIgnoreCase(AppUtils.md5Hex(mainJson)) == 0) {
                return false;
            }
        }
        return true;
    }

    private boolean canSyncFileTag() {
        return true;
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The added separator keeps
     * "/data/s1" from matching "/data/s10/a.png". The folder itself and any path that fails to
     * resolve count as outside, and such entries are skipped.
     */
    private boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Exact, case-sensitive name match.
     */
    private boolean containsFile(ArrayList<String> names, String name) {
        for(int i = 0; i < names.size(); i++) {
            if(names.get(i).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * saveSurveyInfo runs later on the main looper, not inside this call, so any main-looper post
     * made after this one runs after it.
     */
    private void postToMainThread() {
        new Handler (Looper.getMainLooper ()).post(new Runnable() {@Override public void run()
            {
                saveSurveyInfo();

            }});
    }

    /**
     * Runs after a successful batch download: it saves the server info, then either deletes
     * removed files or reports synced.
     */
    private void afterTaskFinished() {
        postToMainThread();
        checkRemovedFiles();
    }

    /**
     * Handles the reply to the main.json request. It reads the file from the survey folder, stores
     * its fields, works out which files to download and which to delete, and picks the next step.
     * newFileTag comes from this reply, not from resultMap.
     */
    private void onMainJsonLoaded(ServerRequestTask request) {
        String newFileTag = (String)request.result.get("filetag");

        String dir = getSurveyDir();
        ArrayList<String> loadFileArray = new ArrayList<String>();
        ArrayList<String> removeArray = new ArrayList<String>();
        String mainJsonFile = AppUtils.joinPath(dir, "main.json");
        Gson gson = new Gson();
        Map<String, Object> mainJson = null;
        try {
            // A missing or unreadable file leaves mainJson null. In that case nothing is stored,
            // "load_fail" stays set, and the flow reports through notifyDone.
            FileReader reader = new FileReader(mainJsonFile);
            mainJson = gson.fromJson(reader, new TypeToken<Map<String, Object>>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No further writes happen and load_fail keeps the value checkUpdateTime set.
        if(mainJson == null) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    notifyDone();

                }};
            handler.postDelayed(runnable, 0);
            return;
        }
        if(mainJson != null) {
            SurveyDatabase2 database = SurveyDatabase2.getInstance(surveyType);
            String questionnairetitle = (String)mainJson.get("questionnairetitle");
            if(questionnairetitle != null && questionnairetitle instanceof String) {
                database.putSurveyValue(surveyId, "questionnairetitle", questionnairetitle, true);
            }
            Number questioncount = (Number)mainJson.get("questioncount");
            if(questioncount != null && questioncount instanceof Number) {
                database.putSurveyValue(surveyId, "questioncount", questioncount.longValue(), true);
            }
            // The stored main_json is the map serialized again, not the raw file text, and
            // isFileTagChanged later hashes this stored text.
            String jsonText = AppUtils.toJson(mainJson);
            if(jsonText != null && jsonText instanceof String) {
                database.putSurveyValue(surveyId, "main_json", jsonText, true);
                // filetag is written only together with main_json, so the two stay paired.
                if(newFileTag != null && newFileTag instanceof String) {
                    database.putSurveyValue(surveyId, "filetag", newFileTag, true);
                }
            }
            // Full sync queues every listed file inside the folder, even ones already on disk. The
            // other branch queues only the logo, and only when it is missing.
            if(fullSync) {
                String mainpage = (String)mainJson.get("questionnairelogo");
                if(mainpage != null && mainpage instanceof String) {
                    database.putSurveyValue(surveyId, "questionnairelogo", mainpage, true);
                }
                ArrayList<String> array = null;
                Object files = mainJson.get("load_file_array");
                if(files != null && files instanceof ArrayList) {
                    array = (ArrayList<String>)files;
                }
                ArrayList<String> loadFiles2 = new ArrayList<String>();
                if(array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        String file =  array.get(i);
                        if(file == null || !(file instanceof String)) {
                            continue;
                        }
                        // Entries whose joined path leaves the folder, such as "../x", are
                        // dropped.
                        if(!isInsideFolder(dir, AppUtils.joinPath(dir, file))) {
                            continue;
                        }
                        loadFiles2.add(file);
                    }
                }
                loadFileArray = loadFiles2;
            } else {
                String mainpage = (String)mainJson.get("questionnairelogo");
                if(mainpage != null && mainpage instanceof String) {
                    database.putSurveyValue(surveyId, "questionnairelogo", mainpage, true);
                    String file = AppUtils.joinPath(dir, mainpage);
                    File f1 = new File(file);
                    if(isInsideFolder(dir, file) && !f1.exists()) {
                        loadFileArray.add(mainpage);
                    }
                }
            }
            Number typeObj = (Number)mainJson.get("questionnairetype");
            if(typeObj != null && typeObj instanceof Number) {
                database.putSurveyValue(surveyId, "questionnairetype", typeObj.longValue(), true);
            }
            // Removal needs both the old list from construction and a new list; for old [a, b] and
            // new [b, c], a is marked for deletion.
            if(fileList != null) {
                Object files = mainJson.get("load_file_array");
                if(files != null && files instanceof ArrayList) {
                    ArrayList<String> loadFiles = (ArrayList<String>)files;
                    for(int i = 0; i < fileList.size(); i++) {
                        String name = fileList.get(i);
                        if(!containsFile(loadFiles, name)) {
                            removeArray.add(name);
                        }
                    }
                }
            }
        }
        pendingFiles = loadFileArray;
        removedFiles = removeArray;
        // Downloads take priority, and the deletions then run from afterTaskFinished once the
        // batch succeeds; with no downloads, deletions run at once; with neither, info is saved
        // and the run reports synced.
        if(loadFileArray != null && loadFileArray.size() > 0)
        {
            startListTask();
        } else if(removedFiles != null && removedFiles.size() > 0)
        {
            deleteRemovedFiles();
        } else {
            postToMainThread();
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    notifySynced();

                }};
            handler.postDelayed(runnable, 0);
        }
    }

    /**
     * Follows the tag request, or a direct call from checkUpdateTime when times are equal. In that
     * second case resultMap is still null, so isFileTagChanged is false and only the missing-file
     * check or save runs. A changed tag instead announces onSurveyNeedsUpdate and requests
     * main.json.
     */
    private void fetchSurveyFile() {
        if(!isFileTagChanged()) {
            if (fullSync) {
                String dir = getSurveyDir();
                ArrayList<String> loadFiles = new ArrayList<String>();
                if(fileList != null) {
                    for (int i = 0; i < fileList.size(); i++) {
                        String name = fileList.get(i);
                        String file = AppUtils.joinPath(dir, name);
                        File f1 = new File(file);
                        // Only files from the old list that are missing on disk and inside the
                        // folder are queued.
                        if (isInsideFolder(dir, file) && !f1.exists()) {
                            loadFiles.add(name);
                        }
                    }
                }
                pendingFiles = loadFiles;
                if(loadFiles != null && loadFiles.size() > 0) {
                    startListTask();
                } else {
                    postToMainThread();
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run()
                        {
                            notifySynced();

                        }};
                    handler.postDelayed(runnable, 0);
                }
            } else {
                postToMainThread();
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        notifySynced();

                    }};
                handler.postDelayed(runnable, 0);
            }
            return;
        }
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run()
            {
                if(listener != null)
                {
                    // Posted, so the listener hears about the update after this method has
                    // submitted the request.
                    listener.onSurveyNeedsUpdate(SurveySync.this);
                }

            }};
        handler.postDelayed(runnable, 0);

        // The folder is created before the request because it is passed as the download location,
        // the same folder onMainJsonLoaded reads main.json from.
        String folder = AppUtils.getSurveyFolder(context, surveyId, surveyType);
        File f = new File(folder);
        if(!f.exists()) {
            f.mkdirs();
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("file", "main.json");
        params.put("surveyid", surveyId);
        params.put("mycontactphotodownloadpath", folder);
        if(progressDialog != null) {
            params.put("ProgressDialog", progressDialog);
        }

        // The reply comes back through onTaskResult and goes to onMainJsonLoaded.
        App.taskQueue.submit(TaskType.SFSSTaskType_getmysurveyfile,params, this, checkOnly, context, fragment);
    }

    /**
     * Chooses the next step by comparing serverInfo's updatetime with the stored one. Server newer
     * or no local time: fetch the tag. Equal with load_fail set: reload files. Equal with full
     * sync: check files directly. Server older: reload. Both missing, or equal with neither flag
     * nor full sync: report synced.
     */
    private void checkUpdateTime() {
        if(serverInfo != null) {
            boolean canFetchSurvey = false;
            boolean canFetchMainJson = false;
            boolean onlySyncFileTag = false;

            SurveyDatabase2 database = SurveyDatabase2.getInstance(surveyType);
            String serverTime = (String)serverInfo.get("updatetime");
            String localTime = database.getSurveyValue(surveyId, "updatetime", true);
            Date serverDate = null;
            Date localDate = null;
            // A date that fails to parse stays null and is treated as missing.
            if(serverTime != null && serverTime instanceof String) {
                try {
                    serverDate = AppUtils.parseDate(serverTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(localTime != null && localTime instanceof String) {
                try {
                    localDate = AppUtils.parseDate(localTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Compare the server's update time with the locally stored one
            if(serverDate != null && localDate != null) {
                if(serverDate.getTime() > localDate.getTime()) {
                    canFetchMainJson = true;
                } else if(serverDate.getTime() == localDate.getTime()) {
                    Long loadFail = database.getSurveyLong(surveyId, "load_fail", true);
                    if(loadFail != null && 0L != loadFail) {
                        canFetchSurvey = true;
                    } else if(fullSync) {
                        canFetchMainJson = true;
                    }
                    // Sends the equal-times full sync to fetchSurveyFile without a tag request;
                    // the load_fail case uses the reload path and ignores this flag.
                    onlySyncFileTag = true;
                } else {
                    canFetchSurvey = true;
                }
            } else if(serverDate != null && localDate == null) {
                canFetchMainJson = true;
            } else if(serverDate == null && localDate != null) {
                // With no server time but a stored one, the run ends with notifyDone.
                forceReload = true;
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        notifyDone();

                    }};
                handler.postDelayed(runnable, 0);
                return;
            }

            if(canFetchMainJson || canFetchSurvey) {
                // Marks the run unfinished before any work starts. saveSurveyInfo, onAllDone,
                // onTaskDone and onNoFilesToDownload remove the mark, so an interrupted run leaves
                // it set and the next startSync goes through fetchUpdateTime.
                database.putSurveyValue(surveyId, "load_fail", 1L, true);
            }
            if(canFetchMainJson) {
                if(onlySyncFileTag) {
                    fetchSurveyFile();
                } else {
                    fetchFileTag();
                }
            } else if(canFetchSurvey) {
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        if(listener != null) {
                            listener.onSurveyLoading(SurveySync.this);
                        }

                    }};
                handler.postDelayed(runnable, 0);
                startFileTask();
            } else {
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        notifySynced();

                    }};
                handler.postDelayed(runnable, 0);
            }
        } else {
            // Without serverInfo (for example after an empty update-time reply) nothing can be
            // compared and the run ends with notifyDone.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    notifyDone();

                }};
            handler.postDelayed(runnable, 0);
        }
    }

    /**
     * Called after a successful download. With nothing to delete it only reports synced; otherwise
     * it deletes the removed files, which reports synced when done.
     */
    private void checkRemovedFiles() {
        if(removedFiles == null || removedFiles.isEmpty()) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    notifySynced();

                }};
            handler.postDelayed(runnable, 0);
            return;
        }
        deleteRemovedFiles();
    }

    /**
     * Each name is checked against the folder again before deletion. A file that is already gone
     * just makes delete return false, and the loop goes on.
     */
    private void deleteRemovedFiles() {
        if(removedFiles != null) {
            String folder = AppUtils.getSurveyFolder(context, this.surveyId, this.surveyType);
            for(int i = 0; i < removedFiles.size(); i++) {
                String name = removedFiles.get(i);
                String path = AppUtils.joinPath(folder, name);
                if(!isInsideFolder(folder, path)) {
                    continue;
                }
                File targetFile = new File(path);
                try {
                    targetFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run()
            {
                notifySynced();

            }};
        handler.postDelayed(runnable, 0);

    }

    /**
     * Copies the server's fields into the database between executeBegin and executeEnd. Storing
     * updatetime here is what makes the next checkUpdateTime see equal times. Nothing is written
     * and load_fail stays when serverInfo is null.
     */
    public void saveSurveyInfo() {
        SurveyDatabase2 database = SurveyDatabase2.getInstance(surveyType);
        database.executeBegin();
        if(serverInfo != null) {
            Number statusObj = (Number)serverInfo.get("status");
            String createtime = (String)serverInfo.get("createtime");
            String updatetime = (String)serverInfo.get("updatetime");
            Number parentid = (Number)serverInfo.get("parent_id");
            if(statusObj != null && statusObj instanceof Number) {
                database.putSurveyValue(surveyId, "status", statusObj.longValue(), true);
            }
            if(createtime != null && createtime instanceof String) {
                try {
                    // Epoch milliseconds are stored next to the text; a parse failure skips only
                    // this value, and the createtime text is still stored.
                    Date crDate =  AppUtils.parseDate(createtime);
                    database.putSurveyValue(surveyId, "createtime_interval_sort", crDate.getTime(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                database.putSurveyValue(surveyId, "createtime", createtime, true);
            }

            if(updatetime != null && updatetime instanceof String) {
                database.putSurveyValue(surveyId, "updatetime", updatetime, true);
            }
            if(parentid != null && parentid instanceof Number) {
                database.putSurveyValue(surveyId, "parent_id", parentid.longValue(), true);
            } else if(serverInfo.containsKey("parent_id") && parentid == null) {
                database.putSurveyValue(surveyId, "parent_id", 0L, true);
            }
            database.deleteSurveyData(surveyId, "load_fail", true);
        }
        database.executeEnd();
    }

    /**
     * Downloads pendingFiles; the outcome arrives through onAllDone or onError.
     */
    private void startListTask() {
        listTask = new FileBatchDownloader(this, context, fragment, surveyId, pendingFiles, progressDialog, surveyType);
        listTask.silent = true;
        listTask.startDownload();
    }

    /**
     * Its reply fills resultMap in onTaskResult and then goes to fetchSurveyFile.
     */
    private void fetchFileTag() {
        if(!canSyncFileTag()) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    notifySynced();

                }};
            handler.postDelayed(runnable, 0);
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("file", "main.json");
        params.put("surveyid", surveyId);

        App.taskQueue.submit(TaskType.SFSSTaskType_getmysurveyfiletag,params, this, checkOnly, context, fragment);

    }

    /**
     * Its reply replaces serverInfo and then goes to checkUpdateTime.
     */
    private void fetchUpdateTime() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("surveyid", surveyId);

        App.taskQueue.submit(TaskType.SFSSTaskType_getmysurveyupdatetime,params, this, checkOnly, context, fragment);
    }

    /**
     * Single entry for all three server replies. An error ends the run with notifyDone whatever
     * the task type. A null request or an unknown type returns without notifying.
     */
    @Override
    public void onTaskResult(ServerRequestTask request, TaskResult error) {
        AppUtils.logDebug("SyncSurvey sfsServerTaskFinished");
        if(error != null) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    notifyDone();

                }};
            handler.postDelayed(runnable, 0);

            return;
        }
        Handler handler;
        Runnable runnable;
        if(request == null) {
            return;
        }
        if(TaskType.SFSSTaskType_getmysurveyfiletag == request.taskType) {
            // A null result keeps any earlier resultMap.
            if(request.result != null) {
                this.resultMap = request.result;
            }



            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run()
                {
                    fetchSurveyFile();

                }};

        } else if(TaskType.SFSSTaskType_getmysurveyfile == request.taskType) {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run()
                {
                    onMainJsonLoaded(request);

                }};

        } else if(TaskType.SFSSTaskType_getmysurveyupdatetime == request.taskType) {
            // Replaced even with a null result, in which case checkUpdateTime ends the run with
            // notifyDone.
            this.serverInfo = request.result;
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run()
                {
                    checkUpdateTime();

                }};

        } else {
            return;
        }
        handler.postDelayed(runnable, 0);

    }

    /**
     * Only the current reload task for this survey ends the run; the listener hears about every
     * sender.
     */
    @Override
    public void onUpdateFailed(FileListUpdater sender, TaskResult error) {
        if(fileTask == sender) {
            if(sender.surveyId.equals(surveyId)) {
                fileTask = null;
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        notifyDone();

                    }};
                handler.postDelayed(runnable, 0);

            }

        }
        if(listener != null) {
            listener.onFileFinished(sender, error);
        }
    }

    @Override
    public void onFileDone2(FileBatchDownloader sender)
    {
        if(listener != null) {
            listener.onListItemStart(sender);
        }
    }

    /**
     * load_fail is cleared at once. The posted afterTaskFinished then saves the server info and
     * handles deletions before reporting synced.
     */
    @Override
    public void onAllDone(FileBatchDownloader sender) {
        if(listTask == sender) {
            if(sender.surveyId.equals(surveyId)) {
                SurveyDatabase2.getInstance(surveyType).deleteSurveyData(surveyId, "load_fail", true);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        afterTaskFinished();

                    }};
                handler.postDelayed(runnable, 0);
            }
        }
        if(listener != null) {
            listener.onListSynced(sender);
        }
    }

    @Override
    public void onError(FileBatchDownloader sender, TaskResult error)
    {
        if(listTask == sender) {
            if(sender.surveyId.equals(surveyId)) {
                // Both posts go to the main looper and run in order: saveSurveyInfo first removes
                // load_fail, then the next post sets it to 1 again, so the failed run is still
                // marked for retry.
                postToMainThread();
                new Handler (Looper.getMainLooper ()).post(new Runnable() {@Override public void run()
                    {
                        SurveyDatabase2.getInstance(surveyType).putSurveyValue(surveyId, "load_fail", 1L, true);

                    }});
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        notifyDone();

                    }};
                handler.postDelayed(runnable, 0);
            }
        }
        if(listener != null) {
            listener.onListItemEnd(sender, error);
        }
    }

    @Override
    public void onFileStarted(FileBatchDownloader downloader) {
        if(listener != null) {
            listener.onFileStarted(downloader);
        }
    }

    @Override
    public void onFileDone(FileBatchDownloader downloader) {
        if(listener != null) {
            listener.onFileDownloaded(downloader);
        }
    }

    /**
     * Saves the server info for this survey and forwards the failure as onListFailed.
     */
    @Override
    public void onFileFailed(FileBatchDownloader downloader, TaskResult error) {
        if(downloader.surveyId.equals(surveyId)) {
            postToMainThread();
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {

                }};
            handler.postDelayed(runnable, 0);
        }
        if(listener != null) {
            listener.onListFailed(downloader, error);
        }
    }

    /**
     * A completed file reload clears "load_fail" and ends with notifySynced, which reports through
     * onSurveySynced.
     */
    @Override
    public void onTaskDone(SurveyDownloader downloader) {
        // Matches by survey id only, without the identity check used for the reload task in
        // onUpdateFailed.
        if(downloader.surveyId.equals(surveyId)) {
            fileTask = null;
            SurveyDatabase2.getInstance(surveyType).deleteSurveyData(surveyId, "load_fail", true);
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    notifySynced();

                }};
            handler.postDelayed(runnable, 0);

        }
        if(listener != null) {
            listener.onFileDone(downloader);
        }
    }

    /**
     * load_fail is left as checkUpdateTime set it, so the next startSync retries through
     * fetchUpdateTime.
     */
    @Override
    public void onTaskFailed(SurveyDownloader downloader, TaskResult error) {
        if(downloader.surveyId.equals(surveyId)) {
            fileTask = null;
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    notifyDone();

                }};
            handler.postDelayed(runnable, 0);

        }
        if(listener != null) {
            listener.onFileFailed(downloader, error);
        }
    }

    @Override
    public void onTaskProgress(SurveyDownloader downloader, Number recvedLen,
                               Number totalLen) {
        if(listener != null) {
            listener.onFileProgressed(downloader, recvedLen, totalLen);
        }
    }

    /**
     * Forwarded as onFileSkipped.
     */
    @Override
    public void onTaskStarted(SurveyDownloader downloader) {
        if(listener != null) {
            listener.onFileSkipped(downloader);
        }
    }

    /**
     * An empty reload is treated like success: "load_fail" is cleared and the sync ends through
     * notifySynced.
     */
    @Override
    public void onNoFilesToDownload(FileListUpdater sender) {
        if(fileTask == sender) {
            if(sender.surveyId.equals(surveyId)) {
                fileTask = null;
                SurveyDatabase2.getInstance(surveyType).deleteSurveyData(surveyId, "load_fail", true);
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        notifySynced();

                    }};
                handler.postDelayed(runnable, 0);

            }

        }
        if(listener != null) {
            listener.onFileTaskRemoved(sender);
        }
    }

    /**
     * Public entry point; all work is posted, so it returns before any request starts. A
     * SurveyMySurvey without serverInfo, or a survey marked load_fail, first fetches the update
     * time. Otherwise it goes straight to the file tag check with the serverInfo given to the
     * constructor.
     */
    public void startSync() {
        Handler handler;
        Runnable runnable;

        if(serverInfo == null && SurveyType.SurveyMySurvey == surveyType) {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run()
                {
                    fetchUpdateTime();

                }};
        } else {
            SurveyDatabase2 database = SurveyDatabase2.getInstance(surveyType);
            Long loadFail = database.getSurveyLong(surveyId, "load_fail", true);
            if (loadFail != null && 0L != loadFail) {
                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        fetchUpdateTime();

                    }};
            } else {
                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run()
                    {
                        fetchFileTag();

                    }};

            }
        }
        handler.postDelayed(runnable, 0);
    }
}
