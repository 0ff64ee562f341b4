package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;

import java.util.Collection;

/**
 * Network configuration lookups of the pages.
 */
public class DotcomToolbox
{
	/**
	 * Finds the device of an IP address.
	 *
	 * @param devices the devices to search, null for all devices of the network configuration
	 * @return the device whose host is ip, null if none
	 */
	public static DotcomDevice checkIPAddress(String ip, Collection<DotcomDevice> devices)
	{
		for (DotcomDevice d : (null == devices) ? DotcomConfig.getDevices() : devices)
		{
			if (d.getHost().equals(ip))
			{
				return d;
			}
		}
		return null;
	}
}
