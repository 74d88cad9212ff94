/*
 * Acts on the option picked in the dialog built by ChildClickListener, matching the label text to
 * either preview the survey or use it through the host fragment.
 */
package com.mitenix.asking.fragment;

import android.content.DialogInterface;

import com.mitenix.asking.R;

import java.util.List;
import java.util.Map;

class DialogClickListener implements DialogInterface.OnClickListener {

    final ChildClickListener listener;
    final int position;
    final List items;

    DialogClickListener(ChildClickListener listener, int position, List items) {
        this.listener = listener;
        this.position = position;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Map item = listener.fragment.currentChildren.get(position);
        // Only list rows, whose indexes start at 0, are acted on.
        if(which >= 0) {
            if(((String)items.get(which)).equals(listener.fragment.getResources().getString(R.string.preview))) {
                listener.host.preview(item);
            } else if(((String)items.get(which)).equals(listener.fragment.getResources().getString(R.string.use))) {
                // useSurvey reports to the callback, so the choice is dropped when no callback was
                // given.
                if(listener.fragment.callback != null)
                    listener.host.useSurvey(item, false);
            }
        }
    }
}
