package mellevex.imsession;

import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Environment with the database connection and the configuration files of CONF_HOME.
 */
public class IMEnv extends IMEnvBase
{
	/** The GUI configuration file in CONF_HOME */
	public static final String GUI_CONF = "gui.conf";
	/** The security settings file in CONF_HOME */
	public static final String SECURITY_REC = "security.rec";

	private static Connection s_db;

	/**
	 * Returns the shared database connection of DB_URL, reopened when it was closed.
	 */
	public static synchronized Connection getDB() throws SQLException
	{
		if (s_db == null || s_db.isClosed())
		{
			s_db = DriverManager.getConnection(getEnv("DB_URL"), "sa", "");
		}
		return s_db;
	}

	/**
	 * Reads a key of a configuration file in CONF_HOME.
	 *
	 * @return the value, or def if the file or the key is missing
	 */
	public static String getConfigProperty(String file, String key, String def)
	{
		IMProperties props = new IMProperties();
		props.recRead(getEnv("CONF_HOME") + "/" + file);
		return props.getProperty(key, def);
	}
}
