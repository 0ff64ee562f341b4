<%@ page contentType="text/html; charset=UTF-8" import="mellevex.util.VolumeChecker" %>
<%@ include file="/WEB-INF/check.jspf" %>
<html><head><title>Study volume</title></head><body>
<h2>Studies of the last <%= VolumeChecker.DAYS_COUNT %> days</h2>
<table border=1>
<tr><td>Studies</td><td><%= VolumeChecker.getCount() %></td></tr>
<tr><td>Volume (MB)</td><td><%= VolumeChecker.getVolume() %></td></tr>
<tr><td>Studies a year (predicted)</td><td><%= VolumeChecker.predictAnnualCount() %></td></tr>
<tr><td>Volume a year (MB, predicted)</td><td><%= VolumeChecker.predictAnnualVolume() %></td></tr>
</table>
</body></html>
