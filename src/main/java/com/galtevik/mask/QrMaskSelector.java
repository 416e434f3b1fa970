package com.galtevik.mask;

/**
 * Holds per-mask working state in fields, so one instance must not run two selections at once;
 * setSize and setCodewords must be called before chooseMask or buildMatrix.
 */
class QrMaskSelector {

	private int[][] grid = null;
	private int[][] dataBits = null;
	private int[][] finalModules = null;
	private int[] codewords = null;
	private boolean[][] maskModules = null;
	private int maskPattern = -1;
	private int size = 0;

	public QrMaskSelector() {}

	// Work out which modules the current mask pattern inverts
	private void buildMaskPattern() {
		// Build the mask modules
		maskModules = new boolean[size][size];
		for (int row = 0; row < size; row++) {
			for (int column = 0; column < size; column++) {

				// Modules with a grid value below 2 are never masked
				if (grid[row][column] < 2) {
					maskModules[row][column] = false;
					continue;
				}
				if (maskPattern == 0) {
					maskModules[row][column] = (row + column) % 2 == 0;
				}
				if (maskPattern == 1) {
					maskModules[row][column] = row % 2 == 0;
				}
				if (maskPattern == 2) {
					maskModules[row][column] = column % 3 == 0;
				}
				if (maskPattern == 3) {
					maskModules[row][column] = (row + column) % 3 == 0;
				}
				if (maskPattern == 4) {
					maskModules[row][column] = (row / 2 + column / 3) % 2 == 0;
				}
				if (maskPattern == 5) {
					maskModules[row][column] = (row * column) % 2 + (row * column) % 3 == 0;
				}
				if (maskPattern == 6) {
					maskModules[row][column] = ((row * column) % 2 + (row * column) % 3) % 2 == 0;
				}
				if (maskPattern == 7) {
					maskModules[row][column] = ((row * column) % 3 + (row + column) % 2) % 2 == 0;
				}
			}
		}
	}

	// Extract the bits from the matrix
	private void extractBits(int version) {
		// Extract the encoded data bits
		dataBits = new int[size][size];
		for (int row = 0; row < size; row++) {
			for (int column = 0; column < size; column++) {

				if (grid[row][column] < 2) {
					dataBits[row][column] = grid[row][column] % 10;
				} else if (grid[row][column] >= 10) {

					// Tens give the codeword (1-based), units give the bit position (1-based)
					int index = (grid[row][column] / 10) - 1;
					int bit = grid[row][column] % 10;
					dataBits[row][column] = ((codewords[index] >> (bit - 1)) & 1) == 1 ? 1 : 0;
				} else {
					// Grid values from 2 to 9 carry no data bit and start light.
					dataBits[row][column] = 0;
				}
			}
		}
	}

	// Apply the current mask to the data
	private void applyMask() {
		// Mask the matrix
		finalModules = new int[size][size];
		for (int row = 0; row < size; row++) {
			for (int column = 0; column < size; column++) {
				if (grid[row][column] < 2) {
					finalModules[row][column] = dataBits[row][column];
				}
				// Values 2 to 9 may be flagged by the mask but are never inverted here; only
				// values of 10 or more are flipped.
				if (grid[row][column] >= 10) {
					if (maskModules[row][column]) {
						finalModules[row][column] = dataBits[row][column] == 1 ? 0 : 1;
					} else {
						finalModules[row][column] = dataBits[row][column];
					}
				} else {
					finalModules[row][column] = dataBits[row][column];
				}
			}
		}
	}

	// Calculate the total penalty score if current mask is applied
	private long penaltyScore() {
		return runPenalty() + blockPenalty() + finderPenalty() + balancePenalty();
	}

