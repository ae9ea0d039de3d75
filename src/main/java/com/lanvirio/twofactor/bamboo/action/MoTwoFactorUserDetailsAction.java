/*
 * Serves the admin page that lists users, groups or locked users for two-factor management,
 * choosing which by the mode stored in the plugin settings. Struts binds form fields through the
 * setters, then execute checks that the caller is an admin with a valid license, pages through the
 * chosen data set via the plugin handler, and fills fields that the page reads back through the
 * getters. Paging uses 1-based startIndex and endIndex from the request, or falls back to the
 * first page, and the page count is derived from a total. In group mode a submission of the first
 * form also saves the excluded-groups list to settings before listing. initializeUserDetails runs
 * last on every path that lists data, copying the selected mode and offline-license status for
 * display.
 */
package com.lanvirio.twofactor.bamboo.action;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.bamboo.utility.MoTwoFactorUtility;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginConstants;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

/**
 * This class is a subclass of  com.atlassian.bamboo.ww2.BambooActionSupport and implements execute() and
 * getters and setters for the user, group and locked user management pages.
 */

public class MoTwoFactorUserDetailsAction extends BambooActionSupport {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorUserDetailsAction.class);
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    /**
     * Set from the form; when true a new user search was submitted, so paging restarts at page 1
     * instead of reading startIndex and endIndex from the URL.
     */
    private Boolean userDetailsSubmitted;
    private String usernameSearchKeyword;
    /**
     * One map per entry, built by the plugin handler from the current page's usernames; the page
     * reads it through emailListIndex and fullNameListIndex.
     */
    private List<Map<String, String>> userData;
    private Integer emailListIndex;
    private Integer fullNameListIndex;
    private List<String> numberOfPagesList;
    private Integer numberOfRecordsPerPage;
    private List<String> configured2FAUserList;
    private List<String> enable2FAForUserList;
    private List<String> disable2FAForUserList;
    private List<String> currentPageUsersList;
    private String userSearchFilter;
    private Integer totalUsers;
    private Integer totalGroups;
    private Boolean groupDetailsSubmitted;
    private String groupSearchKeyword;
    private List<String> groupNameList;
    private List<String> currentPageGroupsList;
    private List<String> enable2FAForGroupList;
    private String groupSearchFilter;
    private List<String> excludeGroupsList;
    /**
     * Raw form value; only its first element is used, as a comma-separated list of group names.
     */
    private String [] excludeGroups;
    /**
     * Names the group-mode form that was submitted; only "Form1" makes execute save the excluded
     * groups.
     */
    private String currentForm;

    /**
     * Locked users matching the search across all pages; currentPageLockedUserDetails holds only
     * the slice shown.
     */
    private Map<String, String> lockedUserDetails;
    private Map<String, String> currentPageLockedUserDetails;
    private Boolean lockedUserDetailsSubmitted;

    /**
     * 1-based paging state: startIndex and endIndex are record positions, selectedPage is derived
     * from endIndex, and numberOfPages from a total count.
     */
    private Integer selectedPage;
    private Integer startIndex;
    private Integer endIndex;
    private Integer numberOfPages;



    /**
     * Sizes of the whole settings lists, not of the filtered search, so they show overall totals
     * next to the search results.
     */
    private Integer total2faEnabledUsers;
    private Integer total2faDisabledUsers;
    private Integer total2faConfiguredUsers;
    private Integer total2faEnabledGroups;
    private List<String> totalEnabledUserList;
    private List<String> totalDisabledUserList;
    private List<String> totalConfiguredUserList;
    private List<String> totalEnabledGroupList;

    /**
     * Refreshed from the plugin configuration on every request that passes the admin and license
     * checks.
     */
    private String exportUsersUrl;
    private String exportGroupsUrl;
    private String userManagementSelectedAction;
    private Boolean enable2FAForAllUsers;

    /**
     * Read from the request on every call, before the admin check, so the page can embed it in its
     * forms.
     */
    private String xsrfToken;

    private UserManager userManager;
    private LoginUriProvider loginUriProvider;

    /**
     * Display fields below are filled only by initializeUserDetails, at the end of a listing
     * request.
     */
    private MoOfflineLicenseSettings offlineLicenseSettings;
    private Boolean isDatacenter;
    private Boolean isValidOfflineLicenseConfigured;
    private int daysLeftToExpire;
    private String licenseExpiryDate;


    /**
     * Receives its collaborators by constructor injection; execute dereferences each of them, so a
     * null here fails the request.
     */
    public MoTwoFactorUserDetailsAction(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler,
                                        MoTwoFactorPluginConfiguration pluginConfiguration, UserManager userManager, LoginUriProvider loginUriProvider,
                                        MoOfflineLicenseSettings offlineLicenseSettings)
    {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.offlineLicenseSettings = offlineLicenseSettings;

    }

    // overriding execute()
    public String execute() throws Exception {

        LOGGER.debug("execute is called from MoTwoFactorUserDetailsAction");
        // A null profile means no one is logged in; both that and a non-admin user are sent to
        // login with a return URI to this request, and returning null tells Struts not to render a
        // view since the redirect has already been sent.
        final UserProfile user = this.userManager.getRemoteUser();

        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();

        xsrfToken = XsrfTokenUtils.getXsrfToken(request);
        if (user == null || !this.userManager.isAdmin(user.getUserKey()))  {
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return null;
        }

        // An invalid license sends the admin to the add-on management page instead of listing
        // anything; only if that redirect throws does execute go on.
        if(!settings.isLicenseValid()){
            try {
                ServletActionContext.getResponse().sendRedirect(pluginConfiguration.getManageAddOnURL());
                return null;
            }catch (IOException e){
                e.printStackTrace();
            }
        }

        String startIndexStr;
        String endIndexStr;

        // Export links and a fresh empty excluded-groups list are set whatever mode is chosen; the
        // group branch later replaces the list with the stored one.
        exportUsersUrl = pluginConfiguration.getExportUsersUrl();
        exportGroupsUrl = pluginConfiguration.getExportGroupsUrl();
        excludeGroupsList = new ArrayList<>();

        // The stored mode picks one of three listings, compared ignoring case: "UserAction" lists
        // users, "GroupAction" lists groups, and any other value, including null, lists locked
        // users.
        if (StringUtils.equalsIgnoreCase(settings.getUserManagementSelectedAction(), "UserAction")) {

            // A keyword bound from the form is sanitized; a blank one becomes an empty string so
            // the later trim and search calls never see null.
            if(StringUtils.isBlank(usernameSearchKeyword)) {
                usernameSearchKeyword = "";
            } else {
                usernameSearchKeyword =  MoTwoFactorUtility.sanitizeText(usernameSearchKeyword);
            }

            // A fresh form submission resets paging to the first page; otherwise the request came
            // from a page link, whose non-blank keyword and filter parameters replace the bound
            // values and whose indexes are read from the URL.
            if(BooleanUtils.toBoolean(userDetailsSubmitted)) {
                startIndexStr = "";
                endIndexStr = "";
            } else {
                String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("usernameSearchKeywordUrl"));

                if(StringUtils.isNotBlank(searchKeyword))
                 usernameSearchKeyword = searchKeyword.trim();
                String searchFilter = request.getParameter("searchFilter");
                if(StringUtils.isNotBlank(searchFilter))
                 userSearchFilter = searchFilter.trim();

                startIndexStr = request.getParameter("startIndex");
                endIndexStr = request.getParameter("endIndex");
            }

            // Every branch pages by the same constant size, exposed so the page can render its
            // record positions.
            numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

            // With no indexes, page 1 covers records 1 through the page size. Otherwise
            // selectedPage is endIndex divided by the page size, so an endIndex of three times the
            // page size selects page 3; a non-numeric index makes parseInt throw
            // NumberFormatException.
            if(StringUtils.isBlank(startIndexStr) && StringUtils.isBlank(endIndexStr) ) {
                selectedPage = 1;
                startIndex = 1;
                endIndex = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
            } else {
                startIndex = Integer.parseInt(startIndexStr);
                endIndex = Integer.parseInt(endIndexStr);
                selectedPage = endIndex/MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
            }

            // A blank filter from both form and URL means the unfiltered user listing.
            if(StringUtils.isBlank(userSearchFilter)){
                userSearchFilter = "AllUsers";
            }

            // Full 2FA lists from settings; the three named filters search within them and their
            // sizes become the totals shown.
            totalEnabledUserList = settings.getEnable2FAForUsersList();
            totalDisabledUserList = settings.getDisable2FAForUsersList();
            totalConfiguredUserList = settings.getListOf2FAConfiguredUsers();

            LOGGER.info("Searching for users using " + usernameSearchKeyword);
            LOGGER.info("Apply Search on:  " + userSearchFilter);


            // Zero-based offset of the first record on the selected page, passed to the handler:
            // page 1 gives 0, and page 3 gives twice the page size.
            Integer page = (selectedPage - 1) * MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
            List<String> usernameList = new ArrayList<>();

            // Each named filter searches its settings list, counts matches there, and sorts the
            // page alphabetically; the filter is rewritten to its canonical spelling so the page
            // can compare it exactly. Any other value searches all users through the handler and
            // keeps the handler's order.
            if(StringUtils.equalsIgnoreCase(userSearchFilter , "EnabledUsers")) {
                userSearchFilter = "EnabledUsers";
                usernameList = pluginHandler.getFromList(totalEnabledUserList, usernameSearchKeyword,page);
                totalUsers = pluginHandler.getSizeOfUserList(totalEnabledUserList, usernameSearchKeyword);
                Collections.sort(usernameList);
            }
            else if(StringUtils.equalsIgnoreCase(userSearchFilter , "DisabledUsers")) {
                userSearchFilter = "DisabledUsers";
                usernameList = pluginHandler.getFromList(totalDisabledUserList, usernameSearchKeyword, page);
                totalUsers = pluginHandler.getSizeOfUserList(totalDisabledUserList, usernameSearchKeyword);
                Collections.sort(usernameList);
            }
            else if(StringUtils.equalsIgnoreCase(userSearchFilter ,"ConfiguredUsers")) {
                userSearchFilter = "ConfiguredUsers";
                usernameList = pluginHandler.getFromList(totalConfiguredUserList, usernameSearchKeyword, page);
                totalUsers = pluginHandler.getSizeOfUserList(totalConfiguredUserList, usernameSearchKeyword);
                Collections.sort(usernameList);
            }
            else {
                userSearchFilter = "AllUsers";
                usernameList = pluginHandler.getUserFromBambooUsingUsername(usernameSearchKeyword.trim(), page);
                totalUsers = pluginHandler.getTotalUserCount(usernameSearchKeyword);
            }

            // Fixed positions into userData that the page uses to pick the email and full-name
            // entries.
            emailListIndex = 0;
            fullNameListIndex = 1;

            // userData and the three per-page 2FA lists are all derived from the same
            // usernameList, so they describe exactly the users on this page.
            userData = pluginHandler.getUserData(usernameList);

            // the 2FA lists for the current page are built from usernameList, not taken from the settings lists
            configured2FAUserList= pluginHandler.getListOf2FAConfiguredUsersUsingUsername(usernameList);
            enable2FAForUserList = pluginHandler.getListOf2FAEnabledUsersUsingUsername(usernameList);
            disable2FAForUserList = pluginHandler.getListOf2FADisabledUsersUsingUsername(usernameList);
            currentPageUsersList = usernameList;

            // The page count rounds up, so 45 matching users give ceil(2.25) = 3 pages and 0 users
            // give 0 pages.
            numberOfPages = (int)Math.ceil(totalUsers/20.0);

            // One more page is added when the email entry of userData holds more items than the
            // computed pages can show.
            if(userData.get(emailListIndex).size() > numberOfPages * MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE) {
                numberOfPages++;
            }

            total2faEnabledUsers = totalEnabledUserList.size();
            total2faDisabledUsers = totalDisabledUserList.size();
            total2faConfiguredUsers = totalConfiguredUserList.size();

            // Exposed so the page can show whether 2FA is switched on for everyone, alongside the
            // per-user lists.
            enable2FAForAllUsers = settings.getEnable2FAForAllUsers();

        }
        else if(StringUtils.equalsIgnoreCase(settings.getUserManagementSelectedAction() , "GroupAction")) {

            // Only a "Form1" submission changes the stored excluded groups; a null or empty array
            // clears them.
            if(StringUtils.equalsIgnoreCase(currentForm, "Form1"))
            {

                if(excludeGroups == null || excludeGroups.length == 0) {
                    settings.setExclude2faForGroupList(new ArrayList<String>());
                }

                else  {

                    //converting the string to the list
                    excludeGroupsList = Arrays.asList(StringUtils.split(excludeGroups[0] , ","));
                    // for sanity check so that wrong data is not inserted
                    excludeGroupsList.removeAll(Arrays.asList(null, ""));

                    // Tokens are copied into a new ArrayList so settings receive a growable list
                    // rather than the fixed-size view from Arrays.asList; StringUtils.split treats
                    // adjacent commas as one, so "dev,,qa" saves [dev, qa], and a value holding
                    // only commas saves an empty list.
                    List<String> groupsToAdd = new ArrayList<>();

                    if(excludeGroupsList.size() > 0) {
                        for(String group: excludeGroupsList) {
                            groupsToAdd.add(group);
                        }
                        LOGGER.debug("Exclude Groups : " + groupsToAdd);
                        settings.setExclude2faForGroupList(groupsToAdd);
                    }
                    else {
                        settings.setExclude2faForGroupList(new ArrayList<String>());
                    }
                }
                // Clears any keyword bound with the form so the listing after a save is
                // unfiltered, unless a URL keyword parameter replaces it below.
                groupSearchKeyword = "";
            }
            // Read back from settings on every group request so the page shows the stored list
            // whether or not it was just saved.
            excludeGroupsList = settings.getExclude2faForGroupList(); // to get the excluded groups list

            LOGGER.debug("Saves Groups : " + excludeGroupsList);

            if(StringUtils.isBlank(groupSearchKeyword)) {
                groupSearchKeyword = "";
            } else {
                groupSearchKeyword =  MoTwoFactorUtility.sanitizeText(groupSearchKeyword);
            }

            // Same paging rules as the user branch, except that the URL keyword replaces the bound
            // one whenever sanitizeText returns non-null, even if it is blank.
            if(BooleanUtils.toBoolean(groupDetailsSubmitted)) {
                startIndexStr = "";
                endIndexStr = "";
            } else {
                String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("groupSearchKeywordUrl"));

                if( searchKeyword != null)
                    groupSearchKeyword = searchKeyword.trim();

                String searchFilter =  request.getParameter("searchFilter");
                if(StringUtils.isNotBlank(searchFilter))
                    groupSearchFilter = searchFilter.trim();

                startIndexStr = request.getParameter("startIndex");
                endIndexStr = request.getParameter("endIndex");
            }

            numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

            if(StringUtils.isBlank(startIndexStr) && StringUtils.isBlank(endIndexStr) ) {
                selectedPage = 1;
                startIndex = 1;
                endIndex = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
            } else {
                startIndex = Integer.parseInt(startIndexStr);
                endIndex = Integer.parseInt(endIndexStr);
                selectedPage = endIndex/MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
            }


            // A blank filter from both form and URL means the unfiltered group listing.
            if(StringUtils.isBlank(groupSearchFilter)){
                groupSearchFilter = "AllGroups";
            }


            totalEnabledGroupList = settings.getEnable2FAForGroupsList();

            LOGGER.info("Searching for groups using " + groupSearchKeyword);
            LOGGER.info("Apply Search on:  " + groupSearchFilter);

            Integer page = (selectedPage - 1) * MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
            groupNameList = new ArrayList<>();

            // Only "EnabledGroups" searches the settings list and sorts the page; every other
            // filter value lists groups through the handler's name search and is stored as
            // "AllGroups".
            if(StringUtils.equalsIgnoreCase(groupSearchFilter , "EnabledGroups")) {
                groupSearchFilter= "EnabledGroups";
                groupNameList = pluginHandler.getFromListFromGroups(totalEnabledGroupList, groupSearchKeyword, page);
                Collections.sort(groupNameList);
                totalGroups = pluginHandler.getSizeOfGroupsList(totalEnabledGroupList, groupSearchKeyword);
            }
            else {
                groupSearchFilter = "AllGroups";
                groupNameList = pluginHandler.getGroupsFromBambooUsingGroupname(groupSearchKeyword.trim(), page);
                totalGroups = pluginHandler.getTotalGroupsSize(groupSearchKeyword.trim());

            }
            // Subset of this page's groups that have 2FA enabled, used by the page to mark each
            // row.
            enable2FAForGroupList = pluginHandler.getListOf2FAEnabledGroupsUsingGroupname(groupNameList);

            currentPageGroupsList = groupNameList;

            // Same rounding as for users: 41 matching groups give ceil(2.05) = 3 pages.
            numberOfPages = (int)Math.ceil(totalGroups/20.0);

            if(groupNameList.size() > numberOfPages * MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE) {
                numberOfPages++;
            }

            // Sorted before its size is taken so the page can show the enabled groups in
            // alphabetical order.
            Collections.sort(totalEnabledGroupList);
            total2faEnabledGroups = totalEnabledGroupList.size();

        } else {

            // Locked-user mode has no filter; only the keyword and indexes come from the form or
            // URL.
            if(StringUtils.isBlank(usernameSearchKeyword)) {
                usernameSearchKeyword = "";
            } else {
                usernameSearchKeyword =  MoTwoFactorUtility.sanitizeText(usernameSearchKeyword);
            }

            // A fresh submission restarts at page 1; otherwise a non-null sanitized URL keyword
            // replaces the bound one and the indexes come from the link.
            if(BooleanUtils.toBoolean(lockedUserDetailsSubmitted)) {
                startIndexStr = "";
                endIndexStr = "";
            } else {
                String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("usernameSearchKeywordUrl"));

                if( searchKeyword != null)
                    usernameSearchKeyword = searchKeyword.trim();

                startIndexStr = request.getParameter("startIndex");
                endIndexStr = request.getParameter("endIndex");
            }

            numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

            // Same index handling as the other branches: no indexes means page 1, otherwise
            // selectedPage is endIndex divided by the page size.
            if(StringUtils.isBlank(startIndexStr) && StringUtils.isBlank(endIndexStr) ) {
                selectedPage = 1;
                startIndex = 1;
                endIndex = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
            } else {
                startIndex = Integer.parseInt(startIndexStr);
                endIndex = Integer.parseInt(endIndexStr);
                selectedPage = endIndex/MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
            }

            LOGGER.info("Searching for User using " + usernameSearchKeyword);

            // clean up the stored locked user details before searching them
            pluginHandler.performLockedUserDetailsCleanUp();

            // Searches stored locked users by keyword, passing a fixed 100 as the second argument;
            // the result spans all pages and is sliced below.
            lockedUserDetails = pluginHandler.getLockedUserDetailsUsingUsername(usernameSearchKeyword.trim(),100);
            // The 1-based startIndex and endIndex are shifted down by one for the handler, so page
            // 1 asks for positions 0 through the page size minus 1.
            currentPageLockedUserDetails = pluginHandler.getSelectedDetailsForPagination(lockedUserDetails,startIndex-1,endIndex-1);

            // Integer division counts whole pages and the check below adds one for a partial last
            // page: a size of two full pages plus one gives 2, then 3; an empty result gives 0.
            numberOfPages = lockedUserDetails.size()/MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

            if(lockedUserDetails.size() > numberOfPages *MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE) {
                numberOfPages++;
            }
        }
        // Reached only by requests that listed data; both redirect paths return before it.
        initializeUserDetails();
        return "success";
    }

    /**
     * Copies the stored mode and the offline-license state into display fields. The expiry string
     * is split on spaces and only its first token kept, so a value holding a date and then a time
     * keeps just the date part; getMOLicenseExpiryDate is read twice, once for the day count and
     * once for this text.
     */
    private void initializeUserDetails() {
        LOGGER.debug("inside initializeUserDetails...");
        this.userManagementSelectedAction = settings.getUserManagementSelectedAction();
        LOGGER.debug("userManagementSelectedAction : " + userManagementSelectedAction);
        isDatacenter = offlineLicenseSettings.isDatacenter();
        isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        daysLeftToExpire = offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        licenseExpiryDate = offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];
    }


    /**
     * Rebuilds the full URL of the current request, appending "?" and the query string when there
     * is one, so the login page can send the user back to the same listing with the same paging.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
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

    public Boolean getUserDetailsSubmitted() {
        return userDetailsSubmitted;
    }

    public void setUserDetailsSubmitted(Boolean userDetailsSubmitted) {
        this.userDetailsSubmitted = userDetailsSubmitted;
    }

    public String getUsernameSearchKeyword() {
        return usernameSearchKeyword;
    }

    public void setUsernameSearchKeyword(String usernameSearchKeyword) {
        this.usernameSearchKeyword = usernameSearchKeyword;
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

    public Integer getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(Integer selectedPage) {
        this.selectedPage = selectedPage;
    }

    public Integer getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(Integer numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    /**
     * Built fresh on each call from numberOfPages, so 3 pages give ["1", "2", "3"] and 0 pages an
     * empty list; execute must have set numberOfPages first, since unboxing a null Integer throws.
     */
    public List<String> getNumberOfPagesList() {

        numberOfPagesList = new ArrayList<>();

        for (int i = 1; i <= numberOfPages; i++) {
            numberOfPagesList.add(i + "");
        }

        return numberOfPagesList;
    }

    public void setNumberOfPagesList(List<String> numberOfPagesList) {
        this.numberOfPagesList = numberOfPagesList;
    }

    /**
     * Same list as usernameList in execute, so it matches the rows described by userData.
     */
    public List<String> getCurrentPageUsersList() {
        return currentPageUsersList;
    }

    public void setCurrentPageUsersList(List<String> currentPageUsers) {
        this.currentPageUsersList = currentPageUsers;
    }

    public Integer getNumberOfRecordsPerPage() {
        return numberOfRecordsPerPage;
    }

    public void setNumberOfRecordsPerPage(Integer numberOfRecordsPerPage) {
        this.numberOfRecordsPerPage = numberOfRecordsPerPage;
    }

    public List<String> getConfigured2FAUserList() {
        return configured2FAUserList;
    }

    public void setConfigured2FAUserList(List<String> configured2FAUserList) {
        this.configured2FAUserList = configured2FAUserList;
    }

    public List<String> getEnable2FAForUserList() {
        return enable2FAForUserList;
    }

    public void setEnable2FAForUserList(List<String> enable2FAForUserList) {
        this.enable2FAForUserList = enable2FAForUserList;
    }

    public String getUserManagementSelectedAction() {
        return userManagementSelectedAction;
    }

    public void setUserManagementSelectedAction(String userManagementSelectedAction) {
        this.userManagementSelectedAction = userManagementSelectedAction;
    }

    public Boolean getGroupDetailsSubmitted() {
        return groupDetailsSubmitted;
    }

    public void setGroupDetailsSubmitted(Boolean groupDetailsSubmitted) {
        this.groupDetailsSubmitted = groupDetailsSubmitted;
    }

    public String getGroupSearchKeyword() {
        return groupSearchKeyword;
    }

    public void setGroupSearchKeyword(String groupSearchKeyword) {
        this.groupSearchKeyword = groupSearchKeyword;
    }

    public List<String> getGroupNameList() {
        return groupNameList;
    }

    public void setGroupNameList(List<String> groupNameList) {
        this.groupNameList = groupNameList;
    }

    public List<String> getCurrentPageGroupsList() {
        return currentPageGroupsList;
    }

    public void setCurrentPageGroupsList(List<String> currentPageGroupsList) {
        this.currentPageGroupsList = currentPageGroupsList;
    }

    public List<String> getEnable2FAForGroupList() {
        return enable2FAForGroupList;
    }

    public void setEnable2FAForGroupList(List<String> enable2FAForGroupList) {
        this.enable2FAForGroupList = enable2FAForGroupList;
    }

    public String getXsrfToken() {
        return xsrfToken;
    }

    public void setXsrfToken(String xsrfToken) {
        this.xsrfToken = xsrfToken;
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

    /**
     * Full search result in locked-user mode; execute leaves it unset in the other modes.
     */
    public Map<String, String> getLockedUserDetails() {
        return lockedUserDetails;
    }

    public void setLockedUserDetails(Map<String, String> lockedUserDetails) {
        this.lockedUserDetails = lockedUserDetails;
    }

    /**
     * Slice of lockedUserDetails for the selected page, as returned by the handler for the
     * zero-based range.
     */
    public Map<String, String> getCurrentPageLockedUserDetails() {
        return currentPageLockedUserDetails;
    }

    public void setCurrentPageLockedUserDetails(Map<String, String> currentPageLockedUserDetails) {
        this.currentPageLockedUserDetails = currentPageLockedUserDetails;
    }

    public Boolean getLockedUserDetailsSubmitted() {
        return lockedUserDetailsSubmitted;
    }

    public void setLockedUserDetailsSubmitted(Boolean lockedUserDetailsSubmitted) {
        this.lockedUserDetailsSubmitted = lockedUserDetailsSubmitted;
    }

    public Integer getTotal2faEnabledUsers() {
        return total2faEnabledUsers;
    }

    public void setTotal2faEnabledUsers(Integer total2faEnabledUsers) {
        this.total2faEnabledUsers = total2faEnabledUsers;
    }

    public Integer getTotal2faConfiguredUsers() {
        return total2faConfiguredUsers;
    }

    public void setTotal2faConfiguredUsers(Integer total2faConfiguredUsers) {
        this.total2faConfiguredUsers = total2faConfiguredUsers;
    }

    public Integer getTotal2faEnabledGroups() {
        return total2faEnabledGroups;
    }

    public void setTotal2faEnabledGroups(Integer total2faEnabledGroups) {
        this.total2faEnabledGroups = total2faEnabledGroups;
    }

    public String getUserSearchFilter() {
        return userSearchFilter;
    }

    public void setUserSearchFilter(String userSearchFilter) {
        this.userSearchFilter = userSearchFilter;
    }

    public String getGroupSearchFilter() {
        return groupSearchFilter;
    }

    public void setGroupSearchFilter(String groupSearchFilter) {
        this.groupSearchFilter = groupSearchFilter;
    }

    public List<String> getTotalEnabledUserList() {
        return totalEnabledUserList;
    }

    public void setTotalEnabledUserList(List<String> totalEnabledUserList) {
        this.totalEnabledUserList = totalEnabledUserList;
    }

    public List<String> getTotalConfiguredUserList() {
        return totalConfiguredUserList;
    }

    public void setTotalConfiguredUserList(List<String> totalConfiguredUserList) {
        this.totalConfiguredUserList = totalConfiguredUserList;
    }

    public List<String> getTotalEnabledGroupList() {
        return totalEnabledGroupList;
    }

    public void setTotalEnabledGroupList(List<String> totalEnabledGroupList) {
        this.totalEnabledGroupList = totalEnabledGroupList;
    }

    public String getExportUsersUrl() {
        return exportUsersUrl;
    }

    public void setExportUsersUrl(String exportUsersUrl) {
        this.exportUsersUrl = exportUsersUrl;
    }

    public String getExportGroupsUrl() {
        return exportGroupsUrl;
    }

    public void setExportGroupsUrl(String exportGroupsUrl) {
        this.exportGroupsUrl = exportGroupsUrl;
    }

    public List<String> getExcludeGroupsList() {
        return excludeGroupsList;
    }

    public void setExcludeGroupsList(List<String> excludeGroupsList) {
        this.excludeGroupsList = excludeGroupsList;
    }

    public String[] getExcludeGroups() {
        return excludeGroups;
    }

    public void setExcludeGroups(String[] excludeGroups) {
        this.excludeGroups = excludeGroups;
    }

    public String getCurrentForm() {
        return currentForm;
    }

    public void setCurrentForm(String currentForm) {
        this.currentForm = currentForm;
    }

    public Boolean getEnable2FAForAllUsers() {
        return enable2FAForAllUsers;
    }

    public void setEnable2FAForAllUsers(Boolean enable2FAForAllUsers) {
        this.enable2FAForAllUsers = enable2FAForAllUsers;
    }

    /**
     * Built per request from the current page's usernames; only the user mode sets it.
     */
    public List<Map<String, String>> getUserData() {
        return userData;
    }

    public void setUserData(List<Map<String, String>> userData) {
        this.userData = userData;
    }

    /**
     * Set to 0 in the user mode and also used there as the entry whose size can add a page.
     */
    public Integer getEmailListIndex() {
        return emailListIndex;
    }

    public void setEmailListIndex(Integer emailListIndex) {
        this.emailListIndex = emailListIndex;
    }

    /**
     * Set to 1 in the user mode; the page reads the full names from this position of userData.
     */
    public Integer getFullNameListIndex() {
        return fullNameListIndex;
    }

    public void setFullNameListIndex(Integer fullNameListIndex) {
        this.fullNameListIndex = fullNameListIndex;
    }

    public List<String> getDisable2FAForUserList() {
        return disable2FAForUserList;
    }

    public void setDisable2FAForUserList(List<String> disable2FAForUserList) {
        this.disable2FAForUserList = disable2FAForUserList;
    }

    public Integer getTotal2faDisabledUsers() {
        return total2faDisabledUsers;
    }

    public void setTotal2faDisabledUsers(Integer total2faDisabledUsers) {
        this.total2faDisabledUsers = total2faDisabledUsers;
    }

    public List<String> getTotalDisabledUserList() {
        return totalDisabledUserList;
    }

    public void setTotalDisabledUserList(List<String> totalDisabledUserList) {
        this.totalDisabledUserList = totalDisabledUserList;
    }

    /**
     * Count of all users matching the keyword and filter, not just the shown page; execute sets it
     * only in the user mode.
     */
    public Integer getTotalUsers() {
        return totalUsers;
    }

    public void setTotalUsers(Integer totalUsers) {
        this.totalUsers = totalUsers;
    }

    /**
     * Count of all groups matching the keyword and filter; execute sets it only in the group mode.
     */
    public Integer getTotalGroups() {
        return totalGroups;
    }

    public void setTotalGroups(Integer totalGroups) {
        this.totalGroups = totalGroups;
    }

    public MoOfflineLicenseSettings getOfflineLicenseSettings() {
        return offlineLicenseSettings;
    }

    public void setOfflineLicenseSettings(MoOfflineLicenseSettings offlineLicenseSettings) {
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    /**
     * Filled by initializeUserDetails from the offline license settings at the end of each listing
     * request.
     */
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
     * Primitive int, so it reads 0 until initializeUserDetails has computed it from the stored
     * expiry date.
     */
    public int getDaysLeftToExpire() {
        return daysLeftToExpire;
    }

    public void setDaysLeftToExpire(int daysLeftToExpire) {
        this.daysLeftToExpire = daysLeftToExpire;
    }

    /**
     * Holds only the text before the first space of the stored expiry value, as trimmed by
     * initializeUserDetails.
     */
    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }

}
