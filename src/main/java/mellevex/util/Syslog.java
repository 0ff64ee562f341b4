package mellevex.util;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines of a program: to stderr, and appended to the file LOG_FACILITY when set.
 * Levels as syslog: 3 error ... 7 debug.
 */
public class Syslog
{
	private static Syslog s_debug;

	private final String m_name;
	private final int m_options;
	private final String m_facility;

	/**
	 * @param name     the program name put in front of each line
	 * @param options  the lowest level that is not written (0: all levels are written)
	 * @param facility the log file, or null for stderr only
	 */
	public Syslog(String name, int options, String facility)
	{
		m_name = name;
		m_options = options;
		m_facility = facility;
	}

	public void syslog(int level, String msg)
	{
		if (m_options > 0 && level >= m_options)
		{
			return;
		}
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + m_name + "[" + level + "]: " + msg;
		System.err.println(line);
		if (m_facility != null && !m_facility.isEmpty())
		{
			synchronized (Syslog.class)
			{
				try (FileWriter w = new FileWriter(m_facility, true))
				{
					w.write(line + "\n");
				}
				catch (IOException e)
				{
					// the line is on stderr anyway
				}
			}
		}
	}

	/** Writes a debug line of no particular program. */
	public static synchronized void debugLog(String msg)
	{
		if (s_debug == null)
		{
			s_debug = new Syslog("debug", 0, mellevex.imsession.IMEnvBase.getEnv("LOG_FACILITY"));
		}
		s_debug.syslog(7, msg);
	}
}
