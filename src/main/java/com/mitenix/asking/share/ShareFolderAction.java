/*
 * Shows a share-folder system message and then finishes its queue entry. Logged-in users get a
 * DisplaySysMsgFragment pushed onto the current tab with a back-stack entry, and everyone else
 * sees the message in an alert. Either way the action releases itself and completes the queue id
 * immediately, without waiting for the user.
 */
package com.mitenix.asking.share;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.fragment.DisplaySysMsgFragment;

import java.util.HashMap;

public class ShareFolderAction {

    private String message;
    private String queueId;
    private Context context;

    public ShareFolderAction(String message, String queueId, Context context, Fragment fragment) {
        this.message = message;
        this.queueId = queueId;
        this.context = context;
    }

    public void execute() {
        if (AppUtils.isLoggedIn()) {
            // Both App.currentActivity and context are cast to MyTabsActivity, so this branch
            // needs both to be that activity.
            FragmentTransaction transaction = ((MyTabsActivity) App.currentActivity)
                    .currentFragmentManager().beginTransaction();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("DISPLAYSYSMSG_STRING", this.message);
            DisplaySysMsgFragment fragment = DisplaySysMsgFragment.newInstance(params);
            transaction.add(((MyTabsActivity) this.context).currentContainerId(), fragment, null);
            // The back-stack entry lets the back button remove the message fragment again.
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            AppUtils.showAlert(this.message, this.context);
        }
        // Complete it and move to the next one
        App.taskHolder.release(this);
        App.queueManager.complete(this.queueId);
    }
}
