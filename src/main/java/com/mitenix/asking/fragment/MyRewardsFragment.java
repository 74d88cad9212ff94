/*
 * Shows either the gift-point or the survey-coin screen, chosen by a PointType stored in the
 * argument map under PointType.BUNDLE_ID and defaulting to survey coins. Starting balances come
 * from the argument map through applyTokenData in onActivityCreated. A local
 * "NOTIFY_BUY_QUOTA_FINISH" broadcast, registered with the view in onCreateView and unregistered
 * in onDestroyView, runs loadTokens, which fetches both balances, merges them through the same
 * applyTokenData and redraws the list. Rows come from a string array for the chosen type, and taps
 * are dispatched by the row's title to history, expiring points, redeem or purchase screens in the
 * host MyTabsActivity's current container.
 */
package com.mitenix.asking.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyRewardsFragment extends Fragment {
    /**
     * Stays null when there are no arguments; every check compares against GIFT_POINTS, so null
     * behaves like survey coins.
     */
    private PointType pointType;
    private Map data;
    /**
     * Both balances are kept whatever the type; only the one matching pointType is displayed.
     */
    private int giftPoints;
    private int surveyCoins;
    private String[] labels;
    private ListView listView;
    private SectionedAdapter adapter;
    private ServerTask task;

    private BroadcastReceiver buyQuotaReceiver;

    private void updateTitle() {
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity ) this.getActivity();
        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        String newTitle = PointType.GIFT_POINTS == pointType
                ? getResources().getString(R.string.gift_point_manager)
                : getResources().getString(R.string.survey_point_manager);
        actionBar.setTitle(newTitle);
    }
    /**
     * Builds {"get_my_token_dictionary": {"type": ["surveycoin", "giftpoint"]}}, so both balances
     * are requested whichever screen is shown.
     */
    private HashMap<String, Object> buildTokenRequestMap() {
        HashMap<String, Object> baseMap = new HashMap();

        HashMap param = new HashMap();
        ArrayList typeArray = new ArrayList();
        typeArray.add("surveycoin");
        typeArray.add("giftpoint");
        param.put("type", typeArray);

        baseMap.put("get_my_token_dictionary", param);
        return baseMap;
    }

    public static MyRewardsFragment newInstance(HashMap item) {
        MyRewardsFragment fragment = new MyRewardsFragment();
        Bundle b = new Bundle();
        b.putSerializable("bundle_item", item);
        fragment.setArguments(b);
        return fragment;
    }

    private void loadTokens() {
        HashMap map = buildTokenRequestMap();
        // onError does nothing, so the balances on screen stay as they were after a failure.
        task = new ServerTask(TaskType.SFSSTaskType_getmytoken, map, false, getActivity(), this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
            }

            @Override
            public void onSuccess(Map<String, Object> data, Context context, Fragment fragment) {
                if (null != data) {
                    applyTokenData(data);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        task.execute();
    }

    /**
     * Each key is optional: a missing key keeps the previous count, and intValue truncates
     * fractions. Server values are copied into the argument map unless data is that map itself, as
     * in onActivityCreated.
     */
    private void applyTokenData(Map data) {
        if (data.containsKey("giftpoint")) {
            Number giftpoint = (Number) data.get("giftpoint");
            giftPoints = giftpoint.intValue();
            if (data != this.data) {
                this.data.put("giftpoint", giftpoint);
            }
        }
        if (data.containsKey("surveycoin")) {
            Number surveycoin = (Number) data.get("surveycoin");
            surveyCoins = surveycoin.intValue();
            if (data != this.data) {
                this.data.put("surveycoin", surveycoin);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(buyQuotaReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();

        TabLayout tabLayout = getActivity().findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            // The argument map must be a HashMap; the type and starting balances are read from it.
            data = (HashMap) getArguments().getSerializable("bundle_item");
            // Default type when the map has no PointType entry.
            pointType = PointType.SURVEY_COINS;
            if (data.containsKey(PointType.BUNDLE_ID)) {
                // The stored value must be a PointType constant, or the cast fails.
                pointType = (PointType) data.get(PointType.BUNDLE_ID);
            }
            applyTokenData(data);
        }

        // The label array decides which rows exist and so which taps are possible.
        if (PointType.GIFT_POINTS == pointType) {
            labels = getResources().getStringArray(R.array.gift_point_list_items);
        } else {
            labels = getResources().getStringArray(R.array.survey_coin_list_items);
        }

        // Kept so the anonymous adapter can pass the fragment to BuyIabFragment.show.
        MyRewardsFragment thisFragment = this;
        adapter = new SectionedAdapter(getContext(), listView) {
            @Override
            public int getRowCountInSection(int section) {
                switch (section) {
                    case 0:
                        return labels.length;
                }
                return 0;
            }

            @Override
            public int getSectionCount() {
                return 1;
            }

            @Override
            public View getItemView(View convertView, ViewGroup parent, int section, int row, Map item) {
                switch (section) {
                    case 0:
                        if (convertView == null) {
                            convertView = getLayoutInflater(null).inflate(R.layout.list_item_text_detail, parent, false);
                        }

                        TextView title = (TextView) convertView.findViewById(R.id.text_view_title);
                        title.setText(labels[row]);

                        TextView detail = (TextView) convertView.findViewById(R.id.text_view_detail);
                        detail.setText(null);
                        // Either balance label shows the count for the current type; for example,
                        // with GIFT_POINTS and giftPoints 250 the detail reads "250".
                        if (labels[row].equals(getString(R.string.remaining_points)) || labels[row].equals(getString(R.string.remaining_survey_coins))) {
                            detail.setText(PointType.GIFT_POINTS == pointType
                                    ? String.format("%d", giftPoints)
                                    : String.format("%d", surveyCoins));
                        }
                        break;
                }
                return convertView;
            }

            @Override
            public void onItemClicked(View row, int section, int item, Map sectionData) {
                switch (section) {
                    case 0:
                        TextView title = (TextView)row.findViewById(R.id.text_view_title);
                        // Taps are matched by the row's visible title, so labels must equal these
                        // string resources exactly; an unmatched title does nothing.
                        String titleStr = title.getText().toString();
                        if (titleStr.equals(getString(R.string.remaining_points))) {
                            // Do nothing
                        } else if (titleStr.equals(getString(R.string.history))) {
                            HashMap historyMap = new HashMap();
                            // The history screen is filtered to gift points or survey coins to
                            // match this screen.
                            historyMap.put(RewardsHistoryFragment.HistoryType.BUNDLE_ID,
                                    PointType.GIFT_POINTS == pointType
                                            ? RewardsHistoryFragment.HistoryType.TYPE_GIFTPOINT
                                            : RewardsHistoryFragment.HistoryType.TYPE_SURVEYCOIN);

                            androidx.fragment.app.FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
                            transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), RewardsHistoryFragment.newInstance(historyMap));
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else if (titleStr.equals(getString(R.string.expiring_points))) {
                            androidx.fragment.app.FragmentTransaction transaction;
                            transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
                            // ExpiringPointsFragment gets no argument map and fetches its own
                            // data.
                            transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), ExpiringPointsFragment.newInstance(null));
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else if (titleStr.equals(getString(R.string.redeem))) {
                            HashMap map = new HashMap();
                            // Redeem receives the current gift-point balance as an Integer under
                            // "giftpoint".
                            map.put("giftpoint", giftPoints);

                            androidx.fragment.app.FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
                            transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), RedeemFragment.newInstance(map));
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else if (titleStr.equals(getString(R.string.remaining_survey_coins))) {
                            // Do nothing
                        } else if (titleStr.equals(getString(R.string.purchase))) {
                            // Starts the purchase flow for "surveycoin" with 0 as its last
                            // argument.
                            BuyIabFragment.show(thisFragment, "surveycoin", 0);
                        }
                        break;
                }
            }
        };
        adapter.reloadSections();
        listView.setAdapter(adapter);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_rewards, container, false);

        listView = (ListView) rootView.findViewById(R.id.listview);

        // Each broadcast with the matching action refetches both balances.
        buyQuotaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("NOTIFY_BUY_QUOTA_FINISH")) {
                    loadTokens();
            }
        }
    };

    	IntentFilter quotaFilter = new IntentFilter("NOTIFY_BUY_QUOTA_FINISH");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(buyQuotaReceiver, quotaFilter);

        return rootView;
    }

    /**
     * Screen type stored in the argument map; each constant carries an int code.
     */
    enum PointType {
        SURVEY_COINS(0),
        GIFT_POINTS(1);

        private int intValue;

        private PointType(int value) {
            intValue = value;
        }

        /**
         * Key for the type in the argument map; getSimpleName makes it "PointType".
         */
        public static final String BUNDLE_ID = PointType.class.getSimpleName();
    }
}
