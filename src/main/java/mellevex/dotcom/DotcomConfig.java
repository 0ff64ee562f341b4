package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The network configuration CONF_HOME/network.conf, read on every call.
 * Recognized keys:
 * <pre>
 *	Self = name of this device
 *	ParentDbOnly = true: the parent device keeps only the database entries of this device's studies
 *	Device.&lt;name&gt;.Host = IP address of the device
 *	Device.&lt;name&gt;.Parent = name of its parent device (missing: none)
 * </pre>
 */
public class DotcomConfig
{
	public static final String NETWORK_CONF = "network.conf";

	static IMProperties load()
	{
		IMProperties props = new IMProperties();
		props.recRead(IMEnvBase.getEnv("CONF_HOME") + "/" + NETWORK_CONF);
		return props;
	}

	/**
	 * @return this device, null when none is configured
	 */
	public static DotcomDevice selfDevice()
	{
		IMProperties props = load();
		return getDevice(props, props.getProperty("Self"));
	}

	public static boolean isParentDbOnly()
	{
		return "true".equalsIgnoreCase(load().getProperty("ParentDbOnly"));
	}

	/**
	 * @return the device name, null if it is not configured
	 */
	public static DotcomDevice getDevice(String name)
	{
		return getDevice(load(), name);
	}

	static DotcomDevice getDevice(IMProperties props, String name)
	{
		String host = props.getProperty("Device." + name + ".Host");
		return (null == name || null == host) ? null : new DotcomDevice(name, host, props.getProperty("Device." + name + ".Parent"));
	}

	/**
	 * @return all devices of the configuration
	 */
	public static List<DotcomDevice> getDevices()
	{
		IMProperties props = load();
		List<DotcomDevice> devices = new ArrayList<DotcomDevice>();
		for (String key : props.stringPropertyNames())
		{
			if (key.startsWith("Device.") && key.endsWith(".Host"))
			{
				devices.add(getDevice(props, key.substring(7, key.length() - 5)));
			}
		}
		return devices;
	}
}
