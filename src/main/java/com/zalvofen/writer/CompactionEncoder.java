/*
 * Turns the code values and tags of a TemplateCompiler into a codeword stream held in the
 * codewords buffer, with count as the write position. encode loads both, writes an optional marker
 * codeword, then either splits the data automatically through encodeBlock or forces one compaction
 * from encodeType through compactWithMode. Each append method writes a latch or shift codeword,
 * then the body built by TextCompaction, ByteCompaction or NumericCompaction. The mode field
 * tracks the current compaction so that a single byte inside text can use a shift instead of a
 * latch. getHeader reads the same tags, so it works only after encode has run.
 */
package com.zalvofen.writer;

import com.a.a.a.template.Tag;
import com.a.a.a.template.TagList;
import com.a.a.a.template.TemplateCompiler;

class CompactionEncoder {
   /**
    * Selects the compaction: 0 splits the input automatically, 1 forces text, 2 byte and 3
    * numeric; any other value makes encode write nothing beyond the optional marker.
    */
   public int encodeType;
   private TagList segments;
   /**
    * Current compaction: 1 text, 2 byte, 3 numeric, the values that appendText, appendByte and
    * appendNumeric set.
    */
   private int mode;
   private int count;
   private int[] data;
   private int[] codewords;

   public CompactionEncoder() {
      super();
      this.encodeType = 0;
      // Fixed capacity; addCodeword does no bounds check, so writing more than 2700 codewords
      // throws ArrayIndexOutOfBoundsException.
      this.codewords = new int[2700];
      this.reset();
   }

   /**
    * Sets mode from encodeType when it is 1 to 3 and to text otherwise; run from the constructor,
    * where encodeType is still 0, it leaves mode at 1.
    */
   private void reset() {
      this.count = 0;
      this.data = null;
      this.segments = null;
      int type = this.encodeType;
      if(type == 1 || type == 2 || type == 3) {
         this.mode = type;
         if(!DataBarWriter.strictMode) {
            return;
         }
      }

      this.mode = 1;
   }

   // Splits the input into numeric, text and byte runs and compacts each one.
   private void encodeBlock(int[] input, int offset, int length) {
      boolean strict = DataBarWriter.strictMode;
      // Each block begins in text mode, so a lone byte at the start can be shifted in rather than
      // latched.
      this.mode = 1;
      int position = 0;

      while(position < length) {
         int start = offset + position;
         int remaining = length - position;
         int digits = this.countDigits(input, start, remaining);
         handled: {
            // Thirteen or more consecutive digits go to numeric compaction; shorter digit runs
            // stay in text or byte runs.
            if(digits >= 13) {
               this.appendNumeric(input, start, digits);
               position += digits;
               if(!strict) {
                  break handled;
               }
            }

            int textLength = this.countTextRun(input, start, remaining);
            int byteLength;
            // A printable run of at least five characters is text-compacted; otherwise
            // countMixedRun takes bytes up to the start of such a run or of a 13-digit run.
            if(textLength >= 5) {
               this.appendText(input, start, textLength);
               position += textLength;
               if(strict) {
                  byteLength = this.countMixedRun(input, start, remaining);
                  this.appendByte(input, start, byteLength);
                  position += byteLength;
               }
            } else {
               // countMixedRun returns at least one here, because the text run at this position is
               // shorter than five, so the loop always advances.
               byteLength = this.countMixedRun(input, start, remaining);
               this.appendByte(input, start, byteLength);
               position += byteLength;
            }
         }

         if(strict) {
            break;
         }
      }
   }

   /**
    * Forces one compaction over the whole input: 1 text, 2 byte, 3 numeric; other types write
    * nothing.
    */
   private void compactWithMode(int[] input, int offset, int length, int type) {
      boolean strict = DataBarWriter.strictMode;
      if(type != 1) {
         if(type != 2) {
            if(type != 3) {
               return;
            }

            this.appendNumeric(input, offset, length);
            return;
         }
      } else {
         this.appendText(input, offset, length);
         if(!strict) {
            return;
         }
      }

      this.appendByte(input, offset, length);
      if(!strict) {
         return;
      }

      this.appendNumeric(input, offset, length);
   }

   private void addCodeword(int value) {
      // count is both the next write index and the number of codewords written so far.
      this.codewords[this.count++] = value;
   }

   // Copies either the whole array or the entries counted by its first element.
   private void emitCodewords(int[] codes, boolean whole) {
      boolean strict = DataBarWriter.strictMode;
      if(whole) {
         for(int index = 0; index < codes.length; ++index) {
            this.addCodeword(codes[index]);
            if(strict) {
               break;
            }
         }

         if(!strict) {
            return;
         }
      }

      // With whole false, codes[0] is the count, so codes[1] through codes[codes[0]] are copied;
      // every caller in this class passes false.
      for(int index = 1; index <= codes[0]; ++index) {
         this.addCodeword(codes[index]);
         if(strict) {
            return;
         }
      }

   }

   private void appendByte(int[] input, int offset, int length) {
      boolean strict = DataBarWriter.strictMode;
      int[] codes;
      // A single byte while in text mode is shifted in with BYTE_SHIFT and leaves mode at text;
      // compactBytes copies that one byte unchanged, since no six-byte group forms.
      if(length == 1 && this.mode == 1) {
         codes = ByteCompaction.compactBytes(input, offset, length);
         this.addCodeword(Codewords.BYTE_SHIFT);
         if(!strict) {
            this.emitCodewords(codes, false);
            return;
         }
      }

      this.mode = 2;
      codes = ByteCompaction.compactBytes(input, offset, length);
      // Lengths that are a multiple of six take BYTE_LATCH_SIX, others BYTE_LATCH; 12 bytes give a
      // ten-codeword body, 13 bytes give ten codewords plus the raw last byte.
      if(length % 6 == 0) {
         this.addCodeword(Codewords.BYTE_LATCH_SIX);
         if(strict) {
            this.addCodeword(Codewords.BYTE_LATCH);
         }
      } else {
         this.addCodeword(Codewords.BYTE_LATCH);
      }

      this.emitCodewords(codes, false);
   }

