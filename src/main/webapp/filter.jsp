<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,mellevex.imsession.*,mellevex.imtables.*,mellevex.filters.IMFilter,mellevex.types.IMType,mellevex.util.*" %>
<%@ include file="/WEB-INF/check.jspf" %>
<%
	// The filter dialog of one field (cField of table cIndexTab); goes back to cIndexPage with the filter f<cField>.
	String field = request.getParameter("cField");
	String indexPage = request.getParameter("cIndexPage");
	IMFieldManager fm = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), request.getParameter("cIndexTab"));
	IMFilter filter = IMType.getTypeFor(field, fm.getVR(field)).getFilter(0);
	Properties attr = new Properties();
	attr.setProperty("UIName", fm.getUIName(field));
	// the state of the index page, without the field's own filter and the dialog's parameters
	StringBuilder back = new StringBuilder();
	StringBuilder hidden = new StringBuilder();
	for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
		String name = e.getKey();
		if (name.startsWith("f" + field) || name.startsWith("src" + field) || name.equals("cField") || name.equals("cIndexTab")
				|| name.equals("cIndexPage") || name.equals("cPage") || name.equals("cSubmit")) continue;
		for (String v : e.getValue()) {
			back.append("&").append(Helper.URLEncode(name)).append("=").append(Helper.URLEncode(v));
			hidden.append("<input type=hidden name=\"").append(Helper.htmlEncode(name)).append("\" value=\"").append(Helper.htmlEncode(v)).append("\">\n");
		}
	}
	if (request.getParameter("cSubmit") != null) {
		String filterString = filter.process(field, request.getParameterMap(), attr);
		if (filterString != null && !filterString.isEmpty()) back.append("&f").append(field).append("=").append(Helper.URLEncode(filterString));
		response.sendRedirect(indexPage + "?cPage=1" + back);
		return;
	}
%>
<html><head><title>Filter</title>
<script>
// a name box (search style) or the select box of a field got the focus: only one of them counts
function activatedFilter(fName, searchStyle) {
	var radios = document.querySelectorAll('input[type=radio][name^="src' + fName + '"]');
	var checked = false;
	for (var r of radios) { if (!searchStyle) r.checked = false; checked = checked || r.checked; }
	if (searchStyle && !checked && radios.length) radios[0].checked = true;
}
</script>
</head><body>
<form method="post" action="filter.jsp">
<%= hidden %>
<input type=hidden name="cField" value="<%= Helper.htmlEncode(field) %>">
<input type=hidden name="cIndexTab" value="<%= Helper.htmlEncode(request.getParameter("cIndexTab")) %>">
<input type=hidden name="cIndexPage" value="<%= Helper.htmlEncode(indexPage) %>">
<table border=0>
<%= filter.input(field, "", request.getParameter("f" + field), attr) %>
</table>
<input type="submit" name="cSubmit" value="Filter">
</form>
</body></html>
