/*
 * Queues pushed notices and shows them one at a time. setParams stores the next payload, and
 * process appends it and starts one only if none is showing. handleNext, called when a notice
 * ends, releases it and opens the next one with SurveyOpenHandler.
 */
package com.mitenix.asking;

import android.app.Activity;

import com.mitenix.asking.share.SurveyOpenHandler;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows pushed reply notices one after another.
 */
public class PushHandler {

    private Activity activity;
    private Map params;
    private final ArrayList<Map> pending = new ArrayList<>();
    private SurveyOpenHandler current;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public void process() {
        // setParams must be called before each process; otherwise the previous payload, or null,
        // is queued again.
        pending.add(params);
        if (current == null) {
            handleNext();
        }
    }

    /**
     * Called when the current notice is done.
     */
    public void handleNext() {
        App.taskHolder.release(current);
        current = null;
        if (pending.isEmpty()) {
            return;
        }
        current = new SurveyOpenHandler(pending.remove(0), activity, null);
        App.taskHolder.retain(current);
        current.show(false);
    }
}
