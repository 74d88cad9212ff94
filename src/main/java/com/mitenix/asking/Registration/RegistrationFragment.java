/*
 * Opens registration with a welcome text and a register button; a click checks the network and
 * then picks the next screen from MyPreferences. Without a valid app id or a saved access token it
 * pushes RegistrationApi, otherwise an AccInfoFragment in registration mode. Both are added to
 * R.id.fragment in the activity's manager and put on its back stack, so Back returns here. Views
 * found in onCreateView are configured in onActivityCreated, which relies on that call order.
 */
package com.mitenix.asking.Registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mitenix.asking.App;
import com.mitenix.asking.AppUtils;
import com.mitenix.asking.Marker;
import com.mitenix.asking.R;

import java.util.Map;

public class RegistrationFragment extends Fragment {

    private Marker listener;

    private Button registerButton;
    private TextView welcomeText;

    /**
     * registrationMode is set on the instance before the transaction is committed, so it already
     * holds when that fragment's lifecycle begins.
     */
    private void openAccountInfo() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        AccInfoFragment fragment = AccInfoFragment.newInstance(null);
        fragment.registrationMode = true;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Using add rather than replace keeps this fragment underneath; the tag matches the
        // back-stack name.
        fragmentTransaction.add(R.id.fragment, fragment, "MyAccInfoFragment");
        fragmentTransaction.addToBackStack("MyAccInfoFragment");
        fragmentTransaction.commit();
    }

    private void onRegisterClicked() {
        // When offline an alert is shown and no navigation happens.
        if (AppUtils.isNetworkAvailable(App.context) == false) {
            AppUtils.showAlert(App.context.getResources().getString(R.string.connection_error), getActivity());
            return;
        }
        final RegistrationFragment fragment = this;
        // new Handler() uses the calling thread's looper, here the main thread handling the click,
        // and the zero delay runs navigateToNextScreen after the current click handling returns.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                fragment.navigateToNextScreen();
            }
        }, 0);
    }

    public void navigateToNextScreen() {
        SharedPreferences sharedPreferences = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String accid = sharedPreferences.getString("displayname", null);
        String accessToken = sharedPreferences.getString("accesstokendata", null);

        // Either condition leads to RegistrationApi: an invalid app id even when a token is
        // stored, or no "accesstokendata" entry in MyPreferences.
        if (AppUtils.isAppIdInvalid() || accessToken == null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            RegistrationApi fragment = RegistrationApi.newInstance("", "");
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment, fragment, "RequestSMSCodeFragment");
            fragmentTransaction.addToBackStack("RequestSMSCodeFragment");
            fragmentTransaction.commit();
        } else {
            openAccountInfo();
        }
    }

    public static RegistrationFragment newInstance(Map param) {

        Bundle args = new Bundle();

        RegistrationFragment fragment = new RegistrationFragment();
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // welcomeText and registerButton are assigned in onCreateView, which runs before this
        // callback.
        welcomeText.setText( App.context.getResources().getString(R.string.welcome_to_asking) );
        registerButton.setText( App.context.getResources().getString(R.string.registration) );
        final RegistrationFragment fragment = this;
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                fragment.onRegisterClicked();
            }
        });

        // The device-change alert appears only when the app id is invalid and MyPreferences still
        // holds a "mid" value.
        if (AppUtils.isAppIdInvalid()) {
            SharedPreferences prefs = App.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            String prevMid = prefs.getString("mid", null);
            if (prevMid != null) {
                AppUtils.showAlert(App.context.getResources().getString(R.string.you_have_upgraded_to_new_device), getActivity());
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Marker) {
            listener = (Marker) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_begin_reg, container, false);
        // Both ids must exist in fragment_begin_reg, because onActivityCreated uses these views
        // without a null check.
        registerButton = (Button) view.findViewById(R.id.button2);
        welcomeText = (TextView) view.findViewById(R.id.textView4);

        return view;
    }
}
