package mellevex.imtables;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnv;
import mellevex.imsession.StatementWatch;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests UsersResult against ACCESSLIST and SESSIONS. Class setup merges three g9 users, gives us9a
 * a session row dated now and us9b one dated two hours earlier, and gives us9c none. rows reads
 * users.jsp's list filtered to us9* and sorted by USID. The tests check each user's name, group
 * and logged-on flag, paging, the login constructor and its log info, and that no statement is
 * left open.
 */
public class UsersResultTest
{
	/**
	 * NOW is computed once when the class loads, so the session row and the expected
	 * getUserLogInfo text carry the same timestamp string.
	 */
	private static final String NOW = Helper.longToDateTimeSeparatedUTC(System.currentTimeMillis());

	@BeforeClass
	public static void insertUsers() throws Exception
	{
		// us9a is logged on, us9b was last seen two hours ago (optTimeout 60), us9c never
		IMEnv.getDB().createStatement().executeUpdate("MERGE INTO ACCESSLIST (ID, AGROUP, LASTNAME, FIRSTNAME) KEY (ID) VALUES "
			+ "('us9a', 'g9', 'Ames', 'Al'), ('us9b', 'g9', 'Bode', NULL), ('us9c', 'g9', 'Cole', 'Cy')");
		// MERGE keyed on REGID updates an existing row instead of failing, so the setup can run
		// again on the same database. Both sessions use the same address, and sign-on and
		// last-seen get the same time.
		PreparedStatement ps = IMEnv.getDB().prepareStatement("MERGE INTO SESSIONS (REGID, USERID, IPADDR, SIGNON, SIGNSTAT, LASTSEEN) KEY (REGID) VALUES (?, ?, '10.0.0.9', ?, 'Y', ?)");
		// 7200000 ms is two hours.
		for (String[] s : new String[][] { { "us9a", NOW }, { "us9b", Helper.longToDateTimeSeparatedUTC(System.currentTimeMillis() - 7200000) } })
		{
			ps.setString(1, "reg-" + s[0]);
			ps.setString(2, s[0]);
			ps.setString(3, s[1]);
			ps.setString(4, s[1]);
			ps.executeUpdate();
		}
	}

	/** The rows "id:name:group:logged" of the users us9*, as users.jsp shows them. */
	private static String rows(boolean loggedOnly, String... kv)
	{
		String[] params = new String[kv.length + 4];
		System.arraycopy(new String[] { "fUSID", "us9*", "cSorts", "USID" }, 0, params, 0, 4);
		System.arraycopy(kv, 0, params, 4, kv.length);
		WorklistTableParams p = new WorklistTableParams(WorklistTableParamsTest.session("us9a", new StringBuilder(), params), "us9a", true);
		// Only these three fields are requested, which are the columns rows reads.
		p.setFieldsDirectly(new String[] { "USID", "UNAM", "GRUP" });
		UsersResult r = new UsersResult(new TableDescriptor(new IMFieldManager("FIELDS", "TYPES", "ACCESSLIST"), p, null, "users.jsp"), loggedOnly, null, null);
		StringBuilder sb = new StringBuilder();
		while (r.next())
		{
			sb.append(r.getValue("USID")).append(':').append(r.getValue("UNAM")).append(':').append(r.getValue("GRUP"))
				.append(':').append(r.isLogged(r.getValue("USID"))).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void statementsAreClosed() throws Exception
	{
		try (StatementWatch watch = new StatementWatch())
		{
			assertEquals("us9a:Ames_Al:g9:true", rows(true));
			assertEquals("[]", watch.open().toString());
		}
	}

	@Test
	public void usersWithTheirLoggedOnState()
	{
		// UNAM joins the last and first name with an underscore; us9b's NULL first name leaves
		// nothing after it, giving Bode_.
		assertEquals("us9a:Ames_Al:g9:true us9b:Bode_:g9:false us9c:Cole_Cy:g9:false", rows(false));
		assertEquals("us9a:Ames_Al:g9:true", rows(true));
		// With the rows sorted by USID, page 2 at two rows a page holds only the third user.
		assertEquals("us9c:Cole_Cy:g9:false", rows(false, "cPage", "2", "cPageSize", "2"));

		UsersResult login = new UsersResult("us9a", "secret");
		// Built from a user id and password, the result has no rows, but it still answers the
		// logged-on and log info queries.
		assertFalse(login.next());
		assertTrue(login.isLogged("us9a"));
		assertFalse(login.isLogged("us9b"));
		// The log info is the session's address and time joined by a comma. us9b has a session
		// row, so it gets a value even though it counts as not logged on; us9c has none, so it
		// gets null.
		assertEquals("10.0.0.9," + NOW, login.getUserLogInfo("us9a"));
		assertNotNull(login.getUserLogInfo("us9b"));
		assertNull(login.getUserLogInfo("us9c"));
	}
}
