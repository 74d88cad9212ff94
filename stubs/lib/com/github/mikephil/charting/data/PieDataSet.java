// Plain stand-in for MPAndroidChart's PieDataSet (the library is not served): only the members the app and the stand-in chart use.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> entries;
    private final String label;
    /**
     * Starts empty, so getColor before setColors throws ArithmeticException; MPAndroidChart starts
     * a set with one default colour.
     */
    private List<Integer> colors = new ArrayList<>();
    private float sliceSpace;
    private int valueTextColor;
    private float valueTextSize;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public PieEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public void setSliceSpace(float spaceDp) {
        this.sliceSpace = spaceDp;
    }
}
