<%@ page contentType="text/html; charset=UTF-8" import="java.io.File,mellevex.imsession.*,mellevex.imtables.*,mellevex.tables.*,mellevex.util.*,mellevex.dcprocessing.*" %>
<%@ include file="/WEB-INF/check.jspf" %>
<%
	String study = request.getParameter("cStudy");
	String self = "priors.jsp?cStudy=" + Helper.URLEncode(study) + ("true".equals(request.getParameter("cDebug")) ? "&cDebug=true" : "");
	if (request.getParameter("cExpMode") == null) {
		// the priors are chosen among all studies of the patient unless the user asks otherwise
		response.sendRedirect(self + "&cExpMode=" + Result.ExpandMode.EXP_PATIENT.getCode());
		return;
	}
	IMFieldManager fm = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), IMEnv.getEnv("ARCHIVETBL"));
	WorklistTableParams params = new WorklistTableParams(im, im.regID, isAdmin);
	TableDescriptor td = new TableDescriptor(fm, params, new TableProperties(), "priors.jsp");
	RelevantResult result = new RelevantResult(td, study);
	td.setResult(result);
	PriorRetrieveConfig priorConfig = new PriorRetrieveConfig();
	priorConfig.load(new File(IMEnv.getEnv("CONF_HOME"), "priorretrieve.conf"));
	PriorRetrieveManager manager = new PriorRetrieveManager(priorConfig, study, "true".equals(request.getParameter("cDebug")));
	String error = manager.process(result, im);
	String[] fields = { "SYUI", "STDT", "MODS", "SDSC" };
%>
<html><head><title>Prior studies</title>
<script>function redirPage_Exp(p) { location.href = '<%= self %>' + p; }</script>
</head><body>
<h2>Prior studies of <%= Helper.htmlEncode(study) %></h2>
<% if (error != null) { %><p><b><%= Helper.htmlEncode(error) %></b></p><% } else { %>
<table><tr><% new ExpansionModesTopCell(td).printContent(im); %></tr></table>
<table border=1><tr><% for (String f : fields) { %><th><%= Helper.htmlEncode(fm.getUIName(f)) %></th><% } %><th>Retrieve</th></tr>
<% while (result.next()) { %>
<tr><% for (String f : fields) { %><td><%= Helper.htmlEncode(result.getValue(f, "")) %></td><% } %>
<td><%= manager.isAutoRetrieveStudy(result.getValue("SYUI")) ? "yes" : "no" %></td></tr>
<% } %>
</table>
<% if (request.getParameter("cDebug") != null) { %><pre><%= Helper.htmlEncode(manager.getDebug()) %></pre><% } } %>
</body></html>
