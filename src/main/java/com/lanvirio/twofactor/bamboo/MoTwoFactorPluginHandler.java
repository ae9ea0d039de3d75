/*
 * Backs a second-factor login plugin on Bamboo. Admin actions copy form values into the shared
 * settings objects, and admin list pages filter and page users, groups, IP patterns, audit entries
 * and locked users. shouldConsiderMo2FA answers whether verification is still due by chaining
 * license, cookie, session, enablement, remembered-device and IP-whitelist checks.
 * findValidUrlToRedirect then picks the inline-registration or validation page from the user's
 * configured methods. Brute-force handling shares the session attribute
 * 2fa_invalid_validation_attempt_count and a locked-user map whose values read
 * expiryMillis=====ip. OTP senders leave the code, its expiry and the last send time in the HTTP
 * session, and the Duo and SMS gateway calls signal failure as false, null or a thrown Exception,
 * depending on the method.
 */
package com.lanvirio.twofactor.bamboo;

import com.atlassian.bamboo.admin.configuration.MailConfigurationService;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.duosecurity.client.Http;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoAuditService;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonAuditLogDetails;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Keeps no per-request fields. Its only instance state is the eight collaborators set in the
 * constructor or through the setters, while per-user and per-request data lives in the settings
 * stores, the HttpSession and cookies.
 */
