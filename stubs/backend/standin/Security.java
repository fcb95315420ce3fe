// Stand-in backend calls for the security handshake (security/shake1, shake2): unpadded RSA on 1024-bit keys in
// 117-byte chunks and 128-byte blocks, then a session sid -> key3 for the AES of the SMS calls (AES-128/CBC/PKCS5,
// key3 as the key, Base64 of IV + cipher text), as the app's RSACryptography and AESUtil do.
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class Security {
	static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private final Backend b;
	/** sid -> the session's own key pair, until shake2 */
	private final Map<String, KeyPair> pairs = new HashMap<String, KeyPair>();
	/** sid -> key3 */
	private final Map<String, String> keys = new HashMap<String, String>();

	private Security(Backend b) {
		this.b = b;
	}

	static Security add(Backend b) {
		Security s = new Security(b);
		b.apis.put("security/shake1", p -> s.shake1());
		b.apis.put("security/shake2", s::shake2);
		return s;
	}

	private JSONObject shake1() throws Exception {
		int i = b.rnd.nextInt(Keys.RSA_PRIVATE_KEY.length);
		RSAPrivateKey k = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getDecoder().decode(Keys.RSA_PRIVATE_KEY[i])));
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		String sid = random(32);
		pairs.put(sid, pair);
		JSONObject o = new JSONObject();
		o.put("sid", sid);
		o.put("p1", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
		return Backend.reply(i, rsa(o.toString(), k.getPrivateExponent(), k.getModulus()));
	}

	private JSONObject shake2(Map<String, String> p) throws Exception {
		KeyPair pair = pairs.remove(Backend.str(p, "sid"));
		RSAPublicKey c;
		try {
			RSAPrivateKey k = (RSAPrivateKey) pair.getPrivate();
			String p2 = new JSONObject(unrsa(Backend.str(p, "reqdata"), k.getPrivateExponent(), k.getModulus())).getString("p2");
			c = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getMimeDecoder().decode(p2)));
		} catch (Exception e) {
			return Backend.fail(100);
		}
		String key3 = random(16);
		keys.put(Backend.str(p, "sid"), key3);
		JSONObject o = new JSONObject();
		o.put("key3", key3);
		return Backend.ok(rsa(o.toString(), c.getPublicExponent(), c.getModulus()));
	}

	/** The JSON in reqdata, opened with the session's key3; null for an unknown session or text it doesn't open. */
	JSONObject open(Map<String, String> p) {
		String key3 = keys.get(Backend.str(p, "sid"));
		try {
			byte[] in = Base64.getDecoder().decode(Backend.str(p, "reqdata"));
			byte[] out = aes(Cipher.DECRYPT_MODE, key3, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
			JSONObject o = new JSONObject(new String(out, StandardCharsets.UTF_8));
			System.out.println("reqdata of " + Backend.str(p, "sid") + ": " + o);
			return o;
		} catch (Exception e) {
			return null;
		}
	}

	/** The JSON sealed with the session's key3, URL-encoded as the app decodes it. */
	String seal(Map<String, String> p, JSONObject o) throws Exception {
		byte[] iv = new byte[16];
		b.rnd.nextBytes(iv);
		byte[] body = aes(Cipher.ENCRYPT_MODE, keys.get(Backend.str(p, "sid")), iv)
				.doFinal(o.toString().getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, 16 + body.length);
		System.arraycopy(body, 0, out, 16, body.length);
		return URLEncoder.encode(Base64.getEncoder().encodeToString(out), "UTF-8");
	}

	private static Cipher aes(int mode, String key3, byte[] iv) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key3.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
		return c;
	}

	/** Unpadded RSA: each 117-byte chunk to the power exp mod n, as a 128-byte block; Base64, URL-encoded. */
	static String rsa(String text, BigInteger exp, BigInteger n) throws Exception {
		byte[] in = text.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; i += 117) {
			byte[] c = new BigInteger(1, Arrays.copyOfRange(in, i, Math.min(in.length, i + 117))).modPow(exp, n).toByteArray();
			byte[] block = new byte[128];
			int len = Math.min(c.length, 128);
			System.arraycopy(c, c.length - len, block, 128 - len, len);
			out.write(block);
		}
		return URLEncoder.encode(Base64.getEncoder().encodeToString(out.toByteArray()), "UTF-8");
	}

	/** The inverse of rsa on Base64 text: each 128-byte block to the power exp mod n, its bytes without leading zeros. */
	static String unrsa(String base64, BigInteger exp, BigInteger n) {
		byte[] in = Base64.getMimeDecoder().decode(base64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; i += 128) {
			byte[] m = new BigInteger(1, Arrays.copyOfRange(in, i, Math.min(in.length, i + 128))).modPow(exp, n).toByteArray();
			int skip = m[0] == 0 ? 1 : 0;
			out.write(m, skip, m.length - skip);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	String random(int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(ALNUM.charAt(b.rnd.nextInt(ALNUM.length())));
		}
		return sb.toString();
	}
}
