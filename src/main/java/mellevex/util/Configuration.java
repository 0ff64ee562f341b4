package mellevex.util;

import java.io.File;

/**
 * A configuration that is read from a file.
 */
public interface Configuration
{
	/**
	 * Reads the configuration file.
	 *
	 * @return true if the configuration could be used
	 */
	boolean load(File cfgFile);
}
