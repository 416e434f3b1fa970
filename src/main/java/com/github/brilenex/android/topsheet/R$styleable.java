/*
 * Android styleable attribute IDs for the sheet behavior layout; the index constants below select
 * entries of this array, so 6, 7 and 9 must match its order.
 */
package com.github.brilenex.android.topsheet;

public final class R$styleable
{
  public static final int[] BottomSheetBehavior_Layout = { 16843840, 2130968649, 2130968660, 2130968661, 2130968662, 2130968663, 2130968664, 2130968666, 2130968667, 2130968668, 2130969018, 2130969356, 2130969358, 2130969359, 2130969362, 2130969437, 2130969440 };

  public static final int BottomSheetBehavior_Layout_behavior_hideable = 6;
  public static final int BottomSheetBehavior_Layout_behavior_peekHeight = 7;
  public static final int BottomSheetBehavior_Layout_behavior_skipCollapsed = 9;
}
