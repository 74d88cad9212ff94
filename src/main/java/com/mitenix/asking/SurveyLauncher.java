/*
 * Opens a survey as a LinkMoreFragment on top of the current tab of MyTabsActivity, built from the
 * "surveyid" entry of the params map and a share URL from AppUtils. linkMoreUse must be set before
 * openSurvey for the linkmore_use flag to be added.
 */
package com.mitenix.asking;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.fragment.LinkMoreFragment;

import java.util.HashMap;
import java.util.Map;

public class SurveyLauncher {

    private Map params;
    private Context context;
    private Fragment fragment;
    private String surveyId;
    public boolean linkMoreUse;

    public SurveyLauncher(Map params,
                          Context context,
                          Fragment fragment,
                          SurveyType surveyType) {
        this.params = params;
        this.context = context;
        this.fragment = fragment;
        // With null params surveyId stays null and is passed on as null.
        if (params != null) {
            surveyId = (String) params.get("surveyid");
        }
    }

    public void openSurvey() {
        // Requires the fragment to be attached to a MyTabsActivity whose current tab fragment
        // exists, since currentFragmentManager returns null otherwise.
        FragmentTransaction fragmentTransaction =
                ((MyTabsActivity) fragment.getActivity()).currentFragmentManager()
                        .beginTransaction();

        HashMap data = new HashMap();
        data.put("surveyid", surveyId);
        if (linkMoreUse) {
            data.put("linkmore_use", 1L);
        }
        data.put("hide_url", 1L); // hide URL
        data.put("linkmore_url", AppUtils.buildShareUrl(context, surveyId));
        LinkMoreFragment webFragment = LinkMoreFragment.newInstance(data);

        // Added to the current tab's container through that tab's child manager, so the back-stack
        // entry belongs to the tab rather than the activity.
        fragmentTransaction.add(
                ((MyTabsActivity) fragment.getActivity()).currentContainerId(),
                webFragment, null);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
