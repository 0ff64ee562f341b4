package mellevex.util;

/**
 * The Dr. Watson message of a failed task.
 */
public class DrWatson
{
	/**
	 * Identifies the failure, e.g. "onstudydirreleased.1.2.3.failed"; one failure, one errtext.
	 */
	String	m_errtext;
	/**
	 * 0 information, 1 error
	 */
	int		m_severity;
	/**
	 * Options of the message, 0 for none
	 */
	int		m_flags;
	String	m_message;

	public DrWatson(String errtext, int severity, int flags, String message)
	{
		m_errtext = errtext;
		m_severity = severity;
		m_flags = flags;
		m_message = message;
	}

	public String getErrtext()
	{
		return m_errtext;
	}

	public String getMessage()
	{
		return m_message;
	}
}
