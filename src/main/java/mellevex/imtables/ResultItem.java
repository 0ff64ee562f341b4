package mellevex.imtables;

import mellevex.tables.SQLResult;

import java.util.List;

/**
 * One row of a scheduler result: a study, the orders of its accession number and its status.
 */
public class ResultItem
{
	private final SQLResult m_owner;
	private final String m_study;
	private final List<String> m_orders;
	private final int m_status;

	public ResultItem(SQLResult owner, String study, List<String> orders, int status)
	{
		m_owner = owner;
		m_study = study;
		m_orders = orders;
		m_status = status;
	}

	public String getStudy()
	{
		return m_study;
	}

	public int getStatus()
	{
		return m_status;
	}
}
