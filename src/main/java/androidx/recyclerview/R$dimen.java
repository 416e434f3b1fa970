/*
 * Holds generated dimension resource IDs for the fast-scroll thickness, margin and minimum
 * scrollable range.
 */
package androidx.recyclerview;

public final class R$dimen {
    public static final int fastscroll_default_thickness = 2131165352;
    public static final int fastscroll_margin = 2131165353;
    public static final int fastscroll_minimum_range = 2131165354;
}
