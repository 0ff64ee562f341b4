package mellevex.util;

/**
 * Command line options in the getopt style: "-t VALUE", "-tVALUE", grouped flags "-ab".
 * Options end at the first argument not starting with '-' or after "--".
 */
public class GetOpt
{
	/** getError: an option not in the option string was found */
	public static final int ERR_UNKNOWN_OPTION = 1;
	/** getError: the last option needs an argument and has none */
	public static final int ERR_MISSING_ARGUMENT = 2;

	String[]	m_args;
	/**
	 * The option letters; a letter followed by ':' takes an argument, e.g. "t:e:i:"
	 */
	String		m_optString;
	int			m_index = 0;
	/**
	 * Position of the next option letter in m_args[m_index]; 0 when a new argument starts
	 */
	int			m_charPos = 0;
	String		m_argument = null;
	int			m_error = 0;

	public GetOpt(String[] args, String optString)
	{
		m_args = args;
		m_optString = optString;
	}

	/**
	 * Returns the next option letter, also one not in the option string (then getError is set),
	 * or null at the end of the options or when the last option lacks its argument.
	 */
	public String getNextOption()
	{
		m_argument = null;
		if (0 == m_charPos)
		{
			if (m_index >= m_args.length || !m_args[m_index].startsWith("-") || m_args[m_index].length() < 2)
			{
				return null;
			}
			if ("--".equals(m_args[m_index]))
			{
				m_index++;
				return null;
			}
			m_charPos = 1;
		}
		String arg = m_args[m_index];
		char c = arg.charAt(m_charPos++);
		int pos = (':' == c) ? -1 : m_optString.indexOf(c);
		boolean bArgDone = m_charPos >= arg.length();
		if (pos < 0)
		{
			m_error = ERR_UNKNOWN_OPTION;
		}
		else if (pos + 1 < m_optString.length() && ':' == m_optString.charAt(pos + 1))
		{
			if (!bArgDone)
			{
				m_argument = arg.substring(m_charPos);
			}
			else if (m_index + 1 < m_args.length)
			{
				m_argument = m_args[++m_index];
			}
			else
			{
				m_error = ERR_MISSING_ARGUMENT;
				m_index++;
				return null;
			}
			bArgDone = true;
		}
		if (bArgDone)
		{
			m_index++;
			m_charPos = 0;
		}
		return String.valueOf(c);
	}

	/**
	 * @return the argument of the option getNextOption returned last, null if it takes none
	 */
	public String getArgument()
	{
		return m_argument;
	}

	/**
	 * @return 0, or the last error: ERR_UNKNOWN_OPTION or ERR_MISSING_ARGUMENT
	 */
	public int getError()
	{
		return m_error;
	}
}
