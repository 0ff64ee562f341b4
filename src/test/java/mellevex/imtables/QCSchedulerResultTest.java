package mellevex.imtables;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imsession.StatementWatch;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;

import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

public class QCSchedulerResultTest
{
	@BeforeClass
	public static void insertStudies() throws Exception
	{
		Statement st = IMEnv.getDB().createStatement();
		// QC7.1 no order, QC7.2 two orders, QC7.3 its order has another study, QC7.4 its order has
		// no study (the placeholder is deleted), QC7.5 its order has its placeholder: not listed
		st.executeUpdate("MERGE INTO STUDY (STYIUID, ACCNO, ORDERNUM, MAINST, Dcstudy_D, PATID, MODALITY) KEY (STYIUID) VALUES "
			+ "('QC7.1', 'QA1', '', 0, 'no', 'QCP1', 'CT'), ('QC7.2', 'QA2', NULL, 0, 'no', 'QCP2', 'CT'), "
			+ "('QC7.3', 'QA3', '', 0, 'no', 'QCP3', 'MR'), ('QC7.4', 'QA4', '', 0, 'no', 'QCP4', 'CT'), "
			+ "('QC7.5', 'QA5', '', 0, 'no', 'QCP5', 'CT'), ('QC7.3o', 'QA3', 'QO3', 0, 'no', 'QCP3', 'MR'), "
			+ "('QC7.4o', 'QA4', 'QO4', -1, 'yes', 'QCP4', 'CT'), ('QC7.5o', 'QA5', 'QO5', -1, 'no', 'QCP5', 'CT')");
		st.executeUpdate("MERGE INTO ORDERS (ORDERNUM, ACCNO) KEY (ORDERNUM) VALUES "
			+ "('QO2a', 'QA2'), ('QO2b', 'QA2'), ('QO3', 'QA3'), ('QO4', 'QA4'), ('QO5', 'QA5')");
		WorklistTableParamsTest.groupUser("qc7user", "qc7grp");
	}

	/** The rows "uid:status:patient id" of the studies QC7.* as user sees them with the request kv. */
	private static String rows(String user, String... kv)
	{
		String[] params = new String[kv.length + 4];
		System.arraycopy(new String[] { "fSYUI", "QC7.*", "cSorts", "SYUI" }, 0, params, 0, 4);
		System.arraycopy(kv, 0, params, 4, kv.length);
		IMSession im = WorklistTableParamsTest.session(user, new StringBuilder(), params);
		WorklistTableParams p = new WorklistTableParams(im, user, false);
		QCSchedulerResult r = new QCSchedulerResult(im, new TableDescriptor(new IMFieldManager("FIELDS", "TYPES", "STUDY"), p, new TableProperties(), "qcscheduler.jsp"));
		StringBuilder sb = new StringBuilder();
		while (r.next())
		{
			sb.append(r.getValue("SYUI")).append(':').append(r.getValue("=ORM")).append(':').append(r.getValue("PTID")).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void studiesAreClassifiedByTheirOrders()
	{
		assertEquals("QC7.1:1:QCP1 QC7.2:2:QCP2 QC7.3:4:QCP3 QC7.4:3:QCP4", rows("qc7nobody"));
		assertEquals("QC7.3:4:QCP3 QC7.4:3:QCP4", rows("qc7nobody", "cPage", "2", "cPageSize", "2"));
		// the group's access list shows CT studies only
		assertEquals("QC7.1:1:QCP1 QC7.2:2:QCP2 QC7.4:3:QCP4", rows("qc7user"));
	}

	@Test
	public void statementsAreClosed() throws Exception
	{
		try (StatementWatch watch = new StatementWatch())
		{
			// the group user's access list comes from a query of the access table
			assertEquals("QC7.1:1:QCP1 QC7.2:2:QCP2 QC7.4:3:QCP4", rows("qc7user"));
			assertEquals("[]", watch.open().toString());
		}
	}
}
