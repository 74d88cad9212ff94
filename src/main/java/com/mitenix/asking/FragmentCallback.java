/*
 * Single-method callback through which a Fragment is passed once ready.
 */
package com.mitenix.asking;

import androidx.fragment.app.Fragment;

public interface FragmentCallback {
    public void onFragmentReady(Fragment fragment);
}
