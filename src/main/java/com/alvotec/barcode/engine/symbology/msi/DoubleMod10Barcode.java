/*
 * Produces one text symbol for digit data, appending two mod-10 check digits when showCheckDigit
 * is set.
 */
package com.alvotec.barcode.engine.symbology.msi;

import com.a.a.a.layout.Symbol;
import com.alvotec.text.BarcodeUtils;

public class DoubleMod10Barcode extends PostalBarcode {
	public DoubleMod10Barcode() {
		this.typeId = 34;
		this.checksumMode = MODE_FORCE;
	}

	/**
	 * The boolean argument is not read; showCheckDigit alone decides whether the checks are added.
	 */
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
	 * The second check covers the first: "1234" gets 4, then "12344" gets 8, giving "123448".
	 */
	@Override
	public final int[] decodeBits(int[] bits) {
		return this.appendMod10Checksum(this.appendMod10Checksum(bits));
	}
}
