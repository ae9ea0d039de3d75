<#include "common.ftl">
<@page title="Users and groups">
<#assign tab = userManagementSelectedAction!"">
<p><@call "ChangeUserManagementSelectedAction" "Users" {"selectedAction": "UserAction"}/>
<@call "ChangeUserManagementSelectedAction" "Groups" {"selectedAction": "GroupAction"}/>
<@call "ChangeUserManagementSelectedAction" "Locked users" {"selectedAction": "LockedUserAction"}/></p>
<#if tab == "UserAction">
<h2>Users</h2>
<p>${totalUsers!0} found; 2FA enabled ${total2faEnabledUsers!0}, disabled ${total2faDisabledUsers!0}, configured ${total2faConfiguredUsers!0}.</p>
<form method="post" action="userdetails.action">
<input type="hidden" name="userDetailsSubmitted" value="true">
<label>Search <input name="usernameSearchKeyword" value="${usernameSearchKeyword!}"></label>
<select name="userSearchFilter"><#list ["AllUsers", "EnabledUsers", "DisabledUsers", "ConfiguredUsers"] as filter><option<#if filter == userSearchFilter!""> selected</#if>>${filter}</option></#list></select>
<button type="submit">Search</button>
</form>
<form class="call" data-url="${api}" data-reload="true">
<table border="1"><tr><th></th><th>Username</th><th>Full name</th><th>Email</th><th>2FA</th><th>Configured</th><th></th></tr>
<#list currentPageUsersList![] as user>
<#assign enabled = (enable2FAForUserList![])?seq_contains(user)>
<tr><td><input type="checkbox" name="selectedUsers" value="${user}"></td><td>${user}</td><td>${(userData[fullNameListIndex][user])!}</td><td>${(userData[emailListIndex][user])!}</td>
<td><#if enabled>enabled<#else>disabled</#if></td><td><#if (configured2FAUserList![])?seq_contains(user)>yes<#else>no</#if></td>
<td><a href="${servlets}userresetsettings?username=${user?url}&amp;usernameSearchKeywordUrl=${(usernameSearchKeyword!"")?url}&amp;startIndex=${startIndex!1}&amp;endIndex=${endIndex!20}&amp;atl_token=${xsrfToken!}">Reset 2FA</a></td></tr>
</#list>
</table>
<select name="action"><option>Enable2faForSelectedUsers</option><option>Disable2faForSelectedUsers</option><option>Reset2faForSelectedUsers</option></select> <button>Apply to the selected users</button>
</form>
<#list currentPageUsersList![] as user>
<p>${user}: <@call "Enable2faForUser" "Enable 2FA" {"username": user}/> <@call "Disable2faForUser" "Disable 2FA" {"username": user}/> <@call "Reset2faForUser" "Reset" {"username": user}/></p>
</#list>
<@pager numberOfPages!0 "userdetails.action?usernameSearchKeywordUrl=" + (usernameSearchKeyword!"")?url + "&searchFilter=" + userSearchFilter!""/>
<p>2FA for all users is <#if enable2FAForAllUsers!false>on<#else>off</#if>. <@call "Enable2faForAllUsers" "Enable for all users"/> <@call "Disable2faForAllUsers" "Disable for all users"/> <@call "Reset2faForAllUsers" "Reset all users"/></p>
<p><a href="${exportUsersUrl!}?action=${userSearchFilter!"AllUsers"}">Export these users (CSV)</a></p>
<#elseif tab == "GroupAction">
<h2>Groups</h2>
<p>${totalGroups!0} found; 2FA enabled for ${total2faEnabledGroups!0}.</p>
<form method="post" action="userdetails.action">
<input type="hidden" name="groupDetailsSubmitted" value="true">
<label>Search <input name="groupSearchKeyword" value="${groupSearchKeyword!}"></label>
<select name="groupSearchFilter"><#list ["AllGroups", "EnabledGroups"] as filter><option<#if filter == groupSearchFilter!""> selected</#if>>${filter}</option></#list></select>
<button type="submit">Search</button>
</form>
<table border="1"><tr><th>Group</th><th>2FA</th><th></th></tr>
<#list currentPageGroupsList![] as group>
<tr><td>${group}</td><td><#if (enable2FAForGroupList![])?seq_contains(group)>enabled<#else>disabled</#if></td>
<td><@call "Enable2faForGroup" "Enable 2FA" {"groupname": group}/> <@call "Disable2faForGroup" "Disable 2FA" {"groupname": group}/></td></tr>
</#list>
</table>
<@pager numberOfPages!0 "userdetails.action?groupSearchKeywordUrl=" + (groupSearchKeyword!"")?url + "&searchFilter=" + groupSearchFilter!""/>
<p><@call "Enable2faForAllGroups" "Enable for all groups"/> <@call "Disable2faForAllGroups" "Disable for all groups"/></p>
<form method="post" action="userdetails.action">
<input type="hidden" name="currentForm" value="Form1">
<label>Groups without 2FA (separated by ,) <input name="excludeGroups" value="${(excludeGroupsList![])?join(",")}"></label> <button type="submit">Save</button>
</form>
<p><a href="${exportGroupsUrl!}?action=${groupSearchFilter!"AllGroups"}">Export these groups (CSV)</a></p>
<#else>
<h2>Locked users</h2>
<form method="post" action="userdetails.action">
<input type="hidden" name="lockedUserDetailsSubmitted" value="true">
<label>Search <input name="usernameSearchKeyword" value="${usernameSearchKeyword!}"></label> <button type="submit">Search</button>
</form>
<table border="1"><tr><th>Username</th><th>Locked until and address</th><th></th></tr>
<#list currentPageLockedUserDetails!{} as user, details>
<tr><td>${user}</td><td>${details}</td><td><@call "RemoveLockedUser" "Unlock" {"username": user}/></td></tr>
</#list>
</table>
<@pager numberOfPages!0 "userdetails.action?usernameSearchKeywordUrl=" + (usernameSearchKeyword!"")?url/>
<@call "RemoveAllLockedUsers" "Unlock all"/>
</#if>
</@page>
