/*
 * Serves the plugin's AJAX endpoint: a single servlet reads the "action" request parameter and
 * routes it to a private handler. Each handler replies with a short body ("Success", "Error", or
 * group search results), a redirect to the base URL, or a 405 for unknown actions. Admin handlers
 * edit shared lists kept in plugin settings: users and groups with 2FA enabled or disabled,
 * configured users, locked users, and IP whitelists and blacklists. Self-service handlers change
 * the logged-in user's own stored methods, backup codes and session OTP state. Stored state is
 * read through the common settings object and written back through it or the plugin configuration,
 * so most handlers read, modify in memory, then save. Group and bulk operations funnel into the
 * perform… helpers, which keep the enabled and disabled user lists in step.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.configuration.logs.ConfigureLog4jAction;
import com.atlassian.bamboo.fileserver.SystemDirectory;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.sal.api.user.UserProfile;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.scheduler.AuditLogScheduler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Replies are written by two helpers that close the output stream, so a handler must produce at
 * most one reply. A handler that chains others checks isCommitted before writing again.
 */
public class MoTwoFactorAjaxCallsServlet extends HttpServlet {

    /**
     * Shared by all instances. Most handlers log their entry and inputs at debug level, and log
     * refused access and caught exceptions at error level.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAjaxCallsServlet.class);
    /**
     * Every read of stored plugin and per-user state here goes through this object. Some handlers
     * also write back through it directly instead of through pluginConfiguration.
     */
    private MoTwoFactorCommonPluginSettings settings;
    /**
     * Supplies the administrator check and the 2FA-verified check that gate handlers. It also
     * sends OTPs, generates and encodes backup codes, chooses a primary method and stores audit
     * entries.
     */
    private MoTwoFactorPluginHandler pluginHandler;
    /**
     * Supplies the logged-in username, the user profile and the base URL that every refusal
     * redirects to. Most writes of settings go through it.
     */
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    /**
     * Used to list every user or every group in the directory, for the enable-all handlers.
     */
    private CrowdService crowdService;
    /**
     * Resolves a group's member names and a user's group names for the per-group helpers.
     */
    private BambooUserManager bambooUserManager;
    private AuditLogScheduler auditLogScheduler;
    private SystemDirectory systemDirectory;

    /**
     * Receives its collaborators through the constructor and stores each as given, with no checks.
     */
    public MoTwoFactorAjaxCallsServlet(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration
            , CrowdService crowdService, BambooUserManager bambooUserManager,AuditLogScheduler auditLogScheduler,SystemDirectory systemDirectory) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.crowdService = crowdService;
        this.bambooUserManager = bambooUserManager;
        this.auditLogScheduler = auditLogScheduler;
        this.systemDirectory = systemDirectory;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("Calling doGet Ajax");
        this.doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling doPost Ajax");
        // The action parameter alone selects the handler. It may be null; StringUtils.equals
        // tolerates null, and the switch below turns null into the empty string.
        String action = request.getParameter("action");

        // The two OTP-sending actions are routed before the license check, so they still run when
        // the license is invalid. They require only a logged-in user.
        if (StringUtils.equals(action, "SendOtpOverEmail")) {
            sendOtpOverEmail(request, response);
            return;
        } else if (StringUtils.equals(action, "SendOtpOverSms")) {
            sendOtpOverSms(request, response);
            return;
        }

        // For any other action, an invalid license ends the request here. No body or status of its
        // own is written.
        if (!settings.isLicenseValid()) {
            return;
        }

