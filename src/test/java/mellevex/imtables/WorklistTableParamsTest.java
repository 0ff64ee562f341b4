package mellevex.imtables;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * Tests WorklistTableParams: how request state goes into page links, filter links and hidden form
 * fields, and how a group's access record becomes an SQL clause with separate values. It also
 * covers what happens when the database cannot be reached, how a saved list record is read, and
 * how unusable request values are dropped. session and groupUser are package-visible helpers, also
 * used by QCSchedulerResultTest and UsersResultTest.
 */
public class WorklistTableParamsTest
{
	/** A session of user with the request parameters kv; what the page prints goes to html. */
	static IMSession session(String user, StringBuilder html, String... kv)
	{
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		// A LinkedHashMap keeps the parameters in the order given; an odd number of arguments
		// throws on kv[i + 1].
		for (int i = 0; i < kv.length; i += 2)
		{
			params.put(kv[i], new String[] { kv[i + 1] });
		}
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getParameterMap()).thenReturn(params);
		IMSession im = new IMSession();
		// The writer mock's default answer appends the arguments of every call to html, formatted
		// as an array such as [text], so output through any writer method is captured. The
		// response is null.
		im.init(req, null, mock(JspWriter.class, inv ->
		{
			html.append(Arrays.toString(inv.getArguments()));
			return null;
		}));
		im.regID = user;
		return im;
	}

	/** user in the access table, member of group, whose access list shows only modality CT. */
	static void groupUser(String user, String group) throws Exception
	{
		// MERGE keyed on ID updates an existing row, so repeated calls for the same user do not
		// fail.
		IMEnv.getDB().createStatement().executeUpdate("MERGE INTO ACCESSLIST (ID, AGROUP) KEY (ID) VALUES ('" + user + "', '" + group + "')");
		// The group's access record lives at USERS_DATA/#group/filters/.access.rec; its fMODS = CT
		// becomes the MODALITY LIKE ? clause with value CT asserted below.
		Helper.writeTextFile(IMEnv.getEnv("USERS_DATA") + "/#" + group + "/filters/.access.rec", "fMODS = CT\n");
	}

	@Test
	public void sessionStateGoesIntoLinksAndForm() throws Exception
	{
		groupUser("wl8user", "wl8grp");
		StringBuilder html = new StringBuilder();
		IMSession im = session("wl8user", html, "cStat", "false", "cChangedFirst", "true", "cLoc", "true",
			"cFolder", "#wl8grp/inbox", "cResultLimit", "50");
		WorklistTableParams p = new WorklistTableParams(im, "wl8user", false, true);
		TableProperties props = new TableProperties();
		props.setProperty("Page.Filter", "filter.jsp");
		TableDescriptor td = new TableDescriptor(new IMFieldManager("FIELDS", "TYPES", "STUDY"), p, props, "qcscheduler.jsp");
		// The link lists the state in its own order, not the request's. cExpMode=none and
		// cPageSize=20 appear although the request did not send them, and the # and / of the
		// folder are encoded as %23 and %2F.
		String state = "&cChangedFirst=true&cExpMode=none&cFolder=%23wl8grp%2Finbox&cResultLimit=50&cLoc=true&cPageSize=20&cStat=false";
		assertEquals("qcscheduler.jsp?cPage=2" + state, p.getPageLink(td, 2));
		// substring(1) drops the leading ampersand so the state follows the ? directly. The link
		// then adds the field, the index table and page, and cGlobUser set to the folder's group,
		// #wl8grp.
		assertEquals("filter.jsp?" + state.substring(1) + "&cField=MODS&cIndexTab=STUDY&cIndexPage=qcscheduler.jsp&cGlobUser=%23wl8grp",
			p.getFilterLink("MODS", td));
		p.printPageFormParams(im);
		for (String field : new String[] { "cStat value=\"false\"", "cLoc value=\"true\"", "cFolder value=\"#wl8grp/inbox\"" })
		{
			assertTrue(field, html.indexOf("name=" + field) >= 0);
		}
		assertEquals(" AND (MODALITY LIKE ?)", p.getAccessFilterClause());
		assertEquals(Arrays.asList("CT"), p.getAccessFilterValues());
		// a group list opened by a non-administrator is limited by the logged user's access
		assertEquals(" AND (MODALITY LIKE ?)", new WorklistTableParams(im, "#wl8grp", false).getAccessFilterClause());

		im = session("wl8user", html, "cCompoundLists", "wl8user/a;#wl8grp/b");
		p = new WorklistTableParams(im, "wl8user", false);
		// Inside the compound list value, # and / are encoded but the semicolon that separates the
		// lists stays as it is.
		assertTrue(p.getPageLink(td, 1).contains("&cCompoundLists=wl8user%2Fa;%23wl8grp%2Fb"));
		html.setLength(0);
		p.printPageFormParams(im);
		assertTrue(html.toString().contains("name=\"cCompoundLists\" value=\"wl8user/a;#wl8grp/b\""));
	}

	@Test
	public void accessListThatCannotBeQueriedShowsNothing() throws Exception
	{
		WorklistTableParams p;
		try (MockedStatic<IMEnv> env = mockStatic(IMEnv.class, CALLS_REAL_METHODS))
		{
			// getDB throws only inside this try, so the constructor is called there and meets the
			// failure while reading the access list.
			env.when(IMEnv::getDB).thenThrow(new SQLException("database down"));
			p = new WorklistTableParams("wl8down");
		}
		// The clause 1=2 is never true, so a list whose access cannot be read shows no rows.
		assertEquals(" AND 1=2", p.getAccessFilterClause());
	}

	@Test
	public void savedListIsReadFromItsRecord() throws Exception
	{
		// The record sets a filter, two sort keys, a limit, cStat and the expansion mode, each
		// checked by one assertion below.
		Helper.writeTextFile(IMEnv.getEnv("USERS_DATA") + "/wl8user/filters/mine.rec",
			"fMODS = MR\ncSorts = STDT,-SYUI\ncResultLimit = 7\ncStat = false\ncExpMode = patient\n");
		WorklistTableParams p = new WorklistTableParams("wl8user", "mine", true);
		// The f prefix is stripped, so fMODS becomes the filter on MODS.
		assertEquals("{MODS=MR}", p.getFilters().toString());
		assertArrayEquals(new String[] { "STDT", "-SYUI" }, p.getSorts());
		assertEquals(7, p.getRowLimit());
		assertFalse(p.isPriorityFirst());
		assertEquals("patient", p.getExpandMode().getCode());
		// The list name joins the owner and the record name with a slash.
		assertEquals("wl8user/mine", p.getListName(false));
	}

	@Test
	public void badLimitAndEmptyCompoundAreLeftOut() throws Exception
	{
		IMSession im = session("wl8none", new StringBuilder(), "cResultLimit", "abc", "cCompoundLists", "");
		WorklistTableParams p = new WorklistTableParams(im, "wl8none", false);
		// The non-numeric limit leaves the row limit at -1, and the empty cCompoundLists leaves
		// the list user as the session's own user.
		assertEquals(-1, p.getRowLimit());
		assertEquals("wl8none", p.getListUser());
		String link = p.getPageLink(new TableDescriptor(null, p, null, "x.jsp"), 1);
		assertFalse(link, link.contains("cResultLimit") || link.contains("cCompoundLists"));
	}
}
