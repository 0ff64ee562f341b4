<%@ page contentType="text/html; charset=UTF-8" import="java.sql.*,mellevex.imsession.*,mellevex.util.*" %>
<%@ include file="/WEB-INF/check.jspf" %>
<%
	if (!isAdmin) {
		out.println("Only administrators may change password settings");
		return;
	}
	String user = request.getParameter("cUser");
	PasswordManager pm = new PasswordManager(user);
	String message = null;
	if ("POST".equals(request.getMethod())) {
		String newPasswd = request.getParameter("cNewPasswd");
		if (newPasswd != null && !newPasswd.isEmpty()) {
			// a password set by the administrator must be changed by the user
			PreparedStatement ps = IMEnv.getDB().prepareStatement("update " + IMEnv.getEnv("ACCESSTBL") + " set PASSWD=? where ID=?");
			ps.setString(1, newPasswd);
			ps.setString(2, user);
			ps.executeUpdate();
			ps.close();
			request.setAttribute("changePWD", "yes");
		}
		pm.processForm(request);
		message = "Saved";
	}
%>
<html><head><title>Password settings</title></head><body>
<h2>Password settings of <%= Helper.htmlEncode(user) %></h2>
<% if (message != null) { %><p><b><%= message %></b></p><% } %>
<form method="post" action="pwsettings.jsp">
<input type="hidden" name="cUser" value="<%= Helper.htmlEncode(user) %>">
New password: <input type="password" name="cNewPasswd"><br>
<% pm.printForm(out); %>
<input type="submit" value="Save">
</form>
</body></html>
