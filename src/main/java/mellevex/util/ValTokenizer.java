package mellevex.util;

/**
 * Splits a value into terms at a separator character, but not inside double quotes: with ';'
 * the value <CODE>Smith;"Miller;Jones"</CODE> gives <CODE>Smith</CODE> and
 * <CODE>Miller;Jones</CODE>. Empty tokens are returned ("a;" gives "a" and ""), so the position
 * of a token counts. A quote that is not closed runs to the end of the value.
 */
public class ValTokenizer
{
	private final String m_value;
	private final char m_sep;
	private final boolean m_keepQuotes;
	/** start of the next token, beyond the end when all tokens are taken */
	private int m_pos = 0;

	/**
	 * @param value the value to split
	 * @param sep the separator
	 * @param keepQuotes true: tokens keep their quote characters as written (a term of a filter
	 *        string); false: the quote characters are removed (the bare term)
	 */
	public ValTokenizer(String value, char sep, boolean keepQuotes)
	{
		m_value = value;
		m_sep = sep;
		m_keepQuotes = keepQuotes;
	}

	public boolean hasMoreTokens()
	{
		return m_pos <= m_value.length();
	}

	public String nextToken()
	{
		StringBuilder token = new StringBuilder();
		boolean quoted = false;
		for (; m_pos < m_value.length(); m_pos++)
		{
			char c = m_value.charAt(m_pos);
			if (c == m_sep && !quoted)
			{
				break;
			}
			if (c == '"')
			{
				quoted = !quoted;
				if (!m_keepQuotes)
				{
					continue;
				}
			}
			token.append(c);
		}
		// step over the separator
		m_pos++;
		return token.toString();
	}
}