   public int[] getHeader() {
      // Returns null when no append-sequence tag exists; segments stays null until encode runs, so
      // an earlier call throws NullPointerException.
      Tag last = this.segments.findAppendSequence();
      if(last == null) {
         return null;
      }

      // The tag value packs index * 100000 + count: 200003 gives count 3 and index 2, the last
      // segment, so a fifth slot holds MACRO_TERMINATOR.
      int segmentCount = last.getValue() % 100000;
      int segmentIndex = last.getValue() / 100000;
      int[] header;
      if(segmentIndex == segmentCount - 1) {
         header = new int[5];
         header[4] = Codewords.MACRO_TERMINATOR;
         if(DataBarWriter.strictMode) {
            header = new int[4];
         }
      } else {
         header = new int[4];
      }

      Tag fileId = this.segments.findAppendFileId();
      int id = fileId != null ? fileId.getValue() : 0;
      header[0] = Codewords.MACRO_HEADER;
      // The index is offset by 100000 and split into two base-900 digits: index 2 gives 100002, so
      // header[1] is 111 and header[2] is 102; a missing file-id tag writes 0.
      int index = segmentIndex % 100000 + 100000;
      header[1] = index / 900;
      header[2] = index % 900;
      header[3] = id % 900;
      return header;
   }

   public void encode(TemplateCompiler compiler) {
      // Data and tags must load before appendOptionalFlag reads segments, and the marker precedes
      // all data codewords; count is not reset, so a second call appends after the first.
      this.data = compiler.getCodes(true);
      this.segments = compiler.getTags();
      this.appendOptionalFlag();
      if(this.encodeType == 0) {
         int[] input = this.data;
         this.encodeBlock(input, 0, input.length);
         if(!DataBarWriter.strictMode) {
            return;
         }
      }

      int[] input = this.data;
      this.compactWithMode(input, 0, input.length, this.encodeType);
   }

   private boolean isDigit(int value) {
      return value >= 48 && value <= 57;
   }

   /**
    * Printable ASCII plus tab, line feed and carriage return.
    */
   private boolean isPrintable(int value) {
      return value >= 32 && value <= 126 || value == 9 || value == 10 || value == 13;
   }

   private int countDigits(int[] input, int offset, int length) {
      boolean strict = DataBarWriter.strictMode;
      int digits = 0;

      // Counts consecutive digits from offset, never more than length.
      while(digits < length && (this.isDigit(input[offset + digits]) || strict)) {
         ++digits;
         if(strict) {
            break;
         }
      }

      return digits;
   }

   private int countTextRun(int[] input, int offset, int length) {
      boolean strict = DataBarWriter.strictMode;
      int run = 0;

      while(run < length) {
         int position = offset + run;
         // Stops at a non-printable character or at a digit that begins a run of 13 or more,
         // leaving long digit runs for numeric compaction.
         if(!this.isPrintable(input[position]) && !strict || this.isDigit(input[position]) && this.countDigits(input, position, length - run) >= 13 && !strict) {
            break;
         }

         ++run;
         if(strict) {
            break;
         }
      }

      return run;
   }

   private int countMixedRun(int[] input, int offset, int length) {
      boolean strict = DataBarWriter.strictMode;
      int run = 0;

      while(run < length) {
         int position = offset + run;
         check: {
            // The byte run ends before a printable character that starts a text run of five or
            // more, or a digit starting a 13-digit run; shorter printable stretches stay inside
            // it.
            if(this.isPrintable(input[position])) {
               if(this.countTextRun(input, position, length - run) < 5) {
                  break check;
               }

               if(!strict) {
                  return run;
               }
            }

            if(this.isDigit(input[position]) && this.countDigits(input, position, length - run) >= 13 && !strict) {
               return run;
            }
         }

         ++run;
         if(strict) {
            break;
         }
      }

      return run;
   }

   private void appendNumeric(int[] input, int offset, int length) {
      this.mode = 3;
      // Passes segments so numeric compaction can insert segment markers at tagged input
      // positions.
      int[] codes = NumericCompaction.compactNumeric(input, offset, length, this.segments);
      this.addCodeword(Codewords.NUMERIC_LATCH);
      this.emitCodewords(codes, false);
   }

   private void appendText(int[] input, int offset, int length) {
      this.mode = 1;
      int[] codes = TextCompaction.compactText(input, offset, length);
      this.addCodeword(Codewords.TEXT_LATCH);
      this.emitCodewords(codes, false);
   }

   private void appendOptionalFlag() {
      TagList list = this.segments;
      // The marker is written only when a tag of this type exists and its extra value is 0.
      Tag tag = list.findByType(2760704);
      if(tag != null && tag.getExtra() == 0) {
         this.addCodeword(Codewords.MACRO_MARKER);
      }

   }

   public int[] getCodewords() {
      // Returns the whole 2700-entry buffer; only the first getCount() entries are written.
      return this.codewords;
   }

   public int getCount() {
      return this.count;
   }
}
