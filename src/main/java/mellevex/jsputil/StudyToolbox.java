package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.SQLResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Study lookups of the pages and scripts.
 */
public class StudyToolbox
{
	/**
	 * An order is a study row with MAINST below 0, the placeholder of an ordered study without images.
	 *
	 * @return false also when the study has no row
	 */
	public static boolean isOrder(String studyUid) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select MAINST from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
		ps.setString(1, studyUid);
		ResultSet rs = ps.executeQuery();
		boolean bOrder = rs.next() && rs.getInt(1) < 0;
		ps.close();
		return bOrder;
	}

	/**
	 * The values of a study's fields from the study table, the columns of a field joined by "_".
	 *
	 * @param session the session of the page that asks
	 * @return null when the study has no row or cannot be read
	 */
	public static Properties getStudyProperties(String studyUid, String[] colids, IMSession session)
	{
		IMBaseFieldManager fm = new IMBaseFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), IMEnvBase.getEnv("STUDYTBL"));
		try
		{
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
			ps.setString(1, studyUid);
			ResultSet rs = ps.executeQuery();
			Properties study = null;
			if (rs.next())
			{
				study = new Properties();
				for (String colid : colids)
				{
					String dbName = fm.getDbName(colid);
					if (dbName == null)
					{
						continue;
					}
					String v = SQLResult.getColumnsValue(rs, dbName);
					study.setProperty(colid, (v == null) ? "" : v);
				}
			}
			ps.close();
			return study;
		}
		catch (SQLException e)
		{
			return null;
		}
	}
}
