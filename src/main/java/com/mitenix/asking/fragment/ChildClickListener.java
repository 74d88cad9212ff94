/*
 * Handles a tap on a survey row in the folder list by showing a dialog with preview and use
 * choices. It stores the tapped group's survey list in the fragment's currentChildren. It then
 * hands the child position and the option labels to a DialogClickListener, which reads that list
 * back when an option is picked. In SurveyFolderFragment, fragment and host are given the same
 * instance.
 */
package com.mitenix.asking.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import com.mitenix.asking.R;
import com.mitenix.asking.folder.FolderListAdapter;

import java.util.ArrayList;
import java.util.List;

class ChildClickListener implements ExpandableListView.OnChildClickListener {

    final SurveyFolderFragment fragment;
    final SurveyFolderFragment host;

    ChildClickListener(SurveyFolderFragment fragment, SurveyFolderFragment host) {
        this.fragment = fragment;
        this.host = host;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {
        List items = new ArrayList<String>();
        items.add(fragment.getResources().getString(R.string.preview));
        items.add(fragment.getResources().getString(R.string.use));
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(fragment.getContext(), R.layout.list_item_text, (String[])items.toArray(new String[items.size()]));
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        // This must be set before the dialog opens, because DialogClickListener looks up the
        // tapped item in this list by childPosition.
        fragment.currentChildren = ((FolderListAdapter) parent.getExpandableListAdapter()).children.get(groupPosition);
        DialogInterface.OnClickListener onClickListener = new DialogClickListener(this, childPosition, items);
        builder.setAdapter(arrayAdapter, onClickListener);
        DialogInterface.OnClickListener dummyClickListener = null;
        // A null listener still closes the dialog when Cancel is pressed.
        builder.setNegativeButton(fragment.getString(R.string.cancel), dummyClickListener);
        builder.show();
        return false;
    }
}
