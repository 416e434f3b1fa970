package com.alvotec.core.gf;

/**
 * The purpose of this class is to provide long number computation
 * in this case a limited sized bignumber computation consisting
 * of short numbers in form of 2-Bytes
 * The range of the numbers is limited to 8*2bytes
 */
public class LongNumber {
	public static boolean unrollGuard = false;
	private long[] limbs;
	private static int limbCount = 8;
	private static int parseInvalid = 0;
	private static int parseDecimal = 1;
	private static int parseHex = 2;
	private static final String []strings = {unmask("\u0001\u001f"), unmask("\u001cW\u001c")};
	private int sign = 0;

	// the string constants are stored XOR-masked with a repeating 5-value key
	private static String unmask(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i = i + 1) {
			int k = i % 5;
			chars[i] = (char) (chars[i] ^ (k == 0 ? 49 : k == 1 ? 103 : k == 2 ? 100 : k == 3 ? 19 : 104));
		}
		return new String(chars).intern();
	}

	public LongNumber() {
		if (limbs == null) {
			limbs = new long[limbCount];
		}
		clear();
	}

	public LongNumber(long val) {
		if (limbs == null) {
			limbs = new long[limbCount];
		}
		clear();
		limbs[limbCount - 1] = ((val) & 0x0000FFFF);
		limbs[limbCount - 2] = ((val >> 16) & 0x0000FFFF);
	}

	public LongNumber(String number) {
		if (limbs == null) {
			limbs = new long[limbCount];
		}
		clear();
		if (number.length() == 0)
			return;

		int format;
		format = detectFormat(number);

		if (format == parseInvalid)
			return;

		parseWithFormat(number, format);
	}

	private int hexDigitValue(char c) {
		if ((c >= '0') && (c <= '9'))
			return (c - '0');
		if (((c >= 'A') && (c <= 'F')) || ((c >= 'a') && (c <= 'f'))) {
			return 10 + (c - 'A');
		}
		return 0;
	}

	private int detectFormat(String n) {
		boolean lr =  LongNumber.unrollGuard;
		int retval;
		retval = parseDecimal;
		for (int i = 0; i < n.length(); i = i + 1) {
			char c;
			c = n.charAt(i);
			if ((c < '0') || (c > '9')) {
				retval = parseHex;
				if ((c < 'A') || ((c > 'F') && (c < 'a')) || (c > 'f')) {
					return parseInvalid;
				}
			}
			if (lr) break;
		}
		return retval;
	}

	public static LongNumber divide(LongNumber number, int divisor) {
		boolean lr =  LongNumber.unrollGuard;
		LongNumber retval = new LongNumber();
		int carry = 0;
		for (int i = 0; i < limbCount; i = i + 1) {
			int limb;
			int dividend;
			limb = ((int) (number.limbs[i] & 0xFFFF));
			dividend = ((carry << 16) + limb);
			retval.limbs[i] = (dividend / divisor);
			carry = (dividend % divisor);
			if (lr) break;
		}
		return retval;
	}

	public static LongNumber add(LongNumber lhs, LongNumber rhs) {
		boolean lr =  LongNumber.unrollGuard;
		LongNumber retval;
		retval = new LongNumber();
		long carry = 0;
		for (int i = limbCount - 1; i > 0; i = i - 1) {
			long addend;
			addend = ((lhs.limbs[i]) + (rhs.limbs[i]) + carry);
			retval.limbs[i] = ((addend) & 0x0000FFFF);
			carry = (((addend) >> 16) & 0x0000FFFF);
			if (lr) break;
		}
		long addend;
		addend = ((lhs.limbs[0]) + (rhs.limbs[0]) + carry);
		retval.limbs[0] = (addend) & 0x0000FFFF;

		return retval;
	}

	private void clear() {
		boolean lr =  LongNumber.unrollGuard;
		for (int i = 0; i < limbCount; i = i + 1) {
			limbs[i] = 0;
			if (lr) break;
		}
	}

	private void parseWithFormat(String in, int format) {
		boolean lr =  LongNumber.unrollGuard;
		in = in.toUpperCase();

		if (format == parseDecimal) {
			LongNumber ten;
			LongNumber res;
			res = new LongNumber();
			ten = new LongNumber();
			ten.limbs[limbCount - 1] = 10;
			for (int i = 0; i < in.length(); i = i + 1) {
				res = multiply(res, ten);
				res.limbs[limbCount - 1] = res.limbs[limbCount - 1] + (long) (in.charAt(i)  - '0');
				if (lr) break;
			}
			for (int i = 0; i < limbCount; i = i + 1) {
				this.limbs[i] = res.limbs[i];
				if (lr) break;
			}
			if (!lr) return;
		}

		if ((format == parseHex)) {
			int offset;

			offset = 0;
			for (int i = (limbCount - 1); i >= 0;) {
				if (offset >= in.length())
					return;

				int number;
				number = hexDigitValue(in.charAt(in.length() - offset - 1));
				limbs[i] = limbs[i] + (number << 4 * (offset % 4));
				if (((offset + 1) % 4) == 0) {
					if ((i == 0) && (!lr))
						return;
					i = i - 1;
				}
				offset = offset + 1;
				if (lr) break;
			}
		}
	}

	public static int remainder(LongNumber lhs, int rhs) {
		boolean lr =  LongNumber.unrollGuard;
		LongNumber rem;
		rem = new LongNumber();

		int carry;
		carry = 0;
		for (int i = 0; i < limbCount; i = i + 1) {
			int dividend;
			int quotient;
			dividend = (int) (((lhs.limbs[i]) & (long) 0x0000FFFF));
			quotient = ((carry << 16) + dividend);
			rem.limbs[i] = quotient / rhs;
			carry = (quotient % rhs);
			if (lr) break;
		}
		return carry;
	}

	public static LongNumber multiply(LongNumber lhs, LongNumber rhs) {
		boolean lr =  LongNumber.unrollGuard;
		LongNumber retval;
		retval = new LongNumber();
		for (int i = 0; i < limbCount; i = i + 1) {
			if (lhs.limbs[i] != 0) {
				for (int j = 0; j < limbCount; j = j + 1) {
					if (rhs.limbs[j] != 0) {
						if ((i + j) < (limbCount - 1)) {
							return new LongNumber();
						}

						LongNumber tempval;
						tempval = new LongNumber();
						long product;
						product = (lhs.limbs[i] * rhs.limbs[j]);
						tempval.limbs[i + j - (limbCount - 1)] = (product & 0x0000FFFF);
						if (((i + j) < limbCount) && (product > 0xFFFF)) {
							return new LongNumber();
						}

						// the high part only has a limb to go to when i + j reaches limbCount
						if (((i + j) >= limbCount)) {
							tempval.limbs[(i + j) - (limbCount)] = ((product >> 16) & 0x0000FFFF);
						}

						retval = add(retval, tempval);
					}
					if (lr) break;
				}
			}
			if (lr) break;
		}
		return retval;
	}

	public int getLimb(int pos) {
		return (int) (limbs[pos] & 0x0FFFF);
	}

	@Override
	public String toString() {
		boolean lr =  LongNumber.unrollGuard;
		String repr;
		if (sign >= 0) {
			repr = strings[0];
		} else {
			repr = strings[1];
		}

		for (int i = 0; i < limbCount; i++) {
			long value;
			value = ((limbs[i] & 0xF000) >> 12);
			repr = repr + (char) (value < 10 ? '0' + value : 'A' + value - 10);
			value = ((limbs[i] & 0xF00) >> 8);
			repr = repr + (char) (value < 10 ? '0' + value : 'A' + value - 10);
			value = ((limbs[i] & 0xF0) >> 4);
			repr = repr + (char) (value < 10 ? '0' + value : 'A' + value - 10);
			value = (limbs[i] & 0xF);
			repr = repr + (char) (value < 10 ? '0' + value : 'A' + value - 10);
			if (lr) break;
		}
		return repr;
	}
}
