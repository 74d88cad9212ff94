// Plain stand-in for MPAndroidChart's PieChart (the library is not served): a View that keeps its data and draws the slices as plain arcs.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PieData data;
    private float holeRadius;
    private float transparentCircleRadius;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public PieData getData() {
        return data;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Kept but never drawn here; MPAndroidChart cuts a centre hole of this percent of the radius.
     */
    public void setHoleRadius(float percent) {
        this.holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        this.transparentCircleRadius = percent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data nothing is drawn, where MPAndroidChart writes its no-data text instead.
        if (data == null) return;
        PieDataSet set = data.getDataSet();
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += set.getEntryForIndex(i).getValue();
        }
        if (total <= 0) return;
        float size = Math.min(getWidth(), getHeight());
        RectF oval = new RectF(0, 0, size, size);
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getValue() / total * 360f;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
    }
}
