package elbelor.etc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 CBC with PKCS5 padding. The key string gives the 32 key bytes (cut or zero-filled),
 * its first 16 characters give the IV. Cipher text is Base64.
 */
public class AES256Util {
	private final SecretKeySpec keySpec;
	private final IvParameterSpec ivSpec;

	public AES256Util(String key) {
		byte[] kb = key.getBytes(StandardCharsets.UTF_8);
		keySpec = new SecretKeySpec(Arrays.copyOf(kb, 32), "AES");
		String iv = key.length() > 16 ? key.substring(0, 16) : key;
		ivSpec = new IvParameterSpec(Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16));
	}

	public String aesEncode(String str) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		return Base64.getEncoder().encodeToString(c.doFinal(str.getBytes(StandardCharsets.UTF_8)));
	}

	/** An empty text stays empty (nothing was stored). */
	public String aesDecode(String str) throws Exception {
		if (str.isEmpty()) return "";
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		return new String(c.doFinal(Base64.getDecoder().decode(str)), StandardCharsets.UTF_8);
	}
}
