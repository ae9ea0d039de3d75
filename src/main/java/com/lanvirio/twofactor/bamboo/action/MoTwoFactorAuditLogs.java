/*
 * Serves the administrator's audit-log page. It checks that the remote user is an admin and that
 * the plugin license is valid, and redirects to the login page or the add-on management URL when
 * either check fails. Otherwise it applies one of three submissions: the search form, the
 * auto-delete settings form, or a plain load or page link whose filters come from URL query
 * parameters. It then fetches one page of 20 log entries plus a filtered total from the audit
 * service and turns the entries into string maps. Finally it computes pagination indexes and
 * copies settings and license details into fields. Struts fills the fields through setters before
 * execute runs, and the page template reads them back through getters afterwards.
 */
package com.lanvirio.twofactor.bamboo.action;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.scheduler.AuditLogScheduler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoAuditService;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;
import com.lanvirio.twofactor.common.dto.MoLogEntity;
import com.lanvirio.twofactor.common.dto.MoTwoFactorCommonAuditLogDetails;
import com.lanvirio.twofactor.common.exception.MoTwoFactorCommonPluginException;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

/**
 * Holds request-scoped state: form and query values are bound into the fields before execute, and
 * execute leaves the page data in the fields for the view.
 */
public class MoTwoFactorAuditLogs extends BambooActionSupport {
    /**
     * Logger for this action's debug and flow messages.
     */
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorAuditLogs.class);

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private MoAuditService moAuditService;
    private UserManager userManager;
    private String xsrfToken;
    private LoginUriProvider loginUriProvider;
    private AuditLogScheduler auditLogScheduler;
    MoTwoFactorCommonAuditLogDetails backToObject;
    /**
     * True when the search form was submitted; execute then keeps the bound filter fields and
     * skips the URL parameters.
     */
    private Boolean auditLogsUserDetailsSubmitted;
    /**
     * True when the auto-delete form was submitted; execute then saves or clears the auto-delete
     * setting and schedules or unschedules the cleanup task.
     */
    private Boolean autoDeleteAuditLogsDetailsSubmitted;

    private String auditLogUsernameSearchKeyword;
    private String auditLogIpSearchKeyword;
    private String filterUsersByPeriod;
    private String filterUsersByAction;
    private List<String> auditLogs;
    private List<MoTwoFactorCommonAuditLogDetails> listOfAuditLogsObjects = new ArrayList<MoTwoFactorCommonAuditLogDetails>();
    private List<MoTwoFactorCommonAuditLogDetails> auditLogsToDisplay = new ArrayList<MoTwoFactorCommonAuditLogDetails>();
    private List<String> auditLogsAfterAllFilters = new ArrayList<String>();
    private String exportAuditLogsUrl;
    private Boolean autoDeleteAuditLogs;
    private String autoDeleteLogsAfterDays;
    /**
     * The current page of log entities returned by getLogs, at most 20 per call.
     */
    private List<MoLogEntity> aoAuditLogs = new ArrayList<>();
    /**
     * One map per displayed row, with the keys user, dateTime, ipAddress, action and type, all
     * holding strings.
     */
    private List<HashMap> moLogEntitesHashMap;

    /**
     * One-based page number, defaulting to 1 when no page is bound from the request; it drives
     * both the query offset and the page-link window.
     */
    private Integer currentIndex = 1;
    /**
     * First and last page numbers of the visible group of five links, plus the previous, next and
     * final page numbers, all set by setAuditIndexes.
     */
    private Integer startIndex;
    private Integer prevIndex;
    private Integer nextIndex;
    private Integer endIndex;
    private Integer lastIndex;
    private Integer totalLogs;
    /**
     * Zero-based offset of the first row on this page and the offset just past its last row,
     * within the filtered total.
     */
    private Integer start;
    private Integer end;
    /**
     * ISO yyyy-MM-dd date of today plus the stored auto-delete day count.
     */
    private String deletionScheduleDate;

    /**
     * License details shown on the page, filled by initializeAuditLogs after the logs are loaded.
     */
    private MoOfflineLicenseSettings offlineLicenseSettings;
    private Boolean isDatacenter;
    private Boolean isValidOfflineLicenseConfigured;
    private int daysLeftToExpire;
    private String licenseExpiryDate;

    /**
     * Receives every collaborator at construction and keeps it in a field; execute uses them for
     * each request.
     */
    public MoTwoFactorAuditLogs(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler,
            MoTwoFactorPluginConfiguration pluginConfiguration, UserManager userManager,
            LoginUriProvider loginUriProvider, AuditLogScheduler auditLogScheduler, MoAuditService moAuditService,
            MoOfflineLicenseSettings offlineLicenseSettings) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.auditLogScheduler = auditLogScheduler;
        this.moAuditService = moAuditService;

        this.offlineLicenseSettings = offlineLicenseSettings;
    }


    /**
     * Returns "success" after the page data is built, INPUT with an action error when a step
     * throws, and null after sending a redirect, so no view is rendered in that case.
     */
    public String execute() throws Exception {

        LOGGER.debug("MoTwoFactorAuditLogs doExecute called");
        UserProfile user = userManager.getRemoteUser();
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        // The token is stored for the view through getXsrfToken before the admin check, so it is
        // read on every request.
        xsrfToken = XsrfTokenUtils.getXsrfToken(request);
        // An anonymous user or a non-admin falls through to the else branch and is redirected to
        // login.
        if (user != null && (userManager.isAdmin(user.getUserKey()))) {
            try {
                // With an invalid license the admin is sent to the add-on management page, and
                // null tells the framework that the response is already handled.
                if (!settings.isLicenseValid()) {
                    try {
                        ServletActionContext.getResponse().sendRedirect(pluginConfiguration.getManageAddOnURL());
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                String startIndexAsString = "";
                String endIndexAsString = "";

                // Blank keywords become empty strings so that the later trim calls never see null;
                // non-blank ones are sanitized first.
                if (StringUtils.isBlank(auditLogUsernameSearchKeyword)) {
                    auditLogUsernameSearchKeyword = "";
                } else {
                    auditLogUsernameSearchKeyword = MoTwoFactorUtility
                            .sanitizeText(auditLogUsernameSearchKeyword);
                }

                if (StringUtils.isBlank(auditLogIpSearchKeyword)) {
                    auditLogIpSearchKeyword = "";
                } else {
                    auditLogIpSearchKeyword = MoTwoFactorUtility
                            .sanitizeText(auditLogIpSearchKeyword);
                }

                // A search-form submission keeps the filter values bound from the form, so the URL
                // query parameters are not consulted.
                if (BooleanUtils.toBoolean(auditLogsUserDetailsSubmitted)) {
                    startIndexAsString = "";
                    endIndexAsString = "";
                } else {
                    if (BooleanUtils.toBoolean(autoDeleteAuditLogsDetailsSubmitted)) {

                        if (BooleanUtils.toBoolean(autoDeleteAuditLogs)) {

                            if (StringUtils.isNotBlank(autoDeleteLogsAfterDays)) {

                                // days must be at least 1
                                int days = Integer.parseInt(autoDeleteLogsAfterDays);
                                // Zero or a negative count is rejected, and auto-delete is
                                // switched off rather than left in its old state.
                                if (days < 1) {

                                    addActionError("Invalid number of days entered. Days must be greater than 1.");
                                    settings.setAutoDeleteAuditLogs(false);

                                } else {

                                    LOGGER.debug("Auto delete audit logs after given days = " + days);

                                    // Store settings
                                    settings.setDaysForAutoDeleteLogs(days);
                                    settings.setAutoDeleteAuditLogs(true);
                                    addActionMessage(
                                            "Audit Logs settings updated. We have started removing the old audit logs.");

                                    LOGGER.debug("Scheduling Task");

                                    auditLogScheduler.schedule();

                                }

                                // This uses the stored day count, so after a rejected entry it
                                // shows the earlier value. For example, 30 stored days give today
                                // plus 30 days.
                                LocalDate localDate = LocalDate.now();

                                deletionScheduleDate = localDate.plusDays(settings.getDaysForAutoDeleteLogs().intValue())
                                        .toString();

                            } else {

                                // number of days of logs needed to delete is left blank
                                addActionError(
                                        "No.of days cannot be blank! Please enter a valid number greater than or equal to 1.");
                                settings.setAutoDeleteAuditLogs(false);

                            }
                        } else {

                            // Unticking auto-delete saves the flag as false and removes the
                            // scheduled cleanup task.
                            settings.setAutoDeleteAuditLogs(false);
                            LOGGER.debug("Un-scheduling Task");

                            auditLogScheduler.unschedule();

                        }
                    } else {

                        // On a plain load or page link, the form shows the stored settings and the
                        // filters come from query parameters. Only non-blank parameters overwrite
                        // the bound values, so an absent parameter keeps whatever was bound.
                        autoDeleteAuditLogs = settings.getAutoDeleteAuditLogs();
                        autoDeleteLogsAfterDays = settings.getDaysForAutoDeleteLogs().toString();
                        // Keywords from the URL are sanitized just like form keywords before they
                        // are used in the query.
                        String usernameSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("logsUsernameSearchKeywordUrl"));
                        String ipSearchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("logsIpSearchKeywordUrl"));
                        String actionSearchFilter = request.getParameter("actionSearchFilter");
                        String periodSearchFilter = request.getParameter("periodSearchFilter");
                        if (StringUtils.isNotBlank(usernameSearchKeyword)) {
                            auditLogUsernameSearchKeyword = usernameSearchKeyword.trim();
                        }
                        if (StringUtils.isNotBlank(ipSearchKeyword)) {
                            auditLogIpSearchKeyword = ipSearchKeyword.trim();
                        }
                        if (StringUtils.isNotBlank(actionSearchFilter)) {
                            filterUsersByAction = actionSearchFilter.trim();
                        }
                        if (StringUtils.isNotBlank(periodSearchFilter)) {
                            filterUsersByPeriod = periodSearchFilter.trim();

                        }
                        startIndexAsString = request.getParameter("startIndex");

                        endIndexAsString = request.getParameter("endIndex");

                    }
                }

                // Both keywords are non-null here, because every branch above set them to a
                // string.
                auditLogUsernameSearchKeyword = auditLogUsernameSearchKeyword.trim();
                auditLogIpSearchKeyword = auditLogIpSearchKeyword.trim();
                // Empty filters default to the catch-all labels that are passed to the audit
                // service for both the page query and the count.
                if (StringUtils.isBlank(filterUsersByAction)) {
                    filterUsersByAction = "All Actions";
                }
                if (StringUtils.isBlank(filterUsersByPeriod)) {
                    filterUsersByPeriod = "All Days";
                }
                LOGGER.debug("auditLogUsernameSearchKeyword =  " + auditLogUsernameSearchKeyword);
                LOGGER.debug("auditLogIpSearchKeyword =  " + auditLogIpSearchKeyword);
                LOGGER.debug("filterUsersByAction=  " + filterUsersByAction);
                LOGGER.debug("filterUsersByPeriod =  " + filterUsersByPeriod);
                LOGGER.debug("autoDeleteAuditLogs = " + autoDeleteAuditLogs);
                LOGGER.debug("autoDeleteLogsAfterDays = " + autoDeleteLogsAfterDays);

                // Asks the audit service for page currentIndex with a page size of 20, using the
                // same four filters that getSize receives below.
                aoAuditLogs = moAuditService.getLogs(currentIndex, filterUsersByAction, filterUsersByPeriod, auditLogUsernameSearchKeyword,
                        auditLogIpSearchKeyword, 20);
                LocalDate localDate = LocalDate.now();

                // Recomputed on every successful path, so the date shown always reflects the
                // currently stored day count.
                deletionScheduleDate = localDate.plusDays(settings.getDaysForAutoDeleteLogs().intValue()).toString();

                // Null entries are skipped, so filteredLogs can be shorter than aoAuditLogs.
                List<HashMap> filteredLogs = new ArrayList<>();
                for (int i = 0; i < aoAuditLogs.size(); i++) {
                    MoLogEntity moLogEntity = aoAuditLogs.get(i);
                    if (moLogEntity != null) {
                        HashMap<String, String> moLogEntityHash = new HashMap<>();
                        moLogEntityHash.put("user", moLogEntity.getUserName());
                        // The pattern begins with a space and renders, for example, day, short
                        // month name, four-digit year, 24-hour time and zone abbreviation in the
                        // server's default zone.
                        SimpleDateFormat formatter = new SimpleDateFormat(" dd MMM yyyy HH:mm:ss z");
                        moLogEntityHash.put("dateTime", formatter.format(moLogEntity.getDateAndTime()));
                        moLogEntityHash.put("ipAddress", moLogEntity.getIpAddress());
                        moLogEntityHash.put("action", (moLogEntity.getAction()));
                        moLogEntityHash.put("type", (moLogEntity.getLoginMethod()));
                        filteredLogs.add(moLogEntityHash);
                    }
                }
                // Total number of matching logs across all pages; it drives the pagination, while
                // filteredLogs holds only this page.
                totalLogs = moAuditService.getSize(filterUsersByAction, filterUsersByPeriod, auditLogUsernameSearchKeyword, auditLogIpSearchKeyword);
                LOGGER.debug("\n filtered logs size :" + filteredLogs);
                setAuditIndexes(currentIndex, totalLogs);

                // Page 3 gives start = (3 - 1) * 20 = 40. A full page gives end 60, and a final
                // page holding 7 rows gives end 47.
                start = (currentIndex - 1) * 20;
                end = start + filteredLogs.size();
                // Copies the rows into a fresh list in their original order; count always equals
                // i, so each insert appends at the end.
                moLogEntitesHashMap = new ArrayList<HashMap>();
                int count = 0;
                for (int i = 0; i < filteredLogs.size(); i++) {
                    moLogEntitesHashMap.add(count, filteredLogs.get(i));
                    count++;

                }
                // Runs after any settings change above, so the form fields show the values that
                // were just saved.
                initializeAuditLogs();
                return "success";
            }

            catch (MoTwoFactorCommonPluginException e) {
                e.printStackTrace();
                addActionError(e.getMessage());
                return this.INPUT;

            } catch (Exception e) {
                e.printStackTrace();
                addActionError("An error occurred.");
                return this.INPUT;

            }

        } else {
            // The login URI carries the full current URL, so after logging in the user returns to
            // the same page and filters.
            response.sendRedirect(loginUriProvider
                    .getLoginUri(getUri(request))
                    .toASCIIString());
            return null;
        }
    }

    /**
     * Rebuilds the absolute request URL and appends the query string when there is one. For
     * example, a request for the page with query x=1 yields the page URL followed by ?x=1.
     * URI.create throws IllegalArgumentException if the result is not a valid URI.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Copies the stored auto-delete settings, the export URL and the license state into fields for
     * the view.
     */
    private void initializeAuditLogs() {
        LOGGER.debug("inside initializeAuditLogs...");
        autoDeleteAuditLogs = settings.getAutoDeleteAuditLogs();
        autoDeleteLogsAfterDays = settings.getDaysForAutoDeleteLogs().toString();
        exportAuditLogsUrl = pluginConfiguration.getExportAuditLogsUrl();
        isDatacenter = offlineLicenseSettings.isDatacenter();
        isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        daysLeftToExpire = offlineLicenseSettings
                .getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        // Keeps only the text before the first space of the expiry string, so a value holding a
        // date then a time keeps just the date; a null expiry string would throw
        // NullPointerException, which the generic handler in execute catches.
        licenseExpiryDate = offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];

    }

    // Pages hold 20 logs each; page links are shown in groups of 5
    private void setAuditIndexes(Integer currentIndex, Integer tableSize) {

        // lastIndex is the ceiling of tableSize / 20. For example, 45 logs give 45 / 20 + 1 = 3
        // pages and 40 logs give exactly 2.
        if (tableSize % 20 != 0) {
            lastIndex = tableSize / 20 + 1;
        } else {
            lastIndex = tableSize / 20;
        }

        if (tableSize == 20) {
            lastIndex = 1;
        }
        // Previous stays at 1 on the first page, and next stays at lastIndex on the final page, so
        // the links never leave the range.
        prevIndex = (currentIndex == 1) ? 1 : (currentIndex - 1);
        // equals compares the Integer values; == would compare references and could fail for page
        // numbers outside the small-integer cache.
        nextIndex = (currentIndex.equals(lastIndex)) ? lastIndex : (currentIndex + 1);
        // The window always starts at a number of the form 5k + 1. For page 7, 7 % 5 = 2, so the
        // start is 7 - 1 = 6; for page 10 the start is 10 - 4 = 6.
        startIndex = currentIndex % 5 == 0 ? (currentIndex - 4) : (currentIndex - (currentIndex % 5 - 1));
        // The window ends at the next multiple of 5, capped at lastIndex. Page 7 gives
        // min(lastIndex, 7 + 3 = 10), which is 8 when only 8 pages exist.
        endIndex = Integer.min(lastIndex, (currentIndex % 5 == 0) ? currentIndex : (currentIndex + (5 - currentIndex % 5)));

    }

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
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

    public Boolean getAuditLogsUserDetailsSubmitted() {
        return auditLogsUserDetailsSubmitted;
    }

    public void setAuditLogsUserDetailsSubmitted(Boolean auditLogsUserDetailsSubmitted) {
        this.auditLogsUserDetailsSubmitted = auditLogsUserDetailsSubmitted;
    }

    public Boolean getAutoDeleteAuditLogsDetailsSubmitted() {
        return autoDeleteAuditLogsDetailsSubmitted;
    }

    public void setAutoDeleteAuditLogsDetailsSubmitted(Boolean autoDeleteAuditLogsDetailsSubmitted) {
        this.autoDeleteAuditLogsDetailsSubmitted = autoDeleteAuditLogsDetailsSubmitted;
    }

    public List<String> getAuditLogs() {
        return auditLogs;
    }

    public void setAuditLogs(List<String> auditLogs) {
        this.auditLogs = auditLogs;
    }

    public List<MoTwoFactorCommonAuditLogDetails> getListOfAuditLogsObjects() {
        return listOfAuditLogsObjects;

    }

    public void setListOfAuditLogsObjects(List<MoTwoFactorCommonAuditLogDetails> listOfAuditLogsObjects) {
        this.listOfAuditLogsObjects = listOfAuditLogsObjects;
    }

    public List<MoTwoFactorCommonAuditLogDetails> getAuditLogsToDisplay() {
        return auditLogsToDisplay;
    }

    public void setAuditLogsToDisplay(List<MoTwoFactorCommonAuditLogDetails> auditLogsToDisplay) {
        this.auditLogsToDisplay = auditLogsToDisplay;
    }

    public MoTwoFactorCommonAuditLogDetails getBackToObject() {
        return backToObject;
    }

    public void setBackToObject(MoTwoFactorCommonAuditLogDetails backToObject) {
        this.backToObject = backToObject;
    }

    public String getAuditLogUsernameSearchKeyword() {
        return auditLogUsernameSearchKeyword;
    }

    public void setAuditLogUsernameSearchKeyword(String auditLogUsernameSearchKeyword) {
        this.auditLogUsernameSearchKeyword = auditLogUsernameSearchKeyword;
    }

    public String getAuditLogIpSearchKeyword() {
        return auditLogIpSearchKeyword;
    }

    public void setAuditLogIpSearchKeyword(String auditLogIpSearchKeyword) {
        this.auditLogIpSearchKeyword = auditLogIpSearchKeyword;
    }

    public String getFilterUsersByPeriod() {
        return filterUsersByPeriod;
    }

    public void setFilterUsersByPeriod(String filterUsersByPeriod) {
        this.filterUsersByPeriod = filterUsersByPeriod;
    }

    public String getFilterUsersByAction() {
        return filterUsersByAction;
    }

    public void setFilterUsersByAction(String filterUsersByAction) {
        this.filterUsersByAction = filterUsersByAction;
    }

    public List<String> getAuditLogsAfterAllFilters() {
        return auditLogsAfterAllFilters;
    }

    public void setAuditLogsAfterAllFilters(List<String> auditLogsAfterAllFilters) {
        this.auditLogsAfterAllFilters = auditLogsAfterAllFilters;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(Integer endIndex) {
        this.endIndex = endIndex;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public LoginUriProvider getLoginUriProvider() {
        return loginUriProvider;
    }

    public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
    }

    public String getXsrfToken() {
        return xsrfToken;
    }

    public void setXsrfToken(String xsrfToken) {
        this.xsrfToken = xsrfToken;
    }

    public String getExportAuditLogsUrl() {
        return exportAuditLogsUrl;
    }

    public void setExportAuditLogsUrl(String exportAuditLogsUrl) {
        this.exportAuditLogsUrl = exportAuditLogsUrl;
    }

    public Boolean getAutoDeleteAuditLogs() {
        return autoDeleteAuditLogs;
    }

    public void setAutoDeleteAuditLogs(Boolean autoDeleteAuditLogs) {
        this.autoDeleteAuditLogs = autoDeleteAuditLogs;
    }

    public String getAutoDeleteLogsAfterDays() {
        return autoDeleteLogsAfterDays;
    }

    public void setAutoDeleteLogsAfterDays(String autoDeleteLogsAfterDays) {
        this.autoDeleteLogsAfterDays = autoDeleteLogsAfterDays;
    }


    /**
     * Row maps read by the template; the list is null until execute reaches the mapping step.
     */
    public List<HashMap> getMoLogEntitesHashMap() {
        return moLogEntitesHashMap;
    }

    public void setMoLogEntitesHashMap(List<HashMap> moLogEntitesHashMap) {
        this.moLogEntitesHashMap = moLogEntitesHashMap;
    }

    public Integer getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Bound from the request's page parameter before execute; a null value would fail when execute
     * unboxes it to compute the offset.
     */
    public void setCurrentIndex(Integer currentIndex) {
        this.currentIndex = currentIndex;
    }

    public Integer getPrevIndex() {
        return prevIndex;
    }

    public void setPrevIndex(Integer prevIndex) {
        this.prevIndex = prevIndex;
    }

    public Integer getNextIndex() {
        return nextIndex;
    }

    public void setNextIndex(Integer nextIndex) {
        this.nextIndex = nextIndex;
    }

    public Integer getLastIndex() {
        return lastIndex;
    }

    public void setLastIndex(Integer lastIndex) {
        this.lastIndex = lastIndex;
    }

    public Integer getTotalLogs() {
        return totalLogs;
    }

    public void setTotalLogs(Integer totalLogs) {
        this.totalLogs = totalLogs;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    /**
     * Date text read by the page to show when old logs will be removed.
     */
    public String getDeletionScheduleDate() {
        return deletionScheduleDate;
    }

    public void setDeletionScheduleDate(String deletionScheduleDate) {
        this.deletionScheduleDate = deletionScheduleDate;
    }

    public MoOfflineLicenseSettings getOfflineLicenseSettings() {
        return offlineLicenseSettings;
    }

    public void setOfflineLicenseSettings(MoOfflineLicenseSettings offlineLicenseSettings) {
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    public Boolean getIsDatacenter() {
        return isDatacenter;
    }

    public void setIsDatacenter(Boolean datacenter) {
        isDatacenter = datacenter;
    }

    public Boolean getIsValidOfflineLicenseConfigured() {
        return isValidOfflineLicenseConfigured;
    }

    public void setIsValidOfflineLicenseConfigured(Boolean validOfflineLicenseConfigured) {
        isValidOfflineLicenseConfigured = validOfflineLicenseConfigured;
    }

    /**
     * Remaining license days as computed by the offline license settings from the stored expiry
     * string.
     */
    public int getDaysLeftToExpire() {
        return daysLeftToExpire;
    }

    public void setDaysLeftToExpire(int daysLeftToExpire) {
        this.daysLeftToExpire = daysLeftToExpire;
    }

    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    /**
     * Setter for the date-only expiry text; execute overwrites the field through
     * initializeAuditLogs on each successful run.
     */
    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }
}
