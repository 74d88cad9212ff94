/*
 * Shows the user's membership as a one-section list whose rows come from a string array chosen by
 * membership level, with detail text on the status and expiration rows. Initial values come from
 * the map given to newInstance, applied in onActivityCreated through applyMemberInfo. A local
 * "NOTIFY_BUY_QUOTA_FINISH" broadcast, registered in onCreateView and unregistered in
 * onDestroyView, triggers loadMemberInfo, whose response passes through the same applyMemberInfo
 * before the list is redrawn. applyMemberInfo also saves the parsed expiration time in shared
 * preferences, and row taps open an info page, a purchase flow or purchase history in the host
 * MyTabsActivity's current container.
 */
package com.mitenix.asking.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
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
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyMembershipFragment extends Fragment {
    /**
     * The argument map; applyMemberInfo copies server values for "member" and "expiretime" into
     * it.
     */
    private Map memberData;
    private String[] itemLabels;
    /**
     * Locale-formatted expiration date shown on the expiration row; it keeps its earlier value
     * when a response has no usable date.
     */
    String expireText;
    private int memberLevel;
    private ListView listView;
    private SectionedAdapter adapter;
    private ServerTask task;
    private BroadcastReceiver buyQuotaReceiver;

    /**
     * Maps memberLevel to a label array: 1 gives the prime items, 2 the gold items, and 0 or any
     * other value the free items, because resid starts as the free array and the default branch
     * leaves it there. Every branch sets res to getResources(), so only resid varies.
     */
    private String[] getLevelItems() {
        int resid = R.array.my_member_free_items;
        Resources res;
        switch (memberLevel) {
            case 0:
                resid = R.array.my_member_free_items;
                res = getResources();
                break;

            case 1:
                resid = R.array.my_member_prime_items;
                res = getResources();
                break;

            case 2:
                resid = R.array.my_member_gold_items;
                res = getResources();
                break;

            default:
                res = getResources();
                break;
        }
        return res.getStringArray(resid);
    }

    /**
     * Maps a level to a title string id: 1 gives pro_member, 2 gives prime_member, and 0 or any
     * other value, such as 5 or -1, gives free_member.
     */
    public static int getMemberLevelTitle(int level) {
        int result = R.string.free_member;
        switch (level) {
            case 0:
                result = R.string.free_member;
                break;

            case 1:
                result = R.string.pro_member;
                break;

            case 2:
                result = R.string.prime_member;
                break;
        }
        return result;
    }

    private void updateTitle() {
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity ) this.getActivity();
        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.member_status));
    }

    public static MyMembershipFragment newInstance(HashMap item) {
        MyMembershipFragment fragment = new MyMembershipFragment();
        Bundle b = new Bundle();
        b.putSerializable("bundle_item", item);
        fragment.setArguments(b);
        return fragment;
    }

    private void loadMemberInfo() {
        // No parameters are sent. onError does nothing, so a failed request leaves the current
        // level and date on screen.
        task = new ServerTask(TaskType.SFSSTaskType_getmymember, null, false, getActivity(), this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
            }

            @Override
            public void onSuccess(Map<String, Object> data, Context context, Fragment fragment) {
                if (null != data) {
                    applyMemberInfo(data);
                    // Redraws rows with the new level and date; itemLabels is not recomputed here,
                    // so the set of rows chosen in onActivityCreated stays the same.
                    adapter.notifyDataSetChanged();
                }
            }
        };
        task.execute();
    }

    private void applyMemberInfo(Map data) {
        // Reset first, so data without a "member" key means level 0.
        memberLevel = 0;
        if (data.containsKey("member")) {
            Number member = (Number) data.get("member");
            memberLevel = member.intValue();
            // When called with memberData itself, as in onActivityCreated, nothing is copied; a
            // server response is merged into the argument map.
            if (data != memberData) {
                memberData.put("member", member);
            }
        }
        if (data.containsKey("expiretime")) {
            String expiretime = (String) data.get("expiretime");
            // A non-null date is parsed, formatted for display and stored in milliseconds under
            // "member_expiretime" in "MyPreferences"; commit writes synchronously.
            if (expiretime != null) {
                try {
                    Date expire = AppUtils.parseDate(expiretime);
                    expireText = DateFormat.getDateFormat(getActivity()).format(expire);

                    SharedPreferences prefs = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("member_expiretime", expire.getTime());
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (data != memberData) {
                    memberData.put("expiretime", expiretime);
                }
            } else {
                // Only an explicit null removes the stored time; a response without the
                // "expiretime" key leaves both the preference and expireText untouched.
                SharedPreferences prefs = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("member_expiretime");
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so the receiver is active only while a view
        // exists and each new view registers its own receiver.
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
            // Applying the argument map first sets memberLevel and expireText before getLevelItems
            // chooses the rows.
            memberData = (Map) getArguments().getSerializable("bundle_item");
            applyMemberInfo(memberData);
        }

        // Kept so the anonymous adapter can pass the fragment to BuyIabFragment.show, since this
        // inside it refers to the adapter.
        MyMembershipFragment thisFragment = this;
        itemLabels = getLevelItems();
        adapter = new SectionedAdapter(getContext(), listView) {
            @Override
            public int getRowCountInSection(int section) {
                switch (section) {
                    case 0:
                        return itemLabels.length;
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
                        // The status row always gets a freshly inflated icon layout and ignores
                        // convertView; other rows reuse convertView when one is given.
                        if (itemLabels[row].equals(getString(R.string.member_status))) {
                            convertView = getLayoutInflater(null).inflate(R.layout.list_item_text_detail_icon, parent, false);
                        } else if (convertView == null) {
                            convertView = getLayoutInflater(null).inflate(R.layout.list_item_text_detail, parent, false);
                        }

                        TextView title = (TextView) convertView.findViewById(R.id.text_view_title);
                        title.setText(itemLabels[row]);

                        TextView detail = (TextView) convertView.findViewById(R.id.text_view_detail);
                        // Cleared first so a recycled row never keeps the status or date text of
                        // the row it last showed.
                        detail.setText(null);
                        if (itemLabels[row].equals(getString(R.string.member_expiration_date))) {
                            detail.setText(expireText);
                        } else if (itemLabels[row].equals(getString(R.string.member_status))) {
                            detail.setText(getString(getMemberLevelTitle(memberLevel)));
                        }
                        break;
                }
                return convertView;
            }

            @Override
            public void onItemClicked(View row, int section, int item, Map sectionData) {
                switch (section) {
                    case 0:
                        // Taps are matched by the row's visible title against string resources, so
                        // a label must equal one of these strings exactly to do anything.
                        TextView title = (TextView)row.findViewById(R.id.text_view_title);
                        String titleStr = title.getText().toString();
                        if (titleStr.equals(getString(R.string.member_status))) {
                            // The info page is added on top of the current container with a
                            // back-stack entry, so Back returns to this list.
                            androidx.fragment.app.FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();

                            HashMap map = new HashMap();
                            map.put("linkmore_url", getResources().getString(R.string.member_info_url));
                            // LinkMoreFragment receives the page address from resources and a
                            // "hide_url" flag of 1.
                            map.put("hide_url", Long.valueOf(1));
                            transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), LinkMoreFragment.newInstance(map), null);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else if (titleStr.equals(getString(R.string.upgrade_program))) {
                            BuyIabFragment.show(thisFragment, "member", 0);
                        } else if (titleStr.equals(getString(R.string.member_purchase_history))) {
                            HashMap historyMap = new HashMap();
                            // Opens purchase history filtered to the member type.
                            historyMap.put(RewardsHistoryFragment.HistoryType.BUNDLE_ID, RewardsHistoryFragment.HistoryType.TYPE_MEMBER);

                            androidx.fragment.app.FragmentTransaction transaction = ((MyTabsActivity) getActivity()).currentFragmentManager().beginTransaction();
                            transaction.add(((MyTabsActivity) getActivity()).currentContainerId(), RewardsHistoryFragment.newInstance(historyMap));
                            transaction.addToBackStack(null);
                            transaction.commit();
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
        View rootView = inflater.inflate(R.layout.fragment_my_member_ship, container, false);

        listView = (ListView) rootView.findViewById(R.id.listview);

        // Each broadcast with the matching action reloads member info from the server.
        buyQuotaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("NOTIFY_BUY_QUOTA_FINISH")){
                    loadMemberInfo();
            }
        }
    };

    	IntentFilter quotaFilter = new IntentFilter("NOTIFY_BUY_QUOTA_FINISH");
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(buyQuotaReceiver, quotaFilter);

        return rootView;
    }
}
