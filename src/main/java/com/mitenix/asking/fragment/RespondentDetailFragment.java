/*
 * Displays one stored reply as a child RespondentInfoFragment, rebuilt from that reply's
 * result_json each time the shown id changes. The previous and next buttons ask the PageNavigator
 * for a neighbouring id and appear only when it reports one. The checkbox writes or deletes
 * result_ignored for the current id and then sends a local broadcast. Use newInstance so the
 * database, navigator and starting id are set before the fragment reaches onActivityCreated.
 */
package com.mitenix.asking.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mitenix.asking.AppUtils;
import com.mitenix.asking.R;
import com.mitenix.asking.database.SurveyDatabase;

/**
 * One reply, shown by RespondentInfoFragment, with previous/next through the navigator and a
 * box that marks the reply "result_ignored", which keeps it out of the statistics.
 */
public class RespondentDetailFragment extends Fragment {
    private SurveyDatabase database;
    /**
     * Id of the reply shown now; the prev/next clicks replace it, and every database read and
     * write uses it as the key.
     */
    private Long location;
    private PageNavigator navigator;
    private Button prevButton;
    private Button nextButton;
    private CheckBox ignoreBox;

    public interface PageNavigator {
        Long nextResultId(Long id);
        Long previousResultId(Long id);
        boolean hasNextResult(Long id);
        boolean hasPreviousResult(Long id);
    }

    /**
     * The database and navigator are kept in fields only, kept over a rotation; navigator may be
     * null. After the process was killed the system recreates the fragment without them, and it
     * closes itself.
     */
    public static RespondentDetailFragment newInstance(SurveyDatabase database, Long location, PageNavigator navigator) {
        RespondentDetailFragment fragment = new RespondentDetailFragment();
        fragment.database = database;
        fragment.location = location;
        fragment.navigator = navigator;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without retaining, a recreated instance would have a null database and would pop itself
        // in onActivityCreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_respondent_detail, container, false);
        prevButton = (Button) view.findViewById(R.id.button_prev);
        nextButton = (Button) view.findViewById(R.id.button_next);
        ignoreBox = (CheckBox) view.findViewById(R.id.check_ignore);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (database == null) {
            getParentFragmentManager().popBackStack();
            return;
        }
        prevButton.setText(getString(R.string.previous));
        nextButton.setText(getString(R.string.next));
        ignoreBox.setText(getString(R.string.ignore_this_reply));
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // navigator is used without a null check because the button stays INVISIBLE, and
                // so cannot be clicked, unless navigator is non-null and reports a previous id.
                location = navigator.previousResultId(location);
                showResult();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                location = navigator.nextResultId(location);
                showResult();
            }
        });
        ignoreBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When onClick runs, isChecked already holds the new state, so checked means the
                // user has just ticked the box.
                if (ignoreBox.isChecked()) {
                    database.writeSurveyLocation("result_ignored", location, 1L);
                } else {
                    database.deleteFromSurveyLocation("result_ignored", location);
                }
                // Sent after either branch, so listeners hear about every toggle.
                AppUtils.sendLocalBroadcast(getActivity(), "WJ_NOTIFY_RESULT_DB_MODIFIED");
            }
        });
        showResult();
        setHasOptionsMenu(true);
    }

    private void showResult() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(AppUtils.resultTitle(location));
        // INVISIBLE rather than GONE keeps the space of both buttons, so the row does not shift as
        // you reach the first or last reply.
        prevButton.setVisibility(navigator != null && navigator.hasPreviousResult(location) ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(navigator != null && navigator.hasNextResult(location) ? View.VISIBLE : View.INVISIBLE);
        Object ignored = database.querySurveyValue("result_ignored", location);
        // A missing value leaves the box unticked; only a stored 1 ticks it.
        ignoreBox.setChecked(ignored != null && 1L == (Long) ignored);

        String json = (String) database.querySurveyValue("result_json", location);
        // replace swaps out the info page of the previous reply, so the container holds one page
        // per navigation step.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container_respondent, RespondentInfoFragment.newInstance(AppUtils.parseJson(json)))
                .commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing drops the items added by the activity or other fragments, so this page shows no
        // option items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
}
