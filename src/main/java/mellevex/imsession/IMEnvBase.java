package mellevex.imsession;

import java.io.InputStream;
import java.util.Properties;

/**
 * Access to the environment settings: an environment variable of the name, else the entry of
 * <CODE>imenv.properties</CODE> on the class path, else null.
 */
public class IMEnvBase
{
	private static Properties s_props;

	public static String getEnv(String name)
	{
		String val = System.getenv(name);
		if (val != null)
		{
			return val;
		}
		return getProperties().getProperty(name);
	}

	private static synchronized Properties getProperties()
	{
		if (s_props == null)
		{
			s_props = new Properties();
			try (InputStream in = IMEnvBase.class.getClassLoader().getResourceAsStream("imenv.properties"))
			{
				if (in != null)
				{
					s_props.load(in);
				}
			}
			catch (Exception e)
			{
				// no settings file: only the environment counts
			}
		}
		return s_props;
	}
}
