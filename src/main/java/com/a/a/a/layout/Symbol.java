package com.a.a.a.layout;

/**
 * One run of human-readable text and the bar cells it belongs to. The symbologies fill it under two
 * names for the same things: text/data, level/align/flags (0 under the cells, 2 outside them) and
 * kind/type (what the run is); placeText sets its frame.
 */
public class Symbol extends Frame
{
  public static final int KIND_DATA = 0;
  public static final int KIND_DIGIT = 1;
  public static final int KIND_START = 1;
  public static final int KIND_END = 2;
  public static final int KIND_CHECK = 3;
  public static final int TYPE_DIGIT = KIND_DIGIT;
  public static final int TYPE_GUARD = KIND_END;

  public String text = null;
  public String data = null;
  public int start = 0;
  public int end = 0;
  public int level = 0;
  public int align = 0;
  public int flags = 0;
  public int kind = KIND_DATA;
  public int type = KIND_DATA;
  public int mode = 0;
  public int weight = 0;
  public Cell[] cells = null;

  String content()
  {
    // Never returns null. A run with neither text nor data measures and draws as empty.
    return text != null ? text : (data != null ? data : "");
  }

  boolean outside()
  {
    // The OR must come out exactly 2. Level 2 with align 1 gives 3, so that run stays under the
    // cells.
    return (level | align | flags) == 2;
  }

  int role()
  {
    // A non-zero kind wins, and type is read only when kind is KIND_DATA.
    return kind != KIND_DATA ? kind : type;
  }
}
