package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The field definitions of a table from the fields table, with the VR of each field's type from
 * the types table.
 */
public class IMBaseFieldManager extends FieldManager
{
	protected String m_table;
	protected Properties m_dbNames = new Properties();
	protected Properties m_vrs = new Properties();
	protected Properties m_uiNames = new Properties();
	protected Set<String> m_colids = new LinkedHashSet<String>();

	/**
	 * @param table the table whose fields are read; null reads the fields of all tables
	 */
	public IMBaseFieldManager(String fieldsTbl, String typesTbl, String table)
	{
		m_table = table;
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select f.COLID, f.DBNAME, f.UINAME, t.VR from " + fieldsTbl + " f left join "
				+ typesTbl + " t on f.TYPEID=t.TYPEID where f.TBLNAME=? or ? is null order by f.TBLNAME, f.COLID"))
		{
			ps.setString(1, table);
			ps.setString(2, table);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				String colid = rs.getString("COLID");
				m_colids.add(colid);
				m_dbNames.setProperty(colid, rs.getString("DBNAME"));
				m_uiNames.setProperty(colid, rs.getString("UINAME"));
				if (rs.getString("VR") != null)
				{
					m_vrs.setProperty(colid, rs.getString("VR"));
				}
			}
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("IMBaseFieldManager", Helper.throwable2String(e));
		}
	}

	/** The field ids of a table. */
	public static Set<String> getColidSet(String table)
	{
		return new IMBaseFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), table).m_colids;
	}

	public String getTableName()
	{
		return m_table;
	}

	public String getDbName(String colid)
	{
		return m_dbNames.getProperty(colid);
	}

	public String getVR(String colid)
	{
		return m_vrs.getProperty(colid);
	}

	public String getUIName(String colid)
	{
		return m_uiNames.getProperty(colid, colid);
	}

	public String[] getColids()
	{
		return m_colids.toArray(new String[0]);
	}
}
