package lornedor.common.util;

public class Strings {
	
	/**
	 * Drops the '/' characters at the end, e.g. "0:/" gives "0:". A lone "/" is kept.
	 */
	public static String stripTrailingSlash(String s) {
		if (s == null)
			return null;
		int end = s.length();
		while (end > 1 && s.charAt(end - 1) == '/')
			--end;
		return s.substring(0, end);
	}
	
	/**
	 * Equal strings, or both null.
	 */
	public static boolean nullEquals(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}
}
