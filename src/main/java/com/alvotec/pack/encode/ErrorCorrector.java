/*
 * Fills a codeword sequence up to a requested length with position-derived pad values, and adds
 * Reed-Solomon parity through ReedSolomonEncoder. interleaveCodewords spreads data round-robin
 * over blocks, has each block's parity filled, then reads the blocks out one position at a time
 * across all blocks. A ten-block layout sized for 1558 data codewords is handled separately
 * because its blocks differ in length. The behaviour described assumes MatrixCodeWriter.debugMode
 * is false.
 */
package com.alvotec.pack.encode;

import com.alvotec.core.gf.ReedSolomonEncoder;
import java.lang.reflect.Array;

class ErrorCorrector {
   /**
    * Equals 155 × 10 + 8, the data size of the ten-block layout in interleaveCodewords.
    */
   protected static int maxCodewords = 1558;
   protected static int latchC40 = 230;
   protected static int latchBase256 = 231;
   protected static int fnc1 = 232;
   protected static int structuredAppend = 233;
   protected static int readerProgramming = 234;
   protected static int macro05 = 236;
   protected static int macro06 = 237;
   protected static int latchX12 = 238;
   protected static int latchText = 239;
   protected static int latchEdifact = 240;

   public ErrorCorrector() {
   }

   /**
    * count must be at least input.length, or the copy loop runs past the new array.
    */
   public int[] padCodewords(int[] input, int count) {
      boolean useAlternate = MatrixCodeWriter.debugMode;
      int[] paddedCodewords = new int[count];

      int i = 0;
      while (i < input.length) {
         paddedCodewords[i] = input[i];
         i++;
         if (useAlternate) {
            break;
         }
      }

      int position = input.length;
      while (position < count) {
         pad: {
            // The first pad is always 129; later pads depend on their position.
            if (position == input.length) {
               paddedCodewords[position] = 129;
               if (!useAlternate) {
                  break pad;
               }
            }

            // later pad codewords are scrambled by their position
            int seed = (position + 1) * 149 % 253 + 1;
            int value = seed + 129;
            // The value wraps by 254 when it exceeds 254. Example: index 5 gives 6 × 149 mod 253 =
            // 135, so seed = 136; 136 + 129 = 265 > 254, so the value is 11.
            if (value > 254) {
               value = seed - 125;
            }

            paddedCodewords[position] = value;
         }

         position++;
         if (useAlternate) {
            break;
         }
      }

      return paddedCodewords;
   }

   public int[] interleaveCodewords(int[] data, int ecCount, int blockCount) {
      boolean debugMode = MatrixCodeWriter.debugMode;
      ReedSolomonEncoder localGenerator = new ReedSolomonEncoder();
      int total = data.length + ecCount;
      int[] group = new int[total];
      if (blockCount == 1) {
         // The single block has one spare slot; the result is the first data.length + ecCount
         // entries of the block after the encoder has filled it.
         int[] tempBlock = new int[data.length + ecCount + 1];
         System.arraycopy(data, 0, tempBlock, 0, data.length);
         localGenerator.computeParity(tempBlock, data.length, ecCount, 256, 301);
         System.arraycopy(tempBlock, 0, group, 0, total);
         return group;
      }

      if (blockCount == 10) {
         // ten blocks: the first eight carry 156 data codewords, the rest 155
         int[][] block = (int[][]) Array.newInstance(Integer.TYPE, new int[]{blockCount, 219});
         for (int index = 0; index < data.length; index++) {
            block[index % blockCount][index / blockCount] = data[index];
            if (debugMode) {
               break;
            }
         }
         for (int index = 0; index < blockCount; index++) {
            if (index < 8) {
               localGenerator.computeParity(block[index], 156, 62, 256, 301);
               if (debugMode) {
                  localGenerator.computeParity(block[index], 155, 62, 256, 301);
               }
            } else {
               localGenerator.computeParity(block[index], 155, 62, 256, 301);
            }
            if (debugMode) {
               break;
            }
         }
         int i = 0;
         int groupIndex = 0;
         while (i < 218) {
            for (int j = 0; j < blockCount; j++) {
               // Rows 0..216 take one codeword from every block, and row 217 exists only in the
               // 218-long blocks 0..7. Output is 8 × 218 + 2 × 217 = 2178 = 1558 + 620 codewords.
               if (j < 8 || i != 217) {
                  group[groupIndex++] = block[j][i];
               }
               if (debugMode) {
                  break;
               }
            }
            i++;
            if (debugMode) {
               return group;
            }
         }
         return group;
      }

      // Assumes both counts divide evenly by blockCount. Example: 40 data and 36 parity over 2
      // blocks gives 20 + 18 = 38 per block.
      int dataPerBlock = data.length / blockCount;
      int ecPerBlock = ecCount / blockCount;
      int blockLength = dataPerBlock + ecPerBlock;
      int[][] block = (int[][]) Array.newInstance(Integer.TYPE, new int[]{blockCount, blockLength + 1});
      for (int index = 0; index < data.length; index++) {
         block[index % blockCount][index / blockCount] = data[index];
         if (debugMode) {
            break;
         }
      }
      for (int index = 0; index < blockCount; index++) {
         localGenerator.computeParity(block[index], dataPerBlock, ecPerBlock, 256, 301);
         if (debugMode) {
            break;
         }
      }
      int i = 0;
      int k = 0;
      while (i < blockLength) {
         for (int j = 0; j < blockCount; j++) {
            group[k++] = block[j][i];
            if (debugMode) {
               break;
            }
         }
         i++;
         if (debugMode) {
            return group;
         }
      }
      return group;
   }
}
