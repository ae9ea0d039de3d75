<#include "common.ftl">
<@page title="Settings">
<#if showWelcomePrompt!false>
<div id="welcome"><p>Welcome to two-factor authentication. Choose the methods your users may use below, then set up your own.</p>
<@call "disableWelcomePrompt" "Got it"/></div>
</#if>
<form method="post" action="configure.action">
<input type="hidden" name="atl_token" value="${xsrfToken!}">
<input type="hidden" name="settingsSubmitted" value="true">
<p><@checkbox "enableTwoFactor" enableTwoFactor!false "Enable two-factor authentication"/></p>
<h2>Methods for users</h2>
<p><#list methodLabels as method, label><#if method != "BackupCode"><@checkbox name="twoFactorMethodForUser" checked=(twoFactorMethodForUserList![])?seq_contains(method) label=label value=method/><br></#if></#list></p>
<p><@checkbox "enableBackupMethod" enableBackupMethod!false "Enable backup methods"/></p>
<p><#list ["OtpOverEmail", "OtpOverSms", "SecurityQuestion", "BackupCode"] as method><@checkbox name="backupMethodForUser" checked=(backupMethodForUserList![])?seq_contains(method) label=methodLabels[method] value=method/><br></#list></p>
<p><@checkbox "allowToReconfigureMethod" allowToReconfigureMethod!false "Users may reconfigure their methods"/></p>
<p><@checkbox "enableEnforceCurrentMethod" enableEnforceCurrentMethod!false "Enforce a primary method"/>
<select name="primaryMethodForUser"><#list methodLabels as method, label><#if method != "BackupCode"><option value="${method}"<#if method == primaryMethodForUser!""> selected</#if>>${label}</option></#if></#list></select></p>
<p><@checkbox "showAllConfiguredMethodsDirectly" showAllConfiguredMethodsDirectly!false "Show all configured methods at login"/></p>
<p><@checkbox "showRemaining2FAMethodsAfterConfiguration" showRemaining2FAMethodsAfterConfiguration!false "Show the remaining methods after registration"/></p>
<button type="submit">Save</button>
</form>
<p>Users with 2FA enabled: ${total2faEnabledUsers!0}</p>

<h2>My own methods</h2>
<p>${currentLoggedInUser!}: ${totalMethodsConfiguredByUser!0} configured, default ${currentDefault2faMethod!"none"}.</p>
<#assign configure2fa = servlets + "configure2fa">
<#macro own method configured reset="Reset">
<h3>${methodLabels[method]}: <#if configured!false>configured<#else>not configured</#if></h3>
<#if configured!false>
<@call "SetAsDefault2fa" "Make default" {"method": method}/>
<@call reset "Reset" {"method": method} baseUrl + "/admin/twofactor/configure.action?reset=success&method=" + method/>
<#else><#nested></#if>
</#macro>
<@own "GoogleAuthenticator" googleAuthenticatorConfigured>
<p><img src="data:image/jpeg;base64,${qrcode!}" alt="QR code"></p>
<#if shareSecretKey!false><p>Secret key: <code>${secretKey!}</code></p></#if>
<form class="call" data-url="${configure2fa}" data-reload="true"><input type="hidden" name="method" value="GoogleAuthenticator"><label>Code <input name="otp"></label> <button>Verify</button></form>
</@own>
<#if smtpConfigured!false><@own "OtpOverEmail" otpOverEmailConfigured>
<@call "SendOtpOverEmail" "Send code"/>
<form class="call" data-url="${configure2fa}" data-reload="true"><input type="hidden" name="method" value="OtpOverEmail"><label>Code <input name="otp"></label> <button>Verify</button></form>
</@own></#if>
<#if smsGatewayConfigured!false><@own "OtpOverSms" otpOverSmsConfigured>
<@call "SendOtpOverSms" "Send code"><label>Country code <input name="countryCode" value="+1"></label> <label>Mobile number <input name="mobileNumber"></label></@call>
<form class="call" data-url="${configure2fa}" data-reload="true"><input type="hidden" name="method" value="OtpOverSms"><label>Country code <input name="countryCode" value="+1"></label> <label>Mobile number <input name="mobileNumber"></label> <label>Code <input name="otp"></label> <button>Verify</button></form>
</@own></#if>
<@own "SecurityQuestion" securityQuestionConfigured>
<form class="call" data-url="${configure2fa}" data-reload="true"><input type="hidden" name="method" value="SecurityQuestion">
<#list securityQuestionNumber![] as label><p>${label} <select name="question_${label?index}"><#list questionList![] as question><option>${question}</option></#list></select> <input name="answer_${label?index}"></p></#list>
<p>Your question <input name="custom_question"> <input name="custom_answer"></p><button>Save</button></form>
</@own>
<#if duoPushNotificationSettingsConfigured!false><@own "DuoPushNotification" duoPushNotificationConfigured>
<#if (duoPushNotificationEnrollPortalUrl!"")?starts_with("http")><p><a href="${duoPushNotificationEnrollPortalUrl}">Enrol with Duo</a></p></#if>
<form class="call" data-url="${configure2fa}" data-reload="true"><input type="hidden" name="method" value="DuoPushNotification"><button>Send a push</button></form>
</@own></#if>
<#if sslSetup!false>
<script>var moWebAuthn = '${baseUrl}/plugins/servlet/webAuthn/';</script>
<#include "../webauthn.vm" parse=false>
<#list {"WebAuthn": webAuthnConfigured, "YubikeyHardwareTokenAsU2F": u2fHardwareTokenConfigured} as method, configured>
<#if (twoFactorMethodForUserList![])?seq_contains(method)><@own method=method configured=configured reset=(method == "WebAuthn")?then("clear_previous_credentials_for_webAuthn", "Reset")>
<form class="call" data-url="${configure2fa}" data-reload="true"><input type="hidden" name="method" value="${method}"><input type="hidden" name="isWebAuthn" value="true">
<button type="button" onclick="moRegister(this.form, '${attestationType!}', '${authenticatorType!}', '${userVerification!}', '${residentKey!}')">Register</button></form>
</@own></#if>
</#list>
</#if>
<h3>Backup codes: <#if backupCodeConfigured!false>configured<#else>not configured</#if></h3>
<#if backupCodeConfigured!false>
<p><a href="${downloadBackupCodeUrl!}">Download the codes</a></p>
<@call "ChangeBackupCode" "New codes"/> <@call "DisableBackupCode" "Turn off"/>
<#else><@call "EnableBackupCode" "Create codes"/></#if>

<h2>Reset</h2>
<p><a href="${servlets}moconfreset">Reset all settings of the plug-in</a></p>
</@page>
