/*
 * Keeps the two-factor plugin's global configuration and per-user data in one SAL PluginSettings
 * store, and answers license questions through the UPM license manager, with a fallback to offline
 * license settings. Most getters read one fixed key, cast the raw object, and return a default
 * when the value is absent, blank or unparseable. Setters normalise their input before writing it
 * back: booleans and numbers are stored as strings, while lists and maps are stored as objects.
 * Per-user settings travel as a JSON string under a key made of a prefix plus the username,
 * written by hand and read back with Gson. List operations such as adding a configured user or
 * deleting a user read a whole list, change it, and write it back. clearPluginSettings and
 * removeUserSettings delete the keys they name.
 */
package com.lanvirio.twofactor.common;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Primary settings storage layer for the two-factor plugin
public class MoTwoFactorCommonPluginSettings {// In here loads of setters and getters are defined
    /**
     * Every accessor reads and writes through this one field. It starts as the global settings
     * from the factory, and setPluginSettings can replace it. After a replacement, every later
     * get, put and remove goes to the new store.
     */
    private PluginSettings pluginSettings;// Note: To get and set the values in plugin database
    /**
     * Source of the installed license. getLicense returns an option-like value, so each use checks
     * isDefined before calling get, or relies on an earlier check that proved a license is
     * present.
     */
    private PluginLicenseManager pluginLicenseManager;
    private PluginSettingsFactory pluginSettingsFactory;
    /**
     * Consulted only for the offline-license fallback. That happens when no installed license is
     * defined, or when the installed one is not valid and is neither evaluation nor subscription.
     * In both cases the platform text must not be 'confluence' and datacenter mode must be off.
     */
    private MoOfflineLicenseSettings offlineLicenseSettings;
    /**
     * Used only to read the text for 'my.plugin.platform'. Its value decides whether the
     * offline-license fallback in the license checks may apply.
     */
    private I18nResolver i18nResolver;
    /**
     * Used only by getRequestInfo, which logs the collected header names at debug level.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorCommonPluginSettings.class);

    /**
     * createGlobalSettings is called once here, so the keys this class writes live in the
     * application-wide scope rather than in a project or space scope. The other collaborators are
     * kept as given and used only by the license methods and getRequestInfo.
     */
    public MoTwoFactorCommonPluginSettings(PluginLicenseManager pluginLicenseManager, PluginSettingsFactory pluginSettingsFactory, MoOfflineLicenseSettings offlineLicenseSettings, I18nResolver i18nResolver) {// Constructor
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.pluginSettings = this.pluginSettingsFactory.createGlobalSettings();
        this.pluginLicenseManager = pluginLicenseManager;
        this.offlineLicenseSettings = offlineLicenseSettings;
        this.i18nResolver=i18nResolver;
    }
    /**
     * Returns the license edition read as a user count. With no license defined the result stays
     * 0. With a license it is the edition cast to Integer. If any step throws, for example when
     * the edition option is empty or the cast fails, the result is -1. Callers can therefore tell
     * 'no license' (0) apart from 'license unreadable' (-1).
     */
    public int getMaxUsers() {

		int t = 0;
        try {
            if (this.pluginLicenseManager.getLicense().isDefined())
                t = (Integer) ((PluginLicense) this.pluginLicenseManager.getLicense().get()).getEdition().get();
        } catch (Exception e) {
            // Any exception, whatever its kind, ends the method here with -1; nothing is logged.
            return -1;
        }
        return t;
    }

    /**
     * Swaps the backing store for all later calls. Nothing is copied across, so values written to
     * the old store are visible only if the new store already holds them under the same keys.
     */
    public void setPluginSettings(PluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
 /*###setters & getters####*/

    public String getSecret() {
        // Returns a fixed string. No key is read, and no setter in this class changes the result.
        return "80000";
    }

    public Boolean getEnableTwoFactor() {// returns flag for enabling 2fa
        // BooleanUtils.toBoolean returns a primitive false for a missing key or for any text that
        // is not one of its recognised true words ('true', 'yes', 'on' and similar, in any case).
        // A never-set flag therefore reads as false. Examples: null gives false, 'TRUE' gives
        // true, 'enabled' gives false.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR")), false);
    }// toBooleanDefaultIfNull Checks if value is null

    public void setEnableTwoFactor(Boolean enableTwoFactor) {
        // The four-argument toString maps a null argument to the string 'false'. Passing null
        // stores the same value as Boolean.FALSE, and the key always holds text that the getter
        // can parse.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR", BooleanUtils.toString(enableTwoFactor, "true", "false", "false"));
    }

    /**
     * Unlike most flags here, a missing key means TRUE; only a stored string that is not a true
     * word turns the flag off. Because clearPluginSettings removes this key, a reset switches the
     * flag back on. Examples: null gives TRUE, 'false' gives false, 'yes' gives true.
     */
    public Boolean getEnableTwoFactorForSoftware() {
        Object enableTwoFactorForSoftware = this.pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE");
        if (enableTwoFactorForSoftware == null) {
            return Boolean.TRUE;
        } else {
            return BooleanUtils.toBoolean((String) enableTwoFactorForSoftware);
        }
    }

    public void setEnableTwoFactorForSoftware(Boolean enableTwoFactorSoftware) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE", BooleanUtils.toString(enableTwoFactorSoftware, "true", "false", "false"));
    }

    /**
     * Follows the same default-true rule as getEnableTwoFactorForSoftware: a missing key gives
     * TRUE, and a stored 'false' gives false. The key is also removed by clearPluginSettings, so a
     * reset turns it back on.
     */
    public Boolean getEnableTwoFactorForJsd() {
        Object enableTwoFactorForJSD = this.pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_JSD");
        if (enableTwoFactorForJSD == null) {
            return Boolean.TRUE;
        } else {
            return BooleanUtils.toBoolean((String) enableTwoFactorForJSD);
        }
    }

