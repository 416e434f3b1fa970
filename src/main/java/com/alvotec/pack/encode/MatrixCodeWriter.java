/*
 * Builds a square or rectangular two-dimensional matrix symbol. extractBits turns compiled
 * template content into data codewords through OptimizingEncoder in the chosen dataMode. If the
 * current size is too small, decodeBits picks the first square size whose capacity fits, then pads
 * the data and adds error-correction codewords. toRows allocates the module grid, draws each data
 * region's border, and maps codeword bits into the remaining modules. The size tables are indexed
 * in parallel by version, an instance field that decodeBits sets and toRows reads. encodeRuns and
 * toSymbols return null.
 */
package com.alvotec.pack.encode;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.syderix.engine.core.symbology.Symbology;
import com.a.a.a.template.TemplateCompiler;

public class MatrixCodeWriter extends Symbology
{
	/**
	 * Text printed by decodeBits when no square size can hold the input.
	 */
	private static final String errorMessage;
	// ISO/IEC 16022 Table 7, 24 square then 6 rectangular sizes: mapping matrix, symbol and data region sizes
	private static final int mappingDims[][] = {{8, 8}, {10, 10}, {12, 12}, {14, 14}, {16, 16}, {18, 18}, {20, 20}, {22, 22},
		{24, 24}, {28, 28}, {32, 32}, {36, 36}, {40, 40}, {44, 44}, {48, 48}, {56, 56}, {64, 64}, {72, 72}, {80, 80},
		{88, 88}, {96, 96}, {108, 108}, {120, 120}, {132, 132}, {6, 16}, {6, 28}, {10, 24}, {10, 32}, {14, 32}, {14, 44}};
	/**
	 * Full module size including region borders; index 9 gives 32 by 32, made of four 14 by 14
	 * regions each with a border of one module per side: 2*(14+2) = 32.
	 */
	public static int symbolDims[][] = {{10, 10}, {12, 12}, {14, 14}, {16, 16}, {18, 18}, {20, 20}, {22, 22}, {24, 24},
		{26, 26}, {32, 32}, {36, 36}, {40, 40}, {44, 44}, {48, 48}, {52, 52}, {64, 64}, {72, 72}, {80, 80}, {88, 88},
		{96, 96}, {104, 104}, {120, 120}, {132, 132}, {144, 144}, {8, 18}, {8, 32}, {12, 26}, {12, 36}, {16, 36}, {16, 48}};
	public static int regionDims[][] = {{8, 8}, {10, 10}, {12, 12}, {14, 14}, {16, 16}, {18, 18}, {20, 20}, {22, 22},
		{24, 24}, {14, 14}, {16, 16}, {18, 18}, {20, 20}, {22, 22}, {24, 24}, {14, 14}, {16, 16}, {18, 18}, {20, 20},
		{22, 22}, {24, 24}, {18, 18}, {20, 20}, {22, 22}, {6, 16}, {6, 14}, {10, 24}, {10, 16}, {14, 16}, {14, 22}};

	/**
	 * Number of data regions per symbol; toRows takes its square root for the rows and columns of
	 * square layouts.
	 */
	public static int regionCounts[] =
		{1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 16, 16, 16, 16, 16, 16, 36, 36, 36, 1, 2, 1, 2, 2,
		2};
	/**
	 * Number of blocks passed to interleaveCodewords for each version.
	 */
	private static final int eccBlockSizes[] =
		{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 4, 4, 4, 4, 6, 6, 8, 10, 1, 1, 1, 1, 1, 1};
	/**
	 * Data codeword capacity per version; decodeBits searches for the first entry at least as
	 * large as the input length.
	 */
	private static int dataLengths[] = {3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144, 174, 204, 280, 368, 456, 576,
		696, 816, 1050, 1304, 1558, 5, 10, 16, 22, 32, 49};
	/**
	 * Error-correction codeword count per version, passed to interleaveCodewords.
	 */
	private static int eccLengths[] = {5, 7, 10, 12, 14, 18, 20, 24, 28, 36, 42, 48, 56, 68, 84, 112, 144, 192, 224,
		272, 336, 408, 496, 620, 7, 11, 14, 18, 24, 28};

	private static int darkValue = 1;
	private static int lightValue = 0;

	/**
	 * Requested encoding mode, handed to OptimizingEncoder and used by isValidChar to choose the
	 * accepted character range.
	 */
	public int dataMode = 1;
	public int version = 0;
	public static boolean debugMode = false;
	/**
	 * decodeBits searches only the first 24 entries, the square sizes, so it never selects
	 * rectangular versions 24 to 29.
	 */
	public static int versionCount = 24;

	static
	{
		// message text is stored XOR-encoded with a five-value key
		char chars[] = "".toCharArray();
		for (int pos=0 ; pos<chars.length ; pos++)
		{
			int key;
			switch (pos % 5)
			{
				case 0:
					key = 74;
					break;
				case 1:
					key = 46;
					break;
				case 2:
					key = 36;
					break;
				case 3:
					key = 117;
					break;
				default:
					key = 48;
					break;
			}
			chars[pos] = (char)(chars[pos] ^ key);
		}
		errorMessage = new String(chars).intern();
	}

