package mellevex.imsession;

import mellevex.http.IMRequest;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * The session bean of the pages: the current request and the registration (login) of the user.
 * A registration is a row of the sessions table, brought up to date by each request.
 */
public class IMSession
{
	public HttpServletRequest request;
	public HttpServletResponse response;
	public JspWriter out;
	public IMRequest imRequest;
	/** The registered (logged in) user, null before login */
	public String regID;
	public String regRights;
	public String regGroup;
	/** The request may pass without registration (set by the web API) */
	public boolean bRegNotNeeded;
	/** scheme://host:port and context path of the application */
	public String httpx_host;

	private String m_sessionKey;

	/** Takes the request of a page. */
	public void init(HttpServletRequest request, HttpServletResponse response, JspWriter out)
	{
		this.request = request;
		this.response = response;
		this.out = out;
		bRegNotNeeded = false;
		httpx_host = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
		createIMRequest(false);
	}

	/**
	 * Is the request allowed: the registration is still signed on (its last-seen time is brought
	 * up to date), or no registration is needed.
	 */
	public boolean regOK() throws SQLException
	{
		if (regID == null || m_sessionKey == null)
		{
			return bRegNotNeeded;
		}
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("update " + IMEnv.getEnv("SESSIONTBL") + " set LASTSEEN=? where REGID=? and SIGNSTAT='Y'"))
		{
			ps.setString(1, Helper.longToDateTimeSeparatedUTC(System.currentTimeMillis()));
			ps.setString(2, m_sessionKey);
			return ps.executeUpdate() > 0 || bRegNotNeeded;
		}
	}

	/** Registers the user: a signed-on row of the sessions table. */
	public void setRegID(String user)
	{
		regID = user;
		m_sessionKey = UUID.randomUUID().toString();
		String now = Helper.longToDateTimeSeparatedUTC(System.currentTimeMillis());
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into " + IMEnv.getEnv("SESSIONTBL") + " (REGID, USERID, IPADDR, SIGNON, SIGNSTAT, LASTSEEN) values (?,?,?,?,'Y',?)"))
		{
			ps.setString(1, m_sessionKey);
			ps.setString(2, user);
			ps.setString(3, request.getRemoteAddr());
			ps.setString(4, now);
			ps.setString(5, now);
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			Helper.ERRORLOG("IMSession.setRegID", Helper.throwable2String(e));
		}
	}

	public void setNonCacheable()
	{
		response.setHeader("Cache-Control", "no-cache, no-store");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}

	/**
	 * @param keep keeps an existing IMRequest, else it is made anew from the request
	 */
	public IMRequest createIMRequest(boolean keep)
	{
		if (!keep || imRequest == null)
		{
			imRequest = new IMRequest(request);
		}
		return imRequest;
	}

	/** Is the user one of the built-in users (staticUsers of security.rec). */
	public static boolean isStatic(String user)
	{
		String users = IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "staticUsers", "");
		return Arrays.asList(users.split("\\s*,\\s*")).contains(user);
	}

	/** The user whose profile is used: the registered user. */
	public String getProfileUser()
	{
		return regID;
	}

	/** The workstation of the request. */
	public String getClientID()
	{
		return request.getRemoteAddr();
	}
}
