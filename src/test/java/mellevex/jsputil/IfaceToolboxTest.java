/*
 * Tests IfaceToolbox through page, which replays the statements of iface/pwsettings.jsp. page
 * checks the caller with isRegOK and reads the chosen parameters through processParameters. It
 * passes them to PasswordManager.modifyFromAPI and prints an OK or error answer, as text or as XML
 * when cFormat is xml. Before each test, setUp writes an access.cfg that maps address masks to
 * rights, and tearDown deletes it. The tests check the printed answers, the session's rights and
 * group, the pwsettings.rec written for the user, the choice between overlapping masks, and the
 * login form that posts the password.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imsession.StatementWatch;
import mellevex.imtables.IMFieldManager;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.PasswordManager;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * IfaceToolbox through the statements of iface/pwsettings.jsp. The callers' addresses are no
 * devices of conf/network.conf (127.0.0.2, 127.0.0.3 get full rights).
 */
public class IfaceToolboxTest
{
	/**
	 * The configuration path is taken once, when the class loads; setUp and tearDown write and
	 * delete the file at that path.
	 */
	static final String CFG = IMEnv.getEnv("IFACE_VAR") + "/access.cfg";

	@Before
	public void setUp()
	{
		Helper.writeTextFile(CFG, "127.0.0.0/8 = RW\n10.0.0.0/8 = R\n10.1.0.0/16 = RWD\n10.1.2.0/24 = RWDE\n");
	}

	@After
	public void tearDown()
	{
		new File(CFG).delete();
	}

