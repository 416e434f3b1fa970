package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for MPAndroidChart's PieEntry: one slice's value, with the icon drawn on it if any.
 */
public class PieEntry extends Entry {
    private final Drawable icon;

    public PieEntry(float value) {
        this(value, null);
    }

    public PieEntry(float value, Drawable icon) {
        super(0f, value);
        this.icon = icon;
    }

    public float getValue() {
        return getY();
    }

    public Drawable getIcon() {
        return icon;
    }
}
