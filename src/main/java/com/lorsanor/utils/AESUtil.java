/*
 * Encrypts and decrypts strings with AES in CBC mode. encrypt logs any failure and returns null,
 * while decrypt lets every exception reach its caller.
 */
package com.lorsanor.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5 with the handshake's key3 (16 characters) as the key; the text is Base64 (no wrap) of the
 * random 16-byte IV followed by the cipher text.
 */
public class AESUtil {
    private static final String TAG = "AESUtil";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encrypt(String plain, String key) {
        try {
            byte[] iv = new byte[16];
            // A fresh random IV on each call makes the same plain text encrypt to a different
            // string every time; decrypt reads the IV back from the first 16 bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key's UTF-8 bytes must be 16, 24 or 32 long or init throws.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF8), "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(UTF8));
            // Worked size: a 5-byte plain text pads to one 16-byte block, so out is 32 bytes and
            // the Base64 text is 44 characters.
            byte[] out = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.e(TAG, "encrypt fail.", e);
            return null;
        }
    }

    public static String decrypt(String text, String key) throws Exception {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Decoded input shorter than 16 bytes fails here, before any decryption.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF8), "AES"), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
    }
}
