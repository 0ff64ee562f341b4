<%@ page trimDirectiveWhitespaces="true" contentType="text/plain; charset=UTF-8" import="java.util.*,mellevex.imsession.*,mellevex.imtables.*,mellevex.jsputil.*,mellevex.util.*" %>
<jsp:useBean id="im" class="mellevex.imsession.IMSession" scope="session"/>
<%
	// Web API of the password settings: cUserID, expirationType, expirationLimit, mustChangeAfterFirst, revalidatedBy
	im.init(request, response, out);
	boolean xml = "xml".equals(request.getParameter("cFormat"));
	String error = null;
	if (!IfaceToolbox.isRegOK(im)) {
		error = "Access denied";
	} else {
		IMFieldManager fm = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), IMEnv.getEnv("ACCESSTBL"));
		Properties p = IfaceToolbox.processParameters(request, fm, new String[] { "cUserID", "expirationType", "expirationLimit", "mustChangeAfterFirst", "revalidatedBy" });
		String user = p.getProperty("cUserID");
		error = (user == null) ? "No user given" : new PasswordManager(user).modifyFromAPI(p.getProperty("expirationType"),
			p.getProperty("expirationLimit"), p.getProperty("mustChangeAfterFirst"), p.getProperty("revalidatedBy"));
	}
	if (error == null) {
		if (xml) IfaceToolbox.printXMLOK(im, null, true); else IfaceToolbox.printOK(im);
	} else {
		if (xml) IfaceToolbox.printXMLError(im, error, true); else IfaceToolbox.printError(im, error);
	}
%>
