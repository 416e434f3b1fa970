/*
 * Chooses one of three marker forms by range and returns the codewords that NumericCompaction
 * splices into its output.
 */
package com.zalvofen.writer;

class SegmentCodec {
   // Encodes a value as a marker codeword followed by its base-900 digits.
   public static int[] encodeSegment(int segmentValue) {
      boolean strict = DataBarWriter.strictMode;
      int[] codes;
      if(segmentValue < 900) {
         codes = new int[]{927, segmentValue};
         if(!strict) {
            return codes;
         }
      }

      if(segmentValue < 810899) {
         // For values from 900 to 810898 the high digit is reduced by one, so 1000 gives 926, 0,
         // 100.
         codes = new int[]{926, segmentValue / 900 - 1, segmentValue % 900};
         if(!strict) {
            return codes;
         }
      }

      codes = new int[]{925, (segmentValue - 810900) % 900};
      return codes;
   }
}
