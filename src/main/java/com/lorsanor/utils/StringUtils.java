/*
 * Converts between comma-separated integer text and integer lists or arrays.
 */
package com.lorsanor.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    /** "0,3" to {0, 3}; null when the text is empty. */
    public static Integer[] convertIntArray(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return convertList(text).toArray(new Integer[0]);
    }

    public static List<Integer> convertList(String text) {
        List<Integer> list = new ArrayList<Integer>();
        if (text == null) {
            return list;
        }
        // Blank items and surrounding spaces are skipped: " 1, ,2 " gives [1, 2]. A non-number
        // such as "a" throws NumberFormatException.
        for (String item : text.split(",")) {
            if (item.trim().length() > 0) {
                list.add(Integer.valueOf(item.trim()));
            }
        }
        return list;
    }

    public static String listToString(List<Integer> list) {
        // The reverse of convertList: [0, 3] gives "0,3" and an empty list gives "".
        return TextUtils.join(",", list);
    }
}
