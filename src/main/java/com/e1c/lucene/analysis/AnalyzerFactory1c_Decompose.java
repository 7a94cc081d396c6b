package com.e1c.lucene.analysis;

import com.e1c.meta.IsFactory;
import com.e1c.meta.Stateless;

import java.io.IOException;
import java.util.ArrayDeque;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * The standard analysis that also splits compound words when indexing: "ПриходнаяНакладная"
 * gives "ПриходнаяНакладная", "Приходная" and "Накладная", "ABC123" gives "ABC123", "ABC" and "123".
 * The parts stand at the position of the whole word, which is kept, so queries and phrases need no
 * splitting and use the standard analysis.
 */
@IsFactory
@Stateless
public class AnalyzerFactory1c_Decompose extends AnalyzerFactory1c_Standard
{
	@Override
	protected TokenStream decompose(TokenStream source, boolean forIndexing)
	{
		return forIndexing ? new PartsFilter(source) : source;
	}

	/**
	 * Gives each token, then its parts at the same position. A part ends before a change from a
	 * lower-case to an upper-case letter, between letters and digits, and at any other character.
	 */
	protected static final class PartsFilter extends TokenFilter
	{
		private final CharTermAttribute term = addAttribute(CharTermAttribute.class);
		private final PositionIncrementAttribute posInc = addAttribute(PositionIncrementAttribute.class);
		private final ArrayDeque<String> parts = new ArrayDeque<>();
		private State state;

		protected PartsFilter(TokenStream input)
		{
			super(input);
		}

		@Override
		public boolean incrementToken() throws IOException
		{
			if (!parts.isEmpty()) {
				restoreState(state);
				term.setEmpty().append(parts.poll());
				posInc.setPositionIncrement(0);
				return true;
			}
			if (!input.incrementToken()) {
				return false;
			}
			split(term);
			if (parts.size() > 1) {
				state = captureState();
			} else {
				parts.clear();
			}
			return true;
		}

		protected void split(CharSequence word)
		{
			int start = -1;
			for (int i = 0; i <= word.length(); i++) {
				char ch = i < word.length() ? word.charAt(i) : ' ';
				boolean inPart = Character.isLetterOrDigit(ch);
				if (start >= 0 && (!inPart || isBoundary(word.charAt(i - 1), ch))) {
					parts.add(word.subSequence(start, i).toString());
					start = -1;
				}
				if (inPart && start < 0) {
					start = i;
				}
			}
		}

		protected static boolean isBoundary(char prev, char ch)
		{
			return Character.isDigit(prev) != Character.isDigit(ch)
				|| Character.isLowerCase(prev) && Character.isUpperCase(ch);
		}

		@Override
		public void reset() throws IOException
		{
			super.reset();
			parts.clear();
		}
	}
}
