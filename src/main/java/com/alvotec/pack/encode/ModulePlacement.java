package com.alvotec.pack.encode;

/**
 * ECC 200 module placement (ISO/IEC 16022 Annex F): each module of the mapping matrix gets codeword
 * * 10 + bit, both 1-based, bit 1 the most significant; modules left over hold 1 (dark) or 0
 * (light) for the fixed corner pattern.
 */
class ModulePlacement {
	private int[][] grid;
	private int rows;
	private int cols;

	public ModulePlacement() {
	}

	/**
	 * Coordinates off the top or left edge wrap to the far side with the Annex F correction. For
	 * example, with 10 rows, row -1 becomes 9 and col shifts by 4 - 6 = -2.
	 */
	private void module(int row, int col, int pos, int bit) {
		if (row < 0) {
			row += rows;
			col += 4 - ((rows + 4) % 8);
		}
		if (col < 0) {
			col += cols;
			row += 4 - ((cols + 4) % 8);
		}
		// pos is 0-based here and stored 1-based, so the first codeword's bit 3 is stored as 13.
		grid[row][col] = (pos + 1) * 10 + bit;
	}

	/**
	 * (row, col) is the module of bit 8. Bit 1 lies two rows up and two columns left.
	 */
	private void utah(int row, int col, int pos) {
		module(row - 2, col - 2, pos, 1);
		module(row - 2, col - 1, pos, 2);
		module(row - 1, col - 2, pos, 3);
		module(row - 1, col - 1, pos, 4);
		module(row - 1, col, pos, 5);
		module(row, col - 2, pos, 6);
		module(row, col - 1, pos, 7);
		module(row, col, pos, 8);
	}

	// the four corner shapes, as rows and columns of bits 1 to 8 (negative counts from the far edge)
	private static final int[][][] corners = {
		{{-1, 0}, {-1, 1}, {-1, 2}, {0, -2}, {0, -1}, {1, -1}, {2, -1}, {3, -1}},
		{{-3, 0}, {-2, 0}, {-1, 0}, {0, -4}, {0, -3}, {0, -2}, {0, -1}, {1, -1}},
		{{-3, 0}, {-2, 0}, {-1, 0}, {0, -2}, {0, -1}, {1, -1}, {2, -1}, {3, -1}},
		{{-1, 0}, {-1, -1}, {0, -3}, {0, -2}, {0, -1}, {1, -3}, {1, -2}, {1, -1}}};

	private void corner(int shape, int pos) {
		for (int bit = 0; bit < 8; bit++) {
			int row = corners[shape][bit][0];
			int col = corners[shape][bit][1];
			module(row < 0 ? rows + row : row, col < 0 ? cols + col : col, pos, bit + 1);
		}
	}

	public int[][] buildPlacement(int rows, int cols, int codewordCount) {
		this.rows = rows;
		this.cols = cols;
		grid = new int[rows][cols];
		int pos = 0;
		int row = 4;
		int col = 0;
		do {
			// Corner shapes are tried only at these exact sweep starts and only for the listed
			// matrix sizes, before the diagonal sweep from that point.
			if (row == rows && col == 0) {
				corner(0, pos++);
			}
			if (row == rows - 2 && col == 0 && cols % 4 != 0) {
				corner(1, pos++);
			}
			if (row == rows - 2 && col == 0 && cols % 8 == 4) {
				corner(2, pos++);
			}
			if (row == rows + 4 && col == 2 && cols % 8 == 0) {
				corner(3, pos++);
			}
			// sweep up and to the right, then down and to the left
			do {
				// Modules already filled by a corner shape are skipped, so they are never
				// overwritten.
				if (row < rows && col >= 0 && grid[row][col] == 0) {
					utah(row, col, pos++);
				}
				row -= 2;
				col += 2;
			} while (row >= 0 && col < cols);
			// These steps move from the end of the upward sweep to the start of the downward one,
			// and the steps below move back again.
			row++;
			col += 3;
			do {
				if (row >= 0 && col < cols && grid[row][col] == 0) {
					utah(row, col, pos++);
				}
				row += 2;
				col -= 2;
			} while (row < rows && col >= 0);
			row += 3;
			col++;
		} while (row < rows || col < cols);
		// If the bottom-right module is left unfilled, it and its diagonal neighbour are set dark.
		// The other two modules of that 2x2 corner stay light.
		if (grid[rows - 1][cols - 1] == 0) {
			grid[rows - 1][cols - 1] = 1;
			grid[rows - 2][cols - 2] = 1;
		}
		return grid;
	}
}
