/*
 * Computes Reed-Solomon parity over a binary extension field and writes it into the caller's array
 * right after the data symbols. computeParity builds log and power tables from the field size and
 * reducing polynomial. It then gets a generator polynomial, either by multiplying out its roots
 * (reducing value 301) or from the fixed coefficient tables (285), and runs a shift-register
 * polynomial division whose remainder becomes the parity. gfMultiply serves both steps, and
 * nothing is kept between calls. LongNumber.unrollGuard is read once per call; when it is true,
 * every loop stops after its first pass and the 301 path returns before dividing.
 */
package com.alvotec.core.gf;

/**
 * The purpose of this class is to take an int array
 * and calculate its Reed-Solomon parity data.
 * The number of bytes of the ECC within the parity data,
 * the field size and the prime-polynomial
 * are all required parameters.
 */
public class ReedSolomonEncoder {
	/**
	 * Multiplies via logs: adds the exponents of x and y modulo pp-1, the size of the
	 * multiplicative group, and looks the sum up in pow. Zero has no logarithm, so a zero factor
	 * returns 0 before the tables are touched. With 285 and 256, 2*128 gives log 1+7=8, and
	 * pow[8]=29.
	 */
	private int gfMultiply(int x, int y, int[] log, int[] pow, int pp) {
		return ((x == 0) || (y == 0)) ? 0 : pow[(log[x] + log[y]) % (pp - 1)];
	}

