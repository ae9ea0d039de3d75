/*
 * Serves an access-denied page only to clients whose address matches the stored blocklist and
 * redirects every other request to the base URL. The address comes from MoTwoFactorUtility and is
 * matched by the plugin handler against the settings' map of blocked addresses and messages. A
 * blocked client gets the custom template from the Bamboo plugin settings rendered as a fragment
 * when one is set, and the bundled Velocity template otherwise. Both renderings use an empty
 * context, so neither receives the address or its stored message.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoTwoFactorAccessDenied extends HttpServlet {

    /**
     * Classpath location of the bundled template, used only when no custom blocklist template is
     * configured.
     */
    private final static String ACCESSDENIED_VM_PATH = "/templates/com/lanvirio/twofactor/bamboo/accessdenied.vm";
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    /**
     * Supplies the custom blocklist template checked in doGet.
     */
    private MoTwoFactorBambooPluginSettings pluginSettings;

    public MoTwoFactorAccessDenied(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorBambooPluginSettings pluginSettings )
    {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginSettings = pluginSettings;
    }

    /**
     * Handles GET operation for <code>MoTwoFactorAccessDenied</code> Servlet which shows the Access denied Page
     * for a blocklisted IP address and otherwise redirects to the base URL.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        LOGGER.debug("MoTwoFactorAccessDenied doGet called");

        String currentIpAddress = MoTwoFactorUtility.getCurrentIpAddress(request, settings);
        Map<String, String> blacklistIpAddresses = settings.getBlacklistIpAddressWithMessages();

        Boolean isBlacklistIp = pluginHandler.isInStoredIpAddress(currentIpAddress, blacklistIpAddresses);

        // toBoolean treats a null result as not blocked, which leads to the redirect.
        if(BooleanUtils.toBoolean(isBlacklistIp)){
            Map<String, Object> context = new HashMap<>();

            String template = pluginSettings.getBlocklistIpTemplate();

            // Null, empty and whitespace-only templates fall through to the bundled page.
            if(StringUtils.isNotBlank(template)){
                // renderFragment takes the template text itself rather than a path; the return
                // stops the bundled page from being written as well.
                String result = renderer.renderFragment(template, context);
                // The content type is set before getWriter so the UTF-8 charset applies to the
                // writer.
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(result);
                return;
            }
            response.setContentType("text/html;charset=utf-8");
            renderer.render(ACCESSDENIED_VM_PATH, context, response.getWriter());
        } else {
            // Nothing is written to the body on this path; the client is sent to the configured
            // base URL.
            response.sendRedirect(pluginConfiguration.getBaseUrl());
        }
        return;
    }

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAccessDenied.class);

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
