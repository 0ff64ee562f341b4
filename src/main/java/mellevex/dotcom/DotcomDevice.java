package mellevex.dotcom;

/**
 * A device of the network configuration.
 */
public class DotcomDevice
{
	String	m_name;
	/**
	 * IP address of the device
	 */
	String	m_host;
	/**
	 * Name of the parent device, null for a device at the top
	 */
	String	m_parent;

	public DotcomDevice(String name, String host, String parent)
	{
		m_name = name;
		m_host = host;
		m_parent = parent;
	}

	public String getName()
	{
		return m_name;
	}

	public String getHost()
	{
		return m_host;
	}

	public String getParent()
	{
		return m_parent;
	}
}
