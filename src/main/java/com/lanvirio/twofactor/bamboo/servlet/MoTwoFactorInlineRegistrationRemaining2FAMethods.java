/*
 * Lists the 2FA methods a logged-in user has not configured yet, so the page can offer to continue
 * setup or skip it. doGet collects ids from the primary-method list and then the backup-method
 * list in the common settings, drops those already in the user's configured list and maps each
 * remaining id to a display label with getMethodName. The result goes to a bundled Velocity
 * template together with a continue link to the configure2fabyuser servlet and a skip link to the
 * base URL. A request without a logged-in user is redirected to the base URL.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorInlineRegistrationRemaining2FAMethods extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorInlineRegistrationRemaining2FAMethods.class);

    /**
     * Fixed template path; this servlet always renders the bundled file.
     */
    private static final String VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/inlineregistration_remaining2famethods.vm";
    private final TemplateRenderer renderer;

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorInlineRegistrationRemaining2FAMethods(TemplateRenderer renderer,
                                                            MoTwoFactorCommonPluginSettings settings,
                                                            MoTwoFactorPluginConfiguration pluginConfiguration,
                                                            MoTwoFactorPluginHandler pluginHandler,
                                                            MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("Calling doGet from MoTwoFactorInlineRegistrationRemaining2FAMethods");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        // Only a non-blank current user is required before rendering.
        if (StringUtils.isNotBlank(username)) {

            UserProfile userProfile = pluginConfiguration.getBambooUser(username);
            String displayName = userProfile.getFullName();
            // A blank full name falls back to the login name for the greeting.
            if (StringUtils.isBlank(displayName)) {
                displayName = username;
            }

            Map<String, Object> context = new HashMap<String, Object>();
            context.put("username", displayName);
            // The continue link points to the user configuration servlet under the base URL, while
            // skipping simply returns to the base URL.
            String continueConfigurationUrl = pluginConfiguration.getBaseUrl() + "/plugins/servlet/twofactor/configure2fabyuser";
            context.put("skipConfigurationUrl", pluginConfiguration.getBaseUrl());
            context.put("continueConfigurationUrl", continueConfigurationUrl);

            MoTwoFactorCommonUserSettings userSettings = settings.getUserSettings(username);
            // contains matches ids exactly, whereas getMethodName matches them ignoring case.
            List<String> methodsConfiguredByUser = userSettings.getConfigured2FAMethodsByUser();

            // Order follows the settings lists, primary methods first: with primary
            // [GoogleAuthenticator, OtpOverSms], backup [SecurityQuestion] and OtpOverSms
            // configured, the list is "Mobile Authenticator", "Security Questions". An id present
            // in both lists and not configured appears twice.
            List<String> remainingMethods = new LinkedList<>();
            List<String> methodListForUser = settings.get2FAMethodForUserList();
            for (String method : methodListForUser) {
                if (!methodsConfiguredByUser.contains(method)) {
                    remainingMethods.add(getMethodName(method));
                }
            }
            methodListForUser = settings.getBackupMethodForUserList();
            for (String method : methodListForUser) {
                if (!methodsConfiguredByUser.contains(method)) {
                    remainingMethods.add(getMethodName(method));
                }
            }
            context.put("remainingMethods", remainingMethods);

            // The content type is set before getWriter() so the UTF-8 charset applies to the
            // writer.
            response.setContentType("text/html;charset=utf-8");
            renderer.render(VM_PATH, context, response.getWriter());
        } else {
            LOGGER.debug("user is not logged in ");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * Compares the id ignoring case against fixed ids, and the first match wins; any other id,
     * including null, yields "Backup Code".
     */
    private String getMethodName(String method) {
        if (StringUtils.equalsIgnoreCase("SecurityQuestion", method))
            return "Security Questions";

        if (StringUtils.equalsIgnoreCase("GoogleAuthenticator", method))
            return "Mobile Authenticator";

        if (StringUtils.equalsIgnoreCase("OtpOverEmail", method))
            return "OTP Over Email";

        if (StringUtils.equalsIgnoreCase("YubikeyHardwareTokenAsU2F", method))
            return "Yubikey Hardware Token(U2F)";

        if (StringUtils.equalsIgnoreCase("OtpOverSms", method))
            return "OTP Over SMS";

        if (StringUtils.equalsIgnoreCase("WebAuthn", method))
            return "Web Authentication as 2FA method";

        if (StringUtils.equalsIgnoreCase("DuoPushNotification", method))
            return "DUO Push Notification";

        return "Backup Code";
    }

    /**
     * Accessors for the injected collaborators; a setter changes what later requests on this
     * instance use.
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

    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }

}
