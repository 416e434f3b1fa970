package com.alvotec.barcode.engine.symbology.msi;

import com.a.a.a.layout.Symbol;
import com.alvotec.text.BarcodeUtils;

/**
 * Appends one mod-10 check digit whenever checksums are enabled.
 */
public class SingleMod10Barcode extends PostalBarcode {
	public SingleMod10Barcode() {
		this.typeId = 32;
		this.checksumMode = MODE_FORCE;
	}

	@Override
	public Symbol[] encodeRuns(int[] text, boolean isInverseHri) {
		if (this.showCheckDigit) {
			text = this.decodeBits(text);
		}

		Symbol[] symbols = new Symbol[] { new Symbol() };
		symbols[0].text = BarcodeUtils.toAsciiString(text);
		symbols[0].mode = textOffset;
		return symbols;
	}

	@Override
	public final int[] decodeBits(int[] bits) {
		return this.appendMod10Checksum(bits);
	}
}
