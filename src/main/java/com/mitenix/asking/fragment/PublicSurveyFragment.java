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
import com.mitenix.asking.AppUtils2;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;
import com.mitenix.asking.Activity.MyTabsActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Public survey tab: the title and the tab bar are set only while its own container is current,
 * and a screen view is sent to the tracker.
 */
public class PublicSurveyFragment extends Fragment {

	private ListView listView;
	private SwipeRefreshLayout refreshLayout;
	private ArrayAdapter<Object> adapter;
	
	public PublicSurveyFragment() {
	}

	private void updateTitle() {	
		MyTabsActivity activity = (MyTabsActivity)o0();
		if (activity.currentContainerId() == R.id.container_fragment_public) {
			AppCompatActivity actionBarActivity = (AppCompatActivity) o0();
			actionBarActivity.B().v(P0().getString(R.string.fragment_public_survey));
			actionBarActivity.B().s(false);
			
			TabLayout tabLayout = (TabLayout) o0().findViewById(R.id.tab_layout);
			tabLayout.setVisibility(View.VISIBLE);
			
			Tracker t = activity.getTracker();
			t.x0("Public");			
			t.v0(new com.google.android.gms.analytics.e_2().a());			
		}
	}

	@Override
	public void P1() {
		super.P1();

		updateTitle();
		F2(true);
	}

	@Override
	public void o1(Bundle savedInstanceState) {
		super.o1(savedInstanceState);
		
		// This adapter is local and never attached to the list, and its isEmpty always returns
		// true.
		SectionedAdapter adapter = new SectionedAdapter(v0(), listView) {
			@Override
			public boolean isEmpty() {
				return true;
			}
		};
		
		F2(true);
	}

	@SuppressWarnings("deprecation")	
	@Override
	public void x1(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.public_main, menu);
		super.x1(menu, inflater);
	}
		
	@Override
	public boolean I1(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.show_public_info:
			{
				MyTabsActivity activity = (MyTabsActivity) o0();
				FragmentManager fragmentManager = com.mitenix.asking.R();
				FragmentTransaction transaction = fragmentManager.n();
				
				Map parameters = new HashMap();
				parameters.put("linkmore_url", P0().getString(R.string.public_info_url));
				parameters.put("hide_url", 1L);
				
				transaction.c(activity.currentContainerId(), LinkMoreFragment.newInstance(parameters), null);
				transaction.g(null);
				transaction.i();
			}
			break;
		default:
			return super.I1(menuItem);
		}
		return true;
	}

	@Override
	public View y1(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {				
		View rootView = inflater.inflate(R.layout.fragment_public_survey, container, false);
		
		View emptyView = rootView.findViewById(R.id.survey_folder_empty_view);
		listView = (ListView) rootView.findViewById(R.id.listView);		
		listView.setEmptyView(emptyView);
		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void a() {
				refreshSurveys();					
			}
	    });
		
		// After every back-stack change, P1 runs on the fragment now shown so its title and tab
		// bar are restored. The activity's current fragment is the fallback.
		u0().i(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void a() {
				
				MyTabsActivity activity = (MyTabsActivity)o0();
				Fragment fragment = u0().i0(activity.currentContainerId());	
				if (fragment != null) {
			        fragment.P1();			        
				} else {
					fragment = activity.currentFragment();
					if (fragment != null) {
				        fragment.P1();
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
	 * The background step only logs; onPostExecute always ends the refresh spinner.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			AppUtils2.logDebug("doInBackground: ");					
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AppUtils2.logDebug("onPostExecute: ");
			
			super.onPostExecute(result);
			
			onRefreshed(null);
		}
	}
	
	private void onRefreshed(String[] items) {
        if (items != null && items.length > 0) {
        	for (String item : items) {
        		adapter.add("");
        	}
        }
        // The swipe spinner is stopped on every refresh, even when no items arrive.
        refreshLayout.setRefreshing(false);
    }
}
