<#include "common.ftl">
<#assign actions = ["All Actions", "Login Successful", "Login Failed", "2FA Configuration Successful", "2FA Configuration Failed",
    "Login from Remembered Device", "Temporarily Locked", "Skipped 2FA (on SSO)", "Skipped 2FA (on Crowd SSO)"]>
<#assign filters = "&logsUsernameSearchKeywordUrl=" + (auditLogUsernameSearchKeyword!"")?url + "&logsIpSearchKeywordUrl=" + (auditLogIpSearchKeyword!"")?url
    + "&actionSearchFilter=" + (filterUsersByAction!"")?url + "&periodSearchFilter=" + (filterUsersByPeriod!"")?url>
<@page title="Audit logs">
<form method="post" action="auditlogs.action">
<input type="hidden" name="auditLogsUserDetailsSubmitted" value="true">
<label>User <input name="auditLogUsernameSearchKeyword" value="${auditLogUsernameSearchKeyword!}"></label>
<label>IP address <input name="auditLogIpSearchKeyword" value="${auditLogIpSearchKeyword!}"></label>
<select name="filterUsersByAction"><#list actions as action><option<#if action == filterUsersByAction!""> selected</#if>>${action}</option></#list></select>
<select name="filterUsersByPeriod"><#list ["All Days", "1", "7", "30", "90"] as days><option<#if days == filterUsersByPeriod!""> selected</#if>>${days}</option></#list></select>
<button type="submit">Filter</button>
</form>
<p>${totalLogs!0} logs.</p>
<table border="1"><tr><th>User</th><th>Date</th><th>IP address</th><th>Action</th><th>Method</th></tr>
<#list moLogEntitesHashMap![] as log><tr><td>${log.user!}</td><td>${log.dateTime!}</td><td>${log.ipAddress!}</td><td>${log.action!}</td><td>${log.type!}</td></tr></#list>
</table>
<#if (lastIndex!0) gt 1><p>
<a href="auditlogs.action?currentIndex=${prevIndex}${filters}">Previous</a>
<#list (startIndex!1)..(endIndex!1) as p><a href="auditlogs.action?currentIndex=${p}${filters}">${p}</a> </#list>
<a href="auditlogs.action?currentIndex=${nextIndex}${filters}">Next</a></p></#if>
<p><a href="${exportAuditLogsUrl!}?username=${(auditLogUsernameSearchKeyword!"")?url}&amp;ip=${(auditLogIpSearchKeyword!"")?url}&amp;action=${(filterUsersByAction!"")?url}&amp;period=${(filterUsersByPeriod!"")?url}&amp;logtype=">Export these logs (CSV)</a></p>
<h2>Delete old logs</h2>
<form method="post" action="auditlogs.action">
<input type="hidden" name="autoDeleteAuditLogsDetailsSubmitted" value="true">
<p><@checkbox "autoDeleteAuditLogs" autoDeleteAuditLogs!false "Delete logs automatically"/> <label>after <input name="autoDeleteLogsAfterDays" value="${autoDeleteLogsAfterDays!}"> days</label>
<button type="submit">Save</button></p>
</form>
<#if autoDeleteAuditLogs!false><p>Next deletion: ${deletionScheduleDate!}</p></#if>
</@page>
