package com.zalvofen.writer;

/**
 * PDF417 mode latch, shift and Macro PDF417 codewords.
 */
class Codewords {
   /**
    * PDF417 codewords 900 to 928 are control values, outside the 0 to 899 data range.
    */
   static final int TEXT_LATCH = 900;
   static final int BYTE_LATCH = 901;
   static final int NUMERIC_LATCH = 902;
   static final int BYTE_SHIFT = 913;
   static final int BYTE_LATCH_SIX = 924;
   static final int MACRO_HEADER = 928;
   static final int MACRO_TERMINATOR = 922;
   // reader initialisation, written for the ~rp token
   static final int MACRO_MARKER = 921;
}
