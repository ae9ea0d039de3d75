/*
 * Serves the admin page that manages IP whitelist and blacklist entries for the two-factor plugin,
 * showing one list at a time according to the action stored in settings. Struts binds form fields
 * through the setters, then execute checks that the caller is an administrator and that the
 * license is valid. When an address is submitted, execute adds it after validateIpAddress accepts
 * it, then builds one page of the selected list, filtered by a search keyword. It also saves the
 * client IP request header when that form is posted, and finally calls
 * initializeAdaptiveAuthentication to load the values the view reads back through the getters.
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
import com.lanvirio.twofactor.common.exception.MoTwoFactorCommonPluginException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.struts2.ServletActionContext;

public class MoTwoFactorAdaptiveAuthenticationAction extends BambooActionSupport {

    private static Log LOGGER= LogFactory.getLog(MoTwoFactorAdaptiveAuthenticationAction.class);
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private UserManager userManager;
    private LoginUriProvider loginUriProvider;
    /**
     * Read from the current request at the start of execute, before the admin check, and exposed
     * so the page can echo it back in its forms.
     */
    private String xsrfToken;

    private Boolean whiteListIpForm;
    private Boolean blackListIpForm;
    /**
     * Raw address typed into the add form; execute clears it together with ipAddressMessage after
     * a successful save and leaves both as typed when validation fails.
     */
    private String ipAddress;
    private String ipAddressMessage;
    /**
     * Normalized form of ipAddress returned by the plugin handler; this, not the raw input, is the
     * key saved to the list.
     */
    private String validIpAddress;

    /**
     * Set when the whitelist add form is posted; a null value counts as false through
     * BooleanUtils.
     */
    private Boolean whiteListIpFormSubmitted;
    private String whiteListIpSearchKeyword;
    /**
     * Whitelist entries matching the search keyword, keyed by address with the note as value; the
     * current-page map holds only the slice for the selected page.
     */
    private Map<String, String> whitelistIpAddressWithMessagesMap;
    private Map<String, String> currentPageWhiteListIpAddressWithMessagesMap;
    private Boolean blackListIpFormSubmitted;
    private String blackListIpSearchKeyword;
    private Map<String, String> blacklistIpAddressWithMessagesMap;
    private Map<String, String> currentPageBlackListIpAddressWithMessagesMap;
    /**
     * Copied from settings in initializeAdaptiveAuthentication, so a value bound here from the
     * request is not what selects the branch in execute.
     */
    private String ipManagementSelectedAction;


    /**
     * One-based paging state: startIndex and endIndex are record positions of the shown page, and
     * selectedPage is derived from endIndex.
     */
    private Integer selectedPage;
    private Integer startIndex;
    private Integer endIndex;
    private Integer numberOfPages;
    private Integer numberOfRecordsPerPage;
    private List<String> numberOfPagesList;
    /**
     * This field, displayRequestHeader and the license fields below are filled only by
     * initializeAdaptiveAuthentication, so they stay null or zero when execute ends on an error.
     */
    private String currentIPAddress;
    /**
     * Bound from the header form and saved to settings only when ClientRequestedIPHeaderSubmitted
     * is set; initializeAdaptiveAuthentication then overwrites it with the stored value.
     */
    private String clientIpRequestHeader;
    private Map<String,String> displayRequestHeader;
    private MoOfflineLicenseSettings offlineLicenseSettings;
    private Boolean isDatacenter;
    private Boolean isValidOfflineLicenseConfigured;
    private int daysLeftToExpire;
    private String licenseExpiryDate;


    /**
     * Collaborators arrive through the constructor, but the public setters can replace them, so
     * execute uses whatever is set when it runs.
     */
    public MoTwoFactorAdaptiveAuthenticationAction(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration, UserManager userManager,LoginUriProvider loginUriProvider,MoOfflineLicenseSettings offlineLicenseSettings) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.offlineLicenseSettings = offlineLicenseSettings;

    }


    /**
     * Accepts a dotted address of one to four numeric parts, or an IPv4 CIDR block whose prefix is
     * 1 to 32; anything else, IPv6 included, gives false. It never throws: parse failures such as
     * an empty part or a non-numeric prefix land in the catch and return false.
     */
    private Boolean validateIpAddress(String ipAddress)
    {
        try
        {


            if(StringUtils.isBlank(ipAddress))
            {
                return false;
            }

            ipAddress = ipAddress.trim();

            // A trailing dot would otherwise be lost by split: "1.2.3." splits into three parts
            // and would pass the checks below.
            if(StringUtils.startsWithIgnoreCase(ipAddress, ".") || StringUtils.endsWithIgnoreCase(ipAddress, "."))
            {
                return false;
            }


            String[] segment = ipAddress.split("/");

            if(segment.length == 2)
            {
                InetAddressValidator validator = InetAddressValidator.getInstance();

                if(validator.isValidInet4Address(segment[0]))
                {
                    if(Integer.parseInt(segment[1]) <= 32 && Integer.parseInt(segment[1]) >= 1)
                    {
                        return true;
                    }

                    return false;
                }

                return false;
            }

            String[] parts = ipAddress.split("\\.");

            if ( parts.length < 1 || parts.length > 4 )
            {
                return false;
            }

            for ( String part : parts )
            {
                int i = Integer.parseInt( part );

                if ( i < 0 || i > 255 )
                {
                    return false;
                }
                else if(part.length() > 3)
                {
                    return false;
                }
            }

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns "success" to render the page, "input" after any exception with an action error
     * added, or null once a redirect has been sent, so that nothing else is rendered.
     */
    @Override
    public String execute() throws Exception {

        LOGGER.debug("MoTwoFactorAdaptiveAuthenticationAction doExecute called");


        UserProfile user = userManager.getRemoteUser();
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();

        xsrfToken = XsrfTokenUtils.getXsrfToken(request);

        // Anonymous and non-admin callers are sent to the login page with the full current URL
        // built by getUri, so they can come back here after signing in.
        if (user == null || !userManager.isAdmin(user.getUserKey()))
        {
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return null;
        }



        try
        {

          // An invalid license redirects to the plugin's manage-add-on page; if that redirect
          // throws IOException, the trace is printed and the method carries on building the page
          // as normal.
          if(!settings.isLicenseValid())
            {
                try {
                    ServletActionContext.getResponse().sendRedirect(pluginConfiguration.getManageAddOnURL());
                    return null;

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }


            // Blank indexes mean page 1; they stay blank after a form submit, so the list is shown
            // from the first page after an entry is added.
            String startIndexAsString = "";
            String endIndexAsString = "";


            // Only the value WhitelistIpAction, in any letter case, selects the whitelist; any
            // other stored value, including null, falls to the blacklist branch.
            if(StringUtils.equalsIgnoreCase(settings.getIpManagementSelectedAction(),"WhitelistIpAction"))
            {

                if(BooleanUtils.toBoolean(whiteListIpFormSubmitted))
                {




                    if(StringUtils.isNotBlank(ipAddress))
                    {

                        if(BooleanUtils.toBoolean(validateIpAddress(ipAddress)))
                        {


                            // The note is sanitized first; a blank note is stored as "-", so an
                            // entry added here never has an empty message.
                            ipAddressMessage = MoTwoFactorUtility.sanitizeText(ipAddressMessage);

                            if(StringUtils.isNotBlank(ipAddressMessage))
                            {

                                // The key saved is the handler's normalized form of the address,
                                // not the text as typed.
                                validIpAddress=pluginHandler.getValidIpAddress(ipAddress);
                                pluginHandler.saveWhitelistIpAddressAndMessagesInMap(validIpAddress, ipAddressMessage.trim());

                            }
                            else
                            {
                                validIpAddress=pluginHandler.getValidIpAddress(ipAddress);

                                pluginHandler.saveWhitelistIpAddressAndMessagesInMap(validIpAddress, "-");
                            }

                            // Inputs are cleared only on success; after a validation error they
                            // stay bound, so the form shows what was typed for correction.
                            ipAddress = "";
                            ipAddressMessage = "";
                            LOGGER.info("Successfully Added Whitelist IP Address");
                            addActionMessage("Successfully Added Whitelist IP Address");
                        }
                        else
                        {
                            LOGGER.error("Invalid IP Address added");
                            addActionError("Invalid IP Address. Please add the valid one.");
                        }
                    }
                    else
                    {
                        LOGGER.error("Empty IP Address added");
                        addActionError("IP Address is empty. Please add the valid one.");
                    }
                    // After a submit, the keyword and indexes are reset, so the list reopens
                    // unfiltered on page 1.
                    whiteListIpSearchKeyword="";
                    startIndexAsString="";
                    endIndexAsString="";

                }
                else
                {

                    if (StringUtils.isBlank(whiteListIpSearchKeyword)) {
                        whiteListIpSearchKeyword = "";
                    } else {
                        whiteListIpSearchKeyword = MoTwoFactorUtility.sanitizeText(whiteListIpSearchKeyword);
                    }

                    if(BooleanUtils.toBoolean(whiteListIpFormSubmitted))
                    {
                        startIndexAsString="";
                        endIndexAsString="";
                    }
                    else
                    {
                        // Page links carry the keyword and both indexes as request parameters; the
                        // URL keyword replaces the form keyword whenever sanitizing it gives
                        // non-null, which keeps the filter while moving between pages.
                        String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("whiteListIpSearchKeywordUrl"));
                        if(searchKeyword!= null) whiteListIpSearchKeyword=searchKeyword.trim();
                        startIndexAsString = request.getParameter("startIndex");
                        endIndexAsString = request.getParameter("endIndex");


                    }
                }


                // Both indexes blank gives page 1, spanning records 1 to the per-page count.
                numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

                if(StringUtils.isBlank(startIndexAsString) && StringUtils.isBlank(endIndexAsString))
                {
                    selectedPage = 1;
                    startIndex = 1;
                    endIndex = numberOfRecordsPerPage;
                }
                else
                {
                    // If only one index is present, or either is not a number, parseInt throws and
                    // the generic catch reports "An error occurred.". Otherwise the page is
                    // endIndex divided by the per-page constant: with 10 per page, startIndex 21
                    // and endIndex 30 give page 3.
                    startIndex = Integer.parseInt(startIndexAsString);
                    endIndex = Integer.parseInt(endIndexAsString);
                    selectedPage = endIndex/ MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
                }



                LOGGER.info("Searching for Whitelist IP using "+whiteListIpSearchKeyword);
                // Filters the stored whitelist by the trimmed keyword, then slices the zero-based
                // range startIndex-1 to endIndex-1 for the current page.
                whitelistIpAddressWithMessagesMap = pluginHandler.getStoredIpAddressWithMessage(settings.getWhitelistIpAddressWithMessages(), whiteListIpSearchKeyword.trim(),100);
                currentPageWhiteListIpAddressWithMessagesMap = pluginHandler.getSelectedDetailsForPaginationForIpAddress(whitelistIpAddressWithMessagesMap, startIndex-1, endIndex-1);
                // Ceiling division for the page count: with 25 matches and 10 per page, 25/10
                // gives 2, and since 25 > 20 it becomes 3; no matches give 0 pages.
                numberOfPages = whitelistIpAddressWithMessagesMap.size() / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

                if(whitelistIpAddressWithMessagesMap.size() > (numberOfPages * MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE))
                {
                    numberOfPages++;
                }
            }
            else
            {

                // Blacklist add form: the same validation, normalization and "-" default as the
                // whitelist add, saved through the blacklist handler method.
                if(BooleanUtils.toBoolean(blackListIpFormSubmitted))
                {
                    // hasError decides whether the success message is added, which happens once
                    // after validation instead of inside the save path.
                    Boolean hasError = false;
                    if(StringUtils.isNotBlank(ipAddress))
                    {
                        if(BooleanUtils.toBoolean(validateIpAddress(ipAddress)))
                        {

                            // A non-blank note is passed on as sanitizeText returns it, without
                            // the trim the whitelist branch applies.
                            ipAddressMessage = MoTwoFactorUtility.sanitizeText(ipAddressMessage);

                            if(StringUtils.isNotBlank(ipAddressMessage))
                            {
                                validIpAddress = pluginHandler.getValidIpAddress(ipAddress);
                                pluginHandler.saveBlacklistIpAddressAndMessagesInMap(validIpAddress, ipAddressMessage);
                            }
                            else
                            {
                                validIpAddress = pluginHandler.getValidIpAddress(ipAddress);
                                pluginHandler.saveBlacklistIpAddressAndMessagesInMap(validIpAddress, "-");
                            }

                            ipAddress = "";
                            ipAddressMessage = "";
                            hasError = false;
                        }
                        else
                        {
                            hasError = true;
                            LOGGER.error("Invalid IP Address added");
                            addActionError("Invalid IP Address. Please add the valid one.");
                        }
                    }
                    else
                    {
                        hasError = true;
                        LOGGER.error("Empty IP Address added");
                        addActionError("IP Address is empty. Please add the valid one.");
                    }

                    if(!hasError)
                    {
                        LOGGER.info("Successfully save configuration");
                        addActionMessage("Blacklist Settings Updated");
                    }

                    // Reset as in the whitelist branch, so the blacklist reopens unfiltered on
                    // page 1.
                    blackListIpSearchKeyword="";
                    startIndexAsString="";
                    endIndexAsString="";

                }
                else
                {
                    if (StringUtils.isBlank(blackListIpSearchKeyword)) {
                        blackListIpSearchKeyword = "";
                    } else {
                        blackListIpSearchKeyword = MoTwoFactorUtility.sanitizeText(blackListIpSearchKeyword);
                    }
                    if(BooleanUtils.toBoolean(blackListIpFormSubmitted))
                    {
                        startIndexAsString="";
                        endIndexAsString="";
                    }
                    else
                    {
                        // Same keyword and paging parameters as the whitelist branch, with the
                        // keyword read from blackListIpSearchKeywordUrl.
                        String searchKeyword = MoTwoFactorUtility.sanitizeText(request.getParameter("blackListIpSearchKeywordUrl"));
                        if(searchKeyword!= null) blackListIpSearchKeyword=searchKeyword.trim();
                        startIndexAsString = request.getParameter("startIndex");
                        endIndexAsString = request.getParameter("endIndex");


                    }
                }

                // Paging repeats the whitelist arithmetic: malformed indexes throw to the generic
                // catch, and selectedPage is endIndex divided by the per-page count.
                numberOfRecordsPerPage = MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

                if(StringUtils.isBlank(startIndexAsString) && StringUtils.isBlank(endIndexAsString))
                {
                    selectedPage = 1;
                    startIndex = 1;
                    endIndex = numberOfRecordsPerPage;
                }
                else
                {
                    startIndex = Integer.parseInt(startIndexAsString);
                    endIndex = Integer.parseInt(endIndexAsString);
                    selectedPage = endIndex/ MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;
                }

                LOGGER.info("Searching for Blacklist IP using "+blackListIpSearchKeyword);
                // The same keyword filter and zero-based page slice, applied to the stored
                // blacklist; the page count below rounds up the same way.
                blacklistIpAddressWithMessagesMap = pluginHandler.getStoredIpAddressWithMessage(settings.getBlacklistIpAddressWithMessages(),blackListIpSearchKeyword.trim(),100);
                currentPageBlackListIpAddressWithMessagesMap = pluginHandler.getSelectedDetailsForPaginationForIpAddress(blacklistIpAddressWithMessagesMap, startIndex-1, endIndex-1);
                numberOfPages = blacklistIpAddressWithMessagesMap.size() / MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE;

                if(blacklistIpAddressWithMessagesMap.size() > (numberOfPages * MoTwoFactorCommonPluginConstants.MO2FA_NUMBER_OF_USER_PER_PAGE))
                {
                    numberOfPages++;
                }


            }


            // BooleanUtils treats "true", "on" or "yes" as set and a missing parameter as false.
            // Saving here, before initializeAdaptiveAuthentication, means the settings read for
            // the page already hold the new header.
            if(BooleanUtils.toBoolean(request.getParameter("ClientRequestedIPHeaderSubmitted")))
            {
                settings.setClientIpRequestHeader(clientIpRequestHeader);
            }

            // Reached only when everything above succeeded; a failure inside it, for example a
            // null expiry string, also ends in the generic catch and returns "input".
            initializeAdaptiveAuthentication();
            return "success";

        }
        catch (MoTwoFactorCommonPluginException e)
        {
            // Plugin exceptions show their own message to the admin, while any other exception,
            // number parsing included, shows a generic one; both fall through to "input".
            e.printStackTrace();
            addActionError(e.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            addActionError("An error occurred.");
        }

        return "input";
    }


    /**
     * Rebuilds the full request URL, adding the query string when there is one, so the login page
     * can send the admin back to the same list view and page.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?").append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }


    /**
     * Loads the display values from settings and the offline license, taking the request from the
     * action context again rather than as a parameter.
     */
    private void initializeAdaptiveAuthentication(){
        LOGGER.debug("inside initializeAdaptiveAuthentication...");
        this.ipManagementSelectedAction = settings.getIpManagementSelectedAction();
        // Called after execute may have saved a new client IP header, and passed that same
        // settings object.
        this.currentIPAddress = MoTwoFactorUtility.getCurrentIpAddress(ServletActionContext.getRequest(), settings);
        this.clientIpRequestHeader = settings.getClientIpRequestHeader();
        this.displayRequestHeader = settings.getRequestInfo(ServletActionContext.getRequest());
        this.isDatacenter = offlineLicenseSettings.isDatacenter();
        this.isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        // Days left are computed from the same expiry string that is split below for display.
        this.daysLeftToExpire = offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        // Keeps only the text before the first space of the stored expiry value, so a date
        // followed by a time shows as just the date; a value with no space is kept whole.
        this.licenseExpiryDate = offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];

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

    public Boolean getWhiteListIpForm() {
        return whiteListIpForm;
    }

    public void setWhiteListIpForm(Boolean whiteListIpForm) {
        this.whiteListIpForm = whiteListIpForm;
    }

    public Boolean getBlackListIpForm() {
        return blackListIpForm;
    }

    public void setBlackListIpForm(Boolean blackListIpForm) {
        this.blackListIpForm = blackListIpForm;
    }

    public Boolean getWhiteListIpFormSubmitted() {
        return whiteListIpFormSubmitted;
    }

    public void setWhiteListIpFormSubmitted(Boolean whiteListIpFormSubmitted) {
        this.whiteListIpFormSubmitted = whiteListIpFormSubmitted;
    }

    public String getWhiteListIpSearchKeyword() {
        return whiteListIpSearchKeyword;
    }

    public void setWhiteListIpSearchKeyword(String whiteListIpSearchKeyword) {
        this.whiteListIpSearchKeyword = whiteListIpSearchKeyword;
    }

    public Boolean getBlackListIpFormSubmitted() {
        return blackListIpFormSubmitted;
    }

    public void setBlackListIpFormSubmitted(Boolean blackListIpFormSubmitted) {
        this.blackListIpFormSubmitted = blackListIpFormSubmitted;
    }

    public String getBlackListIpSearchKeyword() {
        return blackListIpSearchKeyword;
    }

    public void setBlackListIpSearchKeyword(String blackListIpSearchKeyword) {
        this.blackListIpSearchKeyword = blackListIpSearchKeyword;
    }

    public String getIpManagementSelectedAction() {
        return ipManagementSelectedAction;
    }

    public void setIpManagementSelectedAction(String ipManagementSelectedAction)
    {
        this.ipManagementSelectedAction = ipManagementSelectedAction;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public Integer getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(Integer selectedPage) {
        this.selectedPage = selectedPage;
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

    public Integer getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(Integer numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public Integer getNumberOfRecordsPerPage() {
        return numberOfRecordsPerPage;
    }

    public void setNumberOfRecordsPerPage(Integer numberOfRecordsPerPage) {
        this.numberOfRecordsPerPage = numberOfRecordsPerPage;
    }

    /**
     * Rebuilds the list "1" to numberOfPages on every call, so a list set through the setter is
     * replaced on the next read. numberOfPages is unboxed and must be set by execute first; a
     * value of 0 gives an empty list.
     */
    public List<String> getNumberOfPagesList() {


        numberOfPagesList = new ArrayList<String>();
        for(int i=1; i<=numberOfPages; i++)
        {
            numberOfPagesList.add(""+i);
        }

        return numberOfPagesList;
    }

    public void setNumberOfPagesList(List<String> numberOfPagesList) {
        this.numberOfPagesList = numberOfPagesList;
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

    public String getCurrentIPAddress() {
        return currentIPAddress;
    }

    public void setCurrentIPAddress(String currentIPAddress) {
        this.currentIPAddress = currentIPAddress;
    }

    public String getIpAddressMessage() {
        return ipAddressMessage;
    }

    public void setIpAddressMessage(String ipAddressMessage) {
        this.ipAddressMessage = ipAddressMessage;
    }

    public Map<String, String> getWhitelistIpAddressWithMessagesMap() {
        return whitelistIpAddressWithMessagesMap;
    }

    public void setWhitelistIpAddressWithMessagesMap(Map<String, String> whitelistIpAddressWithMessagesMap) {
        this.whitelistIpAddressWithMessagesMap = whitelistIpAddressWithMessagesMap;
    }

    public Map<String, String> getCurrentPageWhiteListIpAddressWithMessagesMap() {
        return currentPageWhiteListIpAddressWithMessagesMap;
    }

    public void setCurrentPageWhiteListIpAddressWithMessagesMap(Map<String, String> currentPageWhiteListIpAddressWithMessagesMap) {
        this.currentPageWhiteListIpAddressWithMessagesMap = currentPageWhiteListIpAddressWithMessagesMap;
    }

    public Map<String, String> getBlacklistIpAddressWithMessagesMap() {
        return blacklistIpAddressWithMessagesMap;
    }

    public void setBlacklistIpAddressWithMessagesMap(Map<String, String> blacklistIpAddressWithMessagesMap) {
        this.blacklistIpAddressWithMessagesMap = blacklistIpAddressWithMessagesMap;
    }

    public Map<String, String> getCurrentPageBlackListIpAddressWithMessagesMap() {
        return currentPageBlackListIpAddressWithMessagesMap;
    }

    public void setCurrentPageBlackListIpAddressWithMessagesMap(Map<String, String> currentPageBlackListIpAddressWithMessagesMap) {
        this.currentPageBlackListIpAddressWithMessagesMap = currentPageBlackListIpAddressWithMessagesMap;
    }

    public String getClientIpRequestHeader() {
        return clientIpRequestHeader;
    }

    public void setClientIpRequestHeader(String clientIpRequestHeader) {
        this.clientIpRequestHeader = clientIpRequestHeader;
    }

    public Map<String, String> getDisplayRequestHeader() {
        return displayRequestHeader;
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
     * Zero until initializeAdaptiveAuthentication runs, since an int field cannot be null.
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

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }
}
