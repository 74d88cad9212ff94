/*
 * Shows a paged history of reward entries of one kind, gift points, survey coins or membership
 * purchases, chosen by a HistoryType in the arguments map. onCreateView builds the list and a
 * detached "more" footer button; onActivityCreated then reads the type, wraps the shared items
 * list in a one-section adapter and requests the first page. Each loadHistory call asks the server
 * for pageSize entries starting at offset, appends the returned maps, advances offset, and
 * attaches or detaches the footer depending on whether a full page came back. The progressDialog
 * field keeps at most one dialog on screen.
 */
package com.mitenix.asking.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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

public class RewardsHistoryFragment extends Fragment {
	/**
	 * Rows in the order received, appended across pages; the adapter below reads this list
	 * directly.
	 */
	private List<Map> items;
	private SectionedAdapter adapter;
	private ListView listView;
	/**
	 * Both the limit sent to the server and the threshold for expecting more pages; being static,
	 * a change affects every instance.
	 */
	public static int pageSize = 20;
	/**
	 * Tracks whether footerView is currently attached to the list; starts false.
	 */
	private boolean hasMore;
	/**
	 * Count of map entries received so far, sent as the start position of the next request.
	 */
	private int offset;
	private HistoryType historyType;
	private Button moreButton;
	private View footerView;
	private ServerTask request;
	private ProgressDialog progressDialog;
	
	/**
	 * Nulling the field lets showProgress create a fresh dialog next time.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showProgress(String message) {
		if (progressDialog != null) {//it is already shown.
			return;
		}

		// Not cancelable, so it stays until onSuccess or onError dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	@SuppressWarnings("rawtypes")
	private void loadHistory() {
		Map parameters = new HashMap();

		parameters.put("offset", Long.valueOf(offset));
		parameters.put("limit", Long.valueOf(pageSize));

		// Gift points and survey coins share the token-log request and differ only by the "type"
		// parameter; member history uses its own request with no type, and any other value returns
		// before a dialog is shown.
		TaskType taskType = null;
		if (HistoryType.TYPE_GIFTPOINT == historyType) {
			taskType = TaskType.SFSSTaskType_getmytokenlog;
			parameters.put("type", "giftpoint");
		} else if (HistoryType.TYPE_SURVEYCOIN == historyType) {
			taskType = TaskType.SFSSTaskType_getmytokenlog;
			parameters.put("type", "surveycoin");
		} else if (HistoryType.TYPE_MEMBER == historyType) {
			taskType = TaskType.SFSSTaskType_getmymemberlog;
		} else {
			return;
		}

		showProgress(getString(R.string.loading));
		request = new ServerTask(taskType, parameters, false, getActivity(), this) {

			@Override
			public void onSuccess(Map<String, Object> retVal, Context context,
					Fragment fragment) {
				dismissProgress();
				if (retVal != null) {
					
					// The reply list is read under a key named after the history type, matching
					// the type sent in the request.
					String key = null;
					if (HistoryType.TYPE_GIFTPOINT == historyType) {
						key = "giftpoint";
					} else if (HistoryType.TYPE_SURVEYCOIN == historyType) {
						key = "surveycoin";
					} else if (HistoryType.TYPE_MEMBER == historyType) {
						key = "member";
					} else {
						return;
					}
								
					List more = (List) retVal.get(key);
					
					// Only map entries are kept and counted into offset; anything else in the list
					// is skipped.
					for (Object item : more) {
						if (item instanceof Map) {
							items.add((Map) item);
							offset++;
						}
					}
					
					// A short page means the end was reached, a full page means more may follow.
					// Example with pageSize 20: a first reply of 20 attaches the footer and sets
					// hasMore; a next reply of 7 detaches it. If the last page is exactly 20, one
					// more tap returns 0 entries and then detaches it.
					boolean localHasMore = false;
					if (more.size() < pageSize) {
						// Checking hasMore keeps removeFooterView from running on a footer that is
						// not attached, and the branch below from adding it twice.
						if (hasMore && footerView != null) {
							listView.removeFooterView(footerView);
							// re-attach the adapter on API levels below 19
							if (Build.VERSION.SDK_INT < 19) {
								listView.setAdapter(adapter);
							}
						}
						localHasMore = false;
					} else {
						if (!hasMore && footerView != null) {
							listView.addFooterView(footerView);
							// re-attach the adapter on API levels below 19
							if (Build.VERSION.SDK_INT < 19) {
								listView.setAdapter(adapter);
							}
						}
						localHasMore = true;
					}

					hasMore = localHasMore;
					// Rebuilds section data from items so the appended rows are drawn.
					adapter.reloadSections();
				}									
			}

			@Override
			public void onError(TaskResult whereItFailed, Context context,
					Fragment fragment) {
				// Items, offset and footer are left as they were, so tapping the button again
				// retries the same offset.
				dismissProgress();				
			}			
		};
		request.execute();		
	}
	
	private void updateActionBarTitle() {
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.history));
	}

	/**
	 * The map is stored under "bundle_item" and read back in onActivityCreated as a HashMap, so
	 * callers pass a serializable HashMap holding a HistoryType under HistoryType.BUNDLE_ID.
	 */
	public static RewardsHistoryFragment newInstance(Map parameters) {
		RewardsHistoryFragment fragment = new RewardsHistoryFragment();

		Bundle args = new Bundle();
		args.putSerializable("bundle_item", (Serializable)parameters);
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		updateActionBarTitle();
		// The tab bar is hidden while history is shown; the public survey screen makes it visible
		// again on its own resume.
		TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tab_layout);
		tabLayout.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		// Survey coins are the default when there are no arguments or the map has no type entry.
		historyType = HistoryType.TYPE_SURVEYCOIN;
		if (getArguments() != null) {				
			@SuppressWarnings("unchecked")
			Map parameters = (HashMap)getArguments().getSerializable("bundle_item");			
			if (parameters.containsKey(HistoryType.BUNDLE_ID)) {					
				historyType = (HistoryType) parameters.get(HistoryType.BUNDLE_ID);
			}
			offset = 0;
		}
		
