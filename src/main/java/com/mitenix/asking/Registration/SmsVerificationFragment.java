/*
 * Handles the SMS verification step of registration: the user types the code they received, and it
 * is sent along with device and profile details. Buttons are bound in onCreateView and their
 * listeners are wired in onActivityCreated, so that order matters. The Next button hides the
 * keyboard and checks the network, then posts submitVerification. That method validates the input
 * and preference values, shows a progress dialog and queues the request. The submitting flag
 * blocks repeat submits until onTaskResult clears it and dismisses the dialog. The Resend button
 * asks RegistrationApi for a new code for the phone stored under "mphone".
 */
package com.mitenix.asking.Registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.StoragePaths;
import com.mitenix.asking.network.ServerRequestTask;
import com.mitenix.asking.network.TaskResult;
import com.mitenix.asking.network.TaskResultListener;
import com.mitenix.asking.network.TaskType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SmsVerificationFragment extends Fragment implements TaskResultListener {
    private EditText codeInput;
    private Button nextButton;
    private Button resendButton;
    private TextView hintText;
    /**
     * Null means no dialog is showing; showProgress and dismissProgress rely on that to avoid
     * stacking dialogs.
     */
    private ProgressDialog progressDialog;
    /**
     * True from the moment a request is queued until onTaskResult runs; while true,
     * submitVerification does nothing.
     */
    public boolean submitting;

    public static SmsVerificationFragment newInstance(Map param) {
        SmsVerificationFragment fragment = new SmsVerificationFragment();
        Bundle args = new Bundle();

        return fragment;
    }

    /**
     * Without a stored "mphone" value, no request is made and nothing tells the user.
     */
    private void requestSmsCode() {
        SharedPreferences sharedPref = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        String phone_number = sharedPref.getString("mphone", null);
        if (phone_number != null) {
            RegistrationApi.requestSmsCode(phone_number, true, null,getActivity(),this);
        }
    }

    private void resendSmsCode() {
        final SmsVerificationFragment fragment = this;
        // A zero delay still defers the request until after the click handler returns. The Handler
        // binds to the calling thread's looper, which is the main thread for a click.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fragment.requestSmsCode();
            }
        }, 0);
    }

    private void showProgress() {
        // Keeps a single dialog; a second call while one is showing leaves the existing one in
        // place.
        if (progressDialog != null) return;

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(App.context.getResources().getString(R.string.sending_now));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
        progressDialog.setCancelable(false);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Relies on onCreateView having assigned both buttons; called from onActivityCreated.
     */
    private void early_setup() {
        final SmsVerificationFragment fragment = this;
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.checkConnectionThenSubmit();
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.resendSmsCode();
            }
        });
    }

    private void checkConnectionThenSubmit() {
        hideKeyboard();
        // With no network, only an alert is shown and nothing is submitted.
        if (AppUtils.isNetworkAvailable(App.context)) {
            final SmsVerificationFragment fragment = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragment.submitVerification();
                }
            }, 0);
        } else {
            AppUtils.showAlert(App.context.getResources().getString(R.string.connection_error),getActivity());
        }
    }

    @Override
    public void onTaskResult(ServerRequestTask task, TaskResult result) {
        submitting = false;
        dismissProgress();
    }

    private void submitVerification() {
        // The checks below return early without touching submitting. An empty code is ignored
        // silently, and a code of any other length than six gets an alert. For example, "12345"
        // alerts and "123456" continues.
        if (submitting) return;
        String code = codeInput.getText().toString();
        if (code == null || 0 == code.length()) return;
        if (6 != code.length()) {//FIXME: Hard code
            AppUtils.showAlert(App.context.getResources().getString(R.string.six_digits_verification_code),getActivity());
            return;
        }
        String mid = AppUtils.getAppDataDir(App.context);
        // An empty app data directory or stored phone aborts quietly, leaving submitting false.
        if (mid == null || 0 == mid.length()) return;
        SharedPreferences sharedPref = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String phone = sharedPref.getString("mphone", null);
        if (phone == null || 0 == phone.length()) return;
        // Set only after every check has passed, so a rejected attempt never blocks later ones.
        submitting =true;

        Locale locale = Locale.getDefault();
        String lang_code = locale.getLanguage();

        String apnsDt = sharedPref.getString("apnsdt",null);
        String dispname = sharedPref.getString("displayname",null);
        String mname = Build.MODEL;

        // Only Chinese adds the region, for example "zh" with country "CN" becomes "zh-CN". Other
        // languages stay bare, such as "en".
        if (lang_code.equals("zh")) {
            lang_code = lang_code + "-" + Locale.getDefault().getCountry();
        }

        HashMap<String,Object> params = new HashMap<>();

        params.put("mphone", phone);
        params.put("mid", mid);
        params.put("smsregcode", code);
        params.put("mname", mname);
        params.put("lang", lang_code);
        params.put("mycontactphotodownloadpath", StoragePaths.getContactPhotoDir(App.context));

        params.put("optioncheckdisplaynameregistered",new Boolean(true));

        // The push token and display name are sent only when stored and non-empty.
        if (apnsDt != null && apnsDt.length() > 0){
            params.put("apnsdt", apnsDt);
        }

        if (dispname != null && dispname.length() > 0) {
            params.put("displayname", dispname);
        }

        // Names the account fields "displayname" and "phototag" under acc_info_keys.
        ArrayList acc_info_keys = new ArrayList<String>();
        acc_info_keys.add("displayname");
        acc_info_keys.add("phototag");
        params.put("acc_info_keys", acc_info_keys);
        // The dialog is shown before queueing and also passed in the params under
        // "ProgressDialog".
        showProgress();

        if (progressDialog!=null) {
            params.put("ProgressDialog", progressDialog);
        }
        // This fragment is passed in two argument positions; its onTaskResult is what clears
        // submitting and the dialog.
        App.taskQueue.submit(TaskType.SFSSTaskType_smsreg, params, this, false, getActivity(),this);

    }

    private void hideKeyboard() {
        // If no view has focus, nothing is hidden.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        early_setup();
        Context context = App.context;
        resendButton.setBackgroundColor(context.getResources().getColor(R.color.light_default_button));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_smsreg, container, false);

        // The view ids come from fragment_smsreg; these fields stay null until this runs, and the
        // listeners in early_setup depend on them.
        codeInput = (EditText) rootView.findViewById(R.id.editText2);
        nextButton = (Button) rootView.findViewById(R.id.button);
        resendButton = (Button) rootView.findViewById(R.id.button4);
        hintText = (TextView) rootView.findViewById(R.id.textview);

        codeInput.setHint(App.context.getResources().getString(R.string.enter_verification_code));
        nextButton.setText(App.context.getResources().getString(R.string.next));
        hintText.setText(App.context.getResources().getString(R.string.if_not_received_sms));
        resendButton.setText(App.context.getResources().getString(R.string.resend_verification_code));

        return rootView;
    }
}
