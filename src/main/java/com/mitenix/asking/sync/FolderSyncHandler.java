/*
 * Sends the local My Survey folder tree to the server with a listmysurveyfolder task, then mirrors
 * the reply into the local tables. Folders and share folders are saved, and any local row missing
 * from the server's list is deleted. All of this runs between executeBegin and executeEnd. The
 * callback hears onFoldersError on failure, or onFoldersLoaded after executeEnd on success.
 */
package com.mitenix.asking.sync;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the local My Survey folder tree with listmysurveyfolder, then mirrors the server's folders
 * and share folders into the local folder tables and deletes the ones the server no longer lists.
 */
public class FolderSyncHandler implements TaskResultListener {
    private FolderSyncCallback callback;
    private Context context;
    private Fragment fragment;

    public interface FolderSyncCallback {
        void onFoldersLoaded(FolderSyncHandler handler);
        void onFoldersError(FolderSyncHandler handler);
    }

    public FolderSyncHandler(FolderSyncCallback callback, Context context, Fragment fragment) {
        this.callback = callback;
        this.context = context;
        this.fragment = fragment;
    }

    public void requestFolders() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("list_my_survey_folder_dictionary", SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).getFolderTree());
        // Passes this as the listener, so the reply always arrives in onTaskResult.
        App.taskQueue.submit(TaskType.SFSSTaskType_listmysurveyfolder, params, this, false, context, fragment);
    }

    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult error) {
        // Released before the error check, so this runs on both failure and success.
        App.taskHolder.release(this);
        if (error != null) {
            callback.onFoldersError(this);
            return;
        }

        SurveyDatabase2 database = SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey);
        List folders = (List) task.result.get("survey_folders");
        List shareFolders = (List) task.result.get("share_folders");
        // Every save and delete for both lists happens between executeBegin and executeEnd.
        database.executeBegin();
        // A list the server did not send is left as it is; an empty one removes every row.
        if (folders != null) {
            ArrayList<Long> ids = saveFolders(folders, database, false);
            // Reads the tree again after saving and deletes local folders the server left out.
            // Example: local ids 1, 2, 3 with server ids 1, 3 delete folder 2.
            for (Object folder : (List) database.getFolderTree().get("survey_folders")) {
                Long id = (Long) ((Map) folder).get("folder_id");
                if (!ids.contains(id)) {
                    database.deleteFolder(id);
                }
            }
        }
        if (shareFolders != null) {
            ArrayList<Long> ids = saveFolders(shareFolders, database, true);
            for (Number id : database.getShareFolderIds()) {
                // longValue is needed because contains uses equals, and an Integer id would never
                // equal a Long in the list.
                if (!ids.contains(id.longValue())) {
                    database.deleteShareFolder(id.longValue());
                }
            }
        }
        database.executeEnd();
        // Called only after executeEnd, so the callback sees the finished tables.
        callback.onFoldersLoaded(this);
    }

    /**
     * Stores name, parent_id and rights of each folder, and returns their ids.
     */
    private ArrayList<Long> saveFolders(List folders, SurveyDatabase2 database, boolean share) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Object item : folders) {
            Map folder = (Map) item;
            // Every entry must carry a numeric folder_id; it is listed even when no other key has
            // a value.
            long id = ((Number) folder.get("folder_id")).longValue();
            ids.add(id);
            String[] keys = {"name", "parent_id", "rights"};
            for (String key : keys) {
                Object value = folder.get(key);
                // JSON numbers of any width become Long, so parent_id 5 and 5L are stored alike.
                if (value instanceof Number) {
                    value = ((Number) value).longValue();
                }
                // A missing key is skipped, so the earlier stored value of that key stays.
                if (value == null) {
                    continue;
                }
                if (share) {
                    database.putShareFolderValue(id, key, value);
                } else {
                    database.putFolderValue(id, key, value);
                }
            }
        }
        return ids;
    }
}
