/*
 * Fetches the store products of one type, buys the tapped one through Billing and reports the
 * receipt to the server. show pushes the fragment onto the current tab's back stack with its type
 * and minimum coin count. onActivityCreated fills in the hint, wires the list to the shared
 * products list and submits getiapid. onTaskResult handles both server replies: getiapid appends
 * rows to products, which the adapter reads directly. After buyiabreceipt succeeds it broadcasts
 * NOTIFY_BUY_QUOTA_FINISH and pops itself off the stack.
 */
package com.mitenix.asking.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import billing.Billing;

/**
 * Purchase screen: lists the store products of one type ("member" or "surveycoin") from getiapid,
 * each with its title, price and detail, buys the tapped one through the billing library, sends
 * its receipt with buyiabreceipt and then broadcasts NOTIFY_BUY_QUOTA_FINISH.
 */
public class BuyIabFragment extends Fragment implements TaskResultListener {
    private ListView listView;
    private TextView textView;
    /**
     * The adapter's backing list: onTaskResult appends to this same instance, so replacing it
     * would leave the adapter showing the old list.
     */
    private List<Map> products = new ArrayList<Map>();
    private ArrayAdapter<Map> adapter;

    /**
     * The host activity must be a MyTabsActivity; the fragment is added over the current one, not
     * swapped in, so Back returns to the caller.
     */
    public static void show(Fragment fragment, String type, int minCoins) {
        BuyIabFragment buyFragment = new BuyIabFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putInt("min_coins", minCoins);
        buyFragment.setArguments(args);

        MyTabsActivity activity = (MyTabsActivity) fragment.getActivity();
        FragmentTransaction transaction = activity.currentFragmentManager().beginTransaction();
        transaction.add(activity.currentContainerId(), buyFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buy_iab, container, false);
        textView = (TextView) view.findViewById(R.id.text_view_detail);
        listView = (ListView) view.findViewById(R.id.listView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getInt gives 0 when the key is missing, and any value of 0 or less keeps the layout's
        // default text.
        int minCoins = getArguments().getInt("min_coins");
        if (minCoins > 0) {
            // For example, minCoins 5 is put into the string's single number placeholder.
            textView.setText(String.format(getString(R.string.please_purchase_at_least_survey_coins), minCoins));
        }

        adapter = new ArrayAdapter<Map>(getContext(), R.layout.list_item_buy_iab, products) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so each call rewrites all three text fields and the
                // visibility on whatever view it gets.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_buy_iab, parent, false);
                }
                // String.valueOf turns a missing key into the text "null" rather than failing.
                Map product = getItem(position);
                ((TextView) convertView.findViewById(R.id.text_view_title)).setText(String.valueOf(product.get("title")));
                ((TextView) convertView.findViewById(R.id.text_view_price)).setText(String.valueOf(product.get("price")));
                ((TextView) convertView.findViewById(R.id.text_view_detail)).setText(String.valueOf(product.get("detail")));
                // The row layout's average field has no use on this screen, so it is always
                // hidden.
                convertView.findViewById(R.id.text_view_average).setVisibility(View.GONE);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An unpaid or cancelled purchase gives no receipt: nothing is sent and the screen says so.
                HashMap<String, Object> receipt = Billing.purchase((String) products.get(position).get("iapid"));
                if (receipt == null) {
                    AppUtils.showAlert(getString(R.string.purchase_not_completed), getActivity());
                } else {
                    // The receipt carries the same type the product list was loaded with.
                    receipt.put("type", getArguments().getString("type"));
                    Map params = new HashMap();
                    params.put("buy_iab_receipt_dictionary", receipt);
                    // The fragment is passed as both owner and listener, so the server's answer
                    // comes back to onTaskResult.
                    App.taskQueue.submit(TaskType.SFSSTaskType_buyiabreceipt, params, BuyIabFragment.this, false, getActivity(), BuyIabFragment.this);
                }
            }
        });

        Map params = new HashMap();
        params.put("type", getArguments().getString("type"));
        App.taskQueue.submit(TaskType.SFSSTaskType_getiapid, params, this, false, getActivity(), this);
        // Without this, onCreateOptionsMenu would not run and the menu items of the screen below
        // would stay visible.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.purchase));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items put there by the host activity or by earlier screens.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult result) {
        // A non-null result is treated as a failed request and ignored. Once the fragment is
        // detached, getContext and getActivity return null, so late replies are dropped.
        if (result != null || !isAdded()) {
            return;
        }
        if (TaskType.SFSSTaskType_getiapid == task.taskType) {
            // A reply without a list under iapids adds nothing. Replies are never cleared first,
            // so a second getiapid answer would append its products after the first.
            if (task.result.get("iapids") instanceof List) {
                products.addAll((List<Map>) task.result.get("iapids"));
            }
            adapter.notifyDataSetChanged();
        } else if (TaskType.SFSSTaskType_buyiabreceipt == task.taskType) {
            // The broadcast goes out before the pop, while the context is still attached.
            AppUtils.sendLocalBroadcast(getContext(), "NOTIFY_BUY_QUOTA_FINISH");
            ((MyTabsActivity) getActivity()).currentFragmentManager().popBackStack();
        }
    }
}
