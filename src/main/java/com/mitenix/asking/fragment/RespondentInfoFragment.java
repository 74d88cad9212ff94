/*
 * Displays one survey response as a two-section list: respondent details taken from
 * respondent_info and the answered personal info form, then device metadata. The Gson
 * LinkedTreeMap given to newInstance is read back in onActivityCreated. loadSections fills
 * parallel title and value lists, and the SectionedAdapter indexes those lists by section and row.
 * When the device metadata holds a location, a placeholder row is added and a background Geocoder
 * lookup later replaces that row's value and reloads the adapter. Numbers in the map are read as
 * Double, since Gson parses JSON numbers that way into untyped maps.
 */
package com.mitenix.asking.fragment;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mitenix.asking.Gender;
import com.mitenix.asking.PersonalInfoFields;
import com.mitenix.asking.R;
import com.mitenix.asking.SectionedAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RespondentInfoFragment extends Fragment {

    /**
     * Parsed result payload; the keys read from it are respondent_info, person_info_idx,
     * answeredarray and device_metadata.
     */
    private com.google.gson.internal.LinkedTreeMap resultMap;
    private SectionedAdapter adapter;
    private ListView listView;
    /**
     * Parallel lists: entry i of respondentTitles labels entry i of respondentValues, and every
     * add to one is paired with an add to the other so the adapter can index both by row position.
     */
    private ArrayList<String> respondentTitles;
    private ArrayList<String> respondentValues;
    /**
     * Same pairing for section 1; locationIndex points into deviceValues.
     */
    private ArrayList<String> deviceTitles;
    private ArrayList<String> deviceValues;
    /**
     * Header text per section index, loaded from a string array resource; getSectionHeaderView
     * reads indexes 0 and 1.
     */
    private String[] sectionTitles;

    /**
     * Row in deviceValues that holds the location placeholder; set only when a location is
     * present, and because that row is added first it is then 0.
     */
    private int locationIndex;

    public static RespondentInfoFragment newInstance(com.google.gson.internal.LinkedTreeMap resultMap){
        RespondentInfoFragment fragment = new RespondentInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("result_map", resultMap);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reverse-geocodes on an AsyncTask so the blocking getFromLocation call runs off the main
     * thread; onPostExecute then runs on the main thread, where it can update the list and the
     * adapter.
     */
    private void resolveAddress(final double latitude, final double longitude){
        final Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
            new AsyncTask<Void, Void, List<Address>>(){
                @Override
                protected List<Address> doInBackground(Void... args) {
                    List<Address> addresses = null;
                    try{
                        // Asks for at most one result; an IOException leaves addresses null.
                        addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    }catch(IOException e){
                        // the location stays "not available"
                    }
                    return addresses;
                }

                @Override
                protected void onPostExecute(List<Address> addresses) {
                    // A null or empty result leaves the not available placeholder in place.
                    if(addresses!=null && !addresses.isEmpty()){
                        String address = addresses.get(0).getAddressLine(0);
                        String city = addresses.get(0).getLocality();
                        String countyName = addresses.get(0).getSubAdminArea();
                        String state = addresses.get(0).getAdminArea();
                        String country = addresses.get(0).getCountryName();
                        String postalCode = addresses.get(0).getPostalCode();
                        String featureName = addresses.get(0).getFeatureName();

                        // Builds the text from the largest area to the smallest, each part
                        // followed by a space and null parts skipped; for example, a result with
                        // country, state and city but no county gives "country state city " with a
                        // trailing space.
                        String displayedAddress="";
                        if(country!=null){
                            displayedAddress+=country+" ";
                        }
                        if(state!=null){
                            displayedAddress+=state+" ";
                        }
                        if(countyName!=null){
                            displayedAddress += countyName+" ";
                        }
                        if(city!=null){
                            displayedAddress+=city+" ";
                        }


                        // Overwrites only the placeholder row, then reloads so the list redraws
                        // with the address.
                        deviceValues.set(locationIndex, displayedAddress);
                        adapter.reloadSections();
                    }
                }
            }.execute();
    }


    /**
     * Section titles first, then section 0 and section 1 data; resultMap must already be set.
     */
    private void loadSections(){
        sectionTitles = getResources().getStringArray(R.array.list_respondent_info_section_titles);

        buildRespondentSection();
        buildDeviceSection();
    }

    private void buildDeviceSection(){
        deviceTitles = new ArrayList<>();
        deviceValues = new ArrayList<>();
        com.google.gson.internal.LinkedTreeMap info, deviceMetadata, location;

        // Both device_metadata and its info map must be present; a missing one makes the later get
        // calls throw NullPointerException.
        deviceMetadata = (com.google.gson.internal.LinkedTreeMap)resultMap.get("device_metadata");

        info = (com.google.gson.internal.LinkedTreeMap)deviceMetadata.get("info");

        location = (com.google.gson.internal.LinkedTreeMap)deviceMetadata.get("location");
        if(location!=null){
            // placeholder until the address is resolved in the background
            deviceTitles.add(getResources().getString(R.string.location));
            deviceValues.add(getResources().getString(R.string.not_available));
            // Records the index of the row just added, so the async lookup replaces this row even
            // after more rows are appended below it.
            locationIndex = deviceValues.size()-1;


            // Latitude and longitude arrive as Double; unboxing them into resolveAddress's double
            // parameters throws if either is missing.
            final Double latitude = (Double)location.get("latitude");
            final Double longitude = (Double)location.get("longitude");
            resolveAddress(latitude, longitude);
        }

        //remote address
        String remoteAddressStr = (String)deviceMetadata.get("remoteaddr");

        // Each field adds a row only when present, so the row count and order depend on which keys
        // the payload carries.
        String deviceManufacturer = (String) info.get("brandname");
        if(deviceManufacturer!=null){
            deviceTitles.add(getResources().getString(R.string.device_manufacturer));
            deviceValues.add(deviceManufacturer);
        }

        String deviceModel = (String)info.get("model");
        if(deviceModel!=null) {
            deviceTitles.add(getResources().getString(R.string.device_model));
            deviceValues.add(deviceModel);
        }

        String platform = (String)info.get("platform");
        if(platform!=null){
            deviceTitles.add(getResources().getString(R.string.platform));
            deviceValues.add(platform);
        }

        String platformVersion = (String)info.get("platform_version");
        if(platformVersion!=null){
            deviceTitles.add(getResources().getString(R.string.platform_version));
            deviceValues.add(platformVersion);
        }

        String osType = (String)info.get("systemname");
        String osVersion = (String) info.get("systemversion");
        // A row appears only when both parts are present; they are joined with two spaces.
        if(osType!=null && osVersion!=null){
            deviceTitles.add(getResources().getString(R.string.system_os));
            deviceValues.add(osType + "  " + osVersion);
        }

        // The flag is numeric: any nonzero value shows yes and zero shows no, so 1.0 gives yes.
        Double flag = (Double)info.get("ismobiledevice");
        if(flag!=null){
            deviceTitles.add(getResources().getString(R.string.using_mobile_device));
            if(0.0 != flag){
                deviceValues.add(getResources().getString(R.string.yes));
            }else{
                deviceValues.add(getResources().getString(R.string.no));
            }
        }

        String type = (String)info.get("type");
        if(type!=null) {
            deviceTitles.add(getResources().getString(R.string.device_type));
            deviceValues.add(type);
        }

        String browser = (String)info.get("browser");
        if(browser!=null) {
            deviceTitles.add(getResources().getString(R.string.browser));
            deviceValues.add(browser);
        }

        String browserVersion = (String)info.get("browser_version");
        if(browserVersion!=null){
            deviceTitles.add(getResources().getString(R.string.browser_version));
            deviceValues.add(browserVersion);
        }

    }
    /**
     * Fills section 0; either source may be absent, leaving the section with fewer rows or none.
     */
    private void buildRespondentSection(){
        respondentTitles = new ArrayList<>();
        respondentValues = new ArrayList<>();
        com.google.gson.internal.LinkedTreeMap respondentInfo = (com.google.gson.internal.LinkedTreeMap)resultMap.get("respondent_info");
        if(respondentInfo!=null){
            String mobilePhoneNumber = (String)respondentInfo.get("mphone");

            if(mobilePhoneNumber!=null) {
                respondentTitles.add(getResources().getString(R.string.mobile_phone_number));
                // A plus sign is prefixed for display.
                respondentValues.add("+"+mobilePhoneNumber);
            }

        }

        Double respondentPersonInfoIndex = (Double)resultMap.get("person_info_idx");
        if(respondentPersonInfoIndex!=null){
            ArrayList<com.google.gson.internal.LinkedTreeMap> personInfoFormArray;
            com.google.gson.internal.LinkedTreeMap personInfoFormContainer;
            com.google.gson.internal.LinkedTreeMap info;

            // the personal info form is the answered entry at this index
            personInfoFormArray = (ArrayList<com.google.gson.internal.LinkedTreeMap>)resultMap.get("answeredarray");

            // The Double index is truncated to an int position in answeredarray; for example, 2.0
            // selects the third answered entry.
            Integer index = respondentPersonInfoIndex.intValue();
            personInfoFormContainer = (com.google.gson.internal.LinkedTreeMap)personInfoFormArray.get(index);

            info = (com.google.gson.internal.LinkedTreeMap)personInfoFormContainer.get("info");

            PersonalInfoFields personalInfoFields = new PersonalInfoFields();
            // Rows follow the key order of the info map, and LinkedTreeMap iterates in insertion
            // order, so they appear in the order the keys were parsed.
            Collection<String> fields = info.keySet();
            Iterator<String> iter = fields.iterator();
            while(iter.hasNext()) {
                String key = iter.next();

                if(key.equals("birthyear")){
                    Double birthYear = (Double)info.get(key);
                    if(null!=birthYear){
                        Calendar calendar = Calendar.getInstance();
                        int currentYear = calendar.get(Calendar.YEAR);
                        // Age is the current calendar year minus the birth year, ignoring the
                        // birthday; for example, a birth year 30 less than the current year shows
                        // 30.
                        Integer age = currentYear - birthYear.intValue();
                        respondentTitles.add(getResources().getString(R.string.age));
                        respondentValues.add(age.toString());
                    }
                }else if(key.equals("gender")){
                    // The numeric code is mapped through Gender.getGenderType; only MALE and
                    // FEMALE add a row, and any other constant adds nothing.
                    Double dValue = (Double)info.get(key);
                    Integer genderValue = dValue.intValue();
                    Gender gender = Gender.getGenderType(genderValue);
                    switch(gender){
                        case MALE:
                            respondentTitles.add(getResources().getString(R.string.gender));
                            respondentValues.add(getResources().getString(R.string.male));
                            break;
                        case FEMALE:
                            respondentTitles.add(getResources().getString(R.string.gender));
                            respondentValues.add(getResources().getString(R.string.female));
                            break;
                        default:
                            break;
                    }
                }else{
                    // Any other key is labeled through PersonalInfoFields.getLabelResId, and its
                    // value is cast to String, so these fields must hold strings.
                    respondentTitles.add(getResources().getString(personalInfoFields.getLabelResId(key)));
                    String value = (String) info.get(key);
                    respondentValues.add(value);
                }
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if(args!=null && args.containsKey("result_map")){
            // Read back as the same LinkedTreeMap type that newInstance stored.
            resultMap = (com.google.gson.internal.LinkedTreeMap)args.get("result_map");
        }

        adapter = new SectionedAdapter(getContext(), listView) {

            @Override
            public View getSectionHeaderView(View view, ViewGroup parent, int section, boolean selected) {
                LayoutInflater inflater = getLayoutInflater(null);

                if(view == null){
                    view = inflater.inflate(R.layout.section_header, parent, false);
                }
                // The header layout may lack android.R.id.text1, so the title is set only when
                // that view exists.
                TextView textView = (TextView)view.findViewById(android.R.id.text1);
                if(textView!=null){
                    textView.setText(sectionTitles[section]);
                }
                return view;
            }

            @Override
            public View getItemView(View convertView, ViewGroup parent, int section, int position, Map item) {
                LayoutInflater inflater = getLayoutInflater(null);
                if(convertView == null){
                    convertView = inflater.inflate(R.layout.list_item_text_detail_style2, parent, false);
                }

                TextView textView1 = (TextView)convertView.findViewById(R.id.text_view_title);
                TextView textView2 = (TextView)convertView.findViewById(R.id.text_view_detail);

                // Section 0 reads the respondent lists and section 1 the device lists, with
                // position as the row within that section.
                switch(section){
                    case 0:
                        textView1.setText(respondentTitles.get(position));
                        textView2.setText(respondentValues.get(position));
                        break;

                    case 1: //device metadata
                        textView1.setText(deviceTitles.get(position));
                        textView2.setText(deviceValues.get(position));
                        break;
                    default:
                        break;
                }
                // Sets a white background on every row, including recycled ones.
                convertView.setBackgroundColor(ContextCompat.getColor(RespondentInfoFragment.this.getContext(), (R.color.white)));
                return convertView;
            }

            @Override
            public int getSectionCount() {
                return 2;
            }

            // The row count equals the size of that section's title list; any other section index
            // has zero rows.
            @Override
            public int getRowCountInSection(int section){
                ArrayList<String> listItemTitles;
                switch (section){
                    case 0:
                        listItemTitles = respondentTitles;
                        break;
                    case 1:
                        listItemTitles = deviceTitles;
                        break;
                    default:
                        return 0;

                }
                return listItemTitles.size();
            }
        };

        // The lists must be filled before reloadSections, which asks the adapter for counts and
        // rows.
        loadSections();
        adapter.reloadSections();
        listView.setAdapter(adapter);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clears inherited items so this screen shows no menu actions of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listview, container, false);
        listView = (ListView)view.findViewById(R.id.listView);

        return view;
    }

}
