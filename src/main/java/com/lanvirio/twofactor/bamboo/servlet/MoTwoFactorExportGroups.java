/*
 * Serves CSV downloads of the groups that have two-factor authentication enabled in the plugin
 * settings, either on their own or together with every group Crowd knows. doGet admits only admins
 * and picks one of the two export methods from the action request parameter, compared without
 * regard to case. A missing or other action, or a non-admin caller, ends in the plugin handler's
 * redirect. Both exports read the enabled list from settings, build the whole CSV as one string,
 * and send it as an attachment.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

public class MoTwoFactorExportGroups extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorExportGroups.class);
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private CrowdService crowdService;
    private UserManager userManager;

    public MoTwoFactorExportGroups(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler,
                                   CrowdService crowdService, UserManager userManager) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.crowdService = crowdService;
        this.userManager = userManager;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LOGGER.debug("MoTwoFactorExportGroups doGet called");

        // The admin check uses the user the plugin configuration reports, not anything taken from
        // the request.
        if (userManager.isAdmin(pluginConfiguration.getBambooUser().getUserKey())) {
            if (!settings.isLicenseValid()) {
                try {
                    ServletActionContext.getResponse().sendRedirect(pluginConfiguration.getManageAddOnURL());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            LOGGER.debug("Valid Admin user found");

            String action = request.getParameter("action");

            // equalsIgnoreCase is null-safe, so a missing action reaches the else branch and then
            // the redirect, even for an admin.
            if (StringUtils.equalsIgnoreCase(action, "AllGroups")) {
                LOGGER.debug("Exporting All Groups");
                exportAllGroups(request, response);
                // Returning here keeps the redirect below from running after the CSV has been
                // written.
                return;
            } else if (StringUtils.equalsIgnoreCase(action, "EnabledGroups")) {
                LOGGER.debug("Exporting Enabled Groups");
                exportEnabledGroups(request, response);
                return;
            } else {
                LOGGER.debug("Invalid Export action parameter");
            }
        }
        LOGGER.debug("Invalid User or user is not an admin.");
        pluginHandler.redirectToValidUrl(request, response);
        return;
    }

    /**
     * Rows come straight from the settings list in its order, so a duplicate name appears twice;
     * an empty list still yields the date, total and header lines.
     */
    private void exportEnabledGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("exportEnabledGroups called");

        List<String> enabledList = settings.getEnable2FAForGroupsList();
        String csv = "";

        csv = csv + ",Date : " + new Date(System.currentTimeMillis()) + "\n";
        // The double newline leaves a blank line between the summary and the table.
        csv = csv + ",Total 2FA Enabled Groups,: " + enabledList.size() + "\n\n";

        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("#");
        stringJoiner.add("Group Name");
        csv = csv + stringJoiner.toString() + "\n";
        int i = 0;
        // Row numbers start at 1 and follow the list order.
        for (String groupName : enabledList) {
            i++;
            stringJoiner = new StringJoiner(",");
            stringJoiner.add("" + i);
            stringJoiner.add(groupName);

            csv = csv + stringJoiner.toString() + "\n";
        }

        response.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_2FA_Enabled_Groups.csv\"");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Pragma", "");
        response.setContentType("text/csv");
        response.getOutputStream().write(csv.getBytes());
    }

    /**
     * Lists each Crowd group with its state. For example, with an enabled list of dev and ops and
     * system groups dev and qa, the rows are 1,dev,Enabled and 2,qa,Disabled, while the total line
     * says 2 because it counts the enabled list, including ops, which matches no group.
     */
    private void exportAllGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.debug("exportAllGroups called");

        List<String> enabledList = settings.getEnable2FAForGroupsList();
        String csv = "";

        csv = csv + ",Date : " + new Date(System.currentTimeMillis()) + "\n";
        // Unlike the enabled-groups export, no blank line follows the total.
        csv = csv + ",Total 2FA Enabled Groups,: " + enabledList.size() + "\n";

        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("#");
        stringJoiner.add("Groups Name");
        stringJoiner.add("2FA Enabled");
        csv = csv + stringJoiner.toString() + "\n";

        // ALL_RESULTS removes the result cap, so the search returns every group.
        EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).returningAtMost(EntityQuery.ALL_RESULTS);
        LOGGER.debug("Query for Group : " + query);
        Iterable<Group> groupsFromSystem = crowdService.search(query);
        int i = 0;
        for (Group group : groupsFromSystem) {
            i++;
            stringJoiner = new StringJoiner(",");
            stringJoiner.add("" + i);
            stringJoiner.add(group.getName());

            // List.contains compares names exactly, so a difference in case marks a group
            // Disabled.
            if (enabledList.contains(group.getName())) {
                stringJoiner.add("Enabled");
            } else {
                stringJoiner.add("Disabled");
            }
            csv = csv + stringJoiner.toString() + "\n";
        }
        // Headers and content type go before the write, since writing to the stream can commit the
        // response.
        response.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_Groups.csv\"");
        response.setHeader("Cache-Control", "max-age=0");
        response.setHeader("Pragma", "");
        response.setContentType("text/csv");
        // getBytes encodes the CSV with the platform default charset.
        response.getOutputStream().write(csv.getBytes());
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Setters replace collaborators that later requests will use; the renderer stays fixed after
     * construction.
     */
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

    public CrowdService getCrowdService() {
        return crowdService;
    }

    public void setCrowdService(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }
}
