<#assign adminPages = {"configure": "Settings", "advancedsettings": "Advanced settings", "adaptiveauthentication": "IP rules",
    "userdetails": "Users and groups", "lookandfeel": "Look and feel", "auditlogs": "Audit logs", "troubleshooting": "Troubleshooting"}>
<#assign methodLabels = {"GoogleAuthenticator": "Mobile authenticator", "OtpOverEmail": "OTP over email", "OtpOverSms": "OTP over SMS",
    "SecurityQuestion": "Security questions", "YubikeyHardwareTokenAsU2F": "Hardware token (U2F)", "WebAuthn": "WebAuthn",
    "DuoPushNotification": "Duo push notification", "BackupCode": "Backup codes"}>
<#assign api = baseUrl + "/plugins/servlet/twofactor/moapi">
<#assign servlets = baseUrl + "/plugins/servlet/twofactor/">

<#macro page title>
<!DOCTYPE html>
<html><head><title>${title} - Two Factor Authentication</title></head><body>
<h1>Two Factor Authentication: ${title}</h1>
<p><a href="${baseUrl}/">Dashboard</a><#list adminPages as name, label> | <a href="${baseUrl}/admin/twofactor/${name}.action">${label}</a></#list></p>
<#list actionErrors as error><p class="error">${error}</p></#list>
<#list actionMessages as message><p class="success">${message}</p></#list>
<p id="result"></p>
<#nested>
<script>
document.querySelectorAll('form.call').forEach(function (form) {
    form.addEventListener('submit', function (event) {
        event.preventDefault();
        fetch(form.dataset.url, {method: 'POST', body: new URLSearchParams(new FormData(form))}).then(function (response) {
            return response.text().then(function (text) {
                document.getElementById('result').textContent = response.status + ' ' + text;
                if (response.ok) {
                    if (form.dataset.next) {
                        location.href = form.dataset.next;
                    } else if (form.dataset.reload) {
                        location.reload();
                    }
                }
            });
        });
    });
});
</script>
</body></html>
</#macro>

<#-- A form posted to the ajax servlet: the action, hidden values, an optional field markup, a button. -->
<#macro call action button values={} next="">
<form class="call" data-url="${api}" data-reload="true"<#if next?has_content> data-next="${next}"</#if>><input type="hidden" name="action" value="${action}"><#list values as name, value><input type="hidden" name="${name}" value="${value}"></#list><#nested> <button>${button}</button></form>
</#macro>

<#macro pager pages url>
<#if (pages!0) gt 1><p>Pages: <#list 1..pages as p><a href="${url}&startIndex=${(p - 1) * 20 + 1}&endIndex=${p * 20}">${p}</a> </#list></p></#if>
</#macro>

<#macro checkbox name checked label value="true">
<label><input type="checkbox" name="${name}" value="${value}"<#if checked> checked</#if>> ${label}</label>
</#macro>
