package mellevex.actions;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.lists.ListDescriptor;
import mellevex.tables.SQLFilter;
import mellevex.types.IMType;

import java.util.ArrayList;
import java.util.List;

/**
 * One saved list of a user, whose filters limit the studies of a table.
 */
public class UserList
{
	private String m_user;
	private String m_list;
	private List<String> m_values = new ArrayList<String>();

	public void setUser(String user)
	{
		m_user = user;
	}

	public void setList(String list)
	{
		m_list = list;
	}

	/**
	 * The saved filters of the list as SQL (" AND (...)" with parameters); "" without list or
	 * filters. The values of the parameters are then in getFilterValues().
	 */
	public String getFilterClause()
	{
		m_values = new ArrayList<String>();
		if (m_user == null || m_list == null)
		{
			return "";
		}
		String file = new ListDescriptor(ListDescriptor.STATE_SAVED, m_user, m_list).getFileName();
		SQLFilter filter = new SQLFilter(new IMBaseFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), IMEnvBase.getEnv("STUDYTBL")));
		try
		{
			String clause = filter.createFilterClause(IMType.getSingleFilterProperties(file));
			m_values = filter.getValues();
			return clause;
		}
		catch (IMException e)
		{
			// a list that cannot be read grants nothing
			return " AND 1=0";
		}
	}

	/** The values of the parameters of the last getFilterClause. */
	public List<String> getFilterValues()
	{
		return m_values;
	}
}
