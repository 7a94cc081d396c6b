package com.e1c.core.io;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.io.IFileNameEncoder;
import com.e1c.meta.Stateless;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Encodes names into file names that are the same on every file system, including the ones that
 * ignore letter case. The encoded name holds only lower case latin letters, digits, '-', '.',
 * '_' and '%':
 * <ul>
 * <li>a-z, 0-9, '-' and '.' stay as they are;</li>
 * <li>an upper case latin letter becomes '_' and the letter in lower case: "Db" gives "_db";</li>
 * <li>'_' becomes "__";</li>
 * <li>any other char becomes '%' and its 4 hex digits: ' ' gives "%0020".</li>
 * </ul>
 * A leading or trailing '.' and the first char of a name reserved on some systems ("con",
 * "nul.txt", "com1"...) are written as hex too. Only names made this way are decoded; any other
 * name throws IllegalFormatException.
 */
@Stateless
public class EtalonFileNameEncoder implements IFileNameEncoder {

	protected static final char Escape = '%';
	protected static final char Upper = '_';
	protected static final Set<String> reservedNames = new HashSet<>(Arrays.asList(
			"con", "prn", "aux", "nul",
			"com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
			"lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"));
	protected static final char[] hexDigits = "0123456789abcdef".toCharArray();

	@Override
	public String encodeName(String name) {
		StringBuilder sb = new StringBuilder(name.length() + 8);
		int last = name.length() - 1;
		boolean reserved = isReserved(name);
		for (int i = 0; i <= last; i++) {
			char c = name.charAt(i);
			if (i == 0 && reserved) {
				appendHex(sb, c);
			} else if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-') {
				sb.append(c);
			} else if (c == '.') {
				if (i == 0 || i == last) {
					appendHex(sb, c);
				} else {
					sb.append(c);
				}
			} else if (c >= 'A' && c <= 'Z') {
				sb.append(Upper).append((char) (c - 'A' + 'a'));
			} else if (c == Upper) {
				sb.append(Upper).append(Upper);
			} else {
				appendHex(sb, c);
			}
		}
		return sb.toString();
	}

	@Override
	public String decodeName(String fileName) throws IllegalFormatException {
		if (fileName == null || fileName.isEmpty()) {
			throw new IllegalFormatException("An empty file name can not be decoded.");
		}
		StringBuilder sb = new StringBuilder(fileName.length());
		int n = fileName.length();
		for (int i = 0; i < n; i++) {
			char c = fileName.charAt(i);
			if (c == Upper) {
				char next = i + 1 < n ? fileName.charAt(i + 1) : 0;
				if (next == Upper) {
					sb.append(Upper);
				} else if (next >= 'a' && next <= 'z') {
					sb.append((char) (next - 'a' + 'A'));
				} else {
					throw illegal(fileName);
				}
				i++;
			} else if (c == Escape) {
				if (i + 4 >= n) {
					throw illegal(fileName);
				}
				int code = 0;
				for (int k = 1; k <= 4; k++) {
					int d = Character.digit(fileName.charAt(i + k), 16);
					if (d < 0) {
						throw illegal(fileName);
					}
					code = code * 16 + d;
				}
				sb.append((char) code);
				i += 4;
			} else {
				sb.append(c);
			}
		}
		String name = sb.toString();
		// Only the canonical form is accepted: plain chars that must have been escaped, or escapes
		// of chars that are written plainly, mean the name was not made by encodeName.
		if (!encodeName(name).equals(fileName)) {
			throw illegal(fileName);
		}
		return name;
	}

	protected static boolean isReserved(String name) {
		int dot = name.indexOf('.');
		String base = (dot < 0 ? name : name.substring(0, dot)).toLowerCase(Locale.ROOT);
		return reservedNames.contains(base);
	}

	protected static void appendHex(StringBuilder sb, char c) {
		sb.append(Escape)
				.append(hexDigits[(c >> 12) & 0xF])
				.append(hexDigits[(c >> 8) & 0xF])
				.append(hexDigits[(c >> 4) & 0xF])
				.append(hexDigits[c & 0xF]);
	}

	protected static IllegalFormatException illegal(String fileName) {
		return new IllegalFormatException("The file name is not an encoded name: " + fileName);
	}
}
