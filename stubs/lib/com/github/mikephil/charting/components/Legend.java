// Plain stand-in for MPAndroidChart's Legend (the library is not served): it keeps what it is given.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    /**
     * Only constants the app names; MPAndroidChart's also include LEFT, CENTER, HORIZONTAL and
     * BOTTOM.
     */
    public enum LegendHorizontalAlignment { RIGHT }

    public enum LegendOrientation { VERTICAL }

    public enum LegendVerticalAlignment { TOP }

    private boolean drawInside;
    private LegendHorizontalAlignment horizontalAlignment;
    private LegendOrientation orientation;
    private LegendVerticalAlignment verticalAlignment;

    public void setDrawInside(boolean value) {
        this.drawInside = value;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        this.horizontalAlignment = value;
    }

    public void setOrientation(LegendOrientation value) {
        this.orientation = value;
    }

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        this.verticalAlignment = value;
    }
}
