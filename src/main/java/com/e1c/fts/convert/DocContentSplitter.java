/*
 * Cuts a list of text blocks into chunks whose body is sized by maxContentSize, each headed by an
 * optional title line that does not count toward the limit. Blocks within one chunk are joined by
 * newLine. A block that does not fit is cut after a delimiter, or at the limit only when the chunk
 * is still empty.
 */
package com.e1c.fts.convert;

import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Split txt to chunks
 */
public class DocContentSplitter {
	
	protected final int maxContentSize;
	protected final String[] textDelimiters;
	protected final String newLine;

	/**
	 * Constructor.
	 * @param maxContentSize Max chunk size in characters
	 * @param textDelimiters Token delimiters
	 * @param newLine New line string delimiter
	 */
	public DocContentSplitter(int maxContentSize, String[] textDelimiters, String newLine) {
		if (maxContentSize <= 0) {
			throw new IllegalArgumentException();
		}
		if (textDelimiters.length <= 0) {
			throw new IllegalArgumentException();
		}
		this.maxContentSize = maxContentSize;
		this.textDelimiters = textDelimiters;
		this.newLine = Objects.requireNonNull(newLine);
	}

	/**
	 * Constructor.
	 * @param maxContentSize Max chunk size in characters
	 */
	public DocContentSplitter(int maxContentSize) {
		this(maxContentSize, new String[]{"\n", "\r", " "}, "\r\n");
	}

	public String[] getTextDelimiters() {
		return textDelimiters;
	}

	public int getMaxContentSize() {
		return maxContentSize;
	}

	public String getNewLine() {
		return newLine;
	}
	
	public Enumeration<String> splitContent(String title, List<String> content) {
		return new SplitContentEnumeration(title, content);
	}

	public Enumeration<String> splitContent(List<String> content) {
		return new SplitContentEnumeration("", content);
	}
	
	protected class SplitContentEnumeration implements Enumeration<String> {
		/**
		 * Cursor: curBlock and curOffset point at the next unread character, and remains counts
		 * unread characters across all blocks.
		 */
		int curBlock = 0;
		int curOffset = 0;
		int remains = 0;
		String title;
		List<String> content;
		
		public SplitContentEnumeration(String title, List<String> content) {
			this.title = Objects.requireNonNull(title);
			this.content = content;
			for (String s : content) {
				remains += s.length();
			}
		}
		
		@Override
		public boolean hasMoreElements() {
			return (curBlock < content.size() && remains > 0);
		}
		
		@Override
		public String nextElement() {
			if (!hasMoreElements()) throw new NoSuchElementException();
			StringBuilder text = new StringBuilder();
			appendTitle(text, title);
			int titleLength = text.length();
			while ((text.length() - titleLength) < maxContentSize && remains > 0) {
				String block = content.get(curBlock);
				int take = block.length() - curOffset;
				int overflow = (text.length() - titleLength) + take - maxContentSize;
				// With limit 10 and the single block "hello world foo", overflow is 5 and the
				// fitting part "hello worl" is cut after its last space. The chunk is "hello ",
				// and the next call returns "world foo".
				if (overflow > 0) {
					take -= overflow;
					String part = block.substring(curOffset, curOffset + take);
					int iDelim = findDelimiter(part);
					// Without a delimiter, a chunk that already has text ends here and leaves the
					// block for the next call; an empty chunk instead hard-cuts the part at the
					// limit.
					if (iDelim <= 0) {
						if (text.length() > titleLength) {
							break;
						}
					} else if (iDelim < part.length()) {
						part = part.substring(0, iDelim);
					}
					if (text.length() > titleLength) {
						text.append(newLine);
					}
					text.append(part);
					goNext(part.length());
					break;
				}
				if (text.length() > titleLength) {
					text.append(newLine);
				}
				if (curOffset == 0) {
					text.append(block);
				} else {
					text.append(block.substring(curOffset, curOffset + take));
				}
				if (!goNext(take)) {
					break;
				}
			}
			
			if (text.length() == titleLength) {
				return "";
			}
			return text.toString();
		}

		/**
		 * Moves the cursor by take characters and steps to the next block once the current one is
		 * used up; returns false only when no block is left.
		 */
		boolean goNext(int take) {
			curOffset += take;
			remains -= take;
			if (curOffset < content.get(curBlock).length()) {
				return true;
			}
			curOffset = 0;
			curBlock += 1;
			return curBlock < content.size();
		}
	}
	
	/**
	 * Uses the first delimiter in array order that occurs at all and returns the index just past
	 * its last occurrence, or -1. With the defaults, "hello\nworld foo" is cut after the line
	 * break, not after the later space.
	 */
	protected int findDelimiter(String part) {
		for (String sep : textDelimiters) {
			int iSep = part.lastIndexOf(sep);
			if (iSep >= 0) {
				return iSep + sep.length();
			}
		}
		return -1;
	}

	protected StringBuilder appendTitle(StringBuilder text, String title) {
		if (title.length() > 0) {
			text.append(title).append(newLine);
		}
		return text;
	}
	
}
