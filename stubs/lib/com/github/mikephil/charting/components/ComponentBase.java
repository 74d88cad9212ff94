// Plain stand-in for MPAndroidChart's ComponentBase (the library is not served): only the members the app calls.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected float textSize;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextSize(float size) {
        // Kept as given; MPAndroidChart clamps the size to 6–24 and converts it from dp to pixels.
        this.textSize = size;
    }
}
