/*
 * Shows settings as a sectioned list whose three sections come from string resources, and acts on
 * a tap by comparing the row's title with those same strings. The actions either push a fragment
 * onto the current container's back stack or start an email intent. On resume, the toolbar, tab
 * bar and analytics screen view are updated, but only when the settings container is current. A
 * listener on the child back stack calls onResume again on whichever fragment is now visible, so
 * its toolbar is restored.
 */
package com.mitenix.asking.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends Fragment {

    private SectionedAdapter adapter;
    /**
     * Outer list is the sections and inner lists are the row titles; the adapter reads counts and
     * titles straight from here, not from item maps.
     */
    private ArrayList<ArrayList<String>> sections;
    private ListView listView;

    /**
     * Runs only when the settings container is the current one, so a stale resume can't overwrite
     * another tab's toolbar. Unlike the folder selector, it shows the tab bar and leaves out the
     * up arrow, then records a screen view.
     */
    private void updateSettingsToolbar() {
        if(((MyTabsActivity)getActivity()).currentContainerId() == R.id.container_fragment_settings) {
            androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
            activity.getSupportActionBar().setTitle(getResources().getString(R.string.fragment_settings));
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((TabLayout) getActivity().findViewById(R.id.tab_layout)).setVisibility(View.VISIBLE);

            com.google.android.gms.analytics.Tracker t = ((MyTabsActivity)getActivity()).getTracker();
            t.setScreenName("Settings");
            t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
    }

    public SettingsFragment() {}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater MenuInflater) {
        // Cleared so no menu items from other fragments remain on this screen.
        menu.clear();
        super.onCreateOptionsMenu(menu, MenuInflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.sections = buildSettingsItems();

        // Counts and titles are overridden to come from the sections field, so the item map handed
        // to getItemView and onItemClicked is not used.
        this.adapter = new SectionedAdapter(getContext(), listView) {
            @Override
            public View getSectionHeaderView(View convertView, ViewGroup parent, final int section, boolean isHeaderView) {
                // A fresh header with an empty title is inflated for every section, so headers act
                // only as spacers.
                convertView = getLayoutInflater(null).inflate(R.layout.section_header, parent, false);
                final TextView sectionTitle = (TextView) convertView.findViewById(android.R.id.text1);
                if(sectionTitle!= null) {
                    sectionTitle.setText("");
                }
                return convertView;
            }

            @Override
            public View getItemView(View convertView, ViewGroup parent, final int section, final int position, Map item) {
                if (convertView == null)
                    convertView = getLayoutInflater(null).inflate(R.layout.list_item_text_detail, parent, false);
                final TextView text1 = (TextView) convertView.findViewById(R.id.text_view_title);
                text1.setText(SettingsFragment.this.sections.get(section).get(position));

                final TextView text2 = (TextView) convertView.findViewById(R.id.text_view_detail);
                // Cleared first because a recycled view may still show the version text from
                // another row.
                text2.setText(null);

                // Only the version row gets detail text, the installed versionName. If the lookup
                // fails, the trace is printed and the detail stays empty.
                if(SettingsFragment.this.sections.get(section).get(position).equals(getString(R.string.app_version))) {

                    try {
                        PackageManager manager = getActivity().getPackageManager();
                        PackageInfo info = manager.getPackageInfo(
                                getActivity().getPackageName(), 0);
                        text2.setText(info.versionName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return convertView;
            }

            @Override
            public int getRowCountInSection(int section) {
                return SettingsFragment.this.sections.get(section).size();
            }

            @Override
            public int getSectionCount() {
                return SettingsFragment.this.sections.size();
            }

            // Dispatch compares the visible title text with each resource string in turn. Rows
            // with no match, such as the version row, do nothing, and two rows with equal text
            // would both run the first matching branch.
            @Override
            public void onItemClicked(View view, int section, int position, Map item) {
                final TextView text1 = (TextView) view.findViewById(R.id.text_view_title);
                String title = text1.getText().toString();
                if(title.equals(SettingsFragment.this.getString(R.string.friends_manager))) {
                    SettingsFragment.this.openFriendsManager();
                } else if(title.equals(SettingsFragment.this.getString(R.string.send_feedback))) {
                    SettingsFragment.this.sendFeedbackEmail();
                } else if(title.equals(SettingsFragment.this.getString(R.string.tell_friends_about_asking))) {
                    SettingsFragment.this.tellFriendsByEmail();
                } else if(title.equals(SettingsFragment.this.getString(R.string.asking_web_site))) {
                    SettingsFragment.this.openWebSite();
                } else if(title.equals(SettingsFragment.this.getString(R.string.about))) {
                    SettingsFragment.this.openAbout();
                }
            }
        };
        // Sections are loaded before the adapter is attached, so the first layout already has all
        // rows.
        adapter.reloadSections();
        listView.setAdapter(adapter);
        setHasOptionsMenu(true);
    }

    /**
     * Pushed with add and a back-stack entry, so back returns to settings.
     */
    private void openFriendsManager() {
        androidx.fragment.app.FragmentTransaction ft = ((MyTabsActivity)getActivity()).currentFragmentManager().beginTransaction();
        Fragment fragment = FriendTypeFragment.newInstance(null);
        ft.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment, null);
        ft.addToBackStack(null);
        ft.commit();
    }


    private void openAbout() {
        androidx.fragment.app.FragmentTransaction ft = ((MyTabsActivity)getActivity()).currentFragmentManager().beginTransaction();
        Fragment fragment = AboutFragment.newInstance(null);
        ft.add(((MyTabsActivity) getActivity()).currentContainerId(), fragment, null);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The page address is passed under the linkmore_url key, which the link fragment reads.
     */
    public void openWebSite() {
        androidx.fragment.app.FragmentTransaction ft = ((MyTabsActivity)getActivity()).currentFragmentManager().beginTransaction();
        Map linkmoreMap = new HashMap();
        linkmoreMap.put("linkmore_url", "https://www.product-site.example/home.shtml");
        Fragment fragment = LinkMoreFragment.newInstance(linkmoreMap);
        ft.add(((MyTabsActivity)getActivity()).currentContainerId(), fragment, null);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The order here sets the display and the section indices: friends manager (1 row), then
     * feedback and telling friends (2 rows), then version, about and web site (3 rows).
     */
    private ArrayList<ArrayList<String>> buildSettingsItems() {
        ArrayList<ArrayList<String>> sections =  new ArrayList<ArrayList<String>>();

        ArrayList<String> frendsManages = new ArrayList<String>();
        frendsManages.add(getString(R.string.friends_manager));
        sections.add(frendsManages);

        ArrayList<String> info = new ArrayList<String>();
        info.add(getString(R.string.send_feedback));
        info.add(getString(R.string.tell_friends_about_asking));
        sections.add(info);

        ArrayList<String> about = new ArrayList<String>();
        about.add(getString(R.string.app_version));
        about.add(getString(R.string.about));
        about.add(getString(R.string.asking_web_site));
        sections.add(about);
        return sections;
    }

    /**
     * ACTION_SENDTO with a bare mailto URI limits handlers to email apps. The body fills the
     * message resource's format slot with a link and is converted through Html.fromHtml. If no app
     * can handle it, an alert is shown instead of crashing on startActivity.
     */
    private void tellFriendsByEmail() {
        final String subject = getString(R.string.check_out_asking);
        String body = String.format(getString(R.string.tell_friends_asking_message_body), "<a href='https://www.product-site.example/home.shtml'>Asking</a>  https://www.product-site.example/home.shtml");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("" + body));
        if (intent.resolveActivity(this.getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            AppUtils.showAlert(getString(R.string.this_device_not_able_to_send_email), getActivity());
        }
    }

    private void sendFeedbackEmail() {
        // A one-line bracketed footer with the app version string, device brand, model, Android
        // release and SDK level.
        String body = String.format("[Asking %s on %s %s with Android %s Lv %d]", "1.2.10", Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@product-site.example" });
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:"));

        // Two line breaks go before the footer, leaving space for the user's text above it.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<br/><br/>" + body));
        if (intent.resolveActivity(this.getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            AppUtils.showAlert(getString(R.string.this_device_not_able_to_send_email), getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        this.listView = (ListView) view.findViewById(R.id.listView);

        // When the child back stack changes, the fragment now in the current container gets
        // onResume called directly so it can restore its toolbar. If the child manager holds none,
        // the activity's current fragment is used instead.
        getChildFragmentManager().addOnBackStackChangedListener(new androidx.fragment.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                MyTabsActivity ma = (MyTabsActivity)getActivity();
                Fragment fragment = getChildFragmentManager().findFragmentById(ma.currentContainerId());

                if(fragment != null) {
                    fragment.onResume();
                } else {
                    fragment = ma.currentFragment();
                    if(fragment != null) {
                        fragment.onResume();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSettingsToolbar();
    }
}
