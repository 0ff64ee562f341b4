<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.*,mellevex.imtables.*,mellevex.tables.*,mellevex.util.*" %>
<%@ include file="/WEB-INF/check.jspf" %>
<%
	IMFieldManager fm = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), IMEnv.getEnv("STUDYTBL"));
	WorklistTableParams params = new WorklistTableParams(im, im.regID, isAdmin);
	TableProperties props = new TableProperties();
	props.setProperty("Page.Filter", "filter.jsp");
	TableDescriptor td = new TableDescriptor(fm, params, props, "qcscheduler.jsp");
	QCSchedulerResult result = new QCSchedulerResult(im, td);
	td.setResult(result);
	String[] colids = fm.getColids();
	String[] status = { "", "No order", "Several orders", "Order without study in the PACS", "Order has another study" };
%>
<html><head><title>QC scheduler</title></head><body>
<h2>QC scheduler</h2>
<table border=1><tr><th>Status</th>
<% for (String colid : colids) { %><th><%= Helper.htmlEncode(fm.getUIName(colid)) %> <a href="<%= Helper.htmlEncode(params.getFilterLink(colid, td)) %>">Filter</a></th><% } %>
</tr>
<% int rows = 0;
   while (result.next()) { rows++; %>
<tr><td><%= status[Integer.parseInt(result.getValue("=ORM", "0"))] %></td>
<% for (String colid : colids) { %><td><%= Helper.htmlEncode(result.getValue(colid, "")) %></td><% } %>
</tr>
<% } %>
</table>
<% if (params.getPage() > 1) { %><a href="<%= Helper.htmlEncode(params.getPageLink(td, params.getPage() - 1)) %>">Previous page</a><% } %>
<% if (rows == params.getPageSize()) { %><a href="<%= Helper.htmlEncode(params.getPageLink(td, params.getPage() + 1)) %>">Next page</a><% } %>
<form method="get" action="qcscheduler.jsp"><% params.printPageFormParams(im); params.printChangedFirstAsForm(out); params.printResultLimitAsForm(out); %><input type="submit" value="Reload"></form>
</body></html>
