package mellevex.tables;

/**
 * Ties together what a table page shows: fields, parameters, properties, result and index page.
 */
public class TableDescriptor
{
	private final FieldManager m_fieldManager;
	private final TableParams m_tableParams;
	private final TableProperties m_tableProperties;
	private final String m_indexPage;
	private Result m_result;

	public TableDescriptor(FieldManager fieldManager, TableParams tableParams, TableProperties tableProperties, String indexPage)
	{
		m_fieldManager = fieldManager;
		m_tableParams = tableParams;
		m_tableProperties = tableProperties;
		m_indexPage = indexPage;
	}

	public FieldManager getFieldManager()
	{
		return m_fieldManager;
	}

	public TableParams getTableParams()
	{
		return m_tableParams;
	}

	public TableProperties getTableProperties()
	{
		return m_tableProperties;
	}

	/** The page that shows the table. */
	public String getIndexPage()
	{
		return m_indexPage;
	}

	public Result getResult()
	{
		return m_result;
	}

	public void setResult(Result result)
	{
		m_result = result;
	}
}
