/*
 * Wipes the plugin's stored configuration in two steps. An admin's GET, using the same admin check
 * as the single-user reset, sends a server-side form POST to the plugin's twofactor/moconfreset
 * servlet path and calls the audit service's delete. It then returns a small HTML page whose
 * script moves the browser to the configure action URL. doPost answers only a system
 * administrator: it fetches a Bamboo username list, hands it to the common settings'
 * clearPluginSettings, then clears the WebAuthn settings. A non-admin GET gets an empty response
 * and a non-admin POST gets 403.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoAuditService;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.webauthn.MoSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;

public class MoTwoFactorResetSettings extends HttpServlet {


    private static Log LOGGER = LogFactory.getLog(MoTwoFactorResetSettings.class);
    private MoTwoFactorCommonPluginSettings settings;
    private MoSettings webAuthnSettings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private UserManager userManager;
    /**
     * Same type as pluginConfiguration but held in its own field; this is the instance that sends
     * the internal reset POST in doGet.
     */
    private MoTwoFactorPluginConfiguration moTwoFactorPluginConfiguration;
    private MoAuditService auditService;


    public MoTwoFactorResetSettings(MoTwoFactorCommonPluginSettings settings, MoSettings webAuthnSettings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler, UserManager userManager, MoTwoFactorPluginConfiguration moTwoFactorPluginConfiguration, MoAuditService auditService) {
        this.settings = settings;
        this.webAuthnSettings = webAuthnSettings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.userManager = userManager;
        this.moTwoFactorPluginConfiguration = moTwoFactorPluginConfiguration;
        this.auditService = auditService;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.info("Reset plugin settings servlet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        Boolean isAdmin = Boolean.FALSE;
        LOGGER.debug("MoTwoFactorResetSettings logged in Bamboo user= " + username);
        // Admin means a non-blank logged-in username plus a remote user that UserManager reports
        // as admin; anyone else falls through with nothing written to the response.
        if (StringUtils.isNotBlank(username)) {
            UserProfile user = userManager.getRemoteUser();
            if (user != null && userManager.isAdmin(user.getUserKey())) {
                isAdmin = Boolean.TRUE;
            }
        }
        if (BooleanUtils.toBoolean(isAdmin)) { //Checking here if this logged in user is admin OR not;
            // The POST carries no form fields, so only the URL, content type and forwarded cookie
            // header shape the request.
            ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            // the admin's session goes with the request, so that the reset below runs as that admin
            moTwoFactorPluginConfiguration.sendPostRequest(pluginConfiguration.getBaseUrl().concat("/plugins/servlet/twofactor/moconfreset"), postParameters, "application/x-www-form-urlencoded", Collections.singletonMap("Cookie", request.getHeader("Cookie")));
            // Called after sendPostRequest has returned.
            auditService.delete(0);

            // The whole page is built as one string and written at once; the user sees only the
            // wait message until jQuery has loaded and the ready handler sets window.location.
            StringBuffer htmlStart = new StringBuffer();
            String configureActionUrl = pluginConfiguration.getConfigureActionUrl();
            response.setContentType("text/html;charset=utf-8");
            htmlStart.append("<html>");
            htmlStart.append("<head><script src=\"https://code.jquery.com/jquery-3.2.1.min.js\"></script>");
            htmlStart.append("<script>");
            // configureActionUrl is placed inside a double-quoted JavaScript string, so the
            // redirect script only parses if the URL contains no unescaped double quote.
            htmlStart.append("$(document).ready(function() {window.location.href=\"" + configureActionUrl + "\";");
            htmlStart.append("});");
            htmlStart.append("</script>");
            htmlStart.append("</head>");
            htmlStart.append("<body><br><br><div class=\"aui-message aui-message-info\">");
            htmlStart.append("<span>Please wait!!We are resetting plugin settings.</span>");
            htmlStart.append("</body></html>");
            PrintWriter writer = response.getWriter();
            writer.write(htmlStart.toString());
            // Closing the writer commits the response, so nothing can be added to it after this
            // point.
            writer.close();
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("\n\n\n\nInside the doPost request");
        // The check comes first, so a forbidden caller causes no user lookup and no clearing.
        if (!pluginHandler.isSystemAdministrator()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The usernames returned for an empty name query are passed whole to clearPluginSettings.
        List<String> allAvailableBambooUserNameList = pluginHandler.getUserFromBambooUsingUsername("", -1);
        settings.clearPluginSettings(allAvailableBambooUserNameList);
        // WebAuthn settings are cleared after the common settings; no body is written, so success
        // returns an empty response with the container's default status.
        webAuthnSettings.clearPluginSetting();
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoSettings getWebAuthnSettings() {
        return webAuthnSettings;
    }

    public void setWebAuthnSettings(MoSettings webAuthnSettings) {
        this.webAuthnSettings = webAuthnSettings;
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

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }
}
