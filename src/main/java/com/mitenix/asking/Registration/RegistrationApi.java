/*
 * Shows a screen where the user sees a detected country, types a phone number and asks the server,
 * through App.taskQueue, to send an SMS code, then stacks SmsVerificationFragment on top. The
 * countries come from a static table, countryGroups, built once when the class loads: a list of
 * groups whose first map holds a "label" and whose other maps hold "CountryName", "CountryCode"
 * and "ISO_ALPHA_2_Code_suffix". onCreateView finds the views and runs detectSavedCountry, which
 * picks a map by the suffix saved in the "MyPreferences" file or derived from the device locale.
 * onActivityCreated then renders that map and wires the button. The phone number, the suffix, the
 * dial code and the cooldown timestamp all share that preferences file.
 */
package com.mitenix.asking.Registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/* 这里既是 手机注册页面 又是 手机验证页面*/
public class RegistrationApi extends Fragment implements TaskResultListener {
    /**
     * The country map chosen by detectSavedCountry, which is one of the maps inside countryGroups
     * itself, or null when no entry's suffix is contained in isoSuffix. While it is null,
     * onActivityCreated leaves the country row empty and submitPhone returns without sending
     * anything.
     */
    Map<String, Object> selectedCountry;
    /**
     * Holds a single row showing the selected country, and tapping it opens the country picker; it
     * is found in onCreateView and filled in onActivityCreated.
     */
    private ListView countryListView;
    /**
     * Read by submitPhone and filled by showSavedPhone. It is assigned in onCreateView, so it is
     * null until the view exists.
     */
    private EditText phoneEditText;
    private Button verifyButton;
    /**
     * Both text views only receive fixed strings from resources in onCreateView and are not read
     * again.
     */
    private TextView tipTextView;
    private TextView noticeTextView;
    /**
     * Source of strings and of the list adapter's context. onCreateView falls back to the
     * application-wide App.context only when nothing assigned this public field before the view
     * was created.
     */
    public Context context;
    /**
     * A suffix of "_" plus a two-letter region, for example "_JP", in the same form as the
     * ISO_ALPHA_2_Code_suffix values in the table. detectSavedCountry sets it from preferences or
     * from the locale, and it keeps the locale-derived value even when no table entry matches it.
     */
    public String isoSuffix;


    /**
     * Adds nothing beyond the superclass behaviour. No state is refreshed here, so returning to
     * this fragment without recreating its view leaves the country row and phone text as they
     * were.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    private void detectSavedCountry() {
        Context appContext = App.context;
        SharedPreferences preferences = appContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // getString returns null when the key has never been written. That happens on first run,
        // before any match has been stored.
        isoSuffix = preferences.getString("ISO_ALPHA_2_Code_suffix", null);
        // Fallback example: with no saved suffix and a default locale whose country is "DE",
        // isoSuffix becomes "_DE" and the scan matches Germany in the popular group. The
        // locale-derived value reaches preferences only through a match below.
        if (null == isoSuffix || isoSuffix.length() == 0) {
            String countryCode = Locale.getDefault().getCountry();
            isoSuffix = "_" + countryCode;
        }
        // Cleared before the scan so that a match from an earlier call on the same instance does
        // not survive when the suffix no longer matches anything.
        selectedCountry = null;
        for (int i = 0; i < countryGroups.size(); i++) {
            List<Map> countryGroup = countryGroups.get(i);
            // j starts at 1 because index 0 of each group is the label map, present since
            // countryGroups is built with fullLabel true. A label map has no suffix, and passing a
            // null suffix to contains would throw a NullPointerException. For groups built with
            // fullLabel false, this loop would skip their first real country.
            for (int j = 1; j < countryGroup.size(); j++) {
                Map country = countryGroup.get(j);
                String suffix = (String) country.get("ISO_ALPHA_2_Code_suffix");
                // contains is used rather than equals, so the test passes when the table suffix
                // appears anywhere in isoSuffix. With the three-character values this code itself
                // produces, such as "_FR", that amounts to an exact match.
                if (isoSuffix.contains(suffix)) {
                    selectedCountry = country;
                    String code = (String) country.get("CountryCode");
                    // Stores the matched suffix and dial code, for example "_FR" and "33", so the
                    // next call finds the country without consulting the locale. commit writes
                    // synchronously on the calling thread, once after each put. A suffix matched
                    // in two groups is written twice with the same values.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("ISO_ALPHA_2_Code_suffix", suffix);
                    editor.commit();
                    editor.putString("CountryCode", code);
                    editor.commit();
                    // Setting j to the group size ends the inner loop after the first match in
                    // this group. It does not stop the outer loop over the remaining groups.
                    j = countryGroup.size();
                }
            }
        }
    }

    /**
     * Prefills the phone field with the last number saved by submitPhone, prefixed with "+", so a
     * stored "81901" is shown as "+81901". Nothing is shown when no number was saved or the field
     * has not been looked up.
     */
    private void showSavedPhone() {
        Context appContext = App.context;
        SharedPreferences preferences = appContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String mphone = preferences.getString("mphone", null);
        if (null != mphone && null != phoneEditText) {
            phoneEditText.setText(String.format("+%s", mphone));
        }
    }

    /**
     * Built once when the class is initialised, using App.context, which must already be non-null
     * then because countriesPopular reads a string resource from it. With fullLabel true, every
     * group starts with a label map, which detectSavedCountry and getGroupLabels depend on. Being
     * static and public, the same lists and maps are shared by every instance and caller, and the
     * popular label keeps the language in effect at initialisation.
     */
    public static ArrayList<List<Map>> countryGroups = buildCountryGroups(App.context, true);
    /**
     * Returns 26, which is the popular group plus one group for each letter from A to Z without X,
     * as added in buildCountryGroups.
     */
    public static int getGroupCount() {
        return countryGroups.size();
    }


