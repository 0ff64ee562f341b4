package mellevex.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the user interface from <CODE>messages.properties</CODE>.
 */
public class LocalizedMessage
{
	/**
	 * @return the text of the key, or the key itself when there is no text
	 */
	public static String getSimpleMessage(String key)
	{
		try
		{
			return ResourceBundle.getBundle("messages").getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}
}
