/*
 * Serves the inline Duo push enrollment page during sign-in and handles its confirmation. On GET
 * it checks that the logged-in user may reach this step. It then asks the plugin handler for a Duo
 * preauth result to choose between an enrollment portal link and the enrolled marker, and renders
 * either an admin-set template or the bundled Velocity file. On POST it runs Duo push auth, then a
 * phone call, and on success records the method in the user's settings. It then either sends the
 * user to backup-method setup or marks the session verified and redirects. On failure it
 * re-renders the same page with an error, using the same context keys as GET.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationDuoPushNotification extends HttpServlet {
    private static final Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationDuoPushNotification.class);
    /**
     * Bundled Velocity template, used whenever the configurable template from pluginSettings is
     * blank.
     */
    private static final String REGISTRATION_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_duopushnotification.vm";
    private final TemplateRenderer renderer;
    /**
     * These collaborators are non-final so the setters below can replace them after construction;
     * the renderer is set only by the constructor.
     */
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistrationDuoPushNotification(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationDuoPushNotification doGet called");
        String username = this.pluginConfiguration.getCurrentLoggedInUser();
        // Users with no current login, or whom isValidUrlForUser rejects for this step key, are
        // passed to redirectToValidUrl instead of seeing the page.
        if (StringUtils.isNotBlank(username) && MoTwoFactorUtility.isValidUrlForUser(username, this.settings, "InlineRegistration_DuoPushNotification")) {
            LOGGER.debug("inside if.........");
            UserProfile userProfile = this.pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            // Falls back to the login name when the profile's full name is blank, so the page
            // greeting is never empty.
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }

            HashMap<String, Object> context = new HashMap<>();
            context.put("username", displayName);
            context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
            context.put("baseUrl", this.pluginConfiguration.getBaseUrl());
            List<String> errorMessage = new ArrayList<>();
            // Stays empty when Duo settings are not configured, so the template then receives an
            // empty string alongside the error list.
            String duoPushNotificationEnrollPortalUrl = "";
            if (BooleanUtils.toBoolean(this.pluginHandler.isDuoPushNotificationSettingsConfigured())) {
                JsonObject jsonObject = this.pluginHandler.sendDuoPushNotificationPreauth(username, request);
                // A preauth result of enroll, compared ignoring case, passes the response's
                // enroll_portal_url to the page; any other result becomes the literal ENROLLED
                // marker.
                if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
                    duoPushNotificationEnrollPortalUrl = jsonObject.get("enroll_portal_url").getAsString();
                } else {
                    duoPushNotificationEnrollPortalUrl = "ENROLLED";
                }
            } else {
                // This error text is added only when Duo settings are not configured; the page is
                // still rendered afterwards.
                errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
            }

            LOGGER.debug("duoPushNotificationEnrollPortalUrl :" + duoPushNotificationEnrollPortalUrl);
            context.put("duoPushNotificationEnrollPortalUrl", duoPushNotificationEnrollPortalUrl);
            context.put("errorMessage", errorMessage);
            context.put("successMessage", "");
            String template = this.pluginSettings.getConfigureDuoPushNotificationTemplate();
            LOGGER.debug("getting inline registration template :");
            // A non-blank admin template is rendered as a fragment into a string and written with
            // an explicit HTML UTF-8 content type; otherwise the bundled file is rendered straight
            // to the response writer.
            if (StringUtils.isNotBlank(template)) {
                LOGGER.debug("rendering template..........");
                String result = this.renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
            } else {
                this.renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
            }
        } else {
            LOGGER.debug("inside else of do validate inline registration duo push notification.........");
            this.pluginHandler.redirectToValidUrl(request, response);
        }

    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorInlineRegistrationDuoPushNotification doPost called");
        String username = this.pluginConfiguration.getCurrentLoggedInUser();
        // Only a non-blank logged-in username is required here; unlike doGet, isValidUrlForUser is
        // not consulted.
        if (StringUtils.isNotBlank(username)) {
            ArrayList<String> errorMessage = new ArrayList<>();
            String successMessage = "";
            LOGGER.debug("Checking Push Notification Validation");
            HttpSession session = request.getSession();
            // The flag is set before contacting Duo and must still be in the session afterwards
            // for success to count; both outcomes remove it, so a later POST starts from a clean
            // session state.
            session.setAttribute("SendingDuoPushNotificationRequest", Boolean.TRUE);
            // Falls back to a phone call when the push notification is not approved
            Boolean isValid = this.pluginHandler.sendDuoPushNotificationAuth(username,request) || this.pluginHandler.sendDuoPhoneCallAuth(username,request);
            // Because || short-circuits, an approved push never triggers the phone call; a denied
            // push followed by an approved call still gives isValid true.
            if (isValid && session.getAttribute("SendingDuoPushNotificationRequest") != null) {
                this.pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, this.settings), "2FA Configuration Successful", "DUO Push Notification");
                LOGGER.debug("Push Notification validated Successfully...");
                session.removeAttribute("SendingDuoPushNotificationRequest");
                MoTwoFactorCommonUserSettings twoFactorUserClass = this.settings.getUserSettings(username);
                // Records DuoPushNotification as both a configured method and the current one on
                // the loaded object; nothing is stored until setUserSettings is called below.
                twoFactorUserClass.setConfigured2FAMethodsByUser("DuoPushNotification");
                twoFactorUserClass.setCurrent2FAMethod("DuoPushNotification");
                if (BooleanUtils.toBoolean(this.settings.getEnableBackupMethod())) {
                    LOGGER.debug("Backup Method is enabled. Redirecting to Backup Method.");
                    // Saved here because the early return below would skip the save at the end of
                    // this branch.
                    this.settings.setUserSettings(username, twoFactorUserClass);
                    String url = this.pluginHandler.getInlineRegistrationBackupMethodUrl(request, twoFactorUserClass.getConfigured2FAMethodsByUser());
                    // A blank backup URL falls through to the normal completion steps, so setup
                    // still finishes when no backup URL is available.
                    if (StringUtils.isNotBlank(url)) {
                        response.sendRedirect(url);
                        // On this path the session is not marked verified and the user is not
                        // added to the configured-users list by this method.
                        return;
                    }
                }

                LOGGER.debug("2FA is Configured successfully");
                // Marks the session as having passed 2FA and ends the in-progress flow before the
                // user is listed as configured, the settings are saved and the request is
                // redirected.
                session.setAttribute("2fa_verification", true);
                session.removeAttribute("executing_2fa_flow");
                this.settings.addTo2FAConfiguredUsersList(username);
                this.settings.setUserSettings(username, twoFactorUserClass);
                this.pluginHandler.redirectToValidUrl(request, response);
            } else {
                // The failure is written to the audit log with the client IP before the retry page
                // is built.
                this.pluginHandler.storeAuditLogs(username, MoTwoFactorUtility.getCurrentIpAddress(request, this.settings), "2FA Configuration Failed", "DUO Push Notification");
                errorMessage.add("Issue with validating the request. Please try again.");
                session.removeAttribute("SendingDuoPushNotificationRequest");
                UserProfile userProfile = this.pluginConfiguration.getBambooUser(username);
                String displayName = userProfile.getFullName();
                if (StringUtils.isBlank(displayName)) {
                    displayName = username;
                }

                // Uses the same context keys as doGet, so either template can render the retry
                // page with the error list.
                HashMap<String, Object> context = new HashMap<>();
                context.put("username", displayName);
                context.put("errorMessage", errorMessage);
                context.put("successMessage", successMessage);
                context.put("logoutUrl", this.pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
                context.put("baseUrl", this.pluginConfiguration.getBaseUrl());
                String pushNotificationEnrollPortalUrl = "";
                if (BooleanUtils.toBoolean(this.pluginHandler.isDuoPushNotificationSettingsConfigured())) {
                    // Preauth is repeated so the retry page shows a fresh enrollment link or the
                    // enrolled marker.
                    JsonObject jsonObject = this.pluginHandler.sendDuoPushNotificationPreauth(username, request);
                    if (StringUtils.equalsIgnoreCase("enroll", jsonObject.get("result").getAsString())) {
                        pushNotificationEnrollPortalUrl = jsonObject.get("enroll_portal_url").getAsString();
                    } else {
                        pushNotificationEnrollPortalUrl = "ENROLLED";
                    }
                } else {
                    // Appended to the same list that already holds the validation error, so both
                    // messages reach the template.
                    errorMessage.add("Issue with sending email. Mail Server is not Configured. Please contact to administrator.");
                }

                context.put("duoPushNotificationEnrollPortalUrl", pushNotificationEnrollPortalUrl);
                String template = this.pluginSettings.getConfigureDuoPushNotificationTemplate();
                if (StringUtils.isNotBlank(template)) {
                    String result = this.renderer.renderFragment(template, context);
                    response.setContentType("text/html;charset=utf-8");
                    response.getWriter().write(result);
                } else {
                    this.renderer.render(REGISTRATION_VM_PATH, context, response.getWriter());
                }
            }
        } else {
            // Requests with no logged-in user are redirected without contacting Duo.
            this.pluginHandler.redirectToValidUrl(request, response);
        }

    }

    /**
     * Exposes the renderer fixed at construction; unlike the other collaborators it has no setter.
     */
    public TemplateRenderer getRenderer() {
        return this.renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return this.settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return this.pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return this.pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }
}