        // defaultString maps a missing action to "", which no case matches. It therefore lands in
        // the default branch instead of making the String switch throw NullPointerException on
        // null.
        switch (StringUtils.defaultString(action)) {
            case "Reset":
                reset2FA(request, response);
                break;
            case "Disable2faForUser":
                disable2FAForUser(request, response);
                break;
            case "clear_previous_credentials_for_webAuthn":
                clear_credentials_for_webAuth(request, response);
                break;
            case "Enable2faForUser":
                enable2FAForUser(request, response);
                break;
            case "Reset2faForUser":
                reset2FAForUser(request, response);
                break;
            case "Enable2faForSelectedUsers":
                enable2FAForSelectedUsers(request, response);
                break;
            case "Disable2faForSelectedUsers":
                disable2faForSelectedUsers(request, response);
                break;
            case "Reset2faForSelectedUsers":
                reset2faForSelectedUsers(request, response);
                break;
            case "Enable2faForAllUsers":
                enable2FAForAllUser(request, response);
                break;
            case "Disable2faForAllUsers":
                disable2FAForAllUser(request, response);
                break;
            case "Reset2faForAllUsers":
                reset2FAForAllUser(request, response);
                break;
            case "EnableDisable2FAForAllUsers":
                enableDisable2FAForAllUsers(request, response);
                break;
            case "ChangeUserManagementSelectedAction":
                changeUserManagementSelectedAction(request, response);
                break;
            case "Enable2faForGroup":
                enable2faForGroup(request, response);
                break;
            case "Disable2faForGroup":
                disable2faForGroup(request, response);
                break;
            case "Enable2faForSelectedGroups":
                enable2FAForSelectedGroups(request, response);
                break;
            case "Disable2faForSelectedGroups":
                disable2faForSelectedGroups(request, response);
                break;
            case "Enable2faForAllGroups":
                // Direct calls tell the all-groups handlers to send their own reply.
                // enableDisable2FAForAllUsers calls the same methods with false so it can follow
                // up with the user-level step.
                enable2FAForAllGroups(request, response, true);
                break;
            case "Disable2faForAllGroups":
                disable2FAForAllGroups(request, response, true);
                break;
            case "RemoveDeviceDetails":
                removeDeviceDetails(request, response);
                break;
            case "ChangeIpManagementSelectedAction":
                changeIpManagementSelectedAction(request, response);
                break;
            case "RemoveWhitelistIp":
                removeWhitelistIp(request, response);
                break;
            case "RemoveBlacklistIp":
                removeBlacklistIp(request, response);
                break;
            case "RemoveSelectedWhitelistIps":
                removeSelectedWhitelistIps(request, response);
                break;
            case "RemoveSelectedBlacklistIps":
                removeSelectedBlacklistIps(request, response);
                break;
            case "RemoveAllWhitelistIps":
                removeAllWhitelistIps(request, response);
                break;
            case "RemoveAllBlacklistIps":
                removeAllBlacklistIps(request, response);
                break;
            case "RemoveLockedUser":
                removeLockedUser(request, response);
                break;
            case "RemoveSelectedLockedUsers":
                removeSelectedLockedUsers(request, response);
                break;
            case "RemoveAllLockedUsers":
                removeAllLockedUsers(request, response);
                break;
            case "EnableBackupCode":
                enableBackupCode(request, response);
                break;
            case "DisableBackupCode":
                disableBackupCode(request, response);
                break;
            case "ChangeBackupCode":
                changeBackupCode(request, response);
                break;
            case "SetAsDefault2fa":
                // The method name is passed on unvalidated. setAsDefault2fa stores whatever string
                // arrives, null included.
                String method = request.getParameter("method");
                setAsDefault2fa(request, response, method);
                break;
            case "fetchGroups":
                fetchGroups(request, response);
                break;
            case "enableDebugLogs":
                enableDebugLogs(request, response);
                break;
           case "downloadBambooLogs":
                downloadBambooLogs(request, response);
                break;
            case "disableWelcomePrompt":
                disableWelcomePrompt(request, response);
                break;
            default:
                // Unknown or missing actions get a 405 through sendError, which hands the body to
                // the container's error handling.
                response.setContentType("application/json");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The requested method is not allowed. Choose valid Method");
                return;
        }
    }

    /***
     * enable debug logs
     * @param req
     * @param resp
     * @throws IOException
     */
    private void enableDebugLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // As in the other admin handlers, the caller must be a system administrator who has passed
        // 2FA or has it disabled. Refusal is a redirect to the base URL rather than an error
        // status.
        if (!(pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(req))) {
            LOGGER.error("You don't have an access to change the log level.");
            resp.sendRedirect(pluginConfiguration.getBaseUrl());
            return;
        }

        // BooleanUtils.toBoolean(String) returns true for values such as "true", "on" or "yes",
        // ignoring case. A missing parameter gives false, which sets the level to INFO.
        Boolean enableDebugLogs = BooleanUtils.toBoolean(req.getParameter("enableDebugLogs"));

        ConfigureLog4jAction configureLog4jAction = new ConfigureLog4jAction();
        // The level override targets the package prefix, so every logger under it changes
        // together. add() registers the class-and-level pair and must come after both setters.
        configureLog4jAction.setExtraClassName("com.lanvirio.twofactor");
        if (enableDebugLogs) {

            configureLog4jAction.setExtraLevelName("DEBUG");
            LOGGER.debug("Debug logs are enabled.");
        } else {
            configureLog4jAction.setExtraLevelName("INFO");
            LOGGER.debug("Debug logs are disabled.");
        }
        configureLog4jAction.add();

        // The flag is stored only after add() returns, so an exception from add() leaves the saved
        // flag unchanged. That exception is not caught here.
        settings.setEnableDebugLogs(enableDebugLogs);
     sendSuccessFullResponse("Success", resp);
    }

    /***
     * to downlaod bamboo logs
     * @param req
     * @param resp
     * @throws IOException
     */
    public void downloadBambooLogs(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!(pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(req))) {
            LOGGER.error("You don't have an access to download the logs.");
            resp.sendRedirect(pluginConfiguration.getBaseUrl());
            return;
        }

        // Builds the path <application home>/logs/atlassian-bamboo.log from the static
        // application-home lookup. The log file name is fixed.
        File bambooLogFile = new File(SystemDirectory.getApplicationHome().getPath() + File.separator + "logs", "atlassian-bamboo.log");

        // Headers are set before the file is opened. If the log file is absent,
        // FileNotFoundException is raised after the headers and escapes as an IOException instead
        // of becoming an error body.
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + "atlassian-Bamboo.txt" + "\"");
        resp.setHeader("Cache-Control", "max-age=0");
        resp.setHeader("Pragma", "");
        resp.setContentType("text/plain");
        // try-with-resources closes the file stream even when copying fails. The response stream
        // is left open here.
        try (InputStream inputStream = new FileInputStream(bambooLogFile)) {
            IOUtils.copy(inputStream, resp.getOutputStream());
        }
    }

    /***
     * To Clear previous credentials of webAuthn security key
     * @param request
     * @param response
     * @throws IOException
     */
    private void clear_credentials_for_webAuth(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Acts on the logged-in user's own record. It requires a non-blank username and a passed
        // or disabled 2FA check; otherwise it redirects to the base URL.
        LOGGER.debug("Calling clear_credentials_for_webAuth");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username) && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting webAuthn for : " + username);
                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                // Size is checked before removal. A list of exactly one entry, e.g. ["WebAuthn"],
                // will end empty, so the user is dropped from the configured-users list, saved
                // here through settings.
                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                // removeAll with a singleton drops every copy of the name, not just the first. A
                // list without the name is unchanged.
                configured2FAByUserList.removeAll(Collections.singleton("WebAuthn"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                // If the removed method was the user's default, a new default is taken from the
                // remaining methods. With an empty list, the result is whatever
                // getPrimaryConfigured2faMethod returns for it.
                if (StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "WebAuthn")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                // The whole record is written back in one call, after both the method list and the
                // default are settled.
                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully cleared webAuthn for : " + username);
                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with clearing webAuthn  : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have permissions to clear webAuthn 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * to disable welcome prompt
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void disableWelcomePrompt(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {

            // Stores false for the welcome prompt with no user or permission check first. Any
            // exception becomes a 500 with the body "Error:".
            settings.setShowWelcomePrompt(Boolean.FALSE);
            sendSuccessFullResponse("Success", response);
        } catch (Exception e) {
            LOGGER.error("Error with WelcomePrompt:" + e);
            sendErrorResponse("Error" + ":", response);
        }
    }

    /***
     * To reset the configured 2fa method
     * @param request
     * @param response
     * @throws IOException
     */
    private void reset2FA(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling Reset 2FA method");
        // BooleanUtils.isTrue treats a null setting as false, so reconfiguring stays refused until
        // the option is explicitly turned on.
        Boolean allowedToReconfigure = settings.getAllowToReconfigureConfigured2faMethod();
        if (pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request) && BooleanUtils.isTrue(allowedToReconfigure)) {
            String method = request.getParameter("method");
            LOGGER.debug("Current 2FA Reset method : " + method);
            try {
                // Matching is a case-insensitive substring test, tried in this order; the first
                // hit wins. A method value that matches none of them, or is null, gets no response
                // written at all.
                if (StringUtils.containsIgnoreCase(method, "GoogleAuthenticator")) {
                    // Each branch passes the same request and response on, and the helper writes
                    // its own reply. This method writes a reply only when an exception escapes the
                    // helper.
                    resetGoogleAuthenticator(request, response);
                } else if (StringUtils.containsIgnoreCase(method, "SecurityQuestion")) {
                    resetSecurityQuestion(request, response);
                } else if (StringUtils.containsIgnoreCase(method, "OtpOverEmail")) {
                    resetOtpOverEmail(request, response);
                } else if (StringUtils.containsIgnoreCase(method, "OtpOverSms")) {
                    resetOtpOverSms(request, response);
                } else if (StringUtils.containsIgnoreCase(method, "YubikeyHardwareTokenAsU2F")) {
                    resetU2FHardwareToken(request, response);
                } else if (StringUtils.containsIgnoreCase(method, "DuoPushNotification")) {
                    resetDuoPushNotification(request, response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Setting Default 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.debug("Insufficient Access to Reset Configured method. Redirecting to Base URL");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * To fetch all Existing Groups
     *
     * @param request
     * @param response
     */
    private void fetchGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling fetchGroups");
        try {
            // trim leaves null as null. The search term and a second argument of 0 go straight to
            // the plugin handler, whose matching rules decide which groups come back.
            String search = StringUtils.trim(request.getParameter("search"));
            List<String> groups = pluginHandler.getGroupsFromBambooUsingGroupname(search, 0);
            JsonObject data = new JsonObject();
            JsonArray resultArray = new JsonArray();

            // Each name becomes an object whose id and text are equal. For example, ["dev","ops"]
            // gives {"results":[{"id":"dev","text":"dev"},{"id":"ops","text":"ops"}]}, and no
            // matches gives {"results":[]}.
            for (String groupName : groups) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("id", groupName);
                jsonObject.addProperty("text", groupName);
                resultArray.add(jsonObject);
            }
            LOGGER.debug("Sending array : " + resultArray);
            data.add("results", resultArray);
            // The JSON text is written as the success body. No login or admin check comes before
            // the lookup.
            sendSuccessFullResponse(data.toString(), response);
        } catch (Exception e) {
            LOGGER.error("An error occurred while fetching groups ", e);
            sendErrorResponse("Error", response);
        }
    }

    /***
     * To set the configured method as default method
     * @param request
     * @param response
     * @param method
     * @throws IOException
     */
    private void setAsDefault2fa(HttpServletRequest request, HttpServletResponse response, String method) throws IOException {
        LOGGER.debug("Calling setAsDefault2fa");
        // The default method is changed on the user's stored record and saved through
        // pluginConfiguration. It is not checked against the user's configured methods.
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username) && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                LOGGER.debug("Setting default 2FA method to : " + method);
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                twoFactorUserClass.setCurrent2FAMethod(method);
                pluginConfiguration.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully set default 2fa method to : " + method);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Setting Default 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * To send OTP over Email
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void sendOtpOverEmail(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling sendOtpOverEmail");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Requires a logged-in user but no 2FA-verified check. The mail address comes from the
        // user's profile, not from the request.
        if (StringUtils.isNotBlank(username)) {
            // BooleanUtils.toBoolean(Boolean) reads null as false. An unknown SMTP state is
            // therefore reported as unconfigured, with a 500 and the body "No SMTP Configured".
            if (BooleanUtils.toBoolean(pluginHandler.isSmtpConfigured())) {
                try {
                    UserProfile user = pluginConfiguration.getBambooUser();
                    LOGGER.debug("Sending OTP to: " + user.getEmail());
                    // Sending is delegated together with the request. Any exception becomes a 500
                    // "Error"; the email address is logged at debug level before and after.
                    pluginHandler.sendOtpOnEmail(request, user);
                    LOGGER.debug("Successfully Send OTP on Email : " + user.getEmail());
                    sendSuccessFullResponse("Success", response);
                } catch (Exception e) {
                    LOGGER.debug("Error : "+e);
                    e.printStackTrace();
                    sendErrorResponse("Error", response);
                }
            } else {
                sendErrorResponse("No SMTP Configured", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To send OTP over SMS
     * @param request
     * @param response
     * @throws IOException
     */
    private void sendOtpOverSms(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("sendOtpOverSms Called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            // A null gateway state counts as not configured and returns a 500 "SMS Gateway Not
            // Configured".
            if (BooleanUtils.toBoolean(pluginHandler.isSmsGatewayConfigured())) {
                try {
                    UserProfile user = pluginConfiguration.getBambooUser();
                    // The country code and number come from the request, not from stored settings,
                    // and are passed on untrimmed. Both are logged at debug level with the
                    // username.
                    String countryCode = request.getParameter("countryCode");
                    String mobileNumber = request.getParameter("mobileNumber");
                    LOGGER.debug("Sending OTP to: " + username + " on mobile : " + countryCode + " " + mobileNumber);
                    pluginHandler.sendOtpOnSms(request, user, countryCode, mobileNumber);
                    LOGGER.debug("Successfully Sent OTP on SMS : " + countryCode + " " + mobileNumber);
                    sendSuccessFullResponse("Success", response);
                } catch (Exception e) {
                    LOGGER.debug("An error occurred while sending the OTP over SMS " + e);
                    sendErrorResponse("Error", response);
                }
            } else {
                LOGGER.debug("SMS Gateway Not Configured");
                sendErrorResponse("SMS Gateway Not Configured", response);
            }
        } else {
            LOGGER.debug("User is not logged in");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To reset Current backup code and Generate new codes
     * @param request
     * @param response
     * @throws IOException
     */
    private void changeBackupCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling changeBackupCode");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username) && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                LOGGER.debug("Changing Backup Code for : " + username);
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                // New codes are generated and only their encoded form is stored, replacing the
                // previous set. The reply body is just "Success".
                List<String> backupCodes = pluginHandler.generateBackupCode();
                twoFactorUserClass.setBackupCodes(pluginHandler.encodeBackupCode(backupCodes));
                pluginConfiguration.setUserSettings(username, twoFactorUserClass);
                // An audit entry with the caller's IP is written on success and, in the catch, on
                // failure. If storeAuditLogs itself throws after a success, the failure entry is
                // attempted as well.
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Successful", "Backup Code");
                LOGGER.debug("Successfully Changed Backup Code for : " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed", "Backup Code");
                LOGGER.error("Issue with Changing Backup Code : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * to disable backup code from configured methods
     * @param request
     * @param response
     * @throws IOException
     */
    private void disableBackupCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disableBackupCode");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username) && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Disabling Backup Code for : " + username);
                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                // Same rule as the other removals: a single remaining entry means the user leaves
                // the configured-users list, saved here through pluginConfiguration.
                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("BackupCode"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                // Stored codes are replaced with an empty list in the same record write. Unlike
                // the enable and change paths, no audit entry is written.
                twoFactorUserClass.setBackupCodes(new ArrayList<>());
                pluginConfiguration.setUserSettings(username, twoFactorUserClass);

                LOGGER.debug("Successfully Disable Backup Code for : " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Disabling Backup Code : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * To enable and configure backup code
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void enableBackupCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enableBackupCode");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username) && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Enabling Backup Code for : " + username);
                List<String> backupCodes = pluginHandler.generateBackupCode();
                twoFactorUserClass.setBackupCodes(pluginHandler.encodeBackupCode(backupCodes));
                // The method is recorded through the single-name setter, rather than by rebuilding
                // the list as the removal handlers do.
                twoFactorUserClass.setConfigured2FAMethodsByUser("BackupCode");
                pluginConfiguration.setUserSettings(username, twoFactorUserClass);
                // The user is added to the configured-users list only if absent, so repeated calls
                // do not create duplicates. The user's record is saved before this list.
                List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                if (!configuredUser.contains(username)) {
                    configuredUser.add(username);
                    pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
                }
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Successful", "Backup Code");
                LOGGER.debug("Successfully Enabled Backup Code for : " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, settings), "2FA Configuration Failed", "Backup Code");
                LOGGER.error("Issue with Removing Backup Code : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     *To reset all the locked users
     * @param request
     * @param response
     * @throws IOException
     */
    private void removeAllLockedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeAllLockedUsers");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                // Replaces the whole locked-user map with an empty one instead of removing keys
                // one by one.
                pluginConfiguration.setLockedUserDetails(new HashMap<>());
                LOGGER.debug("Successfully Removed All Users from Locked List");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Locked User : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Remove the users from Locked list.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * To remove Multiple select Locked Users
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void removeSelectedLockedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeSelectedLockedUsers");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                // getParameterValues returns null when no selectedLockedUserList values are sent.
                // The loop then throws NullPointerException, which the catch turns into a 500
                // "Error".
                String[] selectedLockedUserList = request.getParameterValues("selectedLockedUserList");
                Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
                for (String selectedUser : selectedLockedUserList) {
                    LOGGER.debug("Removing Locked User : " + selectedUser);
                    if (lockedUserDetails.containsKey(selectedUser)) {
                        lockedUserDetails.remove(selectedUser);
                    }
                }
                // The map is saved once, after the loop. Selected names that are not locked are
                // skipped silently.
                pluginConfiguration.setLockedUserDetails(lockedUserDetails);
                LOGGER.debug("Successfully Removed Selected User from Locked List");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Locked User : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Remove the users from Locked list.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To remove the locked single user
     * @param request
     * @param response
     * @throws IOException
     */
    private void removeLockedUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeLockedUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                // A missing username parameter fails on trim() and ends in a 500 "Error".
                // Surrounding spaces are stripped before the lookup.
                String username = request.getParameter("username").trim();
                LOGGER.debug("Removing Locked User : " + username);
                Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
                // The map is saved only when the user was locked, but the reply is "Success"
                // either way.
                if (lockedUserDetails.containsKey(username)) {
                    lockedUserDetails.remove(username);
                    pluginConfiguration.setLockedUserDetails(lockedUserDetails);
                }
                LOGGER.debug("Successfully Removed User from Locked List: " + username);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Locked User : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Remove user from Locked list.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To remove all blacklisted IPs
     * @param request
     * @param response
     * @throws IOException
     */
    private void removeAllBlacklistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {

        LOGGER.debug("Calling removeAllBlacklistIps");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                // Clears the blacklist by saving an empty map. removeAllWhitelistIps does the same
                // for the whitelist.
                pluginConfiguration.setBlacklistIpAddressWithMessages(new HashMap<>());
                LOGGER.debug("Successfully Removed All IPs from Blacklist");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Blacklist IP : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to remove IPs from Blacklist.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To remove all whitelisted IPs
     * @param request
     * @param response
     * @throws IOException
     */
    private void removeAllWhitelistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeAllWhitelistIps");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                pluginConfiguration.setWhitelistIpAddressWithMessages(new HashMap<>());
                LOGGER.debug("Successfully Removed All IPs from Whitelist");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Whitelist IP : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to remove IPs from Whitelist.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To remove selected blacklisted IPs
     * @param request
     * @param response
     * @throws IOException
     */
    private void removeSelectedBlacklistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeSelectedBlacklistIps");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                String[] selectedBlacklistIps = request.getParameterValues("selectedBlacklistIps");
                // Entries are removed by exact, case-sensitive key match, so an address listed
                // twice or not present does no harm. The map is saved once after the loop. A
                // missing parameter array throws, which gives a 500.
                Map<String, String> blacklistIpAddressMessageMap = settings.getBlacklistIpAddressWithMessages();
                for (String ipAddress : selectedBlacklistIps) {
                    blacklistIpAddressMessageMap.entrySet().removeIf(entry -> ipAddress.equals(entry.getKey()));
                }
                pluginConfiguration.setBlacklistIpAddressWithMessages(blacklistIpAddressMessageMap);
                LOGGER.debug("Successfully Removed Selected IPs from Blacklist");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Blacklist IP : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to remove IPs from Blacklist.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * To remove selected whitelisted IPs
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void removeSelectedWhitelistIps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeSelectedWhitelistIps");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                String[] selectedWhitelistIps = request.getParameterValues("selectedWhitelistIps");
                Map<String, String> whitelistIpAddressMessageMap = settings.getWhitelistIpAddressWithMessages();
                for (String ipAddress : selectedWhitelistIps) {
                    whitelistIpAddressMessageMap.entrySet().removeIf(entry -> ipAddress.equals(entry.getKey()));
                }
                pluginConfiguration.setWhitelistIpAddressWithMessages(whitelistIpAddressMessageMap);
                LOGGER.debug("Successfully Removed Selected IPs from Whitelist");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Whitelist IP : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to remove IPs from Whitelist.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To remove single blacklisted IP
     * @param request
     * @param response
     * @throws IOException
     */
    private void removeBlacklistIp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeBlacklistIp");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                String ipAddress = request.getParameter("ipAddress");
                Map<String, String> blacklistIpAddressMessageMap = settings.getBlacklistIpAddressWithMessages();
                LOGGER.debug("Before Remove : " + blacklistIpAddressMessageMap);
                // Map.remove takes the exact key. An address absent from the map leaves it
                // unchanged, and the handler still replies "Success". The map is logged at debug
                // level before and after.
                blacklistIpAddressMessageMap.remove(ipAddress);
                LOGGER.debug("After Remove : " + blacklistIpAddressMessageMap);
                pluginConfiguration.setBlacklistIpAddressWithMessages(blacklistIpAddressMessageMap);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Blacklist IP : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Remove IP from Blacklist.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To remove single whitelisted IP
     * @param request
     * @param response
     * @throws IOException
     */
    private void removeWhitelistIp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeWhitelistIp");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                String ipAddress = request.getParameter("ipAddress");
                LOGGER.debug("Removing IP : " + ipAddress);
                Map<String, String> whitelistIpAddressMessageMap = settings.getWhitelistIpAddressWithMessages();
                LOGGER.debug("Before Remove : " + whitelistIpAddressMessageMap);
                // Mirrors removeBlacklistIp, applied to the whitelist map.
                whitelistIpAddressMessageMap.remove(ipAddress);
                LOGGER.debug("After Remove : " + whitelistIpAddressMessageMap);
                pluginConfiguration.setWhitelistIpAddressWithMessages(whitelistIpAddressMessageMap);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Removing Whitelist IP : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Remove IP from Whitelist.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To change Selected Action in IP Management 2fa
     * @param request
     * @param response
     * @throws IOException
     */
    private void changeIpManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Stores the selected action as received, null included, with no login or admin check. The
        // reply is "Success" unless the setter throws.
        String selectedAction = request.getParameter("selectedAction");
        pluginConfiguration.setIpManagementSelectedAction(selectedAction);
        sendSuccessFullResponse("Success", response);
    }

    /***
     * To remove remember me device details
     * @param request
     * @param response
     * @throws IOException
     */
    private void removeDeviceDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling removeDeviceDetails");
        try {
            // Both parameters are trimmed, so if either is missing the call throws and the handler
            // replies with a 500. Every stored device entry equal to the trimmed value is removed.
            String deviceDetails = request.getParameter("deviceDetails").trim();
            String username = request.getParameter("username").trim();
            LOGGER.debug("Removing Device Details : " + deviceDetails + " for Username : " + username);
            // The username is taken from the request, not from the logged-in user, and no login or
            // admin check precedes the edit.
            MoTwoFactorCommonUserSettings twoFactorCommonUserSettings = settings.getUserSettings(username);
            List<String> rememberMeDeviceDetails = twoFactorCommonUserSettings.getRememberMeDeviceDetails();
            rememberMeDeviceDetails.removeAll(Collections.singleton(deviceDetails));
            twoFactorCommonUserSettings.setRememberMeDeviceDetails(rememberMeDeviceDetails);
            pluginConfiguration.setUserSettings(username, twoFactorCommonUserSettings);
            sendSuccessFullResponse("Success", response);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Issue with Removing Device Details : " + e);
            sendErrorResponse("Error", response);
        }
    }

    /***
     * To enable 2FA for group
     * @param request
     * @param response
     * @throws IOException
     */
    private void enable2faForGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2faForGroup");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                String groupname = request.getParameter("groupname").trim();
                LOGGER.debug("Enabling 2FA for Group : " + groupname);
                List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
                // Only a group not yet listed is added and has its members enabled. An
                // already-enabled group gets "Success" with no change.
                if (!enable2FAForGroupsList.contains(groupname)) {
                    enable2FAForGroupsList.add(groupname);
                    // Members are enabled before the group list is saved. If member processing
                    // throws, the group list is not saved and the reply is a 500.
                    performEnable2FAForGroup(groupname);
                    pluginConfiguration.setEnable2FAForGroupsList(enable2FAForGroupsList);
                }
                LOGGER.debug("Successfully Enabled 2FA for Group : " + groupname);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with enabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for Groups.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To disable 2FA for group
     * @param request
     * @param response
     * @throws IOException
     */
    private void disable2faForGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2faForGroup");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                String groupname = request.getParameter("groupname").trim();
                LOGGER.debug("Disabling 2FA for Group : " + groupname);
                List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
                if (enable2FAForGroupsList.contains(groupname)) {
                    // Order matters here. The group is removed and the list saved before the
                    // member pass, because that pass reads the enabled-group list again from
                    // settings to decide who keeps 2FA. Saving first is what stops this group from
                    // counting as such a reason.
                    enable2FAForGroupsList.removeAll(Collections.singleton(groupname));
                    pluginConfiguration.setEnable2FAForGroupsList(enable2FAForGroupsList);
                    // With disableForAll false, a member keeps 2FA while still belonging to
                    // another enabled group.
                    performDisable2FAForGroup(groupname, false);
                }
                LOGGER.debug("Successfully Disable 2FA for Group : " + groupname);
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with disabling 2fa : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for Groups.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To reset Selected Action in User Management 2fa
     * @param request
     * @param response
     * @throws IOException
     */
    private void changeUserManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String selectedAction = request.getParameter("selectedAction");
        pluginConfiguration.setUserManagementSelectedAction(selectedAction);
        sendSuccessFullResponse("Success", response);
    }

    /***
     * To handle the logic of both enable and disable 2FA for all users
     * @param request
     * @param response
     * @throws IOException
     */
    private void enableDisable2FAForAllUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enableDisable2FAForAllUsers");
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {

            // The string is converted here and converted again in the if. Both conversions agree;
            // null or unrecognised text means disable.
            Boolean isEnableForAllUserChecked = BooleanUtils.toBoolean(request.getParameter("isEnableForAllUserChecked"));

            if (BooleanUtils.toBoolean(isEnableForAllUserChecked)) {
                // The group step writes nothing on success, so the response stays open for the
                // user step. On refusal or error it redirects, which commits the response;
                // isCommitted then skips the user step, so there is no second write.
                enable2FAForAllGroups(request, response, false);
                if (!response.isCommitted()) {
                    enable2FAForAllUser(request, response);
                }
            } else {
                // Disable mirrors enable. Every enabled group is cleared with disableForAll true,
                // then the user-level disable runs if nothing has been written yet.
                disable2FAForAllGroups(request, response, false);
                if (!response.isCommitted()) {
                    disable2FAForAllUser(request, response);
                }
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for Groups.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To disable 2FA for All Groups
     * @param request
     * @param response
     * @param sendResponseBack
     * @throws IOException
     */
    private void disable2FAForAllGroups(HttpServletRequest request, HttpServletResponse response, Boolean sendResponseBack) throws IOException {
        LOGGER.debug("Calling disable2FAForAllGroups");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
                LOGGER.debug("Total 2FA enabled Groups : " + enable2FAGroupList.size());
                // Walks the group list from the end. performDisable2FAForGroup does not change
                // this list, and the list is replaced with an empty one afterwards.
                for (int i = enable2FAGroupList.size() - 1; i >= 0; i--) {
                    String groupname = enable2FAGroupList.get(i);
                    LOGGER.debug("Disabling 2FA for Group :" + groupname);
                    // Passing true moves every member to the disabled list regardless of their
                    // other groups, since all groups are being disabled together.
                    performDisable2FAForGroup(groupname, true);
                }
                // The empty group list is saved only after every group's members have been
                // processed. An exception midway leaves the group list unsaved.
                pluginConfiguration.setEnable2FAForGroupsList(new ArrayList<>());
                LOGGER.debug("Successfully Disable 2FA for All Groups");
                // sendResponseBack decides whether a success reply is written. false leaves the
                // response open for the caller's next step.
                if (BooleanUtils.toBoolean(sendResponseBack)) {
                    sendSuccessFullResponse("Success", response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with disabling 2FA : " + e);
                if (BooleanUtils.toBoolean(sendResponseBack)) {
                    sendErrorResponse("Error", response);
                } else {
                    // Without sendResponseBack, an error is signalled by a redirect instead of a
                    // 500. The redirect still commits the response, which the caller checks with
                    // isCommitted.
                    response.sendRedirect(pluginConfiguration.getBaseUrl());
                }
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for Groups.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To enable 2FA for All Groups
     * @param request
     * @param response
     * @param sendResponseBack
     * @throws IOException
     */
    private void enable2FAForAllGroups(HttpServletRequest request, HttpServletResponse response, Boolean sendResponseBack) throws IOException {
        LOGGER.debug("Calling enable2FAForAllGroups");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                // returningAtMost(-1) asks Crowd for every group, with no result limit.
                EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(-1);
                List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
                LOGGER.debug("Query for Group : " + query);
                Iterable<Group> groupsFromSystem = crowdService.search(query);
                for (Group group : groupsFromSystem) {
                    // Groups already listed are skipped, so their members are not processed again.
                    // New groups are added and their members moved to the enabled list; the group
                    // list is saved once, after the loop.
                    if (!enable2FAGroupList.contains(group.getName())) {
                        enable2FAGroupList.add(group.getName());
                        performEnable2FAForGroup(group.getName());
                    }
                }
                pluginConfiguration.setEnable2FAForGroupsList(enable2FAGroupList);
                LOGGER.debug("Successfully Enabled 2FA for All Groups");
                if (BooleanUtils.toBoolean(sendResponseBack)) {
                    sendSuccessFullResponse("Success", response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with enabling 2FA : " + e);
                if (BooleanUtils.toBoolean(sendResponseBack)) {
                    sendErrorResponse("Error", response);
                } else {
                    response.sendRedirect(pluginConfiguration.getBaseUrl());
                }
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for Groups.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To reset 2FA for selected users
     * @param request
     * @param response
     * @throws IOException
     */
    private void reset2faForSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling reset2faForSelectedUsers");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                // Each selected user is reset. The helper returns false for users with no
                // configured 2FA, but that result is ignored, so the reply is "Success" even if
                // nobody was reset.
                String[] selectedUser = request.getParameterValues("selectedUsers");
                for (String username : selectedUser) {
                    performReset2FAForUser(username);
                }
                LOGGER.debug("Successfully Reset 2FA for Selected Users");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with resetting 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Reset the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To disable 2FA for selected users
     * @param request
     * @param response
     * @throws IOException
     */
    private void disable2faForSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2faForSelectedUsers");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                String[] selectedUser = request.getParameterValues("selectedUsers");
                // performDisable2FAForUser catches its own errors and returns false. A failure for
                // one user is ignored and the loop continues.
                for (String username : selectedUser) {
                    performDisable2FAForUser(username);
                }
                LOGGER.debug("Successfully Disabled 2FA for Selected Users");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Disabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Disable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To enable 2FA for selected users
     * @param request
     * @param response
     * @throws IOException
     */
    private void enable2FAForSelectedUsers(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2FAForSelectedUsers");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                String[] selectedUser = request.getParameterValues("selectedUsers");
                List<String> enabled2FAUserList = settings.getEnable2FAForUsersList();
                List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
                for (String username : selectedUser) {
                    // The disabled list is changed only for users newly added to the enabled list.
                    // Users already enabled are left as they are in both lists.
                    if (!enabled2FAUserList.contains(username)) {
                        enabled2FAUserList.add(username);
                        if (disable2FAForUsersList.contains(username)) {
                            disable2FAForUsersList.removeAll(Collections.singleton(username));
                        }
                    }
                }
                // Both lists are saved through settings once, after the loop. A missing
                // selectedUsers array throws before any save.
                settings.setEnable2FAForUsersList(enabled2FAUserList);
                settings.setDisable2FAForUsersList(disable2FAForUsersList);
                LOGGER.debug("Successfully Enabled 2FA for Selected Users");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Enabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To enable 2FA for All users
     * @param request
     * @param response
     * @throws IOException
     */
    private void enable2FAForAllUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2FAForAllUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                // Lists every directory user with no result limit. Each user not yet enabled is
                // added to the enabled list and removed from the disabled list.
                EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(-1);
                LOGGER.debug("Query for User : " + query);
                Iterable<User> usersFromSystem = crowdService.search(query);
                List<String> enabled2FAUserList = settings.getEnable2FAForUsersList();
                List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
                for (User user : usersFromSystem) {
                    if (!enabled2FAUserList.contains(user.getName())) {
                        LOGGER.debug("Enabling 2FA for :-" + user.getName());
                        enabled2FAUserList.add(user.getName());
                        if (disable2FAForUsersList.contains(user.getName())) {
                            disable2FAForUsersList.removeAll(Collections.singleton(user.getName()));
                        }
                    }
                }
                settings.setEnable2FAForUsersList(enabled2FAUserList);
                settings.setDisable2FAForUsersList(disable2FAForUsersList);
                // The enable-for-all flag is set only after both lists have been saved.
                pluginConfiguration.setEnable2FAForAllUsers(Boolean.TRUE);
                LOGGER.debug("Successfully Enabled 2FA for All Users");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Enabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To disable 2FA for all users
     * @param request
     * @param response
     * @throws IOException
     */
    private void disable2FAForAllUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2FAForAllUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                // The enabled list is read twice. The first read drives the loop; the second
                // receives the removals and is the one saved. Example: enabled [a,b] and disabled
                // [b] become enabled [] and disabled [b,a], because b is visited first and is
                // already disabled.
                List<String> enabled2FAUserList = settings.getEnable2FAForUsersList();
                List<String> enabled2FAUserListNew = settings.getEnable2FAForUsersList();
                List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
                LOGGER.debug("Total 2FA Enabled User Count : " + enabled2FAUserList.size());
                for (int i = enabled2FAUserList.size() - 1; i >= 0; i--) {
                    String username = enabled2FAUserList.get(i);
                    enabled2FAUserListNew.removeAll(Collections.singleton(username));
                    if (!disable2FAForUsersList.contains(username)) {
                        disable2FAForUsersList.add(username);
                    }
                }
                settings.setEnable2FAForUsersList(enabled2FAUserListNew);
                settings.setDisable2FAForUsersList(disable2FAForUsersList);
                // The enable-for-all flag is cleared after both lists are saved; this is the
                // counterpart of enable2FAForAllUser.
                pluginConfiguration.setEnable2FAForAllUsers(Boolean.FALSE);
                LOGGER.debug("Successfully Disabled 2FA for All Users");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Disabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Disable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To reset 2FA for all users
     * @param request
     * @param response
     * @throws IOException
     */
    private void reset2FAForAllUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling reset2FAForAllUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                List<String> configured2FAUsers = settings.getListOf2FAConfiguredUsers();
                LOGGER.debug("Total 2FA Enabled User Count : " + configured2FAUsers.size());
                // Walks the configured-users list from the end and resets each user. Each reset
                // reads and saves the list itself, and its result is ignored.
                for (int i = configured2FAUsers.size() - 1; i >= 0; i--) {
                    String username = configured2FAUsers.get(i);
                    LOGGER.debug("Resetting 2FA for User :" + username);
                    performReset2FAForUser(username);
                }
                LOGGER.debug("Successfully Reset 2FA for All Users");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Reset the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To reset 2FA for user
     * @param request
     * @param response
     * @throws IOException
     */
    private void reset2FAForUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling reset2FAForUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                String username = request.getParameter("username").trim();
                // Succeeds only if the user was in the configured-users list. A user who never
                // configured 2FA gets a 500 "Error" even though nothing failed.
                if (BooleanUtils.toBoolean(performReset2FAForUser(username))) {
                    LOGGER.debug("Successfully Reset 2FA for Username : " + username);
                    sendSuccessFullResponse("Success", response);
                } else {
                    LOGGER.debug("Issue with resetting 2fa for username : " + username);
                    sendErrorResponse("Error", response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To enable 2FA for user
     * @param request
     * @param response
     * @throws IOException
     */
    private void enable2FAForUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2FAForUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                String username = request.getParameter("username").trim();
                LOGGER.debug("Enabling 2FA for Username : " + username);
                // performEnable2FAForUser returns false only when it caught an exception, so the
                // error branch signals a storage failure. An already-enabled user still gets
                // "Success".
                if (BooleanUtils.toBoolean(performEnable2FAForUser(username))) {
                    LOGGER.debug("Successfully Enabled 2FA for Username : " + username);
                    sendSuccessFullResponse("Success", response);
                } else {
                    LOGGER.debug("Issue with enabling 2fa for username : " + username);
                    sendErrorResponse("Error", response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with enabling 2fa : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To disable 2FA for user
     * @param request
     * @param response
     * @throws IOException
     */
    private void disable2FAForUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2FAForUser");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                String username = request.getParameter("username").trim();
                LOGGER.debug("Disabling 2FA for Username : " + username);
                // Same contract as enabling: false means a caught exception. A user not on the
                // enabled list is left alone and the reply is "Success".
                if (BooleanUtils.toBoolean(performDisable2FAForUser(username))) {
                    LOGGER.debug("Successfully Disabled 2FA for Username : " + username);
                    sendSuccessFullResponse("Success", response);
                } else {
                    LOGGER.debug("Issue with disabling 2fa for username : " + username);
                    sendErrorResponse("Error", response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with disabling 2fa : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Disable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To reset duo push notification method
     * @param request
     * @param response
     * @throws IOException
     */
    private void resetDuoPushNotification(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetDuoPushNotification");
        // Called only from reset2FA, which has already checked 2FA verification and the
        // reconfigure option. Here only a non-blank username is required.
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting Duo Push Notification for : " + username);
                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                // As in the other removals, a single remaining entry means the user is dropped
                // from configured users. This one saves that list through settings rather than
                // pluginConfiguration.
                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    settings.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("DuoPushNotification"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if (StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "DuoPushNotification")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                settings.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset Duo Push Notification for : " + username);
                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting Duo Push Notification : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To reset Yubikey hardware token
     * @param request
     * @param response
     * @throws IOException
     */
    private void resetU2FHardwareToken(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetU2FHardwareToken");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Unlike its sibling reset helpers, this one repeats the 2FA-verified check that reset2FA
        // already made.
        if (StringUtils.isNotBlank(username) && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting Hardware Token for : " + username);
                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("YubikeyHardwareTokenAsU2F"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                // Registered token details are replaced with an empty map. The user's
                // WebAuthn-configured flag is then cleared through settings before the record is
                // written through pluginConfiguration.
                twoFactorUserClass.setHardwareTokenU2FDeviceDetails(new HashMap<>());
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if (StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "YubikeyHardwareTokenAsU2F")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                settings.setIsWebAuthnConfigured(username, false);
                pluginConfiguration.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset Hardware Token for : " + username);
                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting Hardware Token : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Disable the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To reset OTP over email method
     * @param request
     * @param response
     * @throws IOException
     */
    private void resetOtpOverEmail(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetOtpOverEmail");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            try {
                // getSession(true) creates a session if none exists, so the removals below never
                // meet a null session. The pending code, its expiry and the last send time are
                // cleared before the stored record changes.
                HttpSession session = request.getSession(true);
                session.removeAttribute("otp_code");
                session.removeAttribute("otp_expiry_time");
                session.removeAttribute("last_otp_sent_time");
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting OTP Over Email for : " + username);
                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("OtpOverEmail"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if (StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "OtpOverEmail")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                pluginConfiguration.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset OTP Over Email for : " + username);
                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting OTP Over Email : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To reset OTP over SMS method
     * @param request
     * @param response
     * @throws IOException
     */
    private void resetOtpOverSms(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetOtpOverSms");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            try {
                HttpSession session = request.getSession(true);
                session.removeAttribute("otp_code");
                // Besides the code and timing attributes, the SMS flow's transaction id and the
                // phone details held in the session are removed.
                session.removeAttribute("txId");
                session.removeAttribute("otp_expiry_time");
                session.removeAttribute("last_otp_sent_time");
                session.removeAttribute("countryCode");
                session.removeAttribute("mobileNumber");
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting OTP Over SMS for : " + username);
                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("OtpOverSms"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if (StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "OtpOverSms")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                // Stored phone details are blanked with empty strings rather than null, after the
                // method list and default are updated.
                twoFactorUserClass.setMobileNumber("");
                twoFactorUserClass.setCountryCode("");
                pluginConfiguration.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset OTP Over SMS for : " + username);
                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting OTP Over SMS : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To reset security question method
     * @param request
     * @param response
     * @throws IOException
     */
    private void resetSecurityQuestion(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling resetSecurityQuestion");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting Security Question for : " + username);
                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
                }
                configured2FAByUserList.removeAll(Collections.singleton("SecurityQuestion"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                // Saved questions and answers are discarded by replacing them with an empty map.
                twoFactorUserClass.setSecurityQuestionAnswer(new HashMap<>());
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if (StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "SecurityQuestion")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                pluginConfiguration.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset Security Question for : " + username);
                sendSuccessFullResponse("Success", response);

            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting Security Question : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To reset google authenticator method
     * @param req
     * @param resp
     * @throws IOException
     */
    private void resetGoogleAuthenticator(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Calling resetGoogleAuthenticator");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            try {
                MoTwoFactorCommonUserSettings twoFactorUserClass = settings.getUserSettings(username);
                LOGGER.debug("Resetting Mobile Authenticator for : " + username);
                HttpSession session = req.getSession();
                // A new secret is generated and its QR code built with the configured app label.
                // Both are left in the session under 2fa_secret and 2fa_qrcode.
                String secret = MoTwoFactorUtility.generateKey();
                session.setAttribute("2fa_secret", secret);
                String qrcode = MoTwoFactorUtility.generateQrCode(secret, username, settings.getAppLabel("Bamboo"));
                session.setAttribute("2fa_qrcode", qrcode);

                /**
                 * Generate random key and concat with current secret string and encrypt with encryption key
                 */
                String userSpecific_salt_key = MoTwoFactorUtility.generateRandomString(10);
                // As the note above says, the salt takes part in encrypting the secret, so it must
                // be on the record before setEncryptedTotpSecret receives that record.
                twoFactorUserClass.setUserSalt(userSpecific_salt_key);
                pluginHandler.setEncryptedTotpSecret(twoFactorUserClass, secret);
                List<String> configured2FAByUserList = twoFactorUserClass.getConfigured2FAMethodsByUser();
                if (configured2FAByUserList.size() == 1) {
                    List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
                    configuredUser.remove(username);
                    pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
                }
                // The new encrypted secret stays on the record, while the method itself leaves the
                // configured list and, if it was the default, gives way to another.
                configured2FAByUserList.removeAll(Collections.singleton("GoogleAuthenticator"));
                twoFactorUserClass.setConfigured2FAMethodsByUser(configured2FAByUserList);
                LOGGER.debug("Current 2fa Method : " + twoFactorUserClass.getCurrent2FAMethod());
                if (StringUtils.equalsIgnoreCase(twoFactorUserClass.getCurrent2FAMethod(), "GoogleAuthenticator")) {
                    twoFactorUserClass.setCurrent2FAMethod(pluginHandler.getPrimaryConfigured2faMethod(configured2FAByUserList));
                }
                pluginConfiguration.setUserSettings(username, twoFactorUserClass);
                LOGGER.debug("Successfully Reset Mobile Authenticator for : " + username);
                sendSuccessFullResponse("Success", resp);

            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Resetting Google Authenticator : " + e);
                sendErrorResponse("Error", resp);
            }
        } else {
            resp.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To send success full response back
     * @param result
     * @param resp
     * @throws IOException
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendSuccessFullResponse");
        // Sets the JSON type and status 200, writes the text using the platform default charset,
        // then closes the stream, which commits the response. A null result leaves the body empty
        // and the stream open.
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_OK);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes());
            resp.getOutputStream().close();
        }
    }

    /***
     * To send error response back
     * @param errorMessages
     * @param resp
     * @throws IOException
     */
    private void sendErrorResponse(String errorMessages, HttpServletResponse resp) throws IOException {
        LOGGER.debug("sendErrorResponse");
        resp.setContentType("application/json");
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        // errorMessages must not be null, because getBytes is called on it unguarded. The body is
        // the plain text given, under a JSON content type.
        resp.getOutputStream().write(errorMessages.getBytes());
        resp.getOutputStream().close();
    }

    /***
     * Core method to reset the configured method for user
     * @param username
     * @return
     */
    private Boolean performReset2FAForUser(String username) {
        LOGGER.debug("Calling performReset2FAForUser for User : " + username);
        // Removes every copy of the user from the configured list, and saves the list whether or
        // not anything changed.
        List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
        String status;
        if (configuredUser.contains(username)) {
            configuredUser.removeAll(Collections.singleton(username));
            status = "SUCCESS";
        } else {
            status = "ERROR";
        }
        pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);
        if (StringUtils.equalsIgnoreCase("SUCCESS", status)) {
            // A successful reset replaces the user's whole record with a newly constructed default
            // settings object, rather than clearing fields one by one.
            MoTwoFactorCommonUserSettings twoFactorUserSettings = new MoTwoFactorCommonUserSettings();
            pluginConfiguration.setUserSettings(username, twoFactorUserSettings);
        }
        // Returns true only when the user was listed. Resetting a user who never configured 2FA
        // returns false and leaves their record untouched.
        return StringUtils.equalsIgnoreCase("SUCCESS", status);
    }

    /***
     * Core method to disable 2FA for user
     * @param username
     * @return
     */
    private Boolean performDisable2FAForUser(String username) {
        try {
            List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
            List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
            // Acts only when the user is enabled: it removes every copy from the enabled list,
            // saves that list, then appends the user to the disabled list without a duplicate
            // check. A user who is not enabled is left alone and true is still returned.
            if (enable2FAForUsersList.contains(username)) {
                LOGGER.debug("Disabling 2FA for User : " + username);
                enable2FAForUsersList.removeAll(Collections.singleton(username));
                pluginConfiguration.setEnable2FAForUsersList(enable2FAForUsersList);
                disable2FAForUsersList.add(username);
                pluginConfiguration.setDisable2FAForUsersList(disable2FAForUsersList);
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Issue with disabling 2fa : " + e);
            return Boolean.FALSE;
        }
    }

    /***
     * Core method to enable 2FA for user
     * @param username
     * @return
     */
    private Boolean performEnable2FAForUser(String username) {
        try {
            List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
            List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
            // Acts only when the user is not on the enabled list: it appends the user, saves, then
            // removes every copy from the disabled list. An already-enabled user is left as is.
            // false comes only from a caught exception.
            if (!enable2FAForUsersList.contains(username)) {
                LOGGER.debug("Enabling 2FA for User : " + username);
                enable2FAForUsersList.add(username);
                pluginConfiguration.setEnable2FAForUsersList(enable2FAForUsersList);
                disable2FAForUsersList.removeAll(Collections.singleton(username));
                pluginConfiguration.setDisable2FAForUsersList(disable2FAForUsersList);
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Issue with enabling 2fa : " + e);
            return Boolean.FALSE;
        }
    }

    /***
     * To perform Enable 2fa for Group
     * @param groupname
     * @return
     */
    private Boolean performEnable2FAForGroup(String groupname) {
        LOGGER.debug("Calling performEnable2FAForGroup for Group : " + groupname);
        // Member names come from the user manager by group name. Any exception from the lookup is
        // not caught here; it reaches the calling handler's catch.
        List<String> usersFromGroup = bambooUserManager.getMemberNamesAsList(bambooUserManager.getGroup(groupname));
        List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
        List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
        // Example: members [ann, bob], enabled [bob] and disabled [ann] give enabled [bob, ann]
        // and disabled []. Both lists are saved through settings after the loop, and the method
        // returns true whenever it returns.
        for (String username : usersFromGroup) {
            if (!enable2FAForUsersList.contains(username)) {
                enable2FAForUsersList.add(username);
            }
            if (disable2FAForUsersList.contains(username)) {
                disable2FAForUsersList.removeAll(Collections.singleton(username));
            }
        }
        settings.setEnable2FAForUsersList(enable2FAForUsersList);
        settings.setDisable2FAForUsersList(disable2FAForUsersList);
        return Boolean.TRUE;
    }

    /***
     * Core logic to Disable 2FA for Group
     * @param groupname
     * @param disableForAll
     * @return
     */
    private Boolean performDisable2FAForGroup(String groupname, Boolean disableForAll) {
        LOGGER.debug("Calling performDisable2FAForGroup for Group : " + groupname);
        List<String> usersFromGroup = bambooUserManager.getMemberNamesAsList(bambooUserManager.getGroup(groupname));
        List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
        List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
        Boolean shouldDisable2FAforUser = Boolean.TRUE;
        for (String username : usersFromGroup) {
            // Reset for each member, so one member's decision does not carry over to the next.
            shouldDisable2FAforUser = Boolean.TRUE;
            if (BooleanUtils.toBoolean(disableForAll)) {
                if (enable2FAForUsersList.contains(username)) {
                    enable2FAForUsersList.removeAll(Collections.singleton(username));
                }
                if (!disable2FAForUsersList.contains(username)) {
                    disable2FAForUsersList.add(username);
                }
            } else {
                // The user's groups and the enabled-group list are fetched again for every member.
                // A caller removing this group must save the group list first, or this group still
                // counts here.
                List<String> groupListOfUser = bambooUserManager.getGroupNamesAsList(bambooUserManager.getBambooUser(username));
                List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
                // Keep 2FA for users who still belong to another 2FA-enabled group
                if (groupListOfUser.size() < enable2FAForGroupsList.size()) {
                    for (String groupnameOfUser : groupListOfUser) {
                        if (enable2FAForGroupsList.contains(groupnameOfUser)) {
                            shouldDisable2FAforUser = Boolean.FALSE;
                            break;
                        }
                    }
                } else {
                    for (String enableGroupName : enable2FAForGroupsList) {
                        if (groupListOfUser.contains(enableGroupName)) {
                            shouldDisable2FAforUser = Boolean.FALSE;
                            break;
                        }
                    }
                }
                // Only a member with no other enabled group is moved: removed from the enabled
                // list, and added to the disabled list if not already there.
                if (BooleanUtils.toBoolean(shouldDisable2FAforUser)) {
                    if (enable2FAForUsersList.contains(username)) {
                        enable2FAForUsersList.removeAll(Collections.singleton(username));
                    }
                    if (!disable2FAForUsersList.contains(username)) {
                        disable2FAForUsersList.add(username);
                    }
                }
            }
        }
        settings.setEnable2FAForUsersList(enable2FAForUsersList);
        settings.setDisable2FAForUsersList(disable2FAForUsersList);
        return Boolean.TRUE;
    }

    /***
     * To Disable 2FA for selected Group
     * @param request
     * @param response
     * @throws IOException
     */
    private void disable2faForSelectedGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling disable2faForSelectedGroups");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
                String[] selectedGroup = request.getParameterValues("selectedGroups");
                for (String groupname : selectedGroup) {
                    // The group list is saved before each group's member pass, so that pass no
                    // longer counts the group when deciding who keeps 2FA. Selected groups that
                    // are not enabled are skipped.
                    if (enable2FAGroupList.contains(groupname)) {
                        enable2FAGroupList.removeAll(Collections.singleton(groupname));
                        pluginConfiguration.setEnable2FAForGroupsList(enable2FAGroupList);
                        performDisable2FAForGroup(groupname, false);
                    }
                }
                LOGGER.debug("Successfully Disabled 2FA for Selected Groups");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Disabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Disable the 2FA for groups.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /***
     * To enable 2FA for Selected Groups
     * @param request
     * @param response
     * @throws IOException
     */
    private void enable2FAForSelectedGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("Calling enable2FAForSelectedGroups");
        String referer = request.getHeader("referer");
        LOGGER.debug("Referer : " + referer);
        if (pluginHandler.isSystemAdministrator() && pluginHandler.isTwoFactorVerifiedOrIsTwoFactorDisabled(request)) {
            try {
                List<String> enable2FAGroupList = settings.getEnable2FAForGroupsList();
                String[] selectedGroup = request.getParameterValues("selectedGroups");
                for (String groupname : selectedGroup) {
                    if (!enable2FAGroupList.contains(groupname)) {
                        // A group's members are enabled before the group joins the list, and the
                        // list is saved once after the loop. If an exception occurs midway, no
                        // group additions are saved, although earlier groups' member changes have
                        // already been written.
                        performEnable2FAForGroup(groupname);
                        enable2FAGroupList.add(groupname);
                    }
                }
                pluginConfiguration.setEnable2FAForGroupsList(enable2FAGroupList);
                LOGGER.error("Successfully Enabled 2FA for Selected Groups");
                sendSuccessFullResponse("Success", response);
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.error("Issue with Enabling 2FA : " + e);
                sendErrorResponse("Error", response);
            }
        } else {
            LOGGER.error("You don't have an access to Enable the 2FA for Groups.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /*
    All getters and setters
     */

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    public CrowdService getCrowdService() {
        return crowdService;
    }

    public void setCrowdService(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    public BambooUserManager getBambooUserManager() {
        return bambooUserManager;
    }

    public void setBambooUserManager(BambooUserManager bambooUserManager) {
        this.bambooUserManager = bambooUserManager;
    }

}
