/*
 * Runs the app's four-tab main screen: a CustomViewPager backed by SurveyPagerAdapter and bound to
 * a TabLayout. Each tab's cached fragment owns a child FragmentManager and a container view, and
 * other code pushes screens there through currentFragmentManager and currentContainerId.
 * Notification extras and local queue broadcasts go to App.pushHandler or App.queueManager, after
 * each is first bound to this activity. A receiver for those broadcasts lives between onStart and
 * onStop; onStart also replays a tray click once and lists unreceived queue items when online.
 * onCreate stores any deep-link URI in App and uploads a changed FCM token.
 */
package com.mitenix.asking.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.BlankFirstActivity;
import com.mitenix.asking.CustomViewPager;
import com.mitenix.asking.FragmentCallback;
import com.mitenix.asking.R;
import com.mitenix.asking.SurveyPagerAdapter;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyTabsActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Index of the selected tab, read from the tab's tag in onTabSelected; it picks both the
     * cached fragment and the container id.
     */
    private int currentTabIndex = 0;
    private Tracker tracker;
    private CustomViewPager viewPager;
    /**
     * Container ids in tab-index order, so entry i is the view that screens of tab i are added
     * into.
     */
    private ArrayList<Integer> containerIds = createContainerIds();

    public SurveyPagerAdapter tabsAdapter;
    private BroadcastReceiver notificationReceiver;

    private ArrayList<Integer> createContainerIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(R.id.container_fragment);
        ids.add(R.id.container_fragment_public);
        ids.add(R.id.container_fragment_account); // ACCOUNT FRAGMENT
        ids.add(R.id.container_fragment_settings);

        return ids;
    }

    /**
     * Turns notification extras into work: an answer id starts App.pushHandler, otherwise the
     * queue manager lists unreceived items, narrowed to one queueid when one is given.
     */
    private void handleNotificationIntent(Bundle extras) {
        String ansf_sid = null;
        String ansp_sid = null;
        String title = null;
        String queueid = null;

        if (extras != null) {
            ansf_sid = extras.getString("ansf_sid");
            ansp_sid = extras.getString("ansp_sid");
            title = extras.getString("title");
            queueid = extras.getString("queueid");
        }

        // If both ids are present only ansf_sid is passed on, and a title is forwarded only
        // together with an id.
        if (ansf_sid != null || ansp_sid != null) {
            Map params = new HashMap();;
            if (ansf_sid != null) {
                params.put("ansf_sid", ansf_sid);
            } else if (ansp_sid != null) {
                params.put("ansp_sid", ansp_sid);
            }
            if (title != null) params.put("title", title);

            App.pushHandler.setActivity(this);
            App.pushHandler.setParams(params);
            App.pushHandler.process();
        } else {
            // With no queueid the map stays empty, so listUnreceived gets an empty map rather than
            // null.
            Map params = new HashMap();

            if (queueid != null) {
                params.put("queueid", queueid);
            }

            App.queueManager.setActivity(this);
            App.queueManager.listUnreceived(params, true);
        }
        // Leaves the queue manager bound to this activity whichever branch ran.
        App.queueManager.setActivity(this);
    }

    /**
     * CLEAR_TOP drops any activities above an existing BlankFirstActivity, and finish removes this
     * one so Back cannot return to the tabs.
     */
    public void restartToBlankFirst() {
        Intent intent = new Intent(this, BlankFirstActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * Returns containerIds.get(currentTabIndex) for indexes 0 to 3: with currentTabIndex 2 the
     * loop skips i 0 and 1 and returns the account container. An index of 4 or more matches
     * nothing and falls back to R.id.container_fragment.
     */
    public int currentContainerId() {

        int containerId;
        for (int i=0; i<containerIds.size(); i++) {
            if (i >= currentTabIndex) {
                containerId = containerIds.get(i);
                return containerId;
            }
        }

        containerId = R.id.container_fragment;
        return containerId;
    }

    /**
     * Null until the adapter has cached the current tab's fragment; onBackPressed and
     * onTabSelected both check for that.
     */
    public FragmentManager currentFragmentManager() {
        Fragment fragment = currentFragment();
        if (fragment == null) {
            return null;
        }

        FragmentManager fragmentManager = fragment.getChildFragmentManager();
        return fragmentManager;
    }

    public Fragment currentFragment() {
        Fragment fragment = tabsAdapter.getCachedFragment(currentTabIndex);
        return fragment;
    }

    // Get the singleton Analytics Tracker instance for this app.
    // Initialize the GoogleAnalytics instance
    synchronized public Tracker getTracker() {
        // Created on the first call and reused by this activity afterwards; the synchronized
        // method keeps two threads from creating two trackers.
        if (tracker == null) {
            com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker("UA-XXXXXXXX-X");
        }
        return tracker;
    }

    @Override
    public void onBackPressed() {

        FragmentManager fragmentManager = currentFragmentManager();
        int currentContainerId = currentContainerId();
        // Before the tab fragment exists there is no manager, so Back leaves the activity.
        if (fragmentManager == null) {
            super.onBackPressed();
            return;
        }
        // Looks up whatever sits in the current tab's container inside that tab's child manager.
        Fragment currentFragment = fragmentManager.findFragmentById(currentContainerId);
        if (currentFragment != null) {
            // A fragment implementing FragmentCallback gets onFragmentReady and nothing is popped;
            // any other fragment is popped from the child back stack at once.
            if (currentFragment instanceof FragmentCallback) {
                ((FragmentCallback) currentFragment).onFragmentReady(currentFragment);
            } else {
                fragmentManager.popBackStackImmediate();
            }
        } else {
            // An empty container leaves nothing to pop, so the default Back behaviour runs.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so App.currentActivity refers to this activity during setup; onResume sets it
        // again.
        App.currentActivity = this;
        setContentView(R.layout.activity_my_tab);

        // Deep Links / Applinks
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            // The URI is moved into App.deepLinkUri and cleared from the intent, so a later
            // getIntent on this activity no longer sees it.
            intent.setData(null);

            App.deepLinkUri = data;
        }

        tabsAdapter = new SurveyPagerAdapter(this, getSupportFragmentManager());

        viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(tabsAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // setupWithViewPager creates one tab per adapter page, and the loop below gives those tabs
        // their index tags.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab's tag holds its index
                currentTabIndex = (int) tab.getTag();

                FragmentManager fragmentManager = currentFragmentManager();
                if (fragmentManager == null) return;

                int containerId = currentContainerId();
                // Prefers the fragment shown in the tab's container; when nothing has been pushed
                // there it falls back to the tab's cached fragment, and returns if that is missing
                // too.
                Fragment fragment = fragmentManager.findFragmentById(containerId);
                if (fragment == null) {
                    fragment = currentFragment();
                    if (fragment == null) return;

                }
                // Calls the chosen fragment's onResume directly each time its tab is selected.
                fragment.onResume();
            }
        });

        // Tag each tab with its index
        for (int i=0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setTag(i);
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Send the FCM token to the server when it has changed
        MyTabsActivity activity = this;

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) return;

                // Get the FCM token
                String token = task.getResult();

                if (token == null) return;
                // An unchanged token means the server already has it, so no request is sent.
                if (token.equals(App.fcmToken)) return;

                Map params = new HashMap();
                params.put("fcmtoken", token);

                // App.fcmToken changes only in onSuccess, so after a failed request it still
                // differs from the new token and the next onCreate sends it again; errors are
                // otherwise ignored.
                new ServerTask(TaskType.SFSSTaskType_updateaccinfo, params, true, activity,  null) {
                    @Override
                    public void onError(TaskResult tr, Context context, Fragment fragment) {
                    }

                    @Override
                    public void onSuccess(Map<String, Object> responseData, Context context, Fragment fragment) {
                        App.fcmToken = token;
                    }
                }.execute();
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points App.currentActivity back here when this activity returns to the foreground.
        App.currentActivity = this;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Handle push notifications and queue manager broadcasts.
        // Register the receiver for local broadcasts.
        if (notificationReceiver == null) {
            MyTabsActivity activity = this;
            // The null check, together with onStop clearing the field, means one receiver is
            // registered per start and stop cycle.
            notificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Extract data included in the Intent
                    String action = intent.getAction();
                    // Each action binds the queue manager to this activity before using it; a
                    // listing started by broadcast passes null params, unlike
                    // handleNotificationIntent.
                    if (action.equals("WJ_PUSH_NOTIFY")) {

                        Bundle extras = intent.getExtras();
                        handleNotificationIntent(extras);
                    } else if (action.equals("SYSQUEUEMGR_BEGIN_PROCESS")) {
                        App.queueManager.setActivity(activity);
                        App.queueManager.process();
                    } else if (action.equals("SYSQUEUEMGR_BEGIN_LISTUNRECV")) {
                        App.queueManager.setActivity(activity);
                        App.queueManager.listUnreceived(null, true);
                    }
                }
            };

            IntentFilter ifl = new IntentFilter();
            ifl.addAction("WJ_PUSH_NOTIFY");
            ifl.addAction("SYSQUEUEMGR_BEGIN_PROCESS");
            ifl.addAction("SYSQUEUEMGR_BEGIN_LISTUNRECV");

            // LocalBroadcastManager delivers only broadcasts sent through it inside this process.
            LocalBroadcastManager.getInstance(this).registerReceiver( notificationReceiver, ifl);
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String custom_action = extras.getString("custom_action");
            // getBoolean returns false when "used" is absent, so a fresh tray-click intent counts
            // as unused.
            Boolean used = extras.getBoolean("used");
            if (custom_action != null && used != null) {
                if (custom_action.equals("CLICK_TRAY") && used == false) {
                    // Marking the extras used and writing them back onto the activity's intent
                    // keeps a later onStart with the same intent from handling the click twice.
                    extras.putBoolean("used", true);
                    intent.putExtras(extras);

                    handleNotificationIntent(extras);
                }
            }
        }

        // List unreceived queue items when the network is available
        App.queueManager.setActivity(this);
        // Runs on every start, but only when online; the queue manager is bound to this activity
        // even when offline.
        if (AppUtils.isNetworkAvailable(this)) {
            App.queueManager.listUnreceived(null, true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister the receiver while the activity is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver( notificationReceiver );
        // Cleared so the next onStart builds and registers a new receiver.
        notificationReceiver = null;
    }
}
