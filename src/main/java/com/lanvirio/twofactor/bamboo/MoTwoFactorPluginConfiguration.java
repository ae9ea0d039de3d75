/*
 * Gathers what the plugin needs from Bamboo into one object. The current user comes from SAL's
 * UserManager, user records and group names from BambooUserManager, and the absolute base URL from
 * ApplicationProperties. Every page URL is that base URL with a fixed path appended, so all of
 * them change with it. The setters keep no state of their own; each forwards to the shared
 * MoTwoFactorCommonPluginSettings. The one outbound call, sendPostRequest, logs its target and
 * hands off to MoHttpUtils.
 */
package com.lanvirio.twofactor.bamboo;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;
import com.lanvirio.twofactor.webauthn.utils.MoHttpUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;

/**
 * The Bamboo instance as the plugin sees it: the current user, the base URL, the URLs of the
 * plugin's own pages, and the stored values that the pages change.
 */
public class MoTwoFactorPluginConfiguration {

    /**
     * Shared by all instances; used only to log the target of sendPostRequest.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorPluginConfiguration.class);

    /**
     * Key for the backup codes and the remember-me cookie; the same literal is used where they
     * are read back.
     */
    public String lanviRioSecretKey = "lanviRioSecretKey";

    /**
     * SAL's view of users, used for the user of the current request and for profiles looked up by
     * name.
     */
    private UserManager userManager;

    /**
     * Bamboo's own user store, used where a BambooUser or its group names are needed rather than a
     * SAL profile.
     */
    private BambooUserManager bambooUserManager;

    private ApplicationProperties applicationProperties;

    /**
     * Store that every setter below writes through to; this class keeps no copy of the values.
     */
    private MoTwoFactorCommonPluginSettings settings;

    public MoTwoFactorPluginConfiguration(UserManager userManager, BambooUserManager bambooUserManager,
                                          ApplicationProperties applicationProperties, MoTwoFactorCommonPluginSettings settings) {
        this.userManager = userManager;
        this.bambooUserManager = bambooUserManager;
        this.applicationProperties = applicationProperties;
        this.settings = settings;
    }

    public String getBaseUrl() {
        // UrlMode.ABSOLUTE asks SAL for the full URL with scheme and host, so every URL built from
        // it below is absolute rather than relative to the context path.
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
    }

    /**
     * The username of the current request; "" when nobody is logged in.
     */
    public String getCurrentLoggedInUser() {
        return StringUtils.defaultString(userManager.getRemoteUsername());
    }

    public UserProfile getBambooUser() {
        // No default is applied here, unlike getCurrentLoggedInUser, so whatever SAL returns for
        // an anonymous request reaches the caller as it is.
        return userManager.getRemoteUser();
    }

    public UserProfile getBambooUser(String username) {
        // Looks up any user by name through SAL, not only the one making the request.
        return userManager.getUserProfile(username);
    }

    public BambooUser getBambooUserFromManager(String username) {
        // MoUtils calls this to tell whether a username exists and is enabled.
        return bambooUserManager.getBambooUser(username);
    }

    public List<String> getUsersGroup(String username) {
        // Resolves the name to a BambooUser first and then lists that user's groups, so it makes
        // two calls to the Bamboo user store.
        return bambooUserManager.getGroupNamesAsList(bambooUserManager.getBambooUser(username));
    }

    public String getManageAddOnURL() {
        // Points at the Universal Plugin Manager servlet rather than at a page of this plugin.
        return getBaseUrl() + "/plugins/servlet/upm";
    }

    public String getConfigureActionUrl() {
        return getBaseUrl() + "/admin/twofactor/configure.action";
    }

    public String getLogoutActionUrl() {
        return getBaseUrl() + "/userLogout.action";
    }

    public String getDownloadBackupCodeUrl() {
        return getBaseUrl() + "/plugins/servlet/twofactor/downloadbackupcode";
    }

    public String getExportUsersUrl() {
        return getBaseUrl() + "/plugins/servlet/twofactor/exportusers";
    }

    public String getExportGroupsUrl() {
        return getBaseUrl() + "/plugins/servlet/twofactor/exportgroups";
    }

    public String getExportAuditLogsUrl() {
        return getBaseUrl() + "/plugins/servlet/twofactor/exportauditlogs";
    }

    public void setUserSettings(String username, MoTwoFactorCommonUserSettings userSettings) {
        // Stores one user's settings under their username, delegating entirely to the shared
        // settings.
        settings.setUserSettings(username, userSettings);
    }

    public void addTo2FAConfiguredUsersList(String username) {
        settings.addTo2FAConfiguredUsersList(username);
    }

    /**
     * Passes a whole list, whereas addTo2FAConfiguredUsersList passes a single name; both go to
     * the same settings store.
     */
    public void setListOf2FAConfiguredUsers(List<String> configuredUsers) {
        settings.setListOf2FAConfiguredUsers(configuredUsers);
    }

    public void setEnable2FAForGroupsList(List<String> enable2FAFor) {
        settings.setEnable2FAForGroupsList(enable2FAFor);
    }

    public void setEnable2FAForUsersList(List<String> enable2FAFor) {
        settings.setEnable2FAForUsersList(enable2FAFor);
    }

    public void setDisable2FAForUsersList(List<String> disable2FAFor) {
        settings.setDisable2FAForUsersList(disable2FAFor);
    }

    public void setEnable2FAForAllUsers(Boolean enable2FAForAllUsers) {
        settings.setEnable2FAForAllUsers(enable2FAForAllUsers);
    }

    public void setLockedUserDetails(Map<String, String> lockedUserDetails) {
        settings.setLockedUserDetails(lockedUserDetails);
    }

    public void setWhitelistIpAddressWithMessages(Map<String, String> whitelistIpAddressWithMessages) {
        settings.setWhitelistIpAddressWithMessages(whitelistIpAddressWithMessages);
    }

    public void setBlacklistIpAddressWithMessages(Map<String, String> blacklistIpAddressWithMessages) {
        settings.setBlacklistIpAddressWithMessages(blacklistIpAddressWithMessages);
    }

    public void setEncryptionKey(String encryptionKey) {
        // Forwarded as given; this class does not use the key itself.
        settings.setEncryptionKey(encryptionKey);
    }

    public void setUserManagementSelectedAction(String userManagementSelectedAction) {
        settings.setUserManagementSelectedAction(userManagementSelectedAction);
    }

    public void setIpManagementSelectedAction(String ipManagementSelectedAction) {
        settings.setIpManagementSelectedAction(ipManagementSelectedAction);
    }

    public String sendPostRequest(String url, List<NameValuePair> params, String contentType, Map<String, String> headers) throws IOException {
        // The URL is logged at debug level before the call, and an IOException from MoHttpUtils
        // reaches the caller uncaught.
        LOGGER.debug("Sending post request to " + url);
        return MoHttpUtils.sendPostRequest(url, params, contentType, headers);
    }
}
