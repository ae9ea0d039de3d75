<#include "common.ftl">
<#assign templates = {"welcomeMessageTemplate": "Welcome", "configureGoogleAuthenticatorTemplate": "Set up a mobile authenticator",
    "validateGoogleAuthenticatorTemplate": "Mobile authenticator code", "configureSecurityQuestionTemplate": "Set up security questions",
    "validateSecurityQuestionTemplate": "Security questions", "configureOtpOverEmailTemplate": "Set up OTP over email",
    "validateOtpOverEmailTemplate": "OTP over email", "configureBackupCodeTemplate": "Backup codes", "validateBackupCodeTemplate": "Backup code",
    "lockedUsersTemplate": "Locked user", "blocklistIpTemplate": "Blocked address", "configureU2FHardwareTokenTemplate": "Set up a hardware key",
    "validateU2FHardwareTokenTemplate": "Hardware key", "configureDuoPushNotificationTemplate": "Set up Duo push",
    "validateDuoPushNotificationTemplate": "Duo push", "configureWebAuthenticationTemplate": "Set up WebAuthn",
    "validateWebAuthenticationTemplate": "WebAuthn"}>
<@page title="Look and feel">
<form method="post" action="lookandfeel.action">
<input type="hidden" name="atl_token" value="${xsrfToken!}">
<input type="hidden" name="settingsSubmitted" value="true">
<#list templates as name, label>
<h2>${label}</h2>
<p><textarea id="${name}" name="${name}" rows="8" cols="100">${(.vars[name])!}</textarea><br>
<button type="button" onclick="preview('${name}')">Preview</button></p>
</#list>
<button type="submit">Save</button>
</form>
<script>
function preview(name) {
    var body = new URLSearchParams();
    body.set('templatePage', document.getElementById(name).value);
    fetch('${servlets}testtemplate', {method: 'POST', body: body}).then(function () {
        window.open('${servlets}testtemplate', 'preview');
    });
}
</script>
</@page>
