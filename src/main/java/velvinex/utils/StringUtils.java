package velvinex.utils;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * Whole-string wildcard match: many stands for any run of characters (none included),
	 * one for exactly one character.
	 */
	public static boolean isLike(String value, String pattern, char many, char one) {
		return isLike(value, 0, pattern, 0, many, one);
	}

	private static boolean isLike(String value, int v, String pattern, int p, char many, char one) {
		while (p < pattern.length()) {
			char c = pattern.charAt(p);
			if (c == many) {
				for (int i = v; i <= value.length(); i++)
					if (isLike(value, i, pattern, p + 1, many, one))
						return true;
				return false;
			}
			if (v >= value.length() || (c != one && c != value.charAt(v)))
				return false;
			p++;
			v++;
		}
		return v == value.length();
	}
}
