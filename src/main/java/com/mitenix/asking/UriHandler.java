package com.mitenix.asking;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.fragment.LinkMoreFragment;
import com.mitenix.asking.fragment.SurveyListFragment;
import com.mitenix.asking.weblogin.WebLoginHelper;

import java.util.HashMap;

public class UriHandler {

    private Context context;
    private Fragment fragment;

    /**
     * Holds the most recent login helper created by startTask.
     */
    private WebLoginHelper currentTask;

    public enum UriAction {
        SHARE,
        WEB_LOGIN,
        HTTP_HTTPS,
        OTHER;

        /**
         * Holds the simple class name "UriAction".
         */
        public static String BUNDLE_ID = UriAction.class.getSimpleName();
    }

    public UriHandler(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    private void startTask(String loginUrl) {
        currentTask = new WebLoginHelper(loginUrl, context, fragment);
        currentTask.login();
    }

    /**
     * Expects a Uri with a scheme, and a host for asking links; the share branch assumes the
     * fragment is a SurveyListFragment and the http branch assumes its activity is a
     * MyTabsActivity.
     */
    public void handleUri(final Uri uri) {

        if(uri.getScheme().equals("asking")
                && uri.getHost().equals("share")) {

            UriAction ua = UriAction.SHARE;

            if(shouldHandle(ua, uri)) {
                ((SurveyListFragment) fragment).handleShareUrl(uri.getLastPathSegment());
            }
        }
        else if(uri.getScheme().equals("asking")
                && uri.getHost().equals("userwebapplogin")){

            UriAction ua = UriAction.WEB_LOGIN;

            if(shouldHandle(ua, uri)) {
                // The login starts only when the user taps the positive button; cancel does
                // nothing.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        startTask(uri.getLastPathSegment());
                    }
                };

                AlertDialog.Builder  builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle(fragment.getString(R.string.notice));
                builder.setMessage(fragment.getString(R.string.enable_login_to_web_page));
                builder.setNegativeButton(fragment.getString(R.string.cancel), null);
                builder.setPositiveButton(fragment.getString(R.string.enable), positiveListener);
                builder.show();
            }
        }
        else if(uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
            UriAction ua = UriAction.HTTP_HTTPS;

            if(shouldHandle(ua, uri)) {
                androidx.fragment.app.FragmentTransaction t = ((MyTabsActivity) fragment.getActivity()).currentFragmentManager().beginTransaction();
                HashMap args = new HashMap();
                args.put("linkmore_url", uri.toString());
                t.add(((MyTabsActivity) fragment.getActivity()).currentContainerId(), LinkMoreFragment.newInstance(args), null);
                // Added to the back stack so Back removes the link page and returns to the
                // previous fragment.
                t.addToBackStack(null);
                t.commit();
            }
        }
        else {
            UriAction ua = UriAction.OTHER;

            if(shouldHandle(ua, uri)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    fragment.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean shouldHandle(UriAction ua, Uri uri) {
        throw null;
    }
}
