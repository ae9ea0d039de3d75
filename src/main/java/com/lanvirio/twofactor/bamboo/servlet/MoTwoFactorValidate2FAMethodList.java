/*
 * Shows the logged-in user a page of their two-factor methods and sends the chosen method to its
 * validation servlet. GET and POST both require a non-blank current user and otherwise redirect to
 * the base URL. initializeContext builds the template model: display name, XSRF token, one boolean
 * flag for each of eight method names based on the user's configured list, and a logout URL. POST
 * matches the configureTwoFactor parameter, ignoring case, against those eight names and redirects
 * to the matching validate_ path. A blank or unknown value re-renders the same page with an error
 * message.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class MoTwoFactorValidate2FAMethodList extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorValidate2FAMethodList.class);
    /**
     * Both handlers render this one template with the model from initializeContext.
     */
    private static final String METHODLIST_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/validate_2famethodlist.vm";
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;

    public MoTwoFactorValidate2FAMethodList(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
                                            MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorValidate2FAMethodList doGet called");
        // A blank name from the plugin configuration is treated as not logged in.
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if(StringUtils.isNotBlank(username)) {
            Map<String, Object> context = initializeContext(username, request);
            // The content type with charset is set before getWriter(), because the servlet API
            // applies the charset only if it is set before the writer is obtained.
            response.setContentType("text/html;charset=utf-8");
            renderer.render(METHODLIST_VM_PATH, context, response.getWriter());
        }
        else{
            LOGGER.debug("user is not logged in ");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorValidate2FAMethodList doPost called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        if (StringUtils.isNotBlank(username)) {
            // The value is matched ignoring case, so "otpoveremail" still redirects to
            // validate_otpoveremail.
            String configureTwoFactor = request.getParameter("configureTwoFactor");

            if (StringUtils.isNotBlank(configureTwoFactor) ) {
                // Each branch returns right after its redirect, so the error-page rendering below
                // never runs on a response that is already redirected.
                if (StringUtils.equalsIgnoreCase(configureTwoFactor, "GoogleAuthenticator")) {
                    LOGGER.debug("Redirecting to Google Authentication");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_otp"));
                    return;
                }
                else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "OtpOverEmail")) {
                    LOGGER.debug("Redirecting to OTP Over EMail");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_otpoveremail"));
                    return;
                }
                else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "OtpOverSms")) {
                    LOGGER.debug("Redirecting to OTP Over SMS");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_otpoversms"));
                    return;
                }
                else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "SecurityQuestion")) {
                    LOGGER.debug("Redirecting to Security Question");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_securityquestion"));
                    return;
                }
                else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "BackupCode")) {
                    LOGGER.debug("Redirecting to Backup Code");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_backupcode"));
                    return;
                }
                else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "YubikeyHardwareTokenAsU2F")) {
                    LOGGER.debug("Redirecting to U2F Hardware Token");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_u2fhardwaretoken"));
                    return;
                }
                else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "WebAuthn")) {
                    LOGGER.debug("Redirecting to WebAuthentication as 2FA method");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_webauthnas2famethod"));
                    return;
                }
                else if (StringUtils.equalsIgnoreCase(configureTwoFactor, "DuoPushNotification")) {
                    LOGGER.debug("Redirecting to Push Notification");
                    response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/validate_duopushnotification"));
                    return;
                }
            }

            // Reached when the parameter is blank or matches none of the eight names; for example,
            // "Totp" re-renders the list with this message.
            String errorMessage = "Please select valid method.";
            // initializeContext sets errorMessage to an empty string, and the next line replaces
            // it.
            Map<String, Object> context = initializeContext(username, request);
            context.put("errorMessage", errorMessage);
            response.setContentType("text/html;charset=utf-8");
            renderer.render(METHODLIST_VM_PATH, context, response.getWriter());
        }
        else{
            LOGGER.debug("user is not logged in ");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Builds the model from the current user's profile and stored two-factor settings. Every
     * method flag is set to TRUE or FALSE, never left out, so the template always gets all eight
     * keys. The flags use the same names that doPost routes on, but here they must match exactly,
     * case included.
     */
    private Map<String, Object> initializeContext(String username, HttpServletRequest request) {


        // The full name is shown when present; a blank full name falls back to the login name.
        UserProfile userProfile = pluginConfiguration.getBambooUser(username);
        String displayName = userProfile.getFullName();
        if(StringUtils.isBlank(displayName)) {
            displayName = username;
        }

        MoTwoFactorCommonUserSettings twoFactorCommonUserSettings = settings.getUserSettings(username);
        // Only the method names in this list turn their flags on; an empty list leaves all eight
        // flags FALSE.
        List<String> configuredMethodList = twoFactorCommonUserSettings.getConfigured2FAMethodsByUser();
        Map<String, Object> context = new HashMap<>();

        context.put("username", displayName);
        context.put("errorMessage", "");

        // The token is passed to the page so the form can send it back with its POST.
        context.put("xsrfToken", XsrfTokenUtils.getXsrfToken(request));

        if(configuredMethodList.contains("GoogleAuthenticator")) {
            context.put("googleAuthenticatorConfigured", TRUE);
        }
        else{
            context.put("googleAuthenticatorConfigured", FALSE);
        }
        if(configuredMethodList.contains("OtpOverEmail")) {
            context.put("otpOverEmailConfigured", TRUE);
        }
        else{
            context.put("otpOverEmailConfigured", FALSE);
        }
        if(configuredMethodList.contains("OtpOverSms")) {
            context.put("otpOverSmsConfigured", TRUE);
        }
        else{
            context.put("otpOverSmsConfigured", FALSE);
        }
        if(configuredMethodList.contains("SecurityQuestion")) {
            context.put("securityQuestionConfigured", TRUE);
        }
        else{
            context.put("securityQuestionConfigured", FALSE);
        }
        if(configuredMethodList.contains("BackupCode")) {
            context.put("backupCodeConfigured", TRUE);
        }
        else{
            context.put("backupCodeConfigured", FALSE);
        }
        // The U2F and WebAuthn flags use keys ending in "Enabled" rather than "Configured", and
        // the template must read them by these exact names.
        if(configuredMethodList.contains("YubikeyHardwareTokenAsU2F")) {
            context.put("u2fHardwareTokenEnabled", TRUE);
        }
        else{
            context.put("u2fHardwareTokenEnabled", FALSE);
        }
        if(configuredMethodList.contains("WebAuthn")) {
            context.put("webAuthnAs2faEnabled", TRUE);
        }
        else{
            context.put("webAuthnAs2faEnabled", FALSE);
        }
        if(configuredMethodList.contains("DuoPushNotification")) {
            context.put("duoPushNotificationConfigured", TRUE);
        }
        else{
            context.put("duoPushNotificationConfigured", FALSE);
        }
        // The logout link is built from the base URL, the same base used for every redirect here.
        context.put("logoutUrl", pluginConfiguration.getBaseUrl().concat("/userLogout.action"));
        return context;
    }

    /**
     * The renderer is final and set only in the constructor, so unlike the other collaborators it
     * has no setter.
     */
    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }
}
