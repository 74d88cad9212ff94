/*
 * Shows a web page in a WebView, with menu actions for back, forward, open in browser, copy URL,
 * or use this survey. onActivityCreated reads the URL and the flags from the bundle_item map, sets
 * up the WebView client and loads the page. The flags choose which menu is inflated, and each
 * finished page invalidates the menu so onPrepareOptionsMenu can enable or grey out the back and
 * forward arrows. Links whose scheme is not http or https are handed to other apps through
 * ACTION_VIEW. The use action sends a local linkmore_use broadcast carrying the survey id, which
 * SurveyFolderFragment listens for.
 */
package com.mitenix.asking.fragment;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.FragmentCallback;
import com.mitenix.asking.R;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkMoreFragment extends Fragment implements FragmentCallback {

    private WebView webView;
    /**
     * Arguments map from newInstance. Numeric flags in it are read as Number, so any boxed integer
     * type works, and any nonzero value means true.
     */
    private HashMap args;
    private String url;
    /**
     * Chooses between the link_more and link_more_ext menus when linkUse is false.
     */
    private boolean hideUrl;
    /**
     * When true, requests whose URL parameters mark an asking survey URL are fetched by hand in
     * shouldInterceptRequest.
     */
    private boolean detectSurvey;
    /**
     * When true, the link_more_use menu is shown and the back and forward arrows are not updated.
     */
    private boolean linkUse;
    /**
     * Sent in the linkmore_use broadcast; it stays null when the arguments have no surveyid.
     */
    private String surveyId;

    /**
     * Does nothing while no URL is known; otherwise it puts the URL on the clipboard as plain text
     * and tells the user.
     */
    private void copyUrl() {
        if(url == null)
            return;

        ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", url);
        clipboard.setPrimaryClip(clip);
        AppUtils.showAlert(getString(R.string.url_been_copied_to_clipboard), getActivity());
    }

    /**
     * Runs on every resume: it removes the up arrow and turns on the options menu for this
     * fragment.
     */
    private void hideHomeButton() {
        AppCompatActivity parentActivity = (AppCompatActivity)getActivity();
        if(parentActivity != null)
            parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setHasOptionsMenu(true);
    }

    public static LinkMoreFragment newInstance(Map args) {
        LinkMoreFragment fragment = new LinkMoreFragment();
        Bundle bundle = new Bundle();
        // The cast assumes the map is Serializable, as a HashMap is.
        bundle.putSerializable("bundle_item", (Serializable)args);
        fragment.setArguments(bundle);
        return(fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.linkmore_save :
                List items = new ArrayList<String>();
                items.add(getResources().getString(R.string.open_in_browser));
                items.add(getResources().getString(R.string.copy_url));
                ArrayAdapter arrayAdapter = new ArrayAdapter<String>(
                        getContext(),
                        R.layout.list_item_text,
                        (String[])items.toArray(new String[items.size()])
                );
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The chosen row is matched by its label text, which works because the two labels
                // in this list differ.
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which >= 0) {
                            if(((String)items.get(which)).equals(getResources().getString(R.string.open_in_browser))) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                LinkMoreFragment.this.startActivity(browserIntent);
                            } else if(((String)items.get(which)).equals(getResources().getString(R.string.copy_url))) {
                                LinkMoreFragment.this.copyUrl();
                            }
                        }
                    }
                });
                builder.show();
                return true;
            case R.id.linkmore_next :
                webView.goForward();
                return(true);
            case R.id.linkmore_previous :
                webView.goBack();
                return(true);
            case R.id.linkmore_use :
                // The action string must match the filter that SurveyFolderFragment registers; a
                // local broadcast reaches only receivers inside this app.
                Intent intent = new Intent("linkmore_use");
                Bundle args = new Bundle();
                args.putString("surveyid", surveyId);
                intent.putExtras(args);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                return true;
        }

        return(super.onOptionsItemSelected(menuItem));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Arrow state is updated only when the use menu is not shown. Example: on the first page
        // canGoBack is false, so the back arrow is disabled and shown grey.
        if(!linkUse) {
            MenuItem menuItem = menu.findItem(R.id.linkmore_previous);
            if(webView.canGoBack()) {
                menuItem.setEnabled(true);
                menuItem.setIcon(R.drawable.asking_page_left_green);
            } else {
                menuItem.setEnabled(false);
                menuItem.setIcon(R.drawable.asking_page_left_grey);
            }
            menuItem = menu.findItem(R.id.linkmore_next);
            if(webView.canGoForward()) {
                menuItem.setEnabled(true);
                menuItem.setIcon(R.drawable.asking_page_right_green);
            } else {
                menuItem.setEnabled(false);
                menuItem.setIcon(R.drawable.asking_page_right_grey);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onFragmentReady(Fragment fragment) {
        ((MyTabsActivity)getActivity()).currentFragmentManager().popBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideHomeButton();
        TabLayout tabLayout = (TabLayout)getActivity().findViewById(R.id.tab_layout);
        // The tab strip may be absent from the layout, so it is hidden only when it is found.
        if(tabLayout != null)
            tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getArguments() != null) {
            args = (HashMap)getArguments().get("bundle_item");
            url = (String)args.get("linkmore_url");
            // Each flag is set to false first, so a missing key does not keep a value from an
            // earlier call.
            hideUrl = false;
            if(args.containsKey("hide_url")) {
                hideUrl = ((Number)args.get("hide_url")).longValue() != 0;
            }
            detectSurvey = false;
            if(args.containsKey("detect_asking_survey_url")) {
                detectSurvey = ((Number)args.get("detect_asking_survey_url")).longValue() != 0;
            }
            if(args.containsKey("linkmore_use") && ((Number)args.get("linkmore_use")).longValue() != 0)
                linkUse = true;
            if(args.containsKey("surveyid"))
                surveyId = (String)args.get("surveyid");
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // getActivity can return null if the page finishes after the fragment has been
                // detached.
                AppCompatActivity parentActivity = (AppCompatActivity)getActivity();
                if(parentActivity != null)
                    parentActivity.invalidateOptionsMenu();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A page that starts with a non-web scheme stops loading and is passed to another
                // app, just as shouldOverrideUrlLoading does for tapped links.
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if(scheme.equals("http") || scheme.equals("https")) {
                    super.onPageStarted(view, url, favicon);
                } else {
                    webView.stopLoading();
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        LinkMoreFragment.this.startActivity(browserIntent);
                    } catch(ActivityNotFoundException e) {
                        // No app can handle the scheme, so the error is only logged and the
                        // WebView keeps its current page.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The URL's query parameters are parsed into a map; isAskingSurveyURL is read as a
                // Number, and the address to fetch comes from the url parameter.
                Map uriParams = AppUtils.buildUrlParams(url);
                Number isAskingSurveyURL = (Number)uriParams.get("isAskingSurveyURL");
                if(detectSurvey && isAskingSurveyURL != null && 0L != isAskingSurveyURL.longValue()) {
                    String fixedUrl = (String)uriParams.get("url");
                    try {
                        URLConnection connection = new URL(fixedUrl).openConnection();
                        String type = connection.getContentType();
                        // Only the MIME part of the content type is passed on: text/html;
                        // charset=utf-8 becomes text/html. The encoding is left null and the body
                        // is the connection's stream.
                        return(new WebResourceResponse(type == null ? null : type.split(";")[0], null, connection.getInputStream()));
                    } catch(IOException e) {
                        // When the fetch fails, the request falls through to normal WebView
                        // loading below.
                        e.printStackTrace();
                    }
                }

                return(super.shouldInterceptRequest(view, url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();

                if(scheme.equals("http") || scheme.equals("https")) {
                    // load url into webview;
                    return false;
                } else {
                    // invoke other activity to handle url
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        LinkMoreFragment.this.startActivity(browserIntent);
                    } catch(ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Returning true tells the WebView not to load the URL itself.
                    return true;
                }
            }

        });

        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setJavaScriptEnabled(true);
        // Loading starts only after the client is set, so the first page already goes through the
        // scheme and survey checks above.
        webView.loadUrl(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // linkUse selects the use menu; otherwise hideUrl selects link_more, and link_more_ext is
        // used when the URL is not hidden.
        if(linkUse)
            inflater.inflate(R.menu.link_more_use, menu);
        else
            inflater.inflate((hideUrl ? R.menu.link_more : R.menu.link_more_ext), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_link_more, container, false);
        // Kept for onActivityCreated, which configures the view and loads the page, and for the
        // back and forward menu actions.
        webView = (WebView)rootView.findViewById(R.id.webview1);
        return rootView;
    }

}