		items = new ArrayList<Map>();
	    // Single section whose row count is items.size(), so rows appended by loadHistory appear
	    // after reloadSections.
	    adapter = new SectionedAdapter(getContext(), listView) {
			@Override
			public int getSectionCount() {
				return 1;
			}

			@Override
			public int getRowCountInSection(int section) {
				if (0 == section) {
					return items.size();
				}
				return 0;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public View getItemView(View convertView, ViewGroup parent, int section, int row, Map parameters) {
				View view = convertView;
				if (0 == section) {
					if (view == null) {
						view = getLayoutInflater(null).inflate(R.layout.list_item_text_detail, parent, false);																				
					}
															
					TextView text1 = (TextView) view.findViewById(R.id.text_view_title);
					TextView text2 = (TextView) view.findViewById(R.id.text_view_detail);
					
					// Cleared first because a recycled view may still hold text from another row.
					text2.setText(null);
					
					Map item = items.get(row);										
					// Point and coin rows show a signed change with its unit and description.
					// Example: change 5 with the coins unit gives "+5 <coins>  [description]" in
					// black; change -3 gives "-3 ..." in red. A missing change shows +0, and a
					// missing description prints as "null" through %s.
					if ((HistoryType.TYPE_GIFTPOINT == historyType) || (HistoryType.TYPE_SURVEYCOIN == historyType)) {							
						int point = 0;
						if (item.containsKey("change")) {
							point = ((Number)item.get("change")).intValue();
						}
						String description = null;
						if (item.containsKey("description")) {
							description = (String) item.get("description");
						}
						String pointDescription = null;
						if (HistoryType.TYPE_GIFTPOINT == historyType) {
							pointDescription = getString(R.string.points);
						} else if (HistoryType.TYPE_SURVEYCOIN == historyType) {
							pointDescription = getString(R.string.coins);
						}
							
						String str;
						if (point >= 0) {
							str = String.format("+%d %s  [%s]",point, pointDescription, description);
							text1.setTextColor(Color.BLACK);
						} else {
							str = String.format("%d %s  [%s]",point, pointDescription, description);
							text1.setTextColor(Color.RED);
						}						
						text1.setText(str);
	
						// The server time is reformatted in the device's date format; if parsing
						// or formatting throws, the raw string stays and is shown as is.
						String createtime = null;
						if (item.containsKey("createtime")) {
							createtime = (String)item.get("createtime");
							try {
								Date parsedDate = AppUtils.parseDate(createtime);
								createtime = DateFormat.getDateFormat(getActivity()).format(parsedDate);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						text2.setText(createtime);																			
					} else {
						// Membership rows put the purchase date on the first line and description,
						// currency and price on the second.
						String purchase_date = null;
						if (item.containsKey("purchase_date")) {
							purchase_date = (String)item.get("purchase_date");							
							try {
								Date parsedDate = AppUtils.parseDate(purchase_date);
								purchase_date = DateFormat.getDateFormat(getActivity()).format(parsedDate);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						text1.setText(purchase_date);
						text1.setTextColor(Color.BLACK);
						
						String description = null;
						if (item.containsKey("description")) {
							description = (String) item.get("description");
						}
						
						String currency = null;
						if (item.containsKey("currency")) {
							currency = (String) item.get("currency");
						}
						
						String productprice = null;
						if (item.containsKey("productprice")) {
							productprice = (String) item.get("productprice");
						}
						
						String detailText = String.format("%s %s %s", description, currency, productprice);
						text2.setText(detailText);
					}
				}
				
				return view;
			}
	    };

	    adapter.reloadSections();
	    // listView was found in onCreateView, which the lifecycle runs before onActivityCreated.
	    listView.setAdapter(adapter);

	    // Fetches the first page from offset 0.
	    loadHistory();

	    setHasOptionsMenu(true);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears menu items contributed by other fragments and adds none of its own.
		menu.clear();
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_my_rewards_history, container, false);
				
		// footer button that loads older entries
		int layout = R.layout.list_item_middle_button;		
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once and left detached; the success handler attaches it when a full page
		// arrives.
		footerView = layoutInflater.inflate(layout, null, false);
		moreButton = (Button) footerView.findViewById(R.id.button);
		moreButton.setText(getString(R.string.earlier_history));
		moreButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Each tap fetches the next page from the current offset.
				loadHistory();
			}						
		});
		        				
		// listView			
		listView = (ListView) rootView.findViewById(R.id.listview);
				
		return rootView;
	}
	
	/**
	 * Selects which history is listed; passed in the arguments map under BUNDLE_ID, which is the
	 * simple name "HistoryType". Each constant carries an int value.
	 */
	enum HistoryType {
		TYPE_GIFTPOINT(1),
		TYPE_SURVEYCOIN(2),
		TYPE_MEMBER(3);
		
		private int intValue = 0;
		
		HistoryType(int intValue) {
			this.intValue = intValue;
		}
		
		public static final String BUNDLE_ID = HistoryType.class.getSimpleName();
	}
}
