/*
 * Android resource IDs for the top sheet view and its outside-touch area.
 */
package com.github.brilenex.android.topsheet;

public final class R$id
{
  public static final int design_top_sheet = 2131362482;
  public static final int top_sheet_touch_outside = 2131363991;
}
