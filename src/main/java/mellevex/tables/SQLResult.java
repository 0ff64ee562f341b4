package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A result read from a database table by a SELECT built from the table parameters. The generic
 * row walk goes over m_rs; subclasses may collect their rows otherwise.
 */
public abstract class SQLResult extends Result
{
	protected FieldManager m_fieldManager;
	protected TableParams m_tableParams;
	protected SQLFilter m_sqlFilter;
	protected String m_sqlTable;
	protected ResultSet m_rs;
	protected String m_selectQuery;
	protected int m_numOfResult = -1;
	protected String[] m_fields;

	private boolean m_generated = false;

	public SQLResult(TableDescriptor td)
	{
		this(td.getFieldManager(), td.getTableParams(), td.getTableParams().getFields());
	}

	/**
	 * @param fieldManager null for a result without table
	 */
	public SQLResult(FieldManager fieldManager, TableParams params, String[] fields)
	{
		m_fieldManager = fieldManager;
		m_tableParams = params;
		m_fields = fields;
		if (fieldManager != null)
		{
			m_sqlFilter = new SQLFilter(fieldManager);
			m_sqlTable = fieldManager.getTableName();
		}
	}

	/** The requested fields, or all fields of the table when none are requested. */
	protected String[] getFields(String[] requested)
	{
		if (requested != null && requested.length > 0)
		{
			return requested;
		}
		return m_fieldManager.getColids();
	}

	/** The comma separated columns to select. */
	protected String createSelectFields()
	{
		StringBuilder sb = new StringBuilder();
		for (String field : getFields(m_fields))
		{
			String dbName = m_fieldManager.getDbName(field);
			if (dbName != null)
			{
				sb.append(sb.length() > 0 ? "," : "").append(dbName);
			}
		}
		return sb.toString();
	}

	/** " WHERE ..." of the user's filters, "" without filters. */
	protected String createWhereClause()
	{
		String clause = "";
		try
		{
			clause = m_sqlFilter.createFilterClause(m_tableParams.getFilters());
		}
		catch (IMException e)
		{
			DEBUG("filter dropped: " + e.getMessage());
		}
		// the clause starts with " AND"
		return "".equals(clause) ? "" : " WHERE" + clause.substring(4);
	}

	/** " ORDER BY ..." of the sorts ("COLID", or "-COLID" for descending), "" without sorts. */
	protected String createOrderClause()
	{
		String[] sorts = m_tableParams.getSorts();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; sorts != null && i < sorts.length; i++)
		{
			boolean desc = sorts[i].startsWith("-");
			String dbName = m_fieldManager.getDbName(desc ? sorts[i].substring(1) : sorts[i]);
			if (dbName == null)
			{
				continue;
			}
			for (StringTokenizer st = new StringTokenizer(dbName, ","); st.hasMoreTokens();)
			{
				sb.append(sb.length() > 0 ? "," : " ORDER BY ").append(st.nextToken()).append(desc ? " DESC" : "");
			}
		}
		return sb.toString();
	}

	protected void createQuery()
	{
		m_selectQuery = "select " + createSelectFields() + " from " + m_sqlTable + createWhereClause() + createOrderClause();
	}

	/** The values bound to the query's parameters: the user's filters, then the access filter. */
	protected List<String> getQueryValues()
	{
		List<String> values = new ArrayList<String>(m_sqlFilter.getValues());
		values.addAll(m_tableParams.getAccessFilterValues());
		return values;
	}

	/** Runs m_selectQuery with the bound values into m_rs. */
	protected void runQuery() throws SQLException, IMException
	{
		if (m_selectQuery == null)
		{
			throw new IMException("No query");
		}
		PreparedStatement ps = IMEnv.getDB().prepareStatement(m_selectQuery);
		List<String> values = getQueryValues();
		for (int i = 0; i < values.size(); i++)
		{
			ps.setString(i + 1, values.get(i));
		}
		ps.closeOnCompletion(); // the statement closes with m_rs
		m_rs = ps.executeQuery();
	}

	/** Builds and runs the query. */
	public boolean generateResult()
	{
		createQuery();
		try
		{
			runQuery();
			return true;
		}
		catch (Exception e)
		{
			DEBUG("query failed: " + e + " [" + m_selectQuery + "]");
			return false;
		}
	}

	public boolean next()
	{
		if (!m_generated)
		{
			m_generated = true;
			if (!generateResult())
			{
				return false;
			}
		}
		return nextRow();
	}

	/** Runs the query again. */
	public boolean reset()
	{
		m_generated = true;
		return generateResult();
	}

	protected boolean nextRow()
	{
		try
		{
			return m_rs != null && m_rs.next();
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	public String getValue(String fieldId, String def)
	{
		return getFieldValue(fieldId, def);
	}

	/** The field's columns of the current row, joined by "_"; def if unknown or null. */
	protected String getFieldValue(String fieldId, String def)
	{
		String dbName = m_fieldManager.getDbName(fieldId);
		if (m_rs == null || dbName == null)
		{
			return def;
		}
		try
		{
			String v = getColumnsValue(m_rs, dbName);
			return (v == null) ? def : v;
		}
		catch (SQLException e)
		{
			return def;
		}
	}

	/**
	 * The values of the comma separated columns of the current row, joined by "_" (null counts as
	 * ""); null when all are null.
	 */
	public static String getColumnsValue(ResultSet rs, String dbName) throws SQLException
	{
		StringBuilder sb = new StringBuilder();
		boolean found = false;
		for (String column : dbName.split(","))
		{
			String v = rs.getString(column);
			found |= (v != null);
			sb.append("_").append(v == null ? "" : v);
		}
		return found ? sb.substring(1) : null;
	}

	protected String[] getFieldValues(String fieldId)
	{
		String v = getFieldValue(fieldId, null);
		return (v == null) ? null : new String[] { v };
	}

	public String getDebug()
	{
		return super.getDebug() + " " + m_numOfResult + " rows";
	}
}
