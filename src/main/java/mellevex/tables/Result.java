package mellevex.tables;

import mellevex.util.LocalizedMessage;
import mellevex.util.Syslog;

/**
 * A table's rows: walked with next(), read with getValue().
 */
public abstract class Result
{
	private static Syslog s_logger = new Syslog("Result", 0, mellevex.imsession.IMEnvBase.getEnv("LOG_FACILITY"));

	/**
	 * How far a result expands beyond its own rows (e.g. to all studies of the patient).
	 */
	public static class ExpandMode
	{
		/** No expansion */
		public static final ExpandMode EXP_NONE = new ExpandMode("none", "exp_none");
		/** All studies of the patient */
		public static final ExpandMode EXP_PATIENT = new ExpandMode("patient", "exp_patient");

		private static final ExpandMode[] ALL = { EXP_NONE, EXP_PATIENT };

		private final String m_code;
		private final String m_image;

		private ExpandMode(String code, String image)
		{
			m_code = code;
			m_image = image;
		}

		/** The mode of a code; EXP_NONE for null or an unknown code. */
		public static ExpandMode getExpandModeFor(String code)
		{
			for (ExpandMode m : ALL)
			{
				if (m.m_code.equals(code))
				{
					return m;
				}
			}
			return EXP_NONE;
		}

		public String getCode()
		{
			return m_code;
		}

		/** The button image name, without extension. */
		public String getImage()
		{
			return m_image;
		}

		public String getLocalized()
		{
			return LocalizedMessage.getSimpleMessage("EXPMODE_" + m_code);
		}
	}

	/** Moves to the next row; false after the last. */
	public abstract boolean next();

	/** Moves before the first row again; false if that fails. */
	public abstract boolean reset();

	/** The value of a field in the current row, or def. */
	public abstract String getValue(String fieldId, String def);

	public String getValue(String fieldId)
	{
		return getValue(fieldId, null);
	}

	public String getDebug()
	{
		return getClass().getName();
	}

	/** The key fields of a row. */
	public abstract String[] getIDFields();

	protected void DEBUG(String msg)
	{
		s_logger.syslog(7, getClass().getName() + ": " + msg);
	}
}