    /**
     * Hides the soft keyboard by passing the focused view's window token to InputMethodManager;
     * with no focused view, it does nothing. It calls getActivity() twice without a check, so it
     * must run while the fragment is attached.
     */
    private void hideKeyboard() {
        View view = this.getActivity().getCurrentFocus();
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Collects the "label" value at index 0 of each group in countryGroups order, so position i of
     * the result names group i. The first entry is the localized R.string.major text, followed by
     * "A", "B" and so on to "Z", skipping "X". It relies on the label maps being present.
     */
    public static ArrayList<String> getGroupLabels() {
        ArrayList<String> groupLabels = new ArrayList<>();
        for (int i = 0; i < countryGroups.size(); i++) {
            List<Map> countryGroup = countryGroups.get(i);
            Map country = countryGroup.get(0);
            String label = (String) country.get("label");
            groupLabels.add(label);
        }
        return groupLabels;
    }

    public RegistrationApi() {
        // Required empty public constructor
    }

    /**
     * Packs the two strings under "param1" and "param2" in the argument bundle, which the fragment
     * keeps across recreation, and onCreate reads them back. Either value may be null.
     */
    public static RegistrationApi newInstance(String param1, String param2) {
        RegistrationApi fragment = new RegistrationApi();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /* 当用户点击 ”验证“按钮 时 */
    private void onVerifyClick() {
        // Closes the keyboard before the network check, so it is hidden whether the request goes
        // ahead or the connection alert appears.
        hideKeyboard();
        // Connectivity is checked through AppUtils with the application context. On failure, only
        // the connection_error alert is shown and no preference is touched.
        if (AppUtils.isNetworkAvailable(App.context)) {
            // Posting to the main Looper runs submitPhone on the main thread after the current
            // click callback returns, rather than inside it. submitPhone reads views and commits a
            // fragment transaction, both of which happen on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    submitPhone();
                }
            });
        } else {
            AppUtils.showAlert(App.context.getResources().getString(R.string.connection_error), getActivity());
        }
    }

    /* 申请发送短信验证码 */
    private void submitPhone() {
        // Without a matched country, the submission ends here with no message to the user.
        if (null == selectedCountry) {
            return;
        }
        String mphone = phoneEditText.getText().toString();
        // The raw text, which showSavedPhone may have prefixed with "+", goes through
        // AppUtils.normalizePhoneNumber. A null or empty result stops the submission before
        // anything is saved.
        mphone = AppUtils.normalizePhoneNumber(mphone);
        if (mphone == null || mphone.length() == 0) {
            return;
        }
        // mid is the value returned by AppUtils.getAppDataDir, and it is sent with the number. A
        // null or empty value also stops the submission at this point.
        String mid = AppUtils.getAppDataDir(App.context);
        if (mid == null || mid.length() == 0) {
            return;
        }

        Context appContext = App.context;
        SharedPreferences preferences = appContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String savedMphone = preferences.getString("mphone", null);
        // sameMphone starts true, so a submission with no saved number counts as the same number
        // and is subject to the cooldown in requestSmsCode. It becomes false only when a different
        // number was saved: a saved "81901" with a typed "81902" gives false, and the cooldown is
        // skipped.
        boolean sameMphone = true;
        if (null != savedMphone) {
            if (!savedMphone.equals(mphone)) {
                sameMphone = false;
            }
        }
        // The new number is saved before the request is made and whether or not requestSmsCode
        // accepts it, so the next submission compares against this number.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mphone", mphone);
        editor.commit();
        // This fragment serves as both the result listener and the owning fragment, and the
        // activity is passed as the context for alerts. The boolean result of requestSmsCode does
        // not affect what follows.
        requestSmsCode(mphone, sameMphone, this, getActivity(), this);
        // new Handler() binds to the current thread's Looper, which is the main one because
        // onVerifyClick posts submitPhone there. showSmsRegFragment runs 100 ms later in every
        // case that reaches this line, including when requestSmsCode showed the five-minute alert
        // and returned false.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSmsRegFragment();
            }
        }, 100);
    }

    /* 申请发送短信验证码；同一号码五分钟内不重复申请 */
    public static boolean requestSmsCode(String mphone, boolean sameMphone, TaskResultListener taskResultListener, Context context, Fragment fragment) {
        // The argument checks are repeated here because this public static method can be entered
        // without going through submitPhone. Each failure returns false without showing an alert.
        if (mphone == null || mphone.length() == 0) {
            return false;
        }
        // mid is recomputed from App.context rather than taken from the caller, so both paths send
        // the same value.
        String mid = AppUtils.getAppDataDir(App.context);
        if (mid == null || mid.length() == 0) {
            return false;
        }
        Context appContext = App.context;
        SharedPreferences preferences = appContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // The task payload holds the normalized number under "mphone" and the app data directory
        // value under "mid".
        HashMap<String, Object> metaData = new HashMap<>();
        metaData.put("mphone", mphone);
        metaData.put("mid", mid);
        // A stored value of 0, which is also the default when the key is missing, skips the
        // cooldown below as if no earlier request had happened.
        long savedTimestamp = preferences.getLong("WJSMSCODEDATETIME", 0);
        long timestamp = System.currentTimeMillis();
        long seconds;
        // The cooldown applies only when the caller reports the number as unchanged. A different
        // number is submitted at once, whatever the saved time.
        if (sameMphone) {
            if (0 != savedTimestamp) {
                // Elapsed time in whole seconds, truncated by long division. With savedTimestamp
                // at 1,000,000 ms and now at 1,120,000 ms, seconds is 120, which is below 300, so
                // the alert is shown and false is returned. At 1,400,000 ms, seconds is 400 and
                // the request proceeds. A saved time later than the current clock gives a negative
                // value, which also blocks.
                seconds = (timestamp - savedTimestamp) / 1000l;
                if (seconds < 300) {
                    // The text comes from the application resources, but the alert is shown on the
                    // context the caller passed in.
                    String warning = appContext.getResources().getString(R.string.please_wait_at_least_five_minutes);
                    AppUtils.showAlert(warning, context);
                    return false;
                }
            }
        }
        // The request goes through the shared App.taskQueue, and the reply arrives later through
        // taskResultListener.onTaskResult. Returning true means only that the task was submitted,
        // not that an SMS was sent.
        App.taskQueue.submit(TaskType.SFSSTaskType_requestsmscode, metaData, taskResultListener, false, context, fragment);
        return true;
    }

    /**
     * Reacts only to the requestsmscode task. A result with code 420 pops the back stack after one
     * second; a null task, a null result, another task type or any other code leads to no action
     * here.
     */
    @Override
    public void onTaskResult(ServerRequestTask serverRequestTask, TaskResult taskResult) {
        if (null != serverRequestTask) {
            if (TaskType.SFSSTaskType_requestsmscode == serverRequestTask.taskType) {
                if (null != taskResult) {
                    if (420 == taskResult.code) {
                        // new Handler() uses the Looper of the thread delivering the result, so
                        // this callback must arrive on a thread that has one, such as the main
                        // thread. popBackStack reverses the most recent back-stack entry, which is
                        // the SMSRegFragment addition when nothing else was pushed in between.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // getActivity() is called when the delayed task runs, not when the result
                                // arrives.
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                fragmentManager.popBackStack();
                            }
                        }, 1000);
                    }
                }
            }
        }
    }

    /**
     * Adds rather than replaces, so this fragment's view stays in R.id.fragment beneath the SMS
     * screen and needs no recreation when that screen is popped. The back-stack name and the tag
     * are both "SMSRegFragment". commit is asynchronous and throws IllegalStateException if called
     * after the activity has saved its state.
     */
    private void showSmsRegFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        SmsVerificationFragment smsRegFragment = SmsVerificationFragment.newInstance(null);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.fragment, smsRegFragment, "SMSRegFragment");
        transaction.addToBackStack("SMSRegFragment");
        transaction.commit();
    }

    /**
     * Runs after onCreateView, so the views are found and detectSavedCountry has already set
     * selectedCountry. The country row is built only when a country was matched, while the verify
     * button is wired in every case.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (null != selectedCountry) {
            // The single row reads name, a space, "+" and code, so the Japan entry gives
            // "Japan(日本) +81".
            String code = (String) selectedCountry.get("CountryCode");
            String countryName = (String) selectedCountry.get("CountryName");
            countryName = String.format("%s +%s", countryName, code);
            if (null != countryListView) {
                // Uses the context field set in onCreateView. The adapter is backed by a
                // one-element array, so the list always shows exactly one row.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_list_item_1, new String[] {countryName}) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // simple_list_item_1 is a layout made of a single TextView, so the view
                        // returned by the superclass can be cast directly; only the text colour is
                        // changed.
                        View view = super.getView(position, convertView, parent);
                        TextView textView = (TextView) view;
                        textView.setTextColor(Color.BLUE);
                        return view;
                    }
                };
                countryListView.setAdapter(adapter);
                // A tap on the row, which is the only position, opens the country picker.
                countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        CountrySelectFragment countrySelectFragment = CountrySelectFragment.newInstance(null);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        // Unlike the add used for the SMS screen, replace removes this fragment's
                        // view. Popping the "SelectCountryFragment" entry recreates it through
                        // onCreateView, which reruns detectSavedCountry and shows whatever suffix
                        // preferences hold at that moment.
                        transaction.replace(R.id.fragment, countrySelectFragment, "SelectCountryFragment");
                        transaction.addToBackStack("SelectCountryFragment");
                        transaction.commit();
                    }
                });
            }
        }

        // Clicks go through onVerifyClick, which hides the keyboard and checks the network before
        // any submission.
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVerifyClick();
            }
        });
    }

    /**
     * Reads the two arguments set by newInstance into local variables; no field receives them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String para1 = getArguments().getString("param1");
            String para2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the FragmentManager attaches the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_request_sms_code, container, false);

        // The application context is used only when nothing assigned the public context field
        // earlier.
        if (null == context) {
            context = App.context;
        }

        // Each lookup is cast directly and dereferenced at once for the edit text and button, so
        // these IDs must exist in fragment_request_sms_code.
        countryListView = (ListView) view.findViewById(R.id.listView2);
        phoneEditText = (EditText) view.findViewById(R.id.editText);
        // Hint, button label and both notices come from string resources, so they follow the app's
        // locale.
        phoneEditText.setHint(context.getResources().getString(R.string.enter_mobile_phone_number));
        verifyButton = (Button) view.findViewById(R.id.button3);
        tipTextView = (TextView) view.findViewById(R.id.textView5);
        noticeTextView = (TextView) view.findViewById(R.id.textView);
        verifyButton.setText(context.getResources().getString(R.string.verify_mobile_phone_number));
        tipTextView.setText(context.getResources().getString(R.string.phone_number_is_used_to_confirm_user_identity));
        noticeTextView.setText(context.getResources().getString(R.string.register_phone_number_before_using_asking));

        // Order matters here. The views are assigned above before showSavedPhone writes into
        // phoneEditText, and detectSavedCountry must finish before onActivityCreated reads
        // selectedCountry.
        detectSavedCountry();
        showSavedPhone();

        return view;
    }

    // 生成按首字母分组的国家列表；fullLabel 为 true 时每组第一项为分组标签
    public static ArrayList<List<Map>> buildCountryGroups(Context context, boolean fullLabel) {
        // The popular group comes first and the letter groups follow alphabetically. Indexes here
        // match the positions returned by getGroupLabels, and detectSavedCountry scans in this
        // order, so for a suffix found in two groups the later group's map wins. Each call builds
        // new lists and maps.
        ArrayList<List<Map>> groups = new ArrayList<>();
        // Only the popular group takes the context, for its localized label. With fullLabel false,
        // that context is not read.
        groups.add(countriesPopular(context, fullLabel));
        groups.add(countriesA(fullLabel));
        groups.add(countriesB(fullLabel));
        groups.add(countriesC(fullLabel));
        groups.add(countriesD(fullLabel));
        groups.add(countriesE(fullLabel));
        groups.add(countriesF(fullLabel));
        groups.add(countriesG(fullLabel));
        groups.add(countriesH(fullLabel));
        groups.add(countriesI(fullLabel));
        groups.add(countriesJ(fullLabel));
        groups.add(countriesK(fullLabel));
        groups.add(countriesL(fullLabel));
        groups.add(countriesM(fullLabel));
        groups.add(countriesN(fullLabel));
        groups.add(countriesO(fullLabel));
        groups.add(countriesP(fullLabel));
        groups.add(countriesQ(fullLabel));
        groups.add(countriesR(fullLabel));
        groups.add(countriesS(fullLabel));
        groups.add(countriesT(fullLabel));
        groups.add(countriesU(fullLabel));
        groups.add(countriesV(fullLabel));
        groups.add(countriesW(fullLabel));
        // There is no X group, since W is followed directly by Y, so the letter groups number 25.
        groups.add(countriesY(fullLabel));
        groups.add(countriesZ(fullLabel));
        return groups;
    }

    /**
     * Each group method returns a new list. With fullLabel true, a map holding only "label" comes
     * first, followed by one map per country with string values for "CountryName", "CountryCode"
     * and "ISO_ALPHA_2_Code_suffix". The group map is created in both cases but added only when
     * fullLabel is true. Codes are digits without "+", which onActivityCreated adds for display.
     */
    public static List<Map> countriesA(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "A");
            countries.add(group);
        }

        Map country = new HashMap<>();
        country.put("CountryName", "Afghanistan");
        country.put("CountryCode", "93");
        country.put("ISO_ALPHA_2_Code_suffix", "_AF");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Albania");
        country.put("CountryCode", "355");
        country.put("ISO_ALPHA_2_Code_suffix", "_AL");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Algeria");
        country.put("CountryCode", "213");
        country.put("ISO_ALPHA_2_Code_suffix", "_DZ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "American Samoa");
        // "1684" is one string that joins the leading 1 with a three-digit area code and is
        // displayed as "+1684". The other four-digit codes starting with 1 in this table follow
        // the same pattern, and none is split.
        country.put("CountryCode", "1684");
        country.put("ISO_ALPHA_2_Code_suffix", "_AS");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Andorra");
        country.put("CountryCode", "376");
        country.put("ISO_ALPHA_2_Code_suffix", "_AD");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Angola");
        country.put("CountryCode", "244");
        country.put("ISO_ALPHA_2_Code_suffix", "_AO");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Anguilla");
        country.put("CountryCode", "1264");
        country.put("ISO_ALPHA_2_Code_suffix", "_AI");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Antigua and Barbuda");
        country.put("CountryCode", "1268");
        country.put("ISO_ALPHA_2_Code_suffix", "_AG");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Argentina");
        country.put("CountryCode", "54");
        country.put("ISO_ALPHA_2_Code_suffix", "_AR");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Armenia");
        country.put("CountryCode", "374");
        country.put("ISO_ALPHA_2_Code_suffix", "_AM");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Aruba");
        country.put("CountryCode", "297");
        country.put("ISO_ALPHA_2_Code_suffix", "_AW");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Australia");
        country.put("CountryCode", "61");
        country.put("ISO_ALPHA_2_Code_suffix", "_AU");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Austria");
        country.put("CountryCode", "43");
        country.put("ISO_ALPHA_2_Code_suffix", "_AT");
        countries.add(country);

        // Åland Islands is stored after Austria. No code sorts the entries, so this insertion
        // order is the list order. Its code "35818" is also one string, shown as "+35818".
        country = new HashMap<>();
        country.put("CountryName", "Åland Islands");
        country.put("CountryCode", "35818");
        country.put("ISO_ALPHA_2_Code_suffix", "_AX");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Azerbaijan");
        country.put("CountryCode", "994");
        country.put("ISO_ALPHA_2_Code_suffix", "_AZ");
        countries.add(country);

        return countries;
    }

    /**
     * The B group holds 20 countries after its label, so with fullLabel true the list has 21 maps
     * and detectSavedCountry checks indexes 1 to 20. Entries are placed by the first letter of the
     * name, not of the suffix: British Indian Ocean Territory uses "_IO" yet sits here.
     */
    public static List<Map> countriesB(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "B");
            countries.add(group);
        }

        Map country = new HashMap<>();
        country.put("CountryName", "Bahamas");
        country.put("CountryCode", "1242");
        country.put("ISO_ALPHA_2_Code_suffix", "_BS");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Bahrain");
        country.put("CountryCode", "973");
        country.put("ISO_ALPHA_2_Code_suffix", "_BH");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Bangladesh");
        country.put("CountryCode", "880");
        country.put("ISO_ALPHA_2_Code_suffix", "_BD");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Barbados");
        country.put("CountryCode", "1246");
        country.put("ISO_ALPHA_2_Code_suffix", "_BB");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Belarus");
        country.put("CountryCode", "375");
        country.put("ISO_ALPHA_2_Code_suffix", "_BY");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Belgium");
        country.put("CountryCode", "32");
        country.put("ISO_ALPHA_2_Code_suffix", "_BE");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Belize");
        country.put("CountryCode", "501");
        country.put("ISO_ALPHA_2_Code_suffix", "_BZ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Benin");
        country.put("CountryCode", "229");
        country.put("ISO_ALPHA_2_Code_suffix", "_BJ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Bermuda");
        country.put("CountryCode", "1441");
        country.put("ISO_ALPHA_2_Code_suffix", "_BM");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Bhutan");
        country.put("CountryCode", "975");
        country.put("ISO_ALPHA_2_Code_suffix", "_BT");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Bolivia");
        country.put("CountryCode", "591");
        country.put("ISO_ALPHA_2_Code_suffix", "_BO");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Bonaire");
        // The code "5997" is stored as a single string like the others, so the row reads "Bonaire
        // +5997".
        country.put("CountryCode", "5997");
        country.put("ISO_ALPHA_2_Code_suffix", "_BQ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Bosnia and Herzegovina");
        country.put("CountryCode", "387");
        country.put("ISO_ALPHA_2_Code_suffix", "_BA");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Botswana");
        country.put("CountryCode", "267");
        country.put("ISO_ALPHA_2_Code_suffix", "_BW");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Brazil");
        country.put("CountryCode", "55");
        country.put("ISO_ALPHA_2_Code_suffix", "_BR");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "British Indian Ocean Territory");
        country.put("CountryCode", "246");
        country.put("ISO_ALPHA_2_Code_suffix", "_IO");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Brunei");
        country.put("CountryCode", "673");
        country.put("ISO_ALPHA_2_Code_suffix", "_BN");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Bulgaria");
        country.put("CountryCode", "359");
        country.put("ISO_ALPHA_2_Code_suffix", "_BG");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Burkina Faso");
        country.put("CountryCode", "226");
        country.put("ISO_ALPHA_2_Code_suffix", "_BF");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Burundi");
        country.put("CountryCode", "257");
        country.put("ISO_ALPHA_2_Code_suffix", "_BI");
        countries.add(country);

        return countries;
    }

    /**
     * Several dial codes here are shared. Canada's "1" is also used by the United States in the
     * popular group and by Puerto Rico, and Christmas Island and Cocos share "61" with Australia.
     * Detection keys on the suffix, so a shared code never decides which map is selected, though
     * the stored "CountryCode" is the same for those entries.
     */
    public static List<Map> countriesC(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "C");
            countries.add(group);
        }

        Map country = new HashMap<>();
        country.put("CountryName", "Cambodia");
        country.put("CountryCode", "855");
        // Cambodia, Chad and Croatia are filed under C by name even though their suffixes "_KH",
        // "_TD" and "_HR" start with other letters.
        country.put("ISO_ALPHA_2_Code_suffix", "_KH");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Cameroon");
        country.put("CountryCode", "237");
        country.put("ISO_ALPHA_2_Code_suffix", "_CM");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Canada");
        country.put("CountryCode", "1");
        country.put("ISO_ALPHA_2_Code_suffix", "_CA");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Cape Verde");
        country.put("CountryCode", "238");
        country.put("ISO_ALPHA_2_Code_suffix", "_CV");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Cayman Islands");
        country.put("CountryCode", "1345");
        country.put("ISO_ALPHA_2_Code_suffix", "_KY");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Central African Republic");
        country.put("CountryCode", "236");
        country.put("ISO_ALPHA_2_Code_suffix", "_CF");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Chad");
        country.put("CountryCode", "235");
        country.put("ISO_ALPHA_2_Code_suffix", "_TD");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Chile");
        country.put("CountryCode", "56");
        country.put("ISO_ALPHA_2_Code_suffix", "_CL");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Christmas Island");
        country.put("CountryCode", "61");
        country.put("ISO_ALPHA_2_Code_suffix", "_CX");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Cocos (Keeling) Islands");
        country.put("CountryCode", "61");
        country.put("ISO_ALPHA_2_Code_suffix", "_CC");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Colombia");
        country.put("CountryCode", "57");
        country.put("ISO_ALPHA_2_Code_suffix", "_CO");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Comoros");
        country.put("CountryCode", "269");
        country.put("ISO_ALPHA_2_Code_suffix", "_KM");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Congo, Democratic Republic of the Congo");
        country.put("CountryCode", "243");
        country.put("ISO_ALPHA_2_Code_suffix", "_CD");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Congo, Republic of the Congo");
        country.put("CountryCode", "242");
        country.put("ISO_ALPHA_2_Code_suffix", "_CG");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Cook Islands");
        country.put("CountryCode", "682");
        country.put("ISO_ALPHA_2_Code_suffix", "_CK");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Costa Rica");
        country.put("CountryCode", "506");
        country.put("ISO_ALPHA_2_Code_suffix", "_CR");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Côte d'Ivoire");
        country.put("CountryCode", "225");
        country.put("ISO_ALPHA_2_Code_suffix", "_CI");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Croatia");
        country.put("CountryCode", "385");
        country.put("ISO_ALPHA_2_Code_suffix", "_HR");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Cuba");
        country.put("CountryCode", "53");
        country.put("ISO_ALPHA_2_Code_suffix", "_CU");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Cyprus");
        country.put("CountryCode", "357");
        country.put("ISO_ALPHA_2_Code_suffix", "_CY");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Czech Republic");
        country.put("CountryCode", "420");
        country.put("ISO_ALPHA_2_Code_suffix", "_CZ");
        countries.add(country);

        return countries;
    }

    /**
     * The D group holds four countries, so detectSavedCountry checks indexes 1 to 4 here. Dominica
     * "1767" and Dominican Republic "1809" both use four-digit strings beginning with 1.
     */
    public static List<Map> countriesD(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "D");
            countries.add(group);
        }

        Map country = new HashMap<>();
        country.put("CountryName", "Denmark");
        country.put("CountryCode", "45");
        country.put("ISO_ALPHA_2_Code_suffix", "_DK");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Djibouti");
        country.put("CountryCode", "253");
        country.put("ISO_ALPHA_2_Code_suffix", "_DJ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Dominica");
        country.put("CountryCode", "1767");
        country.put("ISO_ALPHA_2_Code_suffix", "_DM");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Dominican Republic");
        country.put("CountryCode", "1809");
        country.put("ISO_ALPHA_2_Code_suffix", "_DO");
        countries.add(country);

        return countries;
    }

    /**
     * Seven countries. El Salvador "_SV" and Equatorial Guinea "_GQ" are filed by name, so a match
     * for either suffix is found in this group.
     */
    public static List<Map> countriesE(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "E");
            countries.add(group);
        }

        Map country = new HashMap<>();
        country.put("CountryName", "Ecuador");
        country.put("CountryCode", "593");
        country.put("ISO_ALPHA_2_Code_suffix", "_EC");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Egypt");
        country.put("CountryCode", "20");
        country.put("ISO_ALPHA_2_Code_suffix", "_EG");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "El Salvador");
        country.put("CountryCode", "503");
        country.put("ISO_ALPHA_2_Code_suffix", "_SV");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Equatorial Guinea");
        country.put("CountryCode", "240");
        country.put("ISO_ALPHA_2_Code_suffix", "_GQ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Eritrea");
        country.put("CountryCode", "291");
        country.put("ISO_ALPHA_2_Code_suffix", "_ER");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Estonia");
        country.put("CountryCode", "372");
        country.put("ISO_ALPHA_2_Code_suffix", "_EE");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Ethiopia");
        country.put("CountryCode", "251");
        country.put("ISO_ALPHA_2_Code_suffix", "_ET");
        countries.add(country);

        return countries;
    }

    /**
     * Eight countries. French Southern Territories uses "262", the same code as Mayotte and
     * Réunion in the M and R groups, while the three suffixes "_TF", "_YT" and "_RE" keep them
     * apart during detection.
     */
    public static List<Map> countriesF(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "F");
            countries.add(group);
        }

        Map country = new HashMap<>();
        country.put("CountryName", "Falkland Islands (Malvinas)");
        country.put("CountryCode", "500");
        country.put("ISO_ALPHA_2_Code_suffix", "_FK");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Faroe Islands");
        country.put("CountryCode", "298");
        country.put("ISO_ALPHA_2_Code_suffix", "_FO");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Fiji");
        country.put("CountryCode", "679");
        country.put("ISO_ALPHA_2_Code_suffix", "_FJ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Finland");
        country.put("CountryCode", "358");
        country.put("ISO_ALPHA_2_Code_suffix", "_FI");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "France");
        country.put("CountryCode", "33");
        country.put("ISO_ALPHA_2_Code_suffix", "_FR");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "French Guiana");
        country.put("CountryCode", "594");
        country.put("ISO_ALPHA_2_Code_suffix", "_GF");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "French Polynesia");
        country.put("CountryCode", "689");
        country.put("ISO_ALPHA_2_Code_suffix", "_PF");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "French Southern Territories");
        country.put("CountryCode", "262");
        country.put("ISO_ALPHA_2_Code_suffix", "_TF");
        countries.add(country);

        return countries;
    }

    /**
     * Fifteen countries. Guadeloupe shares "590" with Saint Barthélemy in the S group. Guernsey's
     * "441481" is stored as one six-digit string and shown as "+441481".
     */
    public static List<Map> countriesG(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "G");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Gabon");
        country.put("CountryCode", "241");
        country.put("ISO_ALPHA_2_Code_suffix", "_GA");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Gambia");
        country.put("CountryCode", "220");
        country.put("ISO_ALPHA_2_Code_suffix", "_GM");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Georgia");
        country.put("CountryCode", "995");
        country.put("ISO_ALPHA_2_Code_suffix", "_GE");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Ghana");
        country.put("CountryCode", "233");
        country.put("ISO_ALPHA_2_Code_suffix", "_GH");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Gibraltar");
        country.put("CountryCode", "350");
        country.put("ISO_ALPHA_2_Code_suffix", "_GI");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Greece");
        country.put("CountryCode", "30");
        country.put("ISO_ALPHA_2_Code_suffix", "_GR");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Greenland");
        country.put("CountryCode", "299");
        country.put("ISO_ALPHA_2_Code_suffix", "_GL");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Grenada");
        country.put("CountryCode", "1473");
        country.put("ISO_ALPHA_2_Code_suffix", "_GD");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Guadeloupe");
        country.put("CountryCode", "590");
        country.put("ISO_ALPHA_2_Code_suffix", "_GP");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Guam");
        country.put("CountryCode", "1671");
        country.put("ISO_ALPHA_2_Code_suffix", "_GU");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Guatemala");
        country.put("CountryCode", "502");
        country.put("ISO_ALPHA_2_Code_suffix", "_GT");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Guernsey");
        country.put("CountryCode", "441481");
        country.put("ISO_ALPHA_2_Code_suffix", "_GG");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Guinea");
        country.put("CountryCode", "224");
        country.put("ISO_ALPHA_2_Code_suffix", "_GN");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Guinea-Bissau");
        country.put("CountryCode", "245");
        country.put("ISO_ALPHA_2_Code_suffix", "_GW");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Guyana");
        country.put("CountryCode", "592");
        country.put("ISO_ALPHA_2_Code_suffix", "_GY");
        countries.add(country);

        return countries;
    }

    public static List<Map> countriesH(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "H");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Haiti");
        country.put("CountryCode", "509");
        country.put("ISO_ALPHA_2_Code_suffix", "_HT");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Holy See (Vatican City)");
        country.put("CountryCode", "39");
        country.put("ISO_ALPHA_2_Code_suffix", "_VA");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Honduras");
        country.put("CountryCode", "504");
        country.put("ISO_ALPHA_2_Code_suffix", "_HN");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Hungary");
        country.put("CountryCode", "36");
        country.put("ISO_ALPHA_2_Code_suffix", "_HU");
        countries.add(country);

        return countries;
    }

    /**
     * Nine countries. Israel also appears in the popular group with identical values, and because
     * this group is scanned later, its map is the one detectSavedCountry leaves selected for
     * "_IL". Isle of Man uses "44", as does the United Kingdom.
     */
    public static List<Map> countriesI(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "I");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Iceland");
        country.put("CountryCode", "354");
        country.put("ISO_ALPHA_2_Code_suffix", "_IS");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "India");
        country.put("CountryCode", "91");
        country.put("ISO_ALPHA_2_Code_suffix", "_IN");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Indonesia");
        country.put("CountryCode", "62");
        country.put("ISO_ALPHA_2_Code_suffix", "_ID");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Iran");
        country.put("CountryCode", "98");
        country.put("ISO_ALPHA_2_Code_suffix", "_IR");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Iraq");
        country.put("CountryCode", "964");
        country.put("ISO_ALPHA_2_Code_suffix", "_IQ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Ireland");
        country.put("CountryCode", "353");
        country.put("ISO_ALPHA_2_Code_suffix", "_IE");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Isle of Man");
        country.put("CountryCode", "44");
        country.put("ISO_ALPHA_2_Code_suffix", "_IM");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Israel");
        country.put("CountryCode", "972");
        country.put("ISO_ALPHA_2_Code_suffix", "_IL");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Italy");
        country.put("CountryCode", "39");
        country.put("ISO_ALPHA_2_Code_suffix", "_IT");
        countries.add(country);

        return countries;
    }

    /**
     * Three countries. Japan is not here, since it appears only in the popular group. Jersey's
     * code "441534" is one string, like Guernsey's.
     */
    public static List<Map> countriesJ(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "J");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Jamaica");
        country.put("CountryCode", "1876");
        country.put("ISO_ALPHA_2_Code_suffix", "_JM");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Jersey");
        country.put("CountryCode", "441534");
        country.put("ISO_ALPHA_2_Code_suffix", "_JE");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Jordan");
        country.put("CountryCode", "962");
        country.put("ISO_ALPHA_2_Code_suffix", "_JO");
        countries.add(country);

        return countries;
    }

    /**
     * Four countries. Kazakhstan's "7" is shared with Russia in the R group. South Korea and
     * Kuwait appear only in the popular group, and North Korea, with suffix "_KP", is filed under
     * N.
     */
    public static List<Map> countriesK(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "K");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Kazakhstan");
        country.put("CountryCode", "7");
        country.put("ISO_ALPHA_2_Code_suffix", "_KZ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Kenya");
        country.put("CountryCode", "254");
        country.put("ISO_ALPHA_2_Code_suffix", "_KE");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Kiribati");
        country.put("CountryCode", "686");
        country.put("ISO_ALPHA_2_Code_suffix", "_KI");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Kyrgyzstan");
        country.put("CountryCode", "996");
        country.put("ISO_ALPHA_2_Code_suffix", "_KG");
        countries.add(country);

        return countries;
    }

    /**
     * Nine countries, each with a suffix starting with "_L", so the label letter and the suffix
     * letter agree throughout this group.
     */
    public static List<Map> countriesL(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "L");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Laos");
        country.put("CountryCode", "856");
        country.put("ISO_ALPHA_2_Code_suffix", "_LA");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Latvia");
        country.put("CountryCode", "371");
        country.put("ISO_ALPHA_2_Code_suffix", "_LV");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Lebanon");
        country.put("CountryCode", "961");
        country.put("ISO_ALPHA_2_Code_suffix", "_LB");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Lesotho");
        country.put("CountryCode", "266");
        country.put("ISO_ALPHA_2_Code_suffix", "_LS");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Liberia");
        country.put("CountryCode", "231");
        country.put("ISO_ALPHA_2_Code_suffix", "_LR");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Libya");
        country.put("CountryCode", "218");
        country.put("ISO_ALPHA_2_Code_suffix", "_LY");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Liechtenstein");
        country.put("CountryCode", "423");
        country.put("ISO_ALPHA_2_Code_suffix", "_LI");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Lithuania");
        country.put("CountryCode", "370");
        country.put("ISO_ALPHA_2_Code_suffix", "_LT");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Luxembourg");
        country.put("CountryCode", "352");
        country.put("ISO_ALPHA_2_Code_suffix", "_LU");
        countries.add(country);

        return countries;
    }

    /**
     * Twenty-two countries. Malaysia appears only in the popular group. Mayotte "_YT" and
     * Micronesia "_FM" are filed here by name, and Mayotte's "262" is shared with two other
     * entries.
     */
    public static List<Map> countriesM(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "M");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Macau");
        country.put("CountryCode", "853");
        country.put("ISO_ALPHA_2_Code_suffix", "_MO");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Macedonia");
        country.put("CountryCode", "389");
        country.put("ISO_ALPHA_2_Code_suffix", "_MK");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Madagascar");
        country.put("CountryCode", "261");
        country.put("ISO_ALPHA_2_Code_suffix", "_MG");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Malawi");
        country.put("CountryCode", "265");
        country.put("ISO_ALPHA_2_Code_suffix", "_MW");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Maldives");
        country.put("CountryCode", "960");
        country.put("ISO_ALPHA_2_Code_suffix", "_MV");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Mali");
        country.put("CountryCode", "223");
        country.put("ISO_ALPHA_2_Code_suffix", "_ML");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Malta");
        country.put("CountryCode", "356");
        country.put("ISO_ALPHA_2_Code_suffix", "_MT");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Marshall Islands");
        country.put("CountryCode", "692");
        country.put("ISO_ALPHA_2_Code_suffix", "_MH");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Martinique");
        country.put("CountryCode", "596");
        country.put("ISO_ALPHA_2_Code_suffix", "_MQ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Mauritania");
        country.put("CountryCode", "222");
        country.put("ISO_ALPHA_2_Code_suffix", "_MR");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Mauritius");
        country.put("CountryCode", "230");
        country.put("ISO_ALPHA_2_Code_suffix", "_MU");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Mayotte");
        country.put("CountryCode", "262");
        country.put("ISO_ALPHA_2_Code_suffix", "_YT");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Mexico");
        country.put("CountryCode", "52");
        country.put("ISO_ALPHA_2_Code_suffix", "_MX");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Micronesia");
        country.put("CountryCode", "691");
        country.put("ISO_ALPHA_2_Code_suffix", "_FM");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Moldova");
        country.put("CountryCode", "373");
        country.put("ISO_ALPHA_2_Code_suffix", "_MD");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Monaco");
        country.put("CountryCode", "377");
        country.put("ISO_ALPHA_2_Code_suffix", "_MC");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Mongolia");
        country.put("CountryCode", "976");
        country.put("ISO_ALPHA_2_Code_suffix", "_MN");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Montenegro");
        country.put("CountryCode", "382");
        country.put("ISO_ALPHA_2_Code_suffix", "_ME");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Montserrat");
        country.put("CountryCode", "1664");
        country.put("ISO_ALPHA_2_Code_suffix", "_MS");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Morocco");
        country.put("CountryCode", "212");
        country.put("ISO_ALPHA_2_Code_suffix", "_MA");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Mozambique");
        country.put("CountryCode", "258");
        country.put("ISO_ALPHA_2_Code_suffix", "_MZ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Myanmar / Burma");
        country.put("CountryCode", "95");
        country.put("ISO_ALPHA_2_Code_suffix", "_MM");
        countries.add(country);


        return countries;
    }

    public static List<Map> countriesPopular(Context context, boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            // The label text is read from a string resource rather than being a fixed letter, so
            // it follows the locale in effect when the group is built.
            group.put("label", context.getResources().getString(R.string.major));
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "United States");
        country.put("CountryCode", "1");
        country.put("ISO_ALPHA_2_Code_suffix", "_US");
        countries.add(country);

        country = new HashMap<>();
        // Some names carry the native-script name in parentheses; the row text in
        // onActivityCreated shows the whole string unchanged.
        country.put("CountryName", "Japan(日本)");
        country.put("CountryCode", "81");
        country.put("ISO_ALPHA_2_Code_suffix", "_JP");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "China(中国)");
        country.put("CountryCode", "86");
        country.put("ISO_ALPHA_2_Code_suffix", "_CN");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "South Korea(대한민국)");
        country.put("CountryCode", "82");
        country.put("ISO_ALPHA_2_Code_suffix", "_KR");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Taiwan(台灣)");
        country.put("CountryCode", "886");
        country.put("ISO_ALPHA_2_Code_suffix", "_TW");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Hong Kong(香港)");
        country.put("CountryCode", "852");
        country.put("ISO_ALPHA_2_Code_suffix", "_HK");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Thailand(ประเทศไทย)");
        country.put("CountryCode", "66");
        country.put("ISO_ALPHA_2_Code_suffix", "_TH");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Saudi Arabia");
        country.put("CountryCode", "966");
        country.put("ISO_ALPHA_2_Code_suffix", "_SA");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Malaysia");
        country.put("CountryCode", "60");
        country.put("ISO_ALPHA_2_Code_suffix", "_MY");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Singapore");
        country.put("CountryCode", "65");
        country.put("ISO_ALPHA_2_Code_suffix", "_SG");
        countries.add(country);

        // Same name, code and suffix as the I-group entry. detectSavedCountry matches both and
        // keeps the later one.
        country = new HashMap<>();
        country.put("CountryName", "Israel");
        country.put("CountryCode", "972");
        country.put("ISO_ALPHA_2_Code_suffix", "_IL");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Kuwait");
        country.put("CountryCode", "965");
        country.put("ISO_ALPHA_2_Code_suffix", "_KW");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Germany");
        country.put("CountryCode", "49");
        country.put("ISO_ALPHA_2_Code_suffix", "_DE");
        countries.add(country);

        return countries;
    }

    /**
     * Fourteen countries. North Korea "_KP" and Northern Mariana Islands "_MP" are filed by name,
     * the latter with code "1670". Norway's "47" is shared with Svalbard in the S group.
     */
    public static List<Map> countriesN(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "N");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Namibia");
        country.put("CountryCode", "264");
        country.put("ISO_ALPHA_2_Code_suffix", "_NA");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Nauru");
        country.put("CountryCode", "674");
        country.put("ISO_ALPHA_2_Code_suffix", "_NR");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Nepal");
        country.put("CountryCode", "977");
        country.put("ISO_ALPHA_2_Code_suffix", "_NP");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Netherlands");
        country.put("CountryCode", "31");
        country.put("ISO_ALPHA_2_Code_suffix", "_NL");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "New Caledonia");
        country.put("CountryCode", "687");
        country.put("ISO_ALPHA_2_Code_suffix", "_NC");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "New Zealand");
        country.put("CountryCode", "64");
        country.put("ISO_ALPHA_2_Code_suffix", "_NZ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Nicaragua");
        country.put("CountryCode", "505");
        country.put("ISO_ALPHA_2_Code_suffix", "_NI");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Niger");
        country.put("CountryCode", "227");
        country.put("ISO_ALPHA_2_Code_suffix", "_NE");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Nigeria");
        country.put("CountryCode", "234");
        country.put("ISO_ALPHA_2_Code_suffix", "_NG");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Niue");
        country.put("CountryCode", "683");
        country.put("ISO_ALPHA_2_Code_suffix", "_NU");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Norfolk Island");
        country.put("CountryCode", "672");
        country.put("ISO_ALPHA_2_Code_suffix", "_NF");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "North Korea");
        country.put("CountryCode", "850");
        country.put("ISO_ALPHA_2_Code_suffix", "_KP");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Northern Mariana Islands");
        country.put("CountryCode", "1670");
        country.put("ISO_ALPHA_2_Code_suffix", "_MP");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Norway");
        country.put("CountryCode", "47");
        country.put("ISO_ALPHA_2_Code_suffix", "_NO");
        countries.add(country);

        return countries;
    }

    /**
     * Oman is the only country. With fullLabel true the list holds two maps, the label and Oman,
     * so the detection loop checks index 1 alone.
     */
    public static List<Map> countriesO(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "O");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Oman");
        country.put("CountryCode", "968");
        country.put("ISO_ALPHA_2_Code_suffix", "_OM");
        countries.add(country);

        return countries;
    }

    /**
     * Eleven countries. The Palestinian territories entry uses "972", the same code as Israel, and
     * Puerto Rico uses "1", so a selection of either stores a dial code that other entries also
     * carry.
     */
    public static List<Map> countriesP(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "P");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Pakistan");
        country.put("CountryCode", "92");
        country.put("ISO_ALPHA_2_Code_suffix", "_PK");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Palau");
        country.put("CountryCode", "680");
        country.put("ISO_ALPHA_2_Code_suffix", "_PW");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Palestinian territories");
        country.put("CountryCode", "972");
        country.put("ISO_ALPHA_2_Code_suffix", "_PS");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Panama");
        country.put("CountryCode", "507");
        country.put("ISO_ALPHA_2_Code_suffix", "_PA");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Papua New Guinea");
        country.put("CountryCode", "675");
        country.put("ISO_ALPHA_2_Code_suffix", "_PG");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Paraguay");
        country.put("CountryCode", "595");
        country.put("ISO_ALPHA_2_Code_suffix", "_PY");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Peru");
        country.put("CountryCode", "51");
        country.put("ISO_ALPHA_2_Code_suffix", "_PE");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Philippines");
        country.put("CountryCode", "63");
        country.put("ISO_ALPHA_2_Code_suffix", "_PH");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Poland");
        country.put("CountryCode", "48");
        country.put("ISO_ALPHA_2_Code_suffix", "_PL");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Portugal");
        country.put("CountryCode", "351");
        country.put("ISO_ALPHA_2_Code_suffix", "_PT");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Puerto Rico");
        country.put("CountryCode", "1");
        country.put("ISO_ALPHA_2_Code_suffix", "_PR");
        countries.add(country);

        return countries;
    }

    /**
     * Qatar is the only country, yet getGroupLabels still reports "Q" for this group, because
     * every group contributes its label whatever its size.
     */
    public static List<Map> countriesQ(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "Q");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Qatar");
        country.put("CountryCode", "974");
        country.put("ISO_ALPHA_2_Code_suffix", "_QA");
        countries.add(country);

        return countries;
    }

    /**
     * Four countries. Réunion comes after Rwanda in insertion order. Russia's "7" matches
     * Kazakhstan's, and suffixes still keep the two apart.
     */
    public static List<Map> countriesR(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "R");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Romania");
        country.put("CountryCode", "40");
        country.put("ISO_ALPHA_2_Code_suffix", "_RO");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Russia");
        country.put("CountryCode", "7");
        country.put("ISO_ALPHA_2_Code_suffix", "_RU");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Rwanda");
        country.put("CountryCode", "250");
        country.put("ISO_ALPHA_2_Code_suffix", "_RW");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Réunion");
        country.put("CountryCode", "262");
        country.put("ISO_ALPHA_2_Code_suffix", "_RE");
        countries.add(country);

        return countries;
    }

    /**
     * Thirty countries, the largest letter group. Several are filed by name under suffixes of
     * other letters, such as South Africa "_ZA", Spain "_ES", Switzerland "_CH" and Sri Lanka
     * "_LK". Saint Martin "1599" and Sint Maarten "1721" are separate entries.
     */
    public static List<Map> countriesS(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "S");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Saint Barthélemy");
        country.put("CountryCode", "590");
        country.put("ISO_ALPHA_2_Code_suffix", "_BL");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Saint Helena");
        country.put("CountryCode", "290");
        country.put("ISO_ALPHA_2_Code_suffix", "_SH");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Saint Kitts and Nevis");
        country.put("CountryCode", "1869");
        country.put("ISO_ALPHA_2_Code_suffix", "_KN");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Saint Lucia");
        country.put("CountryCode", "1758");
        country.put("ISO_ALPHA_2_Code_suffix", "_LC");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Saint Martin");
        country.put("CountryCode", "1599");
        country.put("ISO_ALPHA_2_Code_suffix", "_MF");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Saint Pierre and Miquelon");
        country.put("CountryCode", "508");
        country.put("ISO_ALPHA_2_Code_suffix", "_PM");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Saint Vincent and the Grenadines");
        country.put("CountryCode", "1784");
        country.put("ISO_ALPHA_2_Code_suffix", "_VC");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Samoa");
        country.put("CountryCode", "685");
        country.put("ISO_ALPHA_2_Code_suffix", "_WS");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "San Marino");
        country.put("CountryCode", "378");
        country.put("ISO_ALPHA_2_Code_suffix", "_SM");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Sao Tome and Principe");
        country.put("CountryCode", "239");
        country.put("ISO_ALPHA_2_Code_suffix", "_ST");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Senegal");
        country.put("CountryCode", "221");
        country.put("ISO_ALPHA_2_Code_suffix", "_SN");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Serbia");
        country.put("CountryCode", "381");
        country.put("ISO_ALPHA_2_Code_suffix", "_RS");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Seychelles");
        country.put("CountryCode", "248");
        country.put("ISO_ALPHA_2_Code_suffix", "_SC");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Sierra Leone");
        country.put("CountryCode", "232");
        country.put("ISO_ALPHA_2_Code_suffix", "_SL");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Sint Maarten");
        country.put("CountryCode", "1721");
        country.put("ISO_ALPHA_2_Code_suffix", "_SX");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Slovakia");
        country.put("CountryCode", "421");
        country.put("ISO_ALPHA_2_Code_suffix", "_SK");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Slovenia");
        country.put("CountryCode", "386");
        country.put("ISO_ALPHA_2_Code_suffix", "_SI");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Solomon Islands");
        country.put("CountryCode", "677");
        country.put("ISO_ALPHA_2_Code_suffix", "_SB");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Somalia");
        country.put("CountryCode", "252");
        country.put("ISO_ALPHA_2_Code_suffix", "_SO");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "South Africa");
        country.put("CountryCode", "27");
        country.put("ISO_ALPHA_2_Code_suffix", "_ZA");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "South Sudan");
        country.put("CountryCode", "211");
        country.put("ISO_ALPHA_2_Code_suffix", "_SS");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Spain");
        country.put("CountryCode", "34");
        country.put("ISO_ALPHA_2_Code_suffix", "_ES");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Sri Lanka");
        country.put("CountryCode", "94");
        country.put("ISO_ALPHA_2_Code_suffix", "_LK");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Sudan");
        country.put("CountryCode", "249");
        country.put("ISO_ALPHA_2_Code_suffix", "_SD");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Suriname");
        country.put("CountryCode", "597");
        country.put("ISO_ALPHA_2_Code_suffix", "_SR");
        countries.add(country);

        country = new HashMap<>();
        // Svalbard shares "47" with Norway. Only the suffix "_SJ" distinguishes the two when
        // detectSavedCountry runs.
        country.put("CountryName", "Svalbard");
        country.put("CountryCode", "47");
        country.put("ISO_ALPHA_2_Code_suffix", "_SJ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Swaziland");
        country.put("CountryCode", "268");
        country.put("ISO_ALPHA_2_Code_suffix", "_SZ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Sweden");
        country.put("CountryCode", "46");
        country.put("ISO_ALPHA_2_Code_suffix", "_SE");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Switzerland");
        country.put("CountryCode", "41");
        country.put("ISO_ALPHA_2_Code_suffix", "_CH");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Syria");
        country.put("CountryCode", "963");
        country.put("ISO_ALPHA_2_Code_suffix", "_SY");
        countries.add(country);

        return countries;
    }

    /**
     * Twelve countries. Taiwan and Thailand are not here, since they appear only in the popular
     * group. Trinidad and Tobago "1868" and Turks and Caicos Islands "1649" use the four-digit
     * form beginning with 1.
     */
    public static List<Map> countriesT(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "T");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Tajikistan");
        country.put("CountryCode", "992");
        country.put("ISO_ALPHA_2_Code_suffix", "_TJ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Tanzania");
        country.put("CountryCode", "255");
        country.put("ISO_ALPHA_2_Code_suffix", "_TZ");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Timor-Leste");
        country.put("CountryCode", "670");
        country.put("ISO_ALPHA_2_Code_suffix", "_TL");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Togo");
        country.put("CountryCode", "228");
        country.put("ISO_ALPHA_2_Code_suffix", "_TG");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Tokelau");
        country.put("CountryCode", "690");
        country.put("ISO_ALPHA_2_Code_suffix", "_TK");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Tonga");
        country.put("CountryCode", "676");
        country.put("ISO_ALPHA_2_Code_suffix", "_TO");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Trinidad and Tobago");
        country.put("CountryCode", "1868");
        country.put("ISO_ALPHA_2_Code_suffix", "_TT");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Tunisia");
        country.put("CountryCode", "216");
        country.put("ISO_ALPHA_2_Code_suffix", "_TN");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Turkey");
        country.put("CountryCode", "90");
        country.put("ISO_ALPHA_2_Code_suffix", "_TR");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Turkmenistan");
        country.put("CountryCode", "993");
        country.put("ISO_ALPHA_2_Code_suffix", "_TM");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Turks and Caicos Islands");
        country.put("CountryCode", "1649");
        country.put("ISO_ALPHA_2_Code_suffix", "_TC");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Tuvalu");
        country.put("CountryCode", "688");
        country.put("ISO_ALPHA_2_Code_suffix", "_TV");
        countries.add(country);

        return countries;
    }

    /**
     * Six countries. The United States is absent because it is the first entry of the popular
     * group. The United Kingdom uses suffix "_GB" and code "44".
     */
    public static List<Map> countriesU(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "U");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Uganda");
        country.put("CountryCode", "256");
        country.put("ISO_ALPHA_2_Code_suffix", "_UG");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Ukraine");
        country.put("CountryCode", "380");
        country.put("ISO_ALPHA_2_Code_suffix", "_UA");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "United Arab Emirates");
        country.put("CountryCode", "971");
        country.put("ISO_ALPHA_2_Code_suffix", "_AE");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "United Kingdom");
        country.put("CountryCode", "44");
        country.put("ISO_ALPHA_2_Code_suffix", "_GB");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Uruguay");
        country.put("CountryCode", "598");
        country.put("ISO_ALPHA_2_Code_suffix", "_UY");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Uzbekistan");
        country.put("CountryCode", "998");
        country.put("ISO_ALPHA_2_Code_suffix", "_UZ");
        countries.add(country);

        return countries;
    }

    /**
     * Five countries. The two Virgin Islands entries are told apart by "_VG" and "_VI" and by
     * their four-digit codes "1284" and "1340".
     */
    public static List<Map> countriesV(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "V");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Vanuatu");
        country.put("CountryCode", "678");
        country.put("ISO_ALPHA_2_Code_suffix", "_VU");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Venezuela");
        country.put("CountryCode", "58");
        country.put("ISO_ALPHA_2_Code_suffix", "_VE");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Viet Nam");
        country.put("CountryCode", "84");
        country.put("ISO_ALPHA_2_Code_suffix", "_VN");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Virgin Islands, British");
        country.put("CountryCode", "1284");
        country.put("ISO_ALPHA_2_Code_suffix", "_VG");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Virgin Islands, US");
        country.put("CountryCode", "1340");
        country.put("ISO_ALPHA_2_Code_suffix", "_VI");
        countries.add(country);

        return countries;
    }

    /**
     * Two countries. Western Sahara shares "212" with Morocco and uses the suffix "_EH", so its
     * group letter and suffix letter differ.
     */
    public static List<Map> countriesW(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "W");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Wallis and Futuna");
        country.put("CountryCode", "681");
        country.put("ISO_ALPHA_2_Code_suffix", "_WF");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Western Sahara");
        country.put("CountryCode", "212");
        country.put("ISO_ALPHA_2_Code_suffix", "_EH");
        countries.add(country);

        return countries;
    }

    /**
     * Yemen is the only country. Mayotte, whose suffix "_YT" starts with Y, is filed under M by
     * its name instead.
     */
    public static List<Map> countriesY(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "Y");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Yemen");
        country.put("CountryCode", "967");
        country.put("ISO_ALPHA_2_Code_suffix", "_YE");
        countries.add(country);

        return countries;
    }

    /**
     * The last group built and the last one scanned, so a match here is the final assignment
     * detectSavedCountry makes. South Africa, with suffix "_ZA", sits in the S group rather than
     * here.
     */
    public static List<Map> countriesZ(boolean fullLabel) {
        List<Map> countries = new ArrayList<Map>();
        Map group = new HashMap<>();
        if (fullLabel) {
            group.put("label", "Z");
            countries.add(group);
        }
        Map country = new HashMap<>();
        country.put("CountryName", "Zambia");
        country.put("CountryCode", "260");
        country.put("ISO_ALPHA_2_Code_suffix", "_ZM");
        countries.add(country);

        country = new HashMap<>();
        country.put("CountryName", "Zimbabwe");
        country.put("CountryCode", "263");
        country.put("ISO_ALPHA_2_Code_suffix", "_ZW");
        countries.add(country);

        return countries;
    }

}
