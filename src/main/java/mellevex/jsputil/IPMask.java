package mellevex.jsputil;

/**
 * An IPv4 network "a.b.c.d/bits"; without "/bits" the single address (32 bits).
 */
public class IPMask
{
	long	m_address;
	/**
	 * Prefix length, 0 to 32
	 */
	int		m_bits = 32;

	public IPMask(String mask)
	{
		int slash = mask.indexOf('/');
		if (slash >= 0)
		{
			m_bits = Integer.parseInt(mask.substring(slash + 1).trim());
			mask = mask.substring(0, slash);
		}
		String[] parts = mask.trim().split("\\.");
		for (int i = 0; i < 4; i++)
		{
			m_address = (m_address << 8) | Integer.parseInt(parts[i]);
		}
	}

	/**
	 * @return the network bits as a mask of the 32 address bits
	 */
	long netBits()
	{
		return (0xFFFFFFFFL << (32 - m_bits)) & 0xFFFFFFFFL;
	}

	/**
	 * @return true if every address of other lies in this network
	 */
	public boolean contains(IPMask other)
	{
		return other.m_bits >= m_bits && (other.m_address & netBits()) == (m_address & netBits());
	}

	/**
	 * @return the prefix length; a longer one is a more specific network
	 */
	public long getMask()
	{
		return m_bits;
	}
}
