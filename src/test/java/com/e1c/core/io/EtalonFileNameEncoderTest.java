/*
 * Checks that file names made by the encoder use only a narrow character set, decode back exactly,
 * and that decoding rejects names the encoder would not produce.
 */
package com.e1c.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e1c.base.exception.IllegalFormatException;

import org.junit.Test;

public class EtalonFileNameEncoderTest {

	protected final EtalonFileNameEncoder encoder = new EtalonFileNameEncoder();

	@Test
	public void encodedNamesAreSafeAndDecodeBack() {
		// Covers mixed case, non-Latin letters, reserved device names, leading and trailing dots,
		// path and wildcard characters, and a surrogate pair.
		String[] names = { "db1", "My_DB", "my_db", "база данных", "con", "Nul.txt", "a.b.", ".x", "%_/\\:*?\"<>|",
				"\uD83D\uDE00" };
		for (String name : names) {
			String fileName = encoder.encodeName(name);
			// The name is the assert message, so a failure shows which file name broke the
			// pattern.
			assertTrue(fileName, fileName.matches("[a-z0-9._%-]+"));
			assertEquals(name, encoder.decodeName(fileName));
		}
		// Names that differ only in letter case get names that differ in lower case too.
		assertNotEquals(encoder.encodeName("Db").toLowerCase(), encoder.encodeName("db").toLowerCase());
	}

	@Test
	public void onlyEncodedNamesDecode() {
		// Uppercase letters, reserved names, a trailing underscore, a leading dot, a space and
		// malformed percent sequences must all throw IllegalFormatException.
		String[] foreign = { "Db", "con", "%002d", "a_", "%00", ".x", "a%0041", "a b" };
		for (String fileName : foreign) {
			try {
				encoder.decodeName(fileName);
				fail("Decoded: " + fileName);
			} catch (IllegalFormatException e) {
				// expected
			}
		}
	}
}