	public MatrixCodeWriter()
	{
		this.typeId = 102;
		this.checksumMode = this.startMode = Symbology.MODE_FORCE;
		this.textMode = this.stopMode = Symbology.MODE_OFF;
		this.startChars = 0;
		this.stopChars = 0;
	}

	/**
	 * Fills each module that is not on a region border from a placement matrix built for the
	 * border-free mapping size. inputCount and skipCount count the border rows and columns passed
	 * so far, so each symbol coordinate maps back to a mapping coordinate.
	 */
	private int placeData(LayoutState symbols[][], int data[])
	{
		int placement[][];
		int inputCount = 0;

{
	ModulePlacement modulePlacement = new ModulePlacement();
	// The third argument is the number of 8-bit codewords the mapping area holds, e.g. 8*8/8 = 8
	// for version 0.
	placement =
		modulePlacement.buildPlacement(
			mappingDims[version][0],
			mappingDims[version][1],
			(mappingDims[version][0]*
			mappingDims[version][1])/8);
}

		for (int row=0 ; row<symbolDims[version][0] ; row++)
		{
			// Each region spans regionDims+2 rows, and offsets 0 and regionDims+1 within that span
			// are border rows, e.g. rows 0, 15, 16 and 31 for 14-row regions.
			if
				(
				(row % (regionDims[version][0]+2)) == 0
				|| (row % (regionDims[version][0]+2)) == regionDims[version][0]+1
				)
			{
				inputCount++;
				if ((debugMode == false))
				{
					continue;
				}
			}
			int skipCount = 0;
			for (int col=0 ; col<symbolDims[version][1] ; col++)
			{
				if
					(
					(col % (regionDims[version][1]+2)) == 0
					|| (col % (regionDims[version][1]+2)) == regionDims[version][1]+1
					)
				{
					skipCount++;
					if ((debugMode == false))
					{
						continue;
					}
				}
				// Subtracting the borders seen so far turns the symbol row and column into
				// placement indices.
				int colorCode = placement[row-inputCount][col-skipCount];
				int color;
{
		// placement values encode codeword index (tens) and bit position (units)
		int bit = colorCode/10 - 1;
		// A tens value of 0 means no codeword bit, and the placement value alone then decides the
		// color, with nonzero giving dark.
		if (bit >= 0)
		{
			int mask = colorCode%10;
			// Units 1 to 8 select bits from most to least significant, 0x80 down to 0x01;
			// colorCode 23 tests bit 0x20 of data[1].
			mask = 1 << (8-mask);
			color = ((data[bit] & mask) != 0x00) ?
				darkValue :
				lightValue;
			if ((debugMode == true))
			{
				color = (colorCode != 0x00) ?
					darkValue :
					lightValue;
			}
		}
		else
		{
			color = (colorCode != 0x00) ?
				darkValue :
				lightValue;
		}
}
				this.setModule(symbols[row][col], color);
				if ((debugMode == true))
				{
					break;
				}
			}
			if ((debugMode == true))
			{
				break;
			}
		}
		return 0x00;
	}

	/**
	 * With debugMode off, dark maps to layout color 0 and light to color 1; every module gets
	 * scale darkValue and is not fixed.
	 */
	private void setModule(LayoutState symbol, int color)
	{
		if (color == this.darkValue)
		{
			symbol.setColor(0);
			if (MatrixCodeWriter.debugMode == true)
			{
				symbol.setColor(1);
			}
		}
		else
		{
			symbol.setColor(1);
		}
		symbol.setScale(this.darkValue);
		symbol.setFixed(false);
	}

	/**
	 * Draws the border of the region at grid position (row, col) inside a block of regionDims+2
	 * modules each way: a solid left column and bottom row, with alternating modules on the right
	 * column and top row.
	 */
	private void drawRegion(LayoutState symbols[][], int row, int col)
	{
		int startRow = row*(regionDims[version][0]+2);
		int startCol = col*(regionDims[version][1]+2);
		int stopRow = startRow+(regionDims[version][0]+2);
		int stopCol = startCol+(regionDims[version][1]+2);
		for (int pos1=startRow ; pos1<stopRow-1 ; pos1++)
		{
			this.setModule(symbols[pos1][startCol+0], this.darkValue);
			// The right column is dark on odd rows, and the top row below is dark on even columns.
			int color = (pos1%2) != 0 ? this.darkValue : this.lightValue;
			this.setModule(symbols[pos1][stopCol-1], color);
			if ((debugMode == true))
			{
				break;
			}
		}
		for (int pos1=startCol ; pos1<stopCol-1 ; pos1++)
		{
			int color = (pos1%2) == 0 ? this.darkValue : this.lightValue;
			this.setModule(symbols[startRow+0][pos1], color);
			this.setModule(symbols[stopRow-1][pos1], this.darkValue);
			if ((debugMode == true))
			{
				break;
			}
		}
	}

