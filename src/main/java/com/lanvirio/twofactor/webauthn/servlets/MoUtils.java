/*
 * Answers a single POST action, userActiveAndExist, by looking up the username parameter through
 * MoTwoFactorPluginConfiguration and replying with two JSON fields.
 */
package com.lanvirio.twofactor.webauthn.servlets;

import com.atlassian.bamboo.user.BambooUser;
import com.google.gson.JsonObject;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Answers whether a user exists and is active, for DataStore's CheckUserIsRegistered.
 */
public class MoUtils extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoUtils.class);

    private MoTwoFactorPluginConfiguration pluginConfiguration;

    public MoUtils(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Any other action value, including a missing one, gets 405.
        if (!"userActiveAndExist".equals(request.getParameter("action"))) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        BambooUser user = pluginConfiguration.getBambooUserFromManager(request.getParameter("username"));
        LOGGER.debug("User " + request.getParameter("username") + " exists: " + (user != null));
        JsonObject result = new JsonObject();
        // doesUserExist is written as the string "true" or "false", while isUserActive is a JSON
        // boolean.
        result.addProperty("doesUserExist", String.valueOf(user != null));
        // The null test comes first, so an unknown user reads as inactive without isEnabled being
        // called.
        result.addProperty("isUserActive", user != null && user.isEnabled());
        response.setContentType("application/json");
        response.getWriter().write(result.toString());
    }
}
