/*
 * Null-safe helpers that test or require a non-empty character sequence, always judging it by its
 * toString() form.
 */
package com.ixdanex.finger.util;

public class StringUtil
{
	public static class NullStringException extends Exception{
		private static final long serialVersionUID = 6927755065658466102L;
		public NullStringException(String detailMessage) {
			super(detailMessage);
		}
	}
	public static boolean isNullOrEmpty(String str)
	{
		return isNullOrEmpty((CharSequence)str);
	}
	public static boolean isNullOrEmpty(CharSequence str)
	{
		String string = toString(str);
		// Only null or zero length counts as empty, so a string of spaces such as " " returns
		// false.
		return string == null || string.length() == 0;
	}
	/**
	 * Returns the string form so callers can use the checked value directly.
	 */
	public static String checkEmptyAndThrow(CharSequence str,String throwMsg) throws NullStringException{
		String string = toString(str);
		if(string == null || string.length() == 0)
			throw new NullStringException(throwMsg);
		return string;
	}
	public static String toString(CharSequence str)
	{
		return str == null ? null : str.toString();
	}
}
