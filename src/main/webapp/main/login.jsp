<%@ page contentType="text/html; charset=UTF-8" import="java.sql.*,mellevex.imsession.*,mellevex.util.*,mellevex.types.flag.IMTypeur,mellevex.exception.IMPasswordExpiredException" %>
<jsp:useBean id="im" class="mellevex.imsession.IMSession" scope="session"/>
<%
	// Login: checks the password of the access table, enforces the password rules, registers the session.
	im.init(request, response, out);
	String user = request.getParameter("reg_user");
	String passwd = request.getParameter("reg_passwd");
	String newPasswd = request.getParameter("reg_newpw");
	String dest = request.getParameter("reg_dest");
	if (dest == null || dest.isEmpty()) dest = request.getContextPath() + "/qcscheduler.jsp";
	String message = null;
	boolean askNew = false;
	if (user != null) {
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select PASSWD, RIGHTS, AGROUP from " + IMEnv.getEnv("ACCESSTBL") + " where ID=?");
		ps.setString(1, user);
		ResultSet rs = ps.executeQuery();
		if (!rs.next() || !rs.getString("PASSWD").equals(passwd)) {
			message = "Login failed";
		} else {
			PasswordManager pm = new PasswordManager(user);
			try {
				if (newPasswd != null && !newPasswd.isEmpty()) {
					PreparedStatement upd = IMEnv.getDB().prepareStatement("update " + IMEnv.getEnv("ACCESSTBL") + " set PASSWD=? where ID=?");
					upd.setString(1, newPasswd);
					upd.setString(2, user);
					upd.executeUpdate();
					pm.passwordChanged();
				} else {
					pm.login();
				}
				askNew = pm.getPasswordStatus() != PasswordManager.PWSTATUS_OK;
				if (!askNew) {
					im.setRegID(user);
					im.regRights = IMSession.isStatic(user) ? IMTypeur.fullRight() : IMTypeur.applyForcedRights(rs.getString("RIGHTS"));
					im.regGroup = rs.getString("AGROUP");
					response.sendRedirect(dest);
					return;
				}
				message = "Your password has expired, please enter a new one";
			} catch (IMPasswordExpiredException e) {
				message = e.getMessage();
			}
		}
		ps.close();
	}
%>
<html><head><title>Login</title></head><body>
<% if (message != null) { %><p><b><%= Helper.htmlEncode(message) %></b></p><% } %>
<form method="post" action="login.jsp">
<input type="hidden" name="reg_dest" value="<%= Helper.htmlEncode(dest) %>">
<% if (askNew) { %>
<input type="hidden" name="reg_user" value="<%= Helper.htmlEncode(user) %>">
<input type="hidden" name="reg_passwd" value="<%= Helper.htmlEncode(passwd) %>">
New password: <input type="password" name="reg_newpw"><br>
<% } else { %>
User: <input type="text" name="reg_user"><br>
Password: <input type="password" name="reg_passwd"><br>
<% } %>
<input type="submit" value="Login">
</form>
</body></html>
