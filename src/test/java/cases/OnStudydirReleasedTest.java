/*
 * Runs the OnStudydirReleased script end to end through IMScript.run, as the task runner would,
 * and checks what it leaves on disk and in the study, object, report and task tables. createStudy
 * lays out a study: files under STUDY_DATA, a lock file, one resource in each repository area, and
 * one row in each table. release then runs the script on that study, and the assertions inspect
 * what is left. Each test uses its own uid, and tasks counts only rows whose command quotes that
 * uid, so the tests can share one database and set of folders.
 */
package cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.StatementWatch;
import mellevex.taskd.IMScript;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * The script through the runner, with the network config conf/network.conf (self node1 below hub 127.0.0.2).
 */
public class OnStudydirReleasedTest
{
	static String env(String name)
	{
		return IMEnvBase.getEnv(name);
	}

	/** Binds vals to sql; gives the update count, or the first column of a query's first row. */
	static int sql(String sql, Object... vals) throws Exception
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
		for (int i = 0; i < vals.length; i++)
		{
			ps.setObject(i + 1, vals[i]);
		}
		// execute returns false for an update, whose row count is the result. For a query, the
		// first row is read; the count(*) queries used here always return one.
		if (!ps.execute())
		{
			return ps.getUpdateCount();
		}
		ResultSet rs = ps.getResultSet();
		rs.next();
		return rs.getInt(1);
	}

	/** A study with files, lock file, repository resources, rows and the store state Top = top. */
	static void createStudy(String uid, int mainSt, String top) throws Exception
	{
		// StoreState reads the Top entry to find the next device towards the top. With the network
		// config, any top other than node1 leads to node1's parent, the hub at 127.0.0.2.
		Helper.writeTextFile(env("STUDY_DATA") + "/" + uid + "/storestate.rec", "Top = " + top + "\n");
		Helper.writeTextFile(env("STUDY_DATA") + "/" + uid + "/1.dcm", "image");
		Helper.writeTextFile(env("LOCK_VAR") + "/r_" + uid, "");
		for (String res : new String[] {"data/" + uid + "/1.dcm", "cache/" + uid + "/1.jpg", "cache/" + uid + ".ima", "processed/" + uid + "/1.dat"})
		{
			Helper.writeTextFile(env("REPOSITORY") + "/" + res, "x");
		}
		sql("insert into " + env("STUDYTBL") + " (STYIUID, MAINST) values (?, ?)", uid, mainSt);
		sql("insert into " + env("OBJECTTBL") + " (OBJIUID, STYIUID) values (?, ?)", uid + ".1", uid);
		sql("insert into " + env("REPORTTBL") + " (REPID, SRCSTUDY) values (?, ?)", uid + ".r", uid);
	}

	static int release(String uid, String event) throws Exception
	{
		return IMScript.run(new String[] {"cases.OnStudydirReleased", "-t", "STUDYDIR", "-e", event, "-i", uid});
	}

	static int tasks(String uid) throws Exception
	{
		return sql("select count(*) from " + env("TASKTBL") + " where COMMAND like ?", "%\"" + uid + "\"%");
	}

	@Test
	public void testReleaseRemovesStudyAndQueuesTasks() throws Exception
	{
		String uid = "1.2.3.1";
		createStudy(uid, 0, "hub");
		try (StatementWatch watch = new StatementWatch())
		{
			assertEquals(0, release(uid, "RELEASED"));
			assertEquals("[]", watch.open().toString());
		}

		// One path for each place createStudy wrote to: the study folder, the lock file and every
		// repository area, including the cached .ima file next to the study's cache folder.
		for (String f : new String[] {env("STUDY_DATA") + "/" + uid, env("LOCK_VAR") + "/r_" + uid, env("REPOSITORY") + "/data/" + uid,
				env("REPOSITORY") + "/cache/" + uid, env("REPOSITORY") + "/cache/" + uid + ".ima", env("REPOSITORY") + "/processed/" + uid})
		{
			assertFalse(f, new File(f).exists());
		}
		assertEquals(0, sql("select count(*) from " + env("STUDYTBL") + " where STYIUID=?", uid));
		assertEquals(0, sql("select count(*) from " + env("OBJECTTBL") + " where STYIUID=?", uid));
		assertEquals(0, sql("select count(*) from " + env("REPORTTBL") + " where SRCSTUDY=?", uid));
		String taskSql = "select count(*) from " + env("TASKTBL") + " where PARENT=? and TASKTYPE=? and COMMAND=? and KIND=?";
		// Top is hub, not this device node1, so the reference removal is sent to node1's parent
		// host, 127.0.0.2.
		assertEquals(1, sql(taskSql, "cases.OnStudydirReleased", "SET_STUDY_PROPERTY", "cases.SetStudyPrp -s \"" + uid + "\" -o removereference -H 127.0.0.2", "class"));
		assertEquals(1, sql(taskSql, "cases.OnStudydirReleased", "SYNC_STUDY", "cases.SyncStudy -s \"" + uid + "\" -a", "class"));
	}

	@Test
	public void testOrderWithTopHereQueuesNoTask() throws Exception
	{
		String uid = "1.2.3.2";
		// Top names this device itself, so StoreState finds no next host towards the top; the test
		// expects no task at all for this uid.
		createStudy(uid, -1, "node1");
		assertEquals(0, release(uid, "RELEASED"));
		assertEquals(0, sql("select count(*) from " + env("STUDYTBL") + " where STYIUID=?", uid));
		assertEquals(0, tasks(uid));
	}

	@Test
	public void testInvalidArgumentsRemoveNothing() throws Exception
	{
		String uid = "1.2.3.3";
		createStudy(uid, 0, "hub");
		// The script itself refuses an event other than RELEASED with -3. An unknown option (-x)
		// or -i without its uid should fail parsing, which the runner reports as 2. In all three
		// cases the study must stay intact.
		assertEquals(-3, release(uid, "DELETED"));
		assertEquals(2, IMScript.run(new String[] {"cases.OnStudydirReleased", "-t", "STUDYDIR", "-e", "RELEASED", "-x", "-i", uid}));
		assertEquals(2, IMScript.run(new String[] {"cases.OnStudydirReleased", "-t", "STUDYDIR", "-e", "RELEASED", "-i"}));
		assertTrue(new File(env("STUDY_DATA") + "/" + uid).exists());
		assertEquals(1, sql("select count(*) from " + env("STUDYTBL") + " where STYIUID=?", uid));
		assertEquals(0, tasks(uid));
	}
}