	/**
	 * Fixed generator coefficients for reducing value 285, one array per supported count of ECC
	 * symbols. Each array omits the leading coefficient 1, which computeParity adds itself after
	 * reading the array back to front into ascending order.
	 */
	static final int generatorPoly7[] = {127, 122, 154, 164, 11, 68, 117};
	static final int generatorPoly10[] = {216, 194, 159, 111, 199, 94, 95, 113, 157, 193};
	static final int generatorPoly13[] = {137, 73, 227, 17, 177, 17, 52, 13, 46, 43, 83, 132, 120};
	static final int generatorPoly15[] = {29, 196, 111, 163, 112, 74, 10, 105, 105, 139, 132, 151, 32, 134, 26};
	static final int generatorPoly16[] = {59, 13, 104, 189, 68, 209, 30, 8, 163, 65, 41, 229, 98, 50, 36, 59};
	static final int generatorPoly17[] = {119, 66, 83, 120, 119, 22, 197, 83, 249, 41, 143, 134, 85, 53, 125, 99, 79};
	static final int generatorPoly18[] = {239, 251, 183, 113, 149, 175, 199, 215, 240, 220, 73, 82, 173, 75, 32, 67, 217, 146};
	static final int generatorPoly20[] = {152, 185, 240, 5, 111, 99, 6, 220, 112, 150, 69, 36, 187, 22, 228, 198, 121, 121, 165, 174};
	static final int generatorPoly22[] = {89, 179, 131, 176, 182, 244, 19, 189, 69, 40, 28, 137, 29, 123, 67, 253, 86, 218, 230, 26, 145, 245};
	static final int generatorPoly24[] = {122, 118, 169, 70, 178, 237, 216, 102, 115, 150, 229, 73, 130, 72, 61, 43, 206, 1, 237, 247, 127, 217, 144, 117};
	static final int generatorPoly26[] = {246, 51, 183, 4, 136, 98, 199, 152, 77, 56, 206, 24, 145, 40, 209, 117, 233, 42, 135, 68, 70, 144, 146, 77, 43, 94};
	static final int generatorPoly28[] = {252, 9, 28, 13, 18, 251, 208, 150, 103, 174, 100, 41, 167, 12, 247, 56, 117, 119, 233, 127, 181, 100, 121, 147, 176, 74, 58, 197};
	static final int generatorPoly30[] = {212, 246, 77, 73, 195, 192, 75, 98, 5, 70, 103, 177, 22, 217, 138, 51, 181, 246, 72, 25, 18, 46, 228, 74, 216, 195, 11, 106, 130, 150};
	static final int generatorPoly32[] = {116, 64, 52, 174, 54, 126, 16, 194, 162, 33, 33, 157, 176, 197, 225, 12, 59, 55, 253, 228, 148, 47, 179, 185, 24, 138, 253, 20, 142, 55, 172, 88};
	static final int generatorPoly34[] = {206, 60, 154, 113, 6, 117, 208, 90, 26, 113, 31, 25, 177, 132, 99, 51, 105, 183, 122, 22, 43, 136, 93, 94, 62, 111, 196, 23, 126, 135, 67, 222, 23, 10};
	static final int generatorPoly36[] = {28, 196, 67, 76, 123, 192, 207, 251, 185, 73, 124, 1, 126, 73, 31, 27, 11, 104, 45, 161, 43, 74, 127, 89, 26, 219, 59, 137, 118, 200, 237, 216, 31, 243, 96, 59};
	static final int generatorPoly40[] = {210, 248, 240, 209, 173, 67, 133, 167, 133, 209, 131, 186, 99, 93, 235, 52, 40, 6, 220, 241, 72, 13, 215, 128, 255, 156, 49, 62, 254, 212, 35, 99, 51, 218, 101, 180, 247, 40, 156, 38};
	static final int generatorPoly42[] = {108, 136, 69, 244, 3, 45, 158, 245, 1, 8, 105, 176, 69, 65, 103, 107, 244, 29, 165, 52, 217, 41, 38, 92, 66, 78, 34, 9, 53, 34, 242, 14, 139, 142, 56, 197, 179, 191, 50, 237, 5, 217};
	static final int generatorPoly44[] = {174, 128, 111, 118, 188, 207, 47, 160, 252, 165, 225, 125, 65, 3, 101, 197, 58, 77, 19, 131, 2, 11, 238, 120, 84, 222, 18, 102, 199, 62, 153, 99, 20, 50, 155, 41, 221, 229, 74, 46, 31, 68, 202, 49};
	static final int generatorPoly46[] = {129, 113, 254, 129, 71, 18, 112, 124, 220, 134, 225, 32, 80, 31, 23, 238, 105, 76, 169, 195, 229, 178, 37, 2, 16, 217, 185, 88, 202, 13, 251, 29, 54, 233, 147, 241, 20, 3, 213, 18, 119, 112, 9, 90, 211, 38};
	static final int generatorPoly48[] = {61, 3, 200, 46, 178, 154, 185, 143, 216, 223, 53, 68, 44, 111, 171, 161, 159, 197, 124, 45, 69, 206, 169, 230, 98, 167, 104, 83, 226, 85, 59, 149, 163, 117, 131, 228, 132, 11, 65, 232, 113, 144, 107, 5, 99, 53, 78, 208};
	static final int generatorPoly50[] = {247, 51, 213, 209, 198, 58, 199, 159, 162, 134, 224, 25, 156, 8, 162, 206, 100, 176, 224, 36, 159, 135, 157, 230, 102, 162, 46, 230, 176, 239, 176, 15, 60, 181, 87, 157, 31, 190, 151, 47, 61, 62, 235, 255, 151, 215, 239, 247, 109, 167};
	static final int generatorPoly52[] = {248, 5, 177, 110, 5, 172, 216, 225, 130, 159, 177, 204, 151, 90, 149, 243, 170, 239, 234, 19, 210, 77, 74, 176, 224, 218, 142, 225, 174, 113, 210, 190, 151, 31, 17, 243, 235, 118, 234, 30, 177, 175, 53, 176, 28, 172, 34, 39, 22, 142, 248, 10};
	static final int generatorPoly54[] = {196, 6, 56, 127, 89, 69, 31, 117, 159, 190, 193, 5, 11, 149, 54, 36, 68, 105, 162, 43, 189, 145, 6, 226, 149, 130, 20, 233, 156, 142, 11, 255, 123, 240, 197, 3, 236, 119, 59, 208, 239, 253, 133, 56, 235, 29, 146, 210, 34, 192, 7, 30, 192, 228};
	static final int generatorPoly56[] = {52, 59, 104, 213, 198, 195, 129, 248, 4, 163, 27, 99, 37, 56, 112, 122, 64, 168, 142, 114, 169, 81, 215, 162, 205, 66, 204, 42, 98, 54, 219, 241, 174, 24, 116, 214, 22, 149, 34, 151, 73, 83, 217, 201, 99, 111, 12, 200, 131, 170, 57, 112, 166, 180, 111, 116};
	static final int generatorPoly58[] = {211, 248, 6, 131, 97, 12, 222, 104, 173, 98, 28, 55, 235, 160, 216, 176, 89, 168, 57, 139, 227, 21, 130, 27, 73, 54, 83, 214, 71, 42, 190, 145, 51, 201, 143, 96, 236, 44, 249, 64, 23, 43, 48, 77, 204, 218, 83, 233, 237, 48, 212, 161, 115, 42, 243, 51, 82, 197};
	static final int generatorPoly60[] = {104, 132, 6, 205, 58, 21, 125, 141, 72, 141, 86, 193, 178, 34, 86, 59, 24, 49, 204, 64, 17, 131, 4, 167, 7, 186, 124, 86, 34, 189, 230, 211, 74, 148, 11, 140, 230, 162, 118, 177, 232, 151, 96, 49, 107, 3, 50, 127, 190, 68, 174, 172, 94, 12, 162, 76, 225, 128, 39, 44};
	static final int generatorPoly62[] = {190, 112, 31, 67, 188, 9, 27, 199, 249, 113, 1, 236, 74, 201, 4, 61, 105, 118, 128, 26, 169, 120, 125, 199, 94, 30, 9, 225, 101, 5, 94, 206, 50, 152, 121, 102, 49, 156, 69, 237, 235, 232, 122, 164, 41, 197, 242, 106, 124, 64, 28, 17, 6, 207, 98, 43, 204, 239, 37, 110, 103, 52};
	static final int generatorPoly64[] = {193, 10, 255, 58, 128, 183, 115, 140, 153, 147, 91, 197, 219, 221, 220, 142, 28, 120, 21, 164, 147, 6, 204, 40, 230, 182, 14, 121, 48, 143, 77, 228, 81, 85, 43, 162, 16, 195, 163, 35, 149, 154, 35, 132, 100, 100, 51, 176, 11, 161, 134, 208, 132, 244, 176, 192, 221, 232, 171, 125, 155, 228, 242, 245};
	static final int generatorPoly66[] = {32, 199, 138, 150, 79, 79, 191, 10, 159, 237, 135, 239, 231, 152, 66, 131, 141, 179, 226, 246, 190, 158, 171, 153, 206, 226, 34, 212, 101, 249, 229, 141, 226, 128, 238, 57, 60, 206, 203, 106, 118, 84, 161, 127, 253, 71, 44, 102, 155, 60, 78, 247, 52, 5, 252, 211, 30, 154, 194, 52, 179, 3, 184, 182, 193, 26};
	static final int generatorPoly68[] = {131, 115, 9, 39, 18, 182, 60, 94, 223, 230, 157, 142, 119, 85, 107, 34, 174, 167, 109, 20, 185, 112, 145, 172, 224, 170, 182, 107, 38, 107, 71, 246, 230, 225, 144, 20, 14, 175, 226, 245, 20, 219, 212, 51, 158, 88, 63, 36, 199, 4, 80, 157, 211, 239, 255, 7, 119, 11, 235, 12, 34, 149, 204, 8, 32, 29, 99, 11};

