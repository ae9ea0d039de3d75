/*
 * Serves CSV downloads of users and their two-factor status, and only to admins. doGet checks that
 * the current Bamboo user is an admin. It then dispatches on the case-insensitive "action" request
 * parameter to one of four export methods, and any other caller or action ends in the plugin
 * handler's redirect. Each export builds the whole file in one string: a date line, totals, a
 * header row, then one numbered row per user. It writes that string with attachment headers so the
 * browser saves it. Three exports walk username lists from the shared settings, while the
 * all-users export queries every Crowd user and checks each against those lists.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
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
import java.util.Iterator;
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

public class MoTwoFactorExportUsers extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorExportUsers.class);
    private final TemplateRenderer renderer;

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private CrowdService crowdService;
    private UserManager userManager;

    public MoTwoFactorExportUsers(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings,
                                  MoTwoFactorPluginConfiguration pluginConfiguration, MoTwoFactorPluginHandler pluginHandler,
                                  CrowdService crowdService, UserManager userManager) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.crowdService = crowdService;
        this.userManager = userManager;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        LOGGER.debug("MoTwoFactorExportUsers doGet called");
        // The admin check uses the user key of the Bamboo user taken from the plugin
        // configuration; a non-admin skips every export and reaches the redirect at the end of the
        // method.
        if (userManager.isAdmin(pluginConfiguration.getBambooUser().getUserKey())) {
            // An invalid license sends a redirect to the add-on management URL through the Struts
            // action context's response, not through resp, and an IOException there is only
            // printed.
            if (!settings.isLicenseValid()) {
                try {
                    ServletActionContext.getResponse().sendRedirect(pluginConfiguration.getManageAddOnURL());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            LOGGER.debug("Valid Admin user found");

            // The parameter may be null, and StringUtils.equalsIgnoreCase returns false for null,
            // so a missing action matches no branch; "enabledusers" matches the EnabledUsers
            // branch because case is ignored.
            String action = req.getParameter("action");

            if (StringUtils.equalsIgnoreCase(action, "AllUsers")) {
                LOGGER.debug("Exporting All Users");
                exportAllUsers(req, resp);
                // Each return keeps a finished export from falling through to the redirect below,
                // which would write to a response that already carries the CSV.
                return;
            }
            if (StringUtils.equalsIgnoreCase(action, "EnabledUsers")) {
                LOGGER.debug("Exporting Enabled Users");
                exportEnabledUsers(req, resp);
                return;
            }
            if (StringUtils.equalsIgnoreCase(action, "ConfiguredUsers")) {
                LOGGER.debug("Exporting Configured Users");
                exportConfiguredUsers(req, resp);
                return;
            }
            if (StringUtils.equalsIgnoreCase(action, "DisabledUsers")) {
                LOGGER.debug("Exporting Disabled Users");
                exportDisabledUsers(req, resp);
                return;
            }

            // An unrecognised action falls through to the same redirect as a non-admin caller.
            LOGGER.debug("Invalid Export action parameter");
        }
        LOGGER.debug("Invalid User or user is not an admin.");
        pluginHandler.redirectToValidUrl(req, resp);
    }

    /**
     * Writes one row per name in the configured list, in list order, and the 2FA Enabled column
     * comes from membership in the enabled list; with three configured names the total reads 3 and
     * rows are numbered 1 to 3.
     */
    private void exportConfiguredUsers(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        LOGGER.debug("exportConfiguredUsers called");
        List<String> enabledList = settings.getEnable2FAForUsersList();
        List<String> configuredList = settings.getListOf2FAConfiguredUsers();

        // The two leading empty cells put the label in the third column; Date.toString formats the
        // current time in the server's default time zone.
        String csv = ",,Date : " + new Date(System.currentTimeMillis()) + "\n";
        // The ",: " separator puts the count in the fourth cell after a ": " prefix, and the blank
        // line that follows separates the summary from the header row.
        csv += ",,Total 2FA Configured Users,: " + configuredList.size()  + "\n\n";
        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("#");
        stringJoiner.add("Username");
        stringJoiner.add("Email");
        stringJoiner.add("Status");
        stringJoiner.add("2FA Enabled");
        csv += stringJoiner.toString() + "\n";

        int rowNumber = 0;
        for (String username : configuredList) {
            rowNumber += 1;
            // The row expects a profile for every listed name, since getEmail and isEnabled are
            // called on the result directly.
            BambooUser userProfile = pluginConfiguration.getBambooUserFromManager(username);
            stringJoiner = new StringJoiner(",");
            stringJoiner.add(rowNumber + "");
            stringJoiner.add(username);
            stringJoiner.add(userProfile.getEmail());
            if (userProfile.isEnabled()) {
                stringJoiner.add("Active");
            } else {
                stringJoiner.add("Inactive");
            }
            // List.contains scans linearly and compares with equals, so the match is
            // case-sensitive and the cost grows with the size of both lists.
            if (enabledList.contains(username)) {
                stringJoiner.add("Enabled");
            } else {
                stringJoiner.add("Disabled");
            }
            csv += stringJoiner.toString() + "\n";
        }

        resp.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_2FA_Configured_Users.csv\"");
        resp.setHeader("Cache-Control", "max-age=0");
        resp.setHeader("Pragma", "");
        resp.setContentType("text/csv");
        // getBytes encodes with the platform default charset.
        resp.getOutputStream().write(csv.getBytes());
    }

    /**
     * Mirrors the configured export, but walks the enabled list and marks each user as configured
     * or not; the total is the enabled list's size.
     */
    private void exportEnabledUsers(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        LOGGER.debug("exportEnabledUsers called");
        List<String> enabledList = settings.getEnable2FAForUsersList();
        List<String> configuredList = settings.getListOf2FAConfiguredUsers();

        String csv = ",,Date : " + new Date(System.currentTimeMillis()) + "\n";
        csv += ",,Total 2FA Enabled Users,: " + enabledList.size()  + "\n\n";
        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("#");
        stringJoiner.add("Username");
        stringJoiner.add("Email");
        stringJoiner.add("Status");
        stringJoiner.add("2FA Configured");
        csv += stringJoiner.toString() + "\n";

        int rowNumber = 0;
        for (String username : enabledList) {
            rowNumber += 1;
            BambooUser userProfile = pluginConfiguration.getBambooUserFromManager(username);
            stringJoiner = new StringJoiner(",");
            stringJoiner.add(rowNumber + "");
            stringJoiner.add(username);
            stringJoiner.add(userProfile.getEmail());
            if (userProfile.isEnabled()) {
                stringJoiner.add("Active");
            } else {
                stringJoiner.add("Inactive");
            }
            if (configuredList.contains(username)) {
                stringJoiner.add("Configured");
            } else {
                stringJoiner.add("Not Configured");
            }
            csv += stringJoiner.toString() + "\n";
        }

        resp.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_2FA_Enabled_Users.csv\"");
        resp.setHeader("Cache-Control", "max-age=0");
        resp.setHeader("Pragma", "");
        resp.setContentType("text/csv");
        resp.getOutputStream().write(csv.getBytes());
    }

    /**
     * Walks the disable list from the settings and uses the same columns as the enabled export;
     * the total is that list's size.
     */
    private void exportDisabledUsers(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        LOGGER.debug("exportDisabledUsers called");
        List<String> disabledList = settings.getDisable2FAForUsersList();
        List<String> configuredList = settings.getListOf2FAConfiguredUsers();

        String csv = ",,Date : " + new Date(System.currentTimeMillis()) + "\n";
        csv += ",,Total 2FA Disabled Users,: " + disabledList.size()  + "\n\n";
        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("#");
        stringJoiner.add("Username");
        stringJoiner.add("Email");
        stringJoiner.add("Status");
        stringJoiner.add("2FA Configured");
        csv += stringJoiner.toString() + "\n";

        int rowNumber = 0;
        for (String username : disabledList) {
            rowNumber += 1;
            BambooUser userProfile = pluginConfiguration.getBambooUserFromManager(username);
            stringJoiner = new StringJoiner(",");
            stringJoiner.add(rowNumber + "");
            stringJoiner.add(username);
            stringJoiner.add(userProfile.getEmail());
            if (userProfile.isEnabled()) {
                stringJoiner.add("Active");
            } else {
                stringJoiner.add("Inactive");
            }
            if (configuredList.contains(username)) {
                stringJoiner.add("Configured");
            } else {
                stringJoiner.add("Not Configured");
            }
            csv += stringJoiner.toString() + "\n";
        }

        resp.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_2FA_Disabled_Users.csv\"");
        resp.setHeader("Cache-Control", "max-age=0");
        resp.setHeader("Pragma", "");
        resp.setContentType("text/csv");
        resp.getOutputStream().write(csv.getBytes());
    }

    /**
     * Unlike the other exports, the rows come from Crowd rather than a settings list, so the two
     * totals count the settings lists and can differ from the number of rows.
     */
    private void exportAllUsers(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        LOGGER.debug("exportAllUsers called");
        List<String> enabledList = settings.getEnable2FAForUsersList();
        List<String> configuredList = settings.getListOf2FAConfiguredUsers();

        String csv = ",,Date : " + new Date(System.currentTimeMillis()) + "\n";
        csv += ",,Total 2FA Enabled Users,: " + enabledList.size() + "\n";
        csv += ",,Total 2FA Configured Users,: " + configuredList.size()  + "\n\n";
        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("#");
        stringJoiner.add("Username");
        stringJoiner.add("Email");
        stringJoiner.add("Status");
        stringJoiner.add("2FA Enabled");
        stringJoiner.add("2FA Configured");
        csv += stringJoiner.toString() + "\n";

        int rowNumber = 0;

        // ALL_RESULTS lifts the result limit, so the query returns every user entity in the
        // directory.
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(EntityQuery.ALL_RESULTS);

        LOGGER.debug("Query for User : " + query);
        User user;
        Iterable<User> usersFromSystem = crowdService.search(query);
        Iterator<User> iterator = usersFromSystem.iterator();
        while (iterator.hasNext()) {
            rowNumber += 1;
            user = iterator.next();
            stringJoiner = new StringJoiner(",");
            stringJoiner.add(rowNumber + "");
            stringJoiner.add(user.getName());
            stringJoiner.add(user.getEmailAddress());
            // Status comes from Crowd's isActive here, where the other exports use the Bamboo
            // profile's isEnabled.
            if (user.isActive()) {
                stringJoiner.add("Active");
            } else {
                stringJoiner.add("Inactive");
            }
            // The Crowd user name is matched against the settings lists with equals, so a name
            // stored as "alice" does not match a user named "Alice".
            if (enabledList.contains(user.getName())) {
                stringJoiner.add("Enabled");
            } else {
                stringJoiner.add("Disabled");
            }
            if (configuredList.contains(user.getName())) {
                stringJoiner.add("Configured");
            } else {
                stringJoiner.add("Not Configured");
            }
            csv += stringJoiner.toString() + "\n";
        }

        resp.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_Users.csv\"");
        resp.setHeader("Cache-Control", "max-age=0");
        resp.setHeader("Pragma", "");
        resp.setContentType("text/csv");
        resp.getOutputStream().write(csv.getBytes());
    }

    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Requests share these fields, so a setter swaps that dependency for every later request to
     * this servlet.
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
