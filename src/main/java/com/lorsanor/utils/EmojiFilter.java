/*
 * Strips every emoji from text through EmojiParser and maps null or empty input to an empty
 * string.
 */
package com.lorsanor.utils;

import android.text.TextUtils;

import com.vdurmont.emoji.EmojiParser;

public class EmojiFilter {

	public static String removeAllEmojis(String in) {

		if (TextUtils.isEmpty(in)) {
			return "";
		}

		return EmojiParser.removeAllEmojis(in);
	}
}
