/*
 * Lets the user reorder a copy of a list of texts, one step upward per tap. A parallel index list
 * tracks which original position each row came from. When onFragmentReady is called, that index
 * list goes to the listener and the back stack is popped. Both lists go into the saved state, so
 * the order survives re-creation, but the listener does not.
 */
package com.mitenix.asking.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.Activity.MyTabsActivity;
import com.mitenix.asking.FragmentCallback;
import com.mitenix.asking.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Reorders a list of texts: tapping a row moves it up one place. Back reports the new order, as
 * indexes into the old one, and closes the screen.
 */
public class SortItemsFragment extends Fragment implements FragmentCallback {
    private OnOrderChangedListener listener;
    private ArrayList<String> names;
    /**
     * order.get(i) is the old index of the text now at row i; it starts as 0, 1, ..., n-1 and
     * always stays the same length as names.
     */
    private ArrayList<Integer> order = new ArrayList<Integer>();
    private ListView listView;

    public interface OnOrderChangedListener {
        void onOrderSaved(ArrayList<Integer> oldIndexes);
    }

    /**
     * The listener and the texts are kept in fields, not in the arguments.
     */
    public static SortItemsFragment newInstance(OnOrderChangedListener listener, ArrayList<String> names) {
        SortItemsFragment fragment = new SortItemsFragment();
        fragment.listener = listener;
        // A copy is taken, so the swaps below never change the caller's list.
        fragment.names = new ArrayList<String>(names);
        for (int i = 0; i < names.size(); i++) {
            fragment.order.add(i);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // names is null only when the system re-created this fragment without newInstance; then
        // both lists come from the saved state and listener stays null.
        if (savedInstanceState != null && names == null) {
            names = savedInstanceState.getStringArrayList("names");
            order = savedInstanceState.getIntegerArrayList("order");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("names", names);
        outState.putIntegerArrayList("order", order);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sort_items, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter reads names directly, so swapping names and calling notifyDataSetChanged is
        // enough to redraw the rows.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 cannot move higher. Example: names [A, B, C] with a tap on C (position 2)
                // gives [A, C, B] and order [0, 2, 1].
                if (position > 0) {
                    Collections.swap(names, position, position - 1);
                    // Swapped in step with names, so each index stays beside its text.
                    Collections.swap(order, position, position - 1);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onFragmentReady(Fragment fragment) {
        // After re-creation listener is null, so the new order is not reported, but the screen
        // still closes.
        if (listener != null) {
            listener.onOrderSaved(order);
        }
        ((MyTabsActivity) getActivity()).currentFragmentManager().popBackStack();
    }
}
