/*
 * Handles an administrator's request to reset another user's two-factor setup. It acts only when
 * three checks pass: the caller is a logged-in admin, the referer contains "userdetails", and the
 * atl_token parameter equals the request's XSRF token. When they pass, it takes the username out
 * of the configured-users list, saves the list back through the plugin configuration, and deletes
 * that user's stored settings if the name was found. It then redirects to the user-details admin
 * page with the outcome and any paging values; if a check fails it redirects to the base URL.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class MoTwoFactorUserResetSettings extends HttpServlet {
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorUserResetSettings.class);
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private UserManager userManager;


    public MoTwoFactorUserResetSettings(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, UserManager userManager) {
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String referer = request.getHeader("referer");
        // The logged-in name only gates the admin lookup; the admin check itself uses the profile
        // from userManager.getRemoteUser().
        String currentLoggedInUser = pluginConfiguration.getCurrentLoggedInUser();
        Boolean isAdmin=FALSE;
        LOGGER.debug("MoTwoFactorUserResetSettings logged in Bamboo user : " + currentLoggedInUser);
        LOGGER.debug("Referer = " + referer);
        if (StringUtils.isNotBlank(currentLoggedInUser)) {
            UserProfile user = userManager.getRemoteUser();
            if (user != null && userManager.isAdmin(user.getUserKey())) {
                isAdmin=TRUE;
            }
        }
        // All three checks must hold; with no referer header, containsIgnoreCase gets null and
        // returns false, so the request falls to the base-URL redirect.
        if (StringUtils.containsIgnoreCase(referer, "userdetails") && BooleanUtils.toBoolean(isAdmin)
                && StringUtils.equals(request.getParameter("atl_token"), XsrfTokenUtils.getXsrfToken(request))) { // request is sent from Userdetails page
            // The name is trimmed and lowercased before the list lookup, so "Alice " becomes
            // "alice"; List.contains is case-sensitive, so only entries stored in lowercase can
            // match.
            String username = request.getParameter("username").trim().toLowerCase();
            String usernameSearchKeyword = request.getParameter("usernameSearchKeywordUrl").trim().toLowerCase();
            String status = "";
            List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
            if (configuredUser.contains(username)) {
                configuredUser.remove(username);
                status = "SUCCESS";
            }
            else{
                status="ERROR";
            }
            // The list is saved on both outcomes; on ERROR it is written back unchanged.
            pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);

            if (StringUtils.equalsIgnoreCase("SUCCESS", status)) {
                // Per-user settings are deleted only when the name was found in the configured
                // list.
                settings.removeUserSettings(username);
            }

            // Paging values are forwarded only as a pair: with startIndex "20" and endIndex blank,
            // neither is appended. They are added to the URL without encoding, while username and
            // keyword are UTF-8 URL-encoded ("a b" becomes "a+b").
            String startIndex=request.getParameter("startIndex");
            String endIndex=request.getParameter("endIndex");
            if(StringUtils.isBlank(startIndex) || StringUtils.isBlank(endIndex)) {
                response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/admin/twofactor/userdetails.action?action=reset2fa&username=" + URLEncoder.encode(username, "UTF-8") + "&status=" + status + "&usernameSearchKeywordUrl="+URLEncoder.encode(usernameSearchKeyword, "UTF-8")));
            }
            else{
                response.sendRedirect(pluginConfiguration.getBaseUrl().concat("/admin/twofactor/userdetails.action?action=reset2fa&username=" + URLEncoder.encode(username, "UTF-8") + "&status=" + status + "&usernameSearchKeywordUrl="+URLEncoder.encode(usernameSearchKeyword, "UTF-8") + "&startIndex="+startIndex + "&endIndex="+endIndex));
            }
        }
        else{
            LOGGER.debug("You don't have an access to Reset the 2FA for user.");
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
    }

    /**
     * These accessors expose the injected collaborators; the servlet instance serves every
     * request, so a setter call changes what all later requests use.
     */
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
    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }
}
