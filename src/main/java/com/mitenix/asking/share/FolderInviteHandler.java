/*
 * Takes one shared-folder invite from the invite queue through the server. start reads the folder
 * id stored for the entry and asks the server to join it. A 425 reply opens a dialog where the
 * user joins or refuses, and that choice is sent as a second request. Every end of the flow,
 * whether success, failure or missing data, calls App.taskHolder.release on this handler and
 * App.queueManager.complete on the queue id exactly once.
 */
package com.mitenix.asking.share;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;
import com.mitenix.asking.R;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;

import java.util.HashMap;
import java.util.Map;

public class FolderInviteHandler {

    /**
     * Identifies the invite entry both in the local database and in App.queueManager.
     */
    private String queueId;
    private Context context;
    private Fragment fragment;
    /**
     * Holds the request in flight; it is replaced when the join decision is sent.
     */
    private ServerTask pendingTask;
    private Number folderId;

    public FolderInviteHandler(String queueId, Context context, Fragment fragment) {
        this.queueId = queueId;
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Asks the server to record the join for this folder. Only a 425 error continues the flow, and
     * every other outcome ends it.
     */
    private void sendFolderJoin(Number folderId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("folder_id", folderId);
        pendingTask = new ServerTask(TaskType.SFSSTaskType_didjoinsharefolder, map, true, context, fragment) {
            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                // On 425, ask the user about the invite
                if (425 == result.code) {
                    // Posting to the main looper ensures the dialog is built on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showInviteDialog(queueId);
                        }
                    });
                } else {
                    App.taskHolder.release(FolderInviteHandler.this);
                    App.queueManager.complete(queueId);
                }

            }

            @Override
            public void onSuccess(Map<String, Object> result, Context context, Fragment fragment) {
                App.taskHolder.release(FolderInviteHandler.this);
                App.queueManager.complete(queueId);
            }
        };
        pendingTask.execute();
    }

    /**
     * Sends the user's choice for this queue entry: refuse true sends 1 and false sends 0, both as
     * long values.
     */
    private void sendJoinDecision(boolean refuse) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("queueid", queueId);
        map.put("refuse", refuse ? 1l : 0l);
        pendingTask = new ServerTask(TaskType.SFSSTaskType_joinsharefolder, map, true, context, fragment) {
            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                // A failure still ends the invite; no retry or message happens here.
                App.taskHolder.release(FolderInviteHandler.this);
                App.queueManager.complete(queueId);
            }

            @Override
            public void onSuccess(Map<String, Object> result, Context context, Fragment fragment) {
                // Refresh quietly
                if (!refuse) {
                    // After a join, a local broadcast asks for a manual survey refresh, with
                    // NOTIFY_SHOW_ALERT set to 0.
                    Intent intent = new Intent("NOTIFY_DESIGN_SURVEY_MANUAL_REFRESH");
                    Bundle bundle = new Bundle();
                    bundle.putLong("NOTIFY_SHOW_ALERT", 0l);
                    intent.putExtras(bundle);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(FolderInviteHandler.this.context).sendBroadcast(intent);
                }
                App.taskHolder.release(FolderInviteHandler.this);
                App.queueManager.complete(queueId);
            }
        };
        pendingTask.execute();
    }

    /**
     * The folder id comes from the stored invite record. If none is stored, the entry is finished
     * without any server call.
     */
    private void loadFolderId() {
        SurveyDatabase2 db = SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey);
        // The stored value is cast to Long, so it must be a Long or null.
        folderId = (Long) db.getInviteQueueLong(queueId, "folder_id");
        if (null != folderId) {
            sendFolderJoin(folderId);
        } else {
            App.taskHolder.release(this);
            App.queueManager.complete(queueId);
        }
    }

    /**
     * Fills the invite text with the stored display name and name of this entry, in that order. It
     * reads the field queueId, which showInviteDialog also passes in.
     */
    private String buildInviteMessage(String queueId) {
        SurveyDatabase2 db = SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey);
        String cc = db.getInviteQueueValue(this.queueId, "displayname");
        String sv = db.getInviteQueueValue(this.queueId, "name");
        String message = String.format(context.getResources().getString(R.string.someone_invite_you_to_share_this_folder), cc, sv);
        return message;
    }

    private void showInviteDialog(String queueId) {
        String message = this.buildInviteMessage(queueId);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.invite_message);
        // The dialog is not cancelable, so it closes only through Join or Refuse, and each of
        // these sends a decision that ends the flow.
        builder.setCancelable((false));
        builder.setMessage(message);
        builder.setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendJoinDecision(true);
            }
        });
        builder.setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendJoinDecision(false);
            }
        });
        builder.show();
    }

    /**
     * Call this once per handler, because every path ends by releasing the handler and completing
     * its queue entry.
     */
    public void start() {
        this.loadFolderId();
    }

}
