/*
 * Checks 18-character resident ID numbers. isIdcardMatches tests only the layout with a regular
 * expression. validateCard adds a strict birth date check, the weighted check character, and a
 * match of the 17th digit against the given sex.
 */
package com.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 18位居民身份证号校验
 */
public class IdcardUtils {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECK_CODES = "10X98765432";

	/**
	 * 格式：6位地区码、8位出生日期、3位顺序码、1位校验码
	 */
	public static boolean isIdcardMatches(String idcard) {
		return idcard != null
				&& idcard.matches("^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]$");
	}

	/**
	 * 格式、出生日期、校验码，以及性别位（第17位奇数为男，偶数为女）
	 * 
	 * @param sex 0为男，1为女
	 */
	public static boolean validateCard(String idcard, int sex) {
		if (!isIdcardMatches(idcard)) {
			return false;
		}
		String birth = idcard.substring(6, 14);
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			// Strict parsing rejects days the regex lets through, such as 19800230; a birth date
			// after the present moment also fails.
			format.setLenient(false);
			if (format.parse(birth).after(new Date())) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		int sum = 0;
		// This is a weighted sum of the first 17 digits: for 440106198001010019 the sum is 168,
		// and 168 % 11 = 3. CHECK_CODES at 3 is 9, which matches the last character, while the
		// same number ending in 8 fails.
		for (int i = 0; i < 17; i++) {
			sum += (idcard.charAt(i) - '0') * WEIGHTS[i];
		}
		// The last character is upper-cased, so x and X are both accepted.
		if (CHECK_CODES.charAt(sum % 11) != Character.toUpperCase(idcard.charAt(17))) {
			return false;
		}
		int sexDigit = idcard.charAt(16) - '0';
		// An odd 17th digit passes only for sex 0, and an even one only for any other value.
		return sex == 0 ? sexDigit % 2 == 1 : sexDigit % 2 == 0;
	}
}
