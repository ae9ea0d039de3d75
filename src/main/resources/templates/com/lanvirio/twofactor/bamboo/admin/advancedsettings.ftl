<#include "common.ftl">
<#macro text name label><p><label>${label} <input name="${name}" value="${(.vars[name])!}"></label></p></#macro>
<#macro area name label><p><label>${label}<br><textarea name="${name}" rows="4" cols="80">${(.vars[name])!}</textarea></label></p></#macro>
<#macro choice name options label><p><label>${label} <select name="${name}"><#list options as option><option<#if option == (.vars[name])!""> selected</#if>>${option}</option></#list></select></label></p></#macro>
<@page title="Advanced settings">
<form method="post" action="advancedsettings.action">
<input type="hidden" name="atl_token" value="${xsrfToken!}">
<input type="hidden" name="settingsSubmitted" value="true">
<h2>Remember device</h2>
<p><@checkbox "enableRememberMeDevice" enableRememberMeDevice!false "Allow users to remember a device"/></p>
<@text "rememberMeDeviceDuration" "For how many days (1 to 365)"/>
<h2>Brute force protection</h2>
<p><@checkbox "enableBruteForceProtection" enableBruteForceProtection!false "Lock users after failed attempts"/></p>
<@text "bruteForceNumberOfAttempts" "Attempts (1 to 10)"/>
<@choice name="bruteForceTimeInterval" options=["15 minutes", "30 minutes", "1 hour", "5 hours", "1 day", "7 days", "custom"] label="Lock for"/>
<@text "bruteForceCustomTimeDuration" "Custom lock time"/>
<@choice name="bruteForceCustomTimeInterval" options=["minutes", "hours", "days"] label="Custom lock unit"/>
<@area "emailTemplateBruteForce" "Lock email template"/>
<h2>Mobile authenticator</h2>
<@text "appLabel" "App label"/>
<p><@checkbox "showSupportedAppPopup" showSupportedAppPopup!false "Show the supported apps"/></p>
<p><@checkbox "enableShareSecretKey" enableShareSecretKey!false "Show the secret key to users"/></p>
<h2>One-time codes</h2>
<@text "otpLength" "Length (4 to 8)"/>
<@text "otpValidityDuration" "Valid for minutes (1 to 10)"/>
<@text "emailSubject" "Email subject"/>
<@area "emailTemplate" "Email template ($$username$$, $$otp$$)"/>
<h2>SMS</h2>
<@choice name="smsGateway" options=smsGatewayOptions label="Gateway"/>
<@text "customerKey" "Customer key"/>
<@text "apiKey" "API key"/>
<@text "smsGatewayUrl" "Custom gateway URL (##phone##, ##message##)"/>
<@area "smsTemplate" "SMS template ($$username$$, $$otp$$)"/>
<h2>WebAuthn</h2>
<@choice name="attestationType" options=["none", "indirect", "direct"] label="Attestation"/>
<@choice name="authenticatorType" options=["unspecified", "platform", "cross-platform"] label="Authenticator"/>
<@choice name="userVerification" options=["discouraged", "preferred", "required"] label="User verification"/>
<@choice name="residentKey" options=["false", "true"] label="Resident key"/>
<h2>Duo push notification</h2>
<@text "duoPushNotificationIntegrationKey" "Integration key"/>
<@text "duoPushNotificationSecretKey" "Secret key"/>
<@text "duoPushNotificationHostName" "API host name"/>
<h2>Single sign-on and skipped URLs</h2>
<@text "skip2faUrls" "URLs without 2FA (separated by ;)"/>
<p><@checkbox "ignore2FAAfterSso" ignore2FAAfterSso!false "Skip 2FA after SSO"/></p>
<@text "ssoLoginUrl" "SSO login URLs (separated by ,)"/>
<#if allowByPass2faAfterCrowdSso!false><p><@checkbox "bypass2faAfterCrowdSso" bypass2faAfterCrowdSso!false "Skip 2FA after Crowd SSO"/></p></#if>
<@text "bypass2FACookieDomain" "Bypass cookie domain"/>
<p><@checkbox "crowdSsoEnabled" crowdSsoEnabled!false "Crowd SSO 2FA"/></p>
<@text "keyProvidedByCrowdSso" "Secret key provided by Crowd SSO"/>
<@text "crowdSsoCookieName" "Crowd SSO cookie name"/>
<button type="submit">Save</button>
</form>
</@page>