	/**
	 * Exact-match lookup on the ECC symbol count. Any count not listed falls back to the 68-entry
	 * table; for smaller counts, computeParity then reads only its first numEccBytes entries.
	 */
	private int[] getGeneratorPoly(int numEccBytes) {
		if (numEccBytes == 7)
			return generatorPoly7;
		if (numEccBytes == 10)
			return generatorPoly10;
		if (numEccBytes == 13)
			return generatorPoly13;
		if (numEccBytes == 15)
			return generatorPoly15;
		if (numEccBytes == 16)
			return generatorPoly16;
		if (numEccBytes == 17)
			return generatorPoly17;
		if (numEccBytes == 18)
			return generatorPoly18;
		if (numEccBytes == 20)
			return generatorPoly20;
		if (numEccBytes == 22)
			return generatorPoly22;
		if (numEccBytes == 24)
			return generatorPoly24;
		if (numEccBytes == 26)
			return generatorPoly26;
		if (numEccBytes == 28)
			return generatorPoly28;
		if (numEccBytes == 30)
			return generatorPoly30;
		if (numEccBytes == 32)
			return generatorPoly32;
		if (numEccBytes == 34)
			return generatorPoly34;
		if (numEccBytes == 36)
			return generatorPoly36;
		if (numEccBytes == 40)
			return generatorPoly40;
		if (numEccBytes == 42)
			return generatorPoly42;
		if (numEccBytes == 44)
			return generatorPoly44;
		if (numEccBytes == 46)
			return generatorPoly46;
		if (numEccBytes == 48)
			return generatorPoly48;
		if (numEccBytes == 50)
			return generatorPoly50;
		if (numEccBytes == 52)
			return generatorPoly52;
		if (numEccBytes == 54)
			return generatorPoly54;
		if (numEccBytes == 56)
			return generatorPoly56;
		if (numEccBytes == 58)
			return generatorPoly58;
		if (numEccBytes == 60)
			return generatorPoly60;
		if (numEccBytes == 62)
			return generatorPoly62;
		if (numEccBytes == 64)
			return generatorPoly64;
		if (numEccBytes == 66)
			return generatorPoly66;
		if (numEccBytes == 68)
			return generatorPoly68;

		return generatorPoly68;
	}