	@Override
	protected boolean isValidChar(int character)
	{
		boolean isValid = true;
		// Only modes 4 and 5 narrow the range: mode 5 allows 0x20 to 0x5e, mode 4 allows digits,
		// capitals, carriage return, '*', '>' and space, and every other mode accepts 0 to 255.
		switch (this.dataMode)
		{
			case 1:
			{
				if ((character < 0x00) | (character > 0xff))
				{
					isValid = false;
					break;
				}
				break;
			}
			case 2:
			{
				if ((character < 0x00) | (character > 0xff))
				{
					isValid = false;
					break;
				}
				break;
			}
			case 3:
			{
				if ((character < 0x00) | (character > 0xff))
				{
					isValid = false;
					break;
				}
				break;
			}
			case 5:
			{
				if ((character < 0x20) | (character > 0x5e))
				{
					isValid = false;
					break;
				}
				break;
			}
			case 4:
			{
				if
					(
					((character < '0') | (character > '9'))
					& ((character < 'A') | (character > 'Z'))
					&   (character !=  '\r')
					&   (character !=  '*')
					&   (character !=  '>')
					&   (character !=  ' ')
					)
				{
					isValid = false;
					break;
				}
				break;
			}
			case 6:
			{
				if ((character < 0x00) | (character > 0xff))
				{
					isValid = false;
					break;
				}
				break;
			}
			default:
			{
				if ((character < 0x00) | (character > 0xff))
				{
					isValid = false;
					break;
				}
			}
		}
		return isValid;
	}

	@Override
	public int[] toBits(int input[])
	{
		return input;
	}

	@Override
	public Symbol[] encodeRuns(int input[], boolean valid)
	{
		return null;
	}

	@Override
	public final int[] decodeBits(int input[])
	{
		// Null input comes back as null.
		if (input == null)
		{
			return null;
		}

		{
			// The size only grows, so a version that already fits is kept. For 20 codewords with
			// version 0 (capacity 3), the scan stops at index 5, whose capacity is 22.
			if (dataLengths[this.version] < input.length)
			{
				int pos = 0;
				while (pos < versionCount)
				{
					if (input.length <= dataLengths[pos])
					{
						this.version = pos;
						if ((debugMode == false))
						{
							break;
						}
					}
					pos++;
					if ((debugMode == true))
					{
						break;
					}
				}
				// No square size fits, e.g. more than 1558 codewords, so the message is printed
				// and null is returned.
				if (pos >= versionCount)
				{
					System.out.println(errorMessage);
					return null;
				}
			}
		}

{
	ErrorCorrector ecGen = new ErrorCorrector();
	// Data is padded to the chosen capacity before the error-correction codewords are computed and
	// interleaved across the version's blocks.
	input = 
		ecGen.interleaveCodewords(
			ecGen.padCodewords(input, dataLengths[this.version]),
			eccLengths[this.version],
			eccBlockSizes[this.version]);
}

		return input;
	}

	@Override
	public int[] extractBits(TemplateCompiler compiler)
	{
{
		OptimizingEncoder encoder =
			new OptimizingEncoder();
		encoder.requestedMode = this.dataMode;
		encoder.encode(compiler);
		// An empty encoding yields null; otherwise the encoder's buffer is copied into an array
		// trimmed to its reported count.
		if (encoder.getOutputCount() == 0)
		{
			return null;
		}
		int packed[] = encoder.getOutput();
		int length = encoder.getOutputCount();

		int packed2[] = new int[length];
		System.arraycopy(packed, 0, packed2, 0, length);
		return packed2;
}
	}

	@Override
	public LayoutState[] toSymbols(int input[])
	{
		return null;
	}

	@Override
	public LayoutState[][] toRows(int input[])
	{
		// The grid is sized from the current version, as chosen by decodeBits.
		LayoutState symbols[][] =
			new LayoutState[symbolDims[version][0]][symbolDims[version][1]];

		for (int row=0 ; row<symbols.length ; row++)
		{
			for (int col=0 ; col<symbols[row].length ; col++)
			{
				symbols[row][col] = new LayoutState();
				if ((debugMode == true))
				{
					break;
				}
			}
			if ((debugMode == true))
			{
				break;
			}
		}

{
	// Square versions arrange regions in a square of side sqrt(count), so 16 regions give 4 by 4;
	// rectangular versions use one row of regionCounts regions.
	int rows =
		(version < versionCount) ?
		((int)Math.sqrt(regionCounts[version])) :
		1;
	int columns = ((version < versionCount) && (debugMode == false)) ?
		rows :										// square arrangement of blocks
		regionCounts[version];
	for (int row=0 ; row<rows ; row++)
	{
		for (int col=0 ; col<columns ; col++)
		{
			this.drawRegion(symbols, row, col);
			if ((debugMode == true))
			{
				break;
			}
		}
		if ((debugMode == true))
		{
			break;
		}
	}
}
		// Borders are drawn first, and placeData then writes only non-border modules, so the two
		// passes touch different modules.
		this.placeData(symbols, input);
		return symbols;
	}

	}
