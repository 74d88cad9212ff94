/*
 * Lists the account menu entries and turns each tap into a new screen added on top of the current
 * tab's container and back stack. The profile and invite entries open their fragments directly.
 * The membership and point entries first run a ServerTask under a progress dialog the user cannot
 * cancel, then open MyMembershipFragment or MyRewardsFragment with the returned map. Each
 * navigation hides the tab bar. onResume shows it again and sends an analytics screen view, but
 * only while the account container is current. A listener on the child back stack calls onResume
 * on whichever fragment is showing after a pop.
 */
package com.mitenix.asking.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.R;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.Registration.AccInfoFragment;
import com.mitenix.asking.fragment.MyRewardsFragment.PointType;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment of {AccountInfo}
 * 显示“我的账户”中的内容
 */
public class AccountInfoFragment extends Fragment {

    public AccountInfoFragment() {

    }

    /**
     * Holds the most recently started request; each fetch replaces it.
     */
    private ServerTask apiTask;

    /**
     * progressDialog and progressFragment are always set and cleared together, so checking one
     * guards both. Dismissing the wrapping DialogFragment also closes the dialog inside it.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressFragment.dismiss();

            progressFragment = null;
            progressDialog = null;
        }

    }

    /**
     * Non-null while a request is running; showProgress checks it so that it never stacks a second
     * dialog.
     */
    private ProgressDialog progressDialog;

    private ProgressDialogFragment progressFragment;

    /**
     * Returns early when a dialog is already up, so a second tap during a request opens no second
     * dialog. The dialog is wrapped in a ProgressDialogFragment and shown through the tab's
     * fragment manager under the tag "prgs_dlg". Both are non-cancelable, so only onError or
     * onSuccess can close it.
     */
    private void showProgress(String title) {
        if (progressDialog != null) {
            return;
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressFragment = new ProgressDialogFragment();
        progressFragment.dialog = progressDialog;
        progressFragment.setCancelable(false);
        progressFragment.show(((MyTabsActivity) getActivity()).currentFragmentManager(), "prgs_dlg");

    }

    /**
     * Runs the getmytoken task with buildTokenParams. On success it tags the returned map with the
     * tapped PointType under PointType.BUNDLE_ID before handing the map to MyRewardsFragment. This
     * lets the gift-point and survey-coin entries share one flow.
     */
    private void fetchToken(String title, final PointType type) {
        showProgress(title);

        HashMap bundle = buildTokenParams();

        apiTask = new ServerTask(TaskType.SFSSTaskType_getmytoken,
                bundle,
                false, getActivity()
                , this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment container) {
                // On failure only the dialog is closed; no screen opens and the user stays on this
                // list.
                dismissProgress();
            }
            @Override
            public void onSuccess(Map<String, Object> data, Context context, Fragment container) {
                dismissProgress();
                // A null map opens nothing, just as an error does.
                if(data != null) {
                    data.put(PointType.BUNDLE_ID, type);

                    // add rather than replace keeps this list underneath. addToBackStack lets Back
                    // remove the rewards screen and show this list again.
                    FragmentTransaction trans = (
                            (MyTabsActivity) getActivity()).
                            currentFragmentManager().
                            beginTransaction();
                    trans.add(
                            ((MyTabsActivity) getActivity()).currentContainerId(),
                            MyRewardsFragment.newInstance((HashMap) data)
                    );
                    trans.addToBackStack(null);
                    trans.commit();
                    
                    // Child screens run without tabs; trackAccountScreen makes the bar visible
                    // again when this list resumes.
                    TabLayout tab = (TabLayout) getActivity().findViewById(R.id.tab_layout);
                    tab.setVisibility(View.GONE);
                }
            }
        };

        apiTask.execute();

    }

