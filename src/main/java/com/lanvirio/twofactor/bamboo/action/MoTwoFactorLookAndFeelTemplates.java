/*
 * Backs an admin page for editing the texts shown at each two-factor step. It also shows offline
 * license details on that page. Before execute runs, Struts parameter binding fills the seventeen
 * template fields and settingsSubmitted through their setters. execute then works in this order:
 * admin check, license check, an optional save through the plugin handler, and a reload of every
 * field from stored settings. Getters expose all fields to the view, so the page renders whatever
 * is in the fields when execute returns.
 */
package com.lanvirio.twofactor.bamboo.action;

import com.atlassian.bamboo.security.xsrf.XsrfTokenUtils;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.plugin.PluginException;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.lanvirio.twofactor.bamboo.MoTwoFactorBambooPluginSettings;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoOfflineLicenseSettings;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

public class MoTwoFactorLookAndFeelTemplates extends BambooActionSupport {

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorLookAndFeelTemplates.class);

    private PluginLicenseManager pluginLicenseManager;
    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;

    private UserManager userManager;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private LoginUriProvider loginUriProvider;
    private MoTwoFactorBambooPluginSettings twoFactorBambooPluginSettings;
    /**
     * Bound from the submitted form. A null value, such as on a plain page load with no parameter,
     * is read as false by BooleanUtils.toBoolean, so only an explicit true triggers a save.
     */
    private Boolean settingsSubmitted;
    /**
     * Read again from the request on every execute call, and exposed through getXsrfToken so the
     * view can embed it in the form.
     */
    private String xsrfToken;

    /**
     * These template fields hold the posted values until the save. On success, initializeConfig
     * overwrites them with stored values. If the save throws, initializeConfig is skipped, so the
     * page keeps showing what was posted.
     */
    private String welcomeMessageTemplate;
    private String configureGoogleAuthenticatorTemplate;
    private String validateGoogleAuthenticatorTemplate;
    private String configureSecurityQuestionTemplate;
    private String validateSecurityQuestionTemplate;
    private String configureOtpOverEmailTemplate;
    private String validateOtpOverEmailTemplate;
    private String configureBackupCodeTemplate;
    private String validateBackupCodeTemplate;
    private String lockedUsersTemplate;
    private String blocklistIpTemplate;
    /**
     * Both U2F fields are reloaded from the settings' WebAuthn hardware-token getters. They go to
     * the handler as the twelfth and thirteenth save arguments.
     */
    private String configureU2FHardwareTokenTemplate;
    private String validateU2FHardwareTokenTemplate;
    private String configureDuoPushNotificationTemplate;
    private String validateDuoPushNotificationTemplate;
    /**
     * Both WebAuthentication fields are reloaded from the WebAuthn-as-2FA-method getters, not the
     * hardware-token ones.
     */
    private String configureWebAuthenticationTemplate;
    private String validateWebAuthenticationTemplate;

    /* Temp variables to store offline license variables */
    private MoOfflineLicenseSettings offlineLicenseSettings;
    /**
     * Set only in initializeConfig. If execute returns early through a redirect or an exception,
     * the Booleans stay null and daysLeftToExpire stays 0.
     */
    private Boolean isDatacenter;
    private Boolean isValidOfflineLicenseConfigured;
    private int daysLeftToExpire;
    private String licenseExpiryDate;

    /**
     * Only stores the injected services. No settings are read here, so license details are
     * captured per request inside execute.
     */
    public MoTwoFactorLookAndFeelTemplates(PluginLicenseManager pluginLicenseManager,
                                           MoTwoFactorCommonPluginSettings moTwoFactorCommonPluginSettings,
                                           MoTwoFactorPluginHandler pluginHandler,
                                           MoTwoFactorPluginConfiguration pluginConfiguration,
                                           UserManager userManager,
                                           LoginUriProvider loginUriProvider,
                                           MoTwoFactorBambooPluginSettings twoFactorBambooPluginSettings,
                                           MoOfflineLicenseSettings offlineLicenseSettings) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.settings = moTwoFactorCommonPluginSettings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.twoFactorBambooPluginSettings = twoFactorBambooPluginSettings;
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    @Override
    public String execute() throws Exception {
        LOGGER.debug("execute is called from MoTwoFactorLookAndFeelTemplates");

        // A null profile means nobody is logged in. That case goes to login together with
        // logged-in users who are not admins.
        UserProfile user = userManager.getRemoteUser();
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        // Fetched before the admin check, so it runs even for requests that are then redirected.
        xsrfToken = XsrfTokenUtils.getXsrfToken(request);

        if (user == null || !userManager.isAdmin(user.getUserKey())) {
            // Passes the current URL with its query string, built by getUri, to the login URI
            // provider. Returning null tells Struts that no result should be rendered because the
            // response has already been redirected.
            response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
            return null;
        }

        try {
            LOGGER.info("Configure Action doExecute called. ");
            // On an invalid license the caller is sent to the add-on management URL. If that
            // redirect throws IOException, the trace is printed and control falls through to the
            // save and reload as if the license were valid.
            if (!settings.isLicenseValid()) {
                try {
                    response.sendRedirect(pluginConfiguration.getManageAddOnURL());
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // For example, toBoolean(null) and toBoolean(Boolean.FALSE) both give false; only
            // Boolean.TRUE gives true.
            boolean submitted = BooleanUtils.toBoolean(this.settingsSubmitted);
            if (submitted) {
                // Every parameter is a String, so the compiler cannot catch a reordering. The
                // order here must match the handler's parameter order, or templates are stored
                // under the wrong keys.
                pluginHandler.save2FATemplateSettings(
                        welcomeMessageTemplate,
                        configureGoogleAuthenticatorTemplate,
                        validateGoogleAuthenticatorTemplate,
                        configureSecurityQuestionTemplate,
                        validateSecurityQuestionTemplate,
                        configureOtpOverEmailTemplate,
                        validateOtpOverEmailTemplate,
                        configureBackupCodeTemplate,
                        validateBackupCodeTemplate,
                        lockedUsersTemplate,
                        blocklistIpTemplate,
                        configureU2FHardwareTokenTemplate,
                        validateU2FHardwareTokenTemplate,
                        configureDuoPushNotificationTemplate,
                        validateDuoPushNotificationTemplate,
                        configureWebAuthenticationTemplate,
                        validateWebAuthenticationTemplate);

                LOGGER.info("Successfully save configuration");
                // Queued on the action and shown on the rendered SUCCESS page, because this path
                // does not redirect.
                addActionMessage("Two Factor Settings Updated");
            }

            // Runs after the save so the view shows what was actually stored. On a plain page load
            // it is the only source of the field values.
            initializeConfig();

            return SUCCESS;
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
     * Copies all seventeen templates from the Bamboo settings, then the offline license values. A
     * getter that throws here lands in execute's generic catch and yields INPUT.
     */
    private void initializeConfig() {
        this.welcomeMessageTemplate = twoFactorBambooPluginSettings.getWelcomeMessageTemplate();
        this.configureGoogleAuthenticatorTemplate = twoFactorBambooPluginSettings.getConfigureGoogleAuthenticatorTemplate();
        this.validateGoogleAuthenticatorTemplate = twoFactorBambooPluginSettings.getValidateGoogleAuthenticatorTemplate();
        this.configureSecurityQuestionTemplate = twoFactorBambooPluginSettings.getConfigureSecurityQuestionTemplate();
        this.validateSecurityQuestionTemplate = twoFactorBambooPluginSettings.getValidateSecurityQuestionTemplate();
        this.configureOtpOverEmailTemplate = twoFactorBambooPluginSettings.getConfigureOtpOverEmailTemplate();
        this.validateOtpOverEmailTemplate = twoFactorBambooPluginSettings.getValidateOtpOverEmailTemplate();
        this.configureBackupCodeTemplate = twoFactorBambooPluginSettings.getConfigureBackupCodeTemplate();
        this.validateBackupCodeTemplate = twoFactorBambooPluginSettings.getValidateBackupCodeTemplate();
        this.lockedUsersTemplate = twoFactorBambooPluginSettings.getLockedUserTemplate();
        this.blocklistIpTemplate = twoFactorBambooPluginSettings.getBlocklistIpTemplate();
        this.configureU2FHardwareTokenTemplate = twoFactorBambooPluginSettings.getConfigureWebAuthnHardwareTokenTemplate();
        this.validateU2FHardwareTokenTemplate = twoFactorBambooPluginSettings.getValidateWebAuthnHardwareTokenTemplate();
        this.configureDuoPushNotificationTemplate = twoFactorBambooPluginSettings.getConfigureDuoPushNotificationTemplate();
        this.validateDuoPushNotificationTemplate = twoFactorBambooPluginSettings.getValidateDuoPushNotificationTemplate();
        this.configureWebAuthenticationTemplate = twoFactorBambooPluginSettings.getConfigureWebAuthnAs2faMethodTemplate();
        this.validateWebAuthenticationTemplate = twoFactorBambooPluginSettings.getValidateWebAuthnAs2faMethodTemplate();

        this.isDatacenter = offlineLicenseSettings.isDatacenter();
        this.isValidOfflineLicenseConfigured = offlineLicenseSettings.getIsValidLicenseFileConfigured();
        // The expiry string is fetched twice: once to compute the day count here and once for the
        // trimmed display value on the next line.
        this.daysLeftToExpire = offlineLicenseSettings.getDaysLeftToExpire(offlineLicenseSettings.getMOLicenseExpiryDate());
        // Keeps only the text before the first space, so "A B" becomes "A"; a value with no space
        // is kept whole. A null expiry string throws NullPointerException, which execute turns
        // into the generic error.
        this.licenseExpiryDate = offlineLicenseSettings.getMOLicenseExpiryDate().split(" ")[0];
    }

    /**
     * Rebuilds the address the user asked for so login can return there. For example, request URL
     * "/admin/page" with query "a=1" gives "/admin/page?a=1"; with no query, only the URL is used.
     */
    private URI getUri(HttpServletRequest request) {
        // getRequestURL returns a new buffer on each call, so appending to it leaves the request
        // unchanged.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        // URI.create throws IllegalArgumentException on text that is not a valid URI. Its caller
        // runs outside execute's try block, so that exception propagates.
        return URI.create(builder.toString());
    }

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    /**
     * The setters for the injected services replace what the constructor stored. execute uses
     * whatever reference is current when it runs.
     */
    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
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
     * The view reads the token from here after execute has refreshed it.
     */
    public String getXsrfToken() {
        return xsrfToken;
    }

    /**
     * Any value set here before execute is replaced by the token taken from the request.
     */
    public void setXsrfToken(String xsrfToken) {
        this.xsrfToken = xsrfToken;
    }

    public MoTwoFactorBambooPluginSettings getTwoFactorBambooPluginSettings() {
        return twoFactorBambooPluginSettings;
    }

    public void setTwoFactorBambooPluginSettings(MoTwoFactorBambooPluginSettings twoFactorBambooPluginSettings) {
        this.twoFactorBambooPluginSettings = twoFactorBambooPluginSettings;
    }

    public Boolean getSettingsSubmitted() {
        return settingsSubmitted;
    }

    /**
     * The form's submit flag arrives through this setter; that flag alone decides whether execute
     * saves.
     */
    public void setSettingsSubmitted(Boolean settingsSubmitted) {
        this.settingsSubmitted = settingsSubmitted;
    }

    /**
     * Each template getter and setter pair works in both directions: the setter receives form
     * input before execute, and the getter feeds the view afterwards.
     */
    public String getWelcomeMessageTemplate() {
        return welcomeMessageTemplate;
    }

    /**
     * A null or empty posted value is passed to the handler as is; nothing here checks it.
     */
    public void setWelcomeMessageTemplate(String welcomeMessageTemplate) {
        this.welcomeMessageTemplate = welcomeMessageTemplate;
    }

    public String getConfigureGoogleAuthenticatorTemplate() {
        return configureGoogleAuthenticatorTemplate;
    }

    public void setConfigureGoogleAuthenticatorTemplate(String configureGoogleAuthenticatorTemplate) {
        this.configureGoogleAuthenticatorTemplate = configureGoogleAuthenticatorTemplate;
    }

    public String getValidateGoogleAuthenticatorTemplate() {
        return validateGoogleAuthenticatorTemplate;
    }

    public void setValidateGoogleAuthenticatorTemplate(String validateGoogleAuthenticatorTemplate) {
        this.validateGoogleAuthenticatorTemplate = validateGoogleAuthenticatorTemplate;
    }

    public String getConfigureSecurityQuestionTemplate() {
        return configureSecurityQuestionTemplate;
    }

    public void setConfigureSecurityQuestionTemplate(String configureSecurityQuestionTemplate) {
        this.configureSecurityQuestionTemplate = configureSecurityQuestionTemplate;
    }

    public String getValidateSecurityQuestionTemplate() {
        return validateSecurityQuestionTemplate;
    }

    public void setValidateSecurityQuestionTemplate(String validateSecurityQuestionTemplate) {
        this.validateSecurityQuestionTemplate = validateSecurityQuestionTemplate;
    }

    public String getConfigureOtpOverEmailTemplate() {
        return configureOtpOverEmailTemplate;
    }

    public void setConfigureOtpOverEmailTemplate(String configureOtpOverEmailTemplate) {
        this.configureOtpOverEmailTemplate = configureOtpOverEmailTemplate;
    }

    public String getValidateOtpOverEmailTemplate() {
        return validateOtpOverEmailTemplate;
    }

    public void setValidateOtpOverEmailTemplate(String validateOtpOverEmailTemplate) {
        this.validateOtpOverEmailTemplate = validateOtpOverEmailTemplate;
    }

    public String getConfigureBackupCodeTemplate() {
        return configureBackupCodeTemplate;
    }

    public void setConfigureBackupCodeTemplate(String configureBackupCodeTemplate) {
        this.configureBackupCodeTemplate = configureBackupCodeTemplate;
    }

    public String getValidateBackupCodeTemplate() {
        return validateBackupCodeTemplate;
    }

    public void setValidateBackupCodeTemplate(String validateBackupCodeTemplate) {
        this.validateBackupCodeTemplate = validateBackupCodeTemplate;
    }

    public String getLockedUsersTemplate() {
        return lockedUsersTemplate;
    }

    public void setLockedUsersTemplate(String lockedUsersTemplate) {
        this.lockedUsersTemplate = lockedUsersTemplate;
    }

    public String getBlocklistIpTemplate() {
        return blocklistIpTemplate;
    }

    public void setBlocklistIpTemplate(String blocklistIpTemplate) {
        this.blocklistIpTemplate = blocklistIpTemplate;
    }

    /**
     * Named for U2F, but after a successful execute it returns the stored WebAuthn hardware-token
     * template.
     */
    public String getConfigureU2FHardwareTokenTemplate() {
        return configureU2FHardwareTokenTemplate;
    }

    public void setConfigureU2FHardwareTokenTemplate(String configureU2FHardwareTokenTemplate) {
        this.configureU2FHardwareTokenTemplate = configureU2FHardwareTokenTemplate;
    }

    public String getValidateU2FHardwareTokenTemplate() {
        return validateU2FHardwareTokenTemplate;
    }

    public void setValidateU2FHardwareTokenTemplate(String validateU2FHardwareTokenTemplate) {
        this.validateU2FHardwareTokenTemplate = validateU2FHardwareTokenTemplate;
    }

    public String getConfigureDuoPushNotificationTemplate() {
        return configureDuoPushNotificationTemplate;
    }

    public void setConfigureDuoPushNotificationTemplate(String configureDuoPushNotificationTemplate) {
        this.configureDuoPushNotificationTemplate = configureDuoPushNotificationTemplate;
    }

    public String getValidateDuoPushNotificationTemplate() {
        return validateDuoPushNotificationTemplate;
    }

    public void setValidateDuoPushNotificationTemplate(String validateDuoPushNotificationTemplate) {
        this.validateDuoPushNotificationTemplate = validateDuoPushNotificationTemplate;
    }

    /**
     * After a successful execute, returns the stored WebAuthn-as-2FA-method configure template.
     */
    public String getConfigureWebAuthenticationTemplate() {
        return configureWebAuthenticationTemplate;
    }

    public void setConfigureWebAuthenticationTemplate(String configureWebAuthenticationTemplate) {
        this.configureWebAuthenticationTemplate = configureWebAuthenticationTemplate;
    }

    public String getValidateWebAuthenticationTemplate() {
        return validateWebAuthenticationTemplate;
    }

    public void setValidateWebAuthenticationTemplate(String validateWebAuthenticationTemplate) {
        this.validateWebAuthenticationTemplate = validateWebAuthenticationTemplate;
    }

    public MoOfflineLicenseSettings getOfflineLicenseSettings() {
        return offlineLicenseSettings;
    }

    /**
     * Replacing this changes which license source initializeConfig reads on the next execute.
     */
    public void setOfflineLicenseSettings(MoOfflineLicenseSettings offlineLicenseSettings) {
        this.offlineLicenseSettings = offlineLicenseSettings;
    }

    public Boolean getIsDatacenter() {
        return isDatacenter;
    }

    /**
     * Values set through this and the other license setters are overwritten whenever execute
     * reaches initializeConfig.
     */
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
     * Holds 0 until initializeConfig runs, so the view cannot tell an early return from a real
     * zero.
     */
    public int getDaysLeftToExpire() {
        return daysLeftToExpire;
    }

    public void setDaysLeftToExpire(int daysLeftToExpire) {
        this.daysLeftToExpire = daysLeftToExpire;
    }

    /**
     * Holds only the text before the first space of the stored expiry string.
     */
    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }
}
