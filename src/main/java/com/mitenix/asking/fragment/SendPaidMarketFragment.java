/*
 * Edits the reply quantity requested for one survey and stores it as saved_request_count in the
 * SurveyDatabase2 instance for the survey's type. The survey map passed to newInstance supplies
 * the survey id and type. The field is prefilled from the stored value. Done saves the number and
 * pops the current back stack, and leaves the screen open when the text is not a number.
 */
package com.mitenix.asking.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.R;
import com.mitenix.asking.SurveyType;
import com.mitenix.asking.database.SurveyDatabase2;

import java.util.HashMap;

/**
 * Settings of a public survey: the requested reply quantity, kept locally as saved_request_count,
 * which the next issue sends as request_count.
 */
public class SendPaidMarketFragment extends Fragment {

    /**
     * Only one mode is declared; BUNDLE_ID is the enum's simple class name, "PaidMarketMode".
     */
    public enum PaidMarketMode {
        PAID_MARKET_MODE_EDIT,

        ;

        public static String BUNDLE_ID = PaidMarketMode.class.getSimpleName();
    }

    private EditText editText;
    private Button button;

    public static SendPaidMarketFragment newInstance(HashMap surveyData) {
        SendPaidMarketFragment fragment = new SendPaidMarketFragment();
        Bundle args = new Bundle();
        // The map must hold "surveyid" and a SurveyType under SurveyType.BUNDLE_ID;
        // onActivityCreated reads both.
        args.putSerializable("bundle_item", surveyData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_paid_market, container, false);
        editText = (EditText) view.findViewById(R.id.edit_text);
        button = (Button) view.findViewById(R.id.button);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HashMap surveyData = (HashMap) getArguments().getSerializable("bundle_item");
        final String surveyId = (String) surveyData.get("surveyid");
        final SurveyDatabase2 database = SurveyDatabase2.getInstance((SurveyType) surveyData.get(SurveyType.BUNDLE_ID));

        editText.setHint(getString(R.string.requested_reply_quantity));
        button.setText(getString(R.string.done));
        // The field is prefilled only when a count was saved before, and the same true flag is
        // passed when saving.
        Long count = database.getSurveyLong(surveyId, "saved_request_count", true);
        if (count != null) {
            editText.setText(String.valueOf(count));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Long.valueOf throws on empty or non-numeric text: "12" saves 12L and closes
                    // the screen, while "" or "abc" saves nothing and the screen stays open.
                    database.putSurveyValue(surveyId, "saved_request_count", Long.valueOf(editText.getText().toString()), true);
                } catch (NumberFormatException e) {
                    return;
                }
                ((MyTabsActivity) getActivity()).currentFragmentManager().popBackStack();
            }
        });
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.settings));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears earlier menu items so this screen shows none.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
}
