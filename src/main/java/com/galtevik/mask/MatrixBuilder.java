package com.galtevik.mask;

/**
 * Lays out one QR Code symbol (ISO/IEC 18004): finder, separator, timing and alignment patterns,
 * the dark module, format information for the level and mask, version information from version 7,
 * and the zig-zag placement of the codeword bits. Fixed modules hold 0 or 1, the remainder bits 2,
 * and data modules codeword * 10 + bit, both 1-based, bit 8 being the most significant.
 */
class MatrixBuilder {
	// format information level bits for levels L, M, Q, H
	private static final int[] LEVEL_BITS = {1, 0, 3, 2};

	private int[][] grid;
	private int size;

	public MatrixBuilder() {}

	/**
	 * Writes outside the symbol are dropped, so finder separator rings are cut off at the edges.
	 */
	private void set(int row, int column, int value) {
		if (row >= 0 && row < size && column >= 0 && column < size) {
			grid[row][column] = value;
		}
	}

	// 7x7 finder centred on (row+3, column+3) with its light separator ring
	private void finder(int row, int column) {
		for (int r = -1; r <= 7; r++) {
			for (int c = -1; c <= 7; c++) {
				// d is the ring distance from the finder centre. Rings 2 and 4 (the separator) are
				// light, and rings 0, 1 and 3 are dark.
				int d = Math.max(Math.abs(r - 3), Math.abs(c - 3));
				set(row + r, column + c, d == 2 || d == 4 ? 0 : 1);
			}
		}
	}

	private void alignment(int row, int column) {
		for (int r = -2; r <= 2; r++) {
			for (int c = -2; c <= 2; c++) {
				set(row + r, column + c, Math.max(Math.abs(r), Math.abs(c)) == 1 ? 0 : 1);
			}
		}
	}

	// remainder of value * 2^(degree of poly) divided by poly, appended to value
	private static int bch(int value, int poly) {
		// For 0x537 the degree is 10, so 5 data bits become a 15-bit code word.
		int degree = 31 - Integer.numberOfLeadingZeros(poly);
		int code = value << degree;
		while (31 - Integer.numberOfLeadingZeros(code) >= degree) {
			code ^= poly << (31 - Integer.numberOfLeadingZeros(code) - degree);
		}
		return value << degree | code;
	}

	public int[][] build(int version, int ecLevel, int mask, int[] centres) {
		size = 17 + 4 * version;
		grid = new int[size][size];
		for (int[] row : grid) {
			// -1 marks modules still free for data. The zig-zag placement below fills only those.
			java.util.Arrays.fill(row, -1);
		}
		finder(0, 0);
		finder(0, size - 7);
		finder(size - 7, 0);
		for (int i = 8; i < size - 8; i++) {
			// Timing modules alternate and start dark at index 8.
			grid[6][i] = (i + 1) % 2;
			grid[i][6] = (i + 1) % 2;
		}
		for (int r : centres) {
			for (int c : centres) {
				// Alignment centres that would overlap a finder are skipped.
				boolean nearFinder = (r < 9 && c < 9) || (r < 9 && c > size - 10) || (r > size - 10 && c < 9);
				if (!nearFinder) {
					alignment(r, c);
				}

			}
		}
		grid[size - 8][8] = 1;
		// The five format data bits are the level's two bits followed by the 3-bit mask, so mask
		// must be 0..7.
		int format = bch(LEVEL_BITS[ecLevel] << 3 | mask, 0x537) ^ 0x5412;
		// The first copy wraps around the top-left finder and skips row and column 6 (timing).
		int[] firstRows = {0, 1, 2, 3, 4, 5, 7, 8, 8, 8, 8, 8, 8, 8, 8};
		int[] firstColumns = {8, 8, 8, 8, 8, 8, 8, 8, 7, 5, 4, 3, 2, 1, 0};
		for (int i = 0; i < 15; i++) {
			int bit = format >> i & 1;
			grid[firstRows[i]][firstColumns[i]] = bit;
			if (i < 8) {
				// For the second copy, bits 0..7 run leftward from the right edge along row 8, and
				// bits 8..14 run down column 8 near the bottom.
				grid[8][size - 1 - i] = bit;
			} else {
				grid[size - 15 + i][8] = bit;
			}
		}
		if (version >= 7) {
			// From version 7, 18 version bits are placed as 6x3 blocks beside the top-right and
			// bottom-left finders, one the transpose of the other.
			int info = bch(version, 0x1F25);
			for (int i = 0; i < 18; i++) {
				int bit = info >> i & 1;
				grid[size - 11 + i % 3][i / 3] = bit;
				grid[i / 3][size - 11 + i % 3] = bit;
			}
		}
		// zig-zag placement in two-module columns from the bottom right, skipping the timing column;
		// modules past the last whole codeword are remainder bits
		int count = 0;
		for (int[] row : grid) {
			for (int value : row) {
				count += value == -1 ? 1 : 0;
			}
		}
		// Only whole codewords are placed. For example, 215 free modules give 208 data bits, and
		// the remaining 7 get value 2.
		int bits = count / 8 * 8;
		int index = 0;
		boolean upward = true;
		for (int right = size - 1; right > 0; right -= 2) {
			// Column 6 is timing, so from there the column pairs shift left by one.
			if (right == 6) {
				right = 5;
			}
			for (int step = 0; step < size; step++) {
				int row = upward ? size - 1 - step : step;
				for (int c = 0; c < 2; c++) {
					if (grid[row][right - c] == -1) {
						// The first bit of each codeword is bit 8, the most significant. Index 0
						// gives 18, and index 9 gives 27.
						grid[row][right - c] = index < bits ? (index / 8 + 1) * 10 + 8 - index % 8 : 2;
						index++;
					}
				}
			}
			upward = !upward;
		}
		return grid;
	}
}