    /**
     * Same flow as fetchToken, but it sends no request parameters, adds no tag, and opens
     * MyMembershipFragment.
     */
    private void fetchMemberStatus(String title) {
        showProgress(title);
        apiTask = new ServerTask(TaskType.SFSSTaskType_getmymember,
                null, false, getActivity(),this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment container) {
                dismissProgress();
            }
            @Override
            public void onSuccess(Map<String, Object> data, Context context, Fragment container){
                dismissProgress();
                if (data != null)  {

                    FragmentTransaction trans = (
                            (MyTabsActivity) getActivity()).
                            currentFragmentManager().
                            beginTransaction();
                    trans.add(
                                            ((MyTabsActivity) getActivity()).currentContainerId(),
                            MyMembershipFragment.newInstance((HashMap) data)
                    );
                    trans.addToBackStack(null);
                    trans.commit();

                    TabLayout tab = (TabLayout) getActivity().findViewById(R.id.tab_layout);
                    tab.setVisibility(View.GONE);
                }
            }
        };
        apiTask.execute();
    }

    /**
     * Acts only when the current container is the account container, so a resume while another tab
     * is current changes no title and sends no screen view. When it does act, it sets the title,
     * turns off the up arrow and shows the tab bar. The screen view is sent on each such resume,
     * including the calls made by the back stack listener below.
     */
    private void trackAccountScreen() {
        androidx.appcompat.app.AppCompatActivity activity =
                (androidx.appcompat.app.AppCompatActivity) getActivity();
        int context = ((MyTabsActivity) getActivity()).
                currentContainerId();
        if (context == R.id.container_fragment_account) {
            activity.getSupportActionBar().setTitle(getResources().getString(R.string.fragment_account_info));
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            
            TabLayout tab = (TabLayout) getActivity().findViewById(R.id.tab_layout);
            tab.setVisibility(View.VISIBLE);

            com.google.android.gms.analytics.Tracker t = ((MyTabsActivity) getActivity()).getTracker();
            t.setScreenName("Account");
            t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Builds {"get_my_token_dictionary": {"type": ["surveycoin", "giftpoint"]}}. Both types are
     * always requested, whichever entry was tapped; the PointType travels separately in the result
     * map.
     */
    private HashMap<String, Object> buildTokenParams() {
        HashMap<String, Object> tokenParams = new HashMap<String, Object>();
        HashMap<String, Object> tokenTypes = new HashMap<String, Object>();

        ArrayList<String> arr = new ArrayList<String>();
        arr.add("surveycoin");
        arr.add("giftpoint");

        tokenTypes.put("type", arr);
        tokenParams.put("get_my_token_dictionary", tokenTypes);

        return tokenParams;
    }

    @Override
    public void onResume() {
        super.onResume();

        trackAccountScreen();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the same instance across activity recreation, so the progress fields and apiTask
        // outlive a rotation while a request is in flight.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the items added by the activity or by other fragments, leaving this screen
        // without menu items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                                            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account_info, container, false);
        // The entries come from R.array.list_account_info. The click handler matches them by their
        // text against string resources, so the array must hold exactly those strings or a tap
        // does nothing.
        ArrayList<String> listItems = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.list_account_info)));
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_text, listItems);
        ((ListView) view.findViewById(R.id.listview_account_info)).setAdapter(arrayAdapter);

        ((ListView) view.findViewById(R.id.listview_account_info))
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A tapped text that matches none of the five strings falls through every branch,
                // and nothing happens.
                String querystr = (String)adapterView.getItemAtPosition(position);
                if (querystr.equals(getString(R.string.my_profile))) {

                    Map argMap = new HashMap();
                    // The flag goes in as a boxed Long, not an Integer.
                    int done = 1;
                    argMap.put(AccInfoFragment.MENU_DONE_KEY,
                            (long)done);

                    FragmentTransaction trans = (
                            (MyTabsActivity) getActivity()).
                            currentFragmentManager().
                            beginTransaction();
                    trans.add(
                                    ((MyTabsActivity) getActivity()).currentContainerId(),
                            AccInfoFragment.newInstance(argMap)
                    );
                    trans.addToBackStack(null);
                    trans.commit();
                    TabLayout tab = (TabLayout) getActivity().findViewById(R.id.tab_layout);
                    tab.setVisibility(View.GONE);

                } else if(querystr.equals(
                            getString(R.string.member_status))) {

                    fetchMemberStatus(getString(R.string.please_wait));

                } else if(querystr.equals(getString(R.string.gift_point_manager))) {
                    // The gift and survey entries differ only in the progress title and the
                    // PointType tag that is added to the result.
                    fetchToken(getString(R.string.please_wait), PointType.GIFT_POINTS);
                } else if(querystr.equals(getString(R.string.survey_point_manager))) {
                    fetchToken(getString(R.string.checking_rewards), PointType.SURVEY_COINS);
                } else if(querystr.equals(
                        getString(R.string.invite_friends))) {

                    // Invite friends opens ContactBrowserFragment with an empty map.
                    Map argMap = new HashMap();

                    FragmentTransaction trans = (
                            (MyTabsActivity) getActivity()).
                            currentFragmentManager().
                            beginTransaction();
                    trans.add(
                                    ((MyTabsActivity) getActivity()).currentContainerId(),
                            ContactBrowserFragment.newInstance((HashMap) argMap)
                    );
                    trans.addToBackStack(null);
                    trans.commit();
                    TabLayout tab = (TabLayout) getActivity().findViewById(R.id.tab_layout);
                    tab.setVisibility(View.GONE);
                }

            }
        });
        // Popping a fragment that was added on top leaves the one below already resumed, so the
        // system does not call its onResume again. This listener calls it by hand so the screen
        // now showing reapplies its title and tab visibility. It first looks in the current
        // container and then falls back to the activity's current fragment.
        getChildFragmentManager().
                addOnBackStackChangedListener(new androidx.fragment.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                MyTabsActivity activity =
                        (MyTabsActivity) getActivity();

                Fragment fragment = getChildFragmentManager().
                        findFragmentById(
                                activity.currentContainerId());
                if (null != fragment) {
                    fragment.onResume();
                } else {

                    fragment = activity.currentFragment();

                    if(null != fragment) {
                        fragment.onResume();
                    }
                }
            }
        });

        return view;
    }
}