	/** Runs iface/pwsettings.jsp for a caller at ip; params are name, value pairs. */
	static IMSession page(String ip, String... params) throws Exception
	{
		HttpServletRequest request = mock(HttpServletRequest.class);
		for (int i = 0; i < params.length; i += 2)
		{
			// Parameters that are not stubbed return null from the mock, so parameters a test
			// leaves out reach the code as null.
			when(request.getParameter(params[i])).thenReturn(params[i + 1]);
		}
		when(request.getRemoteAddr()).thenReturn(ip);
		IMSession im = new IMSession();
		im.init(request, mock(HttpServletResponse.class), mock(JspWriter.class));
		// The format is read before the access check, so a refused caller also gets its error as
		// XML when cFormat is xml.
		boolean xml = "xml".equals(request.getParameter("cFormat"));
		String error = null;
		// A refused caller never reaches processParameters or PasswordManager, so no settings
		// record is written for it, as testNoMatchingMask checks.
		if (!IfaceToolbox.isRegOK(im))
		{
			error = "Access denied";
		}
		else
		{
			IMFieldManager fm = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), IMEnv.getEnv("ACCESSTBL"));
			Properties p = IfaceToolbox.processParameters(request, fm, new String[] { "cUserID", "expirationType", "expirationLimit", "mustChangeAfterFirst", "revalidatedBy" });
			String user = p.getProperty("cUserID");
			// Without cUserID the error is set directly. Otherwise modifyFromAPI's return value
			// becomes the error, and the code treats null as success.
			error = (user == null) ? "No user given" : new PasswordManager(user).modifyFromAPI(p.getProperty("expirationType"),
				p.getProperty("expirationLimit"), p.getProperty("mustChangeAfterFirst"), p.getProperty("revalidatedBy"));
		}
		if (error == null)
		{
			if (xml) IfaceToolbox.printXMLOK(im, null, true); else IfaceToolbox.printOK(im);
		}
		else
		{
			if (xml) IfaceToolbox.printXMLError(im, error, true); else IfaceToolbox.printError(im, error);
		}
		return im;
	}

	static File rec(String user)
	{
		return new File(IMEnv.getEnv("USERS_DATA") + "/" + user + "/pwsettings.rec");
	}

	@Test
	public void testPage() throws Exception
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("merge into " + IMEnv.getEnv("ACCESSTBL") + " (ID, PASSWD, RIGHTS, AGROUP) key (ID) values ('ifc11user', 'x', 'R', 'ifc11grp')");
		ps.executeUpdate();
		// Deleting the record first makes the Flag and Limit asserted below come from this call
		// only.
		rec("ifc11user").delete();
		IMSession im;
		// The watcher covers just the page call, so only statements made while handling the
		// request are checked for being left open.
		try (StatementWatch watch = new StatementWatch())
		{
			im = page("127.0.0.1", "cUserID", "ifc11user", "expirationType", "logins", "expirationLimit", "4");
			assertEquals("[]", watch.open().toString());
		}
		verify(im.out).println("#USERID: ifc11user");
		verify(im.out).println("#RESULT: OK");
		// a named user keeps the rights and group of the access table
		assertEquals("R", im.regRights);
		assertEquals("ifc11grp", im.regGroup);
		IMProperties p = new IMProperties();
		p.recRead(rec("ifc11user").getPath());
		// expirationType logins is stored as flag L, with the limit 4 kept as given.
		assertEquals("L", p.getProperty("Flag"));
		assertEquals("4", p.getProperty("Limit"));
	}

	@Test
	public void testBuiltInUserHasTheRightsOfTheAddress() throws Exception
	{
		IMSession im = page("10.9.9.9", "cUserID", "admin", "expirationType", "never");
		verify(im.out).println("#USERID: admin");
		assertEquals("R", im.regRights);
	}

	@Test
	public void testLoginPostsThePassword() throws Exception
	{
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter("cUser")).thenReturn("ifc11user");
		when(request.getParameter("cPasswd")).thenReturn("pw&1");
		IMSession im = new IMSession();
		im.request = request;
		im.response = mock(HttpServletResponse.class);
		im.out = mock(JspWriter.class);
		// httpx_host forms the start of the form's action URL.
		im.httpx_host = "http://host:8080";
		IfaceToolbox.loginAndRedirect(im, "/qcscheduler.jsp");
		// The login is done with an auto-posted form rather than a redirect, so the password goes
		// in the POST body rather than in a URL.
		verify(im.response, never()).sendRedirect(anyString());
		verify(im.out).println(contains("method=\"post\" action=\"http://host:8080/main/login.jsp\""));
		// The & in the password is HTML-escaped as &amp; inside the value attribute.
		verify(im.out).println("<input type=\"hidden\" name=\"reg_passwd\" value=\"pw&amp;1\">");
	}

	@Test
	public void testNoMatchingMask() throws Exception
	{
		rec("ifc11none").delete();
		IMSession im = page("192.168.7.7", "cUserID", "ifc11none", "expirationType", "never");
		verify(im.out).println("#RESULT: FAILED");
		verify(im.out).println("#ERROR: Access denied");
		assertNull(im.regID);
		assertFalse(rec("ifc11none").exists());
	}

	@Test
	public void testMostSpecificMask()
	{
		assertEquals("RWDE", IfaceToolbox.getRightsForIP("10.1.2.3"));
		assertEquals("RWD", IfaceToolbox.getRightsForIP("10.1.9.9"));
		assertEquals("R", IfaceToolbox.getRightsForIP("10.9.9.9"));
	}

	@Test
	public void testInvalidType() throws Exception
	{
		IMSession im = page("127.0.0.1", "cUserID", "ifc11bad", "expirationType", "weekly");
		verify(im.out).println("#RESULT: FAILED");
		// weekly is not a known expiration type, so modifyFromAPI returns this message and page
		// prints it as a failure.
		verify(im.out).println("#ERROR: Unrecognized expiration type");
	}

	@Test
	public void testXml() throws Exception
	{
		IMSession im = page("127.0.0.1", "cUserID", "ifc11xml", "expirationType", "never", "cFormat", "xml");
		// The XML answer sets the content type and wraps the user id and an <ok/> element in a
		// result element.
		verify(im.response).setContentType("text/xml");
		verify(im.out).println("<result>");
		verify(im.out).print("ifc11xml");
		verify(im.out).print(" <ok/>");
		verify(im.out).println("</result>");
	}
}
