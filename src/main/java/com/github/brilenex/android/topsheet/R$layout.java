/*
 * Android resource ID of the top sheet dialog layout.
 */
package com.github.brilenex.android.topsheet;

public final class R$layout
{
  public static final int top_sheet_dialog = 2131559112;
}
