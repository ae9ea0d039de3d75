/*
 * Backs an admin troubleshooting page and applies the stored debug-logging preference to the
 * plugin's package logger. The constructor stores its services and immediately calls
 * initializeConfig, which sets the logger level and captures offline license details. That work
 * therefore happens each time the action is built, not in execute. execute only gates access:
 * non-admins go to login, a valid license renders SUCCESS, and an invalid one is redirected to
 * add-on management. It stores no settings.
 */
package com.lanvirio.twofactor.bamboo.action;

import com.atlassian.bamboo.configuration.logs.ConfigureLog4jAction;
import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.plugin.PluginException;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

public class MoTwoFactorTroubleshootingAction extends BambooActionSupport{

    private static final long serialVersionUID = 1L;
    private static Log LOGGER = LogFactory.getLog(MoTwoFactorTroubleshootingAction.class);

    private String xsrfToken;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;

    private UserManager userManager;
    private LoginUriProvider loginUriProvider;

    /**
     * Read from the common settings at construction. Changing it later through the setter does not
     * apply the logger level again.
     */
    private boolean enableDebugLogs;

    /* Temp variables to store offline license variables */
    private MoOfflineLicenseSettings offlineLicenseSettings;
    /**
     * Unlike in the templates action, these are filled in the constructor, so the view has them
     * even when execute redirects or fails.
     */
    private Boolean isDatacenter;
    private Boolean isValidOfflineLicenseConfigured;
    private int daysLeftToExpire;
    private String licenseExpiryDate;

    public MoTwoFactorTroubleshootingAction(MoTwoFactorCommonPluginSettings settings,
                                            MoTwoFactorPluginConfiguration pluginConfiguration,
                                            UserManager userManager,
                                            LoginUriProvider loginUriProvider,
                                            MoOfflineLicenseSettings offlineLicenseSettings) {
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.offlineLicenseSettings = offlineLicenseSettings;
        // Runs at construction, so the settings services must already be usable here. An exception
        // such as a null expiry string fails construction rather than reaching execute's catch
        // blocks.
        initializeConfig();
    }

    /**
     * Sets the level of the "com.lanvirio.twofactor" logger through Bamboo's own Log4j action:
     * DEBUG when debug logs are enabled, INFO otherwise. The level takes effect only when add() is
     * called.
     */
    private void initializeConfig() {
        enableDebugLogs = settings.getEnableDebugLogs();
        ConfigureLog4jAction configureLog4jAction = new ConfigureLog4jAction();
        configureLog4jAction.setExtraClassName("com.lanvirio.twofactor");
        if(enableDebugLogs) {
            configureLog4jAction.setExtraLevelName("DEBUG");
            // Logged before add() applies the new level, so whether this line appears depends on
            // the previous level.
            LOGGER.debug("Debug logs are enabled.");
        } else {
            configureLog4jAction.setExtraLevelName("INFO");
            LOGGER.debug("Debug logs are disabled.");
        }
        configureLog4jAction.add();

        /* Offline license attributes initialized */
        this.isDatacenter = offlineLicenseSettings.isDatacenter();
        this.isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        this.daysLeftToExpire = offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        // Keeps the text before the first space; "A B" becomes "A".
        this.licenseExpiryDate = offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];
    }

    @Override
    public void validate() {
        LOGGER.info("Configure Action doValidate callled.");
        super.validate();
    }

    @Override
    public String execute() throws Exception {

        LOGGER.debug("execute is called from MoTwoFactorTroubleshootingAction");

        UserProfile user = userManager.getRemoteUser();
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        // Refreshed on every request, including those redirected to login.
        xsrfToken = XsrfTokenUtils.getXsrfToken(request);

        // Anonymous callers and non-admins are redirected to login with the current URL so they
        // return here. Returning null means Struts renders nothing.
        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return null;
        }

        try {
            LOGGER.info("Configure Action doExecute called. ");
            // A valid license renders the page straight away; no other work happens in execute.
            if (settings.isLicenseValid()) {
                return SUCCESS;
            } else {
                try {
                    response.sendRedirect(pluginConfiguration.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return SUCCESS;
                }
            }

        } catch (PluginException ex) {
            LOGGER.error(ex.getMessage());
            ex.printStackTrace();
            addActionError(ex.getMessage());
            return INPUT;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
            ex.printStackTrace();
            addActionError("An error occured while saving your details. Please check logs for more info.");
            return INPUT;
        }
    }

    /**
     * Same rebuild as in the templates action: the request URL plus "?" and the query string when
     * one exists.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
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

    public boolean isEnableDebugLogs() {
        return enableDebugLogs;
    }

    /**
     * Changes only the field; the logger level set at construction stays as it was.
     */
    public void setEnableDebugLogs(boolean enableDebugLogs) {
        this.enableDebugLogs = enableDebugLogs;
    }

    public MoOfflineLicenseSettings getOfflineLicenseSettings() {
        return offlineLicenseSettings;
    }

    public void setOfflineLicenseSettings(MoOfflineLicenseSettings offlineLicenseSettings) {
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    /**
     * Returns the value captured when the action was constructed.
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
     * Computed once at construction from the same expiry string whose prefix is kept in
     * licenseExpiryDate.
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
