/*
 * Holds an unsigned 256-bit integer as sixteen 16-bit limbs. Values come from a long, or from a
 * string that detectRadix classes as decimal or hex before parseDigits fills the limbs; decimal
 * parsing goes through multiply, which sums its partial products with add. The static arithmetic
 * methods return new results and leave their arguments unchanged, and toString prints the limbs as
 * hex.
 */
package com.alvotec.core.gf;

public class BigNumber {
	// 16-bit limbs, most significant limb first
	private long[] limbs;
	/**
	 * Stays 0 in this class, so toString always uses the second prefix.
	 */
	private int sign = 0;
	
	private static final String[] signPrefixes = new String[] {
		decode("k\u001bN"),
		decode("vS")
	};

	private static int limbCount = 16;
	private static int errorCode = 0;
	private static int decimalKind = 1;
	private static int hexKind = 2;
	
	// Each character is XORed with a key that repeats every five positions
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		int key;
		
		while (i < chars.length) {
			switch (i % 5) {
				case 0:
					key = 70;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 54;
					break;
				case 3:
					key = 96;
					break;
				default:
					key = 109;
					break;
			}
			
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		
		return new String(chars).intern();
	}
	
	public BigNumber() {
		if (limbs == null)
			limbs = new long[limbCount];
		
		clear();
	}
	
	public BigNumber(long value) {
		if (limbs == null)
			limbs = new long[limbCount];
			
		clear();
		// Only the low 32 bits are kept: 0x12345 gives limbs[15] = 0x2345 and limbs[14] = 1.
		limbs[limbCount - 1] = value & 0xFFFF;
		limbs[limbCount - 2] = (value >> 16) & 0xFFFF;
	}
	
	public BigNumber(String number) {
		if (limbs == null) {
			limbs = new long[limbCount];
		}
		
		clear();
		
		// Empty input, or any character outside 0-9, A-F and a-f, leaves the value zero.
		if (number.length() == 0) {
			return;
		}
		
		int kind = detectRadix(number);
		
		if (kind == errorCode) {
			return;
		}
		
		parseDigits(number, kind);
	}
	
	private int hexDigitValue(char c) {
		if (c >= '0' && c <= '9')
		    return c - '0';
		else if (c >= 'A' && c <= 'F' || 
			 c >= 'a' && c <= 'f')
		    return c - 'A' + 10;
		
		return 0;
	}
	
	/**
	 * Digits alone mean decimal, so "10" is ten; any letter A-F or a-f means hex, and any other
	 * character returns errorCode at once.
	 */
	private int detectRadix(String number) {
		int i = 0;
		int result = decimalKind;
		char c;
		
		while (i < number.length()) {
			c = number.charAt(i);
			
			if ((c < '0') || (c > '9')) {
				result = hexKind;
			
				if (((c < 'A') || (c > 'F')) &&
					((c < 'a') || (c > 'f'))) {
					result = errorCode;
					break;
				}
			}
			
			i++;
		}
		
		return result;
	}

	/**
	 * Short division from the most significant limb down. The remainder shifted left 16 plus the
	 * next limb stays below divisor * 65536, which fits an int while divisor is at most 32767. A divisor of
	 * zero throws ArithmeticException.
	 */
	public static BigNumber divide(BigNumber number, int divisor)
	{
		int i = 0;
		BigNumber quotient = new BigNumber();
		int remainder = 0;
		int dividend;		
		
		// For 100000 (limbs[14] = 1, limbs[15] = 34464) divided by 7: limb 14 leaves remainder 1,
		// then 1*65536 + 34464 = 100000 gives quotient 14285 and remainder 5.
		while (i < BigNumber.limbCount) {
			dividend = (int)(number.limbs[i] & 65535) + 
				(remainder << 16);
			quotient.limbs[i] = dividend / divisor;
			remainder = dividend % divisor;
			i++;
		}
	
		return quotient;
	}
	
	/**
	 * Carries ripple up from limb 15; the carry out of limb 0 is dropped, so sums wrap modulo
	 * 2^256.
	 */
	public static BigNumber add(BigNumber num1, BigNumber num2) {
		int i;
		BigNumber result;
		long addResult, carry;

		i = limbCount - 1;
		carry = 0;
		
		result = new BigNumber();
		
		while (i > 0) {
			addResult = num1.limbs[i] + num2.limbs[i] + carry;
			result.limbs[i] = addResult & 65535;
			carry = (addResult >> 16) & 65535;
			i--;
		}
		
		addResult = num1.limbs[0] + num2.limbs[0] + carry;
		result.limbs[0] = addResult & 65535;
		
		return result;
	}

