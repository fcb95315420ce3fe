/*
 * Another name for MD5.getMD5, returning the same hex digest.
 */
package com.lorsanor.utils;

public class Md5EncryptUtil {
    public static String md5(String text) {
        return MD5.getMD5(text);
    }
}
