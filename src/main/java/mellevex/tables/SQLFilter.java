package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterPNString;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Turns the filter strings of the fields of a table into an SQL condition with bound values:
 * per filtered field " AND (col LIKE ? OR ...)", " AND NOT (...)" when negated. The LIKE
 * patterns use the default escape character '\' of H2.
 */
public class SQLFilter
{
	private FieldManager m_fieldManager;
	private List<String> m_values = new ArrayList<String>();

	public SQLFilter(FieldManager fm)
	{
		m_fieldManager = fm;
	}

	/**
	 * Builds the condition of the filters. A search style filter gives one group of its terms.
	 * A PN style filter of a PN field gives one group per restrictive name part, each term
	 * matched against its component of a name stored as la^fr^mi^pr^su; negated, the groups
	 * together are negated. Unknown fields and empty filters are skipped; a field over several
	 * columns matches in any of them.
	 *
	 * @param filters colid to filter string
	 * @return the condition, starting with " AND", or ""; its values are given by getValues
	 * @throws IMException if a filter string does not parse
	 */
	public String createFilterClause(Properties filters) throws IMException
	{
		m_values = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		StringBuilder clause = new StringBuilder();
		for (String colid : new TreeSet<String>(filters.stringPropertyNames()))
		{
			String dbName = getDbName(colid);
			String filter = filters.getProperty(colid);
			if (dbName == null || !IMFilterString.isFilterSearchStyle(filter))
			{
				continue;
			}
			String[] columns = dbName.split(",");
			if ("PN".equals(m_fieldManager.getVR(colid)) && IMFilterPNString.isFilterPNStyle(filter))
			{
				IMFilterPNString pnFilter = new IMFilterPNString();
				pnFilter.parseFilterString(filter);
				StringBuilder groups = new StringBuilder();
				for (int i = 0; i < 5; i++)
				{
					if (pnFilter.isRestrictive(i))
					{
						groups.append((groups.length() > 0) ? " AND " : "").append(createGroup(columns, pnFilter.getFilterStringParts(i), i, values));
					}
				}
				if (groups.length() > 0)
				{
					clause.append(pnFilter.isNegated() ? " AND NOT (" + groups + ")" : " AND " + groups);
				}
			}
			else
			{
				IMFilterString searchFilter = new IMFilterString();
				searchFilter.parseFilterString(filter);
				clause.append(searchFilter.isNegated() ? " AND NOT " : " AND ");
				clause.append(createGroup(columns, searchFilter.getFilterStringParts(), -1, values));
			}
		}
		m_values = values;
		return clause.toString();
	}

	/**
	 * @param component the name component the terms are matched against, -1 for the whole value
	 * @return "(col LIKE ? OR ...)" of every term in every column; the values are added
	 */
	private String createGroup(String[] columns, IMFilterStringPart[] terms, int component, List<String> values)
	{
		StringBuilder group = new StringBuilder("(");
		for (int i = 0; i < terms.length; i++)
		{
			String pattern = terms[i].getContent(true, true);
			if (component >= 0)
			{
				// the value has exactly four '^', so each '%' around them spans one component
				pattern = "%^".repeat(component) + pattern + "^%".repeat(4 - component);
			}
			for (int j = 0; j < columns.length; j++)
			{
				group.append((group.length() > 1) ? " OR " : "").append(columns[j].trim()).append(" LIKE ?");
				values.add(pattern);
			}
		}
		return group.append(")").toString();
	}

	/**
	 * @return the values of the last successful createFilterClause, in the order of its '?'
	 */
	public List<String> getValues()
	{
		return m_values;
	}

	/**
	 * @return the comma separated database columns of the field, null if unknown
	 */
	public String getDbName(String colid)
	{
		return m_fieldManager.getDbName(colid);
	}
}
