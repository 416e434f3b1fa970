/*
 * Produces a QR Code module matrix through three calls that share the version field. extractBits
 * picks the version, decodeBits reads it to size the padding and the Reed-Solomon blocks, and
 * toRows reads it again for the matrix size. These calls must therefore run in that order on one
 * instance. ecLevel is clamped to 0–3 wherever it is used. The finished modules become LayoutState
 * cells, one array per matrix row.
 */
package com.galtevik.mask;

import com.a.a.a.layout.LayoutState;
import com.a.a.a.layout.Symbol;
import com.a.a.a.template.TemplateCompiler;
import com.alvotec.core.gf.ReedSolomonEncoder;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;
import com.syderix.engine.core.symbology.Symbology;

/**
 * The QR Code symbology (type 103): HighLevelEncoder builds the data bytes in the smallest version
 * from minVersion up that holds them, decodeBits pads them, adds the Reed-Solomon blocks and
 * interleaves them, and toRows places and masks them through QrMaskSelector. The version tables
 * (codewords, block structure, alignment pattern centres) are ISO/IEC 18004's, read from zxing.
 */
public class Aztec extends Symbology {
	// shared flag; never set
	public static int guard = 0;
	// alignment pattern centres of versions 1 to 40
	public static int[][] ALIGNMENT_CENTRES = new int[40][];
	/**
	 * The array order must follow the ecLevel numbering, because the clamped level indexes it
	 * directly.
	 */
	private static final ErrorCorrectionLevel[] LEVELS = {ErrorCorrectionLevel.L, ErrorCorrectionLevel.M,
			ErrorCorrectionLevel.Q, ErrorCorrectionLevel.H};

	static {
		for (int v = 1; v <= 40; v++) {
			ALIGNMENT_CENTRES[v - 1] = Version.getVersionForNumber(v).getAlignmentPatternCenters();
		}
	}

	// data mode: 0 auto, 1 alphanumeric, 2 byte, 3 numeric, 4 Kanji
	public int dataMode = 0;
	// error correction level: 0 L, 1 M, 2 Q, 3 H
	public int ecLevel = 0;
	// smallest version to use, 1 to 40
	public int minVersion = 1;
	/**
	 * Set by extractBits and then read by blocks, decodeBits and toRows; it stays 1 until
	 * extractBits has run.
	 */
	private int version = 1;

	public Aztec() {
		this.typeId = 103;
		this.checksumMode = this.startMode = MODE_FORCE;
		this.textMode = this.stopMode = MODE_OFF;
		this.startChars = 0;
		this.stopChars = 0;
	}

	private Version.ECBlocks blocks() {
		// Out-of-range levels are clamped, so −1 acts as L and 7 as H.
		return Version.getVersionForNumber(version).getECBlocksForLevel(LEVELS[Math.max(0, Math.min(3, ecLevel))]);
	}

	@Override
	protected boolean isValidChar(int c) {
		return ByteEncoder.isByteValue(c) || KanjiEncoder.isKanji(c);
	}

	@Override
	public int[] toBits(int[] codes) {
		return TemplateCompiler.stripControl(codes);
	}

	@Override
	public int[] extractBits(TemplateCompiler compiler) {
		// Tries each version upward from the clamped minVersion. The encoder is re-run every time
		// because it is told the version. The first version whose data capacity (total codewords
		// minus EC codewords) holds the bytes wins; for example, 26 total and 7 EC codewords leave
		// room for 19 bytes.
		for (version = Math.max(1, Math.min(40, minVersion)); version <= 40; version++) {
			HighLevelEncoder encoder = new HighLevelEncoder();
			encoder.requestedMode = dataMode;
			encoder.version = version;
			encoder.encode(compiler);
			int[] bytes = encoder.getBytes();
			Version.ECBlocks ec = blocks();
			if (bytes != null && bytes.length <= Version.getVersionForNumber(version).getTotalCodewords() - ec.getTotalECCodewords()) {
				return bytes;
			}
		}
		// When nothing fits, version is left at 40 and null is returned; decodeBits and toRows
		// both pass null straight through.
		version = 40;
		return null;
	}

	@Override
	public int[] decodeBits(int[] bytes) {
		if (bytes == null) {
			return null;
		}
		Version.ECBlocks ec = blocks();
		int total = Version.getVersionForNumber(version).getTotalCodewords();
		// This is the data capacity of the chosen version and level. The bytes must fit, as
		// extractBits ensures, because any excess is not copied. Shorter input is padded with
		// alternating 0xEC and 0x11, starting with 0xEC right after the last byte.
		int[] data = new int[total - ec.getTotalECCodewords()];
		for (int i = 0; i < data.length; i++) {
			data[i] = i < bytes.length ? bytes[i] : ((i - bytes.length) % 2 == 0 ? 0xEC : 0x11);
		}
		int perBlock = ec.getECCodewordsPerBlock();
		int[][] blocks = new int[ec.getNumBlocks()][];
		int[] lengths = new int[blocks.length];
		int b = 0;
		int offset = 0;
		ReedSolomonEncoder rs = new ReedSolomonEncoder();
		for (Version.ECB group : ec.getECBlocks()) {
			for (int i = 0; i < group.getCount(); i++, b++) {
				lengths[b] = group.getDataCodewords();
				// Each block array holds its data codewords, followed by room for the perBlock
				// parity codewords that computeParity writes after the data.
				blocks[b] = new int[lengths[b] + perBlock + 1];
				System.arraycopy(data, offset, blocks[b], 0, lengths[b]);
				offset += lengths[b];
				rs.computeParity(blocks[b], lengths[b], perBlock, 256, 285);
			}
		}
		int[] result = new int[total];
		int k = 0;
		// The data interleave takes codeword i of each block in turn and skips blocks too short to
		// have it. For blocks of 15, 15, 16 and 16, step 15 reads only the last two. The bound is
		// the last block's length, so that block must be the longest.
		for (int i = 0; i < lengths[blocks.length - 1]; i++) {
			for (b = 0; b < blocks.length; b++) {
				if (i < lengths[b]) {
					result[k++] = blocks[b][i];
				}
			}
		}
		// Parity is interleaved in the same round-robin order, without skipping, since every block
		// carries exactly perBlock parity codewords.
		for (int i = 0; i < perBlock; i++) {
			for (b = 0; b < blocks.length; b++) {
				result[k++] = blocks[b][lengths[b] + i];
			}
		}
		return result;
	}

	@Override
	public Symbol[] encodeRuns(int[] codes, boolean option) {
		return null;
	}

	@Override
	public LayoutState[] toSymbols(int[] codes) {
		return null;
	}

	@Override
	public LayoutState[][] toRows(int[] codewords) {
		if (codewords == null) {
			return null;
		}
		int level = Math.max(0, Math.min(3, ecLevel));
		QrMaskSelector selector = new QrMaskSelector();
		// The matrix side is 17 + 4 × version, e.g. 21 for version 1 and 177 for version 40.
		selector.setSize(17 + 4 * version);
		selector.setCodewords(codewords);
		// buildMatrix must receive the same version, level and mask that chooseMask used.
		int mask = selector.chooseMask(version, level);
		int[][] modules = selector.buildMatrix(mask, version, level);
		LayoutState[][] rows = new LayoutState[modules.length][modules.length];
		for (int r = 0; r < modules.length; r++) {
			for (int c = 0; c < modules.length; c++) {
				rows[r][c] = new LayoutState();
				// A dark module (1) becomes colour 0, which CellGrid paints as a bar; every other
				// value becomes light.
				rows[r][c].setColor(modules[r][c] == 1 ? 0 : 1);
			}
		}
		return rows;
	}
}
