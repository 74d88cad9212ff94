/*
 * Shows a one-section list of upcoming point expirations, each row a locale-formatted date with a
 * point count. When the activity is created, onActivityCreated creates the two parallel lists if
 * absent, binds a SectionedAdapter that reads them, and calls loadExpiringPoints unless a request
 * is already held in task. The request's success callback appends the parsed entries and reloads
 * the sections; a progress dialog hosted in a child DialogFragment covers the request. Because
 * onCreate retains the instance, the lists and task survive activity re-creation while the view
 * and adapter are rebuilt.
 */
package com.mitenix.asking.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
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
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.network.ServerTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpiringPointsFragment extends Fragment {
    private ListView listView;
    private SectionedAdapter adapter;
    /**
     * Set when a request starts and checked in onActivityCreated so a rebuilt view does not start
     * a second one. onError clears it, but onSuccess leaves it set, so after a successful load a
     * re-created view reuses the retained lists instead of reloading.
     */
    private ServerTask task;

    private ProgressDialog progressDialog;
    private ProgressDialogFragment progressFragment;

    /**
     * Parallel lists: index i of expiringDates and of expiringPoints describe the same entry. They
     * are only appended together in onSuccess, so their sizes stay equal, which getItemView relies
     * on when it reads both with the same row index.
     */
    private List<String> expiringDates;
    private List<Number> expiringPoints;

    /**
     * Keyed on progressDialog; clearing both references lets a later showProgress build a new
     * dialog.
     */
    private void hideProgress() {
        if (null != progressDialog) {
            progressFragment.dismiss();
            progressFragment = null;
            progressDialog = null;
        }
    }

    private void showProgress(String title) {
        // At most one dialog at a time: a call while one is showing keeps the first dialog and its
        // title.
        if (null != progressDialog) {
            return;
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        // The dialog is shown through a non-cancelable hosting fragment
        progressFragment = new ProgressDialogFragment();
        progressFragment.dialog = progressDialog;
        progressFragment.setCancelable(false);
        // Shown through the child fragment manager, so the hosting dialog fragment belongs to this
        // fragment rather than to the activity.
        progressFragment.show(getChildFragmentManager(), "prgs_dlg");
    }

    private void loadExpiringPoints() {
        // Request parameters: a single "type" entry of "giftpoint".
        HashMap map = new HashMap();
        map.put("type", "giftpoint");

        // Show progress
        showProgress(getString(R.string.loading));

        task = new ServerTask(TaskType.SFSSTaskType_getmytokenexpirelist, map, false, getActivity(), this) {
            @Override
            public void onError(TaskResult result, Context context, Fragment fragment) {
                hideProgress();
                task = null;
            }

            @Override
            public void onSuccess(Map<String, Object> data, Context context, Fragment fragment) {
                hideProgress();

                // The response's "giftpoint" value is read as a list of maps; items that are not
                // maps, or lack "expiretime" or "giftpoint", are skipped. For example, a list of
                // one complete map, one string and one map with only "expiretime" adds one row.
                // Entries are appended, not replaced.
                List expires = (List)data.get("giftpoint");
                for (Object item : expires) {
                    if (item instanceof Map) {
                        Map map = (Map) item;
                        if (map.containsKey("expiretime") && map.containsKey("giftpoint")) {
                            expiringDates.add((String)map.get("expiretime"));
                            expiringPoints.add((Number)map.get("giftpoint"));
                        }
                    }
                }
                // Sections are reloaded so the row count picks up the newly appended entries.
                adapter.reloadSections();
            }
        };
        task.execute();
    }

    private void updateTitle() {
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity ) this.getActivity();
        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.expiring_points));
    }

    /**
     * The map is cast to Serializable, so it must be a serializable Map such as HashMap; a null
     * map passes the cast and is stored as null.
     */
    public static ExpiringPointsFragment newInstance(Map item) {
        ExpiringPointsFragment fragment = new ExpiringPointsFragment();
        Bundle b = new Bundle();
        b.putSerializable("bundle_item", (Serializable) item);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();

        // The host activity's tab bar is hidden while this screen is resumed.
        TabLayout tabLayout = getActivity().findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            HashMap bundleItem = (HashMap) getArguments().getSerializable("bundle_item");
        }
        // Only created when absent; since the instance is retained, a rebuilt view keeps entries
        // already loaded.
        if (expiringDates == null) {
            expiringDates = new ArrayList<>();
            expiringPoints = new ArrayList<>();
        }

        // Built on every view creation and bound to listView, which onCreateView has already
        // assigned.
        adapter = new SectionedAdapter(getContext(), listView) {
            @Override
            public int getRowCountInSection(int section) {
                switch (section) {
                    case 0:
                        return expiringDates.size();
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
                        // All rows share one layout, so a recycled row is reused as is and only a
                        // missing one is inflated.
                        if (convertView == null) {
                            convertView = getLayoutInflater(null).inflate(R.layout.list_item_text_detail, parent, false);
                        }

                        TextView title = (TextView) convertView.findViewById(R.id.text_view_title);
                        TextView detail = (TextView) convertView.findViewById(R.id.text_view_detail);
                        detail.setText(null);

                        String dateStr = expiringDates.get(row);
                        // The server string is parsed with AppUtils.parseDate and reformatted with
                        // the device's short date format; on any exception the raw string is shown
                        // unchanged.
                        try {
                            Date date = AppUtils.parseDate(dateStr);
                            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                            dateStr = dateFormat.format(date);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        title.setTextColor(Color.BLACK);
                        title.setText(dateStr);
                        // intValue truncates a fractional count, so 120.7 is shown as "120"
                        // followed by the points label.
                        detail.setText(String.format("%d %s", expiringPoints.get(row).intValue(), getString(R.string.points)));
                        break;
                }
                return convertView;
            }
        };
        // Reloading before binding makes the list show entries retained from an earlier view
        // straight away.
        adapter.reloadSections();
        listView.setAdapter(adapter);

        if (task == null) {
            loadExpiringPoints();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance is what keeps task and both lists across activity re-creation.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes items added by the activity or other fragments, so this screen
        // shows none.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_rewards_expiring_points, container, false);

        listView = (ListView) rootView.findViewById(R.id.listview);
        return rootView;
    }
}
