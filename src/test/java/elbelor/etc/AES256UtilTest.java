/*
 * Round-trips text with non-ASCII characters through AES256Util; the Base64 result decodes to
 * whole 16-byte blocks, and decoding with another key throws.
 */
package elbelor.etc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class AES256UtilTest {

	@Test
	void encodeThenDecodeGivesTheText() throws Exception {
		AES256Util aes = new AES256Util("0123456789abcdefFEDCBA9876543210");
		String enc = aes.aesEncode("Pw-홍길동!");
		assertNotEquals("Pw-홍길동!", enc);
		assertEquals(0, Base64.getDecoder().decode(enc).length % 16);
		assertEquals("Pw-홍길동!", aes.aesDecode(enc));
		assertThrows(Exception.class, () -> new AES256Util("another key, another key, anothe").aesDecode(enc));
	}
}
