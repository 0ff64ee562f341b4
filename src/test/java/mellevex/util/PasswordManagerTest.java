/*
 * Drives PasswordManager the way the settings form and a login request would. form mocks an
 * HttpServletRequest whose parameters and changePWD attribute feed processForm. rec reads back the
 * pwsettings.rec record under USERS_DATA, and login builds a new manager for each request. Each
 * test uses its own user name, so records do not mix between tests, but each step within a test
 * starts from the record the previous step left.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import mellevex.exception.IMPasswordExpiredException;
import mellevex.imsession.IMEnvBase;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * PasswordManager as admin/pwsettings.jsp (processForm) and main/login.jsp use it.
 */
public class PasswordManagerTest
{
	/** Submits the form of admin/pwsettings.jsp; params are name, value pairs. */
	static void form(String user, String changePWD, String... params)
	{
		HttpServletRequest req = mock(HttpServletRequest.class);
		// Parameters not listed here return null from the mock, as Mockito does for any call that
		// is not stubbed.
		for (int i = 0; i < params.length; i += 2)
		{
			when(req.getParameter(params[i])).thenReturn(params[i + 1]);
		}
		when(req.getAttribute("changePWD")).thenReturn(changePWD);
		new PasswordManager(user).processForm(req);
	}

	static IMProperties rec(String user)
	{
		IMProperties p = new IMProperties();
		p.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/pwsettings.rec");
		return p;
	}

	/** One request of login.jsp: a new manager, login() or passwordChanged(), then the status. */
	static int login(String user, boolean changed) throws IMPasswordExpiredException
	{
		PasswordManager pm = new PasswordManager(user);
		if (changed)
		{
			pm.passwordChanged();
		}
		else
		{
			pm.login();
		}
		return pm.getPasswordStatus();
	}

	static boolean expired(String user, boolean changed)
	{
		// Turns the expiry exception into true, so a test can check successive logins without try
		// blocks.
		try
		{
			login(user, changed);
			return false;
		}
		catch (IMPasswordExpiredException e)
		{
			return true;
		}
	}

	@Test
	public void testLoginPath() throws Exception
	{
		form("pm10login", null, "pwm_type", "2", "pwm_logins", "2", "pwm_action", "0");
		assertEquals(PasswordManager.PWSTATUS_OK, login("pm10login", false));
		assertEquals(PasswordManager.PWSTATUS_OK, login("pm10login", false));
		// With a limit of two logins, the third reports INVALID_LOGINS, and the stored counter
		// reads 3.
		assertEquals(PasswordManager.PWSTATUS_INVALID_LOGINS, login("pm10login", false));
		assertEquals("3", rec("pm10login").getProperty("LoginCounter"));
		// the new password resets the counter; logins count again from there
		assertEquals(PasswordManager.PWSTATUS_OK, login("pm10login", true));
		assertEquals(PasswordManager.PWSTATUS_OK, login("pm10login", false));
		assertEquals("1", rec("pm10login").getProperty("LoginCounter"));
	}

	@Test
	public void testFormDaysLoginsNever()
	{
		form("pm10form", null, "pwm_type", "1", "pwm_days", "30", "pwm_action", "1");
		IMProperties p = rec("pm10form");
		assertEquals("DE", p.getProperty("Flag"));
		assertEquals("30", p.getProperty("Limit"));
		// 30 * 24 * 3600 * 1000 is 2,592,000,000, above the int maximum 2,147,483,647; the 1000L
		// keeps the product in long.
		assertEquals(Helper.longToDate(System.currentTimeMillis() + 30 * 24 * 3600 * 1000L), p.getProperty("Date"));
		form("pm10form", null, "pwm_type", "2", "pwm_logins", "5", "pwm_action", "0");
		p = rec("pm10form");
		assertEquals("L", p.getProperty("Flag"));
		assertEquals("5", p.getProperty("Limit"));
		// Switching to a login limit clears the stored date to the empty string.
		assertEquals("", p.getProperty("Date"));
		// admin-only revalidation needs an expiry type
		form("pm10form", null, "pwm_type", "0", "pwm_days", "7", "pwm_action", "1");
		p = rec("pm10form");
		// Type 0 stores N and limit 0 even though 7 days were sent.
		assertEquals("N", p.getProperty("Flag"));
		assertEquals("0", p.getProperty("Limit"));
	}

	@Test
	public void testChangePwdAttribute() throws Exception
	{
		form("pm10chg", "yes", "pwm_type", "1", "pwm_days", "10", "pwm_action", "0");
		// With changePWD set the flag becomes DF, the first login reports INVALID_FIRST_TIME, and
		// after passwordChanged the record holds just D.
		assertEquals("DF", rec("pm10chg").getProperty("Flag"));
		assertEquals(PasswordManager.PWSTATUS_INVALID_FIRST_TIME, login("pm10chg", false));
		assertEquals(PasswordManager.PWSTATUS_OK, login("pm10chg", true));
		assertEquals("D", rec("pm10chg").getProperty("Flag"));
	}

	@Test
	public void testAdminOnly()
	{
		form("pm10admin", null, "pwm_type", "2", "pwm_logins", "1", "pwm_action", "1");
		// With a limit of one login, the first passes and the second throws
		// IMPasswordExpiredException.
		assertFalse(expired("pm10admin", false));
		assertTrue(expired("pm10admin", false));
		// a password change by the user does not revalidate it
		assertTrue(expired("pm10admin", true));
	}
}
