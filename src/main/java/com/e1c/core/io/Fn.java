package com.e1c.core.io;

import com.e1c.meta.ReturnNull;
import com.e1c.meta.Stateless;

import java.io.File;
import java.util.Arrays;

/**
 * File name and path text tools; they do not touch the file system.
 */
@Stateless
public final class Fn {

	private Fn() {
	}

	/**
	 * Joins the items with the file separator. Null and empty items are skipped, so
	 * buildPath("a", "", "b") gives "a/b", and separators at the joints are not doubled.
	 */
	public static String buildPath(String... items) {
		return buildPath(Arrays.asList(items));
	}

	public static String buildPath(Iterable<String> items) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			append(sb, item);
		}
		return sb.toString();
	}

	/**
	 * The last item of the path, for example "b.txt" for "a/b.txt". A trailing separator is
	 * ignored.
	 */
	public static String getFileName(String path) {
		int end = trimmedEnd(path);
		int start = end - 1;
		while (start >= 0 && !isFileSeparator(path.charAt(start))) {
			start--;
		}
		return path.substring(start + 1, end);
	}

	/**
	 * The name of the folder the path points to, for example "c" for "a/b/c".
	 */
	public static String getFolderName(String folderPath) {
		return getFileName(folderPath);
	}

	/**
	 * The path without its last item; null when there is none.
	 */
	@ReturnNull
	public static String getParentFolder(String path) {
		int end = trimmedEnd(path);
		int sep = end - 1;
		while (sep >= 0 && !isFileSeparator(path.charAt(sep))) {
			sep--;
		}
		if (sep < 0 || end == 1 && sep == 0) {
			return null;
		}
		// The root folder keeps its separator: the parent of "/a" is "/".
		int parentEnd = sep;
		while (parentEnd > 0 && isFileSeparator(path.charAt(parentEnd - 1))) {
			parentEnd--;
		}
		return parentEnd == 0 ? path.substring(0, 1) : path.substring(0, parentEnd);
	}

	/**
	 * True when the name holds the wildcards '*' or '?'.
	 */
	public static boolean isSearchPattern(String name) {
		return name != null && (name.indexOf('*') >= 0 || name.indexOf('?') >= 0);
	}

	/**
	 * True for '/' and '\', the separators of path items on any system.
	 */
	public static boolean isFileSeparator(char c) {
		return c == '/' || c == '\\';
	}

	protected static int trimmedEnd(String path) {
		int end = path.length();
		while (end > 1 && isFileSeparator(path.charAt(end - 1))) {
			end--;
		}
		return end;
	}

	protected static void append(StringBuilder sb, String item) {
		if (item == null || item.isEmpty()) {
			return;
		}
		if (sb.length() == 0) {
			sb.append(item);
			return;
		}
		int start = 0;
		while (start < item.length() && isFileSeparator(item.charAt(start))) {
			start++;
		}
		if (start == item.length()) {
			return;
		}
		if (!isFileSeparator(sb.charAt(sb.length() - 1))) {
			sb.append(File.separatorChar);
		}
		sb.append(item, start, item.length());
	}
}
