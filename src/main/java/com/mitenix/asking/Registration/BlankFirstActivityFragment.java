/*
 * Shows the fragment_blank_first layout, and holds the host activity as listener when that host
 * implements Marker.
 */
package com.mitenix.asking.Registration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mitenix.asking.Marker;
import com.mitenix.asking.R;

public class BlankFirstActivityFragment extends Fragment {

    private Marker listener;

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Marker is accepted and leaves listener null.
        if (context instanceof Marker) {
            listener = (Marker) context;
        }
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_blank_first, container, false);
    }
}
