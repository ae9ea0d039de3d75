<#include "common.ftl">
<@page title="Troubleshooting">
<p>Debug logging is <#if enableDebugLogs>on<#else>off</#if>.
<@call "enableDebugLogs" enableDebugLogs?then("Turn off", "Turn on") {"enableDebugLogs": (!enableDebugLogs)?c}/></p>
<p><a href="${api}?action=downloadBambooLogs">Download the Bamboo log</a></p>
<p><a href="${servlets}offlinelicense">Licence</a></p>
</@page>
