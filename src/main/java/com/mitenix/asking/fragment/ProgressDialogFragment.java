/*
 * Wraps a dialog built elsewhere: the caller sets the public dialog field before showing, and
 * onCreateDialog returns that dialog as it is.
 */
package com.mitenix.asking.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    public Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the dialog field across configuration changes.
        setRetainInstance(true);
    }

}
