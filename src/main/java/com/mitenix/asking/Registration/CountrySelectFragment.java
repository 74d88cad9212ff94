/*
 * Shows a sectioned list of countries and stores the one the user taps as the current country.
 * onCreateView loads the section labels first, then onActivityCreated builds the adapter and fills
 * it from RegistrationApi.buildCountryGroups. Section i of the groups is shown under label i, so
 * the two lists must line up. A tap writes the ISO code and dial code to the "MyPreferences" store
 * and pops the back stack, so the previous screen can read the new choice from there.
 */
package com.mitenix.asking.Registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.mitenix.asking.App;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CountrySelectFragment extends ListFragment {
    private SectionedAdapter countryAdapter;
    /**
     * Filled in onCreateView, before onActivityCreated needs it; entry i labels country group i.
     */
    private String[] countrySections;
    /**
     * Clears the adapter, then adds one section per group under the label at the same index. There
     * must be at least as many labels as groups, or indexing throws
     * ArrayIndexOutOfBoundsException. notifyDataSetChanged makes the attached list redraw.
     */
    private void loadCountries(){
        Context context = App.context;
        ArrayList<List<Map>> countries = RegistrationApi.buildCountryGroups(context, false);
        countryAdapter.resetSections();

        for(int i=0;i<countries.size();i++){
            countryAdapter.addSection(countrySections[i], countries.get(i));
        }
        countryAdapter.notifyDataSetChanged();
    }

    public static CountrySelectFragment newInstance(Map param) {
        CountrySelectFragment fragment = new CountrySelectFragment();

        Bundle args = new Bundle();

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The saved selection is read once here and captured by the adapter below, so it marks
        // which row counts as the current country.
        SharedPreferences sharedPref = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        final String countryCode = sharedPref.getString("CountryCode", null);
        final String isoCode = sharedPref.getString("ISO_ALPHA_2_Code_suffix", null);
        countryAdapter = new SectionedAdapter(getActivity(), getListView()) {
            @Override
            public View getSectionHeaderView(View convertView, ViewGroup parent, int section, boolean isViewObscured) {
                View view;
                if(isViewObscured){
                    view = getLayoutInflater(null).inflate(R.layout.section_header, parent, false);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    if(textView != null){
                        textView.setText(countrySections[section]);
                    }
                } else {
                    view = getLayoutInflater(null).inflate(R.layout.section_blank, parent, false);
                }
                return view;
            }

            @Override
            public View getItemView(View convertView, ViewGroup parent, int section, int row, Map item) {
                // A recycled row is reused when one is given; a new one is inflated only when it
                // is null.
                View view = convertView;
                if (view == null) {
                    view = getLayoutInflater(null).inflate(R.layout.list_item_countrycode, parent, false);
                }
                if (view != null) {
                    TextView mText = (TextView) view.findViewById(R.id.textView2);
                    if (mText != null) {
                        String iso_code = (String) item.get("ISO_ALPHA_2_Code_suffix");
                        String country_name = (String) item.get("CountryName");
                        String country_code = (String) item.get("CountryCode");
                        // Builds text such as name "Canada" and code "1" into "Canada +1".
                        mText.setText(String.format("%s +%s", country_name, country_code));
                        mText.setTextSize(20f);
                        mText.getTextColors();
                        // Both the dial code and the ISO code must match, because several
                        // countries share a dial code. For example, +1 alone would mark more than
                        // one row. The colour is changed only when all four values are non-null.
                        if(countryCode != null && country_code != null && iso_code != null && isoCode != null) {
                            mText.setTextColor(countryCode.equals(country_code) && isoCode.equals(iso_code) ? Color.BLUE : Color.DKGRAY);
                        }
                    }
                }
                return view;
            }

            @Override
            public void onItemClicked(View view, int section, int row, Map item) {
                Map country = (Map) item;
                String iso_code = (String) country.get("ISO_ALPHA_2_Code_suffix");
                String country_code = (String) country.get("CountryCode");

                // A row missing either code is ignored, and the fragment stays open.
                if (iso_code != null && country_code != null ) {
                    SharedPreferences sharedPref = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("ISO_ALPHA_2_Code_suffix", iso_code);
                    editor.commit();

                    editor.putString("CountryCode", country_code);
                    editor.commit();
                    // Returns to the screen that opened this list once both values are saved.
                    getActivity().getSupportFragmentManager().popBackStack();  // pop back
                }
            }
        };
        // The adapter is attached before loadCountries, so its notifyDataSetChanged reaches this
        // list.
        getListView().setAdapter(countryAdapter);
        loadCountries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_country, container, false);
        // Arrays.copyOf with String[].class copies the labels into a String array. It throws
        // ArrayStoreException if any label is not a String.
        java.lang.Object[] countrySection = RegistrationApi.getGroupLabels().toArray();
        countrySections = Arrays.copyOf(countrySection, countrySection.length, String[].class);
        return rootView;
    }
}
