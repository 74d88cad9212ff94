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
import androidx.fragment.app.x;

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

    private ServerTask apiTask;

    /**
     * The two fields are set and cleared together, so a non-null dialog means the fragment is also
     * present.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressFragment.Y2();

            progressFragment = null;
            progressDialog = null;
        }

    }

    private ProgressDialog progressDialog;

    private ProgressDialogFragment progressFragment;

    /**
     * Does nothing while a dialog is already showing, so a second tap cannot stack dialogs.
     */
    private void showProgress(String title) {
        if (progressDialog != null) {
            return;
        }
        progressDialog = new ProgressDialog(o0());
        progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressFragment = new ProgressDialogFragment();
        progressFragment.dialog = progressDialog;
        progressFragment.h3(false);
        progressFragment.k3(((MyTabsActivity) o0()).R(), "prgs_dlg");

    }

    /**
     * Requests both token types and opens the rewards screen. The PointType is added to the
     * response so that screen knows which balance to show.
     */
    private void fetchToken(String title, final PointType type) {
        showProgress(title);

        HashMap bundle = buildTokenParams();

        apiTask = new ServerTask(TaskType.SFSSTaskType_getmytoken,
                bundle,
                false, o0()
                , this) {
            @Override
            public void onFailure(TaskResult result, Context context, Fragment container) {
                // On failure the dialog is closed and nothing is pushed; the user stays on this
                // list.
                dismissProgress();
            }
            @Override
            public void onSuccess(Map<String, Object> data, Context context, Fragment container) {
                dismissProgress();
                // A null response payload is treated like a failure: the dialog closes and nothing
                // else happens.
                if(data != null) {
                    data.put(PointType.BUNDLE_ID, type);

                    x trans = (
                            (MyTabsActivity) o0()).
                            R().
                            n();
                    trans.b(
                            ((MyTabsActivity) o0()).currentContainerId(),
                            MyRewardsFragment.newInstance((HashMap) data)
                    );
                    trans.g(null);
                    trans.i();
                    
                    TabLayout tab = (TabLayout) o0().findViewById(R.id.tab_layout);
                    tab.setVisibility(View.GONE);
                }
            }
        };

        apiTask.execute();

    }

    private void fetchMemberStatus(String title) {
        showProgress(title);
        apiTask = new ServerTask(TaskType.SFSSTaskType_getmymember,
                null, false, o0(),this) {
            @Override
            public void onFailure(TaskResult result, Context context, Fragment container) {
                dismissProgress();
            }
            @Override
            public void onSuccess(Map<String, Object> data, Context context, Fragment container){
                dismissProgress();
                if (data != null)  {

                    x trans = (
                            (MyTabsActivity) o0()).
                            R().
                            n();
                    trans.b(
                                            ((MyTabsActivity) o0()).currentContainerId(),
                            MyMembershipFragment.newInstance((HashMap) data)
                    );
                    trans.g(null);
                    trans.i();

                    TabLayout tab = (TabLayout) o0().findViewById(R.id.tab_layout);
                    tab.setVisibility(View.GONE);
                }
            }
        };
        apiTask.execute();
    }

    /**
     * Updates the title and tabs and sends an analytics screen hit, only while the account
     * container is the current one.
     */
    private void trackAccountScreen() {
        androidx.appcompat.app.b activity =
                (androidx.appcompat.app.b) o0();
        int context = ((MyTabsActivity) o0()).
                currentContainerId();
        if (context == R.id.container_fragment_account) {
            activity.B().v(P0().getString(R.string.fragment_account_info));
            activity.B().s(false);
            
            TabLayout tab = (TabLayout) o0().findViewById(R.id.tab_layout);
            tab.setVisibility(View.VISIBLE);

            com.google.android.gms.analytics.g_2 t = ((MyTabsActivity) o0()).getTracker();
            t.x0("Account");
            t.v0(new com.google.android.gms.analytics.e_2().a());
        }
    }

    /**
     * Builds the payload {"get_my_token_dictionary": {"type": ["surveycoin", "giftpoint"]}}.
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
    public void P1() {
        super.P1();

        trackAccountScreen();

    }

    @Override
    public void o1(Bundle savedInstanceState) {
        super.o1(savedInstanceState);
        F2(true);
    }
    @Override
    public void u1(Bundle savedInstanceState) {
        super.u1(savedInstanceState);
        M2(true);
    }

    @Override
    public void x1(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.x1(menu, inflater);
    }

    @Override
    public View y1(LayoutInflater inflater, ViewGroup container,
                                                            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account_info, container, false);
        ArrayList<String> listItems = new ArrayList<String>(Arrays.asList(P0().getStringArray(R.array.list_account_info)));
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(o0(), R.layout.list_item_text, listItems);
        ((ListView) view.findViewById(R.id.listview_account_info)).setAdapter(arrayAdapter);

        ((ListView) view.findViewById(R.id.listview_account_info))
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Menu rows are matched by their localized label, so the string-array resource and
                // these string resources must stay identical.
                String querystr = (String)adapterView.getItemAtPosition(position);
                if (querystr.equals(W0(R.string.my_profile))) {

                    Map argMap = new HashMap();
                    // Passes 1 under MENU_DONE_KEY as a long, not an int.
                    int done = 1;
                    argMap.put(AccInfoFragment.MENU_DONE_KEY,
                            (long)done);

                    x trans = (
                            (MyTabsActivity) o0()).
                            R().
                            n();
                    trans.b(
                                    ((MyTabsActivity) o0()).currentContainerId(),
                            AccInfoFragment.newInstance(argMap)
                    );
                    trans.g(null);
                    trans.i();
                    TabLayout tab = (TabLayout) o0().findViewById(R.id.tab_layout);
                    tab.setVisibility(View.GONE);

                } else if(querystr.equals(
                            W0(R.string.member_status))) {

                    fetchMemberStatus(W0(R.string.please_wait));

                } else if(querystr.equals(W0(R.string.gift_point_manager))) {
                    fetchToken(W0(R.string.please_wait), PointType.GIFT_POINTS);
                } else if(querystr.equals(W0(R.string.survey_point_manager))) {
                    fetchToken(W0(R.string.checking_rewards), PointType.SURVEY_COINS);
                } else if(querystr.equals(
                        W0(R.string.invite_friends))) {

                    Map argMap = new HashMap();

                    x trans = (
                            (MyTabsActivity) o0()).
                            R().
                            n();
                    trans.b(
                                    ((MyTabsActivity) o0()).currentContainerId(),
                            ContactBrowserFragment.newInstance((HashMap) argMap)
                    );
                    trans.g(null);
                    trans.i();
                    TabLayout tab = (TabLayout) o0().findViewById(R.id.tab_layout);
                    tab.setVisibility(View.GONE);
                }

            }
        });
        // After each back-stack change, P1 is called on the fragment now in the current container,
        // so that screen can restore its title and tab visibility.
        u0().
                i(new androidx.fragment.app.n.n_2() {
            @Override
            public void a() {
                MyTabsActivity activity =
                        (MyTabsActivity) o0();

                Fragment fragment = u0().
                        i0(
                                activity.currentContainerId());
                if (null != fragment) {
                    fragment.P1();
                } else {

                    // Falls back to the activity's own record of the current fragment when the
                    // container holds none.
                    fragment = activity.currentFragment();

                    if(null != fragment) {
                        fragment.P1();
                    }
                }
            }
        });

        return view;
    }
}
