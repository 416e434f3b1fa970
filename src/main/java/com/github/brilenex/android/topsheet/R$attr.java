/*
 * Android resource ID for the dialog theme attribute used here.
 */
package com.github.brilenex.android.topsheet;

public final class R$attr
{
  public static final int bottomSheetDialogTheme = 2130968674;
}