	private void clear()
	{
		int i = 0;
		
		while (i < limbCount) {
			limbs[i] = 0;
			i++;
		}
	}
	
	private void parseDigits(String number, int radix) {
		int i = 0;
		number = number.toUpperCase();
			
		if (radix == decimalKind) {
			BigNumber product = new BigNumber();
			BigNumber ten = new BigNumber();
			
			ten.limbs[limbCount - 1] = 10;
				
			// Horner's rule: "123" becomes ((0*10+1)*10+2)*10+3, each digit added into the lowest
			// limb.
			while (i < number.length()) {
				product = multiply(product, ten);
				product.limbs[limbCount - 1] += number.charAt(i) - '0';
				i++;
			} 
				
			i = 0;
				
			while (i < limbCount) {
				this.limbs[i] = product.limbs[i];
				i++;
			}
				
			return;
		} 
			
		if (radix == hexKind) {
			int bits = 0;
			int temp = 0;
			int limbIndex = limbCount - 1;
				
			// Digits are read right to left, four per limb; "1A2B3" puts 0xA2B3 in limbs[15] and 1
			// in limbs[14]. Once limb 0 is full, any further leading digits are ignored.
			while (i < number.length()) {
				temp = hexDigitValue(number.charAt(number.length() - i - 1));
				limbs[limbIndex] += temp << (4 * (i % 4)); 
					
				if (bits == 3) {
					if (limbIndex == 0)
						return;
					
					limbIndex--;
				}
					
				bits = (bits + 1) % 4;
				i++;
			}
		}			
	}	

	/**
	 * Same short division as divide, returning only the final remainder; 100000 mod 7 gives 5.
	 */
	public static int remainder(BigNumber num, int mod) {
		int i = 0;
		BigNumber quotient = new BigNumber();
		int intermediate = 0;
		
		while (i < limbCount) {
			int temp = (int)(num.limbs[i] & 65535) + 
				(intermediate << 16);
			quotient.limbs[i] = temp / mod;
			intermediate = temp % mod;
			
			i++;
		}
		
		return intermediate;
	}

	/**
	 * Limb i times limb j lands in limb i + j - 15, with its high 16 bits one limb up; zero limbs
	 * are skipped and the partial products are summed with add.
	 */
	public static BigNumber multiply(BigNumber num1, BigNumber num2) {
		int i, j;
		int intermediary;
		BigNumber product;
			
		i = 0;
		product = new BigNumber();

		while(i < limbCount) {
			if (num1.limbs[i] == 0) {
				i++;
				continue;
			}
				
			j = 0;
				
			while (j < limbCount) {
				if (num2.limbs[j] == 0) {
					j++;
					continue;
				}
					
				intermediary = i + j;
					
				// Below 15 the partial product lies beyond 256 bits, and at exactly 15 any bits
				// above 16 would, so both cases return zero.
				if (intermediary < limbCount - 1)
					return new BigNumber();
					
				BigNumber temp = new BigNumber();
				long mulResult = num1.limbs[i] * num2.limbs[j];
				temp.limbs[intermediary - (limbCount - 1)] = mulResult & 65535;
					
				if ((intermediary < limbCount) && (mulResult > 65535))
					return new BigNumber();
					
				if (intermediary >= limbCount)
					temp.limbs[intermediary - limbCount] = (mulResult >> 16) & 65535;
				product = add(product, temp);
				j++;
			}
						
			i++;
		}
		
		return product;
	}
	
	@Override
	public String toString() {
		int i = 0;
		long decimal;
		String signPrefix;
		
		if (sign >= 0) {
			signPrefix = signPrefixes[1];
		} else {
			signPrefix = signPrefixes[0];
		}
		
		String result = signPrefix;
		
		// Four hex digits per limb, high nibble first, with leading zeros kept, 64 digits in all.
		while (i < limbCount) {
			decimal = (limbs[i] & 0xf000) >> 12;
		
			if (decimal < 10) {
				decimal += '0';
			} else {
				decimal += 'A' - 10;
			}
			
			result += (char)decimal;
			
			decimal = (limbs[i] & 0xf00) >> 8;
		
			if (decimal < 10) {
				decimal += '0';
			} else {
				decimal += 'A' - 10;
			}
			
			result += (char)decimal;
			
			decimal = (limbs[i] & 0xf0) >> 4;
		
			if (decimal < 10) {
				decimal += '0';
			} else {
				decimal += 'A' - 10;
			}
			
			result += (char)decimal;
			
			decimal = limbs[i] & 0xf;
		
			if (decimal < 10) {
				decimal += '0';
			} else {
				decimal += 'A' - 10;
			}
			
			result += (char)decimal;
			i++;
		}
		
		return result;
	}
}
