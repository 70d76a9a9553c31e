/*
 * String helpers for blank checks, phone-account validation, masking values for display, and
 * styling the bracketed tail of a hint. Validation and account masking hand country-specific
 * parsing to AccountValidator.
 */
package com.tortatix.arc.securitytoken.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.tortatix.arc.securitytoken.R;

import java.util.regex.Pattern;

public class StringUtils {
    
    /**
     * Only null and "" count as empty; "  " is blank but not empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || "".equals(text);
    }
    
	public static boolean isBlank(String str) {
		if(str == null  || TextUtils.isEmpty(str.trim())) {
			return true;
		}
		
		return false;
	}
	
	
	public static boolean isValidAccount(String countryCode,String phone) {
        // Blank inputs are rejected first, so AccountValidator never receives null or
        // whitespace-only values.
        if(isBlank(countryCode)||isBlank(phone)) {
            return false;
        }
        
        if (AccountValidator.isHomeCountryCode(countryCode)) {
            // For the home country code, the number must be 11 digits starting with 1.
            return Pattern.compile("^1\\d{10}$").matcher(phone).matches();
        } else {
            return AccountValidator.isValidForeignNumber(countryCode, phone);
        }

        
    }

	/**
	 * 用户名中间部分以****遮盖显示
	 * 
	 * @param username
	 * @return
	 */
	public static String maskAccountDisplay(String username) {
		if(username == null) {
			return "(-------)";
		}
		
		if (AccountValidator.isHomeNumber(username)) {
			return maskMiddle(AccountValidator.getNumber(username));
		} else {
			// Numbers that are not home numbers keep their prefix in front, joined by a dash, and
			// only the number part is masked.
			String integral = maskMiddle(AccountValidator.getNumber(username));
			return AccountValidator.getPrefix(username) + "-" + integral;
		}
	}

	/**
	 * Keeps the first three and the last two characters around four stars, e.g. "13812345678"
	 * becomes "138****78"; text under five characters comes back unchanged.
	 */
	private static String maskMiddle(String text) {
		if(text.length() < 5) {
			return text;
		}
		return text.substring(0, 3)+"****"+text.substring(text.length() - 2);
	}


	/**
	 * Trims first. Under 6 characters it keeps the first and last with stars between ("abcd"
	 * becomes "a**d"; a single character becomes "*"). From 6 to 9 it keeps len-5 leading
	 * characters and the last one ("abcdefg" becomes "ab****g"). From 10 up it keeps 4 and 2
	 * ("abcdefghij" becomes "abcd****ij").
	 */
	public static String maskSecret(String text) {
		if (isBlank(text)) {
			return "";
		}
		text = text.trim();
		// The result keeps the trimmed length below 10 characters and is always exactly 10
		// characters from 10 upward.
		int len = text.length();

		if (len == 1) {
			return "*";
		}
		if (len < 6) {
			StringBuilder sb = new StringBuilder(text.substring(0, 1));
			for (int i = 0; i < len - 2; i++) {
				sb.append("*");
			}

			sb.append(text.substring(len - 1));

			return sb.toString();
		}

		if (len - 4 < 6) {
			return text.substring(0, len - 5) + "****" + text.substring(len - 1);
		}

		return text.substring(0, 4) + "****" + text.substring(len - 2);
	}

	public static SpannableStringBuilder buildHintSpannable(final Context ctx, final String text, final int textSize) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// The text should contain "(": styling runs from it to the end, so for "Add (max 5)" only
		// "(max 5)" changes, and setSpan rejects the -1 index returned when it is absent.
		final int index = text.indexOf("(");
		final int end = text.length();
		final int grayColor = ctx.getResources().getColor(R.color.addBindLimitTextColor);
		
		builder.setSpan(new ForegroundColorSpan(grayColor), index, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		// textSize is taken as dp and converted, since single-argument AbsoluteSizeSpan expects
		// pixels.
		builder.setSpan(new AbsoluteSizeSpan(DeviceInfoUtils.dpToPx(ctx, textSize)), index, end,
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		return builder;
	}
}
