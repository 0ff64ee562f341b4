package mellevex.scheduler;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Access to the orders of the scheduler (the orders table).
 */
public class SchedulerInterface
{
	/**
	 * The order numbers of an accession number.
	 *
	 * @param patientId only orders of this patient; null for any patient
	 * @param like the accession number is a LIKE pattern
	 */
	public static List<String> getExistingOrders(String accessionNumber, String patientId, boolean like) throws SQLException
	{
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select ORDERNUM from " + IMEnvBase.getEnv("ORDERTBL")
			+ " where ACCNO " + (like ? "LIKE" : "=") + " ? and (? is null or PATID=?) order by ORDERNUM"))
		{
			ps.setString(1, accessionNumber);
			ps.setString(2, patientId);
			ps.setString(3, patientId);
			ResultSet rs = ps.executeQuery();
			List<String> orders = new ArrayList<String>();
			while (rs.next())
			{
				orders.add(rs.getString("ORDERNUM"));
			}
			return orders;
		}
	}
}