	// Step 1: Row and Column Patterns  
	// Modules of the same colour that form a horizontal or vertical line of five or
	// more receive a penalty of 3 for the first 5 and an extra penalty of 1 
	// for every additional module.
	private long runPenalty() {
		long penalty = 0;
		// penalty step 1
		// for every set of 5 consecutive modules that are the same colour, 
		// add 3. Add 1 for each additional module up to end of line
		// horizontal
		for (int row = 0; row < size; row++) {
			int lastBit = finalModules[row][0];
			int runLength = 1;
			for (int column = 1; column < size; column++) {
				// A run reaching the edge is scored after the loop, with the last cell counted.
				if (finalModules[row][column] == lastBit) {
					runLength++;
				} else {
					if (runLength >= 5) {
						penalty += 3 + (runLength - 5);
					}
					runLength = 1;
					// Restarting the run at the current cell means a colour change begins a new
					// run of length 1.
					lastBit = finalModules[row][column];
				}
			}
			if (runLength >= 5) {
				penalty += 3 + (runLength - 5);
			}
		}
		// vertical
		for (int column = 0; column < size; column++) {
			int lastBit = finalModules[0][column];
			int runLength = 1;
			for (int row = 1; row < size; row++) {
				if (finalModules[row][column] == lastBit) {
					runLength++;
				} else {
					if (runLength >= 5) {
						penalty += 3 + (runLength - 5);
					}
					runLength = 1;
					lastBit = finalModules[row][column];
				}
			}
			if (runLength >= 5) {
				penalty += 3 + (runLength - 5);
			}
		}
		return penalty;
	}

	// Step 2: Large and Small blocks
	// Find blocks of modules that are the same colour (2x2 or larger) and give a penalty
	// of 3 for each 2x2 block found.
	private long blockPenalty() {
		// penalty step 2
		// block penalty : minimum 2x2
		// ++++
		// +  +
		// +  +
		// ++++
		long penalty = 0;
		// Overlapping 2x2 windows are each counted, so a 3x3 solid block scores 4 windows × 3 =
		// 12.
		for (int row = 0; row < size - 1; row++) {
			for (int column = 0; column < size - 1; column++) {
				if (finalModules[row][column] == finalModules[row][column + 1] && finalModules[row][column] == finalModules[row + 1][column]
						&& finalModules[row][column] == finalModules[row + 1][column + 1]) {
					penalty = penalty + 3;
				}
			}
		}
		return penalty;
	}

	// Step 3: The finder-like patterns
	// Each run of 11 modules matching 0000 1011101 or 1011101 0000
	// horizontally or vertically gets a penalty of 40
	private long finderPenalty() {
		// penalty step 3
		// horizontal
		// 00001011101
		// Can also be seen reversed
		long penalty = 0;
		for (int row = 0; row < size; row++) {
			// Stops at size - 11 so column + 10 stays in bounds; grids narrower than 11 skip this
			// check.
			for (int column = 0; column < size - 10; column++) {
				if ((finalModules[row][column] == 0 && finalModules[row][column + 1] == 0 && finalModules[row][column + 2] == 0
						&& finalModules[row][column + 3] == 0 && finalModules[row][column + 4] == 1 && finalModules[row][column + 5] == 0 && finalModules[row][column + 6] == 1
						&& finalModules[row][column + 7] == 1 && finalModules[row][column + 8] == 1 && finalModules[row][column + 9] == 0 && finalModules[row][column + 10] == 1)) {
					penalty += 40;
				}
				// Checks the mirrored form, with the four light modules after the finder-like
				// 1011101.
				if ((finalModules[row][column + 7] == 0 && finalModules[row][column + 8] == 0 && finalModules[row][column + 9] == 0
						&& finalModules[row][column + 10] == 0 && finalModules[row][column] == 1 && finalModules[row][column + 1] == 0 && finalModules[row][column + 2] == 1
						&& finalModules[row][column + 3] == 1 && finalModules[row][column + 4] == 1 && finalModules[row][column + 5] == 0 && finalModules[row][column + 6] == 1)) {
					penalty += 40;
				}
			}
		}
		// vertical
		for (int column = 0; column < size; column++) {
			for (int row = 0; row < size - 10; row++) {
				if ((finalModules[row][column] == 0 && finalModules[row + 1][column] == 0 && finalModules[row + 2][column] == 0
						&& finalModules[row + 3][column] == 0 && finalModules[row + 4][column] == 1 && finalModules[row + 5][column] == 0 && finalModules[row + 6][column] == 1
						&& finalModules[row + 7][column] == 1 && finalModules[row + 8][column] == 1 && finalModules[row + 9][column] == 0 && finalModules[row + 10][column] == 1)) {
					penalty += 40;
				}
				if ((finalModules[row + 7][column] == 0 && finalModules[row + 8][column] == 0 && finalModules[row + 9][column] == 0
						&& finalModules[row + 10][column] == 0 && finalModules[row][column] == 1 && finalModules[row + 1][column] == 0 && finalModules[row + 2][column] == 1
						&& finalModules[row + 3][column] == 1 && finalModules[row + 4][column] == 1 && finalModules[row + 5][column] == 0 && finalModules[row + 6][column] == 1)) {
					penalty += 40;
				}
			}
		}
		return penalty;
	}

