package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis: the horizontal axis, its labels drawn inside the chart at
 * the bottom.
 */
public class XAxis extends AxisBase {
    /**
     * The default here is BOTTOM_INSIDE, unlike MPAndroidChart, whose x axis sits at the top by
     * default.
     */
    private XAxisPosition position = XAxisPosition.BOTTOM_INSIDE;

    public enum XAxisPosition {
        BOTTOM_INSIDE
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
