/*
 * Shows the public-survey tab as a pull-to-refresh list with an empty view, plus an options menu
 * whose info item pushes a link page onto the current tab's back stack. The action bar title, tab
 * bar and analytics screen view are updated only while the public container is the active one.
 * Swiping down runs a background task whose completion ends the refresh indicator. A child
 * back-stack listener calls onResume on whichever fragment is now on top, so title and menu follow
 * navigation.
 */
package com.mitenix.asking.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.Activity.MyTabsActivity;

import java.util.HashMap;
import java.util.Map;

public class PublicSurveyFragment extends Fragment {

	private ListView listView;
	private SwipeRefreshLayout refreshLayout;
	private ArrayAdapter<Object> adapter;
	
	public PublicSurveyFragment() {
	}

	/**
	 * Does nothing unless the activity's current container is the public one, so resuming this
	 * fragment behind another tab leaves that tab's title and tab bar alone; assumes the host
	 * activity is a MyTabsActivity, otherwise the cast throws.
	 */
	private void updateTitle() {	
		MyTabsActivity activity = (MyTabsActivity)getActivity();
		if (activity.currentContainerId() == R.id.container_fragment_public) {
			AppCompatActivity actionBarActivity = (AppCompatActivity) getActivity();
			actionBarActivity.getSupportActionBar().setTitle(getResources().getString(R.string.fragment_public_survey));
			actionBarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			
			TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tab_layout);
			tabLayout.setVisibility(View.VISIBLE);
			
			Tracker t = activity.getTracker();
			t.setScreenName("Public");			
			t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());			
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, including the direct onResume calls made by the back-stack
		// listener below.
		updateTitle();
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		SectionedAdapter adapter = new SectionedAdapter(getContext(), listView) {
			@Override
			public boolean isEmpty() {
				return true;
			}
		};
		
		setHasOptionsMenu(true);
	}

	@SuppressWarnings("deprecation")	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first removes items other fragments added, so only the public_main entries
		// show.
		menu.clear();
		inflater.inflate(R.menu.public_main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.show_public_info:
			{
				MyTabsActivity activity = (MyTabsActivity) getActivity();
				FragmentManager fragmentManager = activity.currentFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				
				// The link page gets the public info URL from resources and a hide_url entry of 1
				// as a Long.
				Map parameters = new HashMap();
				parameters.put("linkmore_url", getResources().getString(R.string.public_info_url));
				parameters.put("hide_url", 1L);
				
				// Adding rather than replacing, together with addToBackStack, lets Back pop the
				// link page and reveal this list again.
				transaction.add(activity.currentContainerId(), LinkMoreFragment.newInstance(parameters), null);
				transaction.addToBackStack(null);
				transaction.commit();
			}
			break;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
		// Reached only for the info item; true marks it handled, while other ids were passed to
		// super above.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {				
		View rootView = inflater.inflate(R.layout.fragment_public_survey, container, false);
		
		View emptyView = rootView.findViewById(R.id.survey_folder_empty_view);
		listView = (ListView) rootView.findViewById(R.id.listView);		
		// The ListView shows this view instead of rows whenever its adapter is absent or reports
		// empty.
		listView.setEmptyView(emptyView);
		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshSurveys();					
			}
	    });
		
		// When the child back stack changes, the fragment in the current container is looked up in
		// the child manager first and the activity's current fragment second, and its onResume is
		// called directly so it can reapply its title and tab bar.
		getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				
				MyTabsActivity activity = (MyTabsActivity)getActivity();
				Fragment fragment = getChildFragmentManager().findFragmentById(activity.currentContainerId());	
				if (fragment != null) {
			        fragment.onResume();			        
				} else {
					fragment = activity.currentFragment();
					if (fragment != null) {
				        fragment.onResume();
				    }
				}					   
			}
        });
	
		return rootView;
	}

	private void refreshSurveys() {
		RefreshTask refreshTask = new RefreshTask();
		refreshTask.execute();
	}
	
	/**
	 * Background step only logs; all UI work happens in onPostExecute, which runs on the main
	 * thread.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			AppUtils.logDebug("doInBackground: ");					
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AppUtils.logDebug("onPostExecute: ");
			
			super.onPostExecute(result);
			
			// Passing null means no rows are added; the call only stops the spinner.
			onRefreshed(null);
		}
	}
	
	/**
	 * With null or empty items only the spinner stops; otherwise one empty-string entry is added
	 * to adapter per item.
	 */
	private void onRefreshed(String[] items) {
        if (items != null && items.length > 0) {
        	for (String item : items) {
        		adapter.add("");
        	}
        }
        refreshLayout.setRefreshing(false);
    }
}
