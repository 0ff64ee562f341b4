<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.*,mellevex.imtables.*,mellevex.tables.*,mellevex.util.*" %>
<%@ include file="/WEB-INF/check.jspf" %>
<%
	IMFieldManager fm = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), IMEnv.getEnv("ACCESSTBL"));
	WorklistTableParams params = new WorklistTableParams(im, im.regID, isAdmin);
	boolean loggedOnly = "true".equals(request.getParameter("cLogged"));
	String[] fields = { "USID", "UNAM", "GRUP" };
	params.setFieldsDirectly(fields);
	TableDescriptor td = new TableDescriptor(fm, params, new TableProperties(), "users.jsp");
	UsersResult result = new UsersResult(td, loggedOnly, null, null);
%>
<html><head><title>Users</title></head><body>
<h2>Users</h2>
<a href="users.jsp?cLogged=<%= !loggedOnly %>"><%= loggedOnly ? "All users" : "Logged-on users only" %></a>
<table border=1><tr><% for (String f : fields) { %><th><%= Helper.htmlEncode(fm.getUIName(f)) %></th><% } %><th>Logged on</th><th>IP, sign-on</th></tr>
<% while (result.next()) { String uid = result.getValue("USID"); %>
<tr><% for (String f : fields) { %><td><%= Helper.htmlEncode(result.getValue(f, "")) %></td><% } %>
<td><%= result.isLogged(uid) ? "yes" : "no" %></td><td><%= Helper.htmlEncode(result.getUserLogInfo(uid)) %></td></tr>
<% } %>
</table>
</body></html>
