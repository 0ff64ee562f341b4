package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterPNString;
import mellevex.filters.IMFilterPersonName;
import mellevex.imsession.IMEnv;

/**
 * Person name type (VR PN): names stored as la^fr^mi^pr^su.
 */
public class IMTypePN extends IMType
{
	/**
	 * @return the person name filter, or the plain text filter when UsePersonNameFilter of the
	 *         GUI configuration is "false" or missing
	 */
	@Override
	public IMFilter getFilter(int mode)
	{
		if ("false".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "UsePersonNameFilter", "false")))
		{
			return super.getFilter(mode);
		}
		return new IMFilterPersonName(mode);
	}

	/**
	 * As IMType.isMatching, and a PN style pattern (see IMFilterPNString) matches when every
	 * restrictive part matches its '^' component of the value (missing components count as ""),
	 * reversed by a leading '!'. A pattern without restrictive part matches every value.
	 */
	@Override
	public boolean isMatching(String pattern, String value, boolean ignoreCase)
	{
		if (!IMFilterPNString.isFilterPNStyle(pattern))
		{
			return super.isMatching(pattern, value, ignoreCase);
		}
		IMFilterPNString filter = new IMFilterPNString();
		try
		{
			filter.parseFilterString(pattern);
		}
		catch (IMException e)
		{
			return false;
		}
		String[] components = ((value == null) ? "" : value).split("\\^", -1);
		boolean restrictive = false;
		boolean matching = true;
		for (int i = 0; i < 5; i++)
		{
			if (filter.isRestrictive(i))
			{
				restrictive = true;
				matching &= isMatchingAny(filter.getFilterStringParts(i), (i < components.length) ? components[i] : "", ignoreCase);
			}
		}
		return !restrictive || matching != filter.isNegated();
	}
}
