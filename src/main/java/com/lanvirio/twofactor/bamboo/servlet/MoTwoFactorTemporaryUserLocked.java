/*
 * Shows the page for a user who is temporarily locked out, spread across two requests. While the
 * user is still logged in and listed in the locked-user details, doGet sets an ISUSERLOCKEDOUT
 * marker cookie and a BAMBOO_USERNAME cookie, then has the plugin handler log the user out. On a
 * later request with no logged-in user, it reads and clears that username cookie, looks up the
 * lock's expiry time, and renders either the stored custom locked-user template or the bundled
 * Velocity template. A logged-in user who is not locked, or an anonymous request without the
 * cookie, is redirected to the Bamboo base URL.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorTemporaryUserLocked extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorTemporaryUserLocked.class);
    /**
     * Classpath location of the bundled template, used only when no custom locked-user template is
     * stored.
     */
    private static final String USERLOCKED_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/userlocked_showinfo.vm";
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorBambooPluginSettings pluginSettings;


    public MoTwoFactorTemporaryUserLocked(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorBambooPluginSettings pluginSettings) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        LOGGER.debug("MoTwoFactorTemporaryUserLocked doGet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        HashMap<String, Object> context = new HashMap<>();
        if (StringUtils.isNotBlank(username)) {

            Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
            // The locked-user map is keyed by username; this branch runs only while the user is
            // still logged in.
            if (lockedUserDetails.containsKey(username)) {
                // Both cookies are built from the current request URL and added before logout, so
                // they go out on the same response that ends the session; the username cookie is
                // what tells the next, anonymous request whom to describe.
                Cookie cookie = MoTwoFactorUtility.createCookie(request.getRequestURL().toString(), "ISUSERLOCKEDOUT", "ShowLockedOutTemplate", false);
                response.addCookie(cookie);
                Cookie usernameCookie = MoTwoFactorUtility.createCookie(request.getRequestURL().toString(), "BAMBOO_USERNAME", username, false);
                response.addCookie(usernameCookie);
                pluginHandler.performUserLogout(username, response);
                return;
            }
            // A logged-in user who is not locked has nothing to see here and is sent to the base
            // URL.
            response.sendRedirect(pluginConfiguration.getBaseUrl());
            return;
        }

        // With no logged-in user the name can only come from the cookie; a missing cookie becomes
        // an empty string and ends in the redirect at the bottom.
        Cookie cookie = MoTwoFactorUtility.getCookie("BAMBOO_USERNAME", request);
        username = cookie != null ? cookie.getValue() : "";
        username = MoTwoFactorUtility.sanitizeText(username);
        // The cookie is cleared right after it is read, so the info page shows once; a refresh
        // finds no cookie and redirects.
        MoTwoFactorUtility.clearCookie(request, response, "BAMBOO_USERNAME");

        if (StringUtils.isNotBlank(username)) {
            LOGGER.debug("username : " + username);
            // Stays empty when the user is no longer in the locked-user map, and the page still
            // renders, just with a blank expiry.
            String expiryTime = "";

            if (StringUtils.isNotBlank(username) && settings.getLockedUserDetails().containsKey(username)) {
                Map<String, String> lockedUserDetails = settings.getLockedUserDetails();
                LOGGER.debug("lockedUserDetails : " + lockedUserDetails);
                String fieldValue = lockedUserDetails.get(username);
                LOGGER.debug("fieldValue : " + fieldValue);
                // The stored value holds fields joined by "=====", and the first field is parsed
                // as epoch milliseconds: "5000=====x" gives new Date(5000).toString(). A
                // non-numeric first field makes parseLong throw NumberFormatException out of
                // doGet.
                expiryTime = new Date(Long.parseLong(fieldValue.split("=====")[0])).toString();
            }
            context.put("expiryTime", expiryTime);
            String template = pluginSettings.getLockedUserTemplate();
            // A stored custom template is raw template text and is rendered with renderFragment
            // using the same context; a blank one falls back to the bundled file.
            if (StringUtils.isNotBlank(template)) {
                String result = renderer.renderFragment(template, context);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            response.setContentType("text/html;charset=utf-8");
            renderer.render(USERLOCKED_VM_PATH, context, response.getWriter());
            return;
        }
        response.sendRedirect(pluginConfiguration.getBaseUrl());
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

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

    public MoTwoFactorBambooPluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public void setPluginSettings(MoTwoFactorBambooPluginSettings pluginSettings) {
        this.pluginSettings = pluginSettings;
    }
}
