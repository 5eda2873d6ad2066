/*
 * Regex checks for phone numbers, email addresses and six-digit codes, plus extraction of a
 * trailing 11-digit number.
 */
package com.sytarex.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidUtil {

	/**
	 * Eleven digits starting with 1, where the second digit is 3, 4, 5, 7 or 8, e.g.
	 * "13812345678".
	 */
	public static final Pattern PHONE_CHECKER = Pattern.compile("^1[34587]{1}[\\d]{9}$");
	
	public static final Pattern EMAIL_CHECKER = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	
	public static final Pattern CODE_CHECKER = Pattern.compile("^\\d{6}$");
	/**
	 * Anchored only at the end, so with find() "+8613812345678" yields "13812345678". Input
	 * without such a tail comes back unchanged.
	 */
	public static final Pattern MOBILE_CHECKER = Pattern.compile("\\d{11}$");
	

	public static boolean isPhoneNum(String mobiles)
	{	
		return PHONE_CHECKER.matcher(mobiles).matches();
	}

	public static boolean isEmail(String email){
		return EMAIL_CHECKER.matcher(email).matches();
	}

	public static boolean isValidCode(String code){
		return CODE_CHECKER.matcher(code).matches();
	}

	public static String parsePhoneNumber(String mobile){
		if (!TextUtils.isEmpty(mobile)){
			Matcher m = MOBILE_CHECKER.matcher(mobile);
			if (m.find()){
				mobile = m.group();
			}

		}
		return mobile;
	}
}
