<#include "common.ftl">
<@page title="IP rules">
<#assign whitelist = (ipManagementSelectedAction!"") == "WhitelistIpAction">
<p>Showing the <#if whitelist>allowed<#else>blocked</#if> addresses.
<@call "ChangeIpManagementSelectedAction" "Show the " + (whitelist?then("blocked", "allowed")) + " addresses" {"selectedAction": whitelist?then("BlacklistIpAction", "WhitelistIpAction")}/></p>
<#assign prefix = whitelist?then("whiteListIp", "blackListIp")>
<#assign list = (whitelist?then(whitelistIpAddressWithMessagesMap!{}, blacklistIpAddressWithMessagesMap!{}))>
<#assign page = (whitelist?then(currentPageWhiteListIpAddressWithMessagesMap!{}, currentPageBlackListIpAddressWithMessagesMap!{}))>
<#assign keyword = (whitelist?then(whiteListIpSearchKeyword!"", blackListIpSearchKeyword!""))>
<h2>Add an address</h2>
<form method="post" action="adaptiveauthentication.action">
<input type="hidden" name="${prefix}FormSubmitted" value="true">
<label>IP address, prefix or CIDR <input name="ipAddress" value="${ipAddress!}"></label>
<label>Message <input name="ipAddressMessage" value="${ipAddressMessage!}"></label>
<button type="submit">Add</button>
</form>
<h2>Addresses (${list?size})</h2>
<form method="post" action="adaptiveauthentication.action"><label>Search <input name="${prefix}SearchKeyword" value="${keyword}"></label> <button type="submit">Search</button></form>
<table border="1"><tr><th>Address</th><th>Message</th><th></th></tr>
<#list page as ip, message><tr><td>${ip}</td><td>${message}</td><td><@call whitelist?then("RemoveWhitelistIp", "RemoveBlacklistIp") "Remove" {"ipAddress": ip}/></td></tr></#list>
</table>
<@pager numberOfPages!0 "adaptiveauthentication.action?" + prefix + "SearchKeywordUrl=" + keyword?url/>
<@call whitelist?then("RemoveAllWhitelistIps", "RemoveAllBlacklistIps") "Remove all"/>
<h2>Client IP header</h2>
<p>Your address: ${currentIPAddress!}</p>
<form method="post" action="adaptiveauthentication.action">
<input type="hidden" name="ClientRequestedIPHeaderSubmitted" value="true">
<label>Header <input name="clientIpRequestHeader" value="${clientIpRequestHeader!}"></label> <button type="submit">Save</button>
</form>
<table border="1"><#list displayRequestHeader!{} as name, value><tr><td>${name}</td><td>${value!}</td></tr></#list></table>
</@page>