	// Step 4: Balance of dark vs light modules
	// The final step is looking at the balance of dark vs light modules.
	// Work out the percentage of the total modules that are dark. Subtract 50
	// from this figure and calculate the absolute value of this. Finally divide
	// this figure by 5 and take the floor of it.  Multiply this figure by 10 to give
	// the penalty.
	private long balancePenalty() {
		// penalty step 4
		int darkModulesCount = 0;
		for (int row = 0; row < size; row++) {
			for (int column = 0; column < size; column++) {
				if (finalModules[row][column] == 1) {
					darkModulesCount++;
				}
			}
		}
		int total = size * size;

		// Integer division floors twice; 180 dark of 441 gives 40 percent, |40 - 50| = 10, 10 / 5
		// = 2, penalty 20.
		return ((Math.abs(((darkModulesCount * 100) / total) - 50)) / 5) * 10;
	}

	public int chooseMask(int version, int ecLevel) {
		// Choose best mask based on lowest penalty score
		int bestPattern = 0;
		// -1 marks "no score yet"; penalties are never negative, so the first pattern always wins
		// the first comparison and ties keep the lower pattern number.
		long bestScore = -1;
		MatrixBuilder matrixBuilder = new MatrixBuilder();
		for (int pattern = 0; pattern < 8; pattern++) {
			maskPattern = pattern;
			// The matrix is rebuilt for each pattern because the builder takes the pattern as
			// input, so grid differs between iterations.
			grid = matrixBuilder.build(version, ecLevel, pattern, Aztec.ALIGNMENT_CENTRES[version - 1]);
			// Step 1
			extractBits(version);
			// Step 2
			buildMaskPattern();
			// Step 3
			applyMask();
			// Step 4
			long penalty = penaltyScore();
			// Step 5
			if (penalty < bestScore || bestScore == -1) {
				bestPattern = pattern;
				bestScore = penalty;
			}
		}
		return bestPattern;
	}

	// Codewords whose bits are placed into the matrix
	public void setCodewords(int[] codewords) {
		this.codewords = codewords;
	}

	/**
	 * Builds the matrix for a given pattern without scoring; returns the finalModules field
	 * itself, which a later call replaces.
	 */
	public int[][] buildMatrix(int maskPattern, int version, int ecLevel) {
		this.maskPattern = maskPattern;
		MatrixBuilder matrixBuilder = new MatrixBuilder();
		grid = matrixBuilder.build(version, ecLevel, this.maskPattern, Aztec.ALIGNMENT_CENTRES[version - 1]);
		// Step 1 
		extractBits(version);
		// Step 2
		buildMaskPattern();
		// Step 3
		applyMask();
		return finalModules;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