public class MoTwoFactorPluginHandler {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorPluginHandler.class);

    /**
     * Common settings store, read and written throughout the class: 2FA switches, user and group
     * lists, per-user settings, brute-force and OTP parameters, Duo keys, IP lists and the
     * locked-user map. Some writes go straight to its setters and others go through
     * pluginConfiguration, so a change to persistence has to cover both paths.
     */
    private MoTwoFactorCommonPluginSettings settings;

    /**
     * Bamboo-side helper used for user lookups, the current user and the base URL. It also
     * persists per-user settings, the configured-user list and locked-user details.
     */
    private MoTwoFactorPluginConfiguration pluginConfiguration;

    private CrowdService crowdService;

    private UserManager userManager;

    /**
     * Queried for the admin user list when deciding whether a user is the last unlocked admin, and
     * for admin checks on the current user.
     */
    private BambooPermissionManager bambooPermissionManager;

    private MailConfigurationService mailConfigurationService;

    /**
     * Bamboo-specific store that this class uses only to save the page templates.
     */
    private MoTwoFactorBambooPluginSettings pluginSettings;

    /**
     * Receives entries from storeAuditLogs. The filtering and pruning methods below work on JSON
     * strings passed in by the caller, not on this service.
     */
    private MoAuditService moAuditService;

    /**
     * Stores every collaborator as given without checking it, so a null one fails only when a
     * method first uses it.
     */
    public MoTwoFactorPluginHandler(MoTwoFactorCommonPluginSettings settings,
                                    MoTwoFactorPluginConfiguration pluginConfiguration,
                                    UserManager userManager,
                                    CrowdService crowdService,
                                    BambooPermissionManager bambooPermissionManager,
                                    MailConfigurationService mailConfigurationService,
                                    MoTwoFactorBambooPluginSettings pluginSettings, MoAuditService moAuditService) {
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
        this.crowdService = crowdService;
        this.bambooPermissionManager = bambooPermissionManager;
        this.mailConfigurationService = mailConfigurationService;
        this.pluginSettings = pluginSettings;
        this.moAuditService = moAuditService;
    }

    /**
     * Copies the basic 2FA form values into settings without validation. Boolean arguments may be
     * null and are passed on unchanged.
     */
    public void save2FASettings(Boolean enableTwoFactor,
                                Boolean enableBackupMethod,
                                List<String> backupMethodForUser,
                                List<String> twoFactorMethodForUserList,
                                Boolean allowToReconfigureMethod,
                                Boolean enableEnforceCurrentMethod,
                                String primaryMethodForUser,
                                Boolean showAllConfiguredMethodsDirectly,
                                Boolean showRemaining2FAMethodsAfterConfiguration) {

        LOGGER.debug("Saving Two Factor Settings: "
                + "enableTwoFactor "
                + enableTwoFactor
                + ", enableBackupMethod : "
                + enableBackupMethod
                + ", backupMethodForUser : "
                + backupMethodForUser
                + ", twoFactorMethodForUserList : "
                + twoFactorMethodForUserList
                + ", allowToReconfigureMethod : "
                + allowToReconfigureMethod
                + ", enableEnforceCurrentMethod : "
                + enableEnforceCurrentMethod
                + ", primaryMethodForUser : "
                + primaryMethodForUser
                + ", showAllConfiguredMethodsDirectly : "
                + showAllConfiguredMethodsDirectly
                + ", showRemaining2FAMethodsAfterConfiguration : "
                + showRemaining2FAMethodsAfterConfiguration);

        settings.setEnableTwoFactor(enableTwoFactor);
        settings.setEnableBackupMethod(enableBackupMethod);
        settings.setBackupMethodForUserList(backupMethodForUser);
        settings.set2FAMethodForUserList(twoFactorMethodForUserList);
        settings.setAllowToReconfigureConfigured2faMethod(allowToReconfigureMethod);
        settings.setEnableEnforce2faMethodForUser(enableEnforceCurrentMethod);

        // BooleanUtils.toBoolean maps null to false, so the primary method is written only when
        // enforcement is explicitly on. Switching enforcement off leaves the earlier primary
        // method in settings, and findValidUrlToRedirect ignores it while enforcement stays off.
        if (BooleanUtils.toBoolean(enableEnforceCurrentMethod)) {
            settings.setPrimary2faMethodForUser(primaryMethodForUser);
        }

        settings.setShowAllConfiguredMethodToUser(showAllConfiguredMethodsDirectly);
        settings.setShowRemaining2FAMethodsAfterInlineRegistration(showRemaining2FAMethodsAfterConfiguration);
    }

    /**
     * Saves the advanced form. Numeric fields arrive as strings and are parsed with
     * Integer.parseInt, so a blank or non-numeric value throws NumberFormatException partway
     * through, after the setters before it have already run.
     */
    public void saveAdvanced2FASettings(Boolean enableBruteForceProtection,
                                        String bruteForceNumberOfAttempts,
                                        String bruteForceTimeInterval,
                                        String bruteForceCustomTimeInterval,
                                        String bruteForceCustomTimeDuration,
                                        Boolean enableRememberMeDevice,
                                        String rememberMeDeviceDuration,
                                        String appLabel,
                                        Boolean showSupportedAppPopup,
                                        Boolean enableShareSecretKey,
                                        String emailTemplate,
                                        String emailTemplateBruteForce,
                                        String otpLength,
                                        String otpValidityDuration,
                                        String emailSubject,
                                        String smsGateway,
                                        String attestationType,
                                        String authenticatorType,
                                        String userVerification,
                                        String residentKey,
                                        String customerKey,
                                        String apiKey,
                                        String smsGatewayUrl,
                                        String smsTemplate,
                                        String skip2faUrls,
                                        String pushNotificationIntegrationKey,
                                        String pushNotificationSecretKey,
                                        String pushNotificationHostName,
                                        Boolean bypass2faAfterCrowdSso,
                                        Boolean ignore2FAAfterSso,
                                        String ssoLoginUrl,
                                        Boolean crowdSsoEnabled,
                                        String keyProvidedByCrowdSso,
                                        String crowdSsoCookieName,
                                        String bypass2FACookieDomain) {

        // The log line carries most arguments but leaves out apiKey, pushNotificationSecretKey and
        // keyProvidedByCrowdSso.
        LOGGER.debug("Saving Advanced Two Factor Settings : "
                + ", appLabel : "
                + appLabel
                + ", showSupportedAppPopup : "
                + showSupportedAppPopup
                + ", enableShareSecretKey : "
                + enableShareSecretKey
                + ", enableRememberMeDevice : "
                + enableRememberMeDevice
                + ", rememberMeDeviceDuration : "
                + rememberMeDeviceDuration
                + ", enableBruteForceProtection : "
                + enableBruteForceProtection
                + ", bruteForceNumberOfAttempts : "
                + bruteForceNumberOfAttempts
                + ", bruteForceTimeInterval : "
                + bruteForceTimeInterval
                + ", bruteForceCustomTimeInterval : "
                + bruteForceCustomTimeInterval
                + ", bruteForceCustomTimeDuration : "
                + bruteForceCustomTimeDuration
                + ", emailTemplate : "
                + emailTemplate
                + ", emailSubject: "
                + emailSubject
                + ", emailTemplateBruteForce : "
                + emailTemplateBruteForce
                + ", otpLength : "
                + otpLength
                + ", otpValidityDuration : "
                + otpValidityDuration
                + ", smsGateway : "
                + smsGateway
                + ", customerKey : "
                + customerKey
                + ", smsGatewayUrl : "
                + smsGatewayUrl
                + ", smsTemplate : "
                + smsTemplate
                + ", skip2faUrls : "
                + skip2faUrls
                + ", attestationType : "
                + attestationType
                + ", authenticatorType : "
                + authenticatorType
                + ", userVerification : "
                + userVerification
                + ", residentKey : "
                + residentKey
                + ", pushNotificationIntegrationKey : "
                + pushNotificationIntegrationKey
                + ", pushNotificationHostName : "
                + pushNotificationHostName
                + ", bypass2faAfterCrowdSso : "
                + bypass2faAfterCrowdSso
                + ", ignore2FAAfterSso:" + ignore2FAAfterSso
                + ", ssoLoginUrl:" + ssoLoginUrl
                + ", crowdSsoEnabled:" + crowdSsoEnabled
                + ", crowdSsoCookieName:" + crowdSsoCookieName
                + ",bypass2FACookieDomain:" + bypass2FACookieDomain
        );

        settings.setAppLabel(appLabel, "Bamboo");
        settings.setEnableRememberMeDevice(enableRememberMeDevice);
        // The duration is parsed only when remember-me is on, so a blank duration field is
        // accepted while the feature is off.
        if (BooleanUtils.toBoolean(enableRememberMeDevice)) {
            settings.setRememberMeDeviceDuration(Integer.parseInt(rememberMeDeviceDuration));
        }
        settings.setEnableBruteForceProtection(enableBruteForceProtection);
        // The five brute-force values, including the lockout email template, are written only when
        // protection is enabled. Both counts must parse. getBruteForceLockingTimeInMili later
        // matches the interval strings against fixed labels such as "15 minutes" or "custom".
        if (BooleanUtils.toBoolean(enableBruteForceProtection)) {
            settings.setBruteForceNumberOfAttempts(Integer.parseInt(bruteForceNumberOfAttempts));
            settings.setBruteForceTimeInterval(bruteForceTimeInterval);
            settings.setBruteForceCustomTimeInterval(bruteForceCustomTimeInterval);
            settings.setBruteForceCustomTimeDuration(Integer.parseInt(bruteForceCustomTimeDuration));
            settings.setEmailTemplateBruteForce(emailTemplateBruteForce);
        }
        settings.setEmailTemplate(emailTemplate);
        settings.setEmailSubject(emailSubject);
        // Parsed on every save. otpLength becomes the digit count in randomNumericString, and
        // otpValidityDuration is the number of minutes added to the send time for otp_expiry_time;
        // for example, 5 gives 5 × 60 × 1000 = 300000 ms.
        settings.setOtpLength(Integer.parseInt(otpLength));
        settings.setOtpValidityDuration(Integer.parseInt(otpValidityDuration));
        settings.setSmsGateway(smsGateway);
        settings.setCustomerKey(customerKey);
        settings.setApiKey(apiKey);
        settings.setSmsGatewayUrl(smsGatewayUrl);
        settings.setSmsTemplate(smsTemplate);
        settings.setShowSupportedAppPopup(showSupportedAppPopup);
        settings.setEnableShareSecretKey(enableShareSecretKey);
        settings.setSkip2faUrls(skip2faUrls);
        settings.setAttestationType(attestationType);
        settings.setAuthenticatorType(authenticatorType);
        settings.setUserVerification(userVerification);
        settings.setResidentKey(residentKey);
        // All three Duo values must be non-blank for isDuoPushNotificationSettingsConfigured to
        // report true. The secret key is stored here but kept out of the log line above.
        settings.setDuoPushNotificationIntegrationKey(pushNotificationIntegrationKey);
        settings.setDuoPushNotificationSecretKey(pushNotificationSecretKey);
        settings.setDuoPushNotificationHostName(pushNotificationHostName);
        settings.setBypass2faAfterCrowdSso(bypass2faAfterCrowdSso);
        settings.setIgnore2FAAfterSso(ignore2FAAfterSso);
        settings.setSsoLoginUrl(ssoLoginUrl);
        settings.setCrowdSsoEnabled(crowdSsoEnabled);
        settings.setSecretKeyProvidedByCrowdSso(keyProvidedByCrowdSso);
        settings.setCrowdSsoCookieName(crowdSsoCookieName);
        settings.setBypass2FACookieDomain(bypass2FACookieDomain);
    }

    /**
     * Stores the page templates in pluginSettings one to one. The hardware-token arguments feed
     * the WebAuthn hardware-token setters, and the web-authentication arguments feed the
     * WebAuthn-as-2FA-method setters.
     */
    public void save2FATemplateSettings(String welcomeMessageTemplate,
                                        String configureGoogleAuthenticatorTemplate,
                                        String validateGoogleAuthenticatorTemplate,
                                        String configureSecurityQuestionTemplate,
                                        String validateSecurityQuestionTemplate,
                                        String configureOtpOverEmailTemplate,
                                        String validateOtpOverEmailTemplate,
                                        String configureBackupCodeTemplate,
                                        String validateBackupCodeTemplate,
                                        String lockedUsersTemplate,
                                        String blocklistIpTemplate,
                                        String configureHardwareTokenTemplate,
                                        String validateHardwareTokenTemplate,
                                        String configureDuoPushNotificationTemplate,
                                        String validateDuoPushNotificationTemplate,
                                        String configureWebAuthenticationTemplate,
                                        String validateWebAuthenticationTemplate) {
        LOGGER.debug("Calling save2FATemplateSettings");
        pluginSettings.setWelcomeMessageTemplate(welcomeMessageTemplate);
        pluginSettings.setConfigureGoogleAuthenticatorTemplate(configureGoogleAuthenticatorTemplate);
        pluginSettings.setValidateGoogleAuthenticatorTemplate(validateGoogleAuthenticatorTemplate);
        pluginSettings.setConfigureSecurityQuestionTemplate(configureSecurityQuestionTemplate);
        pluginSettings.setValidateSecurityQuestionTemplate(validateSecurityQuestionTemplate);
        pluginSettings.setConfigureOtpOverEmailTemplate(configureOtpOverEmailTemplate);
        pluginSettings.setValidateOtpOverEmailTemplate(validateOtpOverEmailTemplate);
        pluginSettings.setConfigureBackupCodeTemplate(configureBackupCodeTemplate);
        pluginSettings.setValidateBackupCodeTemplate(validateBackupCodeTemplate);
        pluginSettings.setLockedUserTemplate(lockedUsersTemplate);
        pluginSettings.setBlocklistIpTemplate(blocklistIpTemplate);
        pluginSettings.setConfigureWebAuthnHardwareTokenTemplate(configureHardwareTokenTemplate);
        pluginSettings.setValidateWebAuthnHardwareTokenTemplate(validateHardwareTokenTemplate);
        pluginSettings.setConfigureDuoPushNotificationTemplate(configureDuoPushNotificationTemplate);
        pluginSettings.setValidateDuoPushNotificationTemplate(validateDuoPushNotificationTemplate);
        pluginSettings.setConfigureWebAuthnAs2faMethodTemplate(configureWebAuthenticationTemplate);
        pluginSettings.setValidateWebAuthnAs2faMethodTemplate(validateWebAuthenticationTemplate);
    }

    /**
     * Returns one page of usernames. maxCount is an offset into the raw list; after it, entries
     * matching the keyword by username or email are collected until MO2FA_NUMBER_OF_USER_PER_PAGE
     * is reached, and -1 returns the whole list unfiltered. Example: list [u1,u2,u3,u4] with
     * maxCount 2 and a blank keyword skips u1 and u2 and returns [u3,u4] when the page size is at
     * least 2.
     */
    public List<String> getFromList(List<String> userList, String searchKeyword, int maxCount) {
        if (maxCount == -1) {
            return userList;
        }

        List<String> userToReturn = new LinkedList<>();

        // Skipped entries are counted first, and once the count reaches maxCount the skip branch
        // stops firing. The offset is therefore measured in raw entries, not in matches.
        int currentCount = 0;
        for (String username : userList) {
            if (currentCount < maxCount) {
                currentCount++;
                continue;
            }

            // The profile is looked up for every entry past the offset but is used only for the
            // email fallback. It is null-checked, because a name may have no profile.
            UserProfile userProfile = pluginConfiguration.getBambooUser(username);

            // A blank keyword accepts every entry. Otherwise the trimmed keyword is matched
            // case-insensitively as a substring of the username first and of the email second.
            if (StringUtils.isBlank(searchKeyword)
                    || StringUtils.containsIgnoreCase(username, searchKeyword.trim())) {
                userToReturn.add(username);
                currentCount++;
            } else if (userProfile != null && userProfile.getEmail() != null
                    && StringUtils.containsIgnoreCase(userProfile.getEmail(), searchKeyword.trim())) {
                userToReturn.add(username);
                currentCount++;
            }
            // Checked after each entry, so the page stops growing as soon as it reaches the page
            // size.
            if (userToReturn.size() == MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE) {
                LOGGER.debug("userToReturn = " + userToReturn);
                return userToReturn;
            }
        }

        LOGGER.debug("userToReturn = " + userToReturn);
        return userToReturn;

    }

    /**
     * Counts matches with the same username-or-email rule as getFromList, but with no offset or
     * page cap, giving the total a pager needs. searchKeyword must be non-null because it is
     * trimmed before the blank test.
     */
    public Integer getSizeOfUserList(List<String> userList, String searchKeyword) {

        if (StringUtils.isBlank(searchKeyword.trim())) {
            return userList.size();
        }

        Integer count = 0;
        for (String username : userList) {

            UserProfile applicationUser = pluginConfiguration.getBambooUser(username);

            if (StringUtils.containsIgnoreCase(username, searchKeyword.trim())) {
                count++;
            } else if (applicationUser != null && applicationUser.getEmail() != null
                    && StringUtils.containsIgnoreCase(applicationUser.getEmail(), searchKeyword.trim())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Group counterpart of getFromList. It has the same raw-entry offset, -1 shortcut and page
     * cap, but matches only the group name, since groups have no email.
     */
    public List<String> getFromListFromGroups(List<String> groupList, String searchKeyword, int maxCount) {
        LOGGER.debug("Inside getFromListFromGroups");
        if (maxCount == -1) {
            return groupList;
        }

        List<String> groupToReturn = new LinkedList<String>();

        int currentCount = 0;
        for (String groupName : groupList) {
            if (currentCount < maxCount) {
                currentCount++;
                continue;
            }

            if (StringUtils.isBlank(searchKeyword) || (StringUtils.containsIgnoreCase(groupName, searchKeyword.trim()))) {
                groupToReturn.add(groupName);
                currentCount++;
            }

            if (groupToReturn.size() == MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE) {
                return groupToReturn;
            }
        }

        LOGGER.debug("groupToReturn = " + groupToReturn);
        return groupToReturn;

    }

    /**
     * Counts group names that contain the trimmed keyword case-insensitively, or returns the full
     * list size for a blank keyword. A null keyword throws on trim.
     */
    public Integer getSizeOfGroupsList(List<String> groupList, String searchKeyword) {
        LOGGER.debug("Inside getSizeOfGroupsList");
        List<String> groupToReturn = new LinkedList<String>();

        if (StringUtils.isBlank(searchKeyword.trim())) {
            return groupList.size();
        }

        for (String groupName : groupList) {

            if (StringUtils.isBlank(searchKeyword) || (StringUtils.containsIgnoreCase(groupName, searchKeyword.trim()))) {
                groupToReturn.add(groupName);
            }
        }

        LOGGER.debug("groupToReturn = " + groupToReturn);
        return groupToReturn.size();

    }

    /**
     * Counts Crowd users whose username, first name, display name, last name or email contains
     * searchQuery, asking for up to Integer.MAX_VALUE results in one query.
     */
    public Integer getTotalUserCount(String searchQuery) {
        LOGGER.debug("Fetching users with searchQuery for total users count="
                + searchQuery);

        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME)
                                .containing(searchQuery), Restriction.on(UserTermKeys.FIRST_NAME)
                                .containing(searchQuery),
                        Restriction.on(UserTermKeys.DISPLAY_NAME).containing(
                                searchQuery),
                        Restriction.on(UserTermKeys.LAST_NAME).containing(
                                searchQuery),
                        Restriction.on(UserTermKeys.EMAIL).containing(
                                searchQuery))).startingAt(0).returningAtMost(
                        Integer.MAX_VALUE);

        try {
            // crowdService.search returns an Iterable, so the count relies on it being a
            // Collection. A failed cast or a failed search is caught and reported as 0 users.
            return ((Collection) crowdService.search(query)).size();
        } catch (Exception e) {
            LOGGER.debug("An error occurred while fetching the users");
            return 0;
        }
    }

    /**
     * Loads usernames from Crowd for one admin page. userCount is the start offset, and -1 asks
     * for every user with no offset or keyword filter.
     */
    public List<String> getUserFromBambooUsingUsername(String usernameSearchKeyword, int userCount) {

        List<String> availableUser = new ArrayList<>();

        EntityQuery<User> query;

        if (userCount == -1) {
            // Crowd treats -1 as no limit on the result size.
            query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                    .returningAtMost(-1);

        } else if (!(StringUtils.isBlank(usernameSearchKeyword) || StringUtils
                .isEmpty(usernameSearchKeyword))) {
            // A non-blank keyword is trimmed and matched against username or email as a substring,
            // starting at the offset and capped at the page size.
            query = QueryBuilder
                    .queryFor(User.class, EntityDescriptor.user())
                    .with(Combine
                            .anyOf(Restriction.on(UserTermKeys.USERNAME).containing(usernameSearchKeyword.trim()),
                                    Restriction.on(UserTermKeys.EMAIL).containing(usernameSearchKeyword.trim())))
                    .startingAt(userCount).returningAtMost(MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE);
        } else {
            // With a blank keyword, returns the next page of all users from the offset.
            query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                    .startingAt(userCount).returningAtMost(MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE);
        }
        LOGGER.debug("Query for User : " + query);
        Iterable<User> usersFromSystem = crowdService.search(query);

        // Skips repeated names so each username appears once on the page, keeping Crowd's order.
        for (User user : usersFromSystem) {
            if (!availableUser.contains(user.getName()))
                availableUser.add(user.getName());
        }

        LOGGER.debug("availableUser = " + availableUser);
        return availableUser;
    }

    /**
     * Counts groups whose name contains the keyword, which is not trimmed here, or all groups for
     * a blank keyword. -1 removes the size limit, and any search failure yields 0.
     */
    public Integer getTotalGroupsSize(String groupnameSearchKeyword) {
        EntityQuery<Group> query;
        if (!(StringUtils.isBlank(groupnameSearchKeyword) || StringUtils.isEmpty(groupnameSearchKeyword))) {
            query = QueryBuilder
                    .queryFor(Group.class, EntityDescriptor.group())
                    .with(Restriction.on(GroupTermKeys.NAME)
                            .containing(groupnameSearchKeyword))
                    .returningAtMost(-1);
        } else {
            query = QueryBuilder.queryFor(Group.class,
                    EntityDescriptor.group()).returningAtMost(-1);
        }

        try {
            return ((Collection) crowdService.search(query)).size();
        } catch (Exception e) {
            LOGGER.debug("An error occurred while fetching the users");
            return 0;
        }
    }

    /**
     * Group counterpart of getUserFromBambooUsingUsername. -1 returns every group; otherwise
     * groupCount is the start offset and the page is capped at MO2FA_NUMBER_OF_USER_PER_PAGE.
     */
    public List<String> getGroupsFromBambooUsingGroupname(String groupnameSearchKeyword, int groupCount) {

        List<String> availableGroups = new ArrayList<String>();
        EntityQuery<Group> query;

        if (groupCount == -1) {
            query = QueryBuilder
                    .queryFor(Group.class, EntityDescriptor.group())
                    .returningAtMost(-1);

        } else if (!(StringUtils.isBlank(groupnameSearchKeyword) || StringUtils
                .isEmpty(groupnameSearchKeyword))) {
            query = QueryBuilder
                    .queryFor(Group.class,
                            EntityDescriptor.group())
                    .with(Restriction
                            .on(GroupTermKeys.NAME)
                            .containing(groupnameSearchKeyword))
                    .startingAt(groupCount).returningAtMost(MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE);

        } else {
            query = QueryBuilder.queryFor(Group.class,
                    EntityDescriptor.group()).startingAt(groupCount)
                    .returningAtMost(MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE);
        }
        LOGGER.debug("Query for Group : " + query);
        Iterable<Group> groupsFromSystem = crowdService.search(query);

        // Keeps the first occurrence of each group name, in Crowd's order.
        for (Group group : groupsFromSystem) {
            if (!availableGroups.contains(group.getName()))
                availableGroups.add(group.getName());
        }

        return availableGroups;
    }

    /**
     * Intersects the given names with the configured-users list, keeping the caller's order.
     * Duplicates in the input stay duplicated, unlike the enabled and disabled variants below,
     * which drop them.
     */
    public List<String> getListOf2FAConfiguredUsersUsingUsername(List<String> usernameList) {

        List<String> twoFactorConfiguredUsers = settings.getListOf2FAConfiguredUsers();

        List<String> selectedUsers = new ArrayList<String>();

        for (String username : usernameList) {
            if (twoFactorConfiguredUsers.contains(username)) {
                selectedUsers.add(username);
            }
        }

        return selectedUsers;
    }

    /**
     * Returns the input names that are on the 2FA-enabled user list, in input order, each at most
     * once.
     */
    public List<String> getListOf2FAEnabledUsersUsingUsername(List<String> usernameList) {

        List<String> twoFactorEnable2FAForUsers = settings.getEnable2FAForUsersList();

        List<String> selectedUsers = new ArrayList<String>();

        for (String username : usernameList) {

            if (twoFactorEnable2FAForUsers.contains(username) && !selectedUsers.contains(username)) {
                selectedUsers.add(username);
            }
        }

        return selectedUsers;
    }

    /**
     * The same intersection, against the 2FA-disabled user list.
     */
    public List<String> getListOf2FADisabledUsersUsingUsername(List<String> usernameList) {

        List<String> twoFactorDisable2FAForUsers = settings.getDisable2FAForUsersList();

        List<String> selectedUsers = new ArrayList<String>();

        for (String username : usernameList) {

            if (twoFactorDisable2FAForUsers.contains(username) && !selectedUsers.contains(username)) {
                selectedUsers.add(username);
            }
        }

        return selectedUsers;
    }

    /**
     * The same intersection for group names, against the 2FA-enabled group list.
     */
    public List<String> getListOf2FAEnabledGroupsUsingGroupname(List<String> groupnameList) {

        List<String> twoFactorEnable2FAForGroups = settings.getEnable2FAForGroupsList();

        List<String> selectedGroups = new ArrayList<String>();

        for (String groupName : groupnameList) {

            if (twoFactorEnable2FAForGroups.contains(groupName) && !selectedGroups.contains(groupName)) {
                selectedGroups.add(groupName);
            }
        }

        return selectedGroups;
    }

    /**
     * Stamps the entry with the server time at the moment of the call.
     */
    public void storeAuditLogs(String username, String ip, String action, String loginMethod) {
        moAuditService.add(username, ip, new Date(), action, loginMethod);
    }

    /**
     * Filters JSON-encoded audit entries and returns the matching original strings. Username is a
     * case-insensitive substring match and IP an exact match, each skipped when blank. Action must
     * equal the given value unless it is "All Actions", and period is either "All Days" or a
     * number of days back from now. A bad date string throws ParseException, and a non-numeric
     * period throws NumberFormatException.
     */
    public List<String> getOldLogs(List<String> auditLogsList, String username, String ip,
                                   String action, String period) throws ParseException {
        List<String> filteredAuditLogsList = new ArrayList<String>();
        List<MoTwoFactorCommonAuditLogDetails> listOfAuditLogsObjects = new ArrayList<MoTwoFactorCommonAuditLogDetails>();
        Gson gson = new Gson();

        for (int counter = 0; counter < auditLogsList.size(); counter++) {
            // Each string is decoded once up front. Index counter in this list matches index
            // counter in auditLogsList, which lets the loop below return the untouched original
            // string.
            MoTwoFactorCommonAuditLogDetails backToObject = gson.fromJson(auditLogsList.get(counter), MoTwoFactorCommonAuditLogDetails.class);
            listOfAuditLogsObjects.add(backToObject);
        }

        // The current time is read once, so every entry is compared against the same cutoff.
        Calendar calendar = Calendar.getInstance();
        long timeMilliSecs = calendar.getTimeInMillis();

        for (int counter = 0; counter < listOfAuditLogsObjects.size(); counter++) {
            if ((StringUtils.isBlank(username) || StringUtils.containsIgnoreCase(listOfAuditLogsObjects.get(counter).getUsername(), username))) {
                if ((StringUtils.isBlank(ip) || StringUtils.equals(listOfAuditLogsObjects.get(counter).getIpAddress(), ip)) &&
                        (StringUtils.equals("All Actions", action) || StringUtils.equals(listOfAuditLogsObjects.get(counter).getAction(), action))) {

                    if (StringUtils.equals("All Days", period)) {
                        filteredAuditLogsList.add(auditLogsList.get(counter));
                    } else {

                        long intervalSelected = NumberUtils.createInteger(period);
                        // Done in long arithmetic: for period 30 the window is 30 × 86400000 =
                        // 2592000000 ms, which would overflow an int.
                        long intervalSelectedInMilliSecs = intervalSelected * 24 * 60 * 60 * 1000;
                        long timeInPast = timeMilliSecs - intervalSelectedInMilliSecs;

                        Date dateBeforeInterval = new Date(timeInPast);
                        // Stored timestamps must follow this pattern and are parsed with the
                        // default locale, so month abbreviations written under another locale fail
                        // to parse.
                        Date StringToDateForDatabaseEntry = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").parse(listOfAuditLogsObjects.get(counter).getLoginDateWithTime());
                        int isLoginAfterInterval = StringToDateForDatabaseEntry.compareTo(dateBeforeInterval);

                        // compareTo ≥ 0 keeps entries at or after the cutoff. With period 7, an
                        // entry 6 days old is kept and one 8 days old is dropped.
                        if (isLoginAfterInterval >= 0) {
                            filteredAuditLogsList.add(auditLogsList.get(counter));
                        }
                    }
                }
            }
        }
        return filteredAuditLogsList;
    }

    /**
     * Retention filter that keeps entries whose login time is no older than daysForAutoDeleteLogs
     * days. It returns them re-encoded with Gson, so the output strings may differ from the input
     * strings even for kept entries.
     */
    public List<String> autoDeleteAuditLogs(List<String> auditLogsList, Integer daysForAutoDeleteLogs) throws ParseException {
        List<MoTwoFactorCommonAuditLogDetails> listOfAuditLogsObjects = new ArrayList<MoTwoFactorCommonAuditLogDetails>();
        List<String> updatedListAfterRemoval = new ArrayList<String>();
        Gson gson = new Gson();

        for (int counter = 0; counter < auditLogsList.size(); counter++) {
            MoTwoFactorCommonAuditLogDetails backToObject = gson.fromJson(auditLogsList.get(counter), MoTwoFactorCommonAuditLogDetails.class);
            listOfAuditLogsObjects.add(backToObject);
        }

        Calendar calendar = Calendar.getInstance();
        long timeMilliSecs = calendar.getTimeInMillis();

        for (int counter = 0; counter < listOfAuditLogsObjects.size(); counter++) {
            // Widened to long before multiplying, so that 90 days = 7776000000 ms does not
            // overflow. The cutoff comes out the same on each pass.
            long daysForAutoDeleteLogsInLong = daysForAutoDeleteLogs;
            long givenDaysInMilliSecs = daysForAutoDeleteLogsInLong * 24 * 60 * 60 * 1000;
            long timeInPast = timeMilliSecs - givenDaysInMilliSecs;

            Date dateBeforeInterval = new Date(timeInPast);
            // An unparseable date aborts the whole call with ParseException, so the caller gets no
            // filtered list at all.
            Date StringToDateForDatabaseEntry = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z").parse(listOfAuditLogsObjects.get(counter).getLoginDateWithTime());
            int isLoginAfterInterval = StringToDateForDatabaseEntry.compareTo(dateBeforeInterval);

            if (isLoginAfterInterval >= 0) {
                updatedListAfterRemoval.add(gson.toJson(listOfAuditLogsObjects.get(counter)));
            }
        }
        return updatedListAfterRemoval;

    }

    /**
     * Takes the inclusive index range startIndex..endIndex, clipped to the list size, and then
     * sorts only that slice. Example: 25 items with range 20..29 gives indices 20 to 24, five
     * items. Because sorting comes after slicing, which items land on a page follows the input
     * order, while each page is shown sorted.
     */
    public List<String> getSelectedDetailsForPagination(List<String> detailsList, Integer startIndex, Integer endIndex) {

        List<String> selectedDetailsPagination = new ArrayList<String>();

        for (int i = startIndex; i <= endIndex && i < detailsList.size(); i++) {
            selectedDetailsPagination.add(detailsList.get(i));
        }

        Collections.sort(selectedDetailsPagination);

        LOGGER.debug("Selected Details : " + selectedDetailsPagination);

        return selectedDetailsPagination;
    }

    /**
     * Returns two maps keyed by username and sorted by TreeMap: index 0 holds emails and index 1
     * holds full names. Users without a profile get empty strings, and a name given twice
     * collapses into one key.
     */
    public List<Map<String, String>> getUserData(List<String> usernameList) {

        List<Map<String, String>> userData = new ArrayList<>();

        Map<String, String> usernameEmailMap = new TreeMap<String, String>();
        Map<String, String> usernameFullNameMap = new TreeMap<String, String>();

        for (String username : usernameList) {
            UserProfile userProfile = userManager.getUserProfile(username);
            if (userProfile == null) {
                usernameEmailMap.put(username, "");
                usernameFullNameMap.put(username, "");
                continue;
            }
            usernameEmailMap.put(username, userProfile.getEmail());
            usernameFullNameMap.put(username, userProfile.getFullName());
        }

        userData.add(usernameEmailMap);
        userData.add(usernameFullNameMap);
        return userData;
    }

    /**
     * Sends a user to where they were heading after 2FA. Anonymous users go to the base URL.
     * Otherwise the session Referer is preferred, then the BAMBOO_RETURNTOCOOKIE value, then the
     * base URL.
     */
    public void redirectToValidUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling redirectToValidUrl for User");
        String currentLoggedInUser = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isEmpty(currentLoggedInUser) || StringUtils.isBlank(currentLoggedInUser)) {
            LOGGER.debug("User is not Logged in");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        } else {
            LOGGER.debug("User is Logged in : " + currentLoggedInUser);
            // getSession() creates a session when none exists, and a new session carries no
            // Referer attribute.
            HttpSession session = request.getSession();
            String referer = (String) session.getAttribute("Referer");
            referer = MoTwoFactorUtility.sanitizeText(referer);
            LOGGER.debug("Current Referer : " + referer);
            // Referers pointing back into inline-registration or validation pages are skipped, so
            // a finished 2FA flow does not land on a 2FA page again.
            if (StringUtils.isNotBlank(referer)
                    && !StringUtils.containsIgnoreCase(referer,
                    "/plugins/servlet/twofactor/inlineregistration_")
                    && !StringUtils.containsIgnoreCase(referer,
                    "/plugins/servlet/twofactor/validate_")) {
                // The return-to cookie is cleared before redirecting in both branches that use it,
                // so it steers at most one redirect.
                MoTwoFactorUtility.clearCookie(request, response, "BAMBOO_RETURNTOCOOKIE");
                response.sendRedirect(referer);
            } else if (MoTwoFactorUtility.getCookie("BAMBOO_RETURNTOCOOKIE", request) != null) {
                String value = MoTwoFactorUtility
                        .getCookie("BAMBOO_RETURNTOCOOKIE", request).getValue();
                LOGGER.debug("Redirect To : " + value);
                MoTwoFactorUtility.clearCookie(request, response, "BAMBOO_RETURNTOCOOKIE");
                // The cookie value must pass isLocalRedirectUrl. Any other value falls back to the
                // base URL.
                if (isLocalRedirectUrl(value)) {
                    response.sendRedirect(value);
                } else {
                    LOGGER.debug("Redirecting to Base URL");
                    response.sendRedirect(pluginConfiguration.getBaseUrl());
                }
            } else {
                LOGGER.debug("Redirecting to Base URL");
                response.sendRedirect(pluginConfiguration.getBaseUrl());
            }
        }
    }

    /**
     * Accepts url when it equals the base URL (trailing slash removed) or continues it with "/" or
     * "?", compared case-insensitively, or when it is a path starting with a single slash. For
     * base "B/": "B", "B/browse" and "B?x" pass, while "Bx" does not. "/browse" passes, but
     * "//host" is rejected because it names another host, and "/\host" is rejected as well.
     */
    private boolean isLocalRedirectUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        String baseUrl = pluginConfiguration.getBaseUrl();
        if (StringUtils.isNotBlank(baseUrl)) {
            String base = StringUtils.removeEnd(baseUrl, "/");
            if (StringUtils.equalsIgnoreCase(url, base)
                    || StringUtils.startsWithIgnoreCase(url, base + "/")
                    || StringUtils.startsWithIgnoreCase(url, base + "?")) {
                return true;
            }
        }
        return url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\");
    }

    /**
     * Returns true only when this request still needs a second factor. The checks run in this
     * order, and each can end the call with false: license, logged-in user, remember-me cookies,
     * session verification, per-user enablement, 2FA page URL, session verification again,
     * remembered device, whitelisted IP.
     */
    public Boolean shouldConsiderMo2FA(String username, HttpServletRequest request,
                                       HttpServletResponse response) {

        // Proceeds only when a license is defined and isEvaluationOrSubscriptionLicense is not
        // true. Any other combination logs the license flags and returns false.
        if (BooleanUtils.toBoolean(settings.isLicenseDefined())
                && !BooleanUtils.toBoolean(settings.isEvaluationOrSubscriptionLicense())) {

            if (StringUtils.isBlank(username) || StringUtils.isEmpty(username)) {
                LOGGER.debug("User is not logged in");
                return false;
            } else {

                // remember me check
                Cookie Bamboo_rememberMyLogin = MoTwoFactorUtility.getCookie("Bamboo_rememberMyLogin", request);
                Cookie Bamboo_sessionVerified = MoTwoFactorUtility.getCookie("Bamboo_2FASessionVerified", request);
                // Both cookies must exist, and only the presence of Bamboo_2FASessionVerified is
                // checked, not its value. The remember-me value is decrypted with
                // settings.getEncryptionKey and must contain both the user and the normalized
                // User-Agent.
                if (Bamboo_rememberMyLogin != null && Bamboo_sessionVerified != null) {
                    LOGGER.debug("Bamboo_rememberMyLogin cookie & Bamboo_2FASessionVerified cookie are present");
                    String value = MoTwoFactorUtility.getCookie("Bamboo_rememberMyLogin", request).getValue();
                    value = MoTwoFactorUtility.decryptString(value, settings.getEncryptionKey());
                    // Matched against the current logged-in user from pluginConfiguration rather
                    // than against the username argument.
                    String user = pluginConfiguration.getCurrentLoggedInUser();
                    String userAgent = StringUtils.defaultString(request.getHeader("User-Agent"));
                    // Normalizes the agent before the contains test: ";" becomes ":" and spaces
                    // are dropped. For example, "Agent/1.0 (A; B)" becomes "Agent/1.0(A:B)".
                    userAgent = userAgent.replaceAll(";", ":");
                    userAgent = userAgent.replaceAll(" ", "");
                    if (StringUtils.isNotBlank(value) && StringUtils.contains(value, user) && StringUtils.contains(value, userAgent)) {
                        LOGGER.debug("Don't consider for 2FA.");
                        return false;
                    }
                }

                // A session already marked verified skips everything below, including the
                // user-settings lookup.
                Boolean twoFactorVerified = MoTwoFactorUtility.isTwoFactorVerified(request);

                if (BooleanUtils.toBoolean(twoFactorVerified)) {
                    LOGGER.debug("2FA already performed");
                    return false;
                } else {
                    LOGGER.debug("User is logged in & valid license found.");

                    MoTwoFactorCommonUserSettings twoFactorUserSettings = settings.getUserSettings(username);

                    // For a user in an excluded group this returns false and may also mark the
                    // session verified; see check2FAIsEnabledForUser.
                    if (check2FAIsEnabledForUser(username, twoFactorUserSettings, request)) {

                        LOGGER.debug("Two Factor is enabled");

                        // The 2FA pages themselves are exempt. Otherwise the registration and
                        // validation pages would demand verification before they could be shown.
                        if (checkIsTwofactorUrl(request)) {
                            LOGGER.debug("Is twofactor URL");
                            return false;
                        }

                        twoFactorVerified = MoTwoFactorUtility.isTwoFactorVerified(request);

                        LOGGER.debug("Is Session for Verified " + twoFactorVerified);

                        if (BooleanUtils.toBoolean(twoFactorVerified)) {
                            LOGGER.debug("2FA performed");
                            return false;
                        } else {

                            LOGGER.debug("Is Remember me enabled : "
                                    + BooleanUtils.toBoolean(settings.getEnableRememberMeDevice()));

                            // The device check runs before the remember-me flag is read. Expired
                            // remembered devices are therefore pruned, and the user settings
                            // saved, even when remember-me is disabled.
                            if (checkAndEvaluateDeviceDetails(username, request, twoFactorUserSettings)
                                    && BooleanUtils.toBoolean(settings.getEnableRememberMeDevice())) {
                                LOGGER.debug("Current Device is in Remember My device List");
                                HttpSession session = request.getSession();
                                // Sets 2fa_verification to true to record the pass for the
                                // session. This is the same attribute check2FAIsEnabledForUser
                                // sets for excluded groups.
                                session.setAttribute("2fa_verification", true);
                                return false;
                            }

                            // The client IP is resolved by the utility using settings and then
                            // matched against the whitelist keys by the pattern rules of
                            // isInStoredIpAddress.
                            String currentIpAddress = MoTwoFactorUtility.getCurrentIpAddress(request, settings);

                            if (BooleanUtils
                                    .toBoolean(isInStoredIpAddress(currentIpAddress,
                                            settings.getWhitelistIpAddressWithMessages()))) {
                                LOGGER.debug("Current IP Address is in Whitelist IP Address");
                                HttpSession session = request.getSession();
                                session.setAttribute("2fa_verification", true);
                                return false;
                            }

                            LOGGER.debug("2FA not performed");
                            return true;
                        }
                    } else {
                        LOGGER.debug("Two Factor is not enabled");
                        return false;
                    }
                }
            }
        } else {
            LOGGER.debug("Is License Defined : " + settings.isLicenseDefined());
            LOGGER.debug("Is License Valid : " + settings.isLicenseValid());
            LOGGER.debug("Is Evaluation or Subscription license: " + settings.isEvaluationOrSubscriptionLicense());
            LOGGER.debug("Invalid License found");
            return false;
        }
    }

    /**
     * Compares the request URI, which excludes the query string, against a fixed list of 2FA
     * servlet paths under the context path. Matching is exact and case-sensitive, so a trailing
     * slash or a different case is not treated as a 2FA page.
     */
    private boolean checkIsTwofactorUrl(HttpServletRequest request) {
        String url = request.getRequestURI();
        String contextPath = request.getContextPath();

        LOGGER.debug("URL : " + url);
        LOGGER.debug("Context Path : " + contextPath);

        /* Should not consider for 2FA */
        if (url.equals(contextPath + "/plugins/servlet/twofactor/inlineregistration_2faenabledinfo")
                || url.equals(contextPath + "/plugins/servlet/twofactor/inlineregistration_googleauthenticator")
                || url.equals(contextPath + "/plugins/servlet/twofactor/inlineregistration_securityquestion")
                || url.equals(contextPath + "/plugins/servlet/twofactor/inlineregistration_backupcode")
                || url.equals(contextPath + "/plugins/servlet/twofactor/inlineregistration_otpoveremail")
                || url.equals(contextPath + "/plugins/servlet/twofactor/inlineregistration_otpoversms")
                || url.equals(contextPath + "/plugins/servlet/twofactor/inlineregistration_u2fhardwaretoken")
                || url.equals(contextPath + "/plugins/servlet/twofactor/inlineregistration_webauthnhardwaretoken")
                || url.equals(contextPath + "/plugins/servlet/twofactor/inlineregistration_2famethodlist")
                || url.equals(contextPath + "/plugins/servlet/twofactor/inlineregistration_backupmethodlist")
                || url.equals(contextPath + "/plugins/servlet/twofactor/inlineregistration_duopushnotification")
                || url.equals(contextPath + "/plugins/servlet/twofactor/inlineregistration_webauthnas2famethod")
                || url.equals(contextPath + "/plugins/servlet/twofactor/validate_securityquestion")
                || url.equals(contextPath + "/plugins/servlet/twofactor/validate_backupcode")
                || url.equals(contextPath + "/plugins/servlet/twofactor/validate_otp")
                || url.equals(contextPath + "/plugins/servlet/twofactor/validate_2famethodlist")
                || url.equals(contextPath + "/plugins/servlet/twofactor/validate_otpoveremail")
                || url.equals(contextPath + "/plugins/servlet/twofactor/validate_webauthnas2famethod")
                || url.equals(contextPath + "/plugins/servlet/twofactor/validate_otpoversms")
                || url.equals(contextPath + "/plugins/servlet/twofactor/validate_u2fhardwaretoken")
                || url.equals(contextPath + "/plugins/servlet/twofactor/validate_duopushnotification")
                || url.equals(contextPath + "/plugins/servlet/webAuthn/MoSecureUtil")
                || url.equals(contextPath + "/plugins/servlet/webAuthn/MoSaveCredentials")
                || url.equals(contextPath + "/plugins/servlet/webAuthn/DataStore")
                || url.equals(contextPath + "/plugins/servlet/webAuthn/FinishAssertion")) {
            LOGGER.debug("Is Two factor URL");
            return Boolean.TRUE;
        } else {
            LOGGER.debug("Is not 2FA URL");
            return Boolean.FALSE;
        }
    }

    /**
     * Reports whether this request comes from a remembered, unexpired device. As a side effect it
     * prunes expired entries from the user's list and saves the user settings. Stored entries have
     * the form details=====expiryMillis.
     */
    private Boolean checkAndEvaluateDeviceDetails(String username, HttpServletRequest request,
                                                  MoTwoFactorCommonUserSettings twoFactorUserSettings) {
        Boolean shouldIgnore2FA = Boolean.FALSE;

        // Users with no remembered devices skip both the match and the save.
        if (twoFactorUserSettings.getRememberMeDeviceDetails().size() > 0) {

            String currentDeviceDetails = MoTwoFactorUtility.getDeviceDetails(request);
            currentDeviceDetails = currentDeviceDetails.replaceAll(" ", "");
            LOGGER.debug("Current Device Details : " + currentDeviceDetails);

            String userAgent = request.getHeader("User-Agent");
            userAgent = userAgent.replaceAll(";", ":");
            userAgent = userAgent.replaceAll(" ", "");
            // Device details that do not embed the normalized User-Agent are treated as unknown,
            // and blanking them makes the match below impossible.
            if (StringUtils.isNotBlank(currentDeviceDetails) && !StringUtils.containsIgnoreCase(currentDeviceDetails, userAgent)) {
                LOGGER.debug("Invalid Agent Found. " + userAgent);
                currentDeviceDetails = "";
            }

            List<String> rememberMeDeviceDetails = twoFactorUserSettings
                    .getRememberMeDeviceDetails();

            LOGGER.debug("Stored Device Details : " + rememberMeDeviceDetails);

            // Walks backwards so that remove(i) does not shift entries that have not been visited
            // yet.
            for (int i = rememberMeDeviceDetails.size() - 1; i >= 0; i--) {

                String storedDeviceDetails = rememberMeDeviceDetails.get(i);
                storedDeviceDetails = storedDeviceDetails.replaceAll(" ", "");
                long currentTimeInMili = System.currentTimeMillis();
                // The expiry follows the first "=====". An entry without it throws
                // ArrayIndexOutOfBoundsException, and a non-numeric expiry throws
                // NumberFormatException; either ends the whole check.
                long storeTimeInMili = Long.parseLong(storedDeviceDetails
                        .split("=====")[1]);

                // The comparison is strictly greater, so an entry is dropped once the clock is
                // past its expiry. For example, an expiry of 5000 is removed at time 5001 but
                // still matches at time 5000.
                if (currentTimeInMili > storeTimeInMili) {
                    rememberMeDeviceDetails.remove(i);
                } else {
                    if (StringUtils.isNotBlank(currentDeviceDetails) && (StringUtils
                            .containsIgnoreCase(storedDeviceDetails,
                                    currentDeviceDetails) || StringUtils
                            .startsWithIgnoreCase(storedDeviceDetails,
                                    currentDeviceDetails))) {
                        shouldIgnore2FA = Boolean.TRUE;
                    }
                }
            }

            // The list is written back and saved on every call that reaches here, whether or not
            // anything was removed.
            twoFactorUserSettings
                    .setRememberMeDeviceDetails(rememberMeDeviceDetails);
            LOGGER.debug("Stored Device Details After change : " + rememberMeDeviceDetails);
            pluginConfiguration.setUserSettings(username, twoFactorUserSettings);
        }

        LOGGER.debug("Is Current Device store : " + shouldIgnore2FA);
        return shouldIgnore2FA;
    }

    /**
     * Chooses the next 2FA page for the user. Users not yet on the configured list go to inline
     * registration: the info page when they have no method, or a backup-method page once they have
     * one. Configured users get a validation page from their current method, a method list, or a
     * fallback by method. A configured user for whom no page is found is reset, and a blank result
     * becomes the base URL.
     */
    public String findValidUrlToRedirect(String username, HttpServletRequest request) {
        LOGGER.debug("Calling findValidUrlToRedirect");
        List<String> twoFactorConfiguredUser = settings.getListOf2FAConfiguredUsers();

        Boolean is2FAConfigured = twoFactorConfiguredUser.contains(username);

        String url = "";

        MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
        List<String> configured2FAMethodsByUser = twoFactorUserClass.getConfigured2FAMethodsByUser();

        // A user not on the configured list either has nothing set up yet, or has a primary method
        // while backup methods are still pending.
        if (!BooleanUtils.toBoolean(is2FAConfigured)) {

            /* When User 2FA is not configured */

            if (StringUtils.isBlank(twoFactorUserClass.getUserSalt())) {
                // Creates and saves a 10-character per-user salt the first time, so later
                // encryption of user secrets has one to use.
                String userSpecific_salt_key = MoTwoFactorUtility.generateRandomString(10);

                twoFactorUserClass.setUserSalt(userSpecific_salt_key);

                pluginConfiguration.setUserSettings(username, twoFactorUserClass);
            }

            List<String> backupMethod = settings.getBackupMethodForUserList();

            LOGGER.debug("configured2FAMethodsByUser : " + configured2FAMethodsByUser);
            LOGGER.debug("Backup Method : " + backupMethod);

            // No method is configured yet, so the flow starts with the page announcing that 2FA is
            // enabled.
            if (configured2FAMethodsByUser.size() == 0) {
                LOGGER.debug("2FA is Not configured. Redirecting for inline registration :- Showing 2FA enabled message");
                url = pluginConfiguration.getBaseUrl().concat(
                        "/plugins/servlet/twofactor/inlineregistration_2faenabledinfo");

            } else if (backupMethod.size() > 1) {
                // With more than one backup method enabled, the user chooses from a list. With
                // exactly one, the checks below pick its page in the order SecurityQuestion,
                // OtpOverEmail, OtpOverSms, BackupCode.
                LOGGER.debug("2FA is Not configured. Showing Backup method list");
                url = pluginConfiguration.getBaseUrl().concat(
                        "/plugins/servlet/twofactor/inlineregistration_backupmethodlist");

            } else if (backupMethod.contains("SecurityQuestion")) {
                LOGGER.debug("2FA is Not configured. Redirecting for inline registration :- Security Question");
                url = pluginConfiguration.getBaseUrl().concat(
                        "/plugins/servlet/twofactor/inlineregistration_securityquestion");

            } else if (backupMethod.contains("OtpOverEmail")) {
                LOGGER.debug("2FA is Not configured. Redirecting for inline registration :- OTO over Email");
                url = pluginConfiguration.getBaseUrl().concat(
                        "/plugins/servlet/twofactor/inlineregistration_otpoveremail");

            } else if (backupMethod.contains("OtpOverSms")) {
                LOGGER.debug("2FA is Not configured. Redirecting for inline registration :- OTP over SMS");
                url = pluginConfiguration.getBaseUrl().concat(
                        "/plugins/servlet/twofactor/inlineregistration_otpoversms");

            } else if (backupMethod.contains("BackupCode")) {
                LOGGER.debug("2FA is Not configured. Redirecting for inline registration :- Backup Code");
                url = pluginConfiguration.getBaseUrl().concat(
                        "/plugins/servlet/twofactor/inlineregistration_backupcode");

            } else {
                // No backup method applies, so the user is counted as fully configured and goes to
                // the base URL. The next call will take the configured branch.
                LOGGER.debug("Backup Method is disabled after configuring primary 2FA.");
                settings.addTo2FAConfiguredUsersList(username);
                url = pluginConfiguration.getBaseUrl();
            }
        } else {
            LOGGER.debug("2FA is Configured.");

            /* When User 2FA is configured */

            LOGGER.debug("Enable force 2fa method for user : "
                    + settings.getEnableEnforce2faMethodForUser());
            // With enforcement on, the user's current method is switched to the admin's primary
            // method, but only if the user has configured it. Otherwise the current method is left
            // as it is.
            if (BooleanUtils.toBoolean(settings.getEnableEnforce2faMethodForUser())) {

                String primaryMethodForUser = settings.getPrimary2faMethodForUser();

                LOGGER.debug("Primary method for User : " + primaryMethodForUser);
                LOGGER.debug("Current primary User method : "
                        + twoFactorUserClass.getCurrent2FAMethod());
                if (!StringUtils.equalsIgnoreCase(primaryMethodForUser,
                        twoFactorUserClass.getCurrent2FAMethod())) {

                    LOGGER.debug("Configured 2fa method : " + configured2FAMethodsByUser);
                    if (configured2FAMethodsByUser.contains(primaryMethodForUser)) {
                        twoFactorUserClass.setCurrent2FAMethod(primaryMethodForUser);
                        pluginConfiguration.setUserSettings(username, twoFactorUserClass);
                    }
                }
            }

            LOGGER.debug("Should show All Configured Method TO User : "
                    + settings.getShowAllConfiguredMethodToUser());
            // The method list is shown only when that option is enabled and the user has more than
            // one configured method.
            if (BooleanUtils.toBoolean(settings.getShowAllConfiguredMethodToUser())
                    && configured2FAMethodsByUser.size() > 1) {
                LOGGER.debug("Showing the list of configured 2FA methods");
                url = pluginConfiguration.getBaseUrl().concat(
                        "/plugins/servlet/twofactor/validate_2famethodlist");

            } else {
                LOGGER.debug("Current 2FA method : "
                        + twoFactorUserClass.getCurrent2FAMethod());
                // A null current method makes this switch throw NullPointerException. Methods
                // without a case, such as BackupCode, leave url blank and fall through to the
                // fallback below.
                switch (twoFactorUserClass.getCurrent2FAMethod()) {

                    case "GoogleAuthenticator":
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_otp");
                        break;

                    case "OtpOverEmail":
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_otpoveremail");
                        break;

                    case "OtpOverSms":
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_otpoversms");
                        break;

                    case "SecurityQuestion":
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_securityquestion");
                        break;

                    case "WebAuthn":
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_webauthnas2famethod");
                        break;

                    case "YubikeyHardwareTokenAsU2F":
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_u2fhardwaretoken");
                        break;

                    case "DuoPushNotification":
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_duopushnotification");
                        break;
                }
            }

            if (StringUtils.isBlank(url)) {

                // Fallback for when the current method gave no page: a list for several methods,
                // or else the first single method found in this order. BackupCode comes after
                // SecurityQuestion and before the hardware-token and Duo methods.
                if (configured2FAMethodsByUser.size() > 1) {
                    LOGGER.debug("Showing the list of configured 2FA methods");
                    url = pluginConfiguration.getBaseUrl().concat(
                            "/plugins/servlet/twofactor/validate_2famethodlist");

                } else {
                    LOGGER.debug("Single 2FA method is configured.");
                    if (configured2FAMethodsByUser.contains("GoogleAuthenticator")) {
                        LOGGER.debug("Validating Mobile Authentication");
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_otp");

                    } else if (configured2FAMethodsByUser.contains("OtpOverEmail")) {
                        LOGGER.debug("Validating OTP Over Email");
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_otpoveremail");

                    } else if (configured2FAMethodsByUser.contains("OtpOverSms")) {
                        LOGGER.debug("Validating OTP Over SMS");
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_otpoversms");

                    } else if (configured2FAMethodsByUser.contains("WebAuthn")) {
                        LOGGER.debug("Validating WebAuthn as 2fa method");
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_webauthnas2famethod");

                    } else if (configured2FAMethodsByUser.contains("SecurityQuestion")) {
                        LOGGER.debug("Validating Security Question");
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_securityquestion");

                    } else if (configured2FAMethodsByUser.contains("BackupCode")) {
                        LOGGER.debug("Validating Backup Method");
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_backupcode");

                    } else if (configured2FAMethodsByUser.contains("YubikeyHardwareTokenAsU2F")) {
                        LOGGER.debug("Validating Hardware Token");
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_u2fhardwaretoken");

                    } else if (configured2FAMethodsByUser.contains("DuoPushNotification")) {
                        LOGGER.debug("Validating Push Notification");
                        url = pluginConfiguration.getBaseUrl().concat(
                                "/plugins/servlet/twofactor/validate_duopushnotification");
                    }
                }
            }

            // Still having no page means the stored state names no usable method. The user is
            // dropped from the configured list and given fresh settings, so the next call treats
            // them as unconfigured.
            if (StringUtils.isBlank(url)) {
                LOGGER.debug("Removing user from configured 2FA list.");
                List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                // removeAll with a singleton removes every copy of the name, not just the first.
                configuredUser.removeAll(Collections.singleton(username));
                pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
                twoFactorUserClass = new MoTwoFactorCommonUserSettings();
                pluginConfiguration.setUserSettings(username, twoFactorUserClass);
            }
        }

        // Shared last step for both branches: a blank url is replaced by the base URL.
        if (StringUtils.isBlank(url)) {
            url = pluginConfiguration.getBaseUrl();
        }

        return url;

    }

    /**
     * Picks one method by fixed priority, GoogleAuthenticator first and DuoPushNotification last;
     * BackupCode is not a candidate. Example: [SecurityQuestion, OtpOverSms] gives OtpOverSms
     * because it ranks higher. Returns an empty string when nothing matches.
     */
    public String getPrimaryConfigured2faMethod(List<String> configured2FAByUserList) {
        if (configured2FAByUserList.contains("GoogleAuthenticator")) {
            return "GoogleAuthenticator";
        } else if (configured2FAByUserList.contains("OtpOverEmail")) {
            return "OtpOverEmail";
        } else if (configured2FAByUserList.contains("OtpOverSms")) {
            return "OtpOverSms";
        } else if (configured2FAByUserList.contains("WebAuthn")) {
            return "WebAuthn";
        } else if (configured2FAByUserList.contains("SecurityQuestion")) {
            return "SecurityQuestion";
        } else if (configured2FAByUserList.contains("YubikeyHardwareTokenAsU2F")) {
            return "YubikeyHardwareTokenAsU2F";
        } else if (configured2FAByUserList.contains("DuoPushNotification")) {
            return "DuoPushNotification";
        } else {
            return "";
        }
    }

    /**
     * True only when 2FA is switched on globally, the user is in no excluded group, and the user
     * is on the enabled-users list. The group list for enabling is not consulted here.
     */
    private Boolean check2FAIsEnabledForUser(String username,
                                             MoTwoFactorCommonUserSettings twoFactorUserSettings,
                                             HttpServletRequest request) {

        /* Check whether two factor is enabled for user or not */

        if (BooleanUtils.toBoolean(settings.getEnableTwoFactor())) {

            // Excluded groups take precedence over the enabled-users list. Membership is fetched
            // only when at least one exclusion exists.
            List<String> excludeGroups = settings.getExclude2faForGroupList();
            List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();

            if (excludeGroups.size() > 0) {
                LOGGER.debug("Exclude Groups : " + excludeGroups);
                List<String> userGroups = pluginConfiguration.getUsersGroup(username);
                LOGGER.debug("User Groups : " + userGroups);
                for (String group : excludeGroups) {
                    if (userGroups.contains(group)) {
                        // Only an enabled user in an excluded group gets the session flag. An
                        // excluded user who is not on the list simply returns false.
                        if (enable2FAForUsersList.contains(username)) {
                            LOGGER.debug("Group is present in Exclude Groups.");
                            HttpSession session = request.getSession();
                            session.setAttribute("2fa_verification", true);
                            return Boolean.FALSE;
                        } else {
                            return Boolean.FALSE;
                        }
                    }
                }
            }

            if (enable2FAForUsersList.contains(username)) {
                return Boolean.TRUE;
            }

        }
        return Boolean.FALSE;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Replaces the settings reference used by every later call. This class keeps no value cached
     * from the old instance.
     */
    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public CrowdService getCrowdService() {
        return crowdService;
    }

    public void setCrowdService(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    public BambooPermissionManager getBambooPermissionManager() {
        return bambooPermissionManager;
    }

    public void setBambooPermissionManager(BambooPermissionManager bambooPermissionManager) {
        this.bambooPermissionManager = bambooPermissionManager;
    }

    public MailConfigurationService getMailConfigurationService() {
        return mailConfigurationService;
    }

    public void setMailConfigurationService(MailConfigurationService mailConfigurationService) {
        this.mailConfigurationService = mailConfigurationService;
    }

    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    /**
     * Filters IP patterns by key prefix, ignoring case, and caps the result at limit entries; -1
     * returns the given map itself. The filtered map is a HashMap, so when more than limit entries
     * match, which ones are kept depends on hash order. For example, three matches with limit 2
     * give two of them in no defined choice.
     */
    public Map<String, String> getStoredIpAddressWithMessage(
            Map<String, String> storedIpAddressWithMessage, String ipSearchKeyword, int limit) {

        Map<String, String> searchedAddressWithMessage = new HashMap<String, String>();

        if (limit == -1) {
            return storedIpAddressWithMessage;
        }

        for (Map.Entry<String, String> entry : storedIpAddressWithMessage
                .entrySet()) {
            if (StringUtils.startsWithIgnoreCase(entry.getKey(), ipSearchKeyword)) {
                searchedAddressWithMessage.put(entry.getKey(), entry.getValue());
            }

        }

        if (searchedAddressWithMessage.size() > limit) {
            LinkedHashMap<String, String> selectedIpAddressWithMessage = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> entry : searchedAddressWithMessage
                    .entrySet()) {
                if (selectedIpAddressWithMessage.size() >= limit) {
                    break;
                }
                selectedIpAddressWithMessage
                        .put(entry.getKey(), entry.getValue());
            }

            return selectedIpAddressWithMessage;
        }

        return searchedAddressWithMessage;
    }

    /**
     * Adds the message for this IP pattern, or overwrites an existing one, and stores the whole
     * map back through the settings setter.
     */
    public void saveWhitelistIpAddressAndMessagesInMap(String ipAddress, String ipAddressMessage) {

        Map<String, String> whitelistIpAddressAndMessagesInMap = settings.getWhitelistIpAddressWithMessages();

        whitelistIpAddressAndMessagesInMap.put(ipAddress, ipAddressMessage);

        settings.setWhitelistIpAddressWithMessages(whitelistIpAddressAndMessagesInMap);
    }

    /**
     * Blocklist counterpart: an existing key has its message replaced, and the map is written
     * back.
     */
    public void saveBlacklistIpAddressAndMessagesInMap(String ipAddress, String ipAddressMessage) {

        Map<String, String> blacklistIpAddressAndMessagesInMap = settings.getBlacklistIpAddressWithMessages();

        blacklistIpAddressAndMessagesInMap.put(ipAddress, ipAddressMessage);

        settings.setBlacklistIpAddressWithMessages(blacklistIpAddressAndMessagesInMap);
    }

    /**
     * Pads a partial IPv4 prefix with wildcard groups up to four parts: "10" becomes "10.*.*.*",
     * "10.1" becomes "10.1.*.*", and "10.1.2" becomes "10.1.2.*". Input with four or more
     * dot-separated parts, including CIDR text, is returned unchanged and untrimmed.
     */
    public String getValidIpAddress(String ipAddress) {
        int count = ipAddress.split("\\.").length;

        String correctIpAddress;

        if (count == 1) {
            correctIpAddress = ipAddress.trim() + ".*.*.*";
        } else if (count == 2) {
            correctIpAddress = ipAddress.trim() + ".*.*";
        } else if (count == 3) {
            correctIpAddress = ipAddress.trim() + ".*";
        } else {
            correctIpAddress = ipAddress;
        }

        return correctIpAddress;

    }

    /**
     * Returns the entries at positions startIndex..endIndex (inclusive) in the input map's key
     * order, then re-sorts them by key in a TreeMap. For a HashMap input, the positions follow
     * hash order.
     */
    public Map<String, String> getSelectedDetailsForPaginationForIpAddress(
            Map<String, String> detailsList, Integer startIndex, Integer endIndex) {
        Map<String, String> selectedDetailsPagination = new TreeMap<String, String>();

        int counter = -1;
        for (String entry : detailsList.keySet()) {
            counter++;
            if (counter < startIndex || counter > endIndex) {

            } else {
                selectedDetailsPagination.put(entry, detailsList.get(entry));
            }
        }

        LOGGER.debug("Selected Details for IP Address: "
                + selectedDetailsPagination);

        return selectedDetailsPagination;
    }

    /**
     * Tests one IPv4 address against stored patterns of three kinds: CIDR blocks, exact addresses,
     * and prefixes with ".*" groups. IPv6 input returns false at once, while an unresolvable name
     * is only logged and the pattern loop still runs. Example: stored "a.b.*.*" is reduced to
     * "a.b" and matches any address beginning "a.b.".
     */
    public Boolean isInStoredIpAddress(String ipAddress, Map<String, String> storedIpAddresses) {

        Boolean isPresent = Boolean.FALSE;
        LOGGER.debug("Current IP Address : " + ipAddress);
        LOGGER.debug("Stored IP Addresses : " + storedIpAddresses);

        try {
            // getByName parses a literal address without a lookup; only a host name triggers name
            // resolution.
            InetAddress address = InetAddress.getByName(ipAddress);
            if (address instanceof Inet6Address) {
                LOGGER.debug("IP Address Received is IPv6");
                return isPresent;
            }
        } catch (UnknownHostException e) {
            LOGGER.debug("Address was a machine name, and couldn't be found");
        }

        int ipSize = 0;
        int ipLength = 0;
        for (String storedIpAddress : storedIpAddresses.keySet()) {

            String[] segment = storedIpAddress.split("/");
            // Exactly one "/" marks CIDR notation. Anything else is handled as a wildcard or exact
            // pattern.
            if (segment.length == 2) {
                // The CIDR text must be valid for SubnetUtils. Otherwise its constructor throws
                // IllegalArgumentException, which is not caught here.
                SubnetUtils subnetUtils = new SubnetUtils(storedIpAddress);
                // SubnetUtils.isInRange leaves out the network and broadcast addresses by default.
                // They are compared separately so that the .0 and .255 ends of a /24 block also
                // match.
                if (subnetUtils.getInfo().isInRange(ipAddress)
                        || StringUtils.equalsIgnoreCase(ipAddress, subnetUtils.getInfo().getBroadcastAddress())
                        || StringUtils.equalsIgnoreCase(ipAddress, subnetUtils.getInfo().getNetworkAddress())) {
                    LOGGER.debug("IP is matched with stored CIDR IP Range: " + storedIpAddress);
                    isPresent = Boolean.TRUE;
                    break;
                }
            } else {
                ipLength = storedIpAddress.split("\\*").length;
                if (ipLength > 0) {
                    // Strips every ".*" group: "10.*.*.*" leaves "10", and a plain address is
                    // unchanged.
                    storedIpAddress = storedIpAddress.replace(".*", "");
                    LOGGER.debug("ipAddress to compare with = " + storedIpAddress);
                }
                ipSize = storedIpAddress.split("\\.").length;

                // Four remaining parts mean a full address, which is compared exactly. Fewer parts
                // mean a prefix, which is matched with a trailing dot so that stored "1" does not
                // match an address starting "12.".
                if (ipSize == 4) {
                    if (StringUtils.equalsIgnoreCase(ipAddress, storedIpAddress)) {
                        LOGGER.debug("IP is matched with stored IP : " + storedIpAddress);
                        isPresent = Boolean.TRUE;
                        break;
                    }
                } else {
                    if (StringUtils.startsWithIgnoreCase(ipAddress, storedIpAddress + ".")) {
                        LOGGER.debug("IP is matched with stored IP : " + storedIpAddress);
                        isPresent = Boolean.TRUE;
                        break;
                    }
                }
            }
        }

        return isPresent;
    }

    /**
     * Counts one failed 2FA attempt in the session. Returns true while attempts remain and false
     * once the count reaches the limit, after emailing the user, or alerting them when they are
     * the sole unlocked admin. Example with limit 3: calls one and two store 1 and 2; call three
     * computes 3, returns false and leaves 2 stored, so each later call also returns false.
     * Locking itself is done by performBruteForceUserLockAction.
     */
    public Boolean checkBruteForceInvalidAttemptAction(HttpServletRequest request) {

        if (BooleanUtils.toBoolean(settings.getEnableBruteForceProtection())) {

            HttpSession session = request.getSession();
            int count = 0;
            // The count is stored as a boxed Integer and cast back to int. A missing attribute
            // starts the count at 0.
            if (session.getAttribute("2fa_invalid_validation_attempt_count") != null) {
                count = (int) session.getAttribute("2fa_invalid_validation_attempt_count");
            }

            count = count + 1;
            LOGGER.debug("Count : " + count);
            LOGGER.debug("Count : " + settings.getBruteForceNumberOfAttempts());
            // At the limit the new count is not stored, which keeps the session at limit − 1 so
            // the threshold stays reached on later calls.
            if (count >= settings.getBruteForceNumberOfAttempts()) {
                try {

                    String username = pluginConfiguration.getCurrentLoggedInUser();
                    UserProfile bambooUser = userManager.getUserProfile(username);
                    // shouldLockedOutUser is false only for an admin who is the sole unlocked
                    // admin. That admin gets an alert instead of the lock notice.
                    Boolean isNotSoloAdmin = shouldLockedOutUser(username);
                    if (isNotSoloAdmin) {
                        sendEmailBruteForce(request, bambooUser);
                    } else {
                        sendAlertEmailToSoloAdmin(request, bambooUser);
                    }
                } catch (Exception e) {
                    // Mail failures are logged and swallowed, so the attempt still counts as over
                    // the limit.
                    e.printStackTrace();
                    LOGGER.error("Failed to send email : " + e);
                }

                return Boolean.FALSE;
            }

            session.setAttribute("2fa_invalid_validation_attempt_count", count);

        }
        return Boolean.TRUE;

    }

    /**
     * Locks the user until now plus the configured lock duration, storing expiryMillis=====ip in
     * the locked-user map. Example: a "1 hour" setting at time T stores T + 3600000. When no
     * interval label matches, the duration is 0 and isUserLocked sees the lock as already expired.
     */
    public void performBruteForceUserLockAction(String username,
                                                HttpServletRequest request, HttpServletResponse response) {

        long currentTimeInMili = System.currentTimeMillis();
        LOGGER.debug("currentTimeInMili : " + currentTimeInMili);

        long newTimeInMili = getBruteForceLockingTimeInMili()
                + currentTimeInMili;

        LOGGER.debug("newTimeInMili : " + newTimeInMili);

        String currentIp = MoTwoFactorUtility.getCurrentIpAddress(request, settings);

        LOGGER.debug("Current IP : " + currentIp);

        String fieldValue = Long.toString(newTimeInMili) + "=====" + currentIp;

        Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
        lockedUserDetails.put(username, fieldValue);

        // Two cookies are added for later requests: ISUSERLOCKEDOUT flags that the locked-out
        // template should be shown, and BAMBOO_USERNAME carries the locked username.
        Cookie cookie = MoTwoFactorUtility.createCookie(
                request.getRequestURL().toString(), "ISUSERLOCKEDOUT",
                "ShowLockedOutTemplate", false);

        response.addCookie(cookie);

        Cookie usernameCookie = MoTwoFactorUtility.createCookie(
                request.getRequestURL().toString(), "BAMBOO_USERNAME",
                username, false);

        response.addCookie(usernameCookie);

        pluginConfiguration.setLockedUserDetails(lockedUserDetails);

    }

    /**
     * Converts the lock settings to milliseconds. "custom", in any case, multiplies the custom
     * duration by its unit; for example, 3 hours = 3 × 3600000 = 10800000. Otherwise one of six
     * fixed labels applies, such as "7 days" = 604800000. Unknown labels give 0. A null interval,
     * a null custom unit or a null custom duration throws NullPointerException.
     */
    private long getBruteForceLockingTimeInMili() {

        long newTimeInMili = 0;

        long minutesMilis = 60 * 1000;
        long hoursMilis = 60 * minutesMilis;
        long daysMilis = 24 * hoursMilis;
        String bruteForceTimeInterval = settings.getBruteForceTimeInterval();
        String bruteForceCustomTimeInterval = settings.getBruteForceCustomTimeInterval();
        Integer bruteForceCustomTimeDuration = settings.getBruteForceCustomTimeDuration();

        if (StringUtils.equalsIgnoreCase(bruteForceTimeInterval, "custom")) {
            switch (bruteForceCustomTimeInterval) {
                case "minutes":
                    // The int duration is promoted to long by the multiplication, so large custom
                    // durations do not overflow int.
                    newTimeInMili = bruteForceCustomTimeDuration * minutesMilis;
                    break;

                case "hours":
                    newTimeInMili = bruteForceCustomTimeDuration * hoursMilis;
                    break;

                case "days":
                    newTimeInMili = bruteForceCustomTimeDuration * daysMilis;
                    break;
            }
        } else {
            switch (bruteForceTimeInterval) {
                case "15 minutes":
                    newTimeInMili = 15 * minutesMilis;
                    break;

                case "30 minutes":
                    newTimeInMili = 30 * minutesMilis;
                    break;

                case "1 hour":
                    newTimeInMili = hoursMilis;
                    break;

                case "5 hours":
                    newTimeInMili = 5 * hoursMilis;
                    break;

                case "1 day":
                    newTimeInMili = daysMilis;
                    break;

                case "7 days":
                    newTimeInMili = 7 * daysMilis;
                    break;
            }
        }

        return newTimeInMili;

    }

    /**
     * Answers whether username is still locked and clears an expired lock on the way, saving the
     * map. The user must have an entry, because a missing one makes fieldValue null and the split
     * throws NullPointerException.
     */
    public Boolean isUserLocked(String username) {

        Map<String, String> lockedUserDetails = settings.getLockedUserDetails();

        String fieldValue = lockedUserDetails.get(username);
        long storedTime = Long.parseLong(fieldValue.split("=====")[0]);
        long currentTimeInMili = System.currentTimeMillis();

        // The lock ends exactly at the stored time: when the current time equals the expiry, the
        // user is unlocked and removed.
        if (storedTime > currentTimeInMili) {
            return Boolean.TRUE;
        } else {
            lockedUserDetails.remove(username);
            pluginConfiguration.setLockedUserDetails(lockedUserDetails);
            return Boolean.FALSE;
        }
    }

    /**
     * Only redirects to Bamboo's logout action; username is used for the log line alone.
     */
    public void performUserLogout(String username, HttpServletResponse response) throws IOException {

        LOGGER.debug("Performing Logout for :" + username);

        response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
    }

    /**
     * Returns locked users whose name contains the keyword case-insensitively, up to userCount
     * entries; -1 returns the whole map itself. Entries are picked in the source map's order but
     * returned sorted by name, so the page holds the first matches in source order, not the
     * alphabetically first.
     */
    public Map<String, String> getLockedUserDetailsUsingUsername(String usernameSearchKeyword, int userCount) {

        Map<String, String> lockedUserDetails = settings.getLockedUserDetails();

        if (userCount == -1) {
            return lockedUserDetails;
        } else {

            Map<String, String> tempLockedUserDetails = new TreeMap<String, String>();

            for (String username : lockedUserDetails.keySet()) {

                if (StringUtils.containsIgnoreCase(username, usernameSearchKeyword)) {
                    tempLockedUserDetails.put(username, lockedUserDetails.get(username));
                }

                if (tempLockedUserDetails.size() >= userCount) {
                    return tempLockedUserDetails;
                }
            }

            return tempLockedUserDetails;
        }
    }

    /**
     * Builds a display page of locked users from positions startIndex..endIndex of the key order,
     * sorted by name. Each value is rewritten from expiryMillis=====ip to Date.toString()=====ip,
     * using the server's default time zone.
     */
    public Map<String, String> getSelectedDetailsForPagination(
            Map<String, String> detailsList, Integer startIndex, Integer endIndex) {
        Map<String, String> selectedDetailsPagination = new TreeMap<String, String>();

        int count = -1;
        for (String username : detailsList.keySet()) {
            count++;
            if (count < startIndex || count > endIndex) {
                continue;
            }
            String fieldValue = detailsList.get(username);
            String storedDate = new Date(
                    Long.parseLong(fieldValue.split("=====")[0])).toString();
            storedDate = storedDate + "=====" + fieldValue.split("=====")[1];
            selectedDetailsPagination.put(username, storedDate);
        }

        LOGGER.debug("Selected Details : " + selectedDetailsPagination);

        return selectedDetailsPagination;

    }

    /**
     * Removes every lock whose expiry has passed and saves the map. Names are collected first and
     * removed afterwards, because removing from the map while iterating its key set could throw
     * ConcurrentModificationException.
     */
    public void performLockedUserDetailsCleanUp() {

        LOGGER.debug("Performing Locked User Details Cleanup");

        Map<String, String> lockedUserDetails = settings.getLockedUserDetails();

        long currentTime = System.currentTimeMillis();

        List<String> detailsNeedsToBeRemoved = new ArrayList<String>();

        for (String username : lockedUserDetails.keySet()) {

            String fieldValue = lockedUserDetails.get(username);
            long storedValue = Long.parseLong(fieldValue.split("=====")[0]);

            if (currentTime > storedValue) {
                detailsNeedsToBeRemoved.add(username);
            }
        }

        LOGGER.debug("Locked User Details before remove : " + lockedUserDetails);

        for (String username : detailsNeedsToBeRemoved) {
            lockedUserDetails.remove(username);
        }

        LOGGER.debug("Locked User Details after remove : " + lockedUserDetails);
        pluginConfiguration.setLockedUserDetails(lockedUserDetails);
    }

    /**
     * Decides whether the lock procedure applies. It is true for non-admins and for names without
     * a profile; for an admin, it is true only when another unlocked admin exists. Both system
     * admin and admin rights count as admin.
     */
    public Boolean shouldLockedOutUser(String username) {

        //if user is solo admin
        UserProfile user = userManager.getUserProfile(username);
        Boolean isAdmin = ((user != null) && (userManager.isSystemAdmin(user.getUserKey()) || userManager.isAdmin(user.getUserKey())));

        if (BooleanUtils.toBoolean(isAdmin)) {
            if (isOnlyUnlockedAdminUser(username)) {
                LOGGER.debug("Single Unlock Admin. Unable to unlock the user : " + username);
                return Boolean.FALSE;
            } else {
                LOGGER.debug("Not a single Admin Locked user: " + username);
                return Boolean.TRUE;
            }
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * True when no admin other than username is free of a lock, and the loop stops as soon as one
     * such admin is found. Example: with admins A and B, asking for A while B is locked leaves the
     * count at 0, so the answer is true; with B unlocked, it is false.
     */
    private Boolean isOnlyUnlockedAdminUser(String username) {

        Map<String, String> lockedUserDetails = settings.getLockedUserDetails();

        int numberOfUnlockedAdminUsers = 0;
        Collection<String> administratorUsers = bambooPermissionManager.getAdminUsers();
        Iterator<String> iterator = administratorUsers.iterator();
        while (iterator.hasNext()) {
            if (numberOfUnlockedAdminUsers > 0) {
                return Boolean.FALSE;
            } else {
                String adminUsername = iterator.next();
                // The self-comparison ignores case, but the lookup in the locked map uses the
                // admin name exactly as returned.
                if (!StringUtils.equalsIgnoreCase(adminUsername, username) && lockedUserDetails.get(adminUsername) == null) {
                    numberOfUnlockedAdminUsers++;
                }
            }
        }
        if (numberOfUnlockedAdminUsers == 0) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Produces fifteen codes of fifteen characters, each drawn from 36 uppercase letters and
     * digits, which gives about 15 × log2(36) ≈ 77.5 bits per code.
     */
    public List<String> generateBackupCode() {

        List<String> backupCode = new ArrayList<String>();

        for (int i = 0; i < 15; i++) {
            backupCode.add(randomAlphaNumeric(15));
        }
        return backupCode;

    }

    /**
     * Encrypts each code with the secret-key field of pluginConfiguration. This is a different key
     * from settings.getEncryptionKey, which is used for TOTP secrets and the remember-me cookie,
     * so the codes can only be decrypted with the same field.
     */
    public List<String> encodeBackupCode(List<String> backupCodes) {

        List<String> encryptedBackupCode = new ArrayList<>();

        for (String backupCode : backupCodes) {
            encryptedBackupCode.add(MoTwoFactorUtility.encryptString(backupCode,
                    pluginConfiguration.lanviRioSecretKey));
        }
        return encryptedBackupCode;

    }

    /**
     * Keeps the TOTP secret encrypted with the user's salt, giving the user a salt first if it has none.
     */
    public void setEncryptedTotpSecret(MoTwoFactorCommonUserSettings twoFactorUserClass, String secret) {
        if (StringUtils.isBlank(twoFactorUserClass.getUserSalt())) {
            twoFactorUserClass.setUserSalt(MoTwoFactorUtility.generateRandomString(10));
        }
        // The salt is appended to the secret before encryption, so decrypting yields secret
        // followed by salt, and the salt suffix has to be stripped. Only the object is changed
        // here; the caller has to save the user settings for the secret, and any new salt, to
        // persist.
        twoFactorUserClass.setTotpSecret(MoTwoFactorUtility.encryptString(secret + twoFactorUserClass.getUserSalt(),
                settings.getEncryptionKey()));
    }

    /**
     * count must be non-negative, because the loop runs until count reaches exactly 0.
     */
    private String randomAlphaNumeric(int count) {
        String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        while (count-- != 0) {
            int character = random.nextInt(ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }

    /**
     * Builds the digit string used as an OTP. Leading zeros are kept, so length 6 gives 10^6 =
     * 1000000 equally likely codes.
     */
    private String randomNumericString(int count) {
        String NUMERIC_STRING = "0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        while (count-- != 0) {
            int character = random.nextInt(NUMERIC_STRING.length());
            builder.append(NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }

    /**
     * Mail counts as configured when a default SMTP server exists, and the senders below take that
     * same server.
     */
    public Boolean isSmtpConfigured() {

        MailServerManager mailServerManager = MailFactory.getServerManager();

        return mailServerManager.getDefaultSMTPMailServer() == null ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * All three Duo values must be non-blank; whitespace-only values count as missing.
     */
    public Boolean isDuoPushNotificationSettingsConfigured() {
        return (StringUtils.isNotBlank(settings
                .getDuoPushNotificationIntegrationKey())
                && StringUtils.isNotBlank(settings
                .getDuoPushNotificationSecretKey()) && StringUtils
                .isNotBlank(settings.getDuoPushNotificationHostName()));
    }

    /**
     * Calls the Duo preauth endpoint for the user and returns a new JSON object holding only
     * result and enroll_portal_url, each when present. Any failure, such as a network error or a
     * non-JSON body, is logged and becomes null, so callers need a null check.
     */
    public JsonObject sendDuoPushNotificationPreauth(String username, HttpServletRequest request) {

        LOGGER.debug("Calling sendDuoPushNotificationPreauth");
        String integrationKey = settings.getDuoPushNotificationIntegrationKey();
        String secretKey = settings.getDuoPushNotificationSecretKey();
        String hostName = settings.getDuoPushNotificationHostName();
        LOGGER.debug("integrationKey::" + integrationKey);
        LOGGER.debug("hostName::" + hostName);
        Http duoHttp = new Http("POST", hostName, "/auth/v2/preauth");

        duoHttp.addParam("username", username);
        duoHttp.addParam("ipaddr", MoTwoFactorUtility.getCurrentIpAddress(request, settings));

        try {
            LOGGER.debug("inside try");
            // The request is signed after every parameter has been added, so the signature covers
            // them.
            duoHttp.signRequest(integrationKey, secretKey);
            String httpResponse = duoHttp.executeRequestRaw();
            LOGGER.debug("httpResponse inside Push Preauth: " + httpResponse);
            JsonObject jsonObject = new JsonParser()
                    .parse(httpResponse).getAsJsonObject();

            // If the body has no response member, get returns null, and the resulting
            // NullPointerException is caught below and turned into null.
            JsonObject responseJsonObject = jsonObject.get("response")
                    .getAsJsonObject();

            JsonObject result = new JsonObject();

            // Only these two fields are copied; other fields of the response are dropped.
            if (responseJsonObject.has("result")) {
                LOGGER.debug("Json Object Response - result");
                result.addProperty(
                        "result",
                        responseJsonObject.get("result").getAsString());
                LOGGER.debug("inside push preauth result :" + responseJsonObject.get("result").getAsString());
            }

            if (responseJsonObject.has("enroll_portal_url")) {
                LOGGER.debug("Json Object Response - enroll_portal_url");
                result.addProperty(
                        "enroll_portal_url",
                        responseJsonObject.get("enroll_portal_url")
                                .getAsString());
                LOGGER.debug("inside push preauth enroll_portal_url :" + responseJsonObject.get("enroll_portal_url").getAsString());
            }

            return result;
        } catch (Exception e) {
            LOGGER.error("" + e);
            return null;
        }
    }

    /**
     * Sends a Duo push to the device Duo picks with "auto". Returns true only when the response
     * result equals "allow", ignoring case; a deny, a missing result or any exception gives false.
     */
    public Boolean sendDuoPushNotificationAuth(String username, HttpServletRequest request) {

        LOGGER.debug("Calling sendDuoPushNotificationAuth");
        String integrationKey = settings
                .getDuoPushNotificationIntegrationKey();
        String secretKey = settings.getDuoPushNotificationSecretKey();
        String hostName = settings.getDuoPushNotificationHostName();
        Http duoHttp = new Http("POST", hostName, "/auth/v2/auth");

        duoHttp.addParam("username", username);
        duoHttp.addParam("factor", "push");
        duoHttp.addParam("hostname", "Jira Server");
        duoHttp.addParam("device", "auto");
        duoHttp.addParam("ipaddr", MoTwoFactorUtility.getCurrentIpAddress(request, settings));

        try {
            LOGGER.debug("inside sendDuoPushNotificationAuth try");
            duoHttp.signRequest(integrationKey, secretKey);
            String httpResponse = duoHttp.executeRequestRaw();
            LOGGER.debug("httpResponse inside Push Auth: " + httpResponse);
            JsonObject jsonObject = new JsonParser()
                    .parse(httpResponse).getAsJsonObject();

            JsonObject responseJsonObject = jsonObject.get("response")
                    .getAsJsonObject();

            if (responseJsonObject.has("result")) {
                LOGGER.debug("return::"
                        + StringUtils.equalsIgnoreCase(
                        "allow",
                        responseJsonObject.get("result")
                                .getAsString()));
                return StringUtils
                        .equalsIgnoreCase(
                                "allow",
                                responseJsonObject.get("result")
                                        .getAsString());
            }
        } catch (Exception e) {
            LOGGER.error("" + e);
        }

        LOGGER.debug("return value::False");
        return Boolean.FALSE;
    }

    /**
     * Same flow as the push call but with factor "phone". The answer is again true only for an
     * allow result.
     */
    public Boolean sendDuoPhoneCallAuth(String username, HttpServletRequest request) {

        LOGGER.debug("Calling sendDuoPhoneCallAuth");
        String integrationKey = settings.getDuoPushNotificationIntegrationKey();
        String secretKey = settings.getDuoPushNotificationSecretKey();
        String hostName = settings.getDuoPushNotificationHostName();
        Http duoHttp = new Http("POST", hostName, "/auth/v2/auth");

        duoHttp.addParam("username", username);
        duoHttp.addParam("factor", "phone");
        duoHttp.addParam("hostname", "Jira Server");
        duoHttp.addParam("device", "auto");
        duoHttp.addParam("ipaddr", MoTwoFactorUtility.getCurrentIpAddress(request, settings));

        try {
            LOGGER.debug("inside sendDuoPhoneCallAuth try");
            duoHttp.signRequest(integrationKey, secretKey);
            String httpResponse = duoHttp.executeRequestRaw();
            LOGGER.debug("httpResponse inside Call Auth: " + httpResponse);
            JsonObject jsonObject = new JsonParser()
                    .parse(httpResponse).getAsJsonObject();

            JsonObject responseJsonObject = jsonObject.get("response")
                    .getAsJsonObject();

            if (responseJsonObject.has("result")) {
                LOGGER.debug("return::"
                        + StringUtils.equalsIgnoreCase(
                        "allow",
                        responseJsonObject.get("result")
                                .getAsString()));
                return StringUtils
                        .equalsIgnoreCase(
                                "allow",
                                responseJsonObject.get("result")
                                        .getAsString());
            }
        } catch (Exception e) {
            LOGGER.error("" + e);
        }

        LOGGER.debug("return value::False");
        return Boolean.FALSE;
    }

    /**
     * Remaining attempts shown to the user: the limit minus the session count, so a limit of 5
     * with 2 failures gives 3. Returns -1, meaning unlimited, when brute-force protection is off
     * or isOnlyUnlockedAdminUser is true for the user.
     */
    public int checkNumberOfLoginAttemptsLeft(HttpServletRequest request, String username) {
        if (settings.getEnableBruteForceProtection()) {
            if (!isOnlyUnlockedAdminUser(username)) {
                HttpSession session = request.getSession();
                Integer loginAttemptsLeft;
                if (session.getAttribute("2fa_invalid_validation_attempt_count") != null) {
                    loginAttemptsLeft = settings.getBruteForceNumberOfAttempts() - (int) session.getAttribute("2fa_invalid_validation_attempt_count");
                } else {
                    loginAttemptsLeft = settings.getBruteForceNumberOfAttempts();
                }

                return loginAttemptsLeft;
            } else {
                LOGGER.debug("Unlimited login attempts available as user is a solo admin");
                return -1;
            }
        } else {
            LOGGER.debug("Unlimited login attempts available as Brute Force Protection is not enabled");
            return -1;
        }
    }


    /**
     * Sends a numeric OTP by email unless one went out less than 15 seconds ago; in that case it
     * returns silently and the earlier code stays in the session. Example: last send at 10000 ms
     * and now 22000 ms gives a difference of 12000 < 15000, so nothing is sent. The session
     * attributes are written only after send succeeds, so a throwing send changes none of them.
     */
    public void sendOtpOnEmail(HttpServletRequest request, UserProfile bambooUser) throws Exception {
        HttpSession httpSession = request.getSession(true);
        long currentTimeInMili = System.currentTimeMillis();
        if (httpSession.getAttribute("last_otp_sent_time") != null) {
            long lastOtpSentTime = (long) httpSession.getAttribute("last_otp_sent_time");
            LOGGER.debug("currentTimeInMili: " + currentTimeInMili);
            LOGGER.debug("lastOtpSentTime: " + lastOtpSentTime);
            if (currentTimeInMili - lastOtpSentTime < 15000) {
                LOGGER.debug("OTP mail not sent");
                return;
            }
        } else {
            LOGGER.debug("last_otp_sent_time not found in session");
        }
        String otp = randomNumericString(settings.getOtpLength());

        String subject = settings.getEmailSubject();

        String body = settings.getEmailTemplate();

        // The placeholders $$username$$ and $$otp$$ are replaced ignoring case.
        body = StringUtils.replaceIgnoreCase(body, "$$username$$", bambooUser.getUsername());

        body = StringUtils.replaceIgnoreCase(body, "$$otp$$", otp);

        // Requires a default SMTP server. Without one, mailServer is null and the calls below
        // throw; isSmtpConfigured reports this condition.
        SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();

        Email email = new Email(bambooUser.getEmail());

        email.setFrom(mailServer.getDefaultFrom());
        email.setSubject(subject);
        email.setBody(body);
        email.setMimeType("text/html");
        mailServer.send(email);
        httpSession.setAttribute("otp_code", otp);
        // The expiry is the send time plus the validity in minutes; 5 minutes gives now + 300000
        // ms.
        long newTimeInMili = settings.getOtpValidityDuration() * 60 * 1000 + currentTimeInMili;
        httpSession.setAttribute("otp_expiry_time", newTimeInMili);
        httpSession.setAttribute("last_otp_sent_time", currentTimeInMili);
        LOGGER.debug("Send email successfully");
    }

    /**
     * The named gateway option needs both the API key and the customer key. Any other option needs
     * a custom URL.
     */
    public Boolean isSmsGatewayConfigured() {
        if (StringUtils.equals(settings.getSmsGateway(), "lanviRio Gateway")) {
            return StringUtils.isNotBlank(settings.getApiKey()) && StringUtils.isNotBlank(settings.getCustomerKey());
        } else {
            return StringUtils.isNotBlank(settings.getSmsGatewayUrl());
        }
    }

    /**
     * Sends an SMS OTP with the same 15-second resend guard as email. With the named gateway
     * option, the code is created on the gateway's side and only its txId is stored. The custom
     * path generates the code here, sends it by GET to the configured URL and stores otp_code.
     * Both paths then record the expiry, last send time, mobile number and country code.
     */
    public void sendOtpOnSms(HttpServletRequest request, UserProfile bambooUser, String countryCode, String mobileNumber) throws Exception {
        LOGGER.debug("countryCode: " + countryCode);
        LOGGER.debug("mobileNumber: " + mobileNumber);
        HttpSession session = request.getSession(true);
        long currentTimeInMili = System.currentTimeMillis();

        if (session.getAttribute("last_otp_sent_time") != null) {
            long lastOtpSentTime = (long) session.getAttribute("last_otp_sent_time");

            LOGGER.debug("currentTimeInMili: " + currentTimeInMili);
            LOGGER.debug("lastOtpSentTime: " + lastOtpSentTime);

            if (currentTimeInMili - lastOtpSentTime < 15000) {
                // OTP was sent recently, so don't send another one yet
                return;
            }
        } else {
            LOGGER.debug("last_otp_sent_time not found in session");
        }

        // One client is created per call and closed before each explicit throw and at the end.
        CloseableHttpClient httpClient = HttpClients.createDefault();

        // The branch is chosen by an exact, case-sensitive comparison with the gateway option name
        // stored in settings.
        if (StringUtils.equals(settings.getSmsGateway(), "lanviRio Gateway")) {
            HttpPost postRequest = sendOtpUsingLanviRioGateway(currentTimeInMili, bambooUser.getEmail(), countryCode, mobileNumber);
            HttpResponse response = httpClient.execute(postRequest);
            LOGGER.debug("Response for HTTP Request: " + response.toString()
                    + " and Status Code: "
                    + response.getStatusLine().getStatusCode());
            // Only HTTP 200 with a body counts as sent. Anything else closes the client and
            // throws.
            if (response.getStatusLine().getStatusCode() != 200
                    || response.getEntity() == null) {
                LOGGER.error("Response Entity NOT found. Returning EMPTY string.");
                httpClient.close();
                throw new Exception("Error in sending SMS using LanviRio Gateway");
            }

            LOGGER.debug("Response Entity found. Reading Response payload.");
            // The body is read through InputStreamReader with the platform default charset.
            String status = IOUtils.toString(new InputStreamReader(response.getEntity()
                    .getContent()));
            LOGGER.debug("Response payload: " + status);
            JSONObject jsonResponseObject = new JSONObject(status);

            // A JSON status of FAILED or ERROR is treated as a send failure even when the HTTP
            // status was 200.
            String responseStatus = jsonResponseObject.get("status").toString();
            if (StringUtils.equals(responseStatus, "FAILED") || StringUtils.equals(responseStatus, "ERROR")) {
                LOGGER.error("Error in sending SMS using LanviRio Gateway. " + jsonResponseObject.get("message").toString());
                httpClient.close();
                throw new Exception("Error in sending SMS using LanviRio Gateway");
            }

            String txId = jsonResponseObject.get("txId").toString();
            LOGGER.debug("txId: " + txId);
            // The transaction id is kept so the later validation call can reference this
            // challenge.
            session.setAttribute("txId", txId);
        } else {
            String otp = randomNumericString(settings.getOtpLength());

            String message = settings.getSmsTemplate();

            // Unlike the email path, these replacements are case-sensitive.
            message = StringUtils.replace(message, "$$username$$", bambooUser.getUsername());

            message = StringUtils.replace(message, "$$otp$$", otp);

            String smsGatewayUrl = settings.getSmsGatewayUrl();

            // ##phone## receives countryCode + mobileNumber as is, while ##message## receives the
            // URL-encoded text, in which a space becomes "+".
            smsGatewayUrl = StringUtils.replace(smsGatewayUrl, "##phone##", countryCode + mobileNumber);

            smsGatewayUrl = StringUtils.replace(smsGatewayUrl, "##message##", URLEncoder.encode(message, "UTF-8"));

            HttpGet getRequest = new HttpGet(smsGatewayUrl);

            HttpResponse response = httpClient.execute(getRequest);
            LOGGER.debug("Response for HTTP Request: " + response.toString()
                    + " and Status Code: "
                    + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() != 200
                    || response.getEntity() == null) {
                LOGGER.error("Response Entity NOT found. Returning EMPTY string.");
                httpClient.close();
                throw new Exception("Error in sending SMS using Custom Gateway");
            }

            LOGGER.debug("Response Entity found. Reading Response payload.");
            String status = IOUtils.toString(new InputStreamReader(response.getEntity()
                    .getContent()));
            LOGGER.debug("Response payload: " + status);
            // The code is stored only after the gateway answered 200 with a body.
            session.setAttribute("otp_code", otp);
        }

        httpClient.close();
        // Expiry and send time are set for both gateway paths, so the 15-second guard also covers
        // the named gateway.
        long newTimeInMili = settings.getOtpValidityDuration() * 60 * 1000 + currentTimeInMili;
        session.setAttribute("otp_expiry_time", newTimeInMili);
        session.setAttribute("last_otp_sent_time", currentTimeInMili);
        session.setAttribute("mobileNumber", mobileNumber);
        session.setAttribute("countryCode", countryCode);
        LOGGER.debug("SMS sent successfully");
    }

    /**
     * Only builds the signed challenge POST; sendOtpOnSms executes it. Values are inserted into
     * the JSON text without escaping, so they must not contain quotes or backslashes.
     */
    public HttpPost sendOtpUsingLanviRioGateway(long currentTimeInMili, String emailAddress, String countryCode, String mobileNumber) throws Exception {
        String generateUrl = "https://login.sms-gateway.example/moas/api/auth/challenge";
        String customerKey = settings.getCustomerKey();
        String apiKey = settings.getApiKey();

        String jsonRequestString = "{\"customerKey\":\"" + customerKey + "\" ,\"email\" : \" " + emailAddress + "\" ,\"phone\":\"" + countryCode + mobileNumber + "\" ,\"authType\" : \"SMS\" ,\"transactionName\" : \"CUSTOM-OTP-VERIFICATION\"}";

        return getPostRequestObjectForLanviRioGateway(currentTimeInMili, jsonRequestString,
                generateUrl, customerKey, apiKey);
    }

    /**
     * Signs a gateway request. The Authorization header is the SHA-512 of customerKey + timestamp
     * + apiKey in lowercase hex, and the same timestamp goes in the Timestamp header so the
     * receiver can recompute the hash.
     */
    public HttpPost getPostRequestObjectForLanviRioGateway(long currentTimeInMili, String jsonRequestString,
                                                             String url, String customerKey, String apiKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String stringToHash = customerKey + String.valueOf(currentTimeInMili)
                + apiKey;
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        // getBytes uses the platform default charset, so non-ASCII keys can hash differently on
        // different platforms.
        byte[] messageDigest = md.digest(stringToHash.getBytes());
        // Signum 1 makes BigInteger read the digest as a positive number, but toString(16) drops
        // leading zeros.
        BigInteger hashNumber = new BigInteger(1, messageDigest);
        String hashValue = hashNumber.toString(16);

        // SHA-512 yields 64 bytes, which is 128 hex digits. A digest starting with byte 0x0a
        // prints as 127 digits and gets one "0" prepended.
        while (hashValue.length() < 128) {
            hashValue = "0" + hashValue;
        }

        HttpPost postRequest = new HttpPost(url);
        StringEntity input = new StringEntity(jsonRequestString);
        input.setContentType("application/json");
        postRequest.setEntity(input);
        postRequest.setHeader("Customer-Key", customerKey);
        postRequest.setHeader("Timestamp", String.valueOf(currentTimeInMili));
        postRequest.setHeader("Authorization", hashValue);

        return postRequest;
    }

    /**
     * Checks an SMS code against the gateway for transaction txId. A non-200 status or an empty
     * body throws, and a JSON status of FAILED or ERROR returns false. Otherwise the status code
     * is already known to be 200, so the final line returns true.
     */
    public Boolean validateOtpUsingLanviRioGateway(long currentTimeInMili, String otp, String txId) throws Exception {
        String validateUrl = "https://login.sms-gateway.example/moas/api/auth/validate";
        String customerKey = settings.getCustomerKey();
        String apiKey = settings.getApiKey();

        String jsonRequestString = "{\"txId\":\"" + txId + "\",\"token\":\"" + otp + "\"}";

        HttpPost postRequest = getPostRequestObjectForLanviRioGateway(currentTimeInMili, jsonRequestString,
                validateUrl, customerKey, apiKey);

        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpResponse response = httpClient.execute(postRequest);
        LOGGER.debug("Response for HTTP Request: " + response.toString()
                + " and Status Code: "
                + response.getStatusLine().getStatusCode());
        if (response.getStatusLine().getStatusCode() != 200
                || response.getEntity() == null) {
            LOGGER.error("Response Entity NOT found. Returning EMPTY string.");
            httpClient.close();
            throw new Exception("Error in sending SMS using lanviRio Gateway");
        }

        LOGGER.debug("Response Entity found. Reading Response payload.");
        String status = IOUtils.toString(new InputStreamReader(response.getEntity()
                .getContent()));
        LOGGER.debug("Response payload: " + status);
        JSONObject jsonResponseObject = new JSONObject(status);

        String responseStatus = jsonResponseObject.get("status").toString();
        if (StringUtils.isNotBlank(responseStatus) && (StringUtils.equals(responseStatus, "FAILED") || StringUtils.equals(responseStatus, "ERROR"))) {
            LOGGER.error("OTP validation failed: " + jsonResponseObject.get("message").toString());
            httpClient.close();
            return false;
        }
        httpClient.close();
        return response.getStatusLine().getStatusCode() == 200;
    }

    /**
     * Sends the lock notice with a fixed subject, but only when SMTP is configured; $$ipaddress$$
     * in the template is replaced case-sensitively with the client IP. With no SMTP, it logs a
     * line and throws nothing.
     */
    public void sendEmailBruteForce(HttpServletRequest request, UserProfile bambooUser) throws Exception {

        if (isSmtpConfigured()) {
            String subject = "Your Bamboo account is temporarily locked.";

            String body = settings.getEmailTemplateBruteForce();

            String currentIpAddress = MoTwoFactorUtility.getCurrentIpAddress(request, settings);

            body = body.replace("$$ipaddress$$", currentIpAddress);

            SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();

            Email email = new Email(bambooUser.getEmail());

            email.setFrom(mailServer.getDefaultFrom());
            email.setSubject(subject);
            email.setBody(body);
            email.setMimeType("text/html");
            mailServer.send(email);

            LOGGER.debug("Successfully sent an email for locked account.");
        } else {
            LOGGER.debug("Bamboo account is temporarily locked but no mail is sent as no mail server is configured.");
        }
    }

    /**
     * Alert sent to the sole unlocked admin, who is not locked. Its template also takes
     * $$username$$.
     */
    public void sendAlertEmailToSoloAdmin(HttpServletRequest request, UserProfile bambooUser) throws Exception {

        if (isSmtpConfigured()) {
            String subject = "Your Bamboo account may be hacked.";

            String body = settings.getEmailTemplateBruteForceForSoloAdmin();

            String currentIpAddress = MoTwoFactorUtility.getCurrentIpAddress(request, settings);

            String username = bambooUser.getUsername();

            body = body.replace("$$ipaddress$$", currentIpAddress);

            body = body.replace("$$username$$", username);

            SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();

            Email email = new Email(bambooUser.getEmail());

            email.setFrom(mailServer.getDefaultFrom());
            email.setSubject(subject);
            email.setBody(body);
            email.setMimeType("text/html");
            mailServer.send(email);

            LOGGER.debug("Successfully sent an alert email to solo admin.");
        } else {
            LOGGER.debug("Unable to send an alert email to solo admin as no mail server is configured.");
        }
    }

    /**
     * Returns the inline-registration page for backup methods the user still lacks. None left
     * gives an empty string, several give the choice page, and one gives its own page. The session
     * flag considering_backup_method is set only when a page was chosen, and a single remaining
     * method outside the four known ones yields an empty string without the flag.
     */
    public String getInlineRegistrationBackupMethodUrl(HttpServletRequest request, List<String> configuredMethodsByUser) {
        String url = "";
        List<String> enabledBackupMethodList = settings.getBackupMethodForUserList();

        List<String> remainingMethods = new ArrayList<String>();

        for (String method : enabledBackupMethodList) {
            if (!configuredMethodsByUser.contains(method)) {
                remainingMethods.add(method);
            }
        }
        if (remainingMethods.size() == 0) {
            LOGGER.debug("No backup method Enabled or backup method is already configured.");
            return url;
        } else if (remainingMethods.size() > 1) {
            LOGGER.debug("Redirecting to Backup Method List");
            url = pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/inlineregistration_backupmethodlist");
        } else {
            if (remainingMethods.contains("SecurityQuestion")) {
                LOGGER.debug("Redirecting to Security Question");
                url = pluginConfiguration.getBaseUrl()
                        .concat("/plugins/servlet/twofactor/inlineregistration_securityquestion");
            } else if (remainingMethods.contains("OtpOverEmail")) {
                LOGGER.debug("Redirecting to OTP Over Email");
                url = pluginConfiguration.getBaseUrl()
                        .concat("/plugins/servlet/twofactor/inlineregistration_otpoveremail");
            } else if (remainingMethods.contains("OtpOverSms")) {
                LOGGER.debug("Redirecting to OTP Over SMS");
                url = pluginConfiguration.getBaseUrl()
                        .concat("/plugins/servlet/twofactor/inlineregistration_otpoversms");
            } else if (remainingMethods.contains("BackupCode")) {
                LOGGER.debug("Redirecting to Backup Code");
                url = pluginConfiguration.getBaseUrl()
                        .concat("/plugins/servlet/twofactor/inlineregistration_backupcode");
            }
        }

        if (StringUtils.isNotBlank(url)) {
            HttpSession session = request.getSession();
            session.setAttribute("considering_backup_method", true);
        }
        return url;

    }

    /**
     * When both the remember-me cookie and the seraph.bamboo cookie are present, issues
     * Bamboo_2FASessionVerified holding an encrypted "TRUE", passing "14" to
     * setCookieTimeInterval. shouldConsiderMo2FA checks only whether this cookie exists, together
     * with the decrypted remember-me value.
     */
    public void validateCookie(HttpServletRequest req, HttpServletResponse res) {
        LOGGER.debug("2FA Validate Cookie");
        if (MoTwoFactorUtility.getCookie("Bamboo_rememberMyLogin", req) != null
                && MoTwoFactorUtility.getCookie("seraph.bamboo", req) != null) {
            LOGGER.debug("Creating Bamboo_2FASessionVerified Cookie");
            // Encrypted with the pluginConfiguration secret-key field, not with
            // settings.getEncryptionKey, which is the key that decrypts the remember-me cookie.
            String value = MoTwoFactorUtility.encryptString("TRUE", pluginConfiguration.lanviRioSecretKey);
            Cookie cookie = MoTwoFactorUtility.createCookie(req.getRequestURL().toString(),
                    "Bamboo_2FASessionVerified", value, false);
            cookie = MoTwoFactorUtility.setCookieTimeInterval(cookie, "14");
            res.addCookie(cookie);
        }
    }

    /**
     * True when the current user is not on the enabled-users list, or is on it and the session is
     * verified. It looks at the user list only, not at the global switch or the group exclusions
     * used by check2FAIsEnabledForUser.
     */
    public Boolean isTwoFactorVerifiedOrIsTwoFactorDisabled(HttpServletRequest request) {
        Boolean verifiedOrDisabled = Boolean.FALSE;
        String username = pluginConfiguration.getCurrentLoggedInUser();

        List<String> enable2FAUserList = settings.getEnable2FAForUsersList();
        if (enable2FAUserList.contains(username)) {
            if (MoTwoFactorUtility.isTwoFactorVerified(request)) {
                verifiedOrDisabled = Boolean.TRUE;
            }
        } else {
            verifiedOrDisabled = Boolean.TRUE;
        }

        LOGGER.debug("Two Factor Verified or Two Factor Disabled :" + verifiedOrDisabled);
        return verifiedOrDisabled;
    }

    /**
     * Admin check for the current user through the Bamboo permission manager; either system admin
     * or admin rights are enough.
     */
    public Boolean isSystemAdministrator() {
        Boolean isAdmin = Boolean.FALSE;
        String currentLoggedInUser = pluginConfiguration.getCurrentLoggedInUser();
        LOGGER.debug("Current Logged In User : " + currentLoggedInUser);
        if (bambooPermissionManager.isSystemAdmin(currentLoggedInUser) || bambooPermissionManager.isAdmin(currentLoggedInUser)) {
            isAdmin = Boolean.TRUE;
        }
        return isAdmin;
    }
}
