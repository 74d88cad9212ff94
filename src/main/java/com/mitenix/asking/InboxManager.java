/*
 * Works through the server's inbox one item at a time. listUnreceived submits a listunrecv task to
 * App.taskQueue; process then takes the first stored queue row from the own-survey database, picks
 * a handler by its type, and keeps that handler in current and in App.taskHolder. The handler must
 * call complete with its queue id (ContactUpdater.finish does this for contacts), which deletes
 * the row, releases the handler and calls process again, so the queue drains until no row is left.
 * Handlers get whichever activity setActivity stored last, or null.
 */
package com.mitenix.asking;

import android.app.Activity;

import com.mitenix.asking.database.SurveyDatabase2;
import com.mitenix.asking.network.TaskType;
import com.mitenix.asking.share.ContactSyncTask;
import com.mitenix.asking.share.FolderInviteHandler;
import com.mitenix.asking.share.ShareFolderAction;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's inbox queue: fetches the items not yet received, then handles the stored ones one
 * at a time, oldest first.
 */
public class InboxManager {

    /**
     * The queue item "type" of a share-folder invitation; a type not named here is a message to show.
     */
    private static final long TYPE_FOLDER_INVITE = 1;

    /**
     * The types of the items that tell of a contact: registered, and profile changed.
     */
    private static final long TYPE_CONTACT_REGISTERED = 10001, TYPE_CONTACT_UPDATED = 10002;

    private Activity activity;
    /**
     * The handler now working; while it is set, process does nothing, so only one item runs at a
     * time.
     */
    private Object current;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs listunrecv; once the items are stored, TaskQueue broadcasts SYSQUEUEMGR_BEGIN_PROCESS.
     */
    public void listUnreceived(Map params, boolean busy) {
        // Null params become an empty map.
        App.taskQueue.submit(TaskType.SFSSTaskType_listunrecv, params != null ? params : new HashMap<String, Object>(),
                null, busy, activity, null);
    }

    public void process() {
        // A call that arrives while an item is running is dropped; complete calls process again
        // afterwards.
        if (current != null) {
            return;
        }
        SurveyDatabase2 db = SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey);
        String queueId = db.getFirstInviteQueueId();
        // An empty queue ends the chain.
        if (queueId == null) {
            return;
        }
        Long type = db.getInviteQueueLong(queueId, "type");
        // type is a Long from the database; a missing type falls through to the message branch.
        if (type != null && type == TYPE_FOLDER_INVITE) {
            FolderInviteHandler handler = new FolderInviteHandler(queueId, activity, null);
            current = handler;
            App.taskHolder.retain(handler);
            handler.start();
        } else if (type != null && (type == TYPE_CONTACT_REGISTERED || type == TYPE_CONTACT_UPDATED)) {
            // The type goes in as an int, 10001 or 10002.
            ContactSyncTask task = new ContactSyncTask(type.intValue(), db.getInviteQueueValue(queueId, "mphone"), queueId, activity, null);
            current = task;
            App.taskHolder.retain(task);
            task.process();
        } else {
            ShareFolderAction action = new ShareFolderAction(db.getInviteQueueValue(queueId, "message"), queueId, activity, null);
            current = action;
            App.taskHolder.retain(action);
            action.execute();
        }
    }

    /**
     * Drops the handled item and goes on with the next.
     */
    public void complete(String queueId) {
        // The row is deleted before process runs again, so the same item is not picked twice.
        SurveyDatabase2.getInstance(SurveyType.SurveyMySurvey).deleteInviteQueue(queueId);
        App.taskHolder.release(current);
        current = null;
        process();
    }
}