	/**
	 * data[0..offset-1] holds the offset data symbols, and the numEccBytes parity symbols are
	 * written to data[offset..offset+numEccBytes-1], highest-degree remainder coefficient first.
	 * data[offset+numEccBytes] is also zeroed, so the array needs at least offset+numEccBytes+1
	 * slots. fieldRange is the field size, e.g. 256, and primePoly its reducing polynomial; values
	 * other than 301 and 285 leave data untouched.
	 */
	public void computeParity(int[] data, int offset, int numEccBytes, int fieldRange, int primePoly) {
		boolean lr =  LongNumber.unrollGuard;
		int[] log = new int[fieldRange];
		int[] pow = new int[fieldRange];
		// log[0] is only a placeholder, since gfMultiply never looks up the log of zero. log[1]
		// keeps Java's default 0, which matches pow[0] = 1.
		log[0] = 1 - fieldRange;
		pow[0] = 1;
		// Each power is the previous one doubled; once it reaches fieldRange, the XOR with
		// primePoly clears the overflow bit and reduces it. With 256 and 285, pow[8] = 256 ^ 285 =
		// 29; with 301 it is 45. Only exponents 0..fieldRange-2 are filled, which is exactly the
		// range gfMultiply's modulo produces.
		for (int i = 1; i < (fieldRange - 1); i = i + 1) {
			pow[i] = pow[i - 1] * 2;
			if (pow[i] >= fieldRange)
				pow[i] = pow[i] ^ primePoly;
			log[pow[i]] = i;
			if (lr) break;
		}
		// Coefficients are held in ascending order, generatorPoly[k] for x^k, with the monic top
		// term at index numEccBytes.
		int[] generatorPoly = new int[numEccBytes + 1];
		for (int i = 1; i <= numEccBytes; i = i + 1) {
			generatorPoly[i] = 0;
			if (lr) break;
		}
		if (primePoly == 301) {
			generatorPoly[0] = 1;
			// Multiplies the product so far by (x + pow[i]) for i = 1..numEccBytes. The old top
			// coefficient moves up, each middle coefficient becomes the one below it plus itself
			// times pow[i], and the constant is only scaled. Running j downward keeps
			// generatorPoly[j-1] unchanged until it is read. For one ECC symbol this gives [2, 1],
			// i.e. x + 2.
			for (int i = 1; i <= numEccBytes; i = i + 1) {
				generatorPoly[i] = generatorPoly[i - 1];
				for (int j = i - 1; j >= 1; j = j - 1) {
					generatorPoly[j] = generatorPoly[j - 1] ^ gfMultiply(generatorPoly[j], pow[i], log, pow, fieldRange);
					if (lr) break;
				}
				generatorPoly[0] = gfMultiply(generatorPoly[0], pow[i], log, pow, fieldRange);
				if (lr) break;
			}
			if (lr) return;
		} else if (primePoly == 285) {
			int[] coefficients;
			coefficients = getGeneratorPoly(numEccBytes);
			for (int i = 0; i < numEccBytes; i = i + 1) {
				// The table arrays are stored highest degree first, so index numEccBytes-i-1
				// reverses them into ascending order.
				generatorPoly[i] = coefficients[numEccBytes - i - 1];
				if (lr) break;
			}
			generatorPoly[numEccBytes] = 1;
		} else {
			return;
		}
		// Clears the remainder register. The extra slot at offset+numEccBytes is never written
		// afterwards, so it stays zero and is what shifts into the last parity slot on every step.
		for (int i = offset; i <= (offset + numEccBytes); i = i + 1) {
			data[i] = 0;
			if (lr) break;
		}
		// Shift-register division: each data symbol is XORed with the current top remainder
		// coefficient data[offset] to form the feedback. The register then shifts toward offset
		// while adding the feedback times each generator coefficient; the monic top term is
		// implied by the shift. With numEccBytes 1, generator x + 2 and one data symbol d, the
		// feedback is d and the parity becomes 2·d, the remainder of d·x divided by x + 2.
		for (int j = 0; j < offset; j = j + 1) {
			int acc;
			acc = data[offset] ^ data[j];
			for (int i = 0; i < numEccBytes; i = i + 1) {
				data[offset + i] = data[offset + i + 1] ^ gfMultiply(acc, generatorPoly[numEccBytes - i - 1], log, pow, fieldRange);
				if (lr) break;
			}
			if (lr) break;
		}
	}
}
