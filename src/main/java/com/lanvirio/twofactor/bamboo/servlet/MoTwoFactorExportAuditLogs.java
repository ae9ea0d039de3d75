/*
 * Serves a CSV download of two-factor audit log entries to administrators, filtered by the
 * username, ip, action and period request parameters. doGet checks that the user reported by the
 * plugin configuration is an admin, and otherwise hands the request to the plugin handler's
 * redirect. With logtype=old it asks the handler to filter the audit logs stored in settings, gets
 * back JSON strings, and parses each into a details object. For any other logtype it reads
 * entities from the audit service and copies each into a string map. Both kinds of row are then
 * written under the same header and sent as an attachment whose file name depends on the branch.
 */
package com.lanvirio.twofactor.bamboo.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.Gson;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoAuditService;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoLogEntity;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonAuditLogDetails;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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

public class MoTwoFactorExportAuditLogs extends HttpServlet {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorExportUsers.class);
    /**
     * Held only for the getter; doGet renders no template.
     */
    private final TemplateRenderer renderer;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoTwoFactorPluginHandler pluginHandler;
    private CrowdService crowdService;
    private UserManager userManager;
    /**
     * Source of the current audit entries; it has no getter or setter, so only the constructor
     * sets it.
     */
    private MoAuditService moAuditService;

    /**
     * All collaborators arrive here; the setters below can later replace every one except the
     * renderer and the audit service.
     */
    public MoTwoFactorExportAuditLogs(TemplateRenderer renderer, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration,
                                      MoTwoFactorPluginHandler pluginHandler, CrowdService crowdService, UserManager userManager, MoAuditService moAuditService) {
        this.renderer = renderer;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.pluginHandler = pluginHandler;
        this.crowdService = crowdService;
        this.userManager = userManager;
        this.moAuditService = moAuditService;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LOGGER.debug("MoTwoFactorExportAuditLogs doGet called");

        // Only admins reach the export; anyone else falls through to the redirect at the end of
        // the method.
        if (userManager.isAdmin(pluginConfiguration.getBambooUser().getUserKey())) {
            if (!settings.isLicenseValid()) {
                try {
                    ServletActionContext.getResponse().sendRedirect(pluginConfiguration.getManageAddOnURL());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            LOGGER.debug("Valid Admin user found");

            // Filters are passed on unchanged, so any of them is null when absent from the query
            // string; getOldLogs or getLogs decides what null means.
            String username = request.getParameter("username");
            String ip = request.getParameter("ip");
            String action = request.getParameter("action");
            String period = request.getParameter("period");
            String type = request.getParameter("logtype");

            List<String> filteredOldAuditLogsList = new ArrayList<>();

            // Rows are raw HashMaps, so the CSV loop below reads values with get and toString.
            List<HashMap> filteredAuditLogsList = new ArrayList<>();
            List<MoTwoFactorCommonAuditLogDetails> auditLogsObjects = new ArrayList<>();
            // isNotBlank guards the equals call; a missing, blank or different logtype selects the
            // audit-service branch.
            if (StringUtils.isNotBlank(type) && type.equals("old")) {
                try {
                    // A parse failure here ends the request with a 500 error and no CSV.
                    filteredOldAuditLogsList = pluginHandler.getOldLogs(settings.getAuditLogs(), username, ip, action, period);
                } catch (ParseException e) {
                    LOGGER.error("Issue with reading the old audit logs : " + e);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The old audit logs could not be read");
                    return;
                }

                Gson gson = new Gson();
                // Each string must be JSON whose field names match the details class, since Gson
                // maps fields by name.
                for (int counter = 0; counter < filteredOldAuditLogsList.size(); counter++) {
                    MoTwoFactorCommonAuditLogDetails backToObject = gson.fromJson(filteredOldAuditLogsList.get(counter), MoTwoFactorCommonAuditLogDetails.class);
                    auditLogsObjects.add(backToObject);
                }
            } else {
                // The filters go in the order action, period, username, ip, between two numeric
                // arguments that are passed as given.
                List<MoLogEntity> aoAuditLogs = moAuditService.getLogs(0, action, period, username, ip, -1);
                for (int i = 0; i < aoAuditLogs.size(); i++) {
                    MoLogEntity moLogEntity = aoAuditLogs.get(i);
                    // Null entries are skipped and take no row number.
                    if (moLogEntity != null) {
                        HashMap<String, String> moLogEntityHash = new HashMap<>();
                        moLogEntityHash.put("user", moLogEntity.getUserName());
                        // The pattern starts with a space, so every Date cell from this branch
                        // starts with one; a new formatter is built for each entry.
                        SimpleDateFormat formatter = new SimpleDateFormat(" dd MMM yyyy HH:mm:ss z");
                        moLogEntityHash.put("dateTime", formatter.format(moLogEntity.getDateAndTime()));
                        moLogEntityHash.put("ipAddress", moLogEntity.getIpAddress());
                        moLogEntityHash.put("action", moLogEntity.getAction());
                        // Stored under the key type, which the CSV writes under the 2FA Method
                        // heading.
                        moLogEntityHash.put("type", moLogEntity.getLoginMethod());
                        filteredAuditLogsList.add(moLogEntityHash);
                    }
                }
            }
            //prepare CSV file to export

            String csv = "";
            // Two leading commas put the generation timestamp, in Date.toString form, in the third
            // column of the first line.
            csv = csv + ",,Date : " + new Date(System.currentTimeMillis()) + "\n";
            // Both branches use these same six headings; the joiner holds the header until each
            // row replaces it with a new one.
            StringJoiner stringJoiner = new StringJoiner(",");
            stringJoiner.add("Sr.no");
            stringJoiner.add("Username");
            stringJoiner.add("Date");
            stringJoiner.add("IP Address");
            stringJoiner.add("Action");
            stringJoiner.add("2FA Method");
            if(StringUtils.isNotBlank(type) && type.equals("old")){
                csv = csv + stringJoiner.toString() + "\n";
                // Row numbers count from 1 within this export and do not depend on any id in the
                // source data.
                int listCounter = 0;
                for (int counter = 0; counter < auditLogsObjects.size(); counter++) {
                    listCounter++;
                    stringJoiner = new StringJoiner(",");
                    stringJoiner.add("" + listCounter);
                    // StringJoiner.add writes a null field as the text null, and values are joined
                    // as they are, without quoting.
                    stringJoiner.add(auditLogsObjects.get(counter).getUsername());
                    stringJoiner.add(auditLogsObjects.get(counter).getLoginDateWithTime());
                    stringJoiner.add(auditLogsObjects.get(counter).getIpAddress());
                    stringJoiner.add(auditLogsObjects.get(counter).getAction());
                    stringJoiner.add(auditLogsObjects.get(counter).getLoginMethod());
                    csv = csv + stringJoiner.toString() + "\n";
                }
                // Only the file name tells the two exports apart.
                response.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_2FA_Old_Audit_Logs.csv\"");
            }else{
                csv = csv + stringJoiner.toString() + "\n";
                int listCounter = 0;
                for (int counter = 0; counter < filteredAuditLogsList.size(); counter++) {
                    listCounter++;
                    stringJoiner = new StringJoiner(",");
                    stringJoiner.add("" + listCounter);
                    // toString is called on each of the five values, so every map built above must
                    // hold all five keys with non-null values.
                    stringJoiner.add(filteredAuditLogsList.get(counter).get("user").toString());
                    stringJoiner.add(filteredAuditLogsList.get(counter).get("dateTime").toString());
                    stringJoiner.add(filteredAuditLogsList.get(counter).get("ipAddress").toString());
                    stringJoiner.add(filteredAuditLogsList.get(counter).get("action").toString());
                    stringJoiner.add(filteredAuditLogsList.get(counter).get("type").toString());
                    csv = csv + stringJoiner.toString() + "\n";
                }
                response.setHeader("Content-Disposition", "attachment; filename=\"Bamboo_2FA_Audit_Logs.csv\"");
            }
            // Headers and content type are set before the body is written, because writing to the
            // stream can commit the response.
            response.setHeader("Cache-Control", "max-age=0");
            response.setHeader("Pragma", "");
            response.setContentType("text/csv");
            // The whole CSV is built in memory first; getBytes encodes it with the platform
            // default charset.
            response.getOutputStream().write(csv.getBytes());
            return;
        }
        LOGGER.debug("Invalid User or user is not an admin.");
        // Non-admins get no CSV; the plugin handler decides where they are sent.
        pluginHandler.redirectToValidUrl(request, response);
        return;
    }


    public TemplateRenderer getRenderer() {
        return renderer;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    /**
     * Setters replace collaborators that later doGet calls will use.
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
