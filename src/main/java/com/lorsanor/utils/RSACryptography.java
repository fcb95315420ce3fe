/*
 * Generates RSA key pairs and encrypts or decrypts strings with either key, using Bouncy Castle as
 * the provider for every operation. Keys are passed around as Base64 strings: getKeyPairString
 * emits the X.509 public and PKCS#8 private encodings, and getPublicKey/getPrivateKey parse
 * exactly those formats back. encrypt splits the UTF-8 bytes into chunks of at most 117 bytes,
 * encrypts each chunk separately, concatenates the results and Base64-encodes them on one line.
 * decrypt reverses this in 128-byte steps. Any failure is logged and returned as null instead of
 * being thrown.
 */
package com.lorsanor.utils;

import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RSACryptography {
    /**
     * A 1024-bit key has a 128-byte modulus, which MAX_DECRYPT_BLOCK mirrors; changing the key
     * length without changing both block sizes breaks chunking.
     */
    private static final int KEY_LENGTH = 1024;
    /**
     * A single provider instance is passed to every KeyPairGenerator, KeyFactory and Cipher
     * lookup, so no global provider registration is needed.
     */
    private static final BouncyCastleProvider BOUNCY_CASTLE_PROVIDER = new BouncyCastleProvider();
    private static final String ALGORITHM = "RSA";
    private static final int MAX_ENCRYPT_BLOCK = 117;
    private static final int MAX_DECRYPT_BLOCK = 128;
    final static String TAG = "RSACryptography";

    public static Pair<String, String> getKeyPairString() {
        Pair<String, String> result = null;
        try {
            KeyPair keyPair = genKeyPair(KEY_LENGTH);
            PublicKey publicKey = keyPair.getPublic();
            byte[] publicEncode = publicKey.getEncoded();
            String puk = new String(Base64.encode(publicEncode, Base64.DEFAULT));
            PrivateKey privateKey = keyPair.getPrivate();
            byte[] privateEncode = privateKey.getEncoded();
            String prk = new String(Base64.encode(privateEncode, Base64.DEFAULT));
            result = new Pair<String, String>(puk, prk);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is null if key generation fails; the Base64.DEFAULT strings may contain line
        // breaks, unlike the ciphertext from encrypt.
        return result;
    }

    /**
     * 生成密钥对（公钥和私钥）
     */
    private static KeyPair genKeyPair(int keyLength) throws Exception {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(ALGORITHM, BOUNCY_CASTLE_PROVIDER);
        keyPairGen.initialize(keyLength);
        return keyPairGen.generateKeyPair();
    }

    private static PublicKey getPublicKey(String key) throws Exception {
        byte[] keyBytes;
        keyBytes = Base64.decode(key.getBytes(), Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM, BOUNCY_CASTLE_PROVIDER);
        return keyFactory.generatePublic(keySpec);
    }

    private static PrivateKey getPrivateKey(String key) throws Exception {
        byte[] keyBytes;
        keyBytes = Base64.decode(key.getBytes(), Base64.DEFAULT);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM, BOUNCY_CASTLE_PROVIDER);
        return keyFactory.generatePrivate(keySpec);
    }

    public static String encryptByPublicKey(String data, String publicKey) {
        return encrypt(data, true, publicKey);
    }

    public static String encryptByPrivateKey(String data, String privateKey) {
        return encrypt(data, false, privateKey);
    }

    /**
     * 公钥或私钥加密
     *
     * @param data 待加密数据
     * @param useKeyPairPublicKey 是否使用公钥
     * @param key  密钥
     * @return Base64 编码的加密数据，失败时为 null
     */
    private static String encrypt(String data, boolean useKeyPairPublicKey, String key) {
        byte[] encryptedData = null;
        try {
            byte[] dataBytes = data.getBytes("utf-8");

            // The key string must match the chosen type, X.509 for a public key and PKCS#8 for a
            // private key; a mismatch throws inside the parser, and the catch below turns that
            // into a null result.
            Key rsaKey = useKeyPairPublicKey ? getPublicKey(key) : getPrivateKey(key);

            Cipher cipher = Cipher.getInstance(ALGORITHM, BOUNCY_CASTLE_PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, rsaKey);

            int inputLen = dataBytes.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段加密

            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                    cache = cipher.doFinal(dataBytes, offSet, MAX_ENCRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(dataBytes, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                offSet = i * MAX_ENCRYPT_BLOCK;
            }
            encryptedData = out.toByteArray();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "加密失败", e);
        }

        // Newlines are stripped so that the ciphertext fits on one line. Empty input skips the
        // loop and encodes an empty array, which gives "" rather than null.
        return encryptedData == null ? null : Base64.encodeToString(encryptedData, Base64.DEFAULT).replaceAll("\n", "");
    }

    public static String decryptByPublicKey(String data, String publicKey) {
        return decrypt(data, true, publicKey);
    }

    public static String decryptByPrivateKey(String data, String privateKey) {
        return decrypt(data, false, privateKey);
    }

    /**
     * 公钥或私钥解密
     *
     * @param data 待解密数据（Base64 编码）
     * @param useKeyPairPublicKey 是否使用公钥
     * @param key  密钥
     * @return 解密数据，失败时为 null
     */
    private static String decrypt(String data, boolean useKeyPairPublicKey, String key) {
        byte[] decryptedData = null;
        try {
            // The loop below assumes the decoded length is a whole number of 128-byte blocks, as
            // encrypt produces with this key size, e.g. 384 bytes decrypt as three blocks.
            byte[] encryptedData = Base64.decode(data, Base64.DEFAULT);

            Key rsaKey = useKeyPairPublicKey ? getPublicKey(key) : getPrivateKey(key);

            Cipher cipher = Cipher.getInstance(ALGORITHM, BOUNCY_CASTLE_PROVIDER);
            cipher.init(Cipher.DECRYPT_MODE, rsaKey);

            int inputLen = encryptedData.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;

            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                    cache = cipher.doFinal(encryptedData, offSet, MAX_DECRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(encryptedData, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                offSet = i * MAX_DECRYPT_BLOCK;
            }
            decryptedData = out.toByteArray();
            out.close();
        } catch (Exception e) {
            // Unlike encrypt, only the logger records the failure here; the caller sees null.
            Logger.e(TAG, "解密失败", e);
        }

        // The bytes are read as UTF-8, matching the encoding encrypt used on the plaintext.
        return decryptedData == null ? null : new String(decryptedData, Charset.forName("utf-8"));
    }
}
