package com.mitenix.asking.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a dialog supplied from outside. Set dialog before the fragment is shown, because c3
 * returns it as is.
 */
public class ProgressDialogFragment extends DialogFragment {

    public Dialog dialog;

    @Override
    public Dialog c3(Bundle savedInstanceState) {
        return dialog;
    }

    @Override
    public void u1(Bundle savedInstanceState) {
        super.u1(savedInstanceState);
        M2(true);
    }

}
