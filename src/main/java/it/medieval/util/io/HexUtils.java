package it.medieval.util.io;

/**
 * Hex utils
 * 
 */
public final class HexUtils {

	/**
	 * Get a hexadecimal string representation of the lower 32 bits of a long
	 * number.
	 * 
	 * @param num
	 *            a long number (64bit)
	 * @return a string representation of the lower 32 bits of the input number
	 */
	public static final String toHex(long num) {
		// Big-endian: bytes[0] holds bits 24-31. E.g. 0x1234567890L gives "34567890", and -1 gives
		// "ffffffff".
		final byte[] bytes = new byte[4];
		bytes[3] = (byte) (num & 0xffL);
		bytes[2] = (byte) ((num >> 8) & 0xffL);
		bytes[1] = (byte) ((num >> 16) & 0xffL);
		bytes[0] = (byte) ((num >> 24) & 0xffL);
		return bytesToHex(bytes);
	}

	/**
	 * Replace the place-holder (%<b>1</b>) with the given <b>num</b> number in
	 * the given <b>str</b> string.
	 * 
	 * @param str
	 *            the input string (a format)
	 * @param num
	 *            the input number
	 * @return the filled-in string (a format)
	 */
	public static final String replacePlaceholder(String str, int num) {
		// Negative numbers keep their sign, e.g. -5 gives "-5".
		return replacePlaceholder(str, Integer.toString(num));
	}

	/**
	 * Replace two place-holders (%<b>1</b> and %<b>2</b>) with the given
	 * numbers (<b>num1</b> and <b>num2</b>) in the given <b>str</b> string.
	 * 
	 * @param str
	 *            the input string (a format)
	 * @param num1
	 *            the first input number
	 * @param num2
	 *            the second input number
	 * @return the filled-in string (a format)
	 */
	public static final String replacePlaceholders(String str, int num1, int num2) {
		return replacePlaceholders(str, Integer.toString(num1), Integer.toString(num2));
	}

	/**
	 * Replace the place-holder (%<b>1</b>) with the given <b>num</b> string in
	 * the given <b>str</b> string.
	 * 
	 * @param str
	 *            the input string (a format)
	 * @param num
	 *            the input number string
	 * @return the filled-in string (a format)
	 */
	public static final String replacePlaceholder(String str, String num) {
		if (str == null) {
			return null;
		} else {
			// replaceAll reads both arguments as regex syntax, so a '$' or '\' in num is
			// interpreted, not copied. "%1" also matches the start of "%10", so "%10" with 7 gives
			// "70". num must be non-null when str is.
			return str.replaceAll("%1", num);
		}
	}

	/**
	 * Replace two place-holders (%<b>1</b> and %<b>2</b>) with the given
	 * strings (<b>num1</b> and <b>num2</b>) in the given <b>str</b> string.
	 * 
	 * @param str
	 *            the input string (a format)
	 * @param num1
	 *            the first input number string
	 * @param num2
	 *            the second input number string
	 * @return the filled-in string (a format)
	 */
	public static final String replacePlaceholders(String str, String num1, String num2) {
		if (str == null) {
			return null;
		} else {
			// %1 is replaced first, so a "%2" inside num1 is then replaced by num2.
			return str.replaceAll("%1", num1).replaceAll("%2", num2);
		}
	}

	/**
	 * Get a string representation of a byte array in hexadecimal.
	 * 
	 * @param data
	 *            a byte array
	 * @return a string representation of the input byte array
	 */
	public static final String bytesToHex(byte[] data) {
		String result = "";
		// Null or empty input gives "".
		if ((data != null) && (data.length > 0)) {
			int val;
			// Capacity is two characters per byte.
			final StringBuffer sb = new StringBuffer(data.length << 1);
			for (byte b : data) {
				// Masking stops sign extension: (byte) 0xff becomes 255, not -1.
				val = b & 0xff;
				// Pads to two digits, e.g. 10 gives "0a".
				if (val < 16) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(val));
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Convert the given hexadecimal representation of a byte array into it's
	 * actual byte array equivalent.
	 * 
	 * @param str
	 *            a string containing a representation of a byte array in
	 *            hexadecimal
	 * @return the byte array extracted from the input string
	 */
	public static final byte[] hexToBytes(String str) {
		if (str == null) {
			return null;
		} else {
			final int length = str.length();
			// An odd length rounds up, and the last character is parsed alone, e.g. "abc" gives
			// {0xab, 0x0c}. An empty string gives an empty array.
			final byte[] arr = new byte[(length >> 1) + (length & 1)];
			int idx;
			for (int i = 0; i < arr.length; ++i) {
				idx = i << 1;
				// Non-hex characters throw NumberFormatException.
				arr[i] = (byte) Integer.parseInt(str.substring(idx, idx + 2 > length ? length : idx + 2), 16);
			}
			return arr;
		}
	}
}
