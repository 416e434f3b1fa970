/*
 * Android resource ID of the top sheet dialog style.
 */
package com.github.brilenex.android.topsheet;

public final class R$style
{
  public static final int Theme_Design_TopSheetDialog = 2131952109;
}
