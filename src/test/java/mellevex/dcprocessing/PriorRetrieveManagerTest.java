/*
 * Tests prior selection by PriorRetrieveManager. Each test inserts archive rows for one patient
 * whose id starts with PR4 and writes a configuration text to a file. It loads that file into a
 * PriorRetrieveConfig, builds a RelevantResult for a study in patient expansion mode, and lets the
 * manager process it. The result is the sorted set of uids the manager marks for automatic
 * retrieval. cleanUp removes every PR4 row from ARCHIVE and STUDY after each test, so one test's
 * rows never leak into the next.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

/**
 * Prior selection over archive rows of the test's patients (PR4*), built as priors.jsp does.
 */
public class PriorRetrieveManagerTest
{
	@After
	public void cleanUp() throws Exception
	{
		for (String table : new String[] { "ARCHIVE", "STUDY" })
		{
			// The LIKE pattern limits the delete to this class's patients, so rows that other test
			// classes own in the same tables stay in place.
			IMEnv.getDB().createStatement().executeUpdate("delete from " + table + " where PATID like 'PR4%'");
		}
	}

	/** Adds archive rows: uid, modality, description; the dates fall in list order. */
	private static void archive(String patient, String... rows) throws Exception
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into ARCHIVE (STYIUID, PATID, STYDATE, MODALITY, STYDESC) values (?,?,?,?,?)");
		// rows is read in triples, so its length must be a multiple of three; a trailing partial
		// triple makes rows[i + 1] or rows[i + 2] throw.
		for (int i = 0; i < rows.length; i += 3)
		{
			ps.setString(1, rows[i]);
			ps.setString(2, patient);
			// i steps by three, so triple k gets the date 20260101 - 30000k: the first row is
			// 20260101, the second 20230101, the third 20200101. Earlier rows in the list are
			// therefore always newer.
			ps.setString(3, "" + (20260101 - i * 10000));
			ps.setString(4, rows[i + 1]);
			ps.setString(5, rows[i + 2]);
			ps.executeUpdate();
		}
	}

	/** The uids retrieved for study by the configuration, the result built for resultStudy. */
	private static String run(String conf, String resultStudy, String study) throws Exception
	{
		// The file name carries the study uid, so tests run for different studies write separate
		// files under target/test-data.
		File f = new File("target/test-data/priors-" + study + ".conf");
		Helper.writeTextFile(f.getPath(), conf);
		IMSession im = new IMSession();
		im.request = mock(HttpServletRequest.class);
		// Only cExpMode is posted. With the value patient, the relevant result holds the study's
		// own patient's archived rows, as ExpansionModesTopCellTest checks.
		when(im.request.getParameterMap()).thenReturn(Map.of("cExpMode", new String[] { "patient" }));
		im.imRequest = new IMRequest(im.request);
		im.regID = "tester";
		TableDescriptor td = new TableDescriptor(new IMFieldManager("FIELDS", "TYPES", "ARCHIVE"), new WorklistTableParams(im, im.regID, false), new TableProperties(), "priors.jsp");
		RelevantResult result = new RelevantResult(td, resultStudy);
		PriorRetrieveConfig config = new PriorRetrieveConfig();
		config.load(f);
		PriorRetrieveManager manager = new PriorRetrieveManager(config, study, true);
		// process is asserted to return null before any row is read; a non-null return fails the
		// test at this point.
		assertNull(manager.process(result, im));
		// A TreeSet sorts the uids as strings and drops repeats, so the expected strings list uids
		// in sorted order whatever order the result's rows come in.
		TreeSet<String> picked = new TreeSet<String>();
		while (result.next())
		{
			if (manager.isAutoRetrieveStudy(result.getValue("SYUI")))
			{
				picked.add(result.getValue("SYUI"));
			}
		}
		return picked.toString();
	}

	@Test
	public void rulesPickPriorsAndGlobalNumFillsUp() throws Exception
	{
		archive("PR4A", "4.1", "CT", "CT CHEST", "4.1.1", "US", "US LIVER", "4.1.2", "CT", "CT HEAD", "4.1.3", "MR", "MR KNEE",
			"4.1.4", "CT", "CT NECK", "4.1.5", "CT", "CT CHEST", "4.1.6", "CR", "CR CHEST", "4.1.7", "US", "US NECK", "4.1.8", "CT", "CT HEAD");
		// rule 1: the 2 newest of the study's modality (4.1.2, 4.1.4); rule 2: one chest study
		// (4.1.5); rule 3 does not hold for a CT study; GlobalNum adds the newest other (4.1.1)
		String conf = "GlobalNum = 4\nMatchingCriteria1 = qf_MODS=$$\nMatchingNum1 = 2\nMatchingCondition1 = qf_MODS=CT;MR\n"
			+ "MatchingCriteria2 = qf_SDSC=*CHEST*\nMatchingNum2 = 1\nMatchingCriteria3 = qf_MODS=US\nMatchingCondition3 = qf_MODS=MR\n";
		// With the dates above, 4.1.2 has 20200101 and 4.1.4 has 20140101. These are the two
		// newest CT rows after the study; 4.1.8, the oldest CT row at 19990101, is not taken by
		// rule 1.
		assertEquals("[4.1.1, 4.1.2, 4.1.4, 4.1.5]", run(conf, "4.1", "4.1"));
	}

	@Test
	public void matchingNumZeroSkipsTheRule() throws Exception
	{
		archive("PR4B", "4.2", "CT", "CT CHEST", "4.2.1", "CT", "CT NECK", "4.2.2", "MR", "MR HEAD");
		// The CT neighbour 4.2.1 is not picked even though it shares the study's modality, because
		// rule 1's count is zero. Rule 2 has no MatchingNum line, yet it still picks the single
		// HEAD row, 4.2.2.
		assertEquals("[4.2.2]", run("GlobalNum = 0\nMatchingCriteria1 = qf_MODS=$$\nMatchingNum1 = 0\nMatchingCriteria2 = qf_SDSC=*HEAD*\n", "4.2", "4.2"));
	}

	@Test
	public void withoutGlobalNumOnlyRuleMatchesAreRetrieved() throws Exception
	{
		archive("PR4C", "4.3", "CT", "CT CHEST", "4.3.1", "CT", "CT HEAD", "4.3.2", "CT", "CT NECK", "4.3.3", "MR", "MR HEAD");
		// Of the three older CT rows, only the newest, 4.3.1 at 20230101, is kept. Without
		// GlobalNum, the MR row 4.3.3 is not added either.
		assertEquals("[4.3.1]", run("MatchingCriteria1 = qf_MODS=$$\nMatchingNum1 = 1\n", "4.3", "4.3"));
	}

	@Test
	public void studyPickedByRuleOneCountsForLaterRule() throws Exception
	{
		archive("PR4D", "4.4", "CT", "CT CHEST", "4.4.1", "CT", "CT CHEST", "4.4.2", "CR", "CR CHEST");
		String conf = "GlobalNum = 0\nMatchingCriteria1 = qf_MODS=$$\nMatchingNum1 = 1\nMatchingCriteria2 = qf_SDSC=*CHEST*\nMatchingNum2 = 1\n";
		// 4.4.1 is picked by rule 1 and also matches *CHEST*. It fills rule 2's single place, so
		// the CR CHEST row 4.4.2 is not added.
		assertEquals("[4.4.1]", run(conf, "4.4", "4.4"));
	}

	@Test
	public void studyMissingInResultIsReadFromStudyTable() throws Exception
	{
		// the study is only in the study table; the result holds its patient's archived studies
		archive("PR4E", "4.5.1", "CT", "CT HEAD", "4.5.2", "MR", "MR HEAD");
		IMEnv.getDB().createStatement().executeUpdate("insert into STUDY (STYIUID, PATID, MODALITY) values ('4.5', 'PR4E', 'MR')");
		// The result is built around 4.5.1, a CT row, but the manager gets 4.5, which exists only
		// in STUDY with modality MR. $$ therefore stands for MR, and only the MR row 4.5.2 is
		// picked; 4.5.1 is not.
		assertEquals("[4.5.2]", run("GlobalNum = 0\nMatchingCriteria1 = qf_MODS=$$\n", "4.5.1", "4.5"));
	}
}
