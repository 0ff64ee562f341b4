package mellevex.util;

/**
 * Splits a string at every occurrence of one separator character. Unlike
 * java.util.StringTokenizer, empty tokens are returned: "a;;b" gives "a", "" and "b", and ""
 * gives one empty token.
 */
public class IMStringTokenizer
{
	private final String m_str;
	private final char m_sep;
	/** start of the next token, beyond the end when all tokens are taken */
	private int m_pos = 0;

	public IMStringTokenizer(String str, char sep)
	{
		m_str = str;
		m_sep = sep;
	}

	public boolean hasMoreTokens()
	{
		return m_pos <= m_str.length();
	}

	public String nextToken()
	{
		int end = m_str.indexOf(m_sep, m_pos);
		if (end < 0)
		{
			end = m_str.length();
		}
		String token = m_str.substring(m_pos, end);
		m_pos = end + 1;
		return token;
	}
}