    public void setEnableTwoFactorForJsd(Boolean enableTwoFactorJsd) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_JSD", BooleanUtils.toString(enableTwoFactorJsd, "true", "false", "false"));
    }

    /**
     * A blank or missing value falls back to 'UserAction' first, and spaces are stripped
     * afterwards. A stored 'User Action' therefore comes back as 'UserAction'. Only the space
     * character is removed; tabs and other whitespace stay.
     */
    public String getUserManagementSelectedAction() {
        String userManagementSelectedAction = StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_USER_MANAGEMENT_SELECTED_ACTION"), "UserAction");
        userManagementSelectedAction = userManagementSelectedAction.replaceAll(" ", ""); // to avoid the names having space and we can use it after the set
        return userManagementSelectedAction;
    }

    public void setUserManagementSelectedAction(String userManagementSelectedAction) {
        // The argument must be non-null because replaceAll runs on it before any blank check.
        // Stripping spaces first means input of only spaces, such as '   ', becomes '' and is then
        // replaced by 'UserAction'.
        userManagementSelectedAction = userManagementSelectedAction.replaceAll(" ", "");
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_USER_MANAGEMENT_SELECTED_ACTION", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(userManagementSelectedAction, "UserAction")));
    }

    public Boolean getEnableBackupMethod() {
        // A missing key or any unrecognised text reads as false, so backup methods are off until
        // 'true' is stored through the setter.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_BACKUP_METHOD")), false);
    }

    public void setEnableBackupMethod(Boolean enableBackupMethod) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_BACKUP_METHOD", BooleanUtils.toString(enableBackupMethod, "true", "false", "false"));
    }

    public void setShowWelcomePrompt(Boolean showWelcomePrompt) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_WELCOME_PROMPT", BooleanUtils.toString(showWelcomePrompt, "true", "false", "false"));
    }

    public Boolean getShowWelcomePrompt() {
        // defaultString supplies 'true' only for null. A missing key therefore reads as true. A
        // stored empty string stays '' and reads as false, because toBoolean('') is false. The
        // setter never writes '', since it maps null to 'false'.
        return BooleanUtils.toBoolean(StringUtils.defaultString((String) pluginSettings.get("lanvirio.twofactor.MO2FA_WELCOME_PROMPT"), "true"));
    }

    /**
     * The caller supplies the fallback, and spaces are stripped after defaulting, so both stored
     * and fallback values lose their spaces; a fallback of 'My App' is returned as 'MyApp'. When
     * nothing non-blank is stored, defaultValue must be non-null, because replaceAll runs on the
     * result.
     */
    public String getAppLabel(String defaultValue) {
        String appLabel = StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_APP_LABEL"), defaultValue);
        appLabel = appLabel.replaceAll(" ", "");
        return appLabel;
    }

    public void setAppLabel(String appLabel, String defaultValue) {
        // The label must be non-null. If it is blank after its spaces are removed, defaultValue is
        // stored instead. trimToEmpty then turns a null default into '' and removes any
        // surrounding tabs or newlines that the space stripping left behind.
        appLabel = appLabel.replaceAll(" ", ""); // to avoid the names having space and we can use it after the set
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_APP_LABEL", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(appLabel, defaultValue)));
    }

    public Boolean getEnableRememberMeDevice() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_REMEMBER_ME_DEVICE")), false);
    }

    public void setEnableRememberMeDevice(Boolean enableRememberMeDevice) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_REMEMBER_ME_DEVICE", BooleanUtils.toString(enableRememberMeDevice, "true", "false", "false"));
    }

    /**
     * isDigits accepts only non-empty text made entirely of digits. Null, '', '-3' and '1.5' all
     * fall through to the default of 1, while '30' returns 30. No upper or lower bound is checked,
     * so '0' returns 0.
     */
    public Integer getRememberMeDeviceDuration() {
        String rememberMeDeviceDuration = (String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_REMEMBER_ME_DEVICE_DURATION");
        if (NumberUtils.isDigits(rememberMeDeviceDuration))
            return NumberUtils.createInteger(rememberMeDeviceDuration);
         else
            return 1;// Returns 1 by default
    }

    public String getDuoPushNotificationIntegrationKey() {
        // Returns '' rather than null when the key is missing or blank, so callers can test for
        // emptiness without a null check.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY"), "");
    }

    public void setDuoPushNotificationIntegrationKey(String pushNotificationIntegrationKey) {
        // defaultIfBlank followed by trimToEmpty turns null, '' and whitespace-only input into ''.
        // Real values lose their surrounding whitespace, so '  abc ' is stored as 'abc'.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(pushNotificationIntegrationKey, "")));
    }

    public String getDuoPushNotificationSecretKey() {
        // Returns '' when nothing is stored; the value is read as plain text from the store.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY"), "");
    }

    public void setDuoPushNotificationSecretKey(String pushNotificationSecretKey) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(pushNotificationSecretKey, "")));
    }

    public String getDuoPushNotificationHostName() {
        // Returns '' when unset. The setter trims the host name, so a stored value never carries
        // leading or trailing spaces.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME"), "");
    }

    public void setDuoPushNotificationHostName(String pushNotificationHostName) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(pushNotificationHostName, "")));
    }

    public String getConfigureDuoPushNotificationTemplate() {
        // Template text is returned as stored. Only a blank or missing value is replaced, and it
        // becomes ''.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_DUO_PUSH_NOTIFICATION_TEMPLATE"), "");
    }

    public void setConfigureDuoPushNotificationTemplate(String duoPushNotificationTemplate) {
        // Unlike the key setters, templates are stored exactly as given, with no trimming or
        // defaulting. Surrounding whitespace is kept, and a blank template reads back as ''
        // through the getter.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_DUO_PUSH_NOTIFICATION_TEMPLATE", duoPushNotificationTemplate);
    }

    public String getValidateDuoPushNotificationTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_TEMPLATE"), "");
    }

    public void setValidateDuoPushNotificationTemplate(String duoPushNotificationTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_TEMPLATE", duoPushNotificationTemplate);
    }

    public void setRememberMeDeviceDuration(Integer rememberMeDeviceDuration) {
        // String.valueOf turns a null Integer into the text 'null'. The getter's isDigits check
        // rejects that text, so storing null later reads back as the default of 1. A negative
        // number is stored as '-5', which the getter also treats as unset.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_REMEMBER_ME_DEVICE_DURATION", String.valueOf(rememberMeDeviceDuration));
    }

    /**
     * Returns the semicolon-separated list written by setSkip2faUrls, or '' when none is stored.
     */
    public String getSkip2faUrls() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_SKIP_2FA_URLS"), "");
    }

    public void setSkip2faUrls(String skip2faUrls) {
        // The argument must be non-null. split drops trailing empty pieces but keeps inner ones. '
        // /a ; /b ;;' therefore becomes '/a;/b', while '/a;;/b' keeps its empty middle entry and
        // is stored as '/a;;/b'. A string of only separators, such as ';;', splits into no pieces
        // at all.
        String[] urls = skip2faUrls.split(";");
        for (int index = 0; index < urls.length; index++) {
            // Each piece is trimmed in place inside the array, so the join below uses the cleaned
            // values. split never yields null elements, so trim always receives text here.
            urls[index] = StringUtils.trim(urls[index]);

        }
        skip2faUrls = StringUtils.join(urls, ";"); // converting array to the semicolon separated string
        // Input such as '   ' or ';;' has become '' by this point and is stored as ''. A non-empty
        // joined string is stored unchanged apart from a final trim.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_SKIP_2FA_URLS", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(skip2faUrls, "")));
    }

    public String getClientIpRequestHeader() {
        // When nothing is stored, the header name 'X-FORWARDED-FOR' is returned. The setter
        // applies the same default, so getter and setter agree on blank input.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_CLIENT_IP_REQUEST_HEADER"), "X-FORWARDED-FOR");
    }

    public void setClientIpRequestHeader(String clientIpRequestHeader) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_CLIENT_IP_REQUEST_HEADER", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(clientIpRequestHeader, "X-FORWARDED-FOR")));
    }

    public Boolean getIgnore2FAAfterSso() {
        // The explicit null check gives FALSE for a missing key. Any stored string goes through
        // toBoolean, so 'yes' and 'on' also count as true.
        Object ignore2FAAfterSso = this.pluginSettings.get("lanvirio.twofactor.MO2FA_IGNORE_2FA_AFTER_SSO");
        if (ignore2FAAfterSso == null) {
            return Boolean.FALSE;
        } else {
            return BooleanUtils.toBoolean((String) ignore2FAAfterSso);
        }
    }

    public void setIgnore2FAAfterSso(Boolean ignore2FAAfterSso) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_IGNORE_2FA_AFTER_SSO", BooleanUtils.toString(ignore2FAAfterSso, "true", "false", "false"));
    }

    public String getSsoLoginUrl() {
        // Returns '' when unset. The setter stores the URL untrimmed and without a default, so any
        // whitespace the caller passes is kept.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_SSO_LOGIN_URL"), "");
    }

    public void setSsoLoginUrl(String ssoLoginUrl) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_SSO_LOGIN_URL", ssoLoginUrl);
    }

    /**
     * A missing key reads as FALSE, and stored text must be a recognised true word to read as
     * true.
     */
    public Boolean getCrowdSsoEnabled() {
        Object crowdSsoEnabled = this.pluginSettings.get("lanvirio.twofactor.MO2FA_CROWD_SSO_ENABLED");
        if (crowdSsoEnabled == null) {
            return Boolean.FALSE;
        } else {
            return BooleanUtils.toBoolean((String) crowdSsoEnabled);
        }
    }

    public void setCrowdSsoEnabled(Boolean crowdSsoEnabled) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_CROWD_SSO_ENABLED", BooleanUtils.toString(crowdSsoEnabled, "true", "false", "false"));
    }

    public String getSecretKeyProvidedByCrowdSso() {
        // Returns '' when nothing is stored. The setter writes its argument as is, so a value with
        // surrounding whitespace reads back unchanged.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO"), "");
    }

    public void setSecretKeyProvidedByCrowdSso(String keyProvidedByCrowdSso) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO", keyProvidedByCrowdSso);
    }

    public String getCrowdSsoCookieName() {
        // When nothing is stored, returns the same literal cookie name that setCrowdSsoCookieName
        // uses as its fallback.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_CROWD_SSO_COOKIE_NAME"), "crowd.token_key");
    }

    public void setCrowdSsoCookieName(String crowdSsoCookieName) {
        // Unlike the trimming setters, a non-blank name is stored untrimmed, so ' abc ' keeps its
        // spaces. A null or blank name is replaced before the put, so this key never holds blank
        // text.
        if (StringUtils.isBlank(crowdSsoCookieName))// Falls back to the default Crowd cookie name
            crowdSsoCookieName = "crowd.token_key";
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_CROWD_SSO_COOKIE_NAME", crowdSsoCookieName);
    }

    public String getBypass2FACookieDomain() {
        // Returns '' when unset. The setter trims the domain, so a stored value never has
        // surrounding whitespace.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_BYPASS_2FA_DOMAIN"), "");
    }

    public void setBypass2FACookieDomain(String bypass2FACookieDomain) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_BYPASS_2FA_DOMAIN", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(bypass2FACookieDomain, "")));
    }

    /**
     * A missing key gives a new empty list that is not stored. Callers who add to it must pass it
     * to setBackupMethodForUserList, or the change is lost. A stored value is returned after an
     * unchecked cast to ArrayList.
     */
    public List< String > getBackupMethodForUserList() {
        Object value = this.pluginSettings.get("lanvirio.twofactor.MO2FA_BACKUP_METHODS_FOR_USER");

        if (value == null) {
            return new ArrayList<>();
        } else
            return (ArrayList< String >) value;
    }

    public void setBackupMethodForUserList(List< String > backupMethodList) {
        // The list is stored as an object, not as text. clearPluginSettings removes this key along
        // with the others.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_BACKUP_METHODS_FOR_USER", backupMethodList);
    }

    /**
     * Read-modify-write. The list is fetched, the name is appended only if absent, and the whole
     * list is written back. A repeated call for the same user leaves the store untouched. Writing
     * back matters because the empty list returned for a missing key is not stored by the getter.
     */
    public void addTo2FAConfiguredUsersList(String username) {
        List< String > configuredUsers = getListOf2FAConfiguredUsers();
        if (!configuredUsers.contains(username)) {
            configuredUsers.add(username);
            setListOf2FAConfiguredUsers(configuredUsers);
        }
    }

    public List< String > getListOf2FAConfiguredUsers() {
        // The key is read twice: once for the null check and once for the value that is returned.
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST") != null)
            return (List< String >) pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST");
        else
            return new ArrayList<>();
    }

    /**
     * Replaces the whole configured-users list. Both addTo2FAConfiguredUsersList and
     * deleteUserAction end with this call.
     */
    public void setListOf2FAConfiguredUsers(List< String > configuredUsers) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST", configuredUsers);
    }

    public String getEncryptionKey() {
        // Returns '' when nothing is stored. The setter trims its argument and turns null or blank
        // into ''.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_ENCRYPTION_KEY"), "");
    }

    public void setEncryptionKey(String encryptionKey) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ENCRYPTION_KEY", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(encryptionKey, "")));
    }

    public String getOfflineLicenseKey() {
        // Returns '' when no offline key has been saved. This method does not validate the key;
        // validation goes through the offline license settings object.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_KEY"), "");
    }

    public void setOfflineLicenseKey(String licenseKey) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_OFFLINE_LICENSE_KEY", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(licenseKey, "")));
    }

    /**
     * A missing key gives a new, unstored empty list. Changes to the logs persist only after
     * setAuditLogs writes the list back.
     */
    public List< String > getAuditLogs() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_AUDIT_LOGS") != null)
            return (List< String >) pluginSettings.get("lanvirio.twofactor.MO2FA_AUDIT_LOGS");
        else
            return new ArrayList<>();
    }

    public void setAuditLogs(List< String > auditLogList) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_AUDIT_LOGS", auditLogList);
    }

    /**
     * Serialises the whole settings object and stores it under the USERNAME_PREFIX key with the
     * username appended directly, with no separator; user 'alice' gets the prefix key followed by
     * 'alice'. Any earlier entry for that user is replaced in full, not merged. getUserSettings
     * and removeUserSettings build the same key.
     */
    public void setUserSettings(String username, MoTwoFactorCommonUserSettings userRelatedSettings) {
        JsonObject jsonObject = convertToJsonObject(userRelatedSettings);
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_USERNAME_PREFIX" + username, jsonObject.toString());
    }

    public void setIsWebAuthnConfigured(String username, Boolean isWebAuthnConfigured) {
        // The per-user flag key is likewise built by appending the username to a fixed prefix. A
        // null argument is stored as 'false'.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_IS_WEBAUTHN_CONFIGURED" + username, BooleanUtils.toString(isWebAuthnConfigured, "true", "false", "false"));
    }

    public Boolean getIsWebAuthnConfigured(String username) {
        // A missing key, or text that is not a recognised true word, gives false.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_IS_WEBAUTHN_CONFIGURED" + username)), false);
    }

    /**
     * A missing entry gives a new default settings object that is not stored, so changes to it
     * persist only through setUserSettings. A stored value must be a JSON object string, because
     * getFromJsonObject requires an object root.
     */
    public MoTwoFactorCommonUserSettings getUserSettings(String username) {
        Object userRelatedSettings = pluginSettings.get("lanvirio.twofactor.MO2FA_USERNAME_PREFIX" + username);
        if (userRelatedSettings != null) {
            MoTwoFactorCommonUserSettings twoFactorUserClass = getFromJsonObject((String) userRelatedSettings);
            return twoFactorUserClass;
        } else
            return new MoTwoFactorCommonUserSettings();
    }

    /**
     * A missing key gives a new empty list. deleteUserAction reads this list, removes the user,
     * and writes it back.
     */
    public List< String > getEnable2FAForUsersList() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST") != null)
            return (List< String >) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST");
        else
            return new ArrayList<>();
    }

    public void setEnable2FAForUsersList(List< String > enable2FAFor) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST", enable2FAFor);
    }

    /**
     * Same pattern as the enable list: an empty, unstored list when the key is missing, with any
     * change written back through the setter.
     */
    public List< String > getDisable2FAForUsersList() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_DISABLE_2FA_USERS_LIST") != null)
            return (List< String >) pluginSettings.get("lanvirio.twofactor.MO2FA_DISABLE_2FA_USERS_LIST");
        else
            return new ArrayList<>();
    }

    public void setDisable2FAForUsersList(List< String > disable2FAFor) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_DISABLE_2FA_USERS_LIST", disable2FAFor);
    }

    /**
     * Returns the stored group names, or a fresh empty list. deleteGroupAction edits this list and
     * writes it back.
     */
    public List< String > getEnable2FAForGroupsList() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST") != null)
            return (List< String >) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST");
        else
            return new ArrayList<>();
    }

    public void setEnable2FAForGroupsList(List< String > enable2FAFor) {
        pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST", enable2FAFor);
    }

    public Boolean getEnable2FAForAllUsers() {
        // A missing key reads as false, so 2FA for all users is off until 'true' is stored.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_2FA_FOL_ALL_USERS")), false);
    }

    public void setEnable2FAForAllUsers(Boolean enableTwoFactorForAllUsers) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_2FA_FOL_ALL_USERS", BooleanUtils.toString(enableTwoFactorForAllUsers, "true", "false", "false"));
    }

    public void setEnableDebugLogs(Boolean enableDebugLogs) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_IS_DEBUGLOGS_ENABLED", BooleanUtils.toString(enableDebugLogs, "true", "false", "false"));
    }

    /**
     * Reads false unless a true word is stored. clearPluginSettings removes this key, which turns
     * the flag back off.
     */
    public Boolean getEnableDebugLogs() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_IS_DEBUGLOGS_ENABLED")), false);
    }

    public void setBypass2faAfterCrowdSso(Boolean bypass2faAfterCrowdSso) // To Bypass the 2fa after Crowd sso
    {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_BYPASS_2FA_AFTER_CROWDSSO", BooleanUtils.toString(bypass2faAfterCrowdSso, "true", "false", "false"));
    }
    public Boolean getBypass2faAfterCrowdSso() {
        // The flag reads false until set; a null passed to the setter is stored as 'false'.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_BYPASS_2FA_AFTER_CROWDSSO")), false);
    }

    public void setAllowByPass2faAfterCrowdSso(Boolean allowByPass2faAfterCrowdSso)// To allow bypassing the 2fa after Crowd sso login
    {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ALLOW_BYPASS_2FA_AFTER_CROWDSSO", BooleanUtils.toString(allowByPass2faAfterCrowdSso, "true", "false", "false"));
    }

    public Boolean getAllowByPass2faAfterCrowdSso() {
        // This is a separate key from MO2FA_BYPASS_2FA_AFTER_CROWDSSO. clearPluginSettings removes
        // that key but not this one.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_ALLOW_BYPASS_2FA_AFTER_CROWDSSO")), false);
    }

    public String getIpManagementSelectedAction() {
        // Falls back to 'WhitelistIpAction' and then strips spaces, following the same rule as
        // getUserManagementSelectedAction.
        String ipManagementSelectedAction = StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_IP_MANAGEMENT_SELECTED_ACTION"), "WhitelistIpAction");
        ipManagementSelectedAction = ipManagementSelectedAction.replaceAll(" ", ""); // to avoid the names having space and we can use it after the set
        return ipManagementSelectedAction;
    }

    public void setIpManagementSelectedAction(String ipManagementSelectedAction) {
        // The argument must be non-null. Input of only spaces becomes '' and is replaced by
        // 'WhitelistIpAction'.
        ipManagementSelectedAction = ipManagementSelectedAction.replaceAll(" ", "");
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_IP_MANAGEMENT_SELECTED_ACTION", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(ipManagementSelectedAction, "WhitelistIpAction")));
    }

    public void setWhitelistIpAddresses(List< String > whitelistIpAddresses) {
        // The list is stored as an object. The IP-to-message map under a separate key is written
        // by setWhitelistIpAddressWithMessages.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES", whitelistIpAddresses);
    }

    public List< String > getWhitelistIpAddresses() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES") != null)
            return (List< String >) pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES");
        else
            return new ArrayList<>();
    }

    public void setWhitelistIpAddressWithMessages(Map< String, String > whitelistIpAddressAndMessagesInMap) {
        // Stores the map of IP address to message as one object. The getter returns a new empty
        // HashMap when the key is missing.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP", whitelistIpAddressAndMessagesInMap);
    }

    public Map< String, String > getWhitelistIpAddressWithMessages() {
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP") != null)
            return (Map< String, String >) pluginSettings.get("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP");
        else
            return new HashMap<>();
    }

    public void setBlacklistIpAddresses(List< String > blacklistIpAddresses) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES", blacklistIpAddresses);
    }

    public List< String > getBlacklistIpAddresses() {
        // A missing key gives a new empty list that is not stored; writes go through
        // setBlacklistIpAddresses.
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES") != null)
            return (List< String >) pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES");
        else
            return new ArrayList<>();
    }

    public void setBlacklistIpAddressWithMessages(Map< String, String > blacklistIpAddressAndMessagesInMap) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP", blacklistIpAddressAndMessagesInMap);
    }

    public Map< String, String > getBlacklistIpAddressWithMessages() {
        // Same rule as the allow-list map: a fresh, unstored HashMap when nothing has been saved.
        if (pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP") != null)
            return (Map< String, String >) pluginSettings.get("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP");
        else
            return new HashMap<>();
    }

    public void setLockedUserDetails(Map<String, String> lockedUserDetails) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_LOCKED_USERS_DETAILS", lockedUserDetails);
    }

    public Map<String, String> getLockedUserDetails() {
        // One read and an unchecked cast. A null result is replaced by a new, unstored map, so
        // callers must call setLockedUserDetails to keep any entries they add.
        Map<String, String> lockedUserDetails = (Map<String, String>) this.pluginSettings.get("lanvirio.twofactor.MO2FA_LOCKED_USERS_DETAILS");
        if (lockedUserDetails == null)
            return new HashMap<>();
        else
            return lockedUserDetails;
    }

    public Boolean getAutoDeleteAuditLogs() {
        // This getter uses toBooleanObject, which returns null for a missing key or unrecognised
        // text, so the default true actually applies. Examples: null gives true, 'false' gives
        // false, 'maybe' gives true. Auto-delete is therefore on until explicitly switched off.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBooleanObject((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_AUTO_DELETE_AUDIT_LOGS")), true);
    }

    public void setAutoDeleteAuditLogs(Boolean autoDeleteAuditLogs) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_AUTO_DELETE_AUDIT_LOGS", BooleanUtils.toString(autoDeleteAuditLogs, "true", "false", "false"));
    }

    /**
     * Digits-only text is parsed, and anything else gives 60. '90' returns 90, while '', '-1' and
     * a stored 'null' all return 60.
     */
    public Integer getDaysForAutoDeleteLogs() {
        String autoDeleteLogsAfterDays = (String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS");
        if (NumberUtils.isDigits(autoDeleteLogsAfterDays))
            return NumberUtils.createInteger(autoDeleteLogsAfterDays);
         else
            return 60;// Returns 60 by default
    }

    public void setDaysForAutoDeleteLogs(Integer autoDeleteLogsAfterDays) {
        // A null argument is stored as 'null', which the getter then reads back as 60.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS", String.valueOf(autoDeleteLogsAfterDays));
    }

    public Boolean getEnableBruteForceProtection() {
        // Reads false until 'true' is stored, so brute-force protection starts disabled.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_BRUTE_FORCE_PROTECTION")), false);
    }

    public void setEnableBruteForceProtection(Boolean enableBruteForceProtection) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_BRUTE_FORCE_PROTECTION", BooleanUtils.toString(enableBruteForceProtection, "true", "false", "false"));
    }

    public Integer getBruteForceNumberOfAttempts() {
        // Digits-only text is parsed; a missing or non-numeric value gives 3 attempts. '0' passes
        // the check and returns 0, since no range is enforced.
        String bruteForceNumberOfAttempts = (String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS");
        if (NumberUtils.isDigits(bruteForceNumberOfAttempts))
            return NumberUtils.createInteger(bruteForceNumberOfAttempts);
         else
            return 3;
    }

    public void setBruteForceNumberOfAttempts(Integer bruteForceNumberOfAttempts) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS", String.valueOf(bruteForceNumberOfAttempts));
    }

    public String getBruteForceTimeInterval() {
        // Stored as free text, not as a number. Blank or missing text reads as '30 minutes', and
        // the setter uses the same default.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_TIME_INTERVAL"), "30 minutes");
    }

    public void setBruteForceTimeInterval(String bruteForceTimeInterval) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_TIME_INTERVAL", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(bruteForceTimeInterval, "30 minutes")));
    }

    public String getBruteForceCustomTimeInterval() {
        // The custom unit and the duration default to 'minutes' and 30. Together they match the
        // '30 minutes' default of getBruteForceTimeInterval.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL"), "minutes");
    }

    public void setBruteForceCustomTimeInterval(String bruteForceCustomTimeInterval) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(bruteForceCustomTimeInterval, "minutes")));
    }

    public Integer getBruteForceCustomTimeDuration() {
        // Uses the same digits-only rule as the other numeric settings. Anything that is not plain
        // digits, such as '1.5' or '', returns 30.
        String bruteForceCustomTimeDuration = (String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION");
        if (NumberUtils.isDigits(bruteForceCustomTimeDuration))
            return NumberUtils.createInteger(bruteForceCustomTimeDuration);
         else
            return 30;
    }

    public void setBruteForceCustomTimeDuration(Integer bruteForceCustomTimeDuration) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION", String.valueOf(bruteForceCustomTimeDuration));
    }

    public List< String > get2FAMethodForUserList() {

        // Unlike the other list getters, a missing key gives a one-element list holding the same
        // method string that getPrimary2faMethodForUser falls back to. That list is newly built
        // and not stored.
        Object value = this.pluginSettings.get("lanvirio.twofactor.MO2FA_2FA_METHODS_FOR_USER");
        if (value == null) {
            List< String > arrayList = new ArrayList<>();
            arrayList.add("GoogleAuthenticator");
            return arrayList;
        } else
            return (ArrayList< String >) value;

    }

    public void set2FAMethodForUserList(List< String > methodForUserList) {
        // Replaces the whole method list. After clearPluginSettings removes this key, the getter
        // returns its one-element default again.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_2FA_METHODS_FOR_USER", methodForUserList);
    }

    public Boolean getAllowToReconfigureConfigured2faMethod() {

        // isBlank covers null, '' and whitespace, so all three read as TRUE. Only a stored
        // non-blank string goes through toBoolean, where 'false' gives false. The welcome-prompt
        // getter differs: there an empty string reads as false.
        String allowToReconfigureConfigured2faMethod = (String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD");
        if (StringUtils.isBlank(allowToReconfigureConfigured2faMethod))// If the string is null or blank
            return Boolean.TRUE;
        else
            return BooleanUtils.toBoolean(allowToReconfigureConfigured2faMethod);
    }

    public void setAllowToReconfigureConfigured2faMethod(Boolean allowToReconfigureConfigured2faMethod) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD", BooleanUtils.toString(allowToReconfigureConfigured2faMethod, "true", "false", "false"));
    }

    public Boolean getEnableEnforce2faMethodForUser() {
        // Reads false until a true word is stored.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER")), false);
    }

    public void setEnableEnforce2faMethodForUser(Boolean enableEnforceCurrentmethod) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER", BooleanUtils.toString(enableEnforceCurrentmethod, "true", "false", "false"));
    }

    public String getPrimary2faMethodForUser() {
        // Blank or missing text returns the default method string, and the setter stores that same
        // string for blank input. Getter and setter therefore never disagree.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_PRIMARY_2FA_METHOD_FOR_USER"), "GoogleAuthenticator");
    }

    public void setPrimary2faMethodForUser(String primary2faMethodForUser) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_PRIMARY_2FA_METHOD_FOR_USER", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(primary2faMethodForUser, "GoogleAuthenticator")));
    }

    public String getEmailTemplate() {
        // The default text holds the placeholders $$username$$ and $$otp$$ along with HTML tags.
        // The same literal appears in setEmailTemplate, so a change to the default must be made in
        // both places.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE"), "Dear $$username$$, <br><br>Your OTP is <b><font size=\"3\" face=\"verdana\" color=\"blue\">$$otp$$</font></b>. <br>Use this Passcode to complete your action. <br><br>Thank you.");
    }

    public String getEmailSubject() {
        // Blank or missing text returns 'OTP Verification'; the setter applies the same fallback.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_EMAIL_SUBJECT"), "OTP Verification");
    }

    public void setEmailTemplate(String emailTemplate) {
        // A blank template stores the default text. A non-blank one is trimmed, so leading and
        // trailing whitespace around the markup is dropped.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(emailTemplate, "Dear $$username$$, <br><br>Your OTP is <b><font size=\"3\" face=\"verdana\" color=\"blue\">$$otp$$</font></b>. <br>Use this Passcode to complete your action. <br><br>Thank you.")));
    }

    public void setEmailSubject(String emailSubject) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_EMAIL_SUBJECT", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(emailSubject, "OTP Verification")));
    }

    public String getEmailTemplateBruteForce() {
        // The default text uses the $$ipaddress$$ placeholder, and the setter repeats the same
        // literal as its fallback.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE"), "Due to several failed attempts from $$ipaddress$$, your account is temporarily locked. If it is not you then please contact your administrator and change your password as soon as possible.");
    }

    public void setEmailTemplateBruteForce(String emailTemplateBruteForce) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(emailTemplateBruteForce, "Due to several failed attempts from $$ipaddress$$, your account is temporarily locked. If it is not you then please contact your administrator and change your password as soon as possible.")));
    }

    /**
     * Not configurable: no key is read. The text uses \n line breaks rather than HTML and contains
     * the $$username$$ and $$ipaddress$$ placeholders.
     */
    public String getEmailTemplateBruteForceForSoloAdmin() {
        return "Dear $$username$$,\n\n" + "Your organization has introduced Two-factor Authentication(2FA) in your system to " + "increase the security of your account.\n \nSeveral failed 2FA attempts were observed from $$ipaddress$$ " + "address. If it is not you then it is likely that your account has been hacked. Please change your " + "credentials as soon as possible to ensure security.\n\nBest Regards!";
    }

    public String getSmsTemplate() {
        // The default SMS text contains the $$username$$ and $$otp$$ placeholders, and
        // setSmsTemplate repeats the same literal for blank input.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_SMS_TEMPLATE"), "Dear $$username$$, Your OTP is $$otp$$. Use this Passcode to complete your transaction. Thank you.");
    }

    public void setSmsTemplate(String smsTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_SMS_TEMPLATE", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(smsTemplate, "Dear $$username$$, Your OTP is $$otp$$. Use this Passcode to complete your transaction. Thank you.")));
    }

    public Integer getOtpLength() {// Returns the OTP length
        // Digits-only text is parsed, and anything else gives 6. '8' returns 8, and '0' returns 0
        // because no range is checked.
        String otpLength = (String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_LENGTH");
        if (NumberUtils.isDigits(otpLength))
            return NumberUtils.createInteger(otpLength);
         else
            return 6;

    }

    public void setOtpLength(Integer otpLength) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_LENGTH", String.valueOf(otpLength));
    }

    public Integer getOtpValidityDuration() {// Returns the OTP validity time
        // The default is 2 for a missing or non-numeric value. The unit of the number is not set
        // here.
        String otpValidityTime = (String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_OTP_VALIDITY_DURATION");
        if (NumberUtils.isDigits(otpValidityTime))
            return NumberUtils.createInteger(otpValidityTime);
         else
            return 2;

    }

    public void setOtpValidityDuration(Integer otpValidityTime) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_OTP_VALIDITY_DURATION", String.valueOf(otpValidityTime));
    }

    public String getSmsGateway() {// method to know which gateway user selected- lanvirio
        // The setter's fallback is '' rather than this default. Because the getter treats '' as
        // blank, clearing the field still reads back as the default gateway name.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_SMS_GATEWAY"), "lanviRio Gateway");
    }

    public void setSmsGateway(String smsGateway) {// method to know which gateway user selected- lanvirio
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_SMS_GATEWAY", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(smsGateway, "")));
    }

    // Below are the gateway settings user configured for the gateway
    public String getCustomerKey() {
        // Returns '' when unset; the setter trims its argument and turns null or blank into ''.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY"), "");
    }

    public void setCustomerKey(String customerKey) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(customerKey, "")));
    }

    public String getApiKey() {
        // Same rule as the customer key: '' when nothing is stored, with values trimmed on write.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_API_KEY"), "");
    }

    public void setApiKey(String apiKey) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_API_KEY", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(apiKey, "")));
    }

    public String getSmsGatewayUrl() {
        // Returns '' when no URL is stored. Values are trimmed on write, so a URL with surrounding
        // spaces is stored without them.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_SMS_GATEWAY_URL"), "");
    }

    public void setSmsGatewayUrl(String smsGatewayUrl) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_SMS_GATEWAY_URL", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(smsGatewayUrl, "")));
    }

    public Boolean getShowSupportedAppPopup() {
        // A missing key reads FALSE; stored text must be a true word to read as true.
        Object showSupportedAppPopup = this.pluginSettings.get("lanvirio.twofactor.MO2FA_SHOW_SUPPORTED_APP_POPUP");
        if (showSupportedAppPopup == null) {
            return Boolean.FALSE;
        } else {
            return BooleanUtils.toBoolean((String) showSupportedAppPopup);
        }
    }

    public void setShowSupportedAppPopup(Boolean showSupportedAppPopup) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_SHOW_SUPPORTED_APP_POPUP", BooleanUtils.toString(showSupportedAppPopup, "true", "false", "false"));
    }

    public Boolean getEnableShareSecretKey() {
        // Reads FALSE when absent, and BooleanUtils.toBoolean parses any stored text.
        Object enableShareSecretKey = this.pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_SHARE_SECRET_KEY");
        if (enableShareSecretKey == null) {
            return Boolean.FALSE;
        } else {
            return BooleanUtils.toBoolean((String) enableShareSecretKey);
        }
    }

    public void setEnableShareSecretKey(Boolean enableShareSecretKey) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_SHARE_SECRET_KEY", BooleanUtils.toString(enableShareSecretKey, "true", "false", "false"));
    }

    public List< String > getExclude2faForGroupList() {

        // A missing key gives a new, unstored empty list. A stored value is returned after an
        // unchecked cast to ArrayList.
        Object value = this.pluginSettings.get("lanvirio.twofactor.MO2FA_EXCLUDE_2FA_FOR_GROUPS");

        if (value == null) {
            return new ArrayList<>();
        } else
            return (ArrayList< String >) value;

    }

    public void setExclude2faForGroupList(List< String > exclude2faForGroupList) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_EXCLUDE_2FA_FOR_GROUPS", exclude2faForGroupList);
    }

    public Boolean getShowAllConfiguredMethodToUser() {
        // Absent means FALSE, and the setter maps null to 'false'.
        Object showAllConfiguredMethodToUser = this.pluginSettings.get("lanvirio.twofactor.MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER");
        if (showAllConfiguredMethodToUser == null) {
            return Boolean.FALSE;
        } else {
            return BooleanUtils.toBoolean((String) showAllConfiguredMethodToUser);
        }
    }

    public void setShowAllConfiguredMethodToUser(Boolean showAllConfiguredMethodToUser) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER", BooleanUtils.toString(showAllConfiguredMethodToUser, "true", "false", "false"));
    }

    public Boolean getShowRemaining2FAMethodsAfterInlineRegistration() {
        // Reads FALSE until a true word is stored through the setter.
        Object showRemaining2FAMethodsAfterConfiguration = this.pluginSettings.get("lanvirio.twofactor.MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION");
        if (showRemaining2FAMethodsAfterConfiguration == null) {
            return Boolean.FALSE;
        } else {
            return BooleanUtils.toBoolean((String) showRemaining2FAMethodsAfterConfiguration);
        }
    }

    public void setShowRemaining2FAMethodsAfterInlineRegistration(Boolean showRemaining2FAMethodsAfterConfiguration) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION", BooleanUtils.toString(showRemaining2FAMethodsAfterConfiguration, "true", "false", "false"));
    }

    public Boolean getEnableWebAuthn() {
        // WebAuthn is off until enabled. The related options below keep their own text keys with
        // their own defaults.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_ENABLE_WEBAUTHN")), false);
    }

    public void setEnableWebAuthn(Boolean enableWebAuthn) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ENABLE_WEBAUTHN", BooleanUtils.toString(enableWebAuthn, "true", "false", "false"));
    }

    public String getAttestationType() {
        // Blank or missing text gives 'none', and the setter uses the same default, so blank input
        // never leaves this key blank.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_ATTESTATION_TYPE"), "none");
    }

    public void setAttestationType(String attestationType) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_ATTESTATION_TYPE", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(attestationType, "none")));
    }

    public String getAuthenticatorType() {
        // Defaults to 'unspecified' in both getter and setter.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_AUTHENTICATOR_TYPE"), "unspecified");
    }

    public void setAuthenticatorType(String authenticatorType) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_AUTHENTICATOR_TYPE", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(authenticatorType, "unspecified")));
    }

    public String getUserVerification() {
        // Defaults to 'discouraged' in both getter and setter.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_USER_VERIFICATION"), "discouraged");
    }

    public void setUserVerification(String userVerification) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_USER_VERIFICATION", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(userVerification, "discouraged")));
    }

    public String getResidentKey() {
        // The resident-key option is kept as text rather than a boolean, with 'false' as the
        // default in both getter and setter.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_RESIDENT_KEY"), "false");
    }

    public void setResidentKey(String residentKey) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_RESIDENT_KEY", StringUtils.trimToEmpty(StringUtils.defaultIfBlank(residentKey, "false")));
    }

    public Boolean getForceWebAuthn() {
        // Reads false until 'true' is stored.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_FORCE_WEBAUTHN")), false);
    }

    public void setForceWebAuthn(Boolean forceWebAuthn) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_FORCE_WEBAUTHN", BooleanUtils.toString(forceWebAuthn, "true", "false", "false"));
    }

    public Boolean getDisableLicenseExpiringWarning() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRING_WARNING")), false);
    }

    public void setDisableLicenseExpiringWarning(Boolean disableLicenseExpiringWarning) {
        // Uses the three-argument toString, so only 'true' or 'false' is written.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRING_WARNING", BooleanUtils.toString(disableLicenseExpiringWarning, "true", "false"));
    }

    public Boolean getDisableLicenseExpiredWarning() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRED_WARNING")), false);
    }

    public void setDisableLicenseExpiredWarning(Boolean disableLicenseExpiredWarning) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_DISABLE_LICENSE_EXPIRED_WARNING", BooleanUtils.toString(disableLicenseExpiredWarning, "true", "false"));
    }

    /**
     * Removes the global keys listed here, plus each named user's entries through
     * removeUserSettings. Users missing from the list keep their per-user keys. Afterwards each
     * getter for a removed key returns its default: getEnableTwoFactorForSoftware reads TRUE
     * again, getOtpLength reads 6, and get2FAMethodForUserList returns its one-element default.
     */
    public void clearPluginSettings(List< String > allAvailableUserNameList) {

        pluginSettings.remove("lanvirio.twofactor.MO2FA_WELCOME_PROMPT");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_APP_LABEL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_BACKUP_METHOD");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_SOFTWARE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_TWO_FACTOR_FOR_JSD");
        // This key string must stay identical to the one used by setAuditLogsSchedulerMigrate, or
        // this removal would miss the stored flag.
        pluginSettings.remove("minioarnge.twofactor.MO2FA__AUDIT_LOGS_SCHEDULER_MIGRATED");

        // Each name is handled independently; an empty list removes no per-user data.
        for (String user : allAvailableUserNameList)
            removeUserSettings(user);

        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_2FA_GROUPS_LIST");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DISABLE_2FA_USERS_LIST");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_2FA_USERS_LIST");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURED_2FA_USERS_LIST");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BACKUP_METHODS_FOR_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURED_2FA_METHODS_BY_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURED_CURRENT_2FA_BY_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SECURITY_QUESTION_ANSWER_CONFIGURED_BY_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_TOTP_SECRET");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USER_SALT");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENCRYPTION_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_REMEMBER_ME_DEVICE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_REMEMBER_ME_DEVICE_DURATION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USER_MANAGEMENT_SELECTED_ACTION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_2FA_FOL_ALL_USERS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_IP_MANAGEMENT_SELECTED_ACTION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_WHITELIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BLACKLIST_IP_ADDRESSES_AND_MESSAGES_IN_MAP");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BLACKLIST_USER_MESSAGE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_LOCKED_USERS_DETAILS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_BRUTE_FORCE_PROTECTION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BRUTE_FORCE_NUMBER_OF_ATTEMPTS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BRUTE_FORCE_TIME_INTERVAL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_INTERVAL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BRUTE_FORCE_CUSTOM_TIME_DURATION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_2FA_METHODS_FOR_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_EMAIL_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BRUTE_FORCE_EMAIL_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OTP_VALIDITY_DURATION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_OTP_LENGTH");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ALLOW_TO_RECONFIGURE_CONFIGURED_METHOD");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_ENFORCE_2FA_METHOD_FOR_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_PRIMARY_2FA_METHOD_FOR_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SHOW_SUPPORTED_APP_POPUP");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_SHARE_SECRET_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_EXCLUDE_2FA_FOR_GROUPS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SHOW_ALL_CONFIGURED_METHODS_TO_USER");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SHOW_REMAINING_2FA_METHODS_AFTER_INLINE_REGISTRATION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_REMEMBER_ME_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USERNAME_PREFIX_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DISABLED_USERS_LIST_MIGRATED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED");
        // Must match the key used by setReverseAuditLogs exactly, so that the migration flag is
        // cleared.
        pluginSettings.remove("minioarnge.twofactor.MO2FA_REVERSE_AUDIT_LOGS_MIGRATED");

        //inline
        pluginSettings.remove("lanvirio.twofactor.MO2FA_WELCOME_MESSAGE_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_EMAIL_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_SMS_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_SMS_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_BACKUP_CODE_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_BACKUP_CODE_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_U2F_HARDWARE_TOKEN_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CONFIGURE_DUO_PUSH_NOTIFICATION_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_VALIDATE_DUO_PUSH_NOTIFICATION_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_LOCKED_USER_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BLOCKLIST_IP_TEMPLATE");

        // With this key gone, getAuditLogs returns a fresh empty list.
        pluginSettings.remove("lanvirio.twofactor.MO2FA_AUDIT_LOGS");

        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_AUTO_DELETE_AUDIT_LOGS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DAYS_FOR_AUTO_DELETE_AUDIT_LOGS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ENABLE_WEBAUTHN");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_ATTESTATION_TYPE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_AUTHENTICATOR_TYPE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USER_VERIFICATION");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_RESIDENT_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_FORCE_WEBAUTHN");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SMS_GATEWAY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_CUSTOMER_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_LANVIRIO_GATEWAY_API_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SMS_GATEWAY_URL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SMS_TEMPLATE");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SKIP_2FA_URLS");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_IGNORE_2FA_AFTER_SSO");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SSO_LOGIN_URL");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CROWD_SSO_ENABLED");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_SECRET_KEY_PROVIDED_BY_CROWD_SSO");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_CROWD_SSO_COOKIE_NAME");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_INTEGRATION_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_SECRET_KEY");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_DUO_PUSH_NOTIFICATION_HOSTNAME");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_BYPASS_2FA_AFTER_CROWDSSO");
        pluginSettings.remove("lanvirio.twofactor.MO2FA_IS_DEBUGLOGS_ENABLED");
    }

    /**
     * Removes three entries: the JSON settings under the prefixed key, the WebAuthn flag, and a
     * key equal to the bare username with no prefix at all.
     */
    public void removeUserSettings(String username) {
        pluginSettings.remove("lanvirio.twofactor.MO2FA_USERNAME_PREFIX" + username);
        pluginSettings.remove("lanvirio.twofactor.MO2FA_IS_WEBAUTHN_CONFIGURED" + username);
        pluginSettings.remove(username);
    }

    /**
     * Returns FALSE only when a license is installed and is either invalid or carries an error.
     * With no license installed, the result is TRUE. TRUE therefore covers both a good license and
     * no license at all.
     */
    public Boolean isLicenseValid() {
        if (pluginLicenseManager.getLicense().isDefined() && (!((PluginLicense) pluginLicenseManager.getLicense().get()).isValid() || ((PluginLicense) pluginLicenseManager.getLicense().get()).getError().isDefined())) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * An installed license is enough. Without one, the offline license is checked, but only when
     * the platform text is not 'confluence' (compared ignoring case) and datacenter mode is off.
     */
    public boolean isLicenseDefined() {
        try {
            if (this.pluginLicenseManager.getLicense().isDefined()) {
                return Boolean.TRUE;
            } else if(!StringUtils.equalsIgnoreCase(i18nResolver.getText("my.plugin.platform"),"confluence") && !offlineLicenseSettings.isDatacenter()) {
                if(offlineLicenseSettings.isOfflineLicenseValid())
                    return Boolean.TRUE;
            }
        } catch (Exception e) {
            // Any failure, including one from the offline checks, is printed and the method falls
            // through to false.
            e.printStackTrace();

        }

        return Boolean.FALSE;
    }

    /**
     * get() is reached only after isLicenseValid returned FALSE, and that requires a defined
     * license, so the option is never empty here. A valid license, or no license at all, returns
     * FALSE without looking at the license type.
     */
    public Boolean isEvaluationOrSubscriptionLicense() {
        if (!isLicenseValid()) {
            PluginLicense pluginLicense = this.pluginLicenseManager.getLicense().get();
            if (pluginLicense.isEvaluation() || pluginLicense.isSubscription()) {
                return Boolean.TRUE;
            } else if(!StringUtils.equalsIgnoreCase(i18nResolver.getText("my.plugin.platform"),"confluence") && !offlineLicenseSettings.isDatacenter()) {
                if(offlineLicenseSettings.isOfflineLicenseValid())
                    return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Parses the text into a JSON tree, requires an object root, and lets Gson map its properties
     * onto MoTwoFactorCommonUserSettings. A root that is not an object, such as an array, makes
     * getAsJsonObject throw.
     */
    public MoTwoFactorCommonUserSettings getFromJsonObject(String jsonObject) {
        JsonParser parser = new JsonParser();
        Gson gson = new Gson();
        MoTwoFactorCommonUserSettings twoFactorUserSettings = gson.fromJson(parser.parse(jsonObject).getAsJsonObject(), MoTwoFactorCommonUserSettings.class);

        return twoFactorUserSettings;
    }

    /**
     * Builds the JSON by hand, one property per getter, so a new field in the settings class is
     * stored only after a line is added here. The three lists are iterated directly and must be
     * non-null. Either map may be null, in which case it is written as an empty object.
     */
    private JsonObject convertToJsonObject(MoTwoFactorCommonUserSettings userRelatedSettings) {

        JsonObject jsonObject = new JsonObject();
        // addProperty turns a null value into JSON null rather than omitting the property.
        jsonObject.addProperty("enable2FaForUser", userRelatedSettings.getEnable2FaForUser());
        jsonObject.addProperty("totpSecret", userRelatedSettings.getTotpSecret());
        jsonObject.addProperty("userSalt", userRelatedSettings.getUserSalt());
        jsonObject.addProperty("current2FAMethod", userRelatedSettings.getCurrent2FAMethod());

        JsonArray configured2FAMethodsByUserArray = new JsonArray();
        // Method names are copied in list order into a JSON array of strings.
        for (String method : userRelatedSettings.getConfigured2FAMethodsByUser()) {
            JsonElement methodElement = new JsonPrimitive(method);
            configured2FAMethodsByUserArray.add(methodElement);
        }
        jsonObject.add("configured2FAMethodsByUser", configured2FAMethodsByUserArray);

        JsonObject securityQuestionAnswerObj = new JsonObject();
        if (userRelatedSettings.getSecurityQuestionAnswer() != null) {
            for (String securityQuestion : userRelatedSettings.getSecurityQuestionAnswer().keySet()) {
                // Null keys are skipped because a JSON property needs a name. A null answer is
                // stored as JSON null.
                if (securityQuestion != null) {
                    securityQuestionAnswerObj.addProperty(securityQuestion, userRelatedSettings.getSecurityQuestionAnswer().get(securityQuestion));
                }
            }
        }
        jsonObject.add("securityQuestionAnswer", securityQuestionAnswerObj);

        JsonArray rememberMeDeviceDetails = new JsonArray();
        for (String deviceDetails : userRelatedSettings.getRememberMeDeviceDetails()) {
            JsonElement deviceDetailsElement = new JsonPrimitive(deviceDetails);
            rememberMeDeviceDetails.add(deviceDetailsElement);
        }
        jsonObject.add("rememberMeDeviceDetails", rememberMeDeviceDetails);

        JsonArray backupCodeArray = new JsonArray();
        for (String backupCode : userRelatedSettings.getBackupCodes()) {
            JsonElement backupCodeElement = new JsonPrimitive(backupCode);
            backupCodeArray.add(backupCodeElement);
        }
        jsonObject.add("backupCodes", backupCodeArray); //add the backupcode list

        // Phone data is written as plain string properties, so a null value becomes JSON null.
        jsonObject.addProperty("countryCode", userRelatedSettings.getCountryCode());
        jsonObject.addProperty("mobileNumber", userRelatedSettings.getMobileNumber());

        jsonObject.addProperty("hardwareTokenKey", userRelatedSettings.getHardwareTokenKey());
        JsonObject u2fTokenDetailsObject = new JsonObject();
        if (userRelatedSettings.getHardwareTokenU2FDeviceDetails() != null) {
            // Follows the same rule as the security questions: null device keys are skipped and
            // null values become JSON null.
            for (String u2fTokenDetails : userRelatedSettings.getHardwareTokenU2FDeviceDetails().keySet()) {
                if (u2fTokenDetails != null) {
                    u2fTokenDetailsObject.addProperty(u2fTokenDetails, userRelatedSettings.getHardwareTokenU2FDeviceDetails().get(u2fTokenDetails));
                }
            }
        }
        jsonObject.add("hardwareTokenU2FDeviceDetails", u2fTokenDetailsObject);

        return jsonObject;
    }

    /**
     * removeAll with a singleton drops every copy of the name, so a list of [a, b, a] becomes [b]
     * when 'a' is deleted. Each of the three lists is written back even when it did not contain
     * the user. The per-user keys are removed last.
     */
    public void deleteUserAction(String username) {
        List< String > userList = getListOf2FAConfiguredUsers();
        userList.removeAll(Collections.singleton(username));
        setListOf2FAConfiguredUsers(userList);

        List< String > twoFactorEnabledUsers = getEnable2FAForUsersList();
        twoFactorEnabledUsers.removeAll(Collections.singleton(username));
        setEnable2FAForUsersList(twoFactorEnabledUsers);

        List< String > twoFactorDisabledUsers = getDisable2FAForUsersList();
        twoFactorDisabledUsers.removeAll(Collections.singleton(username));
        setDisable2FAForUsersList(twoFactorDisabledUsers);
        removeUserSettings(username);
    }

    /**
     * Removes every occurrence of the group name from the enable-for-groups list and writes the
     * whole list back.
     */
    public void deleteGroupAction(String groupName) {
        List< String > groupList = this.getEnable2FAForGroupsList();
        groupList.removeAll(Collections.singleton(groupName));
        this.setEnable2FAForGroupsList(groupList);
    }

    public void setRememberMeMigrated(boolean isMigrated) {
        // Migration flags are stored like other booleans. Each getter reads false until true is
        // stored.
        pluginSettings.put("lanvirio.twofactor.MO2FA_REMEMBER_ME_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false"));
    }

    public Boolean getRememberMeMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_REMEMBER_ME_MIGRATED")), false);
    }

    public void setCombineIpAddressAndIpMessage(boolean isMigrated) {
        // Reads false until set. clearPluginSettings removes this key, so the getter reads false
        // again after a reset.
        pluginSettings.put("lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false"));
    }

    public Boolean getCombineIpAddressAndIpMessage() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_COMBINE_IP_ADDRESS_AND_IP_COMMENTS_MIGRATED")), false);
    }

    public void setReverseAuditLogs(boolean isMigrated) {
        // The key string must stay identical to the one removed in clearPluginSettings, or a reset
        // would leave this flag set.
        pluginSettings.put("minioarnge.twofactor.MO2FA_REVERSE_AUDIT_LOGS_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false"));
    }

    public Boolean getReverseAuditLogs() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("minioarnge.twofactor.MO2FA_REVERSE_AUDIT_LOGS_MIGRATED")), false);
    }

    public void setAuditLogsSchedulerMigrate(boolean isMigrated) {
        // The key string must stay identical to the one removed at the start of
        // clearPluginSettings.
        pluginSettings.put("minioarnge.twofactor.MO2FA__AUDIT_LOGS_SCHEDULER_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false"));
    }

    public Boolean getAuditLogsSchedulerMigrate() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("minioarnge.twofactor.MO2FA__AUDIT_LOGS_SCHEDULER_MIGRATED")), false);
    }

    /**
     * Returns the current backing store, which is the one setPluginSettings installed last.
     */
    public PluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setUsernameMigrated(boolean isMigrated) {
        // The flag reads false until set, and clearPluginSettings removes its key.
        pluginSettings.put("lanvirio.twofactor.MO2FA_USERNAME_PREFIX_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false"));
    }

    public Boolean getUsernameMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_USERNAME_PREFIX_MIGRATED")), false);
    }

    public void setDisableUsersListMigrated(boolean isMigrated) {
        // Follows the same pattern as the other migration flags: an absent key reads as false.
        pluginSettings.put("lanvirio.twofactor.MO2FA_DISABLED_USERS_LIST_MIGRATED", BooleanUtils.toString(isMigrated, "true", "false", "false"));
    }

    public Boolean getDisableUsersListMigrated() {
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBoolean((String) pluginSettings.get("lanvirio.twofactor.MO2FA_DISABLED_USERS_LIST_MIGRATED")), false);
    }

    // get & set inline templates

    public String getWelcomeMessageTemplate() {
        // The inline templates below share one rule: getters turn blank or missing text into '',
        // and setters store their argument untrimmed and without a default.
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_WELCOME_MESSAGE_TEMPLATE"), "");
    }

    public void setWelcomeMessageTemplate(String welcomeMessageTemplate) {
        // A whitespace-only template is stored as given but reads back as '', because the getter
        // uses defaultIfBlank.
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_WELCOME_MESSAGE_TEMPLATE", welcomeMessageTemplate);
    }

    public String getInlineRegistration_2faMethodListTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE"), "");
    }

    public void setInlineRegistration_2faMethodListTemplate(String inlineRegistration_2faMethodListTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_2FA_METHOD_LIST_TEMPLATE", inlineRegistration_2faMethodListTemplate);
    }

    public String getValidate_2faMethodListTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE"), "");
    }

    public void setValidate_2faMethodListTemplate(String validate_2faMethodListTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_2FA_METHOD_LIST_TEMPLATE", validate_2faMethodListTemplate);
    }

    public String getInlineRegistration_backupMethodListTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE"), "");
    }

    public void setInlineRegistration_backupMethodListTemplate(String inlineRegistration_backupMethodListTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_BACKUP_METHOD_LIST_TEMPLATE", inlineRegistration_backupMethodListTemplate);
    }

    public String getInlineRegistration_remaining2faMethodsListTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE"), "");
    }

    public void setInlineRegistration_remaining2faMethodsListTemplate(String inlineRegistration_remaining2faMethodsListTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_INLINE_REGISTRATION_REMAINING_2FA_METHODS_TEMPLATE", inlineRegistration_remaining2faMethodsListTemplate);
    }

    public String getConfigureGoogleAuthenticatorTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE"), "");
    }

    public void setConfigureGoogleAuthenticatorTemplate(String googleAuthenticatorTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_GOOGLE_AUTHENTICATOR_TEMPLATE", googleAuthenticatorTemplate);
    }

    public String getValidateGoogleAuthenticatorTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE"), "");
    }

    public void setValidateGoogleAuthenticatorTemplate(String googleAuthenticatorTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_GOOGLE_AUTHENTICATOR_TEMPLATE", googleAuthenticatorTemplate);
    }

    public String getConfigureSecurityQuestionTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE"), "");
    }

    public void setConfigureSecurityQuestionTemplate(String securityQuestionTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_SECURITY_QUESTION_TEMPLATE", securityQuestionTemplate);
    }

    public String getValidateSecurityQuestionTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE"), "");
    }

    public void setValidateSecurityQuestionTemplate(String securityQuestionTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_SECURITY_QUESTION_TEMPLATE", securityQuestionTemplate);
    }

    public String getConfigureOtpOverEmailTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE"), "");
    }

    public void setConfigureOtpOverEmailTemplate(String otpOverEmailTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_EMAIL_TEMPLATE", otpOverEmailTemplate);
    }

    public String getValidateOtpOverEmailTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_EMAIL_TEMPLATE"), "");
    }

    public void setValidateOtpOverEmailTemplate(String otpOverEmailTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_EMAIL_TEMPLATE", otpOverEmailTemplate);
    }

    public String getConfigureOtpOverSmsTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_SMS_TEMPLATE"), "");
    }

    public void setConfigureOtpOverSmsTemplate(String otpOverSmsTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_OTP_OVER_SMS_TEMPLATE", otpOverSmsTemplate);
    }

    public String getValidateOtpOverSmsTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_SMS_TEMPLATE"), "");
    }

    public void setValidateOtpOverSmsTemplate(String otpOverSmsTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_OTP_OVER_SMS_TEMPLATE", otpOverSmsTemplate);
    }

    public String getConfigureBackupCodeTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_BACKUP_CODE_TEMPLATE"), "");
    }

    public void setConfigureBackupCodeTemplate(String backupCodeTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_BACKUP_CODE_TEMPLATE", backupCodeTemplate);
    }

    public String getValidateBackupCodeTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_BACKUP_CODE_TEMPLATE"), "");
    }

    public void setValidateBackupCodeTemplate(String backupCodeTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_BACKUP_CODE_TEMPLATE", backupCodeTemplate);
    }

    public String getConfigureU2FHardwareTokenTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_U2F_HARDWARE_TOKEN_TEMPLATE"), "");
    }

    public void setConfigureU2FHardwareTokenTemplate(String hardwareTokenTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_U2F_HARDWARE_TOKEN_TEMPLATE", hardwareTokenTemplate);
    }

    public String getValidateU2FHardwareTokenTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_TEMPLATE"), "");
    }

    public void setValidateU2FHardwareTokenTemplate(String hardwareTokenTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_U2F_HARDWARE_TOKEN_TEMPLATE", hardwareTokenTemplate);
    }

    public void setValidateWebAuthnHardwareTokenTemplate(String validateWebAuthnHardwareTokenTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE", validateWebAuthnHardwareTokenTemplate);
    }

    public String getValidateWebAuthnHardwareTokenTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE"), "");
    }

    public String getConfigureWebAuthnHardwareTokenTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE"), "");
    }

    public void setConfigureWebAuthnHardwareTokenTemplate(String hardwareTokenTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_HARDWARE_TOKEN_TEMPLATE", hardwareTokenTemplate);
    }

    public String getConfigureWebAuthnAs2faMethodTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE"), "");
    }

    public void setConfigureWebAuthnAs2faMethodTemplate(String webAuthn2faTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_CONFIGURE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE", webAuthn2faTemplate);
    }

    public void setValidateWebAuthnAs2faMethodTemplate(String validateWebAuthn2faTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE", validateWebAuthn2faTemplate);
    }

    public String getValidateWebAuthnAs2faMethodTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_VALIDATE_WEBAUTHN_AS_2FA_METHOD_TEMPLATE"), "");
    }

    public String getLockedUserTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_LOCKED_USER_TEMPLATE"), "");
    }

    public void setLockedUserTemplate(String lockedUserTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_LOCKED_USER_TEMPLATE", lockedUserTemplate);
    }

    public String getBlocklistIpTemplate() {
        return StringUtils.defaultIfBlank((String) this.pluginSettings.get("lanvirio.twofactor.MO2FA_BLOCKLIST_IP_TEMPLATE"), "");
    }

    public void setBlocklistIpTemplate(String blocklistIpTemplate) {
        this.pluginSettings.put("lanvirio.twofactor.MO2FA_BLOCKLIST_IP_TEMPLATE", blocklistIpTemplate);
    }

    /**
     * Builds a map with every request header, a fixed set of client-IP header names, and an 'HTTP
     * Request Header' entry with an empty value. A null request returns a new empty map.
     */
    public Map<String,String> getRequestInfo(HttpServletRequest request) {
        if (request != null) {
            Enumeration<String> requestHeaders = request.getHeaderNames();
            Map< String, String > requestInfo = new HashMap<>();

            requestInfo.put("HTTP Request Header", "");
            while (requestHeaders.hasMoreElements()) {

                // getHeader returns only the first value of a header that appears more than once,
                // so later values are not recorded.
                String key = requestHeaders.nextElement();
                String value = request.getHeader(key);
                requestInfo.put(key, value);
            }
           // Every candidate gets an entry, with '-' when the header is absent. HashMap keys are
           // case-sensitive, so a header enumerated as 'x-forwarded-for' and the candidate
           // 'X-FORWARDED-FOR' become two keys. The candidate's value is still filled in, because
           // servlet header lookup ignores case.
           String[] VALID_IP_HEADER_CANDIDATES = {
                   "X-FORWARDED-FOR",
                    "Proxy-Client-IP",
                    "WL-Proxy-Client-IP",
                    "HTTP_X_FORWARDED_FOR",
                    "HTTP_X_FORWARDED",
                    "HTTP_X_CLUSTER_CLIENT_IP",
                    "HTTP_CLIENT_IP",
                    "HTTP_FORWARDED_FOR",
                    "HTTP_FORWARDED",
                    "HTTP_VIA",
                    "REMOTE_ADDR" };


            for (String header : VALID_IP_HEADER_CANDIDATES) {
                if(request.getHeader(header)==null){
                    requestInfo.put(header,"-");
                }
                else {
                    requestInfo.put(header,request.getHeader(header));
                }
            }
            // only header names are logged, values may carry cookies or credentials
            LOGGER.debug("requestInfo"+requestInfo.keySet());
            return requestInfo;
        }
        return new HashMap<>();
    }
}
