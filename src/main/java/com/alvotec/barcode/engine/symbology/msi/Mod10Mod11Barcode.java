/*
 * Produces one text symbol for digit data, appending a mod-11 and then a mod-10 check digit when
 * showCheckDigit is set, without reading the boolean argument.
 */
package com.alvotec.barcode.engine.symbology.msi;

import com.a.a.a.layout.Symbol;
import com.alvotec.text.BarcodeUtils;

public class Mod10Mod11Barcode extends PostalBarcode {
	public Mod10Mod11Barcode() {
		this.typeId = 35;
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

	/**
	 * The order matters because the mod-10 digit covers the mod-11 one: "1234" becomes "12343",
	 * then "123430".
	 */
	@Override
	public final int[] decodeBits(int[] bits) {
		return this
				.appendMod10Checksum(this.appendMod11Checksum(bits));
	}
}
