/*
 * Lets an administrator clear their own two-factor setup. doGet takes the logged-in Bamboo user
 * and confirms through UserManager that the remote user is an admin. It then removes that username
 * from the stored list of 2FA-configured users and, only if the name was found, replaces that
 * user's stored 2FA settings with a new empty settings object. Every request, from an admin or
 * not, ends with a redirect to the Bamboo base URL.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonUserSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorResetCurrentUserSettings extends HttpServlet {


    private static Log LOGGER = LogFactory.getLog(MoTwoFactorResetCurrentUserSettings.class);
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private UserManager userManager;


    public MoTwoFactorResetCurrentUserSettings(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, UserManager userManager) {
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOGGER.info("Reset plugin settings servlet called");
        String username = pluginConfiguration.getCurrentLoggedInUser();
        Boolean isAdmin = Boolean.FALSE;
        LOGGER.debug("MoTwoFactorResetCurrentUserSettings logged in Bamboo user : " + username);
        // Admin status needs a non-blank username and a non-null remote user that UserManager
        // reports as admin; if either is missing, isAdmin stays false and nothing is changed.
        if (StringUtils.isNotBlank(username)) {
            UserProfile user = userManager.getRemoteUser();
            if (user != null && userManager.isAdmin(user.getUserKey())) {
                isAdmin = Boolean.TRUE;
            }
        }
        if (BooleanUtils.toBoolean(isAdmin)) { //Checking here if this logged in user is admin OR not;
            List<String> configuredUser = settings.getListOf2FAConfiguredUsers();
            // CHECKING IF USER ALREADY HAS CONFIGURED 2FA.
            String status;
            if (configuredUser.contains(username)) {
                // removeAll with a singleton drops every copy of the name, not just the first, so
                // a list ["u1","u2","u1"] becomes ["u2"].
                configuredUser.removeAll(Collections.singleton(username));
                status = "SUCCESS";
            } else {
                status = "ERROR";
            }
            // The list is written back in both branches; in the ERROR case it is the list exactly
            // as read above.
            pluginConfiguration.setListOf2FAConfiguredUsers(configuredUser);

            // Per-user settings are reset only when the name was in the configured list, so an
            // admin who never set up 2FA keeps whatever per-user settings exist.
            if (StringUtils.equalsIgnoreCase("SUCCESS", status)) {
                MoTwoFactorCommonUserSettings twoFactorUserSettings = new MoTwoFactorCommonUserSettings();
                pluginConfiguration.setUserSettings(username, twoFactorUserSettings);
            }
        }
        // The redirect is the same for every outcome, so the caller never sees whether the result
        // was SUCCESS or ERROR.
        resp.sendRedirect(pluginConfiguration.getBaseUrl());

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

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }
}
